package cz.ralvebex.sunny.services.database;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.jdbc.core.JdbcTemplate;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Unit tests on a mocked JdbcTemplate: no database is touched, and only the statements sent and
 * their order are checked.
 */
class DatabaseExportServiceTest {

    private final JdbcTemplate jdbcTemplate = mock(JdbcTemplate.class);
    private final DatabaseExportService service = new DatabaseExportService(jdbcTemplate);

    @Test
    void importClearsTablesWithIntegrityOffAndKeepsTheExcludedOnesWhateverTheirCase() {
        // The table query returns upper-case names, but the exclusion is given in lower case, so
        // the match must ignore case.
        when(jdbcTemplate.queryForList(anyString(), eq(String.class))).thenReturn(List.of("PARENT", "SETTINGS"));

        service.importDatabase("export.sql", "settings");

        InOrder order = inOrder(jdbcTemplate);
        order.verify(jdbcTemplate).execute("SET REFERENTIAL_INTEGRITY FALSE;");
        order.verify(jdbcTemplate).update("DELETE FROM PARENT");
        order.verify(jdbcTemplate).execute("RUNSCRIPT FROM './data/export.sql'");
        order.verify(jdbcTemplate).execute("SET REFERENTIAL_INTEGRITY TRUE;");
        // SETTINGS is excluded, so it keeps its rows and only PARENT is cleared.
        verify(jdbcTemplate, never()).update("DELETE FROM SETTINGS");
    }

    @Test
    void aFailedImportTurnsIntegrityBackOn() {
        // With no tables, the only statements are the two integrity switches and the script.
        when(jdbcTemplate.queryForList(anyString(), eq(String.class))).thenReturn(List.of());
        doThrow(new IllegalStateException("no file")).when(jdbcTemplate).execute("RUNSCRIPT FROM './data/missing.sql'");

        assertThatThrownBy(() -> service.importDatabase("missing.sql")).hasMessageContaining("no file");

        // Integrity must be switched back on even when the script throws, or the database would
        // stay without reference checks.
        verify(jdbcTemplate).execute("SET REFERENTIAL_INTEGRITY TRUE;");
    }
}
