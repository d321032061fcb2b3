package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceStatus;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import java.util.concurrent.CompletableFuture;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The endpoints other programs call.
 */
class HttpEndpointsTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    DeviceRepository deviceRepository;

    @Test
    void pushedDataIsServedAndFlushedToTheDatabase() throws Exception {
        mockMvc.perform(post("/externalcollector/").contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"dataKey\":\"external_boiler_temp\",\"dataValue\":\"55.5\",\"units\":\"°C\",\"validTime\":600}]"))
                .andExpect(content().string("Data processed successfully"));
        // The id shellyhtBath is stored under shellyhtplus_temperature_shellyhtbath, prefixed and
        // lower-cased, as the next check shows.
        mockMvc.perform(get("/getcollector/").param("id", "shellyhtBath").param("temp", "21.5").param("hum", "40"))
                .andExpect(status().isOk());

        // test-token is accepted, while a wrong token gets an empty body rather than an error
        // status.
        mockMvc.perform(get("/getinfodata").param("token", "test-token"))
                .andExpect(content().string(containsString("\"dataKey\":\"external_boiler_temp\"")))
                .andExpect(content().string(containsString("\"dataKey\":\"shellyhtplus_temperature_shellyhtbath\"")));
        mockMvc.perform(get("/getinfodata").param("token", "wrong")).andExpect(content().string(""));
        // The token comes from sunny.api.token, so the default no longer opens a changed install.
        mockMvc.perform(get("/getinfodata").param("token", "YOUR_API_TOKEN")).andExpect(content().string(""));
        // /getdevices applies the same token check.
        mockMvc.perform(get("/getdevices").param("token", "YOUR_API_TOKEN")).andExpect(content().string(""));

        // Data that came in without a freshness must not break the hourly flush.
        infoDataManagerService.flushToDatabaseAndClean();
        assertThat(infoDataManagerService.findByDataKey("external_boiler_temp").isValid()).isTrue();
    }

    @Test
    void devicesSystemInfoAndLanScanAnswer() throws Exception {
        // The device and its status point to each other before saving.
        Device device = new Device();
        device.setDeviceName("Endpoint heater");
        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.setCurrentState(DeviceStatus.OperationStatus.OFF);
        deviceStatus.setDevice(device);
        device.setDeviceStatus(deviceStatus);
        deviceRepository.save(device);
        // The status refers back to its device: the answer must not loop.
        mockMvc.perform(get("/getdevices").param("token", "test-token"))
                .andExpect(content().string(containsString("\"deviceName\":\"Endpoint heater\"")))
                .andExpect(content().string(containsString("\"currentState\":\"OFF\"")));
        // Only the presence of cpuArch is checked, because its value depends on the machine.
        mockMvc.perform(get("/system-info")).andExpect(jsonPath("$.cpuArch").exists());

        // lanScannerService comes from SunnyContextTest and is stubbed, so no real scan runs.
        when(lanScannerService.scanLocalNetwork()).thenReturn(CompletableFuture.completedFuture("127.0.0.1"));
        // The scan answers asynchronously, so the body is only there after asyncDispatch.
        var scan = mockMvc.perform(get("/scansolaxip")).andExpect(request().asyncStarted()).andReturn();
        mockMvc.perform(asyncDispatch(scan)).andExpect(content().string("127.0.0.1"));
    }

    @Test
    void infoStripServesInfoTxt() throws Exception {
        // The body must match exactly, with no extra text.
        mockMvc.perform(get("/api/infostrip")).andExpect(content().string("Sunny looks after a home solar installation."));
    }
}
