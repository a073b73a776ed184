package nsz.settingsync.drive;

import static nsz.settingsync.TestGame.CLIENT;
import static nsz.settingsync.TestGame.awaitScreen;
import static nsz.settingsync.TestGame.drawn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nsz.settingsync.TestGame;
import nsz.settingsync.config.ConfigManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriveServiceTest {
    private static DriveService service;

    @BeforeAll
    static void signIn() throws Exception {
        Path game = TestGame.folder(".minecraft");
        TestGame.driveServer(game);
        // drive() reads this path at its first call, so the path must be set before any test calls
        // the service.
        DriveService.setCredentialsPath(game.resolve("config/settingsync/credentials.json"));
        service = new DriveService();
    }

    @Test
    void theFolderIsMadeOnce() throws Exception {
        // The second call finds the folder made by the first instead of making another.
        assertEquals(service.getOrCreateFolder(), service.getOrCreateFolder());
    }

    @Test
    void anUploadIsListedAndDownloadsTheSameBytes() throws Exception {
        File upload = Files.createTempFile("backup", ".zip").toFile();
        // 12345 bytes from a generator seeded with 1, the same on every run, compared byte for
        // byte after the round trip.
        byte[] bytes = new byte[12345];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(upload.toPath(), bytes);

        String id = service.uploadFile(upload, service.getOrCreateFolder());
        // listFiles maps the new id to the name of the uploaded temporary file.
        assertEquals(upload.getName(), service.listFiles().get(id));
        File download = Files.createTempFile("download", ".zip").toFile();
        service.downloadFile(id, download);
        assertArrayEquals(bytes, Files.readAllBytes(download.toPath()));
    }

    @Test
    void loadingAFileTheServerLacksEndsInAnError() throws Exception {
        new DriveOperations(service, ConfigManager.getInstance(), CLIENT).loadSettings("no-such-file");
        // awaitScreen ticks the client until the message screen is current, for up to 30 seconds.
        awaitScreen(DriveOperations.MessageScreen.class);
        assertEquals("❌ Operation Failed", drawn().get(0));
    }
}
