/*
 * Drives the plugin end to end. Each test writes a build.gradle into a fresh temporary folder; it
 * applies the plugin by id with a given stem block. The test loads it through ExampleHost.load
 * with dir/home as the Gradle user home, then runs tasks in order through ExampleHost.run. One
 * download server serves every test of the class: it is started and installed before the first
 * test and closed after the last. Results are read back from the configurations, from the merged
 * jar's classes via ASM, from the report JSON, and from the logs that the launched games write
 * under run/.
 */
package net.quaverel.stem;

import static net.quaverel.stem.stubs.MinecraftDownloadServer.LIBRARY_PATH;
import static net.quaverel.stem.stubs.MinecraftDownloadServer.OSX_LIBRARY_PATH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.quaverel.stem.annotation.OnlyIn;
import net.quaverel.stem.example.ExampleHost;
import net.quaverel.stem.stubs.MinecraftDownloadServer;
import net.quaverel.stem.util.DownloadUtil;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.FileCollectionDependency;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.bundling.Jar;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Each job through the plugin as Gradle joins it: applied by its id to a build script, against the
 * stand-in download hosts.
 */
class StemPluginTest {

    /**
     * The client test places this player id in config.json and expects it back after --uuid in the
     * game's arguments.
     */
    private static final String UUID = "3f2c6a1e-8d4b-4c7a-9e5f-1a2b3c4d5e6f";
    /**
     * Expected report lines in reportEntries' "className elementType elementName side" form. A
     * method's name carries its descriptor ("render()V"), a field's name carries its type
     * ("renderDistanceI"), and a class repeats its own name.
     */
    private static final Set<String> ONE_SIDED = Set.of(
        "net/minecraft/world/World METHOD render()V CLIENT",
        "net/minecraft/world/World METHOD save()V SERVER",
        "net/minecraft/world/World FIELD renderDistanceI CLIENT",
        "net/minecraft/world/World FIELD saveIntervalI SERVER",
        "net/minecraft/client/main/Main CLASS net/minecraft/client/main/Main CLIENT",
        "net/minecraft/client/Screen CLASS net/minecraft/client/Screen CLIENT",
        "net/minecraft/server/Console CLASS net/minecraft/server/Console SERVER");

    private static MinecraftDownloadServer downloadHosts;

    /**
     * Each test gets a new folder, so it starts with no project files, run folders or cache.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startDownloadHosts() throws IOException {
        downloadHosts = new MinecraftDownloadServer();
        downloadHosts.useForPlugin();
    }

    @AfterAll
    static void stopDownloadHosts() {
        downloadHosts.close();
    }

    @Test
    void applyRegistersTheExtensionTasksJavaAndThePluginClasses() throws Exception {
        // An empty stem block is enough for apply to register everything checked here.
        Project project = project("");
        assertNotNull(project.getExtensions().findByType(StemExtension.class));
        assertNotNull(project.getConfigurations().findByName("stemLibraries"));
        assertTrue(project.getPlugins().hasPlugin(JavaPlugin.class));
        for (String task : List.of("setup", "runClient", "runServer", "resetEnvironment")) {
            assertEquals("stem", project.getTasks().getByName(task).getGroup());
        }
        // The folder or jar holding the plugin's own classes, which apply is expected to add to
        // implementation.
        File pluginClasses = new File(OnlyIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertTrue(dependencyFiles(project, "implementation").contains(pluginClasses));

        Path spaced = dir.resolve("plugin classes");
        // Files.walk yields a folder before its contents, so each folder is created by its own
        // copy before any files go in. The root relativizes to "", so its copy creates the spaced
        // folder itself.
        try (Stream<Path> files = Files.walk(pluginClasses.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, spaced.resolve(pluginClasses.toPath().relativize(file).toString()));
            }
        }
        // Loads the plugin's package child-first, so StemPlugin's code source is the path with a
        // space; apply must then add that path to implementation.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {spaced.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The plugin's classes come from the copy, all others from the tests' class path.
                if (!name.startsWith("net.quaverel.stem.")) return super.loadClass(name, resolve);
                // Takes the same lock that ClassLoader.loadClass takes. Checking findLoadedClass
                // first keeps a class from being defined twice, which would throw a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            // A separate project, so the plugin class from the copy can be applied by class rather
            // than by id.
            Project spacedProject = ProjectBuilder.builder().withProjectDir(dir.resolve("spaced").toFile())
                .withGradleUserHomeDir(dir.resolve("home").toFile()).build();
            spacedProject.getPluginManager().apply(loader.loadClass(StemPlugin.class.getName()));
            assertTrue(dependencyFiles(spacedProject, "implementation").contains(spaced.toFile()));
        }
    }

    @Test
    void compilePathHoldsTheLibrariesOfThisOsAndTheMergedJar() throws IOException {
        // archiveTask = 'jar' makes the project's jar a mod, and the run tasks then depend on that
        // task.
        Project project = project("minecraftVersion '26.1'\nprojectMod { archiveTask = 'jar' }");
        File library = cache().resolve("libraries").resolve(LIBRARY_PATH).toFile();
        assertEquals(Set.of(library), project.getConfigurations().getByName("stemLibraries").getFiles());
        // Only the library for this OS is fetched; nothing is expected at OSX_LIBRARY_PATH.
        assertFalse(Files.exists(cache().resolve("libraries").resolve(OSX_LIBRARY_PATH)));
        assertTrue(dependencyFiles(project, "compileOnly")
            .containsAll(Set.of(library, cache().resolve("26.1/merged/merged.jar").toFile())));

        // compileJava must wait for setup, since setup produces merged.jar and the libraries on
        // the compile path.
        assertTrue(project.getTasks().getByName("compileJava").getTaskDependencies().getDependencies(null)
            .contains(project.getTasks().getByName("setup")));
        assertTrue(project.getTasks().getByName("runClient").getDependsOn().contains("jar"));
        assertTrue(project.getTasks().getByName("runServer").getDependsOn().contains("jar"));
        // Entries under run/ are kept out of the built archive.
        assertTrue(((Jar) project.getTasks().getByName("jar")).getExcludes().contains("run/**"));
    }

    @Test
    void setupDownloadsTheGameMergesItWithOnlyInMarksAndFetchesTheAssets() throws IOException {
        setUp("minecraftVersion '26.1'");
        assertTrue(Files.exists(cache().resolve("26.1/client.jar")));
        assertTrue(Files.exists(cache().resolve("26.1/server.jar")));
        List<Path> objects;
        try (Stream<Path> walk = Files.walk(cache().resolve("assets/objects"))) {
            objects = walk.filter(Files::isRegularFile).toList();
        }
        // Three asset objects in all, each named by its own SHA-1, as the loop checks.
        assertEquals(3, objects.size());
        for (Path object : objects) {
            assertEquals(object.getFileName().toString(), DownloadUtil.computeSha1(object));
        }

        // Keyed by internal name, such as "net/minecraft/world/World", as side() and the lookups
        // below expect.
        Map<String, ClassNode> merged = classes(cache().resolve("26.1/merged/merged.jar"));
        assertEquals("CLIENT", side(merged.get("net/minecraft/client/Screen").visibleAnnotations));
        assertEquals("SERVER", side(merged.get("net/minecraft/server/Console").visibleAnnotations));
        Map<String, String> worldMembers = new HashMap<>();
        for (MethodNode method : merged.get("net/minecraft/world/World").methods) {
            worldMembers.put(method.name, side(method.visibleAnnotations));
        }
        for (FieldNode field : merged.get("net/minecraft/world/World").fields) {
            worldMembers.put(field.name, side(field.visibleAnnotations));
        }
        // Members without an @OnlyIn map to "". These are bare names while the report adds
        // descriptors, so "renderDistance" here is "renderDistanceI" there.
        assertEquals(Map.of("tick", "", "time", "", "render", "CLIENT", "renderDistance", "CLIENT",
            "save", "SERVER", "saveInterval", "SERVER"), worldMembers);
    }

    @Test
    void onlyInReportIsWrittenWithTheMergeAndAgainAloneOnceDeleted() throws IOException {
        Project project = setUp("minecraftVersion '26.1'\nonlyInReportFile = 'report.json'");
        Path report = dir.resolve("report.json");
        assertEquals(ONE_SIDED, reportEntries(report));

        Path mergedJar = cache().resolve("26.1/merged/merged.jar");
        // Overwrites merged.jar with text, so a second merge would show up as a changed file.
        Files.writeString(mergedJar, "kept");
        Files.delete(report);
        run(project, "setup");
        // Setup rebuilds the report while merged.jar still holds "kept", so a missing report does
        // not force the merge to run again.
        assertEquals(ONE_SIDED, reportEntries(report));
        assertEquals("kept", Files.readString(mergedJar));
    }

    @Test
    void runClientStartsTheGameWithItsArgumentsPlayerAndMods() throws IOException {
        // The client takes the player's UUID from config.json in the project folder.
        Files.writeString(dir.resolve("config.json"), "{\"playerUuid\": \"" + UUID + "\"}");
        Files.writeString(dir.resolve("external.jar"), "external");
        Files.createDirectories(dir.resolve("dropped"));
        Files.writeString(dir.resolve("dropped/dropped.jar"), "dropped");
        Project project = setUp("""
            minecraftVersion '26.1'
            playerName 'Alex'
            modsDir = 'dropped'
            externalMod { dependency = files('external.jar') }
            projectMod { archiveTask = 'jar' }""");
        // jar runs first, so the project's own archive exists before runClient passes it as a mod.
        run(project, "jar", "runClient");

        String log = Files.readString(dir.resolve("run/client/logs/latest.log"));
        // gameDir is run/client in the project and assetsDir is the assets folder of the shared
        // cache. The name and UUID come from playerName and config.json.
        assertTrue(log.contains("args: --username Alex --version 26.1 --gameDir " + dir.resolve("run/client")
            + " --assetsDir " + cache().resolve("assets") + " --assetIndex 26.1 --uuid " + UUID
            + " --accessToken 0 --clientId stem --xuid stem --userType msa --versionType stem\n"), log);
        // Mods in this order: the dropped folder's jar, then the external dependency, then the
        // project's jar. The project jar is named after the project folder because
        // ExampleHost.load names the project after it.
        assertTrue(log.contains("mods: dropped.jar external.jar " + dir.getFileName() + ".jar\n"), log);
        assertTrue(Files.isDirectory(dir.resolve("run/client/natives")));
    }

    @Test
    void runServerStartsTheBundlerInItsFolderWithTheMods() throws IOException {
        Files.writeString(dir.resolve("external.jar"), "external");
        // The closure appends the classpath's file names to the game arguments and returns
        // mainClass unchanged, so the log shows what the server had on its classpath.
        Project project = setUp("""
            minecraftVersion '26.1'
            externalMod { dependency = files('external.jar') }
            transformArgs { jvmArgs, gameArgs, classpath, mainClass, workDir -> gameArgs.addAll(classpath*.name); mainClass }""");
        run(project, "runServer");

        String log = Files.readString(dir.resolve("run/server/logs/latest.log"));
        // The server got no other game arguments here; its classpath was report-1.0.jar, then
        // server.jar.
        assertTrue(log.contains("args: report-1.0.jar server.jar\n"), log);
        // The server runs with run/server as its working folder.
        assertTrue(log.contains("folder: " + dir.resolve("run/server") + "\n"), log);
        assertTrue(log.contains("mods: external.jar\n"), log);
    }

    @Test
    void transformArgsChangesReachBothGamesAndSeeTheJvmArgumentsWithoutClasspath() throws IOException {
        // The closure adds the JVM arguments to the game arguments, joined by commas, and keeps
        // mainClass.
        Project project = setUp("""
            minecraftVersion '26.1'
            transformArgs { jvmArgs, gameArgs, classpath, mainClass, workDir ->
                gameArgs.add('--jvmArgs=' + jvmArgs.join(','))
                mainClass
            }""");
        run(project, "runClient", "runServer");

        // The client's only JVM argument is its natives folder as java.library.path; no classpath
        // entries appear among them.
        assertTrue(Files.readString(dir.resolve("run/client/logs/latest.log"))
            .contains(" --jvmArgs=-Djava.library.path=" + dir.resolve("run/client/natives") + "\n"));
        // The server gets no JVM arguments, so the join is empty and the argument ends at "=".
        assertTrue(Files.readString(dir.resolve("run/server/logs/latest.log")).contains("args: --jvmArgs=\n"));
    }

    @Test
    void resetEnvironmentEmptiesTheRunFolders() throws IOException {
        // Files in both run folders that resetEnvironment must remove.
        Files.createDirectories(dir.resolve("run/client/saves"));
        Files.writeString(dir.resolve("run/client/saves/level.dat"), "level");
        Files.createDirectories(dir.resolve("run/server"));
        Files.writeString(dir.resolve("run/server/server.properties"), "motd=A");
        run(project(""), "resetEnvironment");

        for (String side : List.of("client", "server")) {
            // Files.list would throw if the folder were gone, so each side's folder is expected to
            // remain, only emptied.
            try (Stream<Path> left = Files.list(dir.resolve("run").resolve(side))) {
                assertEquals(0, left.count());
            }
        }
    }

    @Test
    void ideFilesAreWrittenOnceAndAnEditedOneIsKept() throws IOException {
        // Loading the project writes the .idea files on its own; no task runs.
        project("");
        Path misc = dir.resolve(".idea/misc.xml");
        assertTrue(Files.exists(dir.resolve(".idea/gradle.xml")));
        assertTrue(Files.readString(misc).contains("ProjectRootManager"));
        Files.writeString(misc, "edited");
        // A second load over the same folder leaves the edited file as it is.
        project("");
        assertEquals("edited", Files.readString(misc));
    }

    @Test
    void setupRefusesAnEmptyTooOldOrUnknownVersion() throws IOException {
        // Each version maps to part of its expected message. Empty is unset; 1.21.11 compares
        // below 26.1-snapshot-1 because 1 < 26 in the first part; 26.9 is absent from the served
        // manifest.
        Map<String, String> refusals = Map.of("", "must be set", "1.21.11", "at least 26.1-snapshot-1",
            "26.9", "not found in version manifest");
        for (Map.Entry<String, String> refusal : refusals.entrySet()) {
            Project project = project("minecraftVersion '" + refusal.getKey() + "'");
            // ExampleHost.run calls the actions directly, so the action's own exception reaches
            // the test without a Gradle wrapper.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> run(project, "setup"));
            assertTrue(e.getMessage().contains(refusal.getValue()), e.getMessage());
        }
    }

    @Test
    void cachedFilesWithAWrongSha1AreFetchedAgain() throws IOException {
        Path library = cache().resolve("libraries").resolve(LIBRARY_PATH);
        Path clientJar = cache().resolve("26.1/client.jar");
        // Puts text where jars belong, at the exact paths setup caches them, so their hashes
        // differ from the expected ones.
        for (Path stale : List.of(library, clientJar)) {
            Files.createDirectories(stale.getParent());
            Files.writeString(stale, "stale");
        }
        setUp("minecraftVersion '26.1'");

        // Both files are real jars after setup, so the stale copies were downloaded again rather
        // than reused.
        try (JarFile libraryJar = new JarFile(library.toFile()); JarFile client = new JarFile(clientJar.toFile())) {
            assertNotNull(libraryJar.getEntry("net/quaverel/stem/stubs/GameReport.class"));
            assertNotNull(client.getEntry("net/minecraft/client/main/Main.class"));
        }
    }

    private Path cache() {
        // Matches the Gradle user home dir/home that project() passes to ExampleHost.load.
        return dir.resolve("home/caches/stem_mcdev");
    }

    private Project project(String stem) throws IOException {
        // Every call overwrites build.gradle, so a second call loads a new project from the same
        // folder with the new stem block.
        Files.writeString(dir.resolve("build.gradle"), "apply plugin: 'net.quaverel.stem'\nstem {\n" + stem + "\n}\n");
        return ExampleHost.load(dir.toFile(), dir.resolve("home").toFile());
    }

    private Project setUp(String stem) throws IOException {
        Project project = project(stem);
        run(project, "setup");
        return project;
    }

    private static void run(Project project, String... tasks) {
        for (String task : tasks) {
            ExampleHost.run(project.getTasks().getByName(task));
        }
    }

    /**
     * Only file dependencies count; module dependencies in the configuration are ignored.
     */
    private static Set<File> dependencyFiles(Project project, String configuration) {
        Set<File> files = new HashSet<>();
        for (Dependency dependency : project.getConfigurations().getByName(configuration).getAllDependencies()) {
            if (dependency instanceof FileCollectionDependency fileDependency) {
                files.addAll(fileDependency.getFiles().getFiles());
            }
        }
        return files;
    }

    private static Map<String, ClassNode> classes(Path jar) throws IOException {
        Map<String, ClassNode> classes = new HashMap<>();
        try (JarFile file = new JarFile(jar.toFile())) {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    ClassNode node = new ClassNode();
                    new ClassReader(file.getInputStream(entry)).accept(node, 0);
                    // node.name is the internal name read from the class itself, not the entry's
                    // path.
                    classes.put(node.name, node);
                }
            }
        }
        return classes;
    }

    /**
     * The side named by an @OnlyIn among the annotations, or "" without one.
     */
    private static String side(List<AnnotationNode> annotations) {
        // ASM leaves the list null when a member has no visible annotations.
        for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (annotation.desc.equals(Type.getDescriptor(OnlyIn.class))) {
                // ASM stores an annotation's values as alternating names and values, and an enum
                // value as a {descriptor, constant} String array. So index 1 is the first value,
                // and its [1] is the constant, such as "CLIENT".
                return ((String[]) annotation.values.get(1))[1];
            }
        }
        return "";
    }

    private static Set<String> reportEntries(Path report) throws IOException {
        Set<String> entries = new HashSet<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(report)).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            // Same space-joined form as ONE_SIDED; collecting into a set makes the order of the
            // array irrelevant.
            entries.add(entry.get("className").getAsString() + " " + entry.get("elementType").getAsString() + " "
                + entry.get("elementName").getAsString() + " " + entry.get("side").getAsString());
        }
        return entries;
    }
}
