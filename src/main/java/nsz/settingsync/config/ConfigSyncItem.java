/*
 * Holds one syncable file as a relative path string, a config type and a Path. Equality and
 * hashing use only the relative path and the type.
 */
package nsz.settingsync.config;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Represents a config file that can be synchronized
 */
public class ConfigSyncItem {
    private final String relativePath;
    private final ConfigType type;
    private final Path path;

    public ConfigSyncItem(String relativePath, ConfigType type, Path path) {
        this.relativePath = relativePath;
        this.type = type;
        this.path = path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public ConfigType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ConfigSyncItem that = (ConfigSyncItem) o;
        // The Path field is not compared, so items that differ only in path count as equal;
        // hashCode hashes the same two fields to stay consistent with this.
        return Objects.equals(relativePath, that.relativePath) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(relativePath, type);
    }

    @Override
    public String toString() {
        return relativePath + " (" + type + ")";
    }
}
