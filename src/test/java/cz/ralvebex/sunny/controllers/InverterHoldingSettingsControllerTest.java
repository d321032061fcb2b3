package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;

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

    @Test
    void holdingSettingsPageOpensForAnInverter() throws Exception {
        ModbusTCPDetails details = new ModbusTCPDetails();
        details.setIp("127.0.0.1");
        details.setPort(1);
        Inverter inverter = new Inverter();
        inverter.setInverterName("Holding test");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        inverter.setInverterSerialNumber("H34TEST");
        inverter.setConnectionDetails(details);
        inverter = inverterRepository.save(inverter);
        try {
            mockMvc.perform(get("/inverterholdingsettings").param("inverterId", inverter.getId().toString()))
                    .andExpect(status().isOk())
                    .andExpect(view().name("inverterholdingsettings"))
                    .andExpect(content().string(containsString("<h2>Holding test</h2>")));
        } finally {
            inverterRepository.delete(inverter);
        }
    }
}
