// Stand-in for Minecraft 1.21.4's Screen (class_437): its widgets, size and life cycle.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class class_437 {
    /** Handlers that the stand-in game weaves in, as Mixin would, at the return of init of a screen of the key class. */
    public static final Map<Class<?>, Consumer<class_437>> MIXIN_INIT = new HashMap<>();

    private final List<class_339> children = new ArrayList<>();
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width, height */
    protected int field_22789, field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** getTitle */
    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): drops the old widgets and builds them anew */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
        MIXIN_INIT.getOrDefault(getClass(), screen -> { }).accept(this);
    }

    /** init */
    protected void method_25426() {
    }

    /** clearAndInit */
    protected void method_41843() {
        method_25423(field_22787, field_22789, field_22790);
    }

    /** children */
    public List<class_339> method_25396() {
        return children;
    }

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /** render: each widget draws its label */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : children) {
            context.method_27534(field_22793, widget.method_25369(), widget.method_46426() + widget.method_25368() / 2,
                    widget.method_46427(), 0xFFFFFFFF);
        }
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** close */
    public void method_25419() {
        field_22787.method_1507(null);
    }
}
