/*
 * Part of the stand-in for Minecraft: the one class of the every-OS library jar (server.jar carries
 * a copy of its own). It prints the game's program arguments, working folder and the files in
 * ./mods, and writes the same lines to logs/latest.log, where the game keeps its log.
 */
package net.quaverel.stem.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class GameReport {

    private GameReport() {}

    public static void write(String side, String[] args) throws IOException {
        String[] mods = new File("mods").list();
        if (mods != null) Arrays.sort(mods);
        List<String> lines = List.of(
            "[" + side + "] args: " + String.join(" ", args),
            "[" + side + "] folder: " + Path.of("").toAbsolutePath(),
            "[" + side + "] mods: " + (mods == null ? "" : String.join(" ", mods)));
        lines.forEach(System.out::println);
        Files.createDirectories(Path.of("logs"));
        Files.write(Path.of("logs", "latest.log"), lines);
    }
}
