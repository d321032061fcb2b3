package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.automation.InverterCloudController;
import cz.ralvebex.sunny.services.modbus.ModbusServiceFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * A Local API inverter with a token id has its export limit written through the Solax cloud; the cloud is a
 * MockRestServiceServer on the cloud controller's RestTemplate, so nothing leaves the machine.
 */
class InverterWriteServiceAPITest extends SunnyContextTest {

    @Autowired MockMvc mockMvc;
    @Autowired InverterRepository inverterRepository;
    @Autowired InverterWriteServiceFactory inverterWriteServiceFactory;
    @Autowired InverterCloudController inverterCloudController;
    @Autowired InfoDataManagerService infoDataManagerService;
    @Autowired ModbusServiceFactory modbusServiceFactory;

    @Test
    void exportLimitIsWrittenThroughTheCloudAfterTheUnlock() throws Exception {
        mockMvc.perform(post("/inverter").param("inverterName", "Cloud write").param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", "H34A10WRITE001").param("connectionDetailsCommunicationType", "LocalAPI")
                        .param("connectionDetailsLocalApiIp", "127.0.0.1:9").param("connectionDetailsLocalApiPassword", "pw")
                        .param("connectionDetailsLocalApiTokenId", "token-1"))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        // Found by name, because the form post does not return the id.
        Long id = StreamSupport.stream(inverterRepository.findAll().spliterator(), false)
                .filter(inverter -> "Cloud write".equals(inverter.getInverterName())).findFirst().orElseThrow().getId();
        // What the collector has stored for this inverter: its serial numbers, and run mode 2, so no wake-up is sent.
        String prefix = "inverter_" + id + "_";
        Map.of("solax_inverter_serial_number", "H34A10WRITE001", "solax_wifi_serial_number", "SWWRITE001", "solax_inverter_runmode", "2")
                .forEach((key, value) -> infoDataManagerService.save(new InfoData(prefix + key, value, "", 600), false));
        // bindTo replaces the request factory of the shared RestTemplate, so the real one is kept
        // and put back in the finally block.
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(inverterCloudController, "restTemplate");
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        MockRestServiceServer cloud = MockRestServiceServer.bindTo(restTemplate).build();
        // The unlock code as text, then the limit as a number into user_export_limit (register 66).
        for (String data : List.of("[{'reg':0,'val':'2014'}]", "[{'reg':66,'val':3000}]")) {
            // Each expectation matches one request, in order, and formDataContains checks only the
            // fields listed.
            cloud.expect(requestTo("https://www.solaxcloud.com/proxy/settingnew/paramSet")).andExpect(method(HttpMethod.POST))
                    .andExpect(content().formDataContains(Map.of("optType", "setReg", "tokenId", "token-1",
                            "sn", "SWWRITE001", "inverterSn", "H34A10WRITE001", "Data", data)))
                    .andRespond(withSuccess("{\"success\":true}", MediaType.APPLICATION_JSON));
        }
        try {
            // True only if both the unlock and the limit write succeed. verify then fails if an
            // expected request was not sent.
            assertThat(inverterWriteServiceFactory.getInverterWriteService(id).setExportLimit(3000)).isTrue();
            cloud.verify();
        } finally {
            // Restored because the RestTemplate is a shared bean used by later tests.
            restTemplate.setRequestFactory(requestFactory);
            infoDataManagerService.findByPrefix(prefix).forEach(info -> infoDataManagerService.deleteByDataKey(info.getDataKey()));
            mockMvc.perform(get("/inverter/edit").param("id", id.toString()).param("delete", "true"));
        }
    }

    @Test
    void dischargeRemembersThisInvertersOwnWorkModeAndFailedWritesAreReported() throws Exception {
        // Without a token id every cloud write fails at once, without a request.
        Long id = saveInverter("No token write", "H34A10WRITE002", "");
        String prefix = "inverter_" + id + "_";
        // The unprefixed key is shared, so its current entry is kept for the finally block.
        InfoData sharedWorkmode = infoDataManagerService.findByDataKey("inverter_workmode");
        try {
            infoDataManagerService.save(new InfoData(prefix + "solax_inverter_runmode", "2", "", 600), false);
            infoDataManagerService.save(new InfoData("inverter_workmode", "0", "", 600), false);   // another inverter's
            infoDataManagerService.save(new InfoData(prefix + "inverter_workmode", "1", "", 600), false);
            InverterWriteServiceInterface service = inverterWriteServiceFactory.getInverterWriteService(id);

            // Both writes fail without a token id, and this is reported as false rather than
            // thrown.
            assertThat(service.startBatteryDischarging()).isFalse();
            assertThat(service.stopBatteryCharging()).isFalse();
            // The work mode is taken from this inverter's prefixed key (1), not the shared one
            // (0), and kept even though the write failed.
            assertThat(ReflectionTestUtils.getField(service, "inverterWorkmodeWhenDischargingStarted")).isEqualTo(1);
            // Started again while the inverter already reports manual mode (3).
            infoDataManagerService.save(new InfoData(prefix + "inverter_workmode", "3", "", 600), false);
            service.startBatteryDischarging();
            // Still 1, not the manual mode 3 reported now.
            assertThat(ReflectionTestUtils.getField(service, "inverterWorkmodeWhenDischargingStarted")).isEqualTo(1);
        } finally {
            if (sharedWorkmode != null) {
                infoDataManagerService.save(sharedWorkmode, false);
            } else {
                infoDataManagerService.deleteByDataKey("inverter_workmode");
            }
            infoDataManagerService.findByPrefix(prefix).forEach(info -> infoDataManagerService.deleteByDataKey(info.getDataKey()));
            mockMvc.perform(get("/inverter/edit").param("id", id.toString()).param("delete", "true"));
        }
    }

    @Test
    void anInterruptAfterTheCloudAcceptedTheSettingIsNoFailure() throws Exception {
        Long id = saveInverter("Interrupted write", "H34A10WRITE003", "token-3");
        String prefix = "inverter_" + id + "_";
        // No run mode is stored for this inverter.
        Map.of("solax_inverter_serial_number", "H34A10WRITE003", "solax_wifi_serial_number", "SWWRITE003")
                .forEach((key, value) -> infoDataManagerService.save(new InfoData(prefix + key, value, "", 600), false));
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(inverterCloudController, "restTemplate");
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        MockRestServiceServer cloud = MockRestServiceServer.bindTo(restTemplate).build();
        // The interrupt is raised inside the response, after the cloud has accepted the setting.
        cloud.expect(requestTo("https://www.solaxcloud.com/proxy/settingnew/paramSet")).andRespond(request -> {
            Thread.currentThread().interrupt();
            return withSuccess("{\"success\":true}", MediaType.APPLICATION_JSON).createResponse(request);
        });
        try {
            // True despite the interrupt, because the cloud's answer already arrived.
            assertThat(inverterCloudController.sendInverterSettings(66, "3000", true, inverterRepository.findById(id).orElseThrow())).isTrue();
            // The flag is kept for the caller; this call also clears it.
            assertThat(Thread.interrupted()).isTrue();
            cloud.verify();
        } finally {
            // Cleared again in case an assertion failed before the check above.
            Thread.interrupted();
            restTemplate.setRequestFactory(requestFactory);
            infoDataManagerService.findByPrefix(prefix).forEach(info -> infoDataManagerService.deleteByDataKey(info.getDataKey()));
            mockMvc.perform(get("/inverter/edit").param("id", id.toString()).param("delete", "true"));
        }
    }

    @Test
    void updatingTheCacheUsesTheConnectionTypeOfTheInverterGiven() {
        ModbusTCPDetails modbus = new ModbusTCPDetails();
        modbus.setIp("127.0.0.1");
        modbus.setPort(9);
        Inverter inverter = new Inverter();
        inverter.setInverterName("Switched to dongle");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        inverter.setInverterSerialNumber("H34A10WRITE004");
        inverter.setConnectionDetails(modbus);
        // Saved with Modbus details; the switch below is made only on the object.
        inverterRepository.save(inverter);
        try {
            LocalAPIDetails dongle = new LocalAPIDetails();
            dongle.setIp("127.0.0.1:9");
            inverter.setConnectionDetails(dongle);   // not saved yet
            // The cache follows the object it is given, not the stored row, so an API write
            // service is expected.
            inverterWriteServiceFactory.updateWriteServiceCache(inverter);
            assertThat(inverterWriteServiceFactory.getInverterWriteService(inverter.getId())).isInstanceOf(InverterWriteServiceAPI.class);
        } finally {
            // Both caches are cleared and the row is deleted, so no later test gets a cached
            // service for a deleted id.
            inverterWriteServiceFactory.removeWriteServiceFromCache(inverter.getId());
            modbusServiceFactory.invalidateCache(inverter.getId());
            inverterRepository.deleteById(inverter.getId());
        }
    }

    /**
     * Saves a Local API inverter through the form and returns its id, looked up by name.
     */
    private Long saveInverter(String name, String serial, String tokenId) throws Exception {
        mockMvc.perform(post("/inverter").param("inverterName", name).param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", serial).param("connectionDetailsCommunicationType", "LocalAPI")
                        .param("connectionDetailsLocalApiIp", "127.0.0.1:9").param("connectionDetailsLocalApiPassword", "pw")
                        .param("connectionDetailsLocalApiTokenId", tokenId))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        return StreamSupport.stream(inverterRepository.findAll().spliterator(), false)
                .filter(inverter -> name.equals(inverter.getInverterName())).findFirst().orElseThrow().getId();
    }
}
