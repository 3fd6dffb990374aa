// Stand-in for Fabric's hosts: meta.fabricmc.net (game, loader and installer lists, launcher profiles, server
// launcher jars) and maven.fabricmc.net (the loader, intermediary and asm jars those profiles name).
package stubs;

import static stubs.Json.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.impl.launch.knot.KnotClient;

/** Fabric meta over the vanilla catalogue of {@link MojangHosts}. */
public final class FabricHosts implements Host {
    /** Loader versions, newest first. */
    public static final List<String> LOADERS = List.of("0.18.1", "0.17.3");
    public static final List<String> INSTALLERS = List.of("1.1.0", "1.0.3");
    static final String MAVEN = "https://maven.fabricmc.net/";

    private final Map<String, Blobs.Blob> jars = new LinkedHashMap<>();
    private final Map<String, byte[]> serverJars = new ConcurrentHashMap<>();

    public FabricHosts() {
        byte[] loader = Jars.jar(KnotClient.class.getName(), Jars.classes(KnotClient.class));
        for (String l : LOADERS) put("net.fabricmc:fabric-loader:" + l, loader);
        for (MojangHosts.Version v : MojangHosts.VERSIONS) {
            String name = "net.fabricmc:intermediary:" + v.id();
            put(name, Jars.marker("stub-library.txt", name + "\n"));
        }
        put("org.ow2.asm:asm:9.9", Jars.marker("stub-library.txt", "org.ow2.asm:asm:9.9\n"));
        for (String i : INSTALLERS) {
            String name = "net.fabricmc:fabric-installer:" + i;
            put(name, Jars.marker("stub-library.txt", name + "\n"));
        }
    }

    @Override
    public List<String> names() {
        return List.of("meta.fabricmc.net", "maven.fabricmc.net");
    }

    @Override
    public Reply handle(Request request) {
        if (!request.host().equals("meta.fabricmc.net")) return null;
        String[] p = request.path().replaceFirst("^/v2/versions/?", "").split("/");
        if (!request.path().startsWith("/v2/versions/")) return null;
        // Only the game, installer and loader lists are answered here. The real meta also serves
        // others, such as the yarn and intermediary lists.
        switch (p[0]) {
            case "game" -> {
                List<Object> out = new ArrayList<>();
                for (MojangHosts.Version v : MojangHosts.VERSIONS) {
                    out.add(obj("version", v.id(), "stable", v.type().equals("release")));
                }
                return Reply.json(out);
            }
            case "installer" -> {
                List<Object> out = new ArrayList<>();
                for (String i : INSTALLERS) {
                    String name = "net.fabricmc:fabric-installer:" + i;
                    out.add(obj("url", jars.get(name).url(), "maven", name, "version", i, "stable", true));
                }
                return Reply.json(out);
            }
            case "loader" -> {
                return loader(p);
            }
            default -> {
                return null;
            }
        }
    }

    /** {@code loader}, {@code loader/<mc>}, {@code loader/<mc>/<l>}, {@code .../profile/json}, {@code .../<i>/server/jar}. */
    private Reply loader(String[] p) {
        if (p.length == 1) {
            List<Object> out = new ArrayList<>();
            for (String l : LOADERS) out.add(loaderInfo(l));
            return Reply.json(out);
        }
        String mc = p[1];
        if (MojangHosts.VERSIONS.stream().noneMatch(v -> v.id().equals(mc))) {
            return p.length == 2 ? Reply.json("[]") : Reply.text(400, "no mappings version found for " + mc);
        }
        if (p.length == 2) {
            List<Object> out = new ArrayList<>();
            for (String l : LOADERS) out.add(pair(mc, l));
            return Reply.json(out);
        }
        String l = p[2];
        if (!LOADERS.contains(l)) return Reply.text(400, "no loader version found for " + mc);
        if (p.length == 3) return Reply.json(pair(mc, l));
        if (p.length == 5 && p[3].equals("profile") && p[4].equals("json")) return Reply.json(profile(mc, l));
        if (p.length == 6 && INSTALLERS.contains(p[3]) && p[4].equals("server") && p[5].equals("jar")) {
            byte[] jar = serverJars.computeIfAbsent(mc + "/" + l, k -> MojangHosts.serverJar(mc, "Fabric Loader " + l));
            return Reply.bytes(200, "application/java-archive", jar).with("Content-Disposition",
                    "attachment; filename=\"fabric-server-mc." + mc + "-loader." + l + "-launcher." + p[3] + ".jar\"");
        }
        return null;
    }

    private Map<String, Object> loaderInfo(String l) {
        return obj("separator", ".", "build", Integer.parseInt(l.substring(l.lastIndexOf('.') + 1)),
                "maven", "net.fabricmc:fabric-loader:" + l, "version", l, "stable", true);
    }

    private Map<String, Object> pair(String mc, String l) {
        // The library lists are empty here, whereas the real meta lists the loader's dependencies,
        // such as Mixin and ASM, under common.
        return obj("loader", loaderInfo(l),
                "intermediary", obj("maven", "net.fabricmc:intermediary:" + mc, "version", mc, "stable", true),
                "launcherMeta", obj("version", 2, "min_java_version", 8,
                        "libraries", obj("client", List.of(), "common", List.of(), "server", List.of()),
                        "mainClass", obj("client", KnotClient.class.getName(),
                                "server", "net.fabricmc.loader.impl.launch.knot.KnotServer")));
    }

    private Map<String, Object> profile(String mc, String l) {
        MojangHosts.Version v = MojangHosts.VERSIONS.stream().filter(x -> x.id().equals(mc)).findFirst().orElseThrow();
        List<Object> libraries = new ArrayList<>();
        // Only three libraries are named, whereas the real profile also lists Mixin and the other
        // ASM modules.
        for (String name : List.of("org.ow2.asm:asm:9.9", "net.fabricmc:intermediary:" + mc, "net.fabricmc:fabric-loader:" + l)) {
            Blobs.Blob jar = jars.get(name);
            libraries.add(obj("name", name, "url", MAVEN, "sha1", jar.sha1(), "size", jar.size()));
        }
        return obj("id", "fabric-loader-" + l + "-" + mc, "inheritsFrom", mc, "releaseTime", v.time(), "time", v.time(),
                "type", v.type(), "mainClass", KnotClient.class.getName(),
                "arguments", obj("game", List.of(), "jvm", List.of()), "libraries", libraries);
    }

    private void put(String name, byte[] jar) {
        jars.put(name, Blobs.put(MAVEN + MojangHosts.mavenPath(name), jar));
    }
}
