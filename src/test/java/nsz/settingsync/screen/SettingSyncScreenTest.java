package nsz.settingsync.screen;

import static nsz.settingsync.TestGame.await;
import static nsz.settingsync.TestGame.awaitScreen;
import static nsz.settingsync.TestGame.drawn;
import static nsz.settingsync.TestGame.label;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nsz.settingsync.SettingSync;
import nsz.settingsync.TestGame;
import nsz.settingsync.drive.DriveOperations;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.GameClient;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingSyncScreenTest {
    private static Path game;

    @BeforeAll
    static void startGame() throws Exception {
        game = TestGame.folder(".minecraft");
        Files.writeString(game.resolve("options.txt"), "fov:70\n");
        TestGame.driveServer(game);
        TestGame.start();
    }

    @Test
    @Order(1)
    void aClickSelectsAFileAndASecondTakesItOut() throws Exception {
        GameClient.run("/settingsync");
        awaitScreen(SettingSyncScreen.class);
        // The mod's own config folder must not appear among the files offered for selection.
        assertNull(label("[ ] settingsync"), "the mod's own config folder is offered");
        Path selection = game.resolve("settingsync_selected.json");

        GameClient.run("click [ ] options.txt");
        assertNotNull(label("[x] options.txt"));
        // Each click writes the selection file at once, and it holds "options.txt" only while that
        // file is selected.
        assertTrue(Files.readString(selection).contains("\"options.txt\""));

        GameClient.run("click [x] options.txt");
        assertNotNull(label("[ ] options.txt"));
        assertFalse(Files.readString(selection).contains("\"options.txt\""));
    }

    @Test
    @Order(2)
    void aSavedBackupLoadsBack() throws Exception {
        GameClient.run("/settingsync");
        awaitScreen(SettingSyncScreen.class);
        GameClient.run("click Save to Google Drive");
        awaitScreen(DriveOperations.MessageScreen.class);
        // drawn() gives the title, then the message, then the OK button's label.
        assertEquals(List.of("✅ Operation Successful", "✅ Successfully saved settings to Google Drive!", "OK"), drawn());

        // Changing options.txt after the save lets the load be seen to restore fov:70.
        Files.writeString(game.resolve("options.txt"), "fov:110\n");
        GameClient.run("click OK");
        GameClient.run("click Load from Google Drive");
        // Polls until the backups view shows a button starting with "settingsync_", the prefix of
        // the name save() gives.
        String backup = await(() -> label("settingsync_"));
        GameClient.run("click " + backup);
        awaitScreen(DriveOperations.MessageScreen.class);
        assertEquals(List.of("✅ Operation Successful", "✅ Successfully restored 1 files!", "OK"), drawn());
        assertEquals("fov:70\n", Files.readString(game.resolve("options.txt")));
    }

    @Test
    @Order(3)
    void shutdownStopsTheExecutor() {
        SettingSync.shutdown();
        assertTrue(SettingSyncScreen.executorService.isShutdown());
    }
}
