// Stand-in for Forge's ModList: the mod ids the stand-in launcher read from each jar's mods.toml, with that jar.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModFileInfo> modFiles = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Returns the file of the mod with that id, or null for an id no loaded jar declares. */
    public ModFileInfo getModFileById(String modId) {
        return modFiles.get(modId);
    }

    public void addMod(String modId, Path jar) {
        // A repeated id replaces the earlier jar, while Forge itself refuses duplicate mod ids.
        modFiles.put(modId, new ModFileInfo(new ModFile(jar)));
    }

    public static final class ModFileInfo {

        private final ModFile file;

        ModFileInfo(ModFile file) {
            this.file = file;
        }

        public ModFile getFile() {
            return file;
        }
    }

    public static final class ModFile {

        private final Path filePath;

        ModFile(Path filePath) {
            this.filePath = filePath;
        }

        public Path getFilePath() {
            return filePath;
        }
    }
}
