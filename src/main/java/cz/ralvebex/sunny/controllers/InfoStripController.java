/*
 * Returns the lines of info.txt, joined by single spaces, at GET /api/infostrip. The file path
 * resolves against the process's working directory. A missing or unreadable file makes the
 * exception propagate to Spring.
 */
package cz.ralvebex.sunny.controllers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InfoStripController {

    @GetMapping("/api/infostrip")
    public String getInfoStripText() throws Exception {
        // Try-with-resources closes the file handle that Files.lines keeps open.
        try (Stream<String> lines = Files.lines(Paths.get("info.txt"))) {
            return lines
                .collect(Collectors.joining(" "));
        }
    }
}
