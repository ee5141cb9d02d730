/*
 * Compares a client jar and a server jar class by class, either to only report which classes,
 * methods and fields exist on one side, or to build a merged jar in which those one-sided elements
 * carry an @OnlyIn annotation. Both public entry points work on temporary directories filled by
 * JarUtil.extractJar and keyed by relative class-file paths, and they remove those directories in
 * a finally block whatever the outcome. Each one-sided element found becomes an OnlyInRecord in
 * one shared list, in the order the classes are visited. That list can then be written as a JSON
 * array report.
 */
package net.quaverel.stem.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quaverel.stem.annotation.Dist;
import net.quaverel.stem.annotation.OnlyIn;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class MergeUtil {

    private MergeUtil() {
    }

    /**
     * Produces the same records as mergeClientAndServer but writes no classes and adds no
     * annotations; the jars are only read.
     */
    public static void generateOnlyInReport(Path clientJarPath, Path serverJarPath, Path onlyInReportFile)
            throws IOException {
        // Each call gets fresh uniquely named temp dirs, so concurrent calls do not share
        // extracted files.
        Path clientExtractDir = Files.createTempDirectory("stem-client-");
        Path serverExtractDir = Files.createTempDirectory("stem-server-");

        try {
            JarUtil.extractJar(clientJarPath, clientExtractDir);
            JarUtil.extractJar(serverJarPath, serverExtractDir);

            Set<String> clientClasses = collectClassNames(clientExtractDir);
            Set<String> serverClasses = collectClassNames(serverExtractDir);

            List<OnlyInRecord> onlyInRecords = new ArrayList<>();

            // Client classes come first in walk order, then server-only ones, which fixes the
            // order of records in the report.
            Set<String> allClasses = new LinkedHashSet<>();
            allClasses.addAll(clientClasses);
            allClasses.addAll(serverClasses);

            for (String className : allClasses) {
                boolean inClient = clientClasses.contains(className);
                boolean inServer = serverClasses.contains(className);
                // Class names are relative paths such as "a/b/C.class", so resolving them against
                // each extract dir gives the file on that side; the path for a side that lacks the
                // class is computed but never opened.
                Path clientClassFile = clientExtractDir.resolve(className);
                Path serverClassFile = serverExtractDir.resolve(className);

                // Shared classes are compared member by member; a class on one side only yields a
                // single CLASS record and its members are not listed separately.
                if (inClient && inServer) {
                    collectMethodAndFieldRecords(clientClassFile, serverClassFile, onlyInRecords);
                } else if (inClient) {
                    collectClassOnlyInRecord(clientClassFile, Dist.CLIENT, onlyInRecords);
                } else {
                    collectClassOnlyInRecord(serverClassFile, Dist.SERVER, onlyInRecords);
                }
            }

            // With no differences no report file is written, so any file already at that path
            // stays unchanged.
            if (!onlyInRecords.isEmpty()) {
                writeOnlyInReport(onlyInReportFile, onlyInRecords);
            }
        } finally {
            // Runs even when extraction or parsing throws, so temp dirs are removed on failure
            // too.
            deleteRecursively(clientExtractDir);
            deleteRecursively(serverExtractDir);
        }
    }

    /**
     * Writes every class, merged or annotated, into a third temp dir, adds the non-class
     * resources, then packs that dir into mergedOutputDir/merged.jar; onlyInReportFile may be null
     * to skip the report.
     */
    public static void mergeClientAndServer(Path clientJarPath, Path serverJarPath, Path mergedOutputDir,
                                            Path onlyInReportFile) throws IOException {
        Path clientExtractDir = Files.createTempDirectory("stem-client-");
        Path serverExtractDir = Files.createTempDirectory("stem-server-");
        Path mergedClassesDir = Files.createTempDirectory("stem-merged-");

        try {
            JarUtil.extractJar(clientJarPath, clientExtractDir);
            JarUtil.extractJar(serverJarPath, serverExtractDir);

            Set<String> clientClasses = collectClassNames(clientExtractDir);
            Set<String> serverClasses = collectClassNames(serverExtractDir);

            List<OnlyInRecord> onlyInRecords = new ArrayList<>();

            // Process all classes
            Set<String> allClasses = new LinkedHashSet<>();
            allClasses.addAll(clientClasses);
            allClasses.addAll(serverClasses);

            for (String className : allClasses) {
                boolean inClient = clientClasses.contains(className);
                boolean inServer = serverClasses.contains(className);
                Path clientClassFile = clientExtractDir.resolve(className);
                Path serverClassFile = serverExtractDir.resolve(className);
                Path mergedClassFile = mergedClassesDir.resolve(className);

                // The relative name may include package folders that do not yet exist in the
                // merged dir.
                Files.createDirectories(mergedClassFile.getParent());

                if (inClient && inServer) {
                    mergeClassFiles(clientClassFile, serverClassFile, mergedClassFile, onlyInRecords);
                } else if (inClient) {
                    addOnlyInAnnotation(clientClassFile, mergedClassFile, Dist.CLIENT, onlyInRecords);
                } else {
                    addOnlyInAnnotation(serverClassFile, mergedClassFile, Dist.SERVER, onlyInRecords);
                }
            }

            // Runs after all classes are written; it skips .class files, so it only adds resources
            // and never overwrites a merged class.
            copyNonClassFiles(clientExtractDir, mergedClassesDir, serverExtractDir);

            // Write ONLYIN report
            if (onlyInReportFile != null && !onlyInRecords.isEmpty()) {
                writeOnlyInReport(onlyInReportFile, onlyInRecords);
            }

            // Create merged JAR
            Files.createDirectories(mergedOutputDir);
            // The output name is fixed, so a later run writes to the same path in that dir.
            Path mergedJar = mergedOutputDir.resolve("merged.jar");
            JarUtil.createJarFromDir(mergedClassesDir, mergedJar);

        } finally {
            deleteRecursively(clientExtractDir);
            deleteRecursively(serverExtractDir);
            deleteRecursively(mergedClassesDir);
        }
    }

    /**
     * Returns slash-separated paths relative to dir for every .class file, in walk order.
     */
    private static Set<String> collectClassNames(Path dir) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // On Windows the relative path uses backslashes, e.g. "a\b\C.class" becomes
                // "a/b/C.class", so both sides produce matching keys.
                String name = dir.relativize(file).toString().replace('\\', '/');
                // module-info.class is kept out of both sets; the resource copy also skips .class
                // files, so it never reaches the merged jar.
                if (name.endsWith(".class") && !name.equals("module-info.class")) {
                    names.add(name);
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return names;
    }

    /**
     * The merged class is the client ClassNode with server-only methods and fields appended, so
     * class-level data such as access flags, superclass and interfaces come from the client copy
     * only.
     */
    private static void mergeClassFiles(Path clientFile, Path serverFile, Path outputFile,
                                        List<OnlyInRecord> records) throws IOException {
        try (InputStream cIn = Files.newInputStream(clientFile);
             InputStream sIn = Files.newInputStream(serverFile)) {

            ClassNode clientNode = new ClassNode();
            ClassNode serverNode = new ClassNode();

            // Stack map frames are read expanded and written back as read; the writer below
            // recomputes only max stack and locals.
            new ClassReader(cIn).accept(clientNode, ClassReader.EXPAND_FRAMES);
            new ClassReader(sIn).accept(serverNode, ClassReader.EXPAND_FRAMES);

            // Build client method map
            Map<String, MethodNode> clientMethods = new HashMap<>();
            for (MethodNode mn : clientNode.methods) {
                // Keys join name and descriptor, e.g. "tick" with "()V" gives "tick()V", so
                // overloads count as distinct members and a changed signature counts as one-sided
                // on both sides.
                clientMethods.put(mn.name + mn.desc, mn);
            }

            // Build server method map
            Map<String, MethodNode> serverMethods = new HashMap<>();
            for (MethodNode mn : serverNode.methods) {
                serverMethods.put(mn.name + mn.desc, mn);
            }

            // Fields
            Map<String, FieldNode> clientFields = new HashMap<>();
            for (FieldNode fn : clientNode.fields) {
                clientFields.put(fn.name + fn.desc, fn);
            }

            Map<String, FieldNode> serverFields = new HashMap<>();
            for (FieldNode fn : serverNode.fields) {
                serverFields.put(fn.name + fn.desc, fn);
            }

            // Record client-only methods
            for (MethodNode mn : clientNode.methods) {
                if (!serverMethods.containsKey(mn.name + mn.desc)) {
                    // Client-only methods are already in clientNode, so they only need the
                    // annotation and a record.
                    addOnlyInAnnotationToMethod(mn, Dist.CLIENT);
                    records.add(new OnlyInRecord(clientNode.name, "METHOD", mn.name + mn.desc, "CLIENT"));
                }
            }

            // Record server-only methods and carry them into the merged class
            for (MethodNode mn : serverNode.methods) {
                if (!clientMethods.containsKey(mn.name + mn.desc)) {
                    addOnlyInAnnotationToMethod(mn, Dist.SERVER);
                    // The server MethodNode itself is added to the client class, bringing its
                    // instructions with it.
                    clientNode.methods.add(mn);
                    records.add(new OnlyInRecord(serverNode.name, "METHOD", mn.name + mn.desc, "SERVER"));
                }
            }

            // Record client-only fields
            for (FieldNode fn : clientNode.fields) {
                if (!serverFields.containsKey(fn.name + fn.desc)) {
                    addOnlyInAnnotationToField(fn, Dist.CLIENT);
                    records.add(new OnlyInRecord(clientNode.name, "FIELD", fn.name + fn.desc, "CLIENT"));
                }
            }

            // Record server-only fields and carry them into the merged class
            for (FieldNode fn : serverNode.fields) {
                if (!clientFields.containsKey(fn.name + fn.desc)) {
                    addOnlyInAnnotationToField(fn, Dist.SERVER);
                    clientNode.fields.add(fn);
                    records.add(new OnlyInRecord(serverNode.name, "FIELD", fn.name + fn.desc, "SERVER"));
                }
            }

            // COMPUTE_MAXS makes ASM recompute max stack and max locals for every method,
            // including the server methods appended above.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            clientNode.accept(cw);
            Files.createDirectories(outputFile.getParent());
            Files.write(outputFile, cw.toByteArray());
        }
    }

    private static void addOnlyInAnnotation(Path sourceFile, Path outputFile, Dist dist,
                                            List<OnlyInRecord> records) throws IOException {
        try (InputStream in = Files.newInputStream(sourceFile)) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);

            addOnlyInAnnotationToClass(node, dist);

            records.add(new OnlyInRecord(node.name, "CLASS", node.name, dist.name()));

            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(cw);
            Files.createDirectories(outputFile.getParent());
            Files.write(outputFile, cw.toByteArray());
        }
    }

    /**
     * Report-only counterpart of addOnlyInAnnotation; the class is parsed just to read its
     * internal name for the record.
     */
    private static void collectClassOnlyInRecord(Path sourceFile, Dist dist, List<OnlyInRecord> records)
            throws IOException {
        try (InputStream in = Files.newInputStream(sourceFile)) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.EXPAND_FRAMES);
            records.add(new OnlyInRecord(node.name, "CLASS", node.name, dist.name()));
        }
    }

    /**
     * Emits the same METHOD and FIELD records, in the same order, as mergeClassFiles: client-only
     * methods, server-only methods, client-only fields, server-only fields, all compared by name
     * plus descriptor.
     */
    private static void collectMethodAndFieldRecords(Path clientFile, Path serverFile,
                                                     List<OnlyInRecord> records) throws IOException {
        try (InputStream cIn = Files.newInputStream(clientFile);
             InputStream sIn = Files.newInputStream(serverFile)) {

            ClassNode clientNode = new ClassNode();
            ClassNode serverNode = new ClassNode();

            new ClassReader(cIn).accept(clientNode, ClassReader.EXPAND_FRAMES);
            new ClassReader(sIn).accept(serverNode, ClassReader.EXPAND_FRAMES);

            Map<String, MethodNode> serverMethods = new HashMap<>();
            for (MethodNode mn : serverNode.methods) {
                serverMethods.put(mn.name + mn.desc, mn);
            }

            for (MethodNode mn : clientNode.methods) {
                if (!serverMethods.containsKey(mn.name + mn.desc)) {
                    records.add(new OnlyInRecord(clientNode.name, "METHOD", mn.name + mn.desc, "CLIENT"));
                }
            }

            Map<String, MethodNode> clientMethods = new HashMap<>();
            for (MethodNode mn : clientNode.methods) {
                clientMethods.put(mn.name + mn.desc, mn);
            }

            for (MethodNode mn : serverNode.methods) {
                if (!clientMethods.containsKey(mn.name + mn.desc)) {
                    records.add(new OnlyInRecord(serverNode.name, "METHOD", mn.name + mn.desc, "SERVER"));
                }
            }

            Map<String, FieldNode> serverFields = new HashMap<>();
            for (FieldNode fn : serverNode.fields) {
                serverFields.put(fn.name + fn.desc, fn);
            }

            for (FieldNode fn : clientNode.fields) {
                if (!serverFields.containsKey(fn.name + fn.desc)) {
                    records.add(new OnlyInRecord(clientNode.name, "FIELD", fn.name + fn.desc, "CLIENT"));
                }
            }

            Map<String, FieldNode> clientFields = new HashMap<>();
            for (FieldNode fn : clientNode.fields) {
                clientFields.put(fn.name + fn.desc, fn);
            }

            for (FieldNode fn : serverNode.fields) {
                if (!clientFields.containsKey(fn.name + fn.desc)) {
                    records.add(new OnlyInRecord(serverNode.name, "FIELD", fn.name + fn.desc, "SERVER"));
                }
            }
        }
    }

    private static void addOnlyInAnnotationToClass(ClassNode node, Dist dist) {
        boolean hasAnnotation = false;
        if (node.visibleAnnotations != null) {
            for (AnnotationNode ann : node.visibleAnnotations) {
                // Matches on the descriptor, e.g. "Lnet/quaverel/stem/annotation/OnlyIn;", the form
                // ASM stores in AnnotationNode.desc.
                if (ann.desc.equals(Type.getDescriptor(OnlyIn.class))) {
                    hasAnnotation = true;
                    break;
                }
            }
        }

        if (!hasAnnotation) {
            if (node.visibleAnnotations == null) {
                node.visibleAnnotations = new ArrayList<>();
            }

            AnnotationNode ann = new AnnotationNode(Type.getDescriptor(OnlyIn.class));
            ann.values = new ArrayList<>();
            ann.values.add("value");
            // ASM encodes an enum annotation value as a two-element String array of the enum
            // type's descriptor and the constant name, so this writes value = Dist.CLIENT or
            // Dist.SERVER.
            ann.values.add(new String[]{Type.getDescriptor(Dist.class), dist.name()});
            node.visibleAnnotations.add(ann);
        }
    }

    private static void addOnlyInAnnotationToMethod(MethodNode method, Dist dist) {
        if (method.visibleAnnotations == null) {
            method.visibleAnnotations = new ArrayList<>();
        }

        AnnotationNode ann = new AnnotationNode(Type.getDescriptor(OnlyIn.class));
        ann.values = new ArrayList<>();
        ann.values.add("value");
        ann.values.add(new String[]{Type.getDescriptor(Dist.class), dist.name()});
        method.visibleAnnotations.add(ann);
    }

    /**
     * Same as the method variant, applied to a field's runtime-visible annotations.
     */
    private static void addOnlyInAnnotationToField(FieldNode field, Dist dist) {
        if (field.visibleAnnotations == null) {
            field.visibleAnnotations = new ArrayList<>();
        }

        AnnotationNode ann = new AnnotationNode(Type.getDescriptor(OnlyIn.class));
        ann.values = new ArrayList<>();
        ann.values.add("value");
        ann.values.add(new String[]{Type.getDescriptor(Dist.class), dist.name()});
        field.visibleAnnotations.add(ann);
    }

    /**
     * Copies every non-class, non-signature file from both dirs into destDir, with the primary
     * (client) copy winning when both have the same relative path, e.g. two manifests yield the
     * client's.
     */
    private static void copyNonClassFiles(Path primaryDir, Path destDir, Path secondaryDir)
            throws IOException {
        // Copy non-class files from primary
        Files.walkFileTree(primaryDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String name = primaryDir.relativize(file).toString().replace('\\', '/');
                if (!name.endsWith(".class") && !isSignatureFile(name)) {
                    Path dest = destDir.resolve(name);
                    // Files.copy without REPLACE_EXISTING throws if the target exists, so existing
                    // files are skipped rather than overwritten.
                    if (!Files.exists(dest)) {
                        Files.createDirectories(dest.getParent());
                        Files.copy(file, dest);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Copy non-class files from secondary (that don't exist yet)
        if (Files.exists(secondaryDir)) {
            // Only paths still missing after the primary pass are taken from here.
            Files.walkFileTree(secondaryDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String name = secondaryDir.relativize(file).toString().replace('\\', '/');
                    if (!name.endsWith(".class") && !isSignatureFile(name)) {
                        Path dest = destDir.resolve(name);
                        // Entries already copied from the primary dir are left as they are.
                        if (!Files.exists(dest)) {
                            Files.createDirectories(dest.getParent());
                            Files.copy(file, dest);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Signature files under META-INF describe the source jar's entries and would not match the
     * rewritten classes, so they are left out of the merged output.
     */
    private static boolean isSignatureFile(String name) {
        if (!name.startsWith("META-INF/")) {
            return false;
        }
        // Only the last path segment is tested, uppercased, so "META-INF/cert.rsa" and
        // "META-INF/CERT.RSA" both match while "META-INF/MANIFEST.MF" does not.
        String fileName = name.substring(name.lastIndexOf('/') + 1).toUpperCase();
        return fileName.endsWith(".SF") || fileName.endsWith(".DSA") || fileName.endsWith(".RSA") ||
               fileName.endsWith(".EC");
    }

    /**
     * Builds a pretty-printed JSON array by hand, one object per record with className,
     * elementType, elementName and side; an empty list would give "[\n]\n", but both callers skip
     * that case.
     */
    private static void writeOnlyInReport(Path reportFile, List<OnlyInRecord> records) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        for (int i = 0; i < records.size(); i++) {
            OnlyInRecord rec = records.get(i);
            sb.append("  {\n");
            sb.append("    \"className\": \"").append(escapeJson(rec.className)).append("\",\n");
            sb.append("    \"elementType\": \"").append(rec.elementType).append("\",\n");
            sb.append("    \"elementName\": \"").append(escapeJson(rec.elementName)).append("\",\n");
            sb.append("    \"side\": \"").append(rec.side).append("\"\n");
            sb.append("  }");
            // Commas go between objects only: with three records, entries 0 and 1 get one and
            // entry 2 does not.
            if (i < records.size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("]\n");

        Files.createDirectories(reportFile.toAbsolutePath().getParent());
        // Files.writeString writes UTF-8 and replaces any existing file.
        Files.writeString(reportFile, sb.toString());
    }

    /**
     * Escapes backslashes first so the backslashes added for quotes are not doubled, e.g. a"b
     * becomes a\"b; elementType and side skip this because they are fixed constant names.
     */
    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A missing path is ignored, so cleanup is a no-op when a directory was never created.
     */
    private static void deleteRecursively(Path path) throws IOException {
        if (Files.exists(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // Runs after all entries of the directory are visited, so the directory is
                    // already empty when deleted.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * One one-sided element: elementType is "CLASS", "METHOD" or "FIELD", side is "CLIENT" or
     * "SERVER", and className is the ASM internal name with slashes.
     */
    public static class OnlyInRecord {
        public final String className;
        public final String elementType;
        /**
         * Name plus descriptor for members; for CLASS records it repeats the class's internal
         * name.
         */
        public final String elementName;
        public final String side;

        public OnlyInRecord(String className, String elementType, String elementName, String side) {
            this.className = className;
            this.elementType = elementType;
            this.elementName = elementName;
            this.side = side;
        }
    }
}
