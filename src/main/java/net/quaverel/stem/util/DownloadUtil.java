/*
 * Fetches HTTP resources into memory through one shared client, then either returns the body as
 * UTF-8 text or writes it to a file, optionally after a SHA-1 check. Every public download goes
 * through download, which turns any non-2xx status into an IOException. File writes go through
 * write, so a failed request never reaches the destination. The hash is taken from the bytes in
 * memory before anything is written, which is how a mismatch can leave no file behind.
 */
package net.quaverel.stem.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class DownloadUtil {

    private DownloadUtil() {}

    /**
     * Redirects are followed, so a moved resource still yields its final body; every call shares
     * this one client.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    public static String downloadString(String url) throws IOException, InterruptedException {
        return new String(download(url), StandardCharsets.UTF_8);
    }

    /**
     * Creates the parent folders of dest and replaces any file already there.
     */
    public static void downloadFile(String url, Path dest) throws IOException, InterruptedException {
        write(dest, download(url));
    }

    /**
     * A null or empty sha1 is not checked; a mismatch throws and leaves no file at dest.
     */
    public static void downloadFileWithSha1(String url, Path dest, String sha1) throws IOException, InterruptedException {
        byte[] data = download(url);
        String actual = sha1(data);
        if (sha1 != null && !sha1.isEmpty() && !sha1.equalsIgnoreCase(actual)) {
            // This also removes a file left by an earlier download, so after a failure the caller
            // never finds old content at dest.
            Files.deleteIfExists(dest);
            throw new IOException("SHA-1 mismatch for " + url + ": expected " + sha1 + ", got " + actual);
        }
        write(dest, data);
    }

    /**
     * Lower-case hex, as the version files give their hashes.
     */
    public static String computeSha1(Path file) throws IOException {
        return sha1(Files.readAllBytes(file));
    }

    private static byte[] download(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(),
            HttpResponse.BodyHandlers.ofByteArray());
        // Integer division keeps only the status class: 204 / 100 = 2 passes, while 404 / 100 = 4
        // throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    private static void write(Path dest, byte[] data) throws IOException {
        // toAbsolutePath gives a bare file name such as "report.json" a parent folder; without it
        // getParent would be null.
        Files.createDirectories(dest.toAbsolutePath().getParent());
        Files.write(dest, data);
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-1.
            throw new IllegalStateException(e);
        }
    }
}
