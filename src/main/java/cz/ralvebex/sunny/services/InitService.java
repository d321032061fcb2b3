/*
 * Starts one LAN scan at startup; Spring calls init after the constructor has injected the
 * scanner.
 */
package cz.ralvebex.sunny.services;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InitService {
    LanScannerService lanScannerService;

    @Autowired
    public InitService(LanScannerService lanScannerService) {
        this.lanScannerService = lanScannerService;
    }

    @PostConstruct
    public void init() {
        lanScannerService.initialScan();
    }
}
