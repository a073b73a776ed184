// Stand-in for Minecraft 1.21.4's MinecraftClient (class_310): the current screen, its tasks and text renderer.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    /** The GUI size in scaled pixels, as a 1920x1080 window at GUI scale 3 gives it. */
    private static final int WIDTH = 640, HEIGHT = 360;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** currentScreen */
    public class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();

    /** getInstance */
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** setScreen: initialises the new screen with this client and the GUI size, then shows it */
    public void method_1507(class_437 screen) {
        // Null leaves no screen here; without a world the game opens the title screen instead.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, WIDTH, HEIGHT);
        }
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, as the client thread does at each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null;) {
            task.run();
        }
    }
}
