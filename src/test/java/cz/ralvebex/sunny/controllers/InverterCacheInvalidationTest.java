package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.services.InverterManagerService;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceFactory;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceInterface;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import java.util.NoSuchElementException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

class InverterCacheInvalidationTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    InverterManagerService inverterManagerService;
    @Autowired
    InverterWriteServiceFactory inverterWriteServiceFactory;

    private void saveLocalApiInverter(String id, String ip) throws Exception {
        mockMvc.perform(post("/inverter")
                        .param("id", id)
                        .param("inverterName", "Cache test")
                        .param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", "H34CACHE0001")
                        .param("connectionDetailsCommunicationType", "LocalAPI")
                        .param("connectionDetailsLocalApiIp", ip)
                        .param("connectionDetailsLocalApiPassword", "pwd"))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
    }

    @Test
    void savingOrDeletingAnInverterDropsItsCachedWriteService() throws Exception {
        saveLocalApiInverter("", "127.0.0.1:9");
        Long id = inverterManagerService.loadAll().stream()
                .filter(inverter -> "H34CACHE0001".equals(inverter.getInverterSerialNumber()))
                .map(Inverter::getId).findFirst().orElseThrow();
        InverterWriteServiceInterface before = inverterWriteServiceFactory.getInverterWriteService(id);

        saveLocalApiInverter(id.toString(), "127.0.0.1:10");
        assertThat(inverterWriteServiceFactory.getInverterWriteService(id)).isNotSameAs(before);

        mockMvc.perform(get("/inverter/edit").param("id", id.toString()).param("delete", "true"))
                .andExpect(redirectedUrl("../inverterlist?deletesuccess=true"));
        assertThatThrownBy(() -> inverterWriteServiceFactory.getInverterWriteService(id)).isInstanceOf(NoSuchElementException.class);
    }
}
