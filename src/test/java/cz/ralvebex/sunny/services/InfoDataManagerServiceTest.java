package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.repositories.InfoDataRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class InfoDataManagerServiceTest extends SunnyContextTest {

    @Autowired
    InfoDataManagerService infoDataManagerService;
    @Autowired
    InfoDataRepository infoDataRepository;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void aFlushKeepsTheRowsSavedBesideOneThatFails() {
        // This is a SQLite trigger that aborts only the insert of the one refused key, so exactly
        // one row of the flush fails.
        jdbcTemplate.execute("CREATE TRIGGER refuse_flush_test BEFORE INSERT ON info_data WHEN NEW.data_key = 'flush_test_refused' "
                + "BEGIN SELECT RAISE(ABORT, 'refused'); END");
        try {
            infoDataManagerService.save(new InfoData("flush_test_refused", "1", "W", 600), false);
            infoDataManagerService.save(new InfoData("flush_test_kept", "2", "W", 600), false);

            // The flush must still write the kept key, even though the refused key's insert fails
            // beside it.
            infoDataManagerService.flushToDatabaseAndClean();

            assertThat(infoDataRepository.findByDataKey("flush_test_kept")).extracting(InfoData::getDataValue).isEqualTo("2");
        } finally {
            // The trigger is dropped first, so it does not outlive this test.
            jdbcTemplate.execute("DROP TRIGGER refuse_flush_test");
            infoDataManagerService.deleteByDataKey("flush_test_refused");
            infoDataManagerService.deleteByDataKey("flush_test_kept");
            // The kept row is also deleted from the table directly, not only through the service.
            jdbcTemplate.update("DELETE FROM info_data WHERE data_key = ?", "flush_test_kept");
        }
    }

    @Test
    void aValueSavedWhileTheFlushWritesItsKeyIsKept() {
        InfoDataRepository repository = mock(InfoDataRepository.class);
        // This service runs on a mocked repository, with no database.
        InfoDataManagerService service = new InfoDataManagerService(repository, mock(EventEntryManagerService.class));
        service.save(new InfoData("replaced", "old", "W", 600), false);
        service.save(new InfoData("changed", "old", "W", 600), false);
        // Every lookup returns a stored row with id 5, as if each key already has a row in the
        // table.
        when(repository.findByDataKey(anyString())).thenAnswer(call -> {
            InfoData row = new InfoData(call.getArgument(0), "stored", "W", 600);
            row.setId(5L);
            return row;
        });
        // While the flush writes a key, another thread stores a fresh reading for it: a new entry
        // for one key, the entry it found in memory changed in place for the other.
        when(repository.save(any(InfoData.class))).thenAnswer(call -> {
            InfoData written = call.getArgument(0);
            if (written.getDataKey().equals("replaced")) {
                service.save(new InfoData("replaced", "fresh", "W", 600), false);
            } else {
                service.findByDataKey("changed").setDataValue("fresh");
            }
            return written;
        });

        service.flushToDatabaseAndClean();

        // The flush must not overwrite or drop the reading saved during its own write.
        assertThat(service.findByDataKey("replaced").getDataValue()).isEqualTo("fresh");
        assertThat(service.findByDataKey("changed").getDataValue()).isEqualTo("fresh");
        // The changed entry keeps the database id found during the flush.
        assertThat(service.findByDataKey("changed").getId()).isEqualTo(5L);
    }
}
