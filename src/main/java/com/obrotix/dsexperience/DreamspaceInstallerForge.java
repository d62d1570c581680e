package com.obrotix.dsexperience;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Copies the Dreamspace packs bundled inside this mod's jar into the game's
// custom_dreamspaces folder on startup, leaving already present packs untouched.
@Mod(DreamspaceInstallerForge.MOD_ID)
public class DreamspaceInstallerForge {

    public static final String MOD_ID = "ds_experience_installer_forge";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Folder INSIDE OUR OWN jar that holds the bundled pack folders --
     * one folder per bundled pack, each folder containing whichever
     * files that pack needs.
     */
    private static final String BUNDLE_ROOT = "dreamspace_packs";

    /** The Dreamspace Kit folder we install bundled packs into. */
    private static final String TARGET_FOLDER_NAME = "custom_dreamspaces";

    public DreamspaceInstallerForge() {
        // Any failure is logged rather than rethrown so a broken install never stops the mod from
        // constructing.
        try {
            installBundledPacks();
        } catch (Exception e) {
            LOGGER.error("[DS Experience Pack] Failed to install bundled Dreamspaces", e);
        }
    }

    private void installBundledPacks() throws IOException {
        Path gameDir = FMLPaths.GAMEDIR.get().normalize();
        Path customDreamspacesDir = gameDir.resolve(TARGET_FOLDER_NAME);

        // Always make sure custom_dreamspaces itself exists, even if there
        // turn out to be no packs to install below.
        if (!Files.exists(customDreamspacesDir)) {
            Files.createDirectories(customDreamspacesDir);
            LOGGER.info("[DS Experience Pack] Created {} (didn't exist yet).", customDreamspacesDir);
        }

        Path ownJar = locateOwnJarFile();
        if (ownJar == null) {
            LOGGER.warn("[DS Experience Pack] Could not locate this mod's own jar file on disk "
                    + "(checked Forge's ModList and the classloader directly) -- skipping installation.");
            return;
        }

        // Open our own jar as a zip filesystem, walk the bundle folder, and
        // install whichever packs the kit doesn't already have.
        try (FileSystem jarFs = FileSystems.newFileSystem(ownJar, (ClassLoader) null)) {
            Path bundleRoot = jarFs.getPath("/" + BUNDLE_ROOT);

            if (!Files.isDirectory(bundleRoot)) {
                LOGGER.warn("[DS Experience Pack] No '{}' directory found inside the jar; nothing to install.",
                        BUNDLE_ROOT);
                return;
            }

            int installedCount = 0;
            int skippedCount = 0;

            try (Stream<Path> packDirs = Files.list(bundleRoot)) {
                for (Path packDir : (Iterable<Path>) packDirs::iterator) {
                    // Only folders are packs; loose files directly under the bundle root are
                    // ignored.
                    if (!Files.isDirectory(packDir)) continue;

                    String packName = packDir.getFileName().toString();
                    Path destination = customDreamspacesDir.resolve(packName);

                    // Any existing entry of that name, file or folder, counts as installed, so
                    // user edits to a pack survive restarts and the bundled copy never updates it.
                    if (Files.exists(destination)) {
                        LOGGER.info("[DS Experience Pack] '{}' already exists in {} -- leaving it alone.",
                                packName, TARGET_FOLDER_NAME);
                        skippedCount++;
                        continue;
                    }

                    LOGGER.info("[DS Experience Pack] Installing '{}' into {}...", packName, TARGET_FOLDER_NAME);
                    try {
                        copyDirectoryRecursive(packDir, destination);
                    } catch (IOException e) {
                        // Remove the partial copy, so the exists check above lets a later start
                        // install it again.
                        try (Stream<Path> partial = Files.walk(destination)) {
                            for (Path p : (Iterable<Path>) partial.sorted(Comparator.reverseOrder())::iterator) {
                                Files.delete(p);
                            }
                        } catch (IOException cleanup) {
                            e.addSuppressed(cleanup);
                        }
                        throw e;
                    }
                    LOGGER.info("[DS Experience Pack] Finished installing '{}'.", packName);
                    installedCount++;
                }
            }

            LOGGER.info("[DS Experience Pack] Done: {} pack(s) installed, {} already present and left untouched.",
                    installedCount, skippedCount);
        }
    }

    /**
     * Copies every file under {@code source} into {@code destination},
     * preserving the tree structure. Files that already exist are
     * overwritten. Works on any NIO paths, including paths inside a
     * zip/jar filesystem.
     */
    private void copyDirectoryRecursive(Path source, Path destination) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path src : (Iterable<Path>) stream::iterator) {
                // Converts separators to '/' because the relative path comes from the jar's zip
                // filesystem and is resolved against the default filesystem; resolving a foreign
                // Path directly would throw ProviderMismatchException.
                String relative = source.relativize(src).toString().replace('\\', '/');
                // Walk yields the source root first with an empty relative path, which maps to
                // destination itself.
                Path dest = relative.isEmpty() ? destination : destination.resolve(relative);

                if (Files.isDirectory(src)) {
                    Files.createDirectories(dest);
                } else {
                    Path parent = dest.getParent();
                    if (parent != null) Files.createDirectories(parent);
                    try (InputStream in = Files.newInputStream(src)) {
                        // Streams copy the bytes into the default filesystem; REPLACE_EXISTING
                        // only matters if the destination was partly filled.
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Resolves the actual file path of THIS mod's own jar on disk.
     *
     * Tries Forge's ModList first. If that fails for any reason, falls
     * back to asking our own classloader where our code physically lives.
     *
     * Returns {@code null} if the location can't be determined, or if it
     * doesn't point to a real .jar file on disk (e.g. when running from
     * an IDE with the mod's classes in a build directory instead of a jar).
     */
    private Path locateOwnJarFile() {
        // --- Attempt 1: Forge's own mod discovery ---
        try {
            // The ModList lookup is done twice; a null mod file makes the Optional empty and moves
            // on to the classloader path.
            Optional<Path> fromModList = ModList.get().getModFileById(MOD_ID) != null
                    ? Optional.ofNullable(ModList.get().getModFileById(MOD_ID).getFile().getFilePath())
                    : Optional.empty();
            // Must be a regular file, since a directory location cannot be opened as a zip
            // filesystem.
            if (fromModList.isPresent() && Files.isRegularFile(fromModList.get())) {
                return fromModList.get();
            }
        } catch (Exception e) {
            LOGGER.warn("[DS Experience Pack] Could not resolve own jar via ModList, falling back.", e);
        }

        // --- Attempt 2: classloader code source ---
        try {
            CodeSource codeSource = DreamspaceInstallerForge.class.getProtectionDomain().getCodeSource();
            // Returning here skips any later check; null means installation is skipped.
            if (codeSource == null || codeSource.getLocation() == null) return null;

            URI uri = codeSource.getLocation().toURI();
            Path path = Paths.get(uri);

            // Build-output directories and non-jar locations both count as not found.
            if (!Files.isRegularFile(path) || !path.toString().toLowerCase().endsWith(".jar")) {
                return null;
            }
            return path;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
