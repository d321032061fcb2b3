package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.SunnyContextTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class DatabaseBackupServiceTest extends SunnyContextTest {

    @Autowired
    DatabaseBackupService databaseBackupService;

    @Test
    void writesTodaysSqliteCopyAndKeepsOnlyTheNewestAndTheOnesNearOneSevenAndThirtyDaysBack() throws Exception {
        // The folder is fixed to ./data/backups; never run over backups that are not this test's own.
        Path data = Paths.get("./data");
        Path folder = data.resolve("backups");
        // The test is skipped, not failed, when backups it did not create are present.
        assumeFalse(Files.exists(folder), "./data/backups already exists");
        boolean dataExisted = Files.exists(data);
        try {
            Files.createDirectories(folder);
            // Six empty older backups are created. Retention must keep those from 1, 7 and 30 days
            // back and delete those from 3, 10 and 45.
            for (int daysBack : new int[]{1, 3, 7, 10, 30, 45}) {
                Files.createFile(folder.resolve(name(daysBack)));
            }

            databaseBackupService.backupDatabase();

            // Today's copy must open as an SQLite database and hold settings rows.
            try (Connection copy = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve(name(0)));
                 ResultSet rows = copy.createStatement().executeQuery("SELECT count(*) FROM settings")) {
                assertThat(rows.getInt(1)).isPositive();
            }
            try (Stream<Path> left = Files.list(folder)) {
                assertThat(left.map(p -> p.getFileName().toString()))
                        .containsExactlyInAnyOrder(name(0), name(1), name(7), name(30));
            }
        } finally {
            // If ./data existed before, only the backups folder is removed. Otherwise the whole
            // ./data folder this test created is removed.
            FileSystemUtils.deleteRecursively(dataExisted ? folder : data);
        }
    }

    private static String name(int daysBack) {
        return "database_backup_" + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now().minusDays(daysBack)) + ".mv.db";
    }
}
