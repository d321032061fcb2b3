package cz.ralvebex.sunny.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The page of formLogin; Spring Security handles the POST to /login.
 */
@Controller
public class LoginController {

    @GetMapping("/login")
    public String login() {
        // The class is a @Controller, so this is a view name, not a response body.
        return "login";
    }

}
