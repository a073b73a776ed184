// Stand-in for Minecraft 1.21.4's ClickableWidget (class_339): position, size, message and active flag.
package net.minecraft;

public abstract class class_339 {
    private final int x, y;
    private final int width, height;
    private final class_2561 message;
    /** active */
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** getX */
    public int method_46426() {
        return x;
    }

    /** getY */
    public int method_46427() {
        return y;
    }

    /** getWidth */
    public int method_25368() {
        return width;
    }

    /** getHeight */
    public int method_25364() {
        return height;
    }

    /** getMessage */
    public class_2561 method_25369() {
        return message;
    }
}
