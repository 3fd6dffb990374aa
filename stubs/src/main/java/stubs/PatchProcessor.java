// Stand-in for the Forge/NeoForge installer's binary patcher processor (a library the Forge and NeoForge maven
// stand-ins serve): {@code --clean <jar> --output <jar> --apply <patch>}.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/** Checks the clean jar exists and writes the patch file's bytes (a jar) as the output: the patched client. */
public final class PatchProcessor {
    private PatchProcessor() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        for (String key : new String[] {"--clean", "--output", "--apply"}) {
            if (!options.containsKey(key)) throw new IllegalArgumentException("missing " + key);
        }
        Path clean = Path.of(options.get("--clean"));
        if (!Files.isRegularFile(clean)) throw new IllegalArgumentException("no clean jar at " + clean);
        Path output = Path.of(options.get("--output")).toAbsolutePath();
        Files.createDirectories(output.getParent());
        Files.copy(Path.of(options.get("--apply")), output, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("Patched " + clean + " into " + output);
    }
}
