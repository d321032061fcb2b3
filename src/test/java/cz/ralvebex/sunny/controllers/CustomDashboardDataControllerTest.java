package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.CustomDashboardDataRepository;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Drives the custom dashboard item pages through MockMvc and checks each step against the
 * repository.
 */
class CustomDashboardDataControllerTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    CustomDashboardDataRepository customDashboardDataRepository;
    @Autowired
    InfoDataManagerService infoDataManagerService;

    @Test
    void itemIsAddedEditedAndDeleted() throws Exception {
        mockMvc.perform(get("/customdashboarddata")).andExpect(status().isOk());
        // An empty id makes the post create a new row, and a save always ends in a redirect to the
        // list with success=true.
        mockMvc.perform(post("/customdashboarddata").param("id", "").param("dataOrder", "1")
                        .param("dataName", "Boiler temp").param("dataInfoDataKey", "shellyhtplus_temperature_x")
                        .param("dataIcon", "fire").param("dataColor", "#ff0000"))
                .andExpect(redirectedUrl("/customdashboarddatalist?success=true"));
        // The post does not return the new id, so the item is looked up by its name.
        CustomDashboardData item = customDashboardDataRepository.findAllByOrderByDataOrder().stream()
                .filter(d -> "Boiler temp".equals(d.getDataName())).findFirst().orElseThrow();

        // the edit form carries the id, so saving it again updates the same row
        mockMvc.perform(get("/customdashboarddata").param("id", item.getId().toString()))
                .andExpect(content().string(containsString("value=\"" + item.getId() + "\"")));
        mockMvc.perform(post("/customdashboarddata").param("id", item.getId().toString()).param("dataOrder", "1")
                        .param("dataName", "Boiler").param("dataInfoDataKey", "shellyhtplus_temperature_x")
                        .param("dataIcon", "fire").param("dataColor", "#ff0000"))
                .andExpect(redirectedUrl("/customdashboarddatalist?success=true"));
        assertThat(customDashboardDataRepository.findById(item.getId()).orElseThrow().getDataName()).isEqualTo("Boiler");
        mockMvc.perform(get("/customdashboarddatalist").param("success", "true"))
                .andExpect(content().string(containsString("Boiler")));
        // The value is saved under the item's dataInfoDataKey, so the custom dashboard must show
        // it.
        infoDataManagerService.save(new InfoData("shellyhtplus_temperature_x", "21.5", "C", 60), false);
        mockMvc.perform(get("/custom_dashboard")).andExpect(content().string(containsString("21.5")));
        // The value is removed so later tests in the shared context do not see it.
        infoDataManagerService.deleteByDataKey("shellyhtplus_temperature_x");

        // a too short icon is refused on the form with its message
        mockMvc.perform(post("/customdashboarddata").param("dataName", "Boiler").param("dataInfoDataKey", "k"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("Please pick an icon.")));

        // Deleting goes through GET /edit with delete=true, and its redirect is relative ("../"),
        // unlike the save redirect.
        mockMvc.perform(get("/customdashboarddata/edit").param("id", item.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("../customdashboarddatalist?deletesuccess=true"));
        assertThat(customDashboardDataRepository.findById(item.getId())).isEmpty();
    }
}
