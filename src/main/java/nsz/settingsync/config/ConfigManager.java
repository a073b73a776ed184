/*
 * Scans the game directory for config files, options.txt and mod jars. It keeps the user's chosen
 * subset in a JSON file in the game directory, and it builds and restores zip sync packages. A
 * single lazily created instance fixes the game, config and mods directories at construction, and
 * every scan, package and restore resolves paths against them. Packaging zips the whole game
 * directory under a top folder named after the running game version. Restoring either extracts
 * such a zip to a temp folder and copies it back over the game directory, or copies files listed
 * in a JSON manifest to the config, mods or game directory chosen by each entry's type, reporting
 * the outcome in a ConfigRestoreResult.
 */
package nsz.settingsync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nsz.settingsync.SettingSync;

/**
 * Holds the resolved directories plus the in-memory selection list, which is mirrored to
 * settingsync_selected.json after every change made through the public add, remove and clear
 * methods.
 */
public class ConfigManager {
    private static final String MC_CONFIG_DIR = "config";
    private static final String OPTIONS_FILE = "options.txt";
    private static final String KEYBINDS_FILE = "options.txt";
    private static final String MODS_DIR = "mods";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Set on the first getInstance call and reused afterwards, so directory discovery and the
     * selection load run once per process.
     */
    private static ConfigManager instance;
    /**
     * Taken from the process working directory, so every other path here depends on where the game
     * was launched from.
     */
    private final Path minecraftDir;
    private final Path configDir;
    private final Path optionsFile;
    private final Path modsDir;

    /**
     * Selection order is insertion order; it is rebuilt from disk in the constructor and rewritten
     * to disk on each change.
     */
    private final List<ConfigSyncItem> selectedConfigs = new ArrayList<>();

    /**
     * The mods directory must be found before loadSelectedConfigs runs, because restored entries
     * and later scans resolve against these fields.
     */
    private ConfigManager() {
        this.minecraftDir = Paths.get(System.getProperty("user.dir"));
        this.configDir = minecraftDir.resolve(MC_CONFIG_DIR);
        this.optionsFile = minecraftDir.resolve(OPTIONS_FILE);
        this.modsDir = findModsDirectory();

        loadSelectedConfigs();

        SettingSync.LOGGER.info("ConfigManager initialized. Minecraft dir: " + minecraftDir);
        SettingSync.LOGGER.info("Config dir: " + configDir);
        SettingSync.LOGGER.info("Mods dir: " + modsDir);
    }

    /**
     * Lazy creation: the first caller pays for the directory search and the selection file read.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Builds a fresh list on each call in this order: regular files under the config directory,
     * then options.txt if present, then top-level jars in the mods directory. Config paths are
     * relative to the config directory, e.g. config/foo/bar.toml becomes foo/bar.toml, while mod
     * paths are relative to the game directory.
     */
    public List<ConfigSyncItem> getAllConfigFiles() {
        SettingSync.LOGGER.debug("[ConfigManager] Starting scan for config/mod files...");
        SettingSync.LOGGER.debug("[ConfigManager] Scanning config dir: {}", configDir);
        SettingSync.LOGGER.debug("[ConfigManager] Checking options file: {}", optionsFile);
        SettingSync.LOGGER.debug("[ConfigManager] Scanning mods dir: {}", modsDir);

        List<ConfigSyncItem> configs = new ArrayList<>();

        try {
            if (Files.exists(configDir) && Files.isDirectory(configDir)) {

                // The mod's own config folder is never offered for syncing
                Path settingsyncSubDir = configDir.resolve(SettingSync.MOD_ID);

                // Path.startsWith compares whole name elements, so only the mod's own subfolder
                // and its contents are dropped; a sibling whose name merely begins with the same
                // text is still listed.
                Files.walk(configDir)
                        .filter(Files::isRegularFile)
                        .filter(file -> !file.startsWith(settingsyncSubDir))
                        .forEach(file -> {
                            String relativePath = configDir.relativize(file).toString();
                            configs.add(new ConfigSyncItem(relativePath, ConfigType.CONFIG, file));
                        });
            }
        } catch (IOException e) {
            SettingSync.LOGGER.error("Error scanning config directory", e);
        }

        // Added under the fixed name options.txt with type OPTIONS, which loadSelectedConfigs
        // later resolves against the game directory.
        if (Files.exists(optionsFile)) {
            configs.add(new ConfigSyncItem(OPTIONS_FILE, ConfigType.OPTIONS, optionsFile));
        }

        // A failure while scanning mods is logged inside the helper and never stops the config and
        // options results from being returned.
        addModFilesToList(configs);

        return configs;
    }

    /**
     * Appends one MOD item per file directly inside the mods directory whose name ends in .jar in
     * any letter case; failures are logged and leave whatever was already appended.
     */
    private void addModFilesToList(List<ConfigSyncItem> configs) {
        try {
            if (modsDir != null && Files.exists(modsDir)) {
                SettingSync.LOGGER.info("Found mods directory at: " + modsDir);

                AtomicInteger count = new AtomicInteger(0);
                // Depth 1 visits the mods directory itself and its immediate children only; the
                // directory entry is dropped by the .jar suffix test unless its own name ends that
                // way.
                Files.walk(modsDir, 1)
                        .filter(path -> path.toString().toLowerCase().endsWith(".jar"))
                        .forEach(modPath -> {
                            // Relative to the game directory, so a jar in the standard location is
                            // stored as mods/name.jar, matching how loadSelectedConfigs resolves
                            // non-CONFIG types.
                            String relativePath = minecraftDir.relativize(modPath).toString();
                            configs.add(new ConfigSyncItem(relativePath, ConfigType.MOD, modPath));
                            count.incrementAndGet();
                        });

                SettingSync.LOGGER.info("Found " + count.get() + " mod files");
            } else {
                SettingSync.LOGGER.info("Mods directory not found at: " + modsDir);
            }
        } catch (Exception e) {
            SettingSync.LOGGER.error("Error finding mods", e);
        }
    }

    /**
     * Duplicate detection uses ConfigSyncItem equality; an already present item causes neither a
     * second entry nor a file write.
     */
    public void addSelectedConfig(ConfigSyncItem config) {
        if (!selectedConfigs.contains(config)) {
            selectedConfigs.add(config);
            saveSelectedConfigs();
        }
    }

    /**
     * The selection file is rewritten even when the item was not in the list.
     */
    public void removeSelectedConfig(ConfigSyncItem config) {
        selectedConfigs.remove(config);
        saveSelectedConfigs();
    }

    /**
     * Returns a copy, so callers cannot change the selection without going through the methods
     * that persist it.
     */
    public List<ConfigSyncItem> getSelectedConfigs() {
        return new ArrayList<>(selectedConfigs);
    }

    public void clearSelectedConfigs() {
        selectedConfigs.clear();
        saveSelectedConfigs();
    }

    /**
     * Reads settingsync_selected.json from the game directory; a missing file leaves the selection
     * empty. CONFIG paths resolve against the config directory and every other type against the
     * game directory, mirroring how getAllConfigFiles built the relative paths.
     */
    private void loadSelectedConfigs() {
        Path selectedConfigsFile = minecraftDir.resolve("settingsync_selected.json");
        if (Files.exists(selectedConfigsFile)) {
            try (FileReader reader = new FileReader(selectedConfigsFile.toFile())) {
                SelectedConfigsData data = GSON.fromJson(reader, SelectedConfigsData.class);

                selectedConfigs.clear();
                // Gson yields null for an empty file, and a missing items array yields null items;
                // both leave the selection empty instead of failing.
                if (data != null && data.items != null) {
                    for (SelectedConfigsData.ConfigItem item : data.items) {
                        Path path = (ConfigType.CONFIG == item.type) ? configDir.resolve(item.path) : minecraftDir.resolve(item.path);
                        selectedConfigs.add(new ConfigSyncItem(item.path, item.type, path));
                    }
                }
            } catch (IOException | JsonParseException e) {
                SettingSync.LOGGER.error("Error loading selected configs", e);
            }
        }
    }

    /**
     * Serializes only the relative path and type of each selected item, in the shape
     * {"items":[{"path":...,"type":...}]}; the absolute path is recomputed on load.
     */
    private void saveSelectedConfigs() {
        Path selectedConfigsFile = minecraftDir.resolve("settingsync_selected.json");
        // FileWriter truncates the file, so each save replaces the whole list; a write failure is
        // logged and the in-memory selection stays as it was.
        try (FileWriter writer = new FileWriter(selectedConfigsFile.toFile())) {
            SelectedConfigsData data = new SelectedConfigsData();
            data.items = new ArrayList<>();

            for (ConfigSyncItem item : selectedConfigs) {
                SelectedConfigsData.ConfigItem configItem = new SelectedConfigsData.ConfigItem();
                configItem.path = item.getRelativePath();
                configItem.type = item.getType();
                data.items.add(configItem);
            }

            GSON.toJson(data, writer);
        } catch (IOException e) {
            SettingSync.LOGGER.error("Error saving selected configs", e);
        }
    }

    /**
     * Packages the entire game directory, not just the current selection, into a zip in a new temp
     * directory and returns that file. The caller owns the returned file and its temp folder.
     */
    public File createSyncPackage(String packageName) throws IOException {
        // Replaces each of \ / : * ? " < > | with an underscore so the name is usable as a file
        // name, e.g. my:pack becomes my_pack, giving my_pack.zip.
        String safeName = packageName.replaceAll("[\\\\/:*?\"<>|]", "_");

        Path tempDir;
        try {
            tempDir = Files.createTempDirectory("settingsync");
            SettingSync.LOGGER.info("Created temp directory: " + tempDir);
        } catch (Exception e) {
            SettingSync.LOGGER.error("Failed to create temporary directory for zipping", e);
            throw new IOException("Could not create temp directory: " + e.getMessage(), e);
        }

        Path zipPath = tempDir.resolve(safeName + ".zip");

        SettingSync.LOGGER.info("Zipping entire Minecraft directory: " + minecraftDir + " to " + zipPath);

        // The running game version becomes the top folder of every entry; restoreConfigs looks for
        // a folder with that same name first.
        ZipUtil.zipDirectory(minecraftDir, getMinecraftVersion(), zipPath);

        long size = Files.size(zipPath);
        SettingSync.LOGGER.info("Created zip package at: " + zipPath + " (Size: " + size + " bytes)");

        // A zip with no entries still has a small nonzero size, so this check only catches a file
        // that received no bytes at all.
        if (size == 0) {
            throw new IOException("Created zip file is empty");
        }

        return zipPath.toFile();
    }

    /**
     * Returns the files named in a manifest that exist as regular files inside the manifest's own
     * folder. Entries that resolve outside that folder or are missing are logged and skipped,
     * while an unreadable or empty manifest throws IOException.
     */
    public List<Path> getIndividualFiles(File manifestFile) throws IOException {
        List<Path> files = new ArrayList<>();

        try (FileReader reader = new FileReader(manifestFile)) {
            SyncManifest manifest = GSON.fromJson(reader, SyncManifest.class);

            if (manifest == null || manifest.files == null) {
                throw new IOException("Invalid manifest file");
            }

            // Entry paths in the manifest are read as relative to the folder that holds the
            // manifest.
            Path parentDir = manifestFile.toPath().getParent();

            for (SyncManifest.FileEntry entry : manifest.files) {
                Path filePath = parentDir.resolve(entry.path);
                // An entry such as ../x resolves to a path beside the package folder, fails the
                // containment test and is skipped.
                if (!isWithinDirectory(parentDir, filePath)) {
                    SettingSync.LOGGER.warn("File from manifest is outside of package dir: " + entry.path);
                    continue;
                }
                if (Files.exists(filePath) && Files.isRegularFile(filePath)) {
                    files.add(filePath);
                } else {
                    SettingSync.LOGGER.warn("File from manifest not found: " + filePath);
                }
            }
        }

        return files;
    }

    /**
     * Copies each manifest entry from the manifest's folder to its destination and collects
     * per-file outcomes instead of stopping at the first error. Success means at least one file
     * was copied, so 3 entries with 1 copied and 2 failed give success true with 2 errors listed.
     */
    public ConfigRestoreResult restoreFromIndividualFiles(File manifestFile) {
        ConfigRestoreResult result = new ConfigRestoreResult();
        List<String> successFiles = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        try {
            if (!manifestFile.exists() || !manifestFile.isFile()) {
                errors.add("Manifest file does not exist or is not a file: " + manifestFile);
                result.success = false;
                result.errors = errors;
                return result;
            }

            SyncManifest manifest;
            try (FileReader reader = new FileReader(manifestFile)) {
                manifest = GSON.fromJson(reader, SyncManifest.class);
            }

            if (manifest == null || manifest.files == null) {
                errors.add("Invalid manifest file: " + manifestFile);
                result.success = false;
                result.errors = errors;
                return result;
            }

            SettingSync.LOGGER.info("Parsed manifest with " + manifest.files.size() + " files");

            // The source folder is the manifest's parent directory, the same base
            // getIndividualFiles uses.
            Path sourceDir = manifestFile.getParentFile().toPath();
            SettingSync.LOGGER.info("Source directory: " + sourceDir);

            for (SyncManifest.FileEntry entry : manifest.files) {
                try {

                    Path sourcePath = sourceDir.resolve(entry.path);

                    if (!isWithinDirectory(sourceDir, sourcePath)) {
                        String errorMsg = "Source file is outside of package dir: " + entry.path;
                        SettingSync.LOGGER.warn(errorMsg);
                        errors.add(errorMsg);
                        continue;
                    }

                    if (!Files.exists(sourcePath) || !Files.isRegularFile(sourcePath)) {
                        String errorMsg = "Source file not found: " + sourcePath;
                        SettingSync.LOGGER.warn(errorMsg);
                        errors.add(errorMsg);
                        continue;
                    }

                    Path destPath;
                    Path destBase;

                    // The destination base follows the entry type: CONFIG goes under the config
                    // directory, MOD under the mods directory, and any other type, including
                    // OPTIONS, under the game directory.
                    if (entry.type == ConfigType.CONFIG) {
                        destBase = configDir;
                        destPath = configDir.resolve(entry.path);
                        SettingSync.LOGGER.info("Restoring CONFIG: " + entry.path);
                    } else if (entry.type == ConfigType.MOD) {
                        destBase = modsDir;
                        destPath = modsDir.resolve(entry.path);
                        SettingSync.LOGGER.info("Restoring MOD: " + entry.path);
                    } else {
                        destBase = minecraftDir;
                        destPath = minecraftDir.resolve(entry.path);
                        SettingSync.LOGGER.info("Restoring OTHER: " + entry.path);
                    }

                    // A second containment check on the destination, so an entry path cannot write
                    // outside its base even if its source lies within the package folder.
                    if (!isWithinDirectory(destBase, destPath)) {
                        String errorMsg = "Destination is outside of target dir: " + entry.path;
                        SettingSync.LOGGER.warn(errorMsg);
                        errors.add(errorMsg);
                        continue;
                    }

                    // Missing parent folders are created so nested config paths restore into a
                    // fresh install.
                    Files.createDirectories(destPath.getParent());

                    Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    successFiles.add(entry.type + ": " + entry.path);
                    SettingSync.LOGGER.info("Restored file: " + destPath);

                } catch (Exception e) {
                    String errorMsg = "Failed to restore " + entry.path + ": " + e.getMessage();
                    SettingSync.LOGGER.error(errorMsg, e);
                    errors.add(errorMsg);
                }
            }

            // Errors do not affect the flag here; callers must inspect the errors list to see
            // partial failures.
            result.success = !successFiles.isEmpty();
            result.successFiles = successFiles;
            result.errors = errors;

        } catch (Exception e) {
            SettingSync.LOGGER.error("Error restoring from individual files", e);
            errors.add("Error restoring from individual files: " + e.getMessage());
            result.success = false;
            result.errors = errors;
        }

        return result;
    }

    /**
     * Extracts the zip to a temp folder, picks which part of it to copy over the game directory,
     * then always removes the temp folder. Success is true only when no copy error was recorded,
     * while extraction or I/O failures outside the per-file copy end with success false and one
     * error message.
     */
    public ConfigRestoreResult restoreConfigs(File syncFile) {
        ConfigRestoreResult result = new ConfigRestoreResult();

        SettingSync.LOGGER.info("Restoring settings from zip package: " + syncFile);

        Path tempDir = null;
        try {

            tempDir = Files.createTempDirectory("settingsync_extract");
            SettingSync.LOGGER.info("Created temp extraction directory: " + tempDir);

            // Any entry that fails to write aborts extraction with an IOException, which lands in
            // the outer catch and marks the restore as failed.
            extractZipFile(syncFile, tempDir);

            SettingSync.LOGGER.info("Extracted zip file to temp directory for analysis");

            // Prefer a top-level folder named after the running version, then any version-like folder
            String currentVersion = getMinecraftVersion();
            Path versionDir = tempDir.resolve(currentVersion);

            // When the package came from the same game version, only that folder's contents are
            // copied, so the version prefix added by createSyncPackage is stripped.
            if (Files.exists(versionDir) && Files.isDirectory(versionDir)) {
                SettingSync.LOGGER.info("Found version folder: " + currentVersion + " - extracting its contents");

                copyDirectoryContents(versionDir, minecraftDir, result.errors);
                SettingSync.LOGGER.info("Copied version directory contents to Minecraft directory");
            } else {

                try {
                    // Matches names like 1.20, 1.20.1 or 1.20.1-pre1, but not names with a leading
                    // letter; Files.list gives no defined order, so with several matches the first
                    // one listed wins.
                    List<Path> potentialVersionDirs = Files.list(tempDir)
                            .filter(Files::isDirectory)
                            .filter(dir -> dir.getFileName().toString().matches("\\d+\\.\\d+(\\.\\d+)?.*"))
                            .collect(Collectors.toList());

                    if (!potentialVersionDirs.isEmpty()) {
                        Path versionFolder = potentialVersionDirs.get(0);
                        SettingSync.LOGGER.info("Found potential version folder: " + versionFolder.getFileName() + " - extracting its contents");

                        copyDirectoryContents(versionFolder, minecraftDir, result.errors);
                        SettingSync.LOGGER.info("Copied version directory contents to Minecraft directory");
                    } else {

                        SettingSync.LOGGER.info("No version folder found, extracting all contents to Minecraft directory");
                        copyDirectoryContents(tempDir, minecraftDir, result.errors);
                    }
                } catch (Exception e) {
                    // Any exception in this branch, including one thrown partway through copying a
                    // version folder, falls back to copying the whole extracted tree, so some
                    // files may be copied a second time.
                    SettingSync.LOGGER.warn("Error checking for version directories, extracting all contents directly", e);
                    copyDirectoryContents(tempDir, minecraftDir, result.errors);
                }
            }

            // Per-file copy failures were appended to result.errors by copyDirectoryContents; the
            // summary line below is added whether or not any of them occurred.
            result.success = result.errors.isEmpty();
            result.successFiles.add("Extracted files to Minecraft directory");

        } catch (IOException e) {
            SettingSync.LOGGER.error("Error restoring settings from zip package", e);
            result.success = false;
            result.errors.add("Error restoring settings: " + e.getMessage());
        } finally {
            // Runs on success and failure alike; tempDir stays null only when the temp directory
            // could not be created.
            if (tempDir != null) {
                cleanupTempDir(tempDir);
            }
        }

        return result;
    }

    /**
     * Recreates the tree under sourceDir inside targetDir, overwriting existing files. A file that
     * fails to copy is logged, its relative path and message are appended to errors, and the walk
     * goes on.
     */
    private void copyDirectoryContents(Path sourceDir, Path targetDir, List<String> errors) throws IOException {
        SettingSync.LOGGER.debug("Copying from " + sourceDir + " to " + targetDir);

        // The first walk only feeds the log line; a failure while counting is logged at debug
        // level and does not stop the copy.
        int totalFiles = 0;
        try {
            totalFiles = (int)Files.walk(sourceDir)
                    .filter(path -> !path.equals(sourceDir))
                    .filter(Files::isRegularFile)
                    .count();
            SettingSync.LOGGER.info("Copying " + totalFiles + " files from " + sourceDir.getFileName());
        } catch (Exception e) {
            SettingSync.LOGGER.debug("Could not count files for copying", e);
        }

        AtomicInteger copiedCount = new AtomicInteger(0);
        // Files.walk visits a directory before its contents, so target folders exist before files
        // are written into them.
        Files.walk(sourceDir)
                .filter(source -> !source.equals(sourceDir))
                .forEach(source -> {
                    try {
                        // Relativizing against the source root keeps the layout, e.g.
                        // source/config/a.json lands at target/config/a.json.
                        Path target = targetDir.resolve(sourceDir.relativize(source));
                        SettingSync.LOGGER.trace("Copying: " + source + " -> " + target);

                        if (Files.isDirectory(source)) {
                            if (!Files.exists(target)) {
                                Files.createDirectories(target);
                            }
                        } else {
                            Files.createDirectories(target.getParent());
                            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                            copiedCount.incrementAndGet();
                        }
                    } catch (IOException e) {
                        SettingSync.LOGGER.warn("Failed to copy " + source, e);
                        // Errors name the path relative to the source root, e.g. Failed to restore
                        // config/a.json: followed by the exception message.
                        errors.add("Failed to restore " + sourceDir.relativize(source) + ": " + e.getMessage());
                    }
                });

        SettingSync.LOGGER.info("Successfully copied " + copiedCount.get() + " files to " + targetDir.getFileName());
    }

    /**
     * Tries three sources in order and returns the first usable one: the client instance's
     * getVersion result by reflection, then the CURRENT_VERSION static field's toString, then a
     * fixed fallback string. Any reflection failure, such as a missing class, method or an
     * inaccessible field, is logged and passes on to the next source.
     */
    private String getMinecraftVersion() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            java.lang.reflect.Method getInstanceMethod = minecraftClass.getMethod("getInstance");
            Object minecraftInstance = getInstanceMethod.invoke(null);

            java.lang.reflect.Method getVersionMethod = minecraftClass.getMethod("getVersion");
            String version = (String) getVersionMethod.invoke(minecraftInstance);

            // An empty string from the client counts as unusable and moves on to the second
            // source.
            if (version != null && !version.isEmpty()) {
                return version;
            }
        } catch (Exception e) {
            SettingSync.LOGGER.warn("Could not get Minecraft version directly", e);
        }

        try {
            Class<?> sharedConstantsClass = Class.forName("net.minecraft.SharedConstants");
            java.lang.reflect.Field gameVersionField = sharedConstantsClass.getDeclaredField("CURRENT_VERSION");
            Object gameVersion = gameVersionField.get(null);

            if (gameVersion != null) {
                return gameVersion.toString();
            }
        } catch (Exception e) {
            SettingSync.LOGGER.warn("Could not get Minecraft version from SharedConstants", e);
        }

        // The fixed fallback means packages made when both lookups fail all share the same top
        // folder name.
        SettingSync.LOGGER.warn("Using hardcoded Minecraft version");
        return "1.21.4";
    }

    /**
     * Counts regular files at any depth under the directory, returning -1 when the walk fails so
     * callers can tell an error from an empty folder.
     */
    private int countFilesInDirectory(Path directory) {
        try {
            return (int)Files.walk(directory)
                    .filter(Files::isRegularFile)
                    .count();
        } catch (Exception e) {
            SettingSync.LOGGER.warn("Error counting files in directory", e);
            return -1;
        }
    }

    /**
     * Reads manifest.json from the root of the package zip and maps each entry to where it would
     * be restored, without copying anything. The extracted temp copy is deleted before returning,
     * so the returned items point at destination paths, not at extracted files.
     */
    public List<ConfigSyncItem> getFilesByPackage(File packageFile) throws IOException {
        List<ConfigSyncItem> files = new ArrayList<>();

        Path tempDir = Files.createTempDirectory("settingsync_extract");
        try {
            ZipUtil.unzipFile(packageFile.toPath(), tempDir);

            // Only a manifest at the zip root is read; one nested under a version folder is not
            // found and causes the missing-manifest error.
            Path manifestPath = tempDir.resolve("manifest.json");

            if (!Files.exists(manifestPath)) {
                throw new IOException("Invalid sync package: missing manifest.json");
            }

            SyncManifest manifest;
            try (FileReader reader = new FileReader(manifestPath.toFile())) {
                manifest = GSON.fromJson(reader, SyncManifest.class);
            }

            if (manifest == null || manifest.files == null) {
                throw new IOException("Invalid sync package: corrupt manifest.json");
            }

            // The destination choice mirrors restoreFromIndividualFiles: CONFIG under the config
            // directory, MOD under the mods directory, anything else under the game directory.
            for (SyncManifest.FileEntry entry : manifest.files) {
                Path destPath;

                if (entry.type == ConfigType.CONFIG) {
                    destPath = configDir.resolve(entry.path);
                } else if (entry.type == ConfigType.MOD) {
                    destPath = modsDir.resolve(entry.path);
                } else {
                    destPath = minecraftDir.resolve(entry.path);
                }

                files.add(new ConfigSyncItem(entry.path, entry.type, destPath));
            }
        } finally {
            // Runs even when the manifest is missing or corrupt, so the thrown IOException does
            // not leave the temp folder behind.
            deleteDirectory(tempDir.toFile());
        }

        return files;
    }

    /**
     * Deletes children depth first, then the folder itself; whether each delete succeeded is not
     * reported.
     */
    private static void deleteDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        directory.delete();
    }

    /**
     * Gson binding for settingsync_selected.json; the enum type is written and read by constant
     * name.
     */
    private static class SelectedConfigsData {
        List<ConfigItem> items;

        static class ConfigItem {
            String path;
            ConfigType type;
        }
    }

    /**
     * Zip helpers used by packaging and by getFilesByPackage; per-file and per-entry problems are
     * logged and skipped rather than thrown.
     */
    private static class ZipUtil {

        /**
         * Writes every file under sourceDir into zipFile with names prefixed by topFolder and a
         * slash. Per-file errors are absorbed by zipDirectoryContents, so the catch below mainly
         * sees failures to open, flush or close the output stream.
         */
        public static void zipDirectory(Path sourceDir, String topFolder, Path zipFile) throws IOException {
            if (!Files.exists(sourceDir) || !Files.isDirectory(sourceDir)) {
                throw new IOException("Source directory does not exist or is not a directory: " + sourceDir);
            }

            try {

                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile.toFile()))) {

                    zipDirectoryContents(sourceDir.toFile(), topFolder, zipOut);

                    zipOut.flush();
                }
            } catch (Exception e) {

                // Remove the partially written archive before reporting the failure
                try {
                    if (Files.exists(zipFile)) {
                        Files.delete(zipFile);
                    }
                } catch (Exception cleanup) {
                    SettingSync.LOGGER.warn("Error cleaning up partial zip file", cleanup);
                }

                throw new IOException("Failed to create zip file: " + e.getMessage(), e);
            }
        }

        /**
         * Recurses into subfolders, building entry names with / separators, e.g. file
         * config/a.json under top folder V becomes V/config/a.json. Folders get no entries of
         * their own, so empty folders are not stored in the zip.
         */
        private static void zipDirectoryContents(File dir, String zipDirName, ZipOutputStream zipOut) throws IOException {
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a readable directory; the folder is then
            // left out with a warning.
            if (files == null) {
                SettingSync.LOGGER.warn("No files found in directory: " + dir);
                return;
            }

            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        zipDirectoryContents(file, zipDirName + "/" + file.getName(), zipOut);
                    } else {
                        // The name uses / regardless of the platform separator, as zip entry names
                        // require.
                        ZipEntry zipEntry = new ZipEntry(zipDirName + "/" + file.getName());

                        // The entry is started only once the file opens, so a file that cannot be opened is left out
                        try (FileInputStream fis = new FileInputStream(file)) {
                            zipOut.putNextEntry(zipEntry);
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = fis.read(buffer)) >= 0) {
                                zipOut.write(buffer, 0, length);
                            }
                        } catch (Exception e) {
                            SettingSync.LOGGER.error("Error reading file for zip: " + file, e);

                        }

                        zipOut.closeEntry();
                    }
                } catch (Exception e) {
                    SettingSync.LOGGER.error("Error adding file to zip: " + file, e);

                }
            }
        }

        /**
         * Extracts every entry into destDir, creating parent folders as needed. An entry that
         * fails, including one rejected by validateAndGetPath, is logged and skipped, and
         * extraction continues with the next entry.
         */
        public static void unzipFile(Path zipFile, Path destDir) throws IOException {
            if (!Files.exists(zipFile)) {
                throw new IOException("Zip file does not exist: " + zipFile);
            }

            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile.toFile()))) {
                ZipEntry entry = zipIn.getNextEntry();

                while (entry != null) {
                    try {
                        Path filePath = validateAndGetPath(destDir, entry.getName());

                        if (!entry.isDirectory()) {
                            Files.createDirectories(filePath.getParent());

                            try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = zipIn.read(buffer)) > 0) {
                                    fos.write(buffer, 0, length);
                                }
                            }
                        } else {
                            Files.createDirectories(filePath);
                        }
                    } catch (Exception e) {
                        SettingSync.LOGGER.error("Error extracting zip entry: " + entry.getName(), e);

                    }

                    // Closing the entry here also moves past data left unread after an extraction
                    // error, so the next getNextEntry starts at the following entry.
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
        }

        // Rejects entries that would escape the destination directory
        private static Path validateAndGetPath(Path destDir, String entryName) throws IOException {

            // Normalizing removes . and .. segments, e.g. destDir /tmp/x with entry ../evil gives
            // /tmp/evil, which fails the prefix test below and throws.
            Path destPath = destDir.resolve(entryName).normalize();

            if (!destPath.startsWith(destDir.normalize())) {
                throw new IOException("Zip entry is outside of target dir: " + entryName);
            }

            return destPath;
        }
    }

    /**
     * Accepts only an existing non-directory file whose name ends in .jar, in any letter case, and
     * that reads as a zip with at least one entry.
     */
    private boolean isValidModFile(Path filePath) {

        if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
            return false;
        }

        String fileName = filePath.getFileName().toString().toLowerCase();
        if (!fileName.endsWith(".jar")) {
            return false;
        }

        try {
            // A file that is not a zip usually makes getNextEntry return null instead of throwing,
            // which also yields false.
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(filePath.toFile()))) {
                ZipEntry firstEntry = zis.getNextEntry();
                return firstEntry != null;
            }
        } catch (Exception e) {
            SettingSync.LOGGER.warn("Invalid mod file: " + filePath, e);
            return false;
        }
    }

    /**
     * Resolves the name under the mods directory as given, with no existence or containment check.
     */
    public Path getModPath(String modName) {
        return modsDir.resolve(modName);
    }

    /**
     * Searches in a fixed order and returns the first hit: the game directory's mods folder, then
     * the profiles of a launcher kept under the user's home AppData/Roaming folder, then a few
     * fixed sibling locations. It never returns null; when nothing is found it falls back to the
     * game directory's mods path even if that folder does not exist.
     */
    private Path findModsDirectory() {

        Path standardModsDir = minecraftDir.resolve(MODS_DIR);
        if (Files.exists(standardModsDir) && Files.isDirectory(standardModsDir)) {
            SettingSync.LOGGER.info("Found standard mods directory at: " + standardModsDir);
            return standardModsDir;
        }

        // On systems without this folder under the home directory, the exists check fails and the
        // profile search is skipped.
        Path modrinthProfilesDir = Paths.get(System.getProperty("user.home"),
                "AppData", "Roaming", "ModrinthApp", "profiles");

        if (Files.exists(modrinthProfilesDir) && Files.isDirectory(modrinthProfilesDir)) {

            try {
                List<Path> profiles = Files.list(modrinthProfilesDir)
                        .filter(Files::isDirectory)
                        .collect(Collectors.toList());

                if (!profiles.isEmpty()) {

                    // Profiles are tried in the order Files.list returns them, which is not
                    // defined, so with several profiles the chosen one can differ between
                    // machines.
                    for (Path profile : profiles) {
                        SettingSync.LOGGER.info("Checking ModrinthApp profile: " + profile);

                        // A profile's own mods subfolder wins over jars placed directly in the
                        // profile.
                        Path profileModsDir = profile.resolve(MODS_DIR);
                        if (Files.exists(profileModsDir) && Files.isDirectory(profileModsDir)) {
                            SettingSync.LOGGER.info("Found ModrinthApp mods in " + profileModsDir);
                            return profileModsDir;
                        }

                        // A profile holding at least one .jar file at its top level is itself used
                        // as the mods directory.
                        try {
                            long jarCount = Files.list(profile)
                                    .filter(Files::isRegularFile)
                                    .filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                                    .count();

                            if (jarCount > 0) {
                                SettingSync.LOGGER.info("Found " + jarCount + " mod JAR files directly in " + profile);
                                return profile;
                            }
                        } catch (Exception e) {
                            SettingSync.LOGGER.error("Error checking for JARs in " + profile, e);
                        }
                    }
                }
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error scanning ModrinthApp profiles", e);
            }
        }

        // The first candidate repeats the check already done above; the other two look beside the
        // game directory and in a .minecraft folder next to it.
        Path[] possibleModsDirs = {
                standardModsDir,
                minecraftDir.getParent().resolve(MODS_DIR),
                minecraftDir.getParent().resolve(".minecraft").resolve(MODS_DIR)
        };

        for (Path possibleDir : possibleModsDirs) {
            try {
                if (Files.exists(possibleDir) && Files.isDirectory(possibleDir)) {

                    if (possibleDir.getFileName().toString().equals(MODS_DIR)) {
                        SettingSync.LOGGER.info("Found mods directory at: " + possibleDir);
                        return possibleDir;
                    }

                    try {
                        List<Path> modsDirsFound = Files.list(possibleDir)
                                .filter(Files::isDirectory)
                                .flatMap(dir -> {
                                    try {

                                        Path direct = dir.resolve(MODS_DIR);
                                        if (Files.exists(direct) && Files.isDirectory(direct)) {
                                            return Stream.of(direct);
                                        }

                                        return Files.list(dir)
                                                .filter(subdir -> Files.isDirectory(subdir) &&
                                                        subdir.getFileName().toString().equals(MODS_DIR));
                                    } catch (IOException e) {
                                        return Stream.empty();
                                    }
                                })
                                .collect(Collectors.toList());

                        if (!modsDirsFound.isEmpty()) {
                            SettingSync.LOGGER.info("Found " + modsDirsFound.size() + " mods directories, using first one: " + modsDirsFound.get(0));
                            return modsDirsFound.get(0);
                        }
                    } catch (IOException e) {
                        SettingSync.LOGGER.error("Error searching for mods in " + possibleDir, e);
                    }
                }
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error checking possible mods dir: " + possibleDir, e);
            }
        }

        // Returning a path instead of null lets addModFilesToList simply find no jars when the
        // folder is absent.
        SettingSync.LOGGER.warn("Could not find mods directory, falling back to standard location: " + standardModsDir);
        return standardModsDir;
    }

    /**
     * Outcome of a restore: a flag plus human-readable lists. The lists start empty so restore
     * code can append to them directly; restoreFromIndividualFiles replaces them with its own
     * lists.
     */
    public static class ConfigRestoreResult {
        public boolean success;
        public List<String> successFiles = new ArrayList<>();
        public List<String> errors = new ArrayList<>();
    }

    /**
     * Extracts the zip into targetDir, skipping entries whose normalized path leaves targetDir.
     * Unlike ZipUtil.unzipFile, any write error propagates and stops extraction.
     */
    private void extractZipFile(File zipFile, Path targetDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName();
                Path entryPath = targetDir.resolve(entryName).normalize();

                // Skipped entries do not reach closeEntry, but the next getNextEntry call moves
                // past their data.
                if (!entryPath.startsWith(targetDir)) {
                    SettingSync.LOGGER.warn("Skipping potentially malicious entry: " + entryName);
                    continue;
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    Files.createDirectories(entryPath.getParent());
                    try (FileOutputStream fos = new FileOutputStream(entryPath.toFile())) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Returns the parsed manifest, or null when the file cannot be read or parsed; an empty file
     * also gives null from Gson.
     */
    private SyncManifest parseManifest(Path manifestPath) {
        try (FileReader reader = new FileReader(manifestPath.toFile())) {
            return GSON.fromJson(reader, SyncManifest.class);
        } catch (Exception e) {
            SettingSync.LOGGER.error("Error parsing manifest", e);
            return null;
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing whole name elements, so /pkg/a
     * is within /pkg while /pkg2/a and /pkg/../a are not.
     */
    private static boolean isWithinDirectory(Path baseDir, Path path) {
        Path base = baseDir.toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * Deletes everything under tempDir including the folder itself; a path that cannot be deleted
     * is logged and the rest are still attempted.
     */
    private void cleanupTempDir(Path tempDir) {
        try {
            // Deepest paths first so directories are empty when deleted
            Files.walk(tempDir)
                    .sorted(java.util.Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            SettingSync.LOGGER.warn("Failed to delete: " + path, e);
                        }
                    });
        } catch (Exception e) {
            SettingSync.LOGGER.warn("Error cleaning up temp directory: " + tempDir, e);
        }
    }
}
