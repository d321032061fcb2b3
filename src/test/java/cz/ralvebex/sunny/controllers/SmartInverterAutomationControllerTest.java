package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.SmartInverterAutomation;
import cz.ralvebex.sunny.repositories.SmartInverterAutomationRepository;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

class SmartInverterAutomationControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SmartInverterAutomationRepository smartInverterAutomationRepository;

    @Test
    void automationWithHourMinuteTimesIsAddedEditedAndDeleted() throws Exception {
        // An empty id creates a new automation. The underscore parameters are Spring's checkbox
        // markers, so an omitted checkbox binds as unchecked. Times are sent as hours and minutes
        // only.
        mockMvc.perform(post("/smartinverterautomation").param("id", "").param("automationName", "Night charge")
                        .param("chargeEnabled", "true").param("_chargeEnabled", "on")
                        .param("chargeStartTime", "22:30").param("chargeEndTime", "05:45")
                        .param("_invertersApplied", "on").param("_automationConditions", "on"))
                .andExpect(redirectedUrl("/smartinverterautomationlist?success=true"));
        // The id is assigned on save, so the new row is found by its name. findAll returns an
        // Iterable, hence the cast.
        SmartInverterAutomation saved = ((List<SmartInverterAutomation>) smartInverterAutomationRepository.findAll()).stream()
                .filter(a -> "Night charge".equals(a.getAutomationName())).findFirst().orElseThrow();
        assertEquals(LocalTime.of(22, 30), saved.getChargeStartTime());
        // The edit form must render a stored time back as hours and minutes, without seconds.
        mockMvc.perform(get("/smartinverterautomation").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"05:45\"")));

        // This edit sends the chargeEnabled marker without a value, so the flag binds as
        // unchecked.
        mockMvc.perform(post("/smartinverterautomation").param("id", saved.getId().toString())
                        .param("automationName", "Night charge").param("chargeStartTime", "23:00")
                        .param("chargeEndTime", "05:45").param("_chargeEnabled", "on"))
                .andExpect(redirectedUrl("/smartinverterautomationlist?success=true"));
        assertEquals(LocalTime.of(23, 0), smartInverterAutomationRepository.findById(saved.getId()).orElseThrow().getChargeStartTime());
        mockMvc.perform(get("/smartinverterautomationlist").param("success", "true"))
                .andExpect(content().string(containsString("Night charge")));

        // Deleting is a GET on the edit path with delete=true.
        mockMvc.perform(get("/smartinverterautomation/edit").param("id", saved.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("/smartinverterautomationlist?deletesuccess=true"));
        assertTrue(smartInverterAutomationRepository.findById(saved.getId()).isEmpty());
    }
}
