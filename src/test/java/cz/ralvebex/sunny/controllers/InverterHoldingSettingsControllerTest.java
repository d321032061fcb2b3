package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

class InverterHoldingSettingsControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private InverterRepository inverterRepository;

    @Autowired
    private InfoDataManagerService infoDataManagerService;

    @Test
    void holdingSettingsPageShowsTheInvertersCollectedValue() throws Exception {
        ModbusTCPDetails details = new ModbusTCPDetails();
        details.setIp("127.0.0.1");
        details.setPort(1);
        Inverter inverter = new Inverter();
        inverter.setInverterName("Holding test");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        inverter.setInverterSerialNumber("H34TEST");
        inverter.setConnectionDetails(details);
        // The saved instance is kept because both the data key and the request need the id the
        // repository assigns.
        inverter = inverterRepository.save(inverter);
        // Stored as the collector stores a holding value with more than one inverter.
        String key = "inverter_" + inverter.getId() + "_solax_export_control_user_limit";
        // The value is stored under this exact key, so the page shows 3210.0 only if it builds the
        // key from the inverter id in the same way.
        infoDataManagerService.save(new InfoData(key, "3210.0", "W", 600), false);
        try {
            mockMvc.perform(get("/inverterholdingsettings").param("inverterId", inverter.getId().toString()))
                    .andExpect(status().isOk())
                    .andExpect(view().name("inverterholdingsettings"))
                    .andExpect(content().string(containsString("<h2>Holding test</h2>")))
                    .andExpect(content().string(containsString("<td>3210.0</td>")));
        } finally {
            // Cleanup runs even when an expectation fails, so no stray data key or inverter
            // reaches later tests in the shared context.
            infoDataManagerService.deleteByDataKey(key);
            inverterRepository.delete(inverter);
        }
    }
}
