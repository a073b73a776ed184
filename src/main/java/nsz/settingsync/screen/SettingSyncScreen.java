/*
 * Shows the game folder's files as toggle buttons, or after "Load from Google Drive" the Drive
 * backups as buttons, six to a page, with paging arrows and four fixed buttons below. Drive work
 * runs on a single-thread executor, and its results come back through field_22787.execute before
 * any field of the screen changes. The first save or list creates one DriveService by reflection
 * and one DriveOperations around it; both stay for the rest of the session, and listBackups calls
 * the service's listFiles by reflection. Closing steps back from the backups to the files before
 * it returns to the parent screen.
 */
package nsz.settingsync.screen;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import nsz.settingsync.config.ConfigSyncItem;
import nsz.settingsync.drive.DriveOperations;

/**
 * The SettingSync menu: choose the files to sync, save the game folder to Google Drive and load a backup
 * back from there
 */
@Environment(EnvType.CLIENT)
public class SettingSyncScreen extends class_437 {
    /**
     * Rows per page; for example, 14 items give pages 0 to 2, and the last page holds items 12 and
     * 13.
     */
    private static final int ITEMS_PER_PAGE = 6;
    /** Packs and lists off the client thread; stopped by SettingSync.shutdown() */
    static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // One DriveService and one DriveOperations for the whole game session, made at first use
    private static Object driveService;
    /**
     * Both are set together in driveOperations() under the class lock, and driveService is reached
     * only by reflection.
     */
    private static DriveOperations driveOperations;

    /**
     * The screen set again when the files view is closed.
     */
    private final class_437 parent;
    /**
     * Kept across rebuilds and clamped into range in method_25426 each time.
     */
    private int page = 0;
    /** The backups in the Drive folder, by id to name, while they are shown instead of the files */
    private Map<String, String> backups;

    public SettingSyncScreen(class_437 parent) {
        super(class_2561.method_30163("SettingSync"));
        this.parent = parent;
    }

    /**
     * Rebuilds every widget from the current state, so each change to the selection, page or view
     * calls method_41843 to run this again.
     */
    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        ConfigManager configManager = ConfigManager.getInstance();
        // Each file button keeps the isSelected value from this build, so a click acts on that
        // value and the rebuild shows the new one.
        List<ConfigSyncItem> selected = configManager.getSelectedConfigs();
        // The game folder is scanned only while its files are shown
        List<?> items = backups != null ? new ArrayList<>(backups.entrySet()) : configManager.getAllConfigFiles();

        // Clamps the page after the list shrinks: with 7 items the last page is (7 - 1) / 6 = 1,
        // so page 5 becomes 1; with no items (0 - 1) / 6 truncates to 0, and the subList below is
        // empty.
        page = Math.max(0, Math.min(page, (items.size() - 1) / ITEMS_PER_PAGE));
        int y = 30;
        // With 7 items, page 1 takes subList(6, 7), a single row.
        for (Object item : items.subList(page * ITEMS_PER_PAGE, Math.min(items.size(), (page + 1) * ITEMS_PER_PAGE))) {
            // Items from the game folder are ConfigSyncItem, and any other item comes from
            // backups.entrySet().
            if (item instanceof ConfigSyncItem file) {
                // A click adds the file to the selection or takes it out, then shows the new state
                boolean isSelected = selected.contains(file);
                this.method_37063(button((isSelected ? "[x] " : "[ ] ") + file.getRelativePath(), centerX - 150, y, 300, b -> {
                    if (isSelected) {
                        configManager.removeSelectedConfig(file);
                    } else {
                        configManager.addSelectedConfig(file);
                    }
                    this.method_41843();
                }));
            } else {
                // This cast holds because the files view yields only ConfigSyncItem objects.
                Map.Entry<?, ?> backup = (Map.Entry<?, ?>) item;
                // driveOperations is set here, since backups is only filled by listBackups after
                // driveOperations() has run.
                this.method_37063(button(backup.getValue().toString(), centerX - 150, y, 300,
                        b -> driveOperations.loadSettings(backup.getKey().toString())));
            }
            // Each row is a 20-pixel button plus a 2-pixel gap, so six rows start at y 30 through
            // 140.
            y += 22;
        }

        // The arrows sit beside the first row; "<" shows only when an earlier page exists.
        if (page > 0) {
            this.method_37063(button("<", centerX - 176, 30, 20, b -> {
                page--;
                this.method_41843();
            }));
        }
        // With 7 items, page 0 shows ">" because 6 < 7, and page 1 hides it because 12 is not less
        // than 7.
        if ((page + 1) * ITEMS_PER_PAGE < items.size()) {
            this.method_37063(button(">", centerX + 156, 30, 20, b -> {
                page++;
                this.method_41843();
            }));
        }

        // Two rows of bottom buttons, 52 and 28 pixels above the bottom edge.
        int bottom = this.field_22790 - 52;
        class_4185 saveButton = this.method_37063(button("Save to Google Drive", centerX - 152, bottom, 150, b -> save()));
        class_4185 loadButton = this.method_37063(button("Load from Google Drive", centerX + 2, bottom, 150,
                b -> listBackups()));
        // Both Drive buttons stay disabled when SettingSync.isDriveAvailable() is false, so their
        // handlers cannot be reached.
        saveButton.field_22763 = loadButton.field_22763 = SettingSync.isDriveAvailable();
        this.method_37063(button("Clear selection", centerX - 152, bottom + 24, 150, b -> {
            configManager.clearSelectedConfigs();
            this.method_41843();
        }));
        // Goes through method_25419, so in the backups view Back returns to the files rather than
        // leaving the screen.
        this.method_37063(button("Back", centerX + 2, bottom + 24, 150, b -> this.method_25419()));
    }

    /**
     * Builds a 20-pixel-high button at the given position and width.
     */
    private static class_4185 button(String label, int x, int y, int width, class_4185.class_4241 onPress) {
        return class_4185.method_46430(class_2561.method_30163(label), onPress).method_46434(x, y, width, 20).method_46431();
    }

    /**
     * Packs the game folder under a name made from the date and time and saves it to Google Drive
     */
    private void save() {
        // The name takes the time when the task runs, and the same name goes to the package and to
        // saveSettings.
        executorService.execute(() -> {
            String name = "settingsync_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            try {
                File configPackage = ConfigManager.getInstance().createSyncPackage(name);
                driveOperations().saveSettings(configPackage, name);
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error saving settings", e);
                showMessage("❌ Error saving settings: " + e.getMessage());
            }
        });
    }

    /**
     * Lists the backups in the Drive folder, then shows a button for each
     */
    @SuppressWarnings("unchecked")
    private void listBackups() {
        // driveOperations() comes first so that driveService exists before listFiles is called on
        // it.
        executorService.execute(() -> {
            try {
                driveOperations();
                // Method.invoke wraps an exception thrown by listFiles in
                // InvocationTargetException, which the catch below unwraps.
                Map<String, String> found = (Map<String, String>) driveService.getClass().getMethod("listFiles")
                        .invoke(driveService);
                // backups and page are changed only on the client thread, and the view returns to
                // its first page.
                this.field_22787.execute(() -> {
                    backups = found;
                    page = 0;
                    this.method_41843();
                });
            } catch (Exception e) {
                SettingSync.LOGGER.error("Error listing backups", e);
                // For a reflective call the cause holds the Drive error, and otherwise the
                // exception itself is shown.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                showMessage("❌ Error listing backups: " + cause.getMessage());
            }
        });
    }

    /**
     * The first caller constructs both objects; when the class or constructor is missing, the
     * exception leaves both null, so a later click tries again.
     */
    private static synchronized DriveOperations driveOperations() throws ReflectiveOperationException {
        if (driveOperations == null) {
            driveService = Class.forName("nsz.settingsync.drive.DriveService").getConstructor().newInstance();
            driveOperations = new DriveOperations(driveService, ConfigManager.getInstance(), class_310.method_1551());
        }
        return driveOperations;
    }

    /**
     * May be called from the executor thread, so the screen change is posted to the client thread;
     * the message screen is given this screen as its parent.
     */
    private void showMessage(String message) {
        this.field_22787.execute(() -> this.field_22787.method_1507(
                new DriveOperations.MessageScreen(this, class_2561.method_30163(message))));
    }

    /**
     * Draws the title at y 10, the backups hint at y 20 only in the backups view, and the widgets
     * last through super.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFFFF);
        if (backups != null) {
            context.method_27534(this.field_22793, class_2561.method_30163(backups.isEmpty()
                    ? "No backups in Google Drive" : "Choose a backup to load"), this.field_22789 / 2, 20, 0xFFAAAAAA);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Back from the backups to the files, and from the files to the screen before
     */
    @Override
    public void method_25419() {
        // From the backups, returns to the files on their first page; from the files, sets the
        // parent screen.
        if (backups != null) {
            backups = null;
            page = 0;
            this.method_41843();
        } else {
            this.field_22787.method_1507(parent);
        }
    }
}
