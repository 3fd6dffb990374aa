// Stand-in for the Forge and NeoForge mavens: maven.minecraftforge.net (+ files.minecraftforge.net promotions) and
// maven.neoforged.net/releases: version lists, installer jars (install_profile.json, version.json, data/*) and the
// libraries those name (a binary patcher processor, the bootstrap launcher that hands over to the game client stand-in).
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import cpw.mods.bootstraplauncher.BootstrapLauncher;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Installer jars for every Forge and NeoForge version listed below (all for versions {@link MojangHosts} serves). */
public final class ForgeMavens implements Host {
    /** Forge versions as the maven names them ({@code <mc>-<forge>}), oldest first. */
    public static final List<String> FORGE = List.of("1.20.1-47.3.0", "1.20.1-47.4.0", "1.21.1-52.1.0");
    /** NeoForge versions ({@code <mc minor>.<mc patch>.<build>}: 21.1.x is for 1.21.1), oldest first. */
    public static final List<String> NEOFORGE = List.of("21.1.209", "21.1.211", "21.11.38-beta");

    private static final String FORGE_MAVEN = "https://maven.minecraftforge.net/";
    private static final String NEO_MAVEN = "https://maven.neoforged.net/releases/";

    public ForgeMavens() {
        byte[] bootstrap = Jars.jar(null, Jars.classes(BootstrapLauncher.class));
        byte[] patcher = Jars.jar(PatchProcessor.class.getName(), Jars.classes(PatchProcessor.class));
        Map<String, Object> promos = new LinkedHashMap<>();
        for (String full : FORGE) {
            String mc = full.substring(0, full.indexOf('-'));
            String v = full.substring(mc.length() + 1);
            promos.put(mc + "-latest", v);
            if (!promos.containsKey(mc + "-recommended")) promos.put(mc + "-recommended", v);
            installer(FORGE_MAVEN, "net.minecraftforge:forge:" + full, mc, mc + "-forge-" + v,
                    List.of("--launchTarget", "forgeclient", "--fml.forgeVersion", v, "--fml.mcVersion", mc,
                            "--fml.forgeGroup", "net.minecraftforge"),
                    library(FORGE_MAVEN, "cpw.mods:bootstraplauncher:1.1.2", bootstrap),
                    library(FORGE_MAVEN, "net.minecraftforge:binarypatcher:1.1.1", patcher));
        }
        String promotions = Json.write(obj("homepage", "https://files.minecraftforge.net/", "promos", promos));
        for (String host : List.of("https://files.minecraftforge.net", "https://maven.minecraftforge.net")) {
            Blobs.put(host + "/net/minecraftforge/forge/promotions_slim.json", promotions);
        }
        metadata(FORGE_MAVEN, "net.minecraftforge", "forge", FORGE);
        for (String v : NEOFORGE) {
            String[] n = v.split("[.-]");
            String mc = "1." + n[0] + (n[1].equals("0") ? "" : "." + n[1]);
            installer(NEO_MAVEN, "net.neoforged:neoforge:" + v, mc, "neoforge-" + v,
                    List.of("--launchTarget", "forgeclient", "--fml.neoForgeVersion", v, "--fml.mcVersion", mc),
                    library(NEO_MAVEN, "cpw.mods:bootstraplauncher:2.0.2", bootstrap),
                    library(NEO_MAVEN, "net.neoforged.installertools:binarypatcher:2.1.7", patcher));
        }
        metadata(NEO_MAVEN, "net.neoforged", "neoforge", NEOFORGE);
    }

    @Override
    public List<String> names() {
        return List.of("maven.minecraftforge.net", "files.minecraftforge.net", "maven.neoforged.net");
    }

    @Override
    public Reply handle(Request request) {
        return null;
    }

    /**
     * Serves {@code <maven><g/a/v>/<a>-<v>-installer.jar}: install_profile.json (spec 1, one client processor that
     * turns data/client.lzma into the {@code :client} library), version.json and data/{client,server}.lzma.
     */
    private static void installer(String maven, String artifact, String mc, String id, List<String> gameArgs,
                                  Map<String, Object> bootstrap, Map<String, Object> processor) {
        String[] gav = artifact.split(":");
        byte[] patched = Jars.marker("stub-patched-client.txt", id + "\n");
        String clientName = artifact + ":client";
        Map<String, Object> client = obj("name", clientName, "downloads", obj("artifact", obj(
                "path", MojangHosts.mavenPath(clientName), "url", "", "sha1", Blobs.sha1(patched), "size", patched.length)));
        String versionJson = Json.write(obj(
                "id", id, "inheritsFrom", mc, "type", "release", "time", "2025-06-01T00:00:00+00:00",
                "releaseTime", "2025-06-01T00:00:00+00:00", "mainClass", BootstrapLauncher.class.getName(),
                "arguments", obj("game", gameArgs, "jvm", List.of()),
                "libraries", arr(bootstrap, client)));
        String profile = Json.write(obj(
                "spec", 1, "profile", gav[1], "version", id, "minecraft", mc, "json", "/version.json",
                "data", obj(
                        "PATCHED", obj("client", "[" + clientName + "]", "server", "[" + artifact + ":server]"),
                        "BINPATCH", obj("client", "/data/client.lzma", "server", "/data/server.lzma")),
                "processors", arr(obj("sides", arr("client"), "jar", processor.get("name"), "classpath", List.of(),
                        "args", arr("--clean", "{MINECRAFT_JAR}", "--output", "{PATCHED}", "--apply", "{BINPATCH}"))),
                "libraries", arr(processor)));
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("install_profile.json", profile.getBytes(StandardCharsets.UTF_8));
        files.put("version.json", versionJson.getBytes(StandardCharsets.UTF_8));
        files.put("data/client.lzma", patched);
        files.put("data/server.lzma", patched);
        Blobs.put(maven + MojangHosts.mavenPath(artifact + ":installer"), Jars.jar(null, files));
    }

    /** Serves a library jar on {@code maven} and returns its version.json/install_profile.json entry. */
    private static Map<String, Object> library(String maven, String name, byte[] jar) {
        String path = MojangHosts.mavenPath(name);
        return obj("name", name, "downloads", obj("artifact", Blobs.put(maven + path, jar).artifact(path)));
    }

    private static void metadata(String maven, String group, String artifact, List<String> versions) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <groupId>")
                .append(group).append("</groupId>\n  <artifactId>").append(artifact).append("</artifactId>\n  <versioning>\n")
                .append("    <latest>").append(versions.get(versions.size() - 1)).append("</latest>\n")
                .append("    <release>").append(versions.get(versions.size() - 1)).append("</release>\n    <versions>\n");
        for (String v : versions) xml.append("      <version>").append(v).append("</version>\n");
        xml.append("    </versions>\n    <lastUpdated>20250601000000</lastUpdated>\n  </versioning>\n</metadata>\n");
        Blobs.put(maven + group.replace('.', '/') + "/" + artifact + "/maven-metadata.xml", xml.toString());
    }
}
