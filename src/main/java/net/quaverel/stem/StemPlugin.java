package net.quaverel.stem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.LinkedHashSet;
import java.util.Set;

import net.quaverel.stem.model.ArgumentDeserializer;
import net.quaverel.stem.model.MinecraftVersionInfo;
import net.quaverel.stem.model.VersionManifest;
import net.quaverel.stem.task.ResetEnvironmentTask;
import net.quaverel.stem.task.RunClientTask;
import net.quaverel.stem.task.RunServerTask;
import net.quaverel.stem.task.SetupTask;
import net.quaverel.stem.util.DownloadUtil;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.Jar;

public class StemPlugin implements Plugin<Project> {

	/**
	 * One Gson instance with a custom deserializer for version-info arguments, shared by manifest
	 * and client.json parsing.
	 */
	private static final Gson GSON = new GsonBuilder()
		.registerTypeAdapter(MinecraftVersionInfo.Argument.class, new ArgumentDeserializer())
		.create();

	/**
	 * Default manifest location; the stem.manifestUrl system property overrides it in
	 * resolveLibraries.
	 */
	private static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

	@Override
	public void apply(Project project) {
		// Applied first so the compileOnly and implementation configurations and the compileJava
		// task exist for later lookups.
		project.getPlugins().apply(JavaPlugin.class);
		project.getRepositories().mavenCentral();

		// Resolvable but not consumable: it only collects downloaded library jar files for this
		// project's compile classpath and run tasks.
		Configuration libConfig = project.getConfigurations().create("stemLibraries");
		libConfig.setDescription("Minecraft libraries resolved by Stem plugin");
		libConfig.setVisible(false);
		libConfig.setCanBeConsumed(false);
		libConfig.setCanBeResolved(true);

		// Libraries are compile-time only here; run tasks receive them separately through their
		// stemLibraries collection.
		project.getConfigurations().getByName("compileOnly").extendsFrom(libConfig);

		// Add Stem API dependency to user project
		addStemApiToProject(project);

		// Created during apply so the build script can fill it in before the deferred wiring below
		// reads it.
		StemExtension extension = project.getExtensions().create("stem", StemExtension.class);

		TaskProvider<SetupTask> setupTask =
			project.getTasks().register("setup", SetupTask.class);

		// Both run tasks always run setup first.
		TaskProvider<RunClientTask> runClientTask =
			project.getTasks().register("runClient", RunClientTask.class, task ->
				task.dependsOn(setupTask)
			);

		TaskProvider<RunServerTask> runServerTask =
			project.getTasks().register("runServer", RunServerTask.class, task ->
				task.dependsOn(setupTask)
			);

		project.getTasks().register("resetEnvironment", ResetEnvironmentTask.class);

		// Everything here reads extension values, so it must wait until the build script has been
		// evaluated.
		project.afterEvaluate(p -> {
			configureRunTaskDependencies(p, extension, runClientTask, runServerTask);
			resolveLibraries(p, extension);
			excludeRunFromJar(p);
			setupIdeaConfig(p, extension);
			configureTaskProperties(p, extension, setupTask, runClientTask, runServerTask);
			configureResetTask(p);
			// compileJava waits for setup as well, just like the run tasks.
			project.getTasks().named("compileJava").configure(t -> t.dependsOn(setupTask));
		});
	}

	/**
	 * Adds the plugin's own code location, a jar or class directory, as an implementation
	 * dependency so the user project compiles against the bundled API; any failure, such as a
	 * location that cannot become a URI, is ignored and adds nothing.
	 */
	private void addStemApiToProject(Project project) {
		try {
			CodeSource codeSource = StemPlugin.class.getProtectionDomain().getCodeSource();
			if (codeSource != null) {
				URL location = codeSource.getLocation();
				String path = location.getPath();

				// Only jar files, directory paths and class output paths qualify; e.g. a path
				// ending in /build/classes/java/main/ passes both the slash and the classes
				// checks.
				if (path.endsWith(".jar") || path.endsWith("/") || path.contains("classes")) {
					project.getDependencies().add("implementation", project.files(new File(location.toURI())));
				}
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * The reset task receives the root directory as a plain absolute path string.
	 */
	private void configureResetTask(Project project) {
		project.getTasks().named("resetEnvironment", ResetEnvironmentTask.class, t ->
			t.getProjectRootPath().set(project.getRootDir().getAbsolutePath())
		);
	}

	private void configureTaskProperties(Project project, StemExtension ext,
										 TaskProvider<SetupTask> setup,
										 TaskProvider<RunClientTask> runClient,
										 TaskProvider<RunServerTask> runServer) {
		// Computed once and shared by the setup task and both run task configurations.
		final String gradleUserHome = project.getGradle().getGradleUserHomeDir().getAbsolutePath();
		final String rootDir = project.getRootDir().getAbsolutePath();
		final Configuration stemLibs = project.getConfigurations().getByName("stemLibraries");
		// External mods are resolved eagerly here, during configuration, into one ordered set of
		// files.
		final Set<File> externalModFiles = resolveExternalMods(project, ext);
		final StemExtension.ProjectMod projectMod = ext.getProjectMod();
		// The mods directory is relative to the root directory; e.g. an unset modsDir with root
		// /work/pack gives /work/pack/mods.
		final File modsDir = new File(rootDir, ext.getModsDir().getOrElse("mods"));

		setup.configure(task -> {
			// Setting from the Property links it lazily, so the task sees the extension's final
			// value.
			task.getMcVersion().set(ext.getMinecraftVersion());
			task.getGradleUserHome().set(gradleUserHome);
			task.getProjectRootPath().set(rootDir);
			task.getOnlyInReportFile().set(ext.getOnlyInReportFile());
		});

		runClient.configure(task -> {
			configureRunTask(task, ext, rootDir, gradleUserHome, stemLibs, externalModFiles, modsDir,
				projectMod, project);
			// RunClientTask specific: player name/uuid
			task.getPlayerName().set(ext.getPlayerName());
			task.getPlayerUuid().set(ext.getPlayerUuid());
		});

		runServer.configure(task -> {
			configureRunTask(task, ext, rootDir, gradleUserHome, stemLibs, externalModFiles, modsDir,
				projectMod, project);
		});
	}

	// Shared configuration for both client and server run tasks
	private void configureRunTask(Object task, StemExtension ext,
								  String rootDir, String gradleUserHome,
								  Configuration stemLibs, Set<File> externalModFiles,
								  File modsDir, StemExtension.ProjectMod projectMod,
								  Project project) {
		// Takes Object because the two task types share no common type here; both branches set the
		// same properties, and any other task type is ignored.
		if (task instanceof RunClientTask clientTask) {
			// Opted out of the configuration cache because the args transformer lambda may hold
			// references Gradle cannot serialize.
			clientTask.notCompatibleWithConfigurationCache("ArgsTransformer may capture non-serializable references");
			clientTask.getMcVersion().set(ext.getMinecraftVersion());
			clientTask.getProjectRootPath().set(rootDir);
			clientTask.getGradleUserHome().set(gradleUserHome);
			clientTask.getStemLibraries().from(stemLibs);
			// Each resolved external-mod file is added separately to the task's external mod jars.
			for (File f : externalModFiles) {
				clientTask.getExternalModJars().from(f);
			}
			clientTask.getProjectModsDirPath().set(modsDir.getAbsolutePath());
			// The project mod jar comes from the archive task's outputs; no projectMod block, or
			// an empty task name, leaves the collection empty.
			if (projectMod != null) {
				String archiveTaskName = projectMod.getArchiveTask();
				if (archiveTaskName != null && !archiveTaskName.isEmpty()) {
					clientTask.getProjectModJar().from(project.getTasks().named(archiveTaskName));
				}
			}
			// Only a transformer set through transformArgs is forwarded; otherwise the task
			// property stays unset.
			if (ext.getArgsTransformer() != null) {
				clientTask.getArgsTransformer().set(ext.getArgsTransformer());
			}
		} else if (task instanceof RunServerTask serverTask) {
			serverTask.notCompatibleWithConfigurationCache("ArgsTransformer may capture non-serializable references");
			serverTask.getMcVersion().set(ext.getMinecraftVersion());
			serverTask.getProjectRootPath().set(rootDir);
			serverTask.getGradleUserHome().set(gradleUserHome);
			serverTask.getStemLibraries().from(stemLibs);
			for (File f : externalModFiles) {
				serverTask.getExternalModJars().from(f);
			}
			serverTask.getProjectModsDirPath().set(modsDir.getAbsolutePath());
			if (projectMod != null) {
				String archiveTaskName = projectMod.getArchiveTask();
				if (archiveTaskName != null && !archiveTaskName.isEmpty()) {
					serverTask.getProjectModJar().from(project.getTasks().named(archiveTaskName));
				}
			}
			if (ext.getArgsTransformer() != null) {
				serverTask.getArgsTransformer().set(ext.getArgsTransformer());
			}
		}
	}

	/**
	 * Each external mod gets its own detached configuration, so its files and transitive files
	 * resolve without touching project configurations. A failure only logs a warning and skips
	 * that mod, and the LinkedHashSet drops files shared by several mods while keeping first-seen
	 * order.
	 */
	private Set<File> resolveExternalMods(Project project, StemExtension ext) {
		Set<File> modFiles = new LinkedHashSet<>();
		for (StemExtension.ExternalMod mod : ext.getExternalMods()) {
			try {
				Configuration detached = project.getConfigurations().detachedConfiguration(
					project.getDependencies().create(mod.getDependency())
				);
				modFiles.addAll(detached.resolve());
			} catch (Exception e) {
				project.getLogger().warn("[Stem] Failed to resolve external mod dependency: {}", e.getMessage());
			}
		}
		return modFiles;
	}

	/**
	 * Does nothing without a Minecraft version. Otherwise it caches client.json per version under
	 * the Gradle user home and downloads each allowed library artifact into a shared libraries
	 * folder, checking SHA-1. Each jar is added to stemLibraries, and the version's merged.jar
	 * goes to compileOnly.
	 */
	private void resolveLibraries(Project project, StemExtension ext) {
		String mcVersion = ext.getMinecraftVersion().getOrElse("");
		if (mcVersion.isEmpty()) return;

		Path cacheDir = project.getGradle().getGradleUserHomeDir().toPath().resolve("caches")
			.resolve("stem_mcdev").resolve(mcVersion);
		Path clientJsonPath = cacheDir.resolve("client.json");
		Path globalLibsDir = project.getGradle().getGradleUserHomeDir().toPath().resolve("caches")
			.resolve("stem_mcdev").resolve("libraries");

		// client.json is downloaded only once per version; for a version absent from the manifest
		// the file stays missing, so the read below throws and the outer catch logs it.
		if (!Files.exists(clientJsonPath)) {
			try {
				Files.createDirectories(cacheDir);
				String manifestJson = DownloadUtil.downloadString(System.getProperty("stem.manifestUrl", MANIFEST_URL));
				VersionManifest manifest = GSON.fromJson(manifestJson, VersionManifest.class);

				String versionUrl = null;
				for (VersionManifest.VersionEntry entry : manifest.versions) {
					if (entry.id.equals(mcVersion)) {
						versionUrl = entry.url;
						break;
					}
				}
				// A version missing from the manifest downloads nothing and raises no error at
				// this point.
				if (versionUrl != null) {
					DownloadUtil.downloadFile(versionUrl, clientJsonPath);
				}
			} catch (Exception e) {
				project.getLogger().warn("[Stem] Failed to download client.json during configuration: {}", e.getMessage());
				return;
			}
		}

		try {
			MinecraftVersionInfo versionInfo = GSON.fromJson(Files.readString(clientJsonPath), MinecraftVersionInfo.class);
			String osName = getOsName();
			// Any architecture name containing 64, like amd64 or aarch64, counts as 64-bit; all
			// others map to 32.
			String osArch = System.getProperty("os.arch").contains("64") ? "64" : "32";

			for (MinecraftVersionInfo.Library lib : versionInfo.libraries) {
				if (!isLibraryAllowed(lib, osName, osArch)) continue;
				// Only entries with a downloadable artifact count; libraries without one are
				// skipped entirely.
				if (lib.downloads == null || !lib.downloads.containsKey("artifact")) continue;

				MinecraftVersionInfo.Artifact artifact = lib.downloads.get("artifact");
				if (artifact.url == null || artifact.path == null) continue;

				Path jarFile = globalLibsDir.resolve(artifact.path);

				// An existing jar is kept when its SHA-1 matches or no checksum is given;
				// mismatching or unreadable files are deleted and fetched again.
				boolean needsDownload = true;
				if (Files.exists(jarFile)) {
					if (artifact.sha1 != null && !artifact.sha1.isEmpty()) {
						try {
							String actualSha1 = DownloadUtil.computeSha1(jarFile);
							if (artifact.sha1.equalsIgnoreCase(actualSha1)) {
								needsDownload = false;
							} else {
								Files.delete(jarFile);
							}
						} catch (Exception e) {
							Files.deleteIfExists(jarFile);
						}
					} else {
						needsDownload = false;
					}
				}

				if (needsDownload) {
					try {
						// A failed download logs a warning and skips the library, so it is never
						// added to stemLibraries.
						DownloadUtil.downloadFileWithSha1(artifact.url, jarFile, artifact.sha1);
					} catch (Exception e) {
						project.getLogger().warn("[Stem] Failed to download library {}: {}", lib.name, e.getMessage());
						continue;
					}
				}

				project.getDependencies().add("stemLibraries", project.files(jarFile.toFile()));
			}

			// merged.jar is added to compileOnly by path, with no check that it exists yet.
			Path mergedJar = cacheDir.resolve("merged").resolve("merged.jar");
			project.getDependencies().add("compileOnly", project.files(mergedJar.toFile()));
		} catch (Exception e) {
			project.getLogger().warn("[Stem] Failed to resolve libraries: {}", e.getMessage());
		}
	}

	/**
	 * Rules are applied in order and the last matching rule wins, so a later disallow overrides an
	 * earlier allow; a library with rules is allowed only where a rule allows it.
	 */
	private boolean isLibraryAllowed(MinecraftVersionInfo.Library lib, String osName, String osArch) {
		// No rules means the library applies on every platform.
		if (lib.rules == null || lib.rules.isEmpty()) return true;
		boolean allowed = false;
		for (MinecraftVersionInfo.Rule rule : lib.rules) {
			boolean ruleApplies = true;
			if (rule.os != null) {
				ruleApplies = matchesOs(rule.os, osName, osArch);
			}
			// Rules with a features condition never apply, whatever their os condition; e.g. rules
			// [allow, disallow os=osx] on osx leave allowed false, while on linux it stays true.
			if (rule.features != null) ruleApplies = false;
			if (ruleApplies) {
				allowed = "allow".equals(rule.action);
			}
		}
		return allowed;
	}

	private boolean matchesOs(MinecraftVersionInfo.OSCondition os, String osName, String osArch) {
		// Absent name or arch fields match any value; arch is compared with the 64 or 32 computed
		// in resolveLibraries.
		if (os.name != null && !os.name.equals(osName)) return false;
		if (os.arch != null && !os.arch.equals(osArch)) return false;
		return true;
	}

	private String getOsName() {
		// Matching is by substring on the lowercased name, and anything not matched as Windows or
		// macOS is treated as linux; e.g. Mac OS X gives osx.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) return "windows";
		if (os.contains("mac")) return "osx";
		return "linux";
	}

	/**
	 * Makes both run tasks depend on the project mod's archive task so its jar is built before
	 * launch; skipped without a projectMod block or with an empty task name.
	 */
	private void configureRunTaskDependencies(Project project, StemExtension ext,
											  TaskProvider<RunClientTask> runClient,
											  TaskProvider<RunServerTask> runServer) {
		StemExtension.ProjectMod projectMod = ext.getProjectMod();
		if (projectMod != null) {
			String archiveTask = projectMod.getArchiveTask();
			if (archiveTask != null && !archiveTask.isEmpty()) {
				runClient.configure(t -> t.dependsOn(archiveTask));
				runServer.configure(t -> t.dependsOn(archiveTask));
			}
		}
	}

	private void excludeRunFromJar(Project project) {
		project.getTasks().withType(Jar.class).configureEach(jar -> {
			jar.exclude("run/**");
		});
	}

	/**
	 * Seeds IntelliJ IDEA settings in the root .idea folder, writing misc.xml and gradle.xml only
	 * when absent so existing files are never overwritten; write failures are silently ignored.
	 */
	private void setupIdeaConfig(Project project, StemExtension ext) {
		Path ideaDir = project.getRootDir().toPath().resolve(".idea");
		try {
			Files.createDirectories(ideaDir);
		} catch (IOException e) {
			// Without the .idea folder no files can be written, so the method stops here.
			return;
		}

		Path miscXml = ideaDir.resolve("misc.xml");
		if (!Files.exists(miscXml)) {
			try {
				// Sets the project JDK and language level to 25.
				String content = """
					<?xml version="1.0" encoding="UTF-8"?>
					<project version="4">
					  <component name="ProjectRootManager" version="2" languageLevel="JDK_25" default="true" project-jdk-name="25" project-jdk-type="JavaSDK" />
					</project>
					""";
				Files.writeString(miscXml, content);
			} catch (IOException e) {
				// Ignore
			}
		}

		Path gradleXml = ideaDir.resolve("gradle.xml");
		if (!Files.exists(gradleXml)) {
			try {
				// Links the root project as a Gradle project run with Gradle JVM 25.
				String content = """
					<?xml version="1.0" encoding="UTF-8"?>
					<project version="4">
					  <component name="GradleSettings">
					    <option name="linkedExternalProjectsSettings">
					      <GradleProjectSettings>
					        <option name="externalProjectPath" value="$PROJECT_DIR$" />
					        <option name="gradleJvm" value="25" />
					        <option name="modules">
					          <set>
					            <option value="$PROJECT_DIR$" />
					          </set>
					        </option>
					      </GradleProjectSettings>
					    </option>
					  </component>
					</project>
					""";
				Files.writeString(gradleXml, content);
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
