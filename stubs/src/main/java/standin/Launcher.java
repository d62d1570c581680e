// Stand-in launcher: does the mod loader's part of starting Minecraft and no more. It sets the game
// directory, loads the jars in <gameDir>/mods/ in a class loader of their own and starts each mod the
// way Fabric (fabric.mod.json entrypoints) or Forge (mods.toml mod ids, @Mod classes) would.
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.tomlj.Toml;
import org.tomlj.TomlArray;

public final class Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !(args[0].equals("fabric") || args[0].equals("forge"))) {
            System.err.println("usage: java -jar minecraft-standin.jar fabric|forge [--gameDir DIR]");
            System.exit(2);
        }
        Path gameDir = Path.of("");
        for (int i = 1; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[++i]);
            }
        }
        gameDir = gameDir.toAbsolutePath();

        List<Path> jars = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader mods = new URLClassLoader(urls, Launcher.class.getClassLoader());

        if (args[0].equals("fabric")) {
            FabricLoader.getInstance().setGameDir(gameDir);
            for (Path jar : jars) {
                startFabricMods(jar, mods);
            }
        } else {
            FMLPaths.GAMEDIR.set(gameDir);
            for (Path jar : jars) {
                startForgeMods(jar, mods);
            }
        }
    }

    private static void startFabricMods(Path jar, ClassLoader mods) throws Exception {
        JsonObject metadata;
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry("fabric.mod.json");
            if (entry == null) {
                return;
            }
            try (InputStream in = file.getInputStream(entry)) {
                metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has("main")) {
            return;
        }
        // Each main entrypoint must be a plain class-name string here, while Fabric Loader also
        // accepts objects with an adapter and value, which getAsString rejects.
        for (JsonElement className : entrypoints.getAsJsonArray("main")) {
            Class<?> type = Class.forName(className.getAsString(), true, mods);
            ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
        }
    }

    private static void startForgeMods(Path jar, ClassLoader mods) throws Exception {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry("META-INF/mods.toml");
            if (entry == null) {
                return;
            }
            Set<String> modIds = new HashSet<>();
            try (InputStream in = file.getInputStream(entry)) {
                TomlArray declared = Toml.parse(in).getArray("mods");
                for (int i = 0; declared != null && i < declared.size(); i++) {
                    String modId = declared.getTable(i).getString("modId");
                    modIds.add(modId);
                    ModList.get().addMod(modId, jar);
                }
            }
            // Every class in the jar is loaded, though not initialized, just to read its
            // annotation, while Forge finds @Mod classes from scanned class files without loading
            // them. A class that cannot be loaded therefore stops the launch here.
            for (JarEntry classFile : (Iterable<JarEntry>) file.stream()::iterator) {
                String name = classFile.getName();
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                    continue;
                }
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, mods);
                Mod mod = type.getAnnotation(Mod.class);
                // Only a class whose @Mod id is declared in this jar's mods.toml is constructed,
                // and no constructor arguments are passed.
                if (mod != null && modIds.contains(mod.value())) {
                    type.getDeclaredConstructor().newInstance();
                }
            }
        }
    }
}
