package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.Diverter;
import cz.ralvebex.sunny.repositories.DiverterRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * Adds, edits and deletes a diverter through POST /diverter and the list.
 */
class DiverterControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private DiverterRepository diverterRepository;

    @Test
    void diverterIsAddedEditedAndDeleted() throws Exception {
        mockMvc.perform(form("", "Boiler"))
                .andExpect(redirectedUrl("/diverterlist?success=true"));
        Diverter saved = ((List<Diverter>) diverterRepository.findAll()).stream()
                .filter(d -> "Boiler".equals(d.getDiverterName())).findFirst().orElseThrow();
        // Both values come only from the posted form, so this checks that they are bound.
        assertTrue(saved.isActive());
        assertEquals(10f, saved.getLevelStep());
        mockMvc.perform(get("/diverter").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"Boiler\"")));

        mockMvc.perform(form(saved.getId().toString(), "Boiler two"))
                .andExpect(redirectedUrl("/diverterlist?success=true"));
        mockMvc.perform(get("/diverterlist").param("success", "true"))
                .andExpect(content().string(containsString("Boiler two")));

        // This delete redirect is absolute, while the other controllers answer with "../".
        mockMvc.perform(get("/diverter/edit").param("id", saved.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("/diverterlist?deletesuccess=true"));
        assertTrue(diverterRepository.findById(saved.getId()).isEmpty());
    }

    /**
     * The "_" fields are Spring's checkbox markers: they tell binding that the field was on the
     * form, so an unchecked box binds as false or empty instead of being left as it was.
     */
    private MockHttpServletRequestBuilder form(String id, String name) {
        return post("/diverter").param("id", id).param("diverterName", name).param("diverterDevice", "")
                .param("levelStep", "10.0").param("exportThreshold", "300").param("importThreshold", "-200")
                .param("exportInfoDataKey", "solax_exported_power").param("active", "true").param("_active", "on")
                .param("priority", "0").param("_deviceSettings", "on").param("_deviceSettingsHard", "on");
    }
}
