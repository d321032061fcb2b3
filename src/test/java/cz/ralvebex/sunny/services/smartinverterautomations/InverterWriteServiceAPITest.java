package cz.ralvebex.sunny.services.smartinverterautomations;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.automation.InverterCloudController;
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

    @Test
    void exportLimitIsWrittenThroughTheCloudAfterTheUnlock() throws Exception {
        mockMvc.perform(post("/inverter").param("inverterName", "Cloud write").param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", "H34A10WRITE001").param("connectionDetailsCommunicationType", "LocalAPI")
                        .param("connectionDetailsLocalApiIp", "127.0.0.1:9").param("connectionDetailsLocalApiPassword", "pw")
                        .param("connectionDetailsLocalApiTokenId", "token-1"))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        Long id = StreamSupport.stream(inverterRepository.findAll().spliterator(), false)
                .filter(inverter -> "Cloud write".equals(inverter.getInverterName())).findFirst().orElseThrow().getId();
        // What the collector has stored for this inverter: its serial numbers, and run mode 2, so no wake-up is sent.
        String prefix = "inverter_" + id + "_";
        Map.of("solax_inverter_serial_number", "H34A10WRITE001", "solax_wifi_serial_number", "SWWRITE001", "solax_inverter_runmode", "2")
                .forEach((key, value) -> infoDataManagerService.save(new InfoData(prefix + key, value, "", 600), false));
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(inverterCloudController, "restTemplate");
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        MockRestServiceServer cloud = MockRestServiceServer.bindTo(restTemplate).build();
        // The unlock code as text, then the limit as a number into user_export_limit (register 66).
        for (String data : List.of("[{'reg':0,'val':'2014'}]", "[{'reg':66,'val':3000}]")) {
            cloud.expect(requestTo("https://www.solaxcloud.com/proxy/settingnew/paramSet")).andExpect(method(HttpMethod.POST))
                    .andExpect(content().formDataContains(Map.of("optType", "setReg", "tokenId", "token-1",
                            "sn", "SWWRITE001", "inverterSn", "H34A10WRITE001", "Data", data)))
                    .andRespond(withSuccess("{\"success\":true}", MediaType.APPLICATION_JSON));
        }
        try {
            assertThat(inverterWriteServiceFactory.getInverterWriteService(id).setExportLimit(3000)).isTrue();
            cloud.verify();
        } finally {
            restTemplate.setRequestFactory(requestFactory);
            infoDataManagerService.findByPrefix(prefix).forEach(info -> infoDataManagerService.deleteByDataKey(info.getDataKey()));
            mockMvc.perform(get("/inverter/edit").param("id", id.toString()).param("delete", "true"));
        }
    }
}
