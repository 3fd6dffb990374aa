// Stand-in for optifine.net: the /downloads page, the /adloadx page with its one-time downloadx link, and the
// OptiFine jars (holding a runnable optifine.Patcher and a bundled launchwrapper whose Launch hands over to the
// game client stand-in).
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.launchwrapper.Launch;
import optifine.Patcher;

/** OptiFine editions for versions {@link MojangHosts} serves. */
public final class OptiFineHost implements Host {
    /** Minecraft version → edition; the file is {@code OptiFine_<mc>_<edition>.jar}. */
    public static final Map<String, String> EDITIONS = new TreeMap<>(Map.of("1.21.1", "HD_U_J1", "1.20.1", "HD_U_I6"));
    public static final String LAUNCHWRAPPER = "2.3";

    private final Map<String, byte[]> jars = new LinkedHashMap<>();
    /** The tokens /adloadx handed out: token → file. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public OptiFineHost() {
        byte[] launchwrapper = Jars.jar(null, Jars.classes(Launch.class));
        EDITIONS.forEach((mc, edition) -> {
            Map<String, byte[]> files = new LinkedHashMap<>(Jars.classes(Patcher.class));
            files.put("changelog.txt", ("OptiFine " + mc + " " + edition + "\n").getBytes(StandardCharsets.UTF_8));
            files.put("launchwrapper-of.txt", LAUNCHWRAPPER.getBytes(StandardCharsets.UTF_8));
            files.put("launchwrapper-of-" + LAUNCHWRAPPER + ".jar", launchwrapper);
            jars.put("OptiFine_" + mc + "_" + edition + ".jar", Jars.jar(null, files));
        });
    }

    @Override
    public java.util.List<String> names() {
        return java.util.List.of("optifine.net");
    }

    @Override
    public Reply handle(Request request) {
        String file = request.query().get("f");
        switch (request.path()) {
            case "/downloads" -> {
                StringBuilder html = new StringBuilder("<html><head><title>OptiFine - Downloads</title></head><body>\n");
                EDITIONS.forEach((mc, edition) -> {
                    String name = "OptiFine_" + mc + "_" + edition + ".jar";
                    html.append("<h2>Minecraft ").append(mc).append("</h2>\n<table class='downloadTable'>\n")
                            .append("<tr class='downloadLine downloadLineMain'><td class='colFile'>OptiFine ")
                            .append(edition.replace('_', ' ')).append("</td>\n<td class='colDownload'><a href='")
                            .append("http://optifine.net/adloadx?f=").append(name).append("'>Download</a></td></tr>\n")
                            .append("</table>\n");
                });
                // The real page lists several editions per Minecraft version; this one lists
                // exactly one edition for each key of EDITIONS, in TreeMap order, so 1.20.1 comes
                // before 1.21.1.
                return Reply.html(html.append("</body></html>\n").toString());
            }
            case "/adloadx" -> {
                if (!jars.containsKey(file)) return null;
                String token = HexFormat.of().formatHex(random.generateSeed(8));
                tokens.put(token, file);
                return Reply.html("<html><body>\n<span id='Download'><a href='downloadx?f=" + file + "&x=" + token
                        + "' onclick='onDownload()'>" + file.replace(".jar", "") + "</a></span>\n</body></html>\n");
            }
            case "/downloadx" -> {
                String token = request.query().get("x");
                if (!jars.containsKey(file) || token == null || !file.equals(tokens.get(token))) {
                    return Reply.text(403, "Invalid download link\n");
                }
                return Reply.bytes(200, "application/java-archive", jars.get(file))
                        .with("Content-Disposition", "attachment; filename=\"" + file + "\"");
            }
            default -> {
                return null;
            }
        }
    }
}
