package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.smartinverterautomations.SmartInverterAutomationService.BatteryState;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.time.LocalTime;

import static org.assertj.core.api.Assertions.assertThat;

class ChargeAutomationManagerTest extends SunnyContextTest {

    @Autowired
    ChargeAutomationManager chargeAutomationManager;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void chargesInAWindowThatEndsAtMidnight() {
        // 96 quarter hours cover the whole day, all at 1.0, below the limit of 5.
        for (int i = 1; i <= 96; i++) {
            infoDataManagerService.save(new InfoData("energy_spot_price_today_15min_local_" + i, "1.0", "CZK", 3600), false);
        }
        SmartInverterAutomation automation = new SmartInverterAutomation();
        automation.setAutomationName("whole day");
        automation.setChargeEnabled(true);
        automation.setChargeStartTime(LocalTime.of(0, 0));
        // The window ends at 23:59, so it runs up to midnight, and all 96 intervals are asked for.
        automation.setChargeEndTime(LocalTime.of(23, 59));
        automation.setChargeX15MinIntervals(96);
        automation.setChargeLimitPrice(5f);

        assertThat(chargeAutomationManager.getBatteryState(automation, 10, 80, 20, null)).isEqualTo(BatteryState.CHARGE);
    }
}
