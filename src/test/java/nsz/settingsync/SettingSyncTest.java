/*
 * Checks that starting the mod writes a placeholder credentials.json on first start and leaves
 * alone a file the player has since replaced.
 */
package nsz.settingsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingSyncTest {
    @Test
    void startWritesThePlaceholderCredentialsAndKeepsThePlayersOwn() throws Exception {
        Path credentials = TestGame.folder(".minecraft").resolve("config/settingsync/credentials.json");

        new SettingSync().onInitialize();
        assertTrue(Files.readString(credentials).contains("YOUR_CLIENT_ID"));

        // A file without the placeholder text stands for the player's own client secrets.
        Files.writeString(credentials, "{\"installed\": {\"client_id\": \"mine\"}}");
        new SettingSync().onInitialize();
        assertEquals("{\"installed\": {\"client_id\": \"mine\"}}", Files.readString(credentials));
    }
}
