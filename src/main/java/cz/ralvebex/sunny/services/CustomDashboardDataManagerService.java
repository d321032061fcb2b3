/*
 * Thin Spring service that hands dashboard entries straight to the repository for saving, deleting
 * by id and listing, adding no checks or state of its own.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.CustomDashboardData;
import cz.ralvebex.sunny.repositories.CustomDashboardDataRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomDashboardDataManagerService {

    private final CustomDashboardDataRepository customDashboardDataRepository;

    @Autowired
    public CustomDashboardDataManagerService(CustomDashboardDataRepository customDashboardDataRepository) {
        this.customDashboardDataRepository = customDashboardDataRepository;
    }

    public void saveCustomDashboardData(CustomDashboardData customDashboardData) {
        customDashboardDataRepository.save(customDashboardData);
    }

    public void deleteCustomDashboardDataById(Long id) {
        customDashboardDataRepository.deleteById(id);
    }

    public List<CustomDashboardData> loadAll() {
        // Copies the repository result into a new ArrayList, so callers get a modifiable list
        // ordered by dataOrder.
        return new ArrayList<>(customDashboardDataRepository.findAllByOrderByDataOrder());
    }

}
