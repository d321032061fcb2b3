package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * With no user name stored (the first-start default) every page is open.
 */
class LoginControllerTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;

    @Test
    void pagesAreOpenWithoutAUserNameAndTheLoginPageRenders() throws Exception {
        // With no user name stored, the page answers directly instead of redirecting.
        mockMvc.perform(get("/configuration")).andExpect(status().isOk());
        // The empty error parameter is the form the failed-login redirect sends, and the page must
        // still render remember-me.
        mockMvc.perform(get("/login").param("error", ""))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("name=\"remember-me\"")));
    }
}
