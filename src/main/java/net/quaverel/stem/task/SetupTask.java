/*
 * Prepares a local game development cache for the configured version as a Gradle task: it checks
 * the version against a minimum, looks up that version's metadata address in a downloaded
 * manifest, fetches client.json and the client and server jars, unpacks the bundled server jar,
 * merges client with server, and downloads the asset index and objects. setup runs every step in a
 * fixed order, because each step reads files the earlier ones wrote under a per-version cache
 * directory. Assets go to a directory shared across versions. Each step skips its work when its
 * output already exists or, for jars and assets, when the stored SHA-1 matches.
 */
package net.quaverel.stem.task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.inject.Inject;

import net.quaverel.stem.model.ArgumentDeserializer;
import net.quaverel.stem.model.AssetIndex;
import net.quaverel.stem.model.MinecraftVersionInfo;
import net.quaverel.stem.model.VersionManifest;
import net.quaverel.stem.util.DownloadUtil;
import net.quaverel.stem.util.JarUtil;
import net.quaverel.stem.util.MergeUtil;
import net.quaverel.stem.util.VersionUtil;

import org.gradle.api.DefaultTask;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Gradle never caches this task's results; each step's own existence and hash checks decide what
 * gets redone.
 */
@DisableCachingByDefault(because = "Stem tasks are not cacheable")
public abstract class SetupTask extends DefaultTask {

    private static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String MINIMUM_VERSION = "26.1-snapshot-1";

    /**
     * One parser serves the manifest, client.json and the asset index; ArgumentDeserializer is
     * registered for the MinecraftVersionInfo.Argument values found in client.json.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(MinecraftVersionInfo.Argument.class, new ArgumentDeserializer())
        .create();

    @Input
    public abstract Property<String> getMcVersion();

    @Input
    public abstract Property<String> getGradleUserHome();

    @Input
    public abstract Property<String> getProjectRootPath();

    /**
     * Path of the only-in report, relative to the project root; when it is unset or empty, no
     * report path is passed on.
     */
    @Optional
    @Input
    public abstract Property<String> getOnlyInReportFile();

    @Inject
    public SetupTask() {
        setGroup("stem");
        setDescription("Initializes Minecraft development environment");
    }

    @TaskAction
    public void setup() throws Exception {
        // Validate version
        String mcVersion = getMcVersion().get();
        if (mcVersion.isEmpty()) {
            throw new IllegalStateException("minecraftVersion must be set in build.gradle");
        }
        // A negative result means mcVersion sorts before the minimum, so older versions are
        // rejected before any network or disk work.
        if (VersionUtil.compareVersions(mcVersion, MINIMUM_VERSION) < 0) {
            throw new IllegalStateException("Minecraft version must be at least " + MINIMUM_VERSION + ", got " + mcVersion);
        }

        // Per-version files live under <gradleUserHome>/caches/stem_mcdev/<mcVersion>, while
        // assets use a sibling "assets" directory that every version shares.
        Path cacheDir = Path.of(getGradleUserHome().get(), "caches", "stem_mcdev", mcVersion);
        Files.createDirectories(cacheDir);

        Path assetsCacheDir = Path.of(getGradleUserHome().get(), "caches", "stem_mcdev", "assets");
        Files.createDirectories(assetsCacheDir);

        getLogger().lifecycle("[Stem] Setting up Minecraft {}", mcVersion);

        // Fetch version manifest & find version URL
        String versionUrl = resolveVersionUrl(mcVersion);

        // Download client.json
        Path clientJsonPath = cacheDir.resolve("client.json");
        downloadClientJson(versionUrl, clientJsonPath);

        // Parse version info
        MinecraftVersionInfo versionInfo = GSON.fromJson(
            Files.readString(clientJsonPath), MinecraftVersionInfo.class);

        // Download jars
        Path clientJarPath = cacheDir.resolve("client.jar");
        Path serverJarPath = cacheDir.resolve("server.jar");
        // The jars are checked against the SHA-1 values in client.json, so this step must follow
        // parsing.
        downloadJars(versionInfo, clientJarPath, serverJarPath);

        // Extract server internal jars
        Path extractedServerDir = cacheDir.resolve("server-extracted");
        extractServerJar(serverJarPath, extractedServerDir);

        // Merge client & server (with "only in" report)
        Path mergedDir = cacheDir.resolve("merged");
        // Stays null when no report file is configured, so mergeClientAndServer never treats a
        // report as needed.
        Path onlyInReport = null;
        String reportFile = getOnlyInReportFile().getOrElse("");
        if (!reportFile.isEmpty()) {
            onlyInReport = Path.of(getProjectRootPath().get()).resolve(reportFile);
        }
        // server.jar is a bundler, so the client is compared with the server's own jar that
        // extractServerJar unpacked from META-INF/versions/.
        Path serverOwnJar = extractedServerDir.resolve("versions").resolve(mcVersion)
            .resolve("server-" + mcVersion + ".jar");
        mergeClientAndServer(clientJarPath, serverOwnJar, mergedDir, onlyInReport);

        // Download assets
        downloadAssets(versionInfo, assetsCacheDir);

        getLogger().lifecycle("[Stem] Setup complete for Minecraft {}", mcVersion);
    }

    /**
     * The manifest is downloaded on every run, even when everything else is cached; the
     * stem.manifestUrl system property overrides the default address. Returns the URL of the first
     * entry whose id equals mcVersion exactly, and throws otherwise.
     */
    private String resolveVersionUrl(String mcVersion) throws IOException, InterruptedException {
        String manifestJson = DownloadUtil.downloadString(System.getProperty("stem.manifestUrl", MANIFEST_URL));
        VersionManifest manifest = GSON.fromJson(manifestJson, VersionManifest.class);

        for (VersionManifest.VersionEntry entry : manifest.versions) {
            if (entry.id.equals(mcVersion)) {
                return entry.url;
            }
        }

        throw new IllegalStateException("Minecraft version " + mcVersion + " not found in version manifest");
    }

    private void downloadClientJson(String versionUrl, Path dest) throws IOException, InterruptedException {
        // An existing client.json is reused as-is, without checking its content.
        if (Files.exists(dest)) return;
        DownloadUtil.downloadFile(versionUrl, dest);
        getLogger().lifecycle("[Stem] Downloaded client.json");
    }

    private void downloadJars(MinecraftVersionInfo info, Path clientJar, Path serverJar) throws IOException, InterruptedException {
        MinecraftVersionInfo.DownloadInfo clientDownload = info.downloads.get("client");
        if (clientDownload != null) {
            // Downloads again when the jar is missing or its local SHA-1 differs from the one in
            // client.json; a version with no "client" entry is skipped without a message.
            if (!Files.exists(clientJar) || !DownloadUtil.computeSha1(clientJar).equals(clientDownload.sha1)) {
                DownloadUtil.downloadFileWithSha1(clientDownload.url, clientJar, clientDownload.sha1);
                getLogger().lifecycle("[Stem] Downloaded client.jar");
            }
        }

        MinecraftVersionInfo.DownloadInfo serverDownload = info.downloads.get("server");
        if (serverDownload != null) {
            if (!Files.exists(serverJar) || !DownloadUtil.computeSha1(serverJar).equals(serverDownload.sha1)) {
                DownloadUtil.downloadFileWithSha1(serverDownload.url, serverJar, serverDownload.sha1);
                getLogger().lifecycle("[Stem] Downloaded server.jar");
            }
        }
    }

    private void extractServerJar(Path serverJar, Path destDir) throws IOException {
        // Any entry in destDir counts as a finished extraction; a missing or empty directory
        // triggers JarUtil.extractServerJar.
        if (Files.exists(destDir) && Files.isDirectory(destDir)) {
            try (Stream<Path> entries = Files.list(destDir)) {
                if (entries.findAny().isPresent()) return; // already extracted
            }
        }
        JarUtil.extractServerJar(serverJar, destDir);
    }

    private void mergeClientAndServer(Path clientJar, Path serverJar, Path mergedDir,
                                       Path onlyInReport) throws IOException {
        // If merged.jar exists and no report is wanted, or the report already exists, nothing
        // happens. If merged.jar exists and the report is missing, only the report is generated.
        // If merged.jar is absent, a full merge runs and receives the report path, which may be
        // null.
        Path mergedJar = mergedDir.resolve("merged.jar");
        boolean mergedExists = Files.exists(mergedJar);
        boolean reportNeeded = (onlyInReport != null) && !Files.exists(onlyInReport);

        if (mergedExists && !reportNeeded) return;

        if (mergedExists && reportNeeded) {
            getLogger().lifecycle("[Stem] merged.jar exists, generating only-in report only");
            MergeUtil.generateOnlyInReport(clientJar, serverJar, onlyInReport);
        } else {
            MergeUtil.mergeClientAndServer(clientJar, serverJar, mergedDir, onlyInReport);
        }
    }

    private void downloadAssets(MinecraftVersionInfo info, Path assetsRootDir) throws IOException, InterruptedException {
        Path indexesDir = assetsRootDir.resolve("indexes");
        Path objectsDir = assetsRootDir.resolve("objects");

        // Download asset index
        String assetVersion = info.assets != null ? info.assets : info.assetIndex.id;
        Path assetIndexFile = indexesDir.resolve(assetVersion + ".json");

        // The index is fetched with SHA-1 verification only when it is absent; an existing index
        // file is parsed without a check.
        if (!Files.exists(assetIndexFile)) {
            Files.createDirectories(indexesDir);
            DownloadUtil.downloadFileWithSha1(info.assetIndex.url, assetIndexFile, info.assetIndex.sha1);
        }

        AssetIndex assetIndex = GSON.fromJson(Files.readString(assetIndexFile), AssetIndex.class);

        // Download assets in parallel
        List<java.util.Map.Entry<String, AssetIndex.AssetEntry>> entries =
            new ArrayList<>(assetIndex.objects.entrySet());

        Set<String> errors = ConcurrentHashMap.newKeySet();
        // Twice the processor count, capped at 16: 4 processors give 8 threads, and 12 give 16.
        int threads = Math.min(16, Runtime.getRuntime().availableProcessors() * 2);
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (java.util.Map.Entry<String, AssetIndex.AssetEntry> entry : entries) {
            executor.submit(() -> {
                try {
                    String hash = entry.getValue().hash;
                    // Objects are named by their hash and grouped under a folder named after its
                    // first two characters, so a hash "ab12…" lands in objects/ab/ab12….
                    String subDir = hash.substring(0, 2);
                    Path assetFile = objectsDir.resolve(subDir).resolve(hash);

                    // A cached file is kept only if its SHA-1 equals the hash it is named after;
                    // otherwise it is fetched again.
                    if (Files.exists(assetFile) && DownloadUtil.computeSha1(assetFile).equals(hash)) {
                        return; // already cached
                    }

                    // stem.resourcesUrl overrides the base address, and it must end with "/"
                    // because subDir is appended directly.
                    String assetUrl = System.getProperty("stem.resourcesUrl", "https://resources.download.minecraft.net/")
                        + subDir + "/" + hash;
                    Files.createDirectories(assetFile.getParent());
                    downloadWithRetry(assetUrl, assetFile);
                    getLogger().lifecycle("[Stem] Downloaded asset {}", entry.getKey());
                } catch (Exception e) {
                    // Failures are collected rather than thrown, so one bad asset doesn't stop the
                    // others and the task still succeeds; they surface only as warnings below.
                    errors.add(entry.getKey() + ": " + e.getMessage());
                }
            });
        }

        // shutdown accepts no new tasks but lets queued downloads finish; awaitTermination waits
        // up to 30 minutes, and on timeout the task only logs a warning.
        executor.shutdown();
        boolean completed = executor.awaitTermination(30, TimeUnit.MINUTES);
        if (!completed) {
            getLogger().warn("[Stem] Asset download timed out after 30 minutes");
        }

        if (!errors.isEmpty()) {
            getLogger().warn("[Stem] {} assets failed to download", errors.size());
            for (String err : errors) {
                getLogger().warn("[Stem]   {}", err);
            }
        }
    }

    /**
     * Tries up to three times, sleeping 500 ms after the first failure and 1000 ms after the
     * second, then rethrows the last IOException. An InterruptedException is not retried.
     */
    private void downloadWithRetry(String url, Path dest) throws IOException, InterruptedException {
        IOException lastException = null;
        for (int i = 0; i < 3; i++) {
            try {
                DownloadUtil.downloadFile(url, dest);
                return;
            } catch (IOException e) {
                lastException = e;
                if (i < 2) {
                    Thread.sleep(500L * (i + 1));
                }
            }
        }
        throw lastException;
    }
}
