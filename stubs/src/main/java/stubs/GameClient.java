// Stand-in for the game client: the main class of the client jar that the Mojang stand-in serves. It prints what
// the launcher handed it, one item a line, then runs until killed or until -Dstub.exitAfter=<seconds> passes.
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Lines printed: {@code arg --username Steve} (a {@code --name value} pair; a lone flag alone), {@code prop k v}
 * for fabric.*, minecraft.*, stub.* and log4j.configurationFile, {@code cwd}, {@code classpath},
 * {@code maxMemoryMb}, {@code mod <jar>} for each jar in -Dfabric.modsFolder (else {@code <gameDir>/mods}),
 * {@code addMod <path>} for each -Dfabric.addMods entry, then {@code running}. Exits with -Dstub.exitCode
 * (default 0) once -Dstub.exitAfter seconds have passed; without it, runs until killed.
 */
public final class GameClient {
    private GameClient() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stub-client started");
        String gameDir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length && !args[i + 1].startsWith("--")) {
                if (args[i].equals("--gameDir")) gameDir = args[i + 1];
                System.out.println("arg " + args[i] + " " + args[++i]);
            } else {
                System.out.println("arg " + args[i]);
            }
        }
        for (String key : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (key.startsWith("fabric.") || key.startsWith("minecraft.") || key.startsWith("stub.")
                    || key.equals("log4j.configurationFile")) {
                System.out.println("prop " + key + " " + System.getProperty(key));
            }
        }
        System.out.println("cwd " + System.getProperty("user.dir"));
        System.out.println("classpath " + System.getProperty("java.class.path"));
        System.out.println("maxMemoryMb " + Runtime.getRuntime().maxMemory() / (1024 * 1024));
        String modsFolder = System.getProperty("fabric.modsFolder",
                gameDir == null ? null : Path.of(gameDir, "mods").toString());
        if (modsFolder != null && Files.isDirectory(Path.of(modsFolder))) {
            try (Stream<Path> files = Files.list(Path.of(modsFolder))) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted()
                        .forEach(n -> System.out.println("mod " + n));
            }
        }
        String addMods = System.getProperty("fabric.addMods");
        if (addMods != null) {
            for (String path : addMods.split(File.pathSeparator)) System.out.println("addMod " + path);
        }
        System.out.println("running");
        System.out.flush();
        String exitAfter = System.getProperty("stub.exitAfter");
        if (exitAfter == null) {
            Thread.sleep(Long.MAX_VALUE);
        } else {
            Thread.sleep((long) (Double.parseDouble(exitAfter) * 1000));
            System.exit(Integer.getInteger("stub.exitCode", 0));
        }
    }
}
