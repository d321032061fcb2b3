package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InverterAction;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterActionRepository;
import cz.ralvebex.sunny.repositories.InverterRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * Adds, edits and deletes an inverter action bound to a real saved inverter.
 */
class InverterActionControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private InverterRepository inverterRepository;

    @Autowired
    private InverterActionRepository inverterActionRepository;

    @Test
    void inverterActionIsAddedEditedAndDeleted() throws Exception {
        Inverter inverter = new Inverter();
        inverter.setInverterName("Action inverter");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        // An empty serial number is accepted when the inverter is saved directly.
        inverter.setInverterSerialNumber("");
        // The returned entity carries the generated id, which the form posts.
        inverter = inverterRepository.save(inverter);

        // What the form posts: the inverter by id, markers for the selections and the unchecked test mode.
        mockMvc.perform(form("", "Boost", inverter.getId()))
                .andExpect(redirectedUrl("/inverteractionlist?success=true"));
        InverterAction saved = ((List<InverterAction>) inverterActionRepository.findAll()).stream()
                .filter(a -> "Boost".equals(a.getInverteractionName())).findFirst().orElseThrow();
        // Only the _testMode marker is posted, so test mode binds as false.
        assertFalse(saved.isTestMode());
        assertEquals(InverterAction.WriteMode.SINGLE, saved.getWriteMode());
        // invertersApplied is bound from the posted id to the stored inverter.
        assertEquals(inverter.getId(), saved.getInvertersApplied().iterator().next().getId());
        // The edit form marks the applied inverter's checkbox as checked.
        mockMvc.perform(get("/inverteraction").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"" + inverter.getId() + "\" checked")));

        mockMvc.perform(form(saved.getId().toString(), "Boost two", inverter.getId()))
                .andExpect(redirectedUrl("/inverteractionlist?success=true"));
        assertEquals("Boost two", inverterActionRepository.findById(saved.getId()).orElseThrow().getInverteractionName());
        mockMvc.perform(get("/inverteractionlist").param("success", "true"))
                .andExpect(content().string(containsString("Boost two")));

        mockMvc.perform(get("/inverteraction/edit").param("id", saved.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("../inverteractionlist?deletesuccess=true"));
        assertTrue(inverterActionRepository.findById(saved.getId()).isEmpty());
        // The inverter is removed only after the action that refers to it.
        inverterRepository.delete(inverter);
    }

    /**
     * This mirrors what the form posts: the inverter id, the "_" markers for the checkboxes and
     * selections, and the write mode by its enum name.
     */
    private MockHttpServletRequestBuilder form(String id, String name, Long inverterId) {
        return post("/inverteraction").param("id", id).param("inverteractionName", name)
                .param("invertersApplied", inverterId.toString()).param("_invertersApplied", "on")
                .param("registerAddress", "10").param("registerValue", "5").param("originalValue", "1")
                .param("_shouldSetOriginalValue", "on").param("_deviceSettings", "on").param("_testMode", "on")
                .param("minActiveTime", "0").param("maxActiveTime", "0").param("writeMode", "SINGLE");
    }
}
