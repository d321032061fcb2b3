/*
 * Exposes GET /scansolaxip, which starts a local network scan through LanScannerService and
 * returns its CompletableFuture. Spring MVC sends the response asynchronously once the future
 * completes.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.services.LanScannerService;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FindIPAddressController {
    @Autowired
    LanScannerService lanScannerService;

    @GetMapping("/scansolaxip")
    public CompletableFuture<String> Scansolaxip() throws InterruptedException {
        return lanScannerService.scanLocalNetwork();
    }

}
