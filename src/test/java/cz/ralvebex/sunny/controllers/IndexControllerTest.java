package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.LocalAPIDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class IndexControllerTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    InverterRepository inverterRepository;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void dashboardNeedsAnInverterAndShowsTheRunModeInTheChosenLanguage() throws Exception {
        // With no inverter, the dashboard redirects to the inverter list.
        inverterRepository.deleteAll();
        mockMvc.perform(get("/")).andExpect(redirectedUrl("/inverterlist"));

        Inverter inverter = new Inverter();
        inverter.setInverterName("Dashboard test");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        inverter.setInverterSerialNumber("H34DASH0001");
        // Connection details with no fields set are enough for the dashboard to render.
        inverter.setConnectionDetails(new LocalAPIDetails());
        inverter.setActive(true);
        inverterRepository.save(inverter);
        mockMvc.perform(get("/")).andExpect(status().isOk());   // no collected values yet

        // Run mode "2" must be shown as Normal in English and Normální in Czech.
        infoDataManagerService.save(new InfoData("solax_inverter_runmode", "2", "", 60), false);
        // The lang parameter selects the language of the page.
        mockMvc.perform(get("/").param("lang", "en"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(">Normal<")))
                .andExpect(content().string(containsString(">Version 1.0.0<")));
        mockMvc.perform(get("/").param("lang", "cs"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(">Normální<")));
        // Cleanup, so that other tests in the shared context start without this inverter and
        // value.
        infoDataManagerService.deleteByDataKey("solax_inverter_runmode");
        inverterRepository.delete(inverter);
    }
}
