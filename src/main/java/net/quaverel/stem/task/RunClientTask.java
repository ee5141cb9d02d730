/*
 * Gradle task that launches the Minecraft client for one version, using the per-version cache
 * under the Gradle user home and the project's run/client folder. runClient reads client.json from
 * that cache into a MinecraftVersionInfo and prepares the natives and mods folders. It then builds
 * JVM arguments, game arguments and a classpath from the version data and the task properties. An
 * optional ArgsTransformer receives those lists and returns the main class before the game starts
 * as a separate Java process. The mods folder is emptied and refilled on every run.
 */
package net.quaverel.stem.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.quaverel.stem.ArgsTransformer;
import net.quaverel.stem.model.ArgumentDeserializer;
import net.quaverel.stem.model.MinecraftVersionInfo;
import net.quaverel.stem.util.ArgumentResolver;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.ProjectLayout;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecOperations;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Stem tasks are not cacheable")
public abstract class RunClientTask extends DefaultTask {

    /**
     * With ArgumentDeserializer registered, the arguments map parses entries that are plain
     * strings as well as objects; the same instance also reads config.json.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(MinecraftVersionInfo.Argument.class, new ArgumentDeserializer())
            .create();

    @Input
    public abstract Property<String> getMcVersion();

    @Input
    public abstract Property<String> getProjectRootPath();

    @Input
    public abstract Property<String> getGradleUserHome();

    @Classpath
    public abstract ConfigurableFileCollection getStemLibraries();

    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getExternalModJars();

    @Input
    public abstract Property<String> getProjectModsDirPath();

    @InputFiles
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract ConfigurableFileCollection getProjectModJar();

    @Optional
    @Input
    public abstract Property<String> getPlayerName();

    @Optional
    @Input
    public abstract Property<String> getPlayerUuid();

    @Internal
    public abstract Property<ArgsTransformer> getArgsTransformer();

    @Inject
    public RunClientTask() {
        setGroup("stem");
        setDescription("Runs the Minecraft client in an isolated environment");
    }

    @Inject
    protected abstract ExecOperations getExecOperations();

    @Inject
    protected abstract ProjectLayout getProjectLayout();

    @TaskAction
    public void runClient() throws Exception {
        String mcVersion = getMcVersion().get();
        Path projectRoot = Path.of(getProjectRootPath().get());
        // Example: version 1.20.1 with Gradle home /home/u/.gradle gives
        // /home/u/.gradle/caches/stem_mcdev/1.20.1. That folder must already hold client.json, or
        // readString throws; client.jar there is optional.
        Path cacheDir = Path.of(getGradleUserHome().get(), "caches", "stem_mcdev", mcVersion);

        // Read version info
        String versionJson = Files.readString(cacheDir.resolve("client.json"));
        MinecraftVersionInfo versionInfo = GSON.fromJson(versionJson, MinecraftVersionInfo.class);

        // Set up run directory
        Path runDir = projectRoot.resolve("run").resolve("client");
        Files.createDirectories(runDir);

        // Ensure natives directory exists
        setupNatives(runDir);

        // Clear mods directory
        clearModsDirectory(runDir);

        // Copy external and project mods
        copyExternalMods(runDir);
        // All three copies go into the same folder, so of two jars with the same file name from
        // different sources the second replaces the first.
        copyProjectMods(runDir);
        copyProjectJar(runDir);

        // Build JVM and program arguments
        List<String> jvmArgs = buildJvmArgs(versionInfo, runDir);
        List<String> programArgs = buildProgramArgs(versionInfo, projectRoot);
        // Taken straight from client.json, so it is null when the file has no mainClass, unless
        // the transformer returns another.
        String mainClass = versionInfo.mainClass;
        List<File> classpath = buildClasspath(cacheDir);

        // Apply transformer if configured
        ArgsTransformer transformer = getArgsTransformer().getOrNull();
        if (transformer != null) {
            // The transformer gets the same mutable lists that are later handed to the process, so
            // any change it makes to jvmArgs, programArgs or classpath reaches the launch. Its
            // return value replaces the main class.
            mainClass = transformer.transform(jvmArgs, programArgs, classpath, mainClass, runDir.toFile());
        }

        getLogger().lifecycle("[Stem] Running Minecraft client {}", mcVersion);

        // Execute the game
        String finalMainClass = mainClass;
        getExecOperations().javaexec(spec -> {
            spec.setWorkingDir(runDir.toFile());
            spec.getMainClass().set(finalMainClass);
            spec.jvmArgs(jvmArgs);
            spec.args(programArgs);
            spec.setClasspath(getProjectLayout().files(classpath.toArray()));
            // Forwarding System.in lets console input given to the Gradle run reach the game
            // process.
            spec.setStandardInput(System.in);
        });
    }

    /**
     * Only creates run/client/natives, the path buildJvmArgs passes as natives_directory; nothing
     * is extracted into it here.
     */
    private void setupNatives(Path runDir) throws IOException {
        Path nativesDir = runDir.resolve("natives");
        Files.createDirectories(nativesDir);

        // This just ensures the directory exists
    }

    /**
     * Called before any copy, so mods ends up holding only jars copied in this run. The mods
     * folder itself is deleted as well and recreated by copyExternalMods.
     */
    private void clearModsDirectory(Path runDir) throws IOException {
        Path modsDir = runDir.resolve("mods");
        if (Files.exists(modsDir)) {
            try (var stream = Files.walk(modsDir)) {
                // Reverse path order deletes files before their folders. Unlike
                // ResetEnvironmentTask, a failed delete is rethrown unchecked and stops the task.
                stream.sorted(Comparator.reverseOrder())
                      .forEach(path -> {
                          try {
                              Files.deleteIfExists(path);
                          } catch (IOException e) {
                              throw new UncheckedIOException(e);
                          }
                      });
            }
        }
    }

    /**
     * Copies each file of the external collection whose name ends in .jar flat into mods under its
     * own name; other files are ignored.
     */
    private void copyExternalMods(Path runDir) throws IOException {
        Path modsDir = runDir.resolve("mods");
        Files.createDirectories(modsDir);

        for (File file : getExternalModJars().getFiles()) {
            if (file.getName().endsWith(".jar")) {
                Path dest = modsDir.resolve(file.getName());
                Files.copy(file.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void copyProjectMods(Path runDir) throws IOException {
        Path modsDir = runDir.resolve("mods");
        Files.createDirectories(modsDir);

        File modsDirFile = new File(getProjectModsDirPath().get());
        // A path that is missing or is not a directory leaves mods untouched.
        if (modsDirFile.exists() && modsDirFile.isDirectory()) {
            // listFiles gives null on an I/O error, which the next check skips. Only top-level
            // jars are taken, not those in subfolders.
            File[] jars = modsDirFile.listFiles(f -> f.getName().endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    Path dest = modsDir.resolve(jar.getName());
                    Files.copy(jar.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void copyProjectJar(Path runDir) throws IOException {
        Path modsDir = runDir.resolve("mods");
        Files.createDirectories(modsDir);

        for (File file : getProjectModJar().getFiles()) {
            // Files of the collection that do not exist are skipped without error.
            if (file.exists() && file.getName().endsWith(".jar")) {
                Path dest = modsDir.resolve(file.getName());
                Files.copy(file.toPath(), dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns an empty list when the version JSON has no "jvm" group, such as a file that only
     * sets minecraftArguments.
     */
    private List<String> buildJvmArgs(MinecraftVersionInfo info, Path runDir) {
        List<String> args = new ArrayList<>();

        // Get JVM arguments from version info
        if (info.arguments != null && info.arguments.containsKey("jvm")) {
            Map<String, String> vars = new HashMap<>();
            vars.put("natives_directory", runDir.resolve("natives").toString());
            // Fixed launcher values given to the resolver for the jvm entries.
            vars.put("launcher_name", "stem");
            vars.put("launcher_version", "1.0");
            vars.put("classpath", ""); // Not used since we pass via spec.classpath

            List<String> jsonArgs = ArgumentResolver.resolveJvmArgs(info.arguments.get("jvm"), vars);

            // Filter out classpath arguments since we pass them directly
            boolean skipNext = false;
            for (String arg : jsonArgs) {
                if (skipNext) {
                    skipNext = false;
                    continue;
                }
                if ("-cp".equals(arg) || "-classpath".equals(arg)) {
                    skipNext = true;
                    continue;
                }
                args.add(arg);
            }
        }

        return args;
    }

    private List<String> buildProgramArgs(MinecraftVersionInfo info, Path projectRoot) {
        // Built the same way as runDir in runClient and passed as game_directory.
        Path runDir = projectRoot.resolve("run").resolve("client");
        // Assets are shared across versions: they sit in caches/stem_mcdev/assets, not in the
        // per-version folder.
        Path assetsDir = Path.of(getGradleUserHome().get(), "caches", "stem_mcdev", "assets");
        // The assets name is used when present, otherwise the asset index id, so at least one of
        // assets and assetIndex must be set.
        String assetIndex = info.assets != null ? info.assets : info.assetIndex.id;
        // These defaults apply when the properties are unset, and config.json below overrides
        // either value. Example: a playerName property of "Builder" and a config.json of
        // {"playerName":"Tester"} give "Tester", while the UUID keeps the property value or the
        // default.
        String playerName = getPlayerName().getOrElse("Player");
        String playerUuid = getPlayerUuid().getOrElse("8667ba71-b85a-4000-8000-000000000001");

        // Override player settings from the project's config.json if present
        Path configFile = projectRoot.resolve("config.json");
        if (Files.exists(configFile)) {
            try {
                // Only an IOException from reading the file is caught; each key present must hold
                // a value that getAsString accepts.
                JsonObject config = GSON.fromJson(Files.readString(configFile), JsonObject.class);
                if (config.has("playerName")) playerName = config.get("playerName").getAsString();
                if (config.has("playerUuid")) playerUuid = config.get("playerUuid").getAsString();
            } catch (IOException e) {
                // Ignore and use defaults
            }
        }

        // Values handed to ArgumentResolver for the game arguments; the access token and the other
        // auth entries are fixed strings rather than real credentials.
        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", playerName);
        vars.put("auth_uuid", playerUuid);
        vars.put("version_name", info.id);
        vars.put("game_directory", runDir.toString());
        vars.put("assets_root", assetsDir.toString());
        vars.put("assets_index_name", assetIndex);
        vars.put("auth_access_token", "0");
        vars.put("clientid", "stem");
        vars.put("auth_xuid", "stem");
        vars.put("user_type", "msa");
        vars.put("version_type", "stem");

        List<String> args = new ArrayList<>();

        // Get game arguments from version info
        if (info.arguments != null && info.arguments.containsKey("game")) {
            // As with the JVM arguments, a missing "game" group leaves the program argument list
            // empty.
            args.addAll(ArgumentResolver.resolveGameArgs(info.arguments.get("game"), vars));
        }

        return args;
    }

    /**
     * client.jar is added only when it exists and always comes after the libraries, so without it
     * the classpath holds the libraries alone.
     */
    private List<File> buildClasspath(Path cacheDir) {
        List<File> classpath = new ArrayList<>();

        // Add Stem libraries (always first)
        classpath.addAll(getStemLibraries().getFiles());

        // Add client JAR
        Path clientJar = cacheDir.resolve("client.jar");
        if (Files.exists(clientJar)) {
            classpath.add(clientJar.toFile());
        }

        return classpath;
    }
}
