// Stand-in for Minecraft 1.21.4's TitleScreen (class_442): its buttons, laid out as the game does, doing nothing.
package net.minecraft;

public class class_442 extends class_437 {
    public static final class_2561 TITLE = class_2561.method_43470("Title Screen");

    public class_442() {
        super(TITLE);
    }

    @Override
    protected void method_25426() {
        addButtons(this);
    }

    /** The body of init, also laid out by the stand-in game on a mixin's instance of this screen. */
    public static void addButtons(class_437 screen) {
        int x = screen.field_22789 / 2 - 100;
        int y = screen.field_22790 / 4 + 48;
        add(screen, "menu.singleplayer", x, y, 200);
        add(screen, "menu.multiplayer", x, y + 24, 200);
        add(screen, "menu.online", x, y + 48, 200);
        add(screen, "options.language", x - 24, y + 84, 20);
        add(screen, "menu.options", x, y + 84, 98);
        add(screen, "menu.quit", x + 102, y + 84, 98);
    }

    private static void add(class_437 screen, String key, int x, int y, int width) {
        screen.method_37063(class_4185.method_46430(class_2561.method_43470(class_1074.method_4662(key)), button -> { })
                .method_46434(x, y, width, 20).method_46431());
    }
}
