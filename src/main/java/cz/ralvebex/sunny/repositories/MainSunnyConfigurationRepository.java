/*
 * Repository for configuration settings stored under a setting key.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.MainSunnyConfiguration;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MainSunnyConfigurationRepository extends CrudRepository<MainSunnyConfiguration, Long> {

    /**
     * Returns null when the key is absent.
     */
    MainSunnyConfiguration findBySettingKey(String settingKey);
    /**
     * A derived delete loads the matching rows and then removes them, so it needs this
     * transaction.
     */
    @Transactional
    void deleteBySettingKey(String settingKey);

    /**
     * Narrows the inherited Iterable return type to List.
     */
    @Override
    List<MainSunnyConfiguration> findAll();
}
