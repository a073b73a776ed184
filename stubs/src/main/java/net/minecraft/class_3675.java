// Stand-in for Minecraft 1.21.4's InputUtil (class_3675) and its input types.
package net.minecraft;

public class class_3675 {
    /** Type */
    public enum class_307 {
        /** KEYSYM */
        field_1668
    }
}
