/*
 * Stand-in for Gradle, the host program that applies this plugin, which is not rebuilt here: no
 * Gradle runs on this machine, so Gradle's own ProjectBuilder builds the project, its build.gradle
 * is applied and its afterEvaluate listeners are fired, and each named task runs, in the order
 * given, by executing its actions after creating its output files' parent folders. Minecraft's
 * download hosts are played by the stand-in server from stubs/.
 */
package net.quaverel.stem.example;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import net.quaverel.stem.stubs.MinecraftDownloadServer;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

public final class ExampleHost {

    private ExampleHost() {}

    /**
     * Runs the tasks named on the command line on the example project in ./example.
     */
    public static void main(String[] args) {
        try (MinecraftDownloadServer downloadHosts = new MinecraftDownloadServer()) {
            downloadHosts.useForPlugin();
            File dir = Path.of("example").toAbsolutePath().toFile();
            Project project = load(dir, new File(dir, ".gradle-home"));
            for (String name : args) {
                run(project.getTasks().getByName(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        // Gradle's services keep threads of their own, so the process is ended as Gradle ends it.
        System.exit(0);
    }

    public static Project load(File projectDir, File gradleUserHome) {
        Project project = ProjectBuilder.builder().withName(projectDir.getName())
            .withProjectDir(projectDir).withGradleUserHomeDir(gradleUserHome).build();
        project.apply(Map.of("from", new File(projectDir, "build.gradle")));
        ProjectInternal internal = (ProjectInternal) project;
        internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
        return project;
    }

    public static void run(Task task) {
        task.getOutputs().getFiles().forEach(file -> file.getParentFile().mkdirs());
        for (Action<? super Task> action : task.getActions()) {
            action.execute(task);
        }
    }
}
