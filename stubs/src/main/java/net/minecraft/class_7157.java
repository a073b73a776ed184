// Stand-in for Minecraft 1.21.4's CommandRegistryAccess (class_7157), which client commands receive.
package net.minecraft;

public interface class_7157 {
}
