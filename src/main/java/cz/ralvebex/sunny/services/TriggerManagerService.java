package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.Trigger;
import cz.ralvebex.sunny.repositories.TriggerRepository;
import cz.ralvebex.sunny.services.automation.TriggerEvaluation;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Stores triggers and keeps their state current: the value of infoDataKey compared by
 * triggerOperation with infoDataValue, or with the value of infoDataKeyCompare when that is set.
 */
@Service
public class TriggerManagerService implements TriggerManager, TriggerEvaluation {

    private static final Logger log = LoggerFactory.getLogger(TriggerManagerService.class);

    private final TriggerRepository triggerRepository;
    private final InfoDataManagerService infoDataManagerService;
    private final EventEntryManagerService eventEntryManagerService;

    public TriggerManagerService(TriggerRepository triggerRepository, InfoDataManagerService infoDataManagerService, EventEntryManagerService eventEntryManagerService) {
        this.triggerRepository = triggerRepository;
        this.infoDataManagerService = infoDataManagerService;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    @Override
    public void saveTrigger(Trigger trigger) {
        triggerRepository.save(trigger);
    }

    @Override
    public void deleteTrigger(Trigger trigger) {
        triggerRepository.delete(trigger);
    }

    @Override
    public Trigger loadTrigger(Long triggerId) {
        return triggerRepository.findById(triggerId).orElse(null);
    }

    @Override
    public ArrayList<Trigger> loadAll() {
        ArrayList<Trigger> triggers = new ArrayList<>();
        triggerRepository.findAll().forEach(triggers::add);
        return triggers;
    }

    /**
     * Saved immediately, one write per call.
     */
    @Override
    public void setTriggerState(boolean state, Trigger trigger) {
        trigger.setTriggerState(state);
        triggerRepository.save(trigger);
    }

    @Override
    public void deleteTriggerById(long triggerId) {
        triggerRepository.deleteById(triggerId);
    }

    /**
     * A trigger is stored only when its state changes.
     */
    @Override
    @Scheduled(fixedDelay = 10_000) // 10 seconds
    public void evaluateTriggers() {
        for (Trigger trigger : loadAll()) {
            boolean state = evaluateTrigger(trigger);
            // Only a change of state is saved, so an unchanged trigger causes no write per pass.
            if (state != trigger.isTriggerState()) {
                log.info("Trigger {} with id {} changes state to {}", trigger.getTriggerName(), trigger.getId(), state);
                setTriggerState(state, trigger);
            }
        }
    }

    /**
     * A missing or stale value is false; a non-numeric one is false and raises an event.
     */
    private boolean evaluateTrigger(Trigger trigger) {
        try {
            InfoData infoData = infoDataManagerService.findByDataKey(trigger.getInfoDataKey());
            String compareKey = trigger.getInfoDataKeyCompare();
            // A blank compare key, such as "" or spaces, counts as unset, and infoDataValue is
            // used instead.
            boolean compareWithKey = compareKey != null && !compareKey.isBlank();
            InfoData compareData = compareWithKey ? infoDataManagerService.findByDataKey(compareKey) : null;
            // A missing or stale value gives false without an event. A trigger that was on
            // therefore switches off when its data goes stale.
            if (infoData == null || !infoData.isValid() || (compareWithKey && (compareData == null || !compareData.isValid()))) {
                return false;
            }
            // A non-numeric value throws here and ends up in the catch. "NaN" parses: then every
            // operation gives false, except "!=", which gives true.
            float value = infoData.floatValue();
            float compareValue = compareWithKey ? compareData.floatValue() : trigger.getInfoDataValue();
            // A null operation makes the switch throw, so the trigger evaluates to false and an
            // event is raised.
            return switch (trigger.getTriggerOperation()) {
                case "<" -> value < compareValue;
                case ">" -> value > compareValue;
                // Exact float equality: a measured 19.999 is not equal to 20.
                case "=" -> value == compareValue;
                case "<=" -> value <= compareValue;
                case ">=" -> value >= compareValue;
                case "!=" -> value != compareValue;
                default -> throw new IllegalArgumentException("unknown operation " + trigger.getTriggerOperation());
            };
        } catch (Exception e) {
            // The same text is stored at most once per 60 minutes. The exception message is part
            // of the text, so different errors are counted separately.
            eventEntryManagerService.raiseEvent("Trigger " + trigger.getTriggerName() + " could not be evaluated: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return false;
        }
    }
}
