/*
 * Holds the settings from the build script's stem block: Gradle-managed string properties for
 * version, player, report file and mods directory, plus plain fields for external mods, one
 * project mod and an args transformer. Each externalMod block creates a new entry appended to the
 * list, while repeated projectMod blocks reconfigure the same instance. The plugin reads
 * everything back through the getters after the build script is evaluated.
 */
package net.quaverel.stem;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.provider.Property;

/**
 * Abstract so Gradle can generate the Property getters when it creates the extension.
 */
public abstract class StemExtension {
	public abstract Property<String> getMinecraftVersion();

	public void minecraftVersion(String version) {
		getMinecraftVersion().set(version);
	}

	public abstract Property<String> getOnlyInReportFile();

	public abstract Property<String> getPlayerName();

	public void playerName(String name) {
		getPlayerName().set(name);
	}

	public abstract Property<String> getPlayerUuid();

	public abstract Property<String> getModsDir();

	// === Config settings ===
	private final List<ExternalMod> externalMods = new ArrayList<>();
	/**
	 * Stays null until transformArgs is called; the plugin forwards it to run tasks only when
	 * non-null.
	 */
	private ArgsTransformer argsTransformer;

	public void transformArgs(ArgsTransformer transformer) {
		this.argsTransformer = transformer;
	}

	public ArgsTransformer getArgsTransformer() {
		return argsTransformer;
	}

	public void externalMod(Action<ExternalMod> action) {
		ExternalMod mod = new ExternalMod();
		// The action configures the entry before it is added, and an exception from it keeps the
		// entry out of the list.
		action.execute(mod);
		externalMods.add(mod);
	}

	public List<ExternalMod> getExternalMods() {
		return externalMods;
	}

	private ProjectMod projectMod;

	public void projectMod(Action<ProjectMod> action) {
		// Created lazily, so getProjectMod returns null until a projectMod block appears; later
		// blocks reuse this same instance.
		if (projectMod == null) {
			projectMod = new ProjectMod();
		}
		action.execute(projectMod);
	}

	public ProjectMod getProjectMod() {
		return projectMod;
	}

	public static class ExternalMod {
		/**
		 * Any Gradle dependency notation, handed as-is to the dependency handler when the plugin
		 * resolves external mods.
		 */
		private Object dependencyNotation;

		public void setDependency(Object dependencyNotation) {
			this.dependencyNotation = dependencyNotation;
		}

		public Object getDependency() {
			return dependencyNotation;
		}
	}

	public static class ProjectMod {
		/**
		 * Defaults to the standard jar task; a null or empty name makes the plugin skip wiring the
		 * project mod jar.
		 */
		private String archiveTaskName = "jar";

		public void setArchiveTask(String name) {
			this.archiveTaskName = name;
		}

		public String getArchiveTask() {
			return archiveTaskName;
		}
	}
}
