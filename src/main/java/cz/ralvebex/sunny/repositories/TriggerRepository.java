/*
 * Repository for triggers, with lookup by name.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.Trigger;

import java.util.Set;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TriggerRepository extends CrudRepository<Trigger, Long> {


    /**
     * Returns all triggers with the given name as a set, which is empty when none match.
     */
    Set<Trigger> findByTriggerName(String triggerName);

}
