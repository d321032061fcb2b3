package cz.ralvebex.sunny.convenience;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Service;

@Service
public class NicePrinter {
    /**
     * Prints only when debug parses to true; null or any other text, case aside from "true",
     * silences the message.
     */
    public static void nicePrint(String message, String debug) {
        boolean parsedDebug = false;
        try {
            // parseBoolean does not throw, so a null or odd value just gives false.
            parsedDebug = Boolean.parseBoolean(debug);
        } catch (Exception ignored) {
        }

        if (!parsedDebug) {
            return;
        }
        // Get the current date and time
        LocalDateTime now = LocalDateTime.now();

        // Define a formatter
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Format the date and time according to the formatter
        String niceTimestamp = now.format(formatter);

        System.out.println("[" + niceTimestamp + "] " + message);
    }
}
