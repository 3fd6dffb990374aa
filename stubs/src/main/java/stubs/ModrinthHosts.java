// Stand-in for Modrinth: api.modrinth.com (v2 search, category tags, projects, versions, versions by file hash)
// and cdn.modrinth.com (the files and icons), over a small catalogue of mods, a resource pack, a shader pack and
// a modpack built at start-up.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/** Modrinth's API and CDN over {@link #PROJECTS}. */
public final class ModrinthHosts implements Host {
    static final String CDN = "https://cdn.modrinth.com/data/";

    /** A project; its versions newest first. */
    record Project(String id, String slug, String type, String title, String description, List<String> categories,
                   long downloads, String iconUrl, List<Version> versions) {
    }

    /** A version with its one (primary) file. */
    record Version(String id, String projectId, String number, String type, List<String> gameVersions,
                   List<String> loaders, String filename, Blobs.Blob file, List<String> requires) {
    }

    /** The catalogue, in the order search shows it for "relevance". */
    static final List<Project> PROJECTS = new ArrayList<>();

    public ModrinthHosts() {
        if (!PROJECTS.isEmpty()) return;
        mod("fabric-api", "Fabric API", "Lightweight and modular API providing common hooks for Fabric mods.", "library",
            List.of(), "0.100.0", "1.21.1", "0.110.0", "1.21.11", "0.92.0", "1.20.1");
        mod("sodium", "Sodium", "The fastest and most compatible rendering optimization mod.", "optimization",
            List.of(), "0.6.1", "1.21.1", "0.6.0", "1.21.1", "0.7.0", "1.21.11", "0.5.8", "1.20.1");
        mod("iris", "Iris Shaders", "A modern shader pack loader for Minecraft, compatible with existing packs.", "decoration",
            List.of("sodium"), "1.8.0", "1.21.1", "1.9.0", "1.21.11");
        mod("modmenu", "Mod Menu", "Adds a mod menu to view the list of mods you have installed.", "utility",
            List.of("fabric-api"), "11.0.0", "1.21.1", "12.0.0", "1.21.11");
        Project fabricApi = PROJECTS.get(0);
        Project sodium = PROJECTS.get(1);

        byte[] pack = zip(Map.of("pack.mcmeta", "{\"pack\":{\"pack_format\":34,\"description\":{\"text\":\"Smooth §6textures\"}}}".getBytes(StandardCharsets.UTF_8),
            "pack.png", png(0x55aa55)));
        project("clear-glass", "resourcepack", "Clear Glass", "Connected, clear glass textures.", "vanilla-like",
            version("clear-glass", "2.0", List.of("1.21.1", "1.21.11"), List.of("minecraft"), "ClearGlass-2.0.zip", pack, List.of()));
        byte[] shader = zip(Map.of("shaders/composite.fsh", "void main() {}\n".getBytes(StandardCharsets.UTF_8)));
        project("sunrise-shaders", "shader", "Sunrise Shaders", "Warm lighting shaders with soft shadows.", "semi-realistic",
            version("sunrise-shaders", "1.4", List.of("1.21.1", "1.21.11", "1.20.1"), List.of("iris", "optifine"), "Sunrise-1.4.zip", shader, List.of()));

        Version api = fabricApi.versions().stream().filter(v -> v.gameVersions().contains("1.21.1")).findFirst().orElseThrow();
        Version fast = sodium.versions().get(0);
        String index = Json.write(obj("formatVersion", 1, "game", "minecraft", "versionId", "1.0.0", "name", "Smooth Survival",
            "files", arr(packFile("mods/" + api.filename(), api.file(), null), packFile("mods/" + fast.filename(), fast.file(), null),
                packFile("mods/server-watchdog.jar", Blobs.put(CDN + "missing/server-watchdog.jar", "unused"), "unsupported")),
            "dependencies", obj("minecraft", "1.21.1", "fabric-loader", FabricHosts.LOADERS.get(1))));
        byte[] mrpack = zip(Map.of("modrinth.index.json", index.getBytes(StandardCharsets.UTF_8),
            "overrides/config/smooth-survival.properties", "welcome=true\n".getBytes(StandardCharsets.UTF_8),
            "overrides/options.txt", "renderDistance:10\n".getBytes(StandardCharsets.UTF_8),
            "client-overrides/config/client-only.properties", "hud=on\n".getBytes(StandardCharsets.UTF_8)));
        project("smooth-survival", "modpack", "Smooth Survival", "A light survival modpack with performance mods.", "lightweight",
            version("smooth-survival", "1.0.0", List.of("1.21.1"), List.of("fabric"), "smooth-survival-1.0.0.mrpack", mrpack, List.of()));
    }

    @Override
    public List<String> names() {
        return List.of("api.modrinth.com", "cdn.modrinth.com");
    }

    @Override
    public Reply handle(Request r) {
        if (!r.host().equals("api.modrinth.com") || !r.path().startsWith("/v2/")) return null;
        String[] p = r.path().substring(4).split("/");
        if (r.method().equals("POST") && p[0].equals("version_files")) return versionFiles(r, p.length > 1 && p[1].equals("update"));
        switch (p[0]) {
            case "search" -> {
                return search(r.query());
            }
            case "tag" -> {
                if (p.length < 2 || !p[1].equals("category")) return null;
                List<Object> out = new ArrayList<>();
                for (Project project : PROJECTS) {
                    for (String c : project.categories()) out.add(obj("icon", "<svg/>", "name", c, "project_type", project.type(), "header", "categories"));
                }
                return Reply.json(out);
            }
            case "project" -> {
                Project project = p.length > 1 ? project(p[1]) : null;
                if (project == null) return Reply.json(404, obj("error", "not_found", "description", "the requested project was not found"));
                if (p.length == 2) return Reply.json(projectJson(project));
                if (!p[2].equals("version")) return null;
                List<String> loaders = strings(r.query().get("loaders"));
                List<String> games = strings(r.query().get("game_versions"));
                List<Object> out = new ArrayList<>();
                for (Version v : project.versions()) if (fits(v, loaders, games)) out.add(versionJson(v));
                return Reply.json(out);
            }
            case "version" -> {
                for (Project project : PROJECTS) for (Version v : project.versions()) if (p.length > 1 && v.id().equals(p[1])) return Reply.json(versionJson(v));
                return Reply.json(404, obj("error", "not_found", "description", "the requested version was not found"));
            }
            default -> {
                return null;
            }
        }
    }

    private Reply search(Map<String, String> q) {
        String query = q.getOrDefault("query", "").toLowerCase();
        List<List<String>> facets = new ArrayList<>();
        Matcher group = Pattern.compile("\\[([^\\[\\]]*)]").matcher(q.getOrDefault("facets", "[]"));
        while (group.find()) facets.add(strings("[" + group.group(1) + "]"));
        List<Project> found = new ArrayList<>();
        for (Project project : PROJECTS) {
            String text = (project.title() + " " + project.slug() + " " + project.description()).toLowerCase();
            boolean words = query.isBlank() || List.of(query.trim().split("\\s+")).stream().allMatch(text::contains);
            if (words && facets.stream().allMatch(any -> any.stream().anyMatch(f -> facet(project, f)))) found.add(project);
        }
        if (List.of("downloads", "follows").contains(q.get("index"))) found.sort(Comparator.comparingLong(Project::downloads).reversed());
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        List<Object> hits = new ArrayList<>();
        for (Project project : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            List<String> categories = new ArrayList<>(project.categories());
            project.versions().get(0).loaders().forEach(categories::add);
            hits.add(obj("project_id", project.id(), "project_type", project.type(), "slug", project.slug(), "author", "stand-in",
                "title", project.title(), "description", project.description(), "categories", categories,
                "downloads", project.downloads(), "follows", project.downloads() / 10, "icon_url", project.iconUrl(),
                "versions", project.versions().get(0).gameVersions(), "gallery", List.of(), "featured_gallery", null));
        }
        return Reply.json(obj("hits", hits, "offset", offset, "limit", limit, "total_hits", found.size()));
    }

    private static boolean facet(Project project, String facet) {
        String key = facet.substring(0, facet.indexOf(':'));
        String value = facet.substring(facet.indexOf(':') + 1);
        return switch (key) {
            case "project_type" -> project.type().equals(value);
            case "versions" -> project.versions().stream().anyMatch(v -> v.gameVersions().contains(value));
            case "categories" -> project.categories().contains(value)
                || project.versions().stream().anyMatch(v -> v.loaders().contains(value));
            default -> false;
        };
    }

    /** {@code POST /version_files}: version per known sha1; with {@code update}, the newest fitting one of its project. */
    private Reply versionFiles(Request r, boolean update) {
        String body = r.text();
        List<String> loaders = update ? strings(array(body, "loaders")) : List.of();
        List<String> games = update ? strings(array(body, "game_versions")) : List.of();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String sha1 : strings(array(body, "hashes"))) {
            for (Project project : PROJECTS) {
                for (Version v : project.versions()) {
                    if (!v.file().sha1().equals(sha1)) continue;
                    Version answer = v;
                    if (update) answer = project.versions().stream().filter(n -> fits(n, loaders, games)).findFirst().orElse(null);
                    if (answer != null) out.put(sha1, versionJson(answer));
                }
            }
        }
        return Reply.json(out);
    }

    private static boolean fits(Version v, List<String> loaders, List<String> games) {
        return (loaders.isEmpty() || v.loaders().stream().anyMatch(loaders::contains))
            && (games.isEmpty() || v.gameVersions().stream().anyMatch(games::contains));
    }

    private static Project project(String idOrSlug) {
        for (Project project : PROJECTS) if (project.id().equals(idOrSlug) || project.slug().equals(idOrSlug)) return project;
        return null;
    }

    private static Map<String, Object> projectJson(Project p) {
        List<String> loaders = p.versions().stream().flatMap(v -> v.loaders().stream()).distinct().toList();
        List<String> games = p.versions().stream().flatMap(v -> v.gameVersions().stream()).distinct().toList();
        return obj("id", p.id(), "slug", p.slug(), "project_type", p.type(), "title", p.title(), "description", p.description(),
            "categories", p.categories(), "loaders", loaders, "game_versions", games, "downloads", p.downloads(),
            "icon_url", p.iconUrl(), "license", obj("id", "MIT", "name", "MIT License", "url", null),
            "versions", p.versions().stream().map(Version::id).toList());
    }

    private static Map<String, Object> versionJson(Version v) {
        List<Object> deps = new ArrayList<>();
        for (String slug : v.requires()) deps.add(obj("version_id", null, "project_id", project(slug).id(), "file_name", null, "dependency_type", "required"));
        return obj("id", v.id(), "project_id", v.projectId(), "name", v.number(), "version_number", v.number(),
            "version_type", v.type(), "game_versions", v.gameVersions(), "loaders", v.loaders(), "dependencies", deps,
            "files", arr(obj("url", v.file().url(), "filename", v.filename(), "primary", true, "size", v.file().size(),
                "hashes", obj("sha1", v.file().sha1(), "sha512", sha512(v.file().bytes())))));
    }

    /** A Fabric mod with one version per (number, game version) pair, newest first. */
    private static void mod(String slug, String title, String description, String category, List<String> requires, String... pairs) {
        List<Version> versions = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Map<String, Object> depends = obj("fabricloader", ">=0.15", "minecraft", pairs[i + 1]);
            for (String r : requires) depends.put(r, "*");
            byte[] jar = fabricMod(slug, title, pairs[i] + "+" + pairs[i + 1], depends);
            versions.add(version(slug, pairs[i], List.of(pairs[i + 1]), List.of("fabric", "quilt"),
                slug + "-" + pairs[i] + "+" + pairs[i + 1] + ".jar", jar, requires));
        }
        project(slug, "mod", title, description, category, versions.toArray(Version[]::new));
    }

    /** A Fabric mod jar: {@code fabric.mod.json} (Fabric API also provides "fabric") and an icon. */
    static byte[] fabricMod(String id, String name, String version, Map<String, Object> depends) {
        String meta = Json.write(obj("schemaVersion", 1, "id", id, "version", version, "name", name, "environment", "*",
            "icon", "assets/" + id + "/icon.png", "depends", depends, "provides", id.equals("fabric-api") ? List.of("fabric") : List.of()));
        return Jars.jar(null, Map.of("fabric.mod.json", meta.getBytes(StandardCharsets.UTF_8), "assets/" + id + "/icon.png", png(id.hashCode())));
    }

    private static Version version(String slug, String number, List<String> games, List<String> loaders, String filename,
                                   byte[] bytes, List<String> requires) {
        String projectId = id(slug);
        String versionId = id(slug + number + games);
        Blobs.Blob file = Blobs.put(CDN + projectId + "/versions/" + versionId + "/" + filename, bytes);
        return new Version(versionId, projectId, number, "release", games, loaders, filename, file, requires);
    }

    private static void project(String slug, String type, String title, String description, String category, Version... versions) {
        String icon = Blobs.put(CDN + id(slug) + "/icon.png", png(slug.hashCode())).url();
        PROJECTS.add(new Project(id(slug), slug, type, title, description, List.of(category), 1000L * (10 - PROJECTS.size()), icon, List.of(versions)));
    }

    private static Map<String, Object> packFile(String path, Blobs.Blob file, String client) {
        return obj("path", path, "hashes", obj("sha1", file.sha1(), "sha512", sha512(file.bytes())),
            "env", obj("client", client == null ? "required" : client, "server", "required"),
            "downloads", arr(file.url()), "fileSize", file.size());
    }

    /** An 8-character id like Modrinth's, the same on every start. */
    private static String id(String key) {
        return String.format("%08x", key.hashCode()).replace('0', 'g');
    }

    /** The strings of a JSON array of strings (as query values and request bodies carry them). */
    private static List<String> strings(String array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(array);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    private static String array(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\[[^]]*])").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : new java.util.TreeMap<>(entries).entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(1_735_689_600_000L);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String sha512(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
