package cz.ralvebex.sunny;

import cz.ralvebex.sunny.repositories.MainSunnyConfigurationRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class SunnyApplicationTest extends SunnyContextTest {

    @Autowired
    MainSunnyConfigurationRepository mainSunnyConfigurationRepository;

    @Test
    void firstStartStoresTheDefaultSettings() {
        // The context is shared, so a test that changes the currency must set CZK back, as
        // importWithoutClearingReplacesEachSettingByKey does.
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("energy_currency").getSettingValue()).isEqualTo("CZK");
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("spot_prices_collector").getSettingValue()).isEqualTo("none");
    }
}
