/*
 * Contract for storing, loading and deleting Trigger objects and switching their state; deletion
 * takes an object or an id.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.Trigger;

import java.util.ArrayList;

public interface TriggerManager {
    void saveTrigger(Trigger trigger);
    void deleteTrigger(Trigger trigger);
    Trigger loadTrigger(Long triggerId);
    ArrayList<Trigger> loadAll();

    void setTriggerState(boolean state, Trigger trigger);

    void deleteTriggerById(long triggerId);
}
