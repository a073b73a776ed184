// Stand-in for Minecraft 1.21.4's I18n (class_1074): the stand-in game's one language, English, for the keys of its title screen.
package net.minecraft;

import java.util.Map;

public class class_1074 {
    private static final Map<String, String> ENGLISH = Map.of("menu.singleplayer", "Singleplayer",
            "menu.multiplayer", "Multiplayer", "menu.online", "Minecraft Realms", "options.language", "Language",
            "menu.options", "Options...", "menu.quit", "Quit Game");

    /** translate: the key's text in the current language, or the key itself */
    public static String method_4662(String key, Object... args) {
        // args are ignored here; the game formats them into the translated text.
        return ENGLISH.getOrDefault(key, key);
    }
}
