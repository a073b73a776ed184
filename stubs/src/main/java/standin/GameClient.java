// Stand-in game client for Minecraft 1.21.4 with Fabric Loader: not the game. It loads the mods in
// <working dir>/mods as Fabric does, weaves their client mixins' @Inject(at = @At("RETURN")) handlers into
// screen init, ticks the client 20 times a second and takes the player's input from standard input, one
// command a line (see help()).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GameClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final class_310 CLIENT = class_310.method_1551();
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    /** The lines shown in chat. */
    public static final List<String> CHAT = Collections.synchronizedList(new ArrayList<>());
    /** The class opened as the title screen: class_442, or a mixin into it. */
    private static Class<? extends class_437> titleScreen = class_442.class;

    public static void main(String[] args) throws Exception {
        List<URL> jars = new ArrayList<>();
        try (DirectoryStream<Path> mods = Files.newDirectoryStream(Path.of("mods"), "*.jar")) {
            for (Path jar : mods) {
                jars.add(jar.toUri().toURL());
            }
        }
        start(new URLClassLoader(jars.toArray(new URL[0]), GameClient.class.getClassLoader()));
        help();

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    input.add(line);
                }
            } catch (Exception e) {
                LOGGER.error("Reading input failed", e);
            }
            input.add("quit");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        // Unlike the game's fixed 20 ticks a second, a line that is already waiting ends the poll
        // at once and a tick follows it, so pasted lines tick faster.
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !run(line.trim())) {
                break;
            }
            tick();
        }
        System.exit(0);
    }

    /** Loads each mod that the loader finds a fabric.mod.json of: mixins, then main, then client entrypoints. */
    public static void start(ClassLoader loader) throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            mods.add(readJson(url.openStream()));
        }
        for (JsonObject mod : mods) {
            // Each mixins entry must be a config name string; Fabric also accepts objects that
            // give config and environment.
            for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new com.google.gson.JsonArray()) {
                applyMixins(loader, readJson(loader.getResourceAsStream(config.getAsString())));
            }
        }
        for (JsonObject mod : mods) {
            for (Object entrypoint : entrypoints(loader, mod, "main")) {
                ((ModInitializer) entrypoint).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (Object entrypoint : entrypoints(loader, mod, "client")) {
                ((ClientModInitializer) entrypoint).onInitializeClient();
            }
        }
        // Passes null where the game gives a CommandRegistryAccess, so a listener that uses that
        // argument gets null here.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(DISPATCHER, null));
    }

    /** One client tick: the tasks queued with execute, then the END_CLIENT_TICK callbacks. */
    public static void tick() {
        CLIENT.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(CLIENT));
    }

    /** Runs one command of the player's; false when the game is to quit. */
    public static boolean run(String line) {
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        class_437 screen = CLIENT.field_1755;
        try {
            if (line.startsWith("/")) {
                DISPATCHER.execute(line.substring(1), message -> chat(message.getString()));
            } else if (line.startsWith("key ")) {
                // Counts the press even while a screen is open, whereas the game passes key
                // presses to bindings only when no screen is shown.
                class_304.method_1420(Integer.parseInt(arg));
            } else if (line.equals("title")) {
                var constructor = titleScreen.getDeclaredConstructor(titleScreen == class_442.class ? new Class<?>[0]
                        : new Class<?>[] { class_2561.class });
                constructor.setAccessible(true);
                CLIENT.method_1507(titleScreen == class_442.class ? constructor.newInstance()
                        : constructor.newInstance(class_442.TITLE));
            } else if (line.startsWith("click ") && screen != null) {
                screen.method_25396().stream()
                        .filter(w -> w instanceof class_4185 && w.field_22763 && w.method_25369().getString().equals(arg))
                        .findFirst().ifPresentOrElse(button -> ((class_4185) button).method_25306(),
                                () -> System.out.println("No active button \"" + arg + "\" on this screen"));
            } else if (line.equals("esc") && screen != null && screen.method_25422()) {
                screen.method_25419();
            } else if (line.equals("print")) {
                print(screen);
            } else if (line.equals("quit")) {
                return false;
            } else if (!line.isEmpty()) {
                help();
            }
        } catch (Exception e) {
            LOGGER.error("Command failed: " + line, e);
            if (line.startsWith("/")) {
                chat(e.getMessage());
            }
        }
        return true;
    }

    private static void help() {
        System.out.println("Commands: key <GLFW code> (F8 is 297) | /<chat command> | title | click <button label>"
                + " | esc | print | quit");
    }

    private static void chat(String message) {
        CHAT.add(message);
        System.out.println("[CHAT] " + message);
    }

    private static void print(class_437 screen) {
        if (screen == null) {
            System.out.println("No screen open");
            return;
        }
        System.out.println(screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\"");
        for (class_339 w : screen.method_25396()) {
            System.out.printf("  %s \"%s\" at %d,%d size %dx%d%s%n", w instanceof class_4185 ? "button" : "text",
                    w.method_25369().getString(), w.method_46426(), w.method_46427(), w.method_25368(),
                    w.method_25364(), w.field_22763 ? "" : " (inactive)");
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        context.drawn.forEach(text -> System.out.println("  draws \"" + text + "\""));
    }

    private static JsonObject readJson(InputStream in) throws Exception {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<Object> entrypoints(ClassLoader loader, JsonObject mod, String kind) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all != null && all.has(kind)) {
            for (JsonElement name : all.getAsJsonArray(kind)) {
                // Only plain class names are taken here; Fabric also accepts entries with an
                // adapter object and Class::member references.
                entrypoints.add(Class.forName(name.getAsString(), true, loader).getConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    /** Weaves the client mixins of one mixin config into screen init, as Mixin does for a RETURN injection. */
    @SuppressWarnings("unchecked")
    private static void applyMixins(ClassLoader loader, JsonObject config) throws Exception {
        // Only the config's client list is read, whereas Mixin also applies the config's mixins
        // list.
        for (JsonElement name : config.getAsJsonArray("client")) {
            String className = config.get("package").getAsString() + "." + name.getAsString();
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            Class<?> target = null;
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (annotation.desc.equals(Type.getDescriptor(Mixin.class))) {
                    // Takes the target from the first attribute of @Mixin as a list of classes, so
                    // a mixin that names its target through targets strings is not handled as
                    // Mixin would handle it.
                    target = Class.forName(((List<Type>) annotation.values.get(1)).get(0).getClassName(), false, loader);
                }
            }
            Class<?> mixin = Class.forName(className, true, loader);
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !inject.at()[0].value().equals("RETURN")) {
                    continue;
                }
                String wanted = inject.method()[0];
                Method found = null;
                for (Method method : target.getDeclaredMethods()) {
                    String descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes())
                            .toMethodDescriptorString();
                    if (wanted.equals(method.getName()) || wanted.equals(method.getName() + descriptor)) {
                        found = method;
                    }
                }
                if (found == null) {
                    LOGGER.error("Critical injection failure: @Inject annotation on {} could not find any targets"
                            + " matching '{}' in {}", handler.getName(), wanted, target.getName());
                } else if (target != class_442.class || !found.getName().equals("method_25426")) {
                    LOGGER.error("The stand-in game weaves only the title screen's init; {} is left out", wanted);
                } else {
                    handler.setAccessible(true);
                    // Unlike Mixin, which merges the handler into TitleScreen, the title command
                    // then opens an instance of the mixin class itself, built through its
                    // class_2561 constructor; the title screen's buttons are added before the
                    // handler runs.
                    titleScreen = (Class<? extends class_437>) mixin;
                    class_437.MIXIN_INIT.put(mixin, screen -> {
                        class_442.addButtons(screen);
                        try {
                            handler.invoke(screen, new CallbackInfo(handler.getName(), false));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        }
    }
}
