/*
 * Plain CRUD repository for inverter entities, keyed by Long ids.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.inverter.Inverter;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InverterRepository extends CrudRepository<Inverter, Long> {
}
