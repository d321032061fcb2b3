/*
 * Repository for diverters.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.Diverter;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface DiverterRepository extends CrudRepository<Diverter, Long> {

    /**
     * Returns every diverter, highest priority first, with no defined order among ties.
     */
    List<Diverter> findAllByOrderByPriorityDesc();

}
