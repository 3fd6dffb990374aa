// Packs the stand-in programs (game client, game server, loaders, patchers) into jars from the stubs jar's own classes.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/** Builds jars (fixed entry times, so the same content gives the same sha1 on every start). */
public final class Jars {
    private static final long TIME = 1_735_689_600_000L;

    private Jars() {
    }

    /** A jar of {@code entries} (name → bytes); with a Main-Class when {@code mainClass} is not null. */
    public static byte[] jar(String mainClass, Map<String, byte[]> entries) {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            JarEntry head = new JarEntry("META-INF/MANIFEST.MF");
            head.setTime(TIME);
            jar.putNextEntry(head);
            manifest.write(jar);
            for (Map.Entry<String, byte[]> e : new java.util.TreeMap<>(entries).entrySet()) {
                JarEntry entry = new JarEntry(e.getKey());
                entry.setTime(TIME);
                jar.putNextEntry(entry);
                jar.write(e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A jar with one text file, for libraries whose content nobody runs. */
    public static byte[] marker(String name, String text) {
        return jar(null, Map.of(name, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The class files of these classes and their nested classes, read from the stubs jar (or classes dir). */
    public static Map<String, byte[]> classes(Class<?>... types) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try {
            Path source = Path.of(Jars.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Class<?> type : types) {
                String base = type.getName().replace('.', '/');
                for (String name : ownEntries(source)) {
                    if (name.equals(base + ".class") || name.startsWith(base + "$")) out.put(name, read(name));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Iterable<String> ownEntries(Path source) throws IOException {
        if (Files.isDirectory(source)) {
            try (Stream<Path> walk = Files.walk(source)) {
                return walk.map(p -> source.relativize(p).toString().replace('\\', '/')).toList();
            }
        }
        try (ZipFile zip = new ZipFile(source.toFile())) {
            return zip.stream().map(java.util.zip.ZipEntry::getName).toList();
        }
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = Jars.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("missing " + resource);
            return in.readAllBytes();
        }
    }
}
