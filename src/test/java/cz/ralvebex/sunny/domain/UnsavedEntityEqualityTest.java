package cz.ralvebex.sunny.domain;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Notifications and inverter actions are equal by id; before saving they have none.
 */
class UnsavedEntityEqualityTest {

    @Test
    void unsavedInstancesCompareAndFitInOneSet() {
        EmailNotification savedNotification = new EmailNotification();
        savedNotification.setId(1L);
        assertThat(new EmailNotification()).isNotEqualTo(savedNotification);
        // Set.of rejects duplicate elements, so two unsaved instances comparing equal would throw
        // here instead of giving size 2.
        assertThat(Set.of(new EmailNotification(), new EmailNotification())).hasSize(2);

        InverterAction savedAction = new InverterAction();
        savedAction.setId(1L);
        assertThat(new InverterAction()).isNotEqualTo(savedAction);
        assertThat(Set.of(new InverterAction(), new InverterAction())).hasSize(2);
    }
}
