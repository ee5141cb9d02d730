/*
 * Stand-in for Minecraft's download hosts, which cannot be reached here: an HTTP server on
 * 127.0.0.1 at a free port serving the version manifest, the version JSON of 26.1, client.jar,
 * server.jar, the library jars, the asset index and the asset objects. All of it is made when the
 * server starts, and every SHA-1 and size is computed from the bytes served. The jars carry the
 * stand-in game (net.minecraft.client.main.Main, net.minecraft.bundler.Main, GameReport) and a few
 * generated classes that give the merge work: World exists on both sides with one-sided members,
 * Screen only in the client and Console only in the bundled server jar.
 */
package net.quaverel.stem.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class MinecraftDownloadServer implements AutoCloseable {

    public static final String VERSION = "26.1";
    public static final String LIBRARY_PATH = "net/quaverel/stubs/report/1.0/report-1.0.jar";
    public static final String OSX_LIBRARY_PATH = "net/quaverel/stubs/osx-only/1.0/osx-only-1.0.jar";

    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;
    private final String base;

    public MinecraftDownloadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The real download hosts are reached over HTTPS, while this stub serves plain HTTP on the
        // loopback address only.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        makeContent();
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Points the plugin at this server through the system properties it reads.
     */
    public void useForPlugin() {
        System.setProperty("stem.manifestUrl", base + "/mc/game/version_manifest_v2.json");
        System.setProperty("stem.resourcesUrl", base + "/resources/");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void makeContent() throws IOException {
        byte[] library = jar("net/quaverel/stem/stubs/GameReport.class", classBytes(GameReport.class));
        byte[] serverOwnJar = jar(
            "net/minecraft/world/World.class", generatedClass("net/minecraft/world/World",
                new String[]{"time", "saveInterval"}, new String[]{"tick", "save"}),
            "net/minecraft/server/Console.class", generatedClass("net/minecraft/server/Console",
                new String[]{}, new String[]{"readCommand"}));
        byte[] client = jar(
            "net/minecraft/client/main/Main.class", classBytes(net.minecraft.client.main.Main.class),
            "net/minecraft/world/World.class", generatedClass("net/minecraft/world/World",
                new String[]{"time", "renderDistance"}, new String[]{"tick", "render"}),
            "net/minecraft/client/Screen.class", generatedClass("net/minecraft/client/Screen",
                new String[]{}, new String[]{"draw"}));
        String serverJarName = VERSION + "/server-" + VERSION + ".jar";
        byte[] server = jar(
            "net/minecraft/bundler/Main.class", classBytes(net.minecraft.bundler.Main.class),
            "net/quaverel/stem/stubs/GameReport.class", classBytes(GameReport.class),
            "META-INF/versions.list",
            (sha1(serverOwnJar) + "\t" + VERSION + "\t" + serverJarName).getBytes(StandardCharsets.UTF_8),
            "META-INF/versions/" + serverJarName, serverOwnJar,
            "META-INF/libraries/" + LIBRARY_PATH, library);

        StringJoiner objects = new StringJoiner(",\n");
        String[][] assets = {{"minecraft/lang/en_us.json", "{\"menu.play\": \"Play\"}"},
            {"minecraft/sounds.json", "{}"}, {"pack.mcmeta", "{\"pack\": {\"pack_format\": 1}}"}};
        for (String[] asset : assets) {
            byte[] data = asset[1].getBytes(StandardCharsets.UTF_8);
            String hash = sha1(data);
            files.put("/resources/" + hash.substring(0, 2) + "/" + hash, data);
            objects.add("\"" + asset[0] + "\": {\"hash\": \"" + hash + "\", \"size\": " + data.length + "}");
        }
        String assetIndex = "{\"objects\": {\n" + objects + "\n}}";

        String versionJson = """
            {
              "id": "%1$s",
              "type": "release",
              "mainClass": "net.minecraft.client.main.Main",
              "assets": "%1$s",
              "assetIndex": {"id": "%1$s", %2$s},
              "downloads": {"client": {%3$s}, "server": {%4$s}},
              "libraries": [
                {"name": "net.quaverel.stubs:report:1.0",
                 "downloads": {"artifact": {"path": "%5$s", %6$s}}},
                {"name": "net.quaverel.stubs:osx-only:1.0", "rules": [{"action": "allow", "os": {"name": "osx"}}],
                 "downloads": {"artifact": {"path": "%7$s", %8$s}}},
                {"name": "net.quaverel.stubs:natives:1.0", "natives": {"linux": "natives-linux"}}
              ],
              "arguments": {
                "game": ["--username", "${auth_player_name}", "--version", "${version_name}",
                  "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                  "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                  "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                  "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                  {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"}],
                "jvm": [{"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["-XstartOnFirstThread"]},
                  "-Djava.library.path=${natives_directory}", "-cp", "${classpath}"]
              }
            }
            """.formatted(VERSION,
            serve("/assets/indexes/" + VERSION + ".json", assetIndex.getBytes(StandardCharsets.UTF_8)),
            serve("/client.jar", client), serve("/server.jar", server),
            LIBRARY_PATH, serve("/libraries/" + LIBRARY_PATH, library),
            OSX_LIBRARY_PATH, serve("/libraries/" + OSX_LIBRARY_PATH, jar("osx.txt", new byte[]{1})));
        serve("/v1/packages/" + VERSION + ".json", versionJson.getBytes(StandardCharsets.UTF_8));

        // The real version_manifest_v2.json also gives the latest snapshot and, per version,
        // members such as sha1, time and releaseTime; this stub's manifest carries only the latest
        // release and each version's id, type and url.
        String manifest = "{\"latest\": {\"release\": \"" + VERSION + "\"}, \"versions\": [{\"id\": \"" + VERSION
            + "\", \"type\": \"release\", \"url\": \"" + base + "/v1/packages/" + VERSION + ".json\"}]}";
        files.put("/mc/game/version_manifest_v2.json", manifest.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves data at path and returns the JSON members that describe that download.
     */
    private String serve(String path, byte[] data) {
        files.put(path, data);
        return "\"sha1\": \"" + sha1(data) + "\", \"size\": " + data.length + ", \"url\": \"" + base + path + "\"";
    }

    /**
     * A public class with public int fields and empty void methods of the given names.
     */
    private static byte[] generatedClass(String name, String[] fields, String[] methods) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        for (String field : fields) {
            writer.visitField(Opcodes.ACC_PUBLIC, field, "I", null, null).visitEnd();
        }
        for (String method : methods) {
            MethodVisitor visitor = writer.visitMethod(Opcodes.ACC_PUBLIC, method, "()V", null, null);
            visitor.visitCode();
            visitor.visitInsn(Opcodes.RETURN);
            visitor.visitMaxs(0, 0);
            visitor.visitEnd();
        }
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * A jar of the given entries, passed as name and bytes in turn.
     */
    private static byte[] jar(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
