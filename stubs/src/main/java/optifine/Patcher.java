// Stand-in for the patcher inside the OptiFine jar (served by the OptiFine stand-in):
// {@code java -cp OptiFine.jar optifine.Patcher <base jar> <OptiFine jar> <output jar>}.
package optifine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Writes the output jar: the OptiFine jar's own entries (less the bundled launchwrapper), then the base jar's. */
public final class Patcher {
    private Patcher() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: Patcher <base jar> <OptiFine jar> <output jar>");
            System.exit(2);
        }
        Path output = Path.of(args[2]).toAbsolutePath();
        Files.createDirectories(output.getParent());
        Set<String> written = new HashSet<>();
        try (OutputStream file = Files.newOutputStream(output); ZipOutputStream out = new ZipOutputStream(file)) {
            copy(Path.of(args[1]), out, written);
            copy(Path.of(args[0]), out, written);
        }
        System.out.println("Patched " + args[0] + " with " + args[1] + " into " + output);
    }

    private static void copy(Path jar, ZipOutputStream out, Set<String> written) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                // Entries are copied unchanged, whereas the real OptiFine patcher applies its
                // stored class diffs to the base jar.
                if (name.startsWith("launchwrapper-of") || !written.add(name)) continue;
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = zip.getInputStream(entry)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
