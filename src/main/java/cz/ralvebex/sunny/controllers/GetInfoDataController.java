/*
 * Returns all stored InfoData at GET /getinfodata, guarded by the same token check as the device
 * endpoint. The token query parameter must exactly equal the sunny.api.token property.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.DeviceManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GetInfoDataController {

    private final InfoDataManagerService infoDataManagerService;
    private DeviceManagerService deviceManagerService;

    @Value("${sunny.api.token}")
    private String apiToken;

    @Autowired
    public GetInfoDataController(InfoDataManagerService infoDataManagerService) {
        this.infoDataManagerService = infoDataManagerService;
    }

    @GetMapping("/getinfodata")
    public List<InfoData> getinfodata(@RequestParam(required=false) String token) {
        // Check if the token is correct and return the InfoDataManagerService data if it is
        if (token != null && token.equals(apiToken)) {
            // The cast only succeeds if the object that findAll returns is a List at runtime;
            // otherwise a ClassCastException is thrown.
            return (List<InfoData>) infoDataManagerService.findAll();
        }
        // A missing or wrong token yields null rather than the data.
        return null;
    }
}
