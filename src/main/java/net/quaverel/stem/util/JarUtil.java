package net.quaverel.stem.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class JarUtil {

    private JarUtil() {}

    /**
     * Unpacks every file entry of the jar into dir, keeping its path.
     */
    public static void extractJar(Path jar, Path dir) throws IOException {
        extract(jar, dir, name -> name);
    }

    /**
     * server.jar is a bundler: the server's own jar lies under META-INF/versions/ and its
     * libraries under META-INF/libraries/. Those jars are unpacked into dir with their paths below
     * META-INF/, for example dir/versions/26.1/server-26.1.jar; nothing else is.
     */
    public static void extractServerJar(Path serverJar, Path dir) throws IOException {
        extract(serverJar, dir, name ->
            (name.startsWith("META-INF/versions/") || name.startsWith("META-INF/libraries/")) && name.endsWith(".jar")
                ? name.substring("META-INF/".length()) : null);
    }

    /**
     * Packs every file under dir as an entry named by its '/' separated path relative to dir.
     */
    public static void createJarFromDir(Path dir, Path jar) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(jar.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Writes each file entry to the path that target gives for its name; a null target skips it.
     */
    private static void extract(Path jar, Path dir, UnaryOperator<String> target) throws IOException {
        try (InputStream in = Files.newInputStream(jar); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.isDirectory() ? null : target.apply(entry.getName());
                if (name == null) continue;
                Path dest = dir.resolve(name);
                Files.createDirectories(dest.getParent());
                Files.copy(zip, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
