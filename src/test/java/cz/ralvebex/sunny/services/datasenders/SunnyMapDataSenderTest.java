package cz.ralvebex.sunny.services.datasenders;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

class SunnyMapDataSenderTest extends SunnyContextTest {

    @Autowired
    SunnyMapDataSender sender;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;

    @Test
    void postsProductionOnlyWhenEnabledAndTodayEnergyIsFresh() {
        // The earlier values are kept so the finally block can restore them.
        InfoData oldPower = infoDataManagerService.findByDataKey("solax_solar_panels_power_total");
        InfoData oldEnergy = infoDataManagerService.findByDataKey("solax_today_energy");
        String enabled = sunnyConfigurationService.getSetting("send_data_to_sunnymap");
        String token = sunnyConfigurationService.getSetting("sunnymap_token");
        AtomicReference<HttpEntity<?>> sent = new AtomicReference<>();
        // The sender builds its own RestTemplate for the hard-coded solar map address; the constructed one is a mock.
        try (MockedConstruction<RestTemplate> rest = Mockito.mockConstruction(RestTemplate.class, (mock, context) ->
                when(mock.exchange(eq("https://solar-map.example/send_generation_data"), eq(HttpMethod.POST), any(HttpEntity.class), eq(String.class)))
                        .thenAnswer(call -> { sent.set(call.getArgument(2)); return ResponseEntity.ok("ok"); }))) {
            // While sending is disabled, not even a RestTemplate is constructed.
            sunnyConfigurationService.saveSetting("send_data_to_sunnymap", "false");
            sunnyConfigurationService.saveSetting("sunnymap_token", "tok1");
            infoDataManagerService.save(new InfoData("solax_solar_panels_power_total", "4567", "W", 600), false);
            infoDataManagerService.save(new InfoData("solax_today_energy", "12.3", "kWh", 600), false);

            sender.SendData();
            assertThat(rest.constructed()).isEmpty();

            sunnyConfigurationService.saveSetting("send_data_to_sunnymap", "true");
            sender.SendData();
            // 4567 W becomes 4.57: divided by 1000 and rounded to two decimals (4.567 to 4.57).
            // The token goes in as tokenHash unchanged.
            assertThat(sent.get().getBody()).isEqualTo("{\"tokenHash\": \"tok1\", \"currentProduction\": 4.57, \"todayProduction\": 12.3}");
            assertThat(sent.get().getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_JSON);

            // Eleven minutes old, so today's energy no longer counts as fresh and nothing is
            // posted.
            InfoData stale = new InfoData("solax_today_energy", "12.3", "kWh", 600);
            stale.setDataFreshness(new Date(System.currentTimeMillis() - 11 * 60 * 1000));
            infoDataManagerService.save(stale, false);
            // Cleared so that any new post would show up.
            sent.set(null);
            sender.SendData();
            assertThat(sent.get()).isNull();
        } finally {
            sunnyConfigurationService.saveSetting("send_data_to_sunnymap", enabled);
            sunnyConfigurationService.saveSetting("sunnymap_token", token);
            restore("solax_solar_panels_power_total", oldPower);
            restore("solax_today_energy", oldEnergy);
        }
    }

    /**
     * A key that was absent before is deleted; otherwise its old entry is saved back.
     */
    private void restore(String key, InfoData old) {
        if (old == null) {
            infoDataManagerService.deleteByDataKey(key);
        } else {
            infoDataManagerService.save(old, false);
        }
    }
}
