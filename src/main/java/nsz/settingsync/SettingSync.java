/*
 * Sets the mod up at startup in a fixed order. It first probes the classpath for the Drive client
 * and records the result in a static flag. Next it makes sure a credentials.json exists in the
 * mod's config folder, and hands that path to the Drive service by reflection only when the flag
 * is set. It then creates the config manager singleton and registers a JVM shutdown hook that
 * reaches into the screen class by reflection to stop its static executor. The credentials and
 * config manager steps catch and log any exception, so a failure there does not stop the later
 * steps.
 */
package nsz.settingsync;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;

import nsz.settingsync.config.ConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class for the SettingSync mod
 */
public class SettingSync implements ModInitializer {
    public static final String MOD_ID = "settingsync";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Static so the static isDriveAvailable can report it; it stays false until
     * checkDriveAvailability runs in onInitialize.
     */
    private static boolean driveAvailable = false;

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing SettingSync mod");

        // Check if Google Drive API is available before the credentials path is handed over
        checkDriveAvailability();

        // Set up the credentials file
        createCredentialsFile();

        // Initialize ConfigManager
        try {
            // A failure here is only logged and start-up goes on, so the shutdown hook below is
            // still registered.
            ConfigManager.getInstance(); // Singleton instance
            LOGGER.info("ConfigManager initialized");
        } catch (Exception e) {
            LOGGER.error("Failed to initialize ConfigManager", e);
        }

        // Register shutdown hook for proper resource cleanup
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Running SettingSync shutdown hook");
            // Runs on the hook's own thread during JVM shutdown, not on the game thread.
            shutdown();
        }));

        LOGGER.info("SettingSync mod initialized successfully");
    }

    /**
     * Checks if Google Drive API is available on the classpath
     */
    private void checkDriveAvailability() {
        try {
            // Only loads the class by name, so the mod has no compile-time reference to the Drive
            // API; a missing class lands in the catch and leaves the flag false.
            Class.forName("com.google.api.services.drive.Drive");
            driveAvailable = true;
            LOGGER.info("Google Drive integration is available");
        } catch (ClassNotFoundException e) {
            driveAvailable = false;
            LOGGER.warn("Google Drive API classes not found - Drive sync features will be disabled");
            LOGGER.warn("Please make sure you have the correct dependencies in your build.gradle");
        }
    }

    /**
     * Returns whether Google Drive integration is available
     */
    public static boolean isDriveAvailable() {
        return driveAvailable;
    }

    /**
     * Shutdown cleanup - called from the shutdown hook
     */
    public static void shutdown() {
        LOGGER.info("Shutting down SettingSync mod resources");

        // Clean up executor service
        try {
            // Use reflection to avoid direct dependency on client code
            Class<?> screenClass = Class.forName("nsz.settingsync.screen.SettingSyncScreen");
            // getDeclaredField finds the static field even if it is private, and setAccessible
            // lifts the access check; a missing class or field throws and is logged by the outer
            // catch.
            java.lang.reflect.Field executorField = screenClass.getDeclaredField("executorService");
            executorField.setAccessible(true);
            // The pattern match is false when the field is null or not an ExecutorService, and
            // then nothing is shut down.
            if (executorField.get(null) instanceof java.util.concurrent.ExecutorService executorService) {
                LOGGER.info("Shutting down executor service");
                executorService.shutdown();
                try {
                    // shutdown stops new tasks; this waits up to five seconds for running ones,
                    // and if they are still running, shutdownNow interrupts them.
                    if (!executorService.awaitTermination(5,
                            java.util.concurrent.TimeUnit.SECONDS)) {
                        LOGGER.warn("Executor did not terminate in the specified time.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException ex) {
                    LOGGER.warn("Executor shutdown interrupted");
                    executorService.shutdownNow();
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // code further up can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // If we can't access the screen class, we can't clean it up
            LOGGER.error("Error shutting down executor service", e);
        }
    }

    private void createCredentialsFile() {
        try {
            // Resolves the settingsync folder under the Fabric config directory; createDirectories
            // makes missing parents and does nothing if the folder already exists.
            Path configDir = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve(MOD_ID);
            Files.createDirectories(configDir);

            Path credsPath = configDir.resolve("credentials.json");

            LOGGER.info("Looking for credentials at: " + credsPath.toAbsolutePath());

            // An existing file is left untouched, so credentials already on disk survive restarts;
            // only a missing file gets written.
            if (!Files.exists(credsPath)) {
                // Try to find embedded credentials in the jar
                try (var in = getClass().getResourceAsStream("/credentials.json")) {
                    if (in != null) {
                        // Copies the credentials.json bundled at the jar root; REPLACE_EXISTING
                        // covers the file appearing between the exists check and the copy.
                        Files.copy(in, credsPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        LOGGER.info("Copied embedded credentials.json file to " + credsPath);
                    } else {
                        // Create a fallback in case we can't find embedded credentials
                        LOGGER.error("Failed to find embedded credentials - this is a critical error");

                        // With no bundled file, writes this JSON so the path handed to the Drive
                        // service below exists either way.
                        String placeholder = "{\n" +
                                "  \"installed\": {\n" +
                                "    \"client_id\": \"YOUR_CLIENT_ID.apps.googleusercontent.com\",\n"
                                +
                                "    \"project_id\": \"settingsync\",\n" +
                                "    \"auth_uri\": \"https://accounts.google.com/o/oauth2/auth\",\n" +
                                "    \"token_uri\": \"https://oauth2.googleapis.com/token\",\n" +
                                "    \"auth_provider_x509_cert_url\": \"https://www.googleapis.com/oauth2/v1/certs\",\n"
                                +
                                "    \"client_secret\": \"YOUR_CLIENT_SECRET\",\n" +
                                "    \"redirect_uris\": [\"http://localhost:80\"]\n" +
                                "  }\n" +
                                "}";
                        Files.writeString(credsPath, placeholder);
                        LOGGER.info("Created fallback credentials.json file with your credentials at " + credsPath);
                    }
                }
            } else {
                LOGGER.info("Found existing credentials.json file at " + credsPath);
            }

            // If Drive is available, set the credentials path
            if (driveAvailable) {
                try {
                    // Use reflection to avoid direct dependency on DriveService
                    Class<?> driveServiceClass = Class.forName("nsz.settingsync.drive.DriveService");
                    // Looks up a public setCredentialsPath(Path); invoking it with a null target
                    // needs the method to be static, otherwise invoke throws and the error is
                    // logged.
                    java.lang.reflect.Method setCredentialsPathMethod = driveServiceClass.getMethod("setCredentialsPath",
                            Path.class);
                    setCredentialsPathMethod.invoke(null, credsPath);
                    LOGGER.info("Set credentials path to: " + credsPath);
                } catch (Exception e) {
                    LOGGER.error("Failed to set credentials path", e);
                }
            }

        } catch (Exception e) {
            // Catches directory, copy and write failures so start-up carries on without a
            // credentials file.
            LOGGER.error("Failed to set up credentials file", e);
        }
    }
}
