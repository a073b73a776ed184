// Stand-in for Minecraft 1.21.4's TextWidget (class_7842): a line of text as wide as the renderer measures it.
package net.minecraft;

public class class_7842 extends class_339 {
    private int color = 0xFFFFFF;

    public class_7842(class_2561 message, class_327 textRenderer) {
        super(0, 0, textRenderer.method_27525(message), 9, message);
    }

    /** setTextColor */
    public class_7842 method_46438(int color) {
        this.color = color;
        return this;
    }
}
