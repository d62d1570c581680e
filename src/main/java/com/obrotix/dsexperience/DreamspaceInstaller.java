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
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies every prebuilt Dreamspace bundled inside this mod's own jar
 * (under {@code dreamspace_packs}) into the Minecraft instance's
 * {@code custom_dreamspaces} folder on mod initialization --
 * but only if that pack doesn't already exist in the destination folder,
 * so any edits the player makes afterwards (or entirely custom Dreamspaces
 * of their own) are never overwritten or touched.
 *
 * Each pack is a raw folder of loose files, so this opens the mod's jar
 * as a zip filesystem and walks its contents. When the mod isn't running
 * from a jar on disk (e.g. in a development environment), installation
 * is skipped.
 */
public class DreamspaceInstaller implements ModInitializer {

    public static final String MOD_ID = "ds_experience_installer";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Top-level folder inside this mod's jar listing every bundled pack. */
    private static final String BUNDLE_ROOT = "dreamspace_packs";

    /** Destination folder inside the game directory. */
    private static final String TARGET_FOLDER_NAME = "custom_dreamspaces";

    @Override
    public void onInitialize() {
        try {
            installBundledPacks();
        } catch (Exception e) {
            LOGGER.error("[DS Experience Pack] Failed to install bundled Dreamspaces", e);
        }
    }

    private void installBundledPacks() throws IOException {
        Path gameDir = FabricLoader.getInstance().getGameDir().normalize();
        Path customDreamspacesDir = gameDir.resolve(TARGET_FOLDER_NAME);
        if (!Files.exists(customDreamspacesDir)) {
            Files.createDirectories(customDreamspacesDir);
            LOGGER.info("[DS Experience Pack] Created {} (didn't exist yet).", customDreamspacesDir);
        }

        Path ownJar = locateOwnJarFile();
        if (ownJar == null) {
            LOGGER.warn("[DS Experience Pack] Could not locate this mod's own jar file on disk (likely running from an IDE/dev environment) -- skipping installation.");
            return;
        }

        // Open the jar itself as a zip filesystem so its folders can be listed and walked.
        try (FileSystem jarFs = FileSystems.newFileSystem(ownJar, (ClassLoader) null)) {
            Path bundleRoot = jarFs.getPath("/" + BUNDLE_ROOT);
            if (!Files.isDirectory(bundleRoot)) {
                LOGGER.warn("[DS Experience Pack] No '{}' directory found inside the jar; nothing to install.", BUNDLE_ROOT);
                return;
            }

            int installedCount = 0;
            int skippedCount = 0;

            try (Stream<Path> packDirs = Files.list(bundleRoot)) {
                for (Path packDir : (Iterable<Path>) packDirs::iterator) {
                    if (!Files.isDirectory(packDir)) continue; // ignore any stray loose files

                    String packName = packDir.getFileName().toString();
                    Path destination = customDreamspacesDir.resolve(packName);

                    if (Files.exists(destination)) {
                        LOGGER.info("[DS Experience Pack] '{}' already exists in custom_dreamspaces -- leaving it alone.", packName);
                        skippedCount++;
                        continue;
                    }

                    LOGGER.info("[DS Experience Pack] Installing '{}' into custom_dreamspaces", packName);
                    try {
                        copyDirectoryRecursive(packDir, destination);
                    } catch (IOException e) {
                        // Remove the partial copy, so the exists check above lets a later start install it again.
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

            LOGGER.info("[DS Experience Pack] Done: {} pack(s) installed, {} already present and left untouched.", installedCount, skippedCount);
        }
    }

    private void copyDirectoryRecursive(Path source, Path destination) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path src : (Iterable<Path>) stream::iterator) {
                // Path relative to the pack root, with '/' separators, so it resolves
                // against the destination filesystem rather than the jar's.
                String relative = source.relativize(src).toString().replace('\\', '/');

                Path dest = relative.isEmpty() ? destination : destination.resolve(relative);

                if (Files.isDirectory(src)) {
                    Files.createDirectories(dest);
                } else {
                    Path parent = dest.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    try (InputStream in = Files.newInputStream(src)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Returns the path of the jar this class was loaded from, or null if it isn't a jar file on disk. */
    private Path locateOwnJarFile() {
        try {
            CodeSource codeSource = DreamspaceInstaller.class.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                return null;
            }
            URI uri = codeSource.getLocation().toURI();
            Path path = Paths.get(uri);
            if (!Files.isRegularFile(path) || !path.toString().toLowerCase().endsWith(".jar")) {
                return null;
            }
            return path;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
