package nsz.settingsync.config;

/**
 * Enum for configuration types
 */
public enum ConfigType {
    /**
     * Tags each synced file so the entries can be told apart by kind.
     */
    CONFIG, // Regular config files (like .json configs)
    OPTIONS, // Game options (options.txt)
    RESOURCE, // Resource packs
    MOD // Mod configurations
}
