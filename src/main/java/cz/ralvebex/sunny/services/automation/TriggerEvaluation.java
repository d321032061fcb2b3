/*
 * Declares a single operation, evaluateTriggers, that takes nothing and returns nothing.
 */
package cz.ralvebex.sunny.services.automation;

public interface TriggerEvaluation {

    void evaluateTriggers();
}
