package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Security is built from the stored user name at start-up, so this test starts its own context on a
 * database that already holds a user name and password.
 */
class LoginControllerSecuredTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;

    @DynamicPropertySource
    static void databaseWithUser(DynamicPropertyRegistry registry) throws Exception {
        // A temporary file gives this class a database of its own. The changed datasource URL
        // makes Spring start a separate context rather than reuse the shared one.
        File db = File.createTempFile("sunny-login-test", ".db");
        db.deleteOnExit();
        String url = "jdbc:sqlite:" + db.getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            // The table is created by hand so that the user row exists before the application
            // reads it at start-up.
            statement.execute("create table settings (id integer primary key, setting_key varchar(255) unique, setting_value varchar(255))");
            // The {noop} prefix marks the password as stored in plain text, so the login password
            // is "secret".
            statement.execute("insert into settings (setting_key, setting_value) values ('user_name', 'admin'), ('password', '{noop}secret')");
        }
        registry.add("spring.datasource.url", () -> url);
    }

    @Test
    void loginIsAskedForOnceAUserNameIsSet() throws Exception {
        // Once a user name is set, an HTML request without a login is redirected to the login
        // page.
        mockMvc.perform(get("/configuration").accept("text/html")).andExpect(redirectedUrl("http://localhost/login"));
        mockMvc.perform(get("/login")).andExpect(status().isOk());
        // A wrong password sends the user back with the error flag. The right one, with
        // remember-me, lands on the root page.
        mockMvc.perform(post("/login").with(csrf()).param("username", "admin").param("password", "wrong"))
                .andExpect(redirectedUrl("/login?error"));
        mockMvc.perform(post("/login").with(csrf()).param("username", "admin").param("password", "secret").param("remember-me", "on"))
                .andExpect(redirectedUrl("/"));
    }

    @Test
    void loggedInPostsNeedTheCsrfTokenExceptPushedData() throws Exception {
        // A cross-site form carries the admin's session but not the token.
        mockMvc.perform(post("/configuration").with(user("admin")).param("userName", "intruder"))
                .andExpect(status().isForbidden());
        mockMvc.perform(get("/configuration").with(user("admin")))
                .andExpect(content().string(containsString("name=\"_csrf\"")));
        // Pushed data authenticates with HTTP basic and is accepted without a CSRF token.
        mockMvc.perform(post("/externalcollector/").with(httpBasic("admin", "secret")).contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"dataKey\":\"external_csrf_test\",\"dataValue\":\"1\",\"units\":\"\",\"validTime\":600}]"))
                .andExpect(status().isOk());
        mockMvc.perform(post("/logout").with(user("admin")).with(csrf()).accept("text/html")).andExpect(redirectedUrl("/login?logout"));
    }
}
