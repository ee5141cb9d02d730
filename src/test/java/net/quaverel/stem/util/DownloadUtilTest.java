/*
 * Checks that both failure paths of DownloadUtil throw IOException and leave no file at the
 * destination, using the manifest URL served by the local download server.
 */
package net.quaverel.stem.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.quaverel.stem.stubs.MinecraftDownloadServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadUtilTest {

    @Test
    void aSha1MismatchOrAnErrorStatusFailsAndLeavesNoFile(@TempDir Path dir) throws IOException {
        try (MinecraftDownloadServer downloadHosts = new MinecraftDownloadServer()) {
            downloadHosts.useForPlugin();
            String url = System.getProperty("stem.manifestUrl");
            Path dest = dir.resolve("manifest/manifest.json");

            assertThrows(IOException.class, () -> DownloadUtil.downloadFileWithSha1(url, dest, "0".repeat(40)));
            assertFalse(Files.exists(dest));
            // The ".missing" suffix gives a URL expected to return an error status, so write never
            // runs.
            assertThrows(IOException.class, () -> DownloadUtil.downloadFile(url + ".missing", dest));
            assertFalse(Files.exists(dest));
        }
    }
}
