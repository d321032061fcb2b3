/*
 * Plain CRUD repository for device statuses whose calls run in a transaction.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.DeviceStatus;

import jakarta.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;

@Transactional
public interface DeviceStatusRepository extends CrudRepository<DeviceStatus, Long> {

}
