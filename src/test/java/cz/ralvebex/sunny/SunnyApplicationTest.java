package cz.ralvebex.sunny;

import cz.ralvebex.sunny.repositories.MainSunnyConfigurationRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.assertj.core.api.Assertions.assertThat;

class SunnyApplicationTest extends SunnyContextTest {

    @Autowired
    MainSunnyConfigurationRepository mainSunnyConfigurationRepository;
    @Autowired
    @Qualifier("lanScanExecutor")
    ThreadPoolTaskExecutor lanScanExecutor;

    @Test
    void firstStartStoresTheDefaultSettings() {
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("energy_currency").getSettingValue()).isEqualTo("CZK");
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("spot_prices_collector").getSettingValue()).isEqualTo("none");
        assertThat(lanScanExecutor.getMaxPoolSize()).isPositive();
    }
}
