/*
 * Tests ConfigManager in a temporary game folder: a package made from the folder restores into it,
 * a manifest restores each file by its type, paths leading out of the package are refused, and a
 * zipped package is read through its manifest. All the tests share the one game folder and the
 * ConfigManager instance from getInstance(), so files written by one test stay for the next.
 */
package nsz.settingsync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nsz.settingsync.TestGame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    /**
     * Four entries, one of each type plus one whose path climbs out of the package; the restores
     * below send CONFIG to config, MOD to mods and OPTIONS to the game folder itself.
     */
    private static final String MANIFEST = "{\"files\": [{\"path\": \"sodium.json\", \"type\": \"CONFIG\"},"
            + " {\"path\": \"lithium.jar\", \"type\": \"MOD\"}, {\"path\": \"options.txt\", \"type\": \"OPTIONS\"},"
            + " {\"path\": \"../outside.txt\", \"type\": \"OPTIONS\"}]}";
    private static Path game;
    private static ConfigManager configManager;

    @BeforeAll
    static void createGame() throws IOException {
        game = TestGame.folder(".minecraft");
        Files.createDirectories(game.resolve("mods"));
        // A selection file cut short, as when the game stopped while writing it, leaves nothing selected
        Files.writeString(game.resolve("settingsync_selected.json"), "{\"items\": [");
        configManager = ConfigManager.getInstance();
        assertTrue(configManager.getSelectedConfigs().isEmpty());
    }

    @Test
    void aPackageRestoresIntoTheGameFolderItWasMadeFrom() throws IOException {
        Files.writeString(game.resolve("options.txt"), "fov:70\n");
        Files.writeString(game.resolve("servers.dat"), "servers");
        // The package is made while options.txt says fov:70, and the change to fov:110 afterwards
        // lets the restore be seen.
        File configPackage = configManager.createSyncPackage("backup");
        Files.writeString(game.resolve("options.txt"), "fov:110\n");

        assertTrue(configManager.restoreConfigs(configPackage).success);
        assertEquals("fov:70\n", Files.readString(game.resolve("options.txt")));
        // The package's files go back into the game folder itself, not into a new folder named
        // after it.
        assertFalse(Files.exists(game.resolve(".minecraft")));

        // A file that cannot be replaced, here as a folder stands in its place, fails the restore
        Files.delete(game.resolve("servers.dat"));
        // A folder with a file inside now stands where servers.dat was, and exactly one error
        // naming that file and its path is expected.
        Files.createDirectories(game.resolve("servers.dat/in-use"));
        assertEquals(List.of("Failed to restore servers.dat: " + game.resolve("servers.dat")),
                configManager.restoreConfigs(configPackage).errors);
    }

    @Test
    void aManifestRestoresEachFileByTypeAndRefusesPathsOutsideThePackage() throws IOException {
        // The package folder sits one level down, so "../outside.txt" is written into the
        // temporary directory above it; the file exists, and only its path makes it refused.
        Path unpacked = Files.createDirectories(Files.createTempDirectory("unpacked").resolve("package"));
        for (String name : List.of("sodium.json", "lithium.jar", "options.txt", "../outside.txt")) {
            Files.writeString(unpacked.resolve(name), name);
        }
        File manifest = Files.writeString(unpacked.resolve("manifest.json"), MANIFEST).toFile();

        // Of the four entries only three count, since the one outside the package is dropped.
        assertEquals(3, configManager.getIndividualFiles(manifest).size());
        ConfigManager.ConfigRestoreResult result = configManager.restoreFromIndividualFiles(manifest);
        // Successful files are listed in manifest order, each prefixed with its type.
        assertEquals(List.of("CONFIG: sodium.json", "MOD: lithium.jar", "OPTIONS: options.txt"), result.successFiles);
        assertEquals(List.of("Source file is outside of package dir: ../outside.txt"), result.errors);
        assertEquals("sodium.json", Files.readString(game.resolve("config/sodium.json")));
        assertEquals("lithium.jar", Files.readString(game.resolve("mods/lithium.jar")));
        assertEquals("options.txt", Files.readString(game.resolve("options.txt")));
    }

    @Test
    void aPackageListsItsManifestWithDestinationsAndNeedsOne() throws IOException {
        // The destinations are resolved against the game folder, in manifest order.
        List<ConfigSyncItem> files = configManager.getFilesByPackage(zip("manifest.json", MANIFEST));
        assertEquals(game.resolve("config/sodium.json"), files.get(0).getPath());
        assertEquals(game.resolve("mods/lithium.jar"), files.get(1).getPath());
        assertEquals(game.resolve("options.txt"), files.get(2).getPath());

        // A zip holding no manifest.json throws IOException.
        assertThrows(IOException.class, () -> configManager.getFilesByPackage(zip("options.txt", "fov:70")));
    }

    /**
     * Writes a zip with one entry; closing the stream finishes the archive before the file is
     * returned.
     */
    private static File zip(String entry, String content) throws IOException {
        File zip = Files.createTempFile("package", ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content.getBytes());
        }
        return zip;
    }
}
