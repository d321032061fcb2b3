/*
 * Receives GET /getcollector/ and passes every query parameter to the DataCollectorShellyHTPlus
 * service. The endpoint returns no response body.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.collectors.deviceCollectors.DataCollectorShellyHTPlus;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GetCollectorReceiverController {
    private final DataCollectorShellyHTPlus dataCollectorShellyHTPlusService;

    @Autowired
    public GetCollectorReceiverController(DataCollectorShellyHTPlus dataCollectorShellyHTPlusService) {
        this.dataCollectorShellyHTPlusService = dataCollectorShellyHTPlusService;
    }

    @GetMapping("/getcollector/")
    public void GetCollect(HttpServletRequest request) {
        // Each name maps to an array because a query string may repeat a name. For example,
        // ?t=1&t=2 gives t -> ["1", "2"].
        Map<String, String[]> parameterMap = request.getParameterMap();
        dataCollectorShellyHTPlusService.ReceiveGetParameters(parameterMap);
    }
}
