package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DatabaseBackupService {
    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupService.class);

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String BACKUP_FOLDER = "./data/backups/";

    private final DataSource dataSource;
    private final EventEntryManagerService eventEntryManagerService;

    @Autowired
    public DatabaseBackupService(DataSource dataSource, EventEntryManagerService eventEntryManagerService) {
        this.dataSource = dataSource;
        this.eventEntryManagerService = eventEntryManagerService;
    }

    /**
     * Run every night at 03:00 local time. Cron format: sec min hour day-of-month month day-of-week
     */
    @Scheduled(cron = "0 0 3 * * ?")
    public void backupDatabase() {
        LocalDate today = LocalDate.now();
        String dateStamp = FORMATTER.format(today);

        // Ensure backup folder exists
        try {
            // Without the folder the VACUUM INTO export cannot write its file, so the run stops
            // here.
            Files.createDirectories(Paths.get(BACKUP_FOLDER));
        } catch (IOException createDirException) {
            eventEntryManagerService.raiseEvent("DB BACKUP: Failed to create backup folder: " + createDirException.getMessage(), EventEntry.EventType.ERROR);
            return;
        }

        // Perform SQL “VACUUM INTO” export; only SQLite is supported
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            String product = conn.getMetaData().getDatabaseProductName();
            // VACUUM INTO is SQLite syntax, so any other database is refused before it runs.
            if (!"SQLite".equalsIgnoreCase(product)) {
                eventEntryManagerService.raiseEvent("DB BACKUP: Only SQLite is supported (detected: " + product + ")", EventEntry.EventType.ERROR);
                return;
            }

            // The name keeps the ".mv.db" suffix because manageOldBackups only lists files
            // matching "database_backup_*.mv.db". A second run on the same day targets the same
            // file.
            String backupFileName = "database_backup_" + dateStamp + ".mv.db";
            // Convert backup path to forward slashes (fixes Windows backslashes)
            String backupPath = Paths.get(BACKUP_FOLDER, backupFileName)
                    .toString().replace("\\", "/");

            // Build & execute the VACUUM INTO statement
            String sql = "VACUUM INTO '" + backupPath + "'";
            // The path is placed between single quotes in the SQL text, so a path holding a single
            // quote would break the statement.
            stmt.execute(sql);

            eventEntryManagerService.raiseEvent("DB BACKUP: Backup completed successfully.", EventEntry.EventType.SUCCESS);

        } catch (Exception e) {
            eventEntryManagerService.raiseEvent("DB BACKUP: Failed to backup database: " + e.getMessage(), EventEntry.EventType.ERROR);
        }

        // After exporting today’s backup, manage/rotate older backups:
        manageOldBackups();
    }

    /**
     * Keep:
     * • The newest backup
     * • The most recent backup <= (today - 1 day); if none, the first one after
     * • The most recent backup <= (today - 7 days); if none, the first one after
     * • The most recent backup <= (today - 30 days); if none, the first one after
     * <p>
     * Delete all others.
     */
    private void manageOldBackups() {

        // Rotation runs even if today's export failed, and works only from the dates in file
        // names.
        LocalDate today = LocalDate.now();
        LocalDate anchorDay = today.minusDays(1);
        LocalDate anchorWeek = today.minusDays(7);
        LocalDate anchorMonth = today.minusDays(30);

        Path backupFolderPath = Paths.get(BACKUP_FOLDER);
        List<BackupFile> backups = new ArrayList<>();

        // 1. Read all .mv.db files in the backup folder and parse their dates
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupFolderPath, "database_backup_*.mv.db")) {
            for (Path p : stream) {
                String fileName = p.getFileName().toString();
                // The minimum length makes sure the eight characters after the prefix exist before
                // substring is taken.
                if (!fileName.endsWith(".mv.db") || fileName.length() < ("database_backup_".length() + 8 + ".mv.db".length())) {
                    continue; // skip anything that doesn’t match our naming scheme
                }
                // Extract “YYYYMMDD” from the name at the correct offset
                // Example filename: database_backup_20240717.mv.db
                // Index of “20240717” starts at “database_backup_”.length
                String datePart = fileName.substring("database_backup_".length(), "database_backup_".length() + 8);
                try {
                    // Names whose eight characters are not a valid yyyyMMdd date are skipped and
                    // never deleted.
                    LocalDate fileDate = LocalDate.parse(datePart, FORMATTER);
                    backups.add(new BackupFile(p, fileName, fileDate));
                } catch (Exception parseException) {
                    log.warn("DB BACKUP: Skipping unrecognized backup filename: {}", fileName);
                }
            }
        } catch (IOException e) {
            log.error("Failed to list backup files", e);
            eventEntryManagerService.raiseEvent("DB BACKUP: Failed to list backup files: " + e.getMessage(), EventEntry.EventType.ERROR);
            return;
        }

        // If there are no backup files, nothing to clean
        if (backups.isEmpty()) {
            return;
        }

        // Sort the backups from newest to oldest
        backups.sort(Comparator.comparing((BackupFile b) -> b.date).reversed());


        // 2. Build a Set of “Paths” to keep. We will eventually delete any path not in this set.
        Set<Path> keep = new HashSet<>();

        // Always keep the very newest backup
        keep.add(backups.get(0).path);

        // Now for each anchor in {anchorDay, anchorWeek, anchorMonth}, find the nearest “date <= anchor”.
        // If none is found (all backups are newer than anchor), pick the oldest one that is “after” the anchor.

        keepNearestAnchor(backups, anchorDay, keep);
        // Anchors can choose the same file, which is why keep is a Set. Example: with daily
        // backups this keeps today, yesterday, 7 days ago and 30 days ago.
        keepNearestAnchor(backups, anchorWeek, keep);
        keepNearestAnchor(backups, anchorMonth, keep);

        // 3. Delete everything not in “keep”
        List<BackupFile> toDelete = backups.stream().filter(b -> !keep.contains(b.path)).collect(Collectors.toList());

        for (BackupFile bf : toDelete) {
            try {
                Files.deleteIfExists(bf.path);
                log.info("DB BACKUP: Deleted old backup file: {}", bf.fileName);
            } catch (IOException e) {
                eventEntryManagerService.raiseEvent("DB BACKUP: Failed deleting old backup '" + bf.fileName + "': " + e.getMessage(), EventEntry.EventType.ERROR);
            }
        }
        // The cleanup event is raised only when something was deleted. Failed deletions are still
        // counted in the total.
        if (!toDelete.isEmpty()) {
            eventEntryManagerService.raiseEvent("DB BACKUP: Cleanup completed. Kept " + keep.size() + " backup(s), deleted " + toDelete.size() + " old backup(s).", EventEntry.EventType.SUCCESS);
        }
    }

    /**
     * Given a list of all BackupFile entries (sorted newest first) and an anchor date,
     * find the most recent backup <= anchor; if none exists, find the oldest backup > anchor.
     * Add its Path into `keep` if found.
     */
    private void keepNearestAnchor(List<BackupFile> backups, LocalDate anchor, Set<Path> keep) {
        // First, find any backup with date <= anchor, pick the latest of those
        Optional<BackupFile> candidateBefore = backups.stream().filter(b -> !b.date.isAfter(anchor)) // date <= anchor
                .max(Comparator.comparing(b -> b.date));

        // Otherwise, if none is ≤ anchor, choose the oldest backup whose date > anchor
        Optional<BackupFile> candidateAfter = backups.stream().filter(b -> b.date.isAfter(anchor)) // date > anchor
                .min(Comparator.comparing(b -> b.date));

        // The before candidate wins; the after candidate is used only when every backup is newer
        // than the anchor.
        BackupFile chosen = candidateBefore.orElse(candidateAfter.orElse(null));
        if (chosen != null) {
            keep.add(chosen.path);
        }
    }

    /**
     * Helper class to hold the filename + parsed date.
     */
    private static class BackupFile {
        final Path path;
        final String fileName;
        final LocalDate date;

        BackupFile(Path path, String fileName, LocalDate date) {
            this.path = path;
            this.fileName = fileName;
            this.date = date;
        }
    }
}
