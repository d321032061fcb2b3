/*
 * Plain CRUD repository for inverter actions, with no custom queries.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.InverterAction;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InverterActionRepository extends CrudRepository<InverterAction, Long>{

}
