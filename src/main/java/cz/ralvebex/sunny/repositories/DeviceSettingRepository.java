/*
 * Repository for device settings whose delete by id goes around JPA with native SQL.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.DeviceSetting;

import jakarta.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

@Transactional
public interface DeviceSettingRepository extends CrudRepository<DeviceSetting, Long> {


    @Modifying
    @Query(value = "DELETE FROM devicesettings WHERE id = :id", nativeQuery = true)
    void deleteById(@Param("id") long id);

}
