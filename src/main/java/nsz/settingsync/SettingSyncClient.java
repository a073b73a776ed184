package nsz.settingsync;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import nsz.settingsync.screen.SettingSyncScreen;

/**
 * The client-side portion of the SettingSync mod
 * 
 * This is the client entry point for the mod. It handles all the client-specific logic
 * like keybindings, client commands, and displaying the mod screen.
 * 
 * @see SettingSync class for the main mod functionality
 */
@Environment(EnvType.CLIENT)
public class SettingSyncClient implements ClientModInitializer {

    // Create a static class_304 instance that we'll initialize
    private static class_304 openSettingSyncKey;

    @Override
    public void onInitializeClient() {
        // Register keybinding
        // 297 corresponds to the GLFW constant GLFW_KEY_F8
        openSettingSyncKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.settingsync.open", // Translation key
                class_3675.class_307.field_1668, // Input type
                297, // GLFW_KEY_F8 constant
                "category.settingsync.general" // Category
        ));

        // Register the tick event
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Check if the keybind was pressed
            if (openSettingSyncKey.method_1436()) {
                // Open the SettingSync screen
                client.method_1507(new SettingSyncScreen(client.field_1755));
            }
        });

        // Register client commands for opening the GUI
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("settingsync")
                    .executes(context -> {
                        class_310 client = class_310.method_1551();
                        // The command handler defers the screen change with execute, so it opens
                        // after the command finishes.
                        client.execute(() -> {
                            client.method_1507(new SettingSyncScreen(client.field_1755));
                        });

                        // Show feedback in chat
                        FabricClientCommandSource source = context.getSource();
                        source.sendFeedback(class_2561.method_43470("Opening SettingSync menu..."));
                        // Returning 1 tells Brigadier the command succeeded.
                        return 1;
                    }));
        });

        SettingSync.LOGGER.info("SettingSync client initialized with keybinding and command");
    }
}
