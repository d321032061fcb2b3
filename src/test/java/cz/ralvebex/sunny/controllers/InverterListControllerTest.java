package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.repositories.InverterRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class InverterListControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private InverterRepository inverterRepository;

    /**
     * A fresh install is sent here by the dashboard, so the page must open before any inverter exists,
     * and it reports a failed save.
     */
    @Test
    void listOpensWithoutInvertersAndReportsAFailedSave() throws Exception {
        // Every inverter in the shared database is removed, because one left by another test would
        // hide the empty-list message.
        inverterRepository.deleteAll();
        mockMvc.perform(get("/inverterlist").param("success", "false"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("No inverter yet.")))
                .andExpect(content().string(containsString("The inverter could not be saved.")));
    }
}
