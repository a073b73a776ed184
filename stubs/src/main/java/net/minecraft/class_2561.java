// Stand-in for Minecraft 1.21.4's Text (class_2561): plain literal text only.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** Text.literal */
    static class_2561 method_43470(String text) {
        return () -> text;
    }

    /** Text.of */
    static class_2561 method_30163(String text) {
        // The game's Text.of gives empty text for null; here getString then returns null.
        return () -> text;
    }
}
