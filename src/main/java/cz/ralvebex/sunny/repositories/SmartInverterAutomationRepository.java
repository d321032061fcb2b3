/*
 * Plain CRUD repository for smart inverter automation entities, with no custom query methods.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.SmartInverterAutomation;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SmartInverterAutomationRepository extends CrudRepository<SmartInverterAutomation, Long>{

}
