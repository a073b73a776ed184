package nsz.settingsync;

import static nsz.settingsync.TestGame.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_339;
import net.minecraft.class_437;

import nsz.settingsync.screen.SettingSyncScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GameClient;

class SettingSyncClientTest {
    @BeforeAll
    static void startGame() throws Exception {
        TestGame.folder(".minecraft");
        TestGame.start();
    }

    @Test
    void f8OpensTheScreen() {
        // Clears the current screen so the assertion sees only the screen this test opens.
        CLIENT.method_1507(null);
        GameClient.run("key 297");
        GameClient.tick();
        assertInstanceOf(SettingSyncScreen.class, CLIENT.field_1755);
    }

    @Test
    void commandSaysSoThenOpensTheScreen() {
        CLIENT.method_1507(null);
        GameClient.run("/settingsync");
        assertTrue(GameClient.CHAT.contains("Opening SettingSync menu..."));
        // The command answers in chat at once, but the screen opens only on the next tick.
        assertNull(CLIENT.field_1755);
        GameClient.tick();
        assertInstanceOf(SettingSyncScreen.class, CLIENT.field_1755);
    }

    @Test
    void gearRightOfLanguageOpensTheScreenOverTheTitleScreen() {
        GameClient.run("title");
        class_437 title = CLIENT.field_1755;
        class_339 language = widget(title, "Language");
        class_339 gear = widget(title, "\u2699");
        // The gear sits 4 pixels right of the Language button's right edge, on the same row.
        assertEquals(language.method_46426() + language.method_25368() + 4, gear.method_46426());
        assertEquals(language.method_46427(), gear.method_46427());

        GameClient.run("click \u2699");
        assertInstanceOf(SettingSyncScreen.class, CLIENT.field_1755);
        GameClient.run("click Back");
        // Back in the files view returns to the very title screen object that was shown before.
        assertSame(title, CLIENT.field_1755);
    }

    /**
     * Finds the first widget with exactly this label, failing the test when none has it.
     */
    private static class_339 widget(class_437 screen, String label) {
        return screen.method_25396().stream().filter(w -> w.method_25369().getString().equals(label)).findFirst().orElseThrow();
    }
}
