/*
 * Spring Data repository for custom dashboard entries, keyed by Long ids.
 */
package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.CustomDashboardData;

import java.util.ArrayList;

import org.springframework.data.repository.CrudRepository;

public interface CustomDashboardDataRepository extends CrudRepository<CustomDashboardData, Long> {

    /**
     * Derived query that returns all entries sorted ascending by dataOrder, or an empty list when
     * there are none.
     */
    ArrayList<CustomDashboardData> findAllByOrderByDataOrder();

}
