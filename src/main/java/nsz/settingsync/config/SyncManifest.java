package nsz.settingsync.config;

import java.util.List;

public class SyncManifest {
    public String name;
    public List<FileEntry> files;

    /**
     * Entry in a manifest that lists files by relative path and type.
     */
    public static class FileEntry {
        public String path; // relative path from game dir
        public ConfigType type; // enum: CONFIG, OPTIONS, RESOURCE, MOD
    }
}
