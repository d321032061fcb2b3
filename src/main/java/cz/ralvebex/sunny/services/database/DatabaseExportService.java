package cz.ralvebex.sunny.services.database;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exports and imports the database through SCRIPT and RUNSCRIPT commands run on the injected
 * JdbcTemplate.
 */
@Service
public class DatabaseExportService {

      private final JdbcTemplate jdbcTemplate;

    @Autowired
    public DatabaseExportService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

      public String exportDatabase(String exportFilePath, String... excludedTables) throws IOException {
        // Get the SQL script of the database
        List<Map<String, Object>> result = jdbcTemplate.queryForList("SCRIPT");

            // Names are upper-cased so that exclusions match the captured table names whatever
            // case the caller passes.
            Set<String> excludedTableSet = new HashSet<>();
        for (String tableName : excludedTables) {
            excludedTableSet.add(tableName.toUpperCase());
        }
            // Only INSERT statements of tables that are not excluded are exported
            Pattern insertPattern = Pattern.compile("^INSERT INTO \"(?:.+?)\".\"(.+?)\" ");

        try (FileWriter writer = new FileWriter(exportFilePath)) {
            for (Map<String, Object> row : result) {
                String scriptLine = row.get("SCRIPT").toString();
                Matcher matcher = insertPattern.matcher(scriptLine);
                boolean shouldWriteLine = false;

                // Only matching INSERT lines can be written, so schema statements are never part
                // of the export.
                if (matcher.find()) {
                    String tableName = matcher.group(1).toUpperCase();
                if (!excludedTableSet.contains(tableName)) {
                    shouldWriteLine = true;
                }
                }

                if (shouldWriteLine) {
                    writer.write(scriptLine + "\n");
                }
            }
        }


        return exportFilePath;

    }
      @Transactional
      public void importDatabase(String importFilePath, String... excludedTables) {
        try {
            // Integrity checks are turned off first, so tables can be cleared in any order and
            // inserts can load in script order even when a row refers to one loaded later.
            jdbcTemplate.execute("SET REFERENTIAL_INTEGRITY FALSE;");

            System.out.println("Clearing the tables " + importFilePath);
            // Rows are deleted before the script runs, so the imported rows replace existing data
            // instead of adding to it.
            clearTables(excludedTables);

            System.out.println("Importing database from " + importFilePath);

            // Single quotes are doubled so the path stays inside the SQL string literal; the file
            // is read relative to ./data/.
            String sql = "RUNSCRIPT FROM './data/" + importFilePath.replace("'", "''") + "'";
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException so @Transactional rolls back.
            System.out.println("Error importing database: " + e.getMessage());
            throw new RuntimeException("Error importing database: " + e.getMessage(), e);
        } finally {
            // The setting is not rolled back with the transaction, so it is restored on every path.
            jdbcTemplate.execute("SET REFERENTIAL_INTEGRITY TRUE;");
        }
    }

    /**
     * Exclusions are upper-cased like in exportDatabase, so they match the catalog's table names
     * whatever case the caller passes.
     */
    private void clearTables(String... excludedTables) {
    Set<String> excludedSet = new HashSet<>();
    for (String tableName : excludedTables) {
        excludedSet.add(tableName.toUpperCase());
    }

    // Fetch all table names
    List<String> tables = jdbcTemplate.queryForList(
        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'",
        String.class
    );

    tables.stream()
          .filter(tableName -> !excludedSet.contains(tableName.toUpperCase()))
          .forEach(tableName -> jdbcTemplate.update("DELETE FROM " + tableName));
    }
}
