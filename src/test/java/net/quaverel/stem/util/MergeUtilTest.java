/*
 * Builds a client jar and a server jar from class files generated with ASM plus some META-INF
 * files, then merges them. It checks which META-INF entries reach merged.jar and how the OnlyIn
 * report writes names containing a backslash or a quote. It then writes the report alone through
 * generateOnlyInReport to a bare file name and expects the same text the merge wrote.
 */
package net.quaverel.stem.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class MergeUtilTest {

    @TempDir
    Path dir;

    @Test
    void signatureFilesAreLeftOutAndTheReportEscapesNames() throws IOException {
        // Shared exists on both sides, but only the client's copy has the method, so the method
        // becomes one-sided; Quote"d exists only on the client.
        writeClass("client", "Shared", "back\\slash");
        writeClass("client", "Quote\"d");
        writeClass("server", "Shared");
        Files.writeString(dir.resolve("client/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\n");
        Files.writeString(dir.resolve("client/META-INF/CERT.SF"), "signature");
        Files.createDirectories(dir.resolve("server/META-INF"));
        Files.writeString(dir.resolve("server/META-INF/server.rsa"), "signature");
        JarUtil.createJarFromDir(dir.resolve("client"), dir.resolve("client.jar"));
        JarUtil.createJarFromDir(dir.resolve("server"), dir.resolve("server.jar"));

        MergeUtil.mergeClientAndServer(dir.resolve("client.jar"), dir.resolve("server.jar"), dir.resolve("merged"),
            dir.resolve("report.json"));

        try (JarFile merged = new JarFile(dir.resolve("merged/merged.jar").toFile())) {
            assertNotNull(merged.getEntry("META-INF/MANIFEST.MF"));
            assertNull(merged.getEntry("META-INF/CERT.SF"));
            assertNull(merged.getEntry("META-INF/server.rsa"));
        }
        Set<String> elementNames = new HashSet<>();
        for (JsonElement entry : JsonParser.parseString(Files.readString(dir.resolve("report.json"))).getAsJsonArray()) {
            elementNames.add(entry.getAsJsonObject().get("elementName").getAsString());
        }
        // Gson can parse the report only if the backslash and the quote were escaped; the method's
        // name carries its descriptor "()V".
        assertEquals(Set.of("back\\slash()V", "Quote\"d"), elementNames);

        // A path with no parent folder, placed in the working folder. The time keeps it from
        // meeting an existing file, and the finally block removes it.
        Path bareName = Path.of("only-in-report-" + System.nanoTime() + ".json");
        try {
            MergeUtil.generateOnlyInReport(dir.resolve("client.jar"), dir.resolve("server.jar"), bareName);
            assertEquals(Files.readString(dir.resolve("report.json")), Files.readString(bareName));
        } finally {
            Files.deleteIfExists(bareName);
        }
    }

    private void writeClass(String side, String name, String... methods) throws IOException {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        for (String method : methods) {
            MethodVisitor visitor = writer.visitMethod(Opcodes.ACC_PUBLIC, method, "()V", null, null);
            visitor.visitCode();
            visitor.visitInsn(Opcodes.RETURN);
            // COMPUTE_MAXS makes ClassWriter compute the stack and local sizes, so the zeros
            // passed here are ignored.
            visitor.visitMaxs(0, 0);
        }
        // Each side gets a META-INF folder, so the manifest and signature files can be written
        // into it.
        Files.createDirectories(dir.resolve(side).resolve("META-INF"));
        Files.write(dir.resolve(side).resolve(name + ".class"), writer.toByteArray());
    }
}
