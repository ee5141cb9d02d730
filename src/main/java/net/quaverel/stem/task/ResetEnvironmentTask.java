/*
 * Gradle task that wipes the client and server run folders under the project root and recreates
 * them empty. reset resolves run/client and run/server from the project root property and deletes
 * each tree with cleanRunDir. It then creates each folder again, so the run tasks find it in
 * place.
 */
package net.quaverel.stem.task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Stem tasks are not cacheable")
public abstract class ResetEnvironmentTask extends DefaultTask {

    @Input
    public abstract Property<String> getProjectRootPath();

    @Inject
    public ResetEnvironmentTask() {
        setGroup("stem");
        setDescription("Resets the client and server environments (warning: deletes save data)");
    }

    @TaskAction
    public void reset() throws Exception {
        Path runDir = Path.of(getProjectRootPath().get()).resolve("run");

        // Clean client directory
        Path clientRunDir = runDir.resolve("client");
        cleanRunDir(clientRunDir);
        // Needed because the walk also removes the folder itself.
        Files.createDirectories(clientRunDir);

        // Clean server directory
        Path serverRunDir = runDir.resolve("server");
        cleanRunDir(serverRunDir);
        Files.createDirectories(serverRunDir);

        getLogger().lifecycle("[Stem] Environment reset complete");
    }

    private void cleanRunDir(Path runDir) throws IOException {
        // A folder that does not exist is skipped here and simply created afterwards.
        if (Files.exists(runDir)) {
            try (var stream = Files.walk(runDir)) {
                // Reversing the walked paths puts each child before its parent, so folders are
                // already empty when their turn comes. A path that fails to delete is skipped and
                // the walk goes on.
                stream.sorted(Comparator.reverseOrder())
                      .forEach(path -> {
                          try {
                              Files.deleteIfExists(path);
                          } catch (IOException e) {
                              // Ignore
                          }
                      });
            }
        }
    }
}
