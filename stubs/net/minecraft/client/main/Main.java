/*
 * Stand-in for Minecraft's client, which is not rebuilt here: client.jar carries this main class,
 * which reports what it was started with and exits. It needs the every-OS library, so a client
 * started without the libraries fails.
 */
package net.minecraft.client.main;

import java.io.IOException;

import net.quaverel.stem.stubs.GameReport;

public class Main {
    public static void main(String[] args) throws IOException {
        GameReport.write("client", args);
    }
}
