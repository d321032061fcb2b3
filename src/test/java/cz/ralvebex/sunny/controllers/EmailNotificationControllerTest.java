package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.EmailNotification;
import cz.ralvebex.sunny.repositories.NotificationRepository;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.validation.BindingResult;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * Adds, edits and deletes an e-mail notification, and checks that a validation message reaches the
 * page as text.
 */
class EmailNotificationControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private NotificationRepository notificationRepository;

    @Test
    void notificationIsAddedEditedAndDeleted() throws Exception {
        mockMvc.perform(form("", "Battery full"))
                .andExpect(redirectedUrl("/notificationlist?success=true"));
        EmailNotification saved = ((List<EmailNotification>) notificationRepository.findAll()).stream()
                .filter(n -> "Battery full".equals(n.getNotificationName())).findFirst().orElseThrow();
        assertTrue(saved.isEnabled());
        mockMvc.perform(get("/emailnotification").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"Battery full\"")));

        mockMvc.perform(form(saved.getId().toString(), "Battery empty"))
                .andExpect(redirectedUrl("/notificationlist?success=true"));
        mockMvc.perform(get("/notificationlist").param("success", "true"))
                .andExpect(content().string(containsString("Battery empty")));

        // The delete redirect is relative ("../"), unlike the save redirect.
        mockMvc.perform(get("/emailnotification/edit").param("id", saved.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("../notificationlist?deletesuccess=true"));
        assertTrue(notificationRepository.findById(saved.getId()).isEmpty());
    }

    @Test
    void tooShortNameShowsItsMessageOnTheForm() throws Exception {
        // A two-character name fails validation, so the form view is rendered again with a field
        // error instead of redirecting.
        MvcResult result = mockMvc.perform(form("", "ab"))
                .andExpect(view().name("emailnotification"))
                .andExpect(model().attributeHasFieldErrors("emailnotification", "notificationName"))
                .andReturn();
        // Spring keeps the binding errors in the model under MODEL_KEY_PREFIX plus the attribute
        // name.
        String message = ((BindingResult) result.getModelAndView().getModel()
                .get(BindingResult.MODEL_KEY_PREFIX + "emailnotification"))
                .getFieldError("notificationName").getDefaultMessage();
        // A message that still starts with "{" would be an unresolved message key, not text.
        assertFalse(message.startsWith("{"));
        // The resolved text must also appear in the rendered page.
        assertTrue(result.getResponse().getContentAsString().contains(message));
    }

    private MockHttpServletRequestBuilder form(String id, String name) {
        return post("/emailnotification").param("id", id).param("notificationName", name)
                .param("emailSubject", "Sunny").param("emailBody", "The battery changed.")
                .param("notificationDelay", "30").param("enabled", "true").param("_enabled", "on")
                .param("_sendWhenEnds", "on").param("_notificationConditions", "on");
    }
}
