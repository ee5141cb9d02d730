/*
 * Gradle task that starts the Minecraft server for one version from the cached server.jar, inside
 * run/server under the project root. runServer rebuilds the mods folder from the same three
 * sources as the client task. It then launches a fixed bundler main class with empty JVM and
 * program argument lists and a classpath of Stem libraries plus server.jar. No version JSON is
 * read, so anything beyond that comes from the optional ArgsTransformer, which receives the lists
 * and returns the main class.
 */
package net.quaverel.stem.task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import net.quaverel.stem.ArgsTransformer;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.ProjectLayout;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.process.ExecOperations;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Stem tasks are not cacheable")
public abstract class RunServerTask extends DefaultTask {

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

    @Internal
    public abstract Property<ArgsTransformer> getArgsTransformer();

    @Inject
    public RunServerTask() {
        setGroup("stem");
        setDescription("Runs the Minecraft server in an isolated environment");
    }

    @Inject
    protected abstract ExecOperations getExecOperations();

    @Inject
    protected abstract ProjectLayout getProjectLayout();

    @TaskAction
    public void runServer() throws Exception {
        String mcVersion = getMcVersion().get();
        Path projectRoot = Path.of(getProjectRootPath().get());
        // Same cache layout as the client task, caches/stem_mcdev/<version> under the Gradle user
        // home; only server.jar is looked up there.
        Path cacheDir = Path.of(getGradleUserHome().get(), "caches", "stem_mcdev", mcVersion);

        // Set up run directory
        Path runDir = projectRoot.resolve("run").resolve("server");
        // Does nothing if the folder already exists; everything in run/server except mods is kept
        // between runs.
        Files.createDirectories(runDir);

        // Clear mods directory
        clearModsDirectory(runDir);

        // Copy external and project mods
        copyExternalMods(runDir);
        // External, project-folder and project jars all go into one folder, so for a repeated
        // file name the later copy replaces the earlier one.
        copyProjectMods(runDir);
        copyProjectJar(runDir);

        // Build JVM and program arguments
        List<String> jvmArgs = new ArrayList<>();
        List<String> programArgs = new ArrayList<>();
        // The entry point used unless a transformer returns another.
        String mainClass = "net.minecraft.bundler.Main";
        List<File> classpath = buildClasspath(cacheDir);

        // Apply transformer if configured
        ArgsTransformer transformer = getArgsTransformer().getOrNull();
        if (transformer != null) {
            // The same list objects go on to javaexec, so changes the transformer makes reach the
            // process, and its return value replaces mainClass.
            mainClass = transformer.transform(jvmArgs, programArgs, classpath, mainClass, runDir.toFile());
        }

        getLogger().lifecycle("[Stem] Running Minecraft server {}", mcVersion);

        // Execute the server
        String finalMainClass = mainClass;
        getExecOperations().javaexec(spec -> {
            spec.setWorkingDir(runDir.toFile());
            spec.getMainClass().set(finalMainClass);
            spec.jvmArgs(jvmArgs);
            spec.args(programArgs);
            spec.setClasspath(getProjectLayout().files(classpath.toArray()));
            // Forwarding System.in lets console input given to the Gradle run reach the server
            // process.
            spec.setStandardInput(System.in);
        });
    }

    /**
     * Runs before any copy, so mods holds only jars copied in this run; the folder itself is
     * removed and copyExternalMods creates it again.
     */
    private void clearModsDirectory(Path runDir) throws IOException {
        Path modsDir = runDir.resolve("mods");
        if (Files.exists(modsDir)) {
            try (var stream = Files.walk(modsDir)) {
                // Reverse order deletes children before parent directories; a path that fails to
                // delete stops the run.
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
     * Only files whose names end in .jar are copied, flat, under their own names.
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

        // A missing path or a non-directory is skipped. listFiles gives null on an I/O error,
        // which is also skipped, and subfolders are not searched.
        File modsDirFile = new File(getProjectModsDirPath().get());
        if (modsDirFile.exists() && modsDirFile.isDirectory()) {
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

    private List<File> buildClasspath(Path cacheDir) {
        List<File> classpath = new ArrayList<>();

        // Add Stem libraries (always first)
        classpath.addAll(getStemLibraries().getFiles());

        // Add server JAR
        Path serverJar = cacheDir.resolve("server.jar");
        // When server.jar has not been cached yet, the classpath holds only the libraries and the
        // launch fails when the process starts.
        if (Files.exists(serverJar)) {
            classpath.add(serverJar.toFile());
        }

        return classpath;
    }
}
