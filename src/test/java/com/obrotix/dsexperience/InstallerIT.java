package com.obrotix.dsexperience;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Starts the built mod jar through the stand-in launcher, once per loader, in a fresh game dir. */
class InstallerIT {

    /**
     * Holds each byte value from 0 to 255 exactly once, so the byte-for-byte check of inner.bin
     * covers every value and not only text.
     */
    private static final byte[] INNER = new byte[256];

    static {
        for (int i = 0; i < INNER.length; i++) {
            INNER[i] = (byte) i;
        }
    }

    @TempDir
    Path gameDir;

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge"})
    void installsMissingPacksAndLeavesPresentOnesAlone(String loader) throws Exception {
        Path mod = copyModJar();
        // The copied jar is opened as a zip file system so entries can be added, and closing it at
        // the end of the try writes them into the jar before launch reads it.
        try (FileSystem jar = FileSystems.newFileSystem(mod)) {
            write(jar.getPath("/dreamspace_packs/fresh/top.txt"), "top".getBytes(StandardCharsets.UTF_8));
            write(jar.getPath("/dreamspace_packs/fresh/sub/inner.bin"), INNER);
            // kept exists both in the jar and in the game directory, with different content, so
            // finding "changed" afterwards shows that a present pack is not overwritten.
            write(jar.getPath("/dreamspace_packs/kept/pack.txt"), "bundled".getBytes(StandardCharsets.UTF_8));
            // A plain file directly under dreamspace_packs is not a pack folder, and the test
            // expects it not to be copied or counted.
            write(jar.getPath("/dreamspace_packs/loose.txt"), "loose".getBytes(StandardCharsets.UTF_8));
        }
        Path installed = gameDir.resolve("custom_dreamspaces");
        write(installed.resolve("kept/pack.txt"), "changed".getBytes(StandardCharsets.UTF_8));

        String log = launch(loader);

        assertEquals("top", Files.readString(installed.resolve("fresh/top.txt")));
        assertArrayEquals(INNER, Files.readAllBytes(installed.resolve("fresh/sub/inner.bin")));
        assertEquals("changed", Files.readString(installed.resolve("kept/pack.txt")));
        assertFalse(Files.exists(installed.resolve("loose.txt")));
        assertTrue(Files.isRegularFile(installed.resolve("ds_experience/placeholder.txt")));
        // Installed are fresh and the ds_experience folder already in the built jar, which makes
        // 2; kept makes 1 already present; loose.txt counts toward neither.
        assertTrue(log.contains("Done: 2 pack(s) installed, 1 already present"), log);
        assertFalse(log.contains("falling back"), log);
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge"})
    void jarWithoutPacksInstallsNothing(String loader) throws Exception {
        Path mod = copyModJar();
        try (FileSystem jar = FileSystems.newFileSystem(mod);
             Stream<Path> bundled = Files.walk(jar.getPath("/dreamspace_packs"))) {
            // In reverse order, children sort ahead of their parent folders, so each folder is
            // already empty when it is deleted, down to dreamspace_packs itself.
            for (Path entry : bundled.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(entry);
            }
        }

        String log = launch(loader);

        // Files.list throws if custom_dreamspaces is missing, so this also requires that the
        // folder was created, only empty.
        try (Stream<Path> installed = Files.list(gameDir.resolve("custom_dreamspaces"))) {
            assertEquals(0, installed.count());
        }
        assertTrue(log.contains("No 'dreamspace_packs' directory"), log);
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge"})
    void failedInstallIsLoggedAndDoesNotStopTheGame(String loader) throws Exception {
        copyModJar();
        // A regular file takes the place of the install folder, so installing must fail, while
        // launch still demands exit code 0.
        write(gameDir.resolve("custom_dreamspaces"), new byte[0]);

        String log = launch(loader);

        assertTrue(log.contains("Failed to install bundled Dreamspaces"), log);
    }

    private Path copyModJar() throws IOException {
        Path mod = gameDir.resolve("mods/ds-experience-installer.jar");
        Files.createDirectories(mod.getParent());
        // The copy is made without options, so it would fail on an existing target, which the
        // fresh TempDir of each test rules out.
        return Files.copy(Path.of(System.getProperty("modJar")), mod);
    }

    private static void write(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** Runs the stand-in launcher and returns its log, failing unless it exits 0. */
    private String launch(String loader) throws Exception {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Standard error is merged into standard output, so the returned log holds both streams.
        Process process = new ProcessBuilder(List.of(java.toString(), "-jar", System.getProperty("launcherJar"),
                loader, "--gameDir", gameDir.toString())).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it.
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), log);
        return log;
    }
}
