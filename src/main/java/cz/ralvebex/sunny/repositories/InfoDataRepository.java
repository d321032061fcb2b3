package cz.ralvebex.sunny.repositories;

import cz.ralvebex.sunny.domain.InfoData;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Persistence for collected values.
 */
@Repository
public interface InfoDataRepository extends CrudRepository<InfoData, Long> {

    /**
     * Returns null when the key is absent.
     */
    InfoData findByDataKey(String dataKey);
}
