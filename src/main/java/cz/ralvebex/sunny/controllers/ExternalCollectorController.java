/*
 * Accepts a JSON array of InfoData entries on POST /externalcollector/ and stores each one with
 * the saveinfodata method inherited from DataCollectorAbstractService. That base class gets the
 * InfoDataManagerService through this constructor. collectData returns an empty map, so this class
 * supplies data only through the POST endpoint.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExternalCollectorController extends DataCollectorAbstractService {
    public ExternalCollectorController(InfoDataManagerService infoDataManagerService) {
        super(infoDataManagerService);
    }

    @GetMapping("/gettest/")
    public void GetCollect(HttpServletRequest request) {
        request.getParameterMap();
    }

    @PostMapping("/externalcollector/")
    public ResponseEntity<String> postData(@RequestBody List<InfoData> entries) {

        // The first exception from any entry ends the loop and the request gets a 400 with fixed
        // text. For example, if the third of five entries fails, entries four and five are never
        // passed to saveinfodata.
        try {
            // Process the array of data entries
            for (InfoData entry : entries) {
                saveinfodata(entry);
            }

        } catch (Exception e) {
            // Handle processing exceptions
            return ResponseEntity.badRequest().body("Error processing data");
        }
        // Return a success response
        return ResponseEntity.ok("Data processed successfully");
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        // A new empty map is returned on every call, so no key/value pairs come from this
        // collector.
        return new HashMap<>();
    }
}
