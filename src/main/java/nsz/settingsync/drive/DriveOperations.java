package nsz.settingsync.drive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import nsz.settingsync.SettingSync;
import nsz.settingsync.config.ConfigManager;

/**
 * Handles Google Drive operations for loading and saving settings
 */
@Environment(EnvType.CLIENT)
public class DriveOperations {
    private final Object driveService;
    private final ConfigManager configManager;
    private final class_310 minecraft;
    private final ExecutorService executor;

    public DriveOperations(Object driveService, ConfigManager configManager, class_310 minecraft) {
        this.driveService = driveService;
        this.configManager = configManager;
        this.minecraft = minecraft;
        // The cached pool creates threads as needed, so simultaneous loads and saves each run on
        // their own thread.
        this.executor = Executors.newCachedThreadPool();

        // Add a shutdown hook to clean up executor
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                SettingSync.LOGGER.info("Shut down DriveOperations executor");
            }
        }));
    }

    /**
     * Starts the process of loading settings from a Google Drive file
     * 
     * @param fileId the ID of the file to load from Google Drive
     */
    public void loadSettings(String fileId) {
        CompletableFuture.runAsync(() -> {
            try {
                SettingSync.LOGGER.info("Starting to load settings from file ID: " + fileId);

                try {
                    // Get file info
                    Object file = invokeDriveMethod("getFileInfo", fileId);
                    String fileName = (String) invokeMethod(file, "getName");
                    SettingSync.LOGGER.info("Loading file: " + fileName);

                    // Download to temp file
                    File tempFile = File.createTempFile("settingsync", ".zip");
                    ConfigManager.ConfigRestoreResult result;
                    try {
                        invokeDriveMethod("downloadFile", fileId, tempFile);
                        SettingSync.LOGGER.info("Downloaded file to: " + tempFile.getAbsolutePath());

                        // Use the ConfigManager to restore the config package
                        SettingSync.LOGGER.info("Restoring configs from downloaded file");
                        result = configManager.restoreConfigs(tempFile);
                    } finally {
                        // Clean up temp file regardless of result
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }

                    // When success is false, only the errors list is shown and any files that were
                    // restored are not reported.
                    if (result.success) {
                        // Success message
                        int restoredCount = result.successFiles.size();
                        String message = "Successfully restored " + restoredCount + " files!";
                        showMessage(message);
                        SettingSync.LOGGER.info(message);
                    } else {
                        // Error message with details
                        StringBuilder errorMsg = new StringBuilder("Failed to restore settings: ");
                        for (String error : result.errors) {
                            errorMsg.append("\n- ").append(error);
                        }
                        String message = errorMsg.toString();
                        showMessage(message);
                        SettingSync.LOGGER.error(message);
                    }
                } catch (Exception e) {
                    SettingSync.LOGGER.error("Error in Drive operations", e);
                    // The message starts with "Error", so showMessage marks it with the error
                    // symbol.
                    showMessage("Error: " + e.getMessage());
                }
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error loading settings", e);
                showMessage("Error loading settings: " + e.getMessage());
            }
        }, executor);
    }

    /**
     * Saves the provided settings file to Google Drive
     * 
     * @param configPackage the config package file to upload
     * @param packageName   the name of the package
     */
    public void saveSettings(File configPackage, String packageName) {
        CompletableFuture.runAsync(() -> {
            try {
                SettingSync.LOGGER.info("Starting to save settings to Google Drive: " + packageName);

                // Get or create the target folder
                String folderId = (String) invokeDriveMethod("getOrCreateFolder");
                SettingSync.LOGGER.info("Using folder ID: " + folderId);

                // Upload the file
                String fileId = (String) invokeDriveMethod("uploadFile", configPackage, folderId);

                String message = "Successfully saved settings to Google Drive!";
                SettingSync.LOGGER.info("[DriveOperations Save] Attempting to show success message: '{}'", message);
                showMessage(message);
                SettingSync.LOGGER.info(message + " File ID: " + fileId);

                // Clean up
                if (configPackage.exists()) {
                    // The package file is deleted only after a successful upload, so on failure it
                    // stays on disk and can be retried.
                    configPackage.delete();
                }
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error saving settings to Google Drive", e);
                String errorMessage = "Error saving settings: " + e.getMessage();
                SettingSync.LOGGER.info("[DriveOperations Save] Attempting to show error message: '{}'", errorMessage);
                showMessage(errorMessage);
            }
        }, executor);
    }

    /**
     * Shuts down the executor of this DriveOperations
     */
    public void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            SettingSync.LOGGER.info("DriveOperations executor shutdown requested");
        }
    }

    /**
     * Shows a message in a MessageScreen with enhanced visibility
     * 
     * @param message the message to show
     */
    private void showMessage(String message) {
        // Add emojis to make the message more visually noticeable
        String enhancedMessage = message;

        // Determine message category based on content
        if (message.toLowerCase().contains("success") || message.toLowerCase().contains("restored")) {
            // Success message
            enhancedMessage = "✅ " + message;
        } else if (message.toLowerCase().contains("error") || message.toLowerCase().contains("fail")) {
            // Error message
            enhancedMessage = "❌ " + message;
        }
        // Other messages remain as-is

        // Show in a custom screen on the main thread
        final String finalMessage = enhancedMessage;
        // Screens must change on the client thread; this method is called from executor threads.
        minecraft.execute(() -> {
            class_437 currentScreen = minecraft.field_1755;
            minecraft.method_1507(new MessageScreen(currentScreen, class_2561.method_30163(finalMessage)));
        });
    }

    // Helper method to invoke drive methods using reflection
    private Object invokeDriveMethod(String methodName, Object... args) throws Exception {
        // Create class types that match the argument types
        Class<?>[] argTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Use the actual class of the argument, or use File/String for specific known
            // types
            if (args[i] instanceof File) {
                argTypes[i] = File.class;
            } else if (args[i] instanceof String) {
                argTypes[i] = String.class;
            } else {
                argTypes[i] = args[i].getClass();
            }
        }

        java.lang.reflect.Method method = driveService.getClass().getMethod(methodName, argTypes);
        try {
            return method.invoke(driveService, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Hand on the drive call's own failure, whose message tells what went wrong
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    // Helper method to invoke methods on file objects
    private Object invokeMethod(Object obj, String methodName, Object... args) throws Exception {
        Class<?>[] argTypes = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            argTypes[i] = args[i].getClass();
        }

        java.lang.reflect.Method method = obj.getClass().getMethod(methodName, argTypes);
        return method.invoke(obj, args);
    }

    /**
     * Custom screen to show messages with better visibility
     */
    @Environment(EnvType.CLIENT)
    public static class MessageScreen extends class_437 {
        private final class_437 parent;
        private final class_2561 message;

        public MessageScreen(class_437 parent, class_2561 message) {
            super(class_2561.method_30163("SettingSync"));
            this.parent = parent;
            this.message = message;
            SettingSync.LOGGER.info("[MessageScreen] Created with message: {}",
                    message != null ? message.getString() : "NULL");
        }

        // Constructor without a parent screen
        public MessageScreen(class_2561 message) {
            this(null, message);
        }

        @Override
        protected void method_25426() {
            SettingSync.LOGGER.info("[MessageScreen] Initializing with message: {}",
                    message != null ? message.getString() : "NULL");
            // Add OK button
            int buttonX = this.field_22789 / 2 - 50;
            int buttonY = this.field_22790 / 2 + 20;

            this.method_37063(class_4185.method_46430(class_2561.method_30163("OK"), button -> {
                SettingSync.LOGGER.info("[MessageScreen] OK button clicked, returning to parent screen");
                if (parent != null) {
                    this.field_22787.method_1507(parent);
                } else {
                    // With no parent, switching to null closes the screen and returns to the game.
                    this.field_22787.method_1507(null);
                }
            }).method_46433(buttonX, buttonY).method_46437(100, 20).method_46431());
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // Draw background
            this.method_25420(context, mouseX, mouseY, delta);

            // Log message content during render (for debugging)
            SettingSync.LOGGER.trace("[MessageScreen] Rendering message: {}",
                    message != null ? message.getString() : "NULL");

            // Create a panel for the message
            int panelWidth = Math.min(400, this.field_22789 - 40);
            int panelHeight = 120;
            int panelLeft = this.field_22789 / 2 - panelWidth / 2;
            int panelTop = this.field_22790 / 2 - panelHeight / 2;

            // Determine if this is a success, error, or neutral message
            boolean isSuccess = message.getString().contains("✅") ||
                    message.getString().toLowerCase().contains("success") ||
                    message.getString().toLowerCase().contains("restored");
            boolean isError = message.getString().contains("❌") ||
                    message.getString().toLowerCase().contains("error") ||
                    message.getString().toLowerCase().contains("fail");

            // Choose border color based on message type
            int borderColor = 0xFFFFFFFF; // Default white
            if (isSuccess) {
                borderColor = 0xFF55FF55; // Green for success
            } else if (isError) {
                borderColor = 0xFFFF5555; // Red for error
            }

            // Draw semi-transparent background
            context.method_25294(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xF0101010);

            // Draw border
            context.method_25294(panelLeft - 2, panelTop - 2, panelLeft + panelWidth + 2, panelTop, borderColor); // Top
            // border
            context.method_25294(panelLeft - 2, panelTop + panelHeight, panelLeft + panelWidth + 2,
                    panelTop + panelHeight + 2, borderColor); // Bottom border
            context.method_25294(panelLeft - 2, panelTop, panelLeft, panelTop + panelHeight, borderColor); // Left
            // border
            context.method_25294(panelLeft + panelWidth, panelTop, panelLeft + panelWidth + 2, panelTop + panelHeight,
                    borderColor); // Right border

            // Title color based on message type
            int messageColor = 0xFFFFFFFF; // Default white
            if (isSuccess) {
                messageColor = 0xFF55FF55; // Green for success
            } else if (isError) {
                // This value lacks an alpha byte, unlike the other colors here.
                messageColor = 0xFF5555; // Red for error
            }

            // Draw message title based on type
            String titleText = isSuccess ? "✅ Operation Successful"
                    : isError ? "❌ Operation Failed" : "SettingSync Notification";

            context.method_27534(this.field_22793, class_2561.method_43470(titleText), this.field_22789 / 2,
                    panelTop + 10, messageColor);

            // Handle message wrapping
            String[] lines = wrapText(message.getString(), panelWidth - 40);
            int lineY = panelTop + 35;

            for (String line : lines) {
                context.method_27534(this.field_22793, class_2561.method_30163(line), this.field_22789 / 2, lineY,
                        0xFFFFFFFF);
                lineY += 12;
            }

            super.method_25394(context, mouseX, mouseY, delta);
        }

        /**
         * Greedy word wrap that splits on single spaces. A word wider than maxWidth gets its own
         * line and is not broken. Empty input gives a single empty line.
         */
        private String[] wrapText(String text, int maxWidth) {
            List<String> lines = new ArrayList<>();
            String[] words = text.split(" ");
            StringBuilder currentLine = new StringBuilder();

            for (String word : words) {
                String testLine = currentLine.toString().isEmpty() ? word : currentLine + " " + word;
                if (this.field_22793.method_1727(testLine) <= maxWidth) {
                    if (!currentLine.toString().isEmpty()) {
                        currentLine.append(" ");
                    }
                    currentLine.append(word);
                } else {
                    if (!currentLine.toString().isEmpty()) {
                        lines.add(currentLine.toString());
                        // The word that did not fit starts the next line.
                        currentLine = new StringBuilder(word);
                    } else {
                        lines.add(word);
                    }
                }
            }

            if (!currentLine.toString().isEmpty()) {
                lines.add(currentLine.toString());
            }

            return lines.toArray(new String[0]);
        }

        @Override
        public boolean method_25422() {
            return true;
        }
    }
}
