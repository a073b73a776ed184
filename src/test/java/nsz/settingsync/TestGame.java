package nsz.settingsync;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import standin.DriveServer;
import standin.GameClient;

/**
 * A game folder in a temporary directory, as the game's working directory; the stand-in Google server with the
 * player's browser; and the mod started in the stand-in game client
 */
public final class TestGame {
    public static final class_310 CLIENT = class_310.method_1551();

    /** A new game folder of this name, made the working directory that ConfigManager and FabricLoader read */
    public static Path folder(String name) throws IOException {
        // Each call makes a new temporary folder, so tests never share game files.
        Path game = Files.createDirectories(Files.createTempDirectory("game").resolve(name));
        System.setProperty("user.dir", game.toString());
        return game;
    }

    /**
     * Starts the stand-in Google server, writes its credentials.json into the game folder and points the Drive
     * client at it; the sign-in address that the client prints is opened as a browser would
     */
    public static void driveServer(Path game) throws IOException {
        DriveServer server = new DriveServer(0);
        String credentials = Files.readString(Path.of("stubs/credentials.json")).replace("8085", "" + server.port());
        Files.writeString(Files.createDirectories(game.resolve("config/settingsync")).resolve("credentials.json"), credentials);
        // Must be set before DriveService signs in for the first time, because the property is
        // read only then.
        System.setProperty("settingsync.drive.rootUrl", "http://localhost:" + server.port() + "/");
        // Replaces System.out for the rest of the test run.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.trim().startsWith("http://")) {
                    // Sent asynchronously so println returns while the sign-in waits; redirects
                    // are followed so the code reaches the local receiver.
                    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build().sendAsync(
                            HttpRequest.newBuilder(URI.create(line.trim())).build(), HttpResponse.BodyHandlers.discarding());
                }
            }
        });
    }

    /** Starts the mod from its fabric.mod.json, as the stand-in game does */
    public static void start() throws Exception {
        GameClient.start(TestGame.class.getClassLoader());
    }

    /** Ticks the client until the value is there, for up to 30 seconds */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 600 tries of 50 ms each make the 30 seconds, plus the time the ticks take.
        for (int i = 0; i < 600; i++) {
            GameClient.tick();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out; the screen is " + CLIENT.field_1755);
    }

    /** The current screen once it is of this class */
    public static <T extends class_437> T awaitScreen(Class<T> type) throws InterruptedException {
        return await(() -> type.isInstance(CLIENT.field_1755) ? type.cast(CLIENT.field_1755) : null);
    }

    /** The text that the current screen draws, its widgets' labels last */
    public static List<String> drawn() {
        class_332 context = new class_332();
        CLIENT.field_1755.method_25394(context, 0, 0, 0);
        return context.drawn;
    }

    /** The label of the widget with this prefix on the current screen, or null */
    public static String label(String prefix) {
        return CLIENT.field_1755.method_25396().stream().map(w -> w.method_25369().getString())
                .filter(label -> label.startsWith(prefix)).findFirst().orElse(null);
    }
}
