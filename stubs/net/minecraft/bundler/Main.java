/*
 * Stand-in for the bundler at the root of Minecraft's server.jar, which is not rebuilt here: it
 * reports what it was started with and exits instead of starting the bundled server.
 */
package net.minecraft.bundler;

import java.io.IOException;

import net.quaverel.stem.stubs.GameReport;

public class Main {
    public static void main(String[] args) throws IOException {
        GameReport.write("server", args);
    }
}
