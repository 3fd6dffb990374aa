// Stand-in for Mojang's launcher hosts: piston-meta / launchermeta (version manifest, version JSONs, asset
// indexes, Java runtime index and manifests), piston-data (jars, log config, runtime files), libraries.minecraft.net
// and resources.download.minecraft.net (asset objects). Everything is built at start-up and served from Blobs.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The vanilla catalogue: versions, their files, and a Java runtime whose bin/java runs this machine's java. */
public final class MojangHosts implements Host {
    /** One served game version. */
    public record Version(String id, String type, String time, int protocol, String assets, String java,
                          int javaMajor) {
    }

    /** Newest first, as in the real manifest. */
    public static final List<Version> VERSIONS = List.of(
            new Version("1.21.11", "release", "2025-12-09T10:00:00+00:00", 774, "29", "java-runtime-delta", 21),
            new Version("25w46a", "snapshot", "2025-11-12T10:00:00+00:00", 1073742100, "29", "java-runtime-delta", 21),
            new Version("1.21.1", "release", "2024-08-08T10:00:00+00:00", 767, "17", "java-runtime-delta", 21),
            new Version("1.20.1", "release", "2023-06-12T10:00:00+00:00", 763, "5", "java-runtime-gamma", 17));

    /** The platform keys the runtime index lists (x86-64, x86 and Arm Linux). */
    public static final List<String> RUNTIME_PLATFORMS = List.of("linux", "linux-i386", "linux-arm64");

    static final String META = "https://piston-meta.mojang.com";
    static final String DATA = "https://piston-data.mojang.com";
    static final String LIBRARIES = "https://libraries.minecraft.net/";
    static final String RUNTIME_INDEX = "/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";

    public MojangHosts() {
        Blobs.Blob clientLog = Blobs.put(DATA + "/v1/objects/" + Blobs.sha1(LOG_CONFIG) + "/client-1.12.xml", LOG_CONFIG);
        // Only three libraries are listed, each a small marker jar, where the real version JSONs
        // list many libraries holding real code.
        List<Object> libraries = List.of(
                library("com.mojang:brigadier:1.3.10", null),
                library("org.lwjgl:lwjgl:3.3.3:natives-linux", "linux"),
                library("org.lwjgl:lwjgl:3.3.3:natives-windows", "windows"));
        Map<String, Blobs.Blob> indexes = new LinkedHashMap<>();
        for (Version v : VERSIONS) indexes.computeIfAbsent(v.assets(), MojangHosts::assetIndex);

        List<Object> listed = new ArrayList<>();
        for (Version v : VERSIONS) {
            Blobs.Blob index = indexes.get(v.assets());
            Map<String, byte[]> clientFiles = new LinkedHashMap<>(Jars.classes(GameClient.class));
            clientFiles.put("version.json", versionInfo(v));
            Blobs.Blob client = object("client.jar", Jars.jar(null, clientFiles));
            Blobs.Blob server = object("server.jar", serverJar(v.id(), null));
            Map<String, Object> assetIndex = obj("id", v.assets(), "sha1", index.sha1(), "size", index.size(),
                    "totalSize", ASSETS.values().stream().mapToInt(s -> ((String) s).getBytes(StandardCharsets.UTF_8).length).sum(),
                    "url", index.url());
            Map<String, Object> json = obj(
                    "arguments", obj("game", gameArguments(), "jvm", jvmArguments()),
                    "assetIndex", assetIndex,
                    "assets", v.assets(),
                    "complianceLevel", 1,
                    "downloads", obj("client", client.entry(), "server", server.entry()),
                    "id", v.id(),
                    "javaVersion", obj("component", v.java(), "majorVersion", v.javaMajor()),
                    "libraries", libraries,
                    "logging", obj("client", obj("argument", "-Dlog4j.configurationFile=${path}",
                            "file", obj("id", "client-1.12.xml", "sha1", clientLog.sha1(), "size", clientLog.size(),
                                    "url", clientLog.url()), "type", "log4j2-xml")),
                    "mainClass", GameClient.class.getName(),
                    "minimumLauncherVersion", 21,
                    "releaseTime", v.time(),
                    "time", v.time(),
                    "type", v.type());
            Blobs.Blob versionJson = meta(v.id() + ".json", Json.write(json));
            listed.add(obj("id", v.id(), "type", v.type(), "url", versionJson.url(), "time", v.time(),
                    "releaseTime", v.time(), "sha1", versionJson.sha1(), "complianceLevel", 1));
        }
        String latestSnapshot = VERSIONS.stream().filter(v -> v.type().equals("snapshot")).findFirst().orElseThrow().id();
        String manifest = Json.write(obj("latest", obj("release", VERSIONS.get(0).id(), "snapshot", latestSnapshot),
                "versions", listed));
        Blobs.put(META + "/mc/game/version_manifest_v2.json", manifest);
        Blobs.put("https://launchermeta.mojang.com/mc/game/version_manifest_v2.json", manifest);
        javaRuntime();
    }

    @Override
    public List<String> names() {
        return List.of("piston-meta.mojang.com", "launchermeta.mojang.com", "piston-data.mojang.com",
                "libraries.minecraft.net", "resources.download.minecraft.net");
    }

    @Override
    public Reply handle(Request request) {
        return null;
    }

    /** The game server stand-in jar for version {@code id}; {@code loader} (e.g. "Fabric Loader 0.18.1") or null. */
    public static byte[] serverJar(String id, String loader) {
        Version v = VERSIONS.stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
        Map<String, byte[]> files = new LinkedHashMap<>(Jars.classes(GameServer.class));
        String self = "version=" + v.id() + "\nprotocol=" + v.protocol() + "\n" + (loader == null ? "" : "loader=" + loader + "\n");
        files.put("stub-server.properties", self.getBytes(StandardCharsets.UTF_8));
        files.put("version.json", versionInfo(v));
        return Jars.jar(GameServer.class.getName(), files);
    }

    /** Serves {@code bytes} at piston-data {@code /v1/objects/<sha1>/<name>}. */
    static Blobs.Blob object(String name, byte[] bytes) {
        return Blobs.put(DATA + "/v1/objects/" + Blobs.sha1(bytes) + "/" + name, bytes);
    }

    /** Serves a JSON text at piston-meta {@code /v1/packages/<sha1>/<name>}. */
    static Blobs.Blob meta(String name, String json) {
        return Blobs.put(META + "/v1/packages/" + Blobs.sha1(json.getBytes(StandardCharsets.UTF_8)) + "/" + name, json);
    }

    private static byte[] versionInfo(Version v) {
        return Json.write(obj("id", v.id(), "name", v.id(), "protocol_version", v.protocol(),
                "java_component", v.java(), "java_version", v.javaMajor(), "stable", v.type().equals("release")))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A library {@code g:a:v[:classifier]} as a small jar on libraries.minecraft.net; {@code os} adds an allow rule. */
    private static Map<String, Object> library(String name, String os) {
        String path = mavenPath(name);
        Blobs.Blob jar = Blobs.put(LIBRARIES + path, Jars.marker("stub-library.txt", name + "\n"));
        Map<String, Object> library = obj("downloads", obj("artifact", jar.artifact(path)), "name", name);
        if (os != null) library.put("rules", arr(obj("action", "allow", "os", obj("name", os))));
        return library;
    }

    /** {@code g:a:v[:c]} → {@code g/a/v/a-v[-c].jar}. */
    public static String mavenPath(String name) {
        String[] p = name.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
                + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    private static List<Object> gameArguments() {
        List<Object> args = new ArrayList<>(List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
                "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}"));
        args.add(featureRule("is_demo_user", "--demo"));
        args.add(featureRule("has_custom_resolution", arr("--width", "${resolution_width}", "--height", "${resolution_height}")));
        args.add(featureRule("has_quick_plays_support", arr("--quickPlayPath", "${quickPlayPath}")));
        args.add(featureRule("is_quick_play_singleplayer", arr("--quickPlaySingleplayer", "${quickPlaySingleplayer}")));
        args.add(featureRule("is_quick_play_multiplayer", arr("--quickPlayMultiplayer", "${quickPlayMultiplayer}")));
        args.add(featureRule("is_quick_play_realms", arr("--quickPlayRealms", "${quickPlayRealms}")));
        return args;
    }

    private static Map<String, Object> featureRule(String feature, Object value) {
        return obj("rules", arr(obj("action", "allow", "features", obj(feature, true))), "value", value);
    }

    private static List<Object> jvmArguments() {
        return List.of(
                obj("rules", arr(obj("action", "allow", "os", obj("name", "osx"))), "value", arr("-XstartOnFirstThread")),
                obj("rules", arr(obj("action", "allow", "os", obj("arch", "x86"))), "value", "-Xss1M"),
                "-Djava.library.path=${natives_directory}",
                "-Dminecraft.launcher.brand=${launcher_name}",
                "-Dminecraft.launcher.version=${launcher_version}",
                "-cp", "${classpath}");
    }

    private static final byte[] LOG_CONFIG = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration status=\"WARN\">\n"
            + "  <Appenders><Console name=\"SysOut\" target=\"SYSTEM_OUT\"/></Appenders>\n"
            + "  <Loggers><Root level=\"info\"><AppenderRef ref=\"SysOut\"/></Root></Loggers>\n</Configuration>\n")
            .getBytes(StandardCharsets.UTF_8);

    /** The asset objects every index lists (name → content). */
    private static final Map<String, Object> ASSETS = obj(
            "minecraft/sounds.json", "{}\n",
            "minecraft/lang/de_de.json", "{\"menu.singleplayer\": \"Einzelspieler\"}\n",
            "pack.mcmeta", "{\"pack\": {\"description\": \"Stand-in assets\", \"pack_format\": 34}}\n");

    /** Serves the objects on resources.download.minecraft.net and the index on piston-meta. */
    private static Blobs.Blob assetIndex(String id) {
        Map<String, Object> objects = new LinkedHashMap<>();
        ASSETS.forEach((name, content) -> {
            byte[] bytes = ((String) content).getBytes(StandardCharsets.UTF_8);
            String hash = Blobs.sha1(bytes);
            Blobs.put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, bytes);
            objects.put(name, obj("hash", hash, "size", bytes.length));
        });
        return meta(id + ".json", Json.write(obj("objects", objects)));
    }

    /**
     * The runtime stand-in: {@code bin/java} execs this machine's java; a {@code release} file; one directory link.
     * Every component a served version names is listed under every key of {@link #RUNTIME_PLATFORMS}.
     */
    private static void javaRuntime() {
        String javaVersion = System.getProperty("java.version");
        // The real runtime manifests list a whole JDK tree, often with lzma as well as raw
        // downloads; this one has five entries with raw downloads only.
        Blobs.Blob java = object("java", ("#!/bin/sh\nexec \"" + System.getProperty("java.home") + "/bin/java\" \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8));
        Blobs.Blob release = object("release", ("JAVA_VERSION=\"" + javaVersion + "\"\nIMPLEMENTOR=\"stubs\"\n")
                .getBytes(StandardCharsets.UTF_8));
        Map<String, Object> files = obj(
                "bin", obj("type", "directory"),
                "bin/java", obj("type", "file", "executable", true, "downloads", obj("raw", java.entry())),
                "legal", obj("type", "directory"),
                "legal/release", obj("type", "link", "target", "../release"),
                "release", obj("type", "file", "executable", false, "downloads", obj("raw", release.entry())));
        Blobs.Blob manifest = meta("manifest.json", Json.write(obj("files", files)));
        Map<String, Object> components = new LinkedHashMap<>();
        for (Version v : VERSIONS) {
            components.put(v.java(), arr(obj(
                    "availability", obj("group", 1, "progress", 100),
                    "manifest", manifest.entry(),
                    "version", obj("name", javaVersion, "released", "2025-04-15T00:00:00+00:00"))));
        }
        Map<String, Object> index = new LinkedHashMap<>();
        // The real index also has keys for Windows, macOS and other platforms; here only the three
        // Linux keys are present, and all of them share one components map.
        for (String platform : RUNTIME_PLATFORMS) index.put(platform, components);
        Blobs.put(META + RUNTIME_INDEX, Json.write(index));
    }
}
