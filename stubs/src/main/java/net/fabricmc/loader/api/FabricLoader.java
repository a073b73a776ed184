// Stand-in for Fabric Loader's FabricLoader: the config folder is <working dir>/config, as in a game folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return () -> Paths.get(System.getProperty("user.dir"), "config");
    }

    Path getConfigDir();
}
