package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.Trigger;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each trigger watches trigger_test_power against 1200, either as a fixed value or, when a compare
 * key is set, against that key's stored value.
 */
class TriggerManagerServiceTest extends SunnyContextTest {

    @Autowired
    TriggerManagerService triggerManagerService;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void triggerStateFollowsInfoData() {
        infoData("trigger_test_power", "1500");
        infoData("trigger_test_limit", "1000");
        // A null compare key means the fixed 1200 is the right-hand side.
        Trigger byValue = trigger(">=", null);
        Trigger byKey = trigger(">", "trigger_test_limit");

        // 1500 >= 1200 and 1500 > 1000, so both triggers turn on.
        triggerManagerService.evaluateTriggers();
        assertTrue(state(byValue));
        assertTrue(state(byKey));

        // Raising only the compared key flips the key trigger off (1500 > 2000 is false) and
        // leaves the value trigger on.
        infoData("trigger_test_limit", "2000");
        triggerManagerService.evaluateTriggers();
        assertTrue(state(byValue));
        assertFalse(state(byKey));

        // A non-numeric reading turns the trigger off.
        infoData("trigger_test_power", "n/a");
        triggerManagerService.evaluateTriggers();
        assertFalse(state(byValue));
    }

    private void infoData(String key, String value) {
        infoDataManagerService.save(new InfoData(key, value, "W", 600), false);
    }

    private Trigger trigger(String operation, String compareKey) {
        Trigger trigger = new Trigger();
        trigger.setTriggerName("power " + operation);
        trigger.setInfoDataKey("trigger_test_power");
        trigger.setInfoDataValue(1200);
        trigger.setTriggerOperation(operation);
        trigger.setInfoDataKeyCompare(compareKey);
        triggerManagerService.saveTrigger(trigger);
        return trigger;
    }

    private boolean state(Trigger trigger) {
        // Reads the state stored by evaluateTriggers, looked up by id.
        return triggerManagerService.loadTrigger(trigger.getId()).isTriggerState();
    }
}
