/*
 * Repository for devices, with lookup by name and a delete that runs in a transaction.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.Device;

import jakarta.transaction.Transactional;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DeviceRepository extends CrudRepository<Device, Long> {


    /**
     * Every device with that name is returned, and the set is empty when none match.
     */
    Set<Device> findByDeviceName(String deviceName);

    /**
     * Redeclared so that the delete runs inside a jakarta transaction.
     */
    @Override
    @Transactional
    void deleteById(@NotNull Long id);
}
