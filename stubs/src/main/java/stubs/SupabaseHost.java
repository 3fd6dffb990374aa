// Stand-in for the launcher's Supabase project: the modpack_releases table (newest BOOST FPS build per
// profile) and the public storage bucket holding those builds (.mrpack) and their mods; skin sharing (the
// contract of the launcher's SkinShare: textures in bucket "skins", one row per player in table "shared_skins");
// its edge functions are SupabaseFunctions.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Supabase REST answers of {@link #NAME}, for requests carrying the publishable {@link #KEY}. */
public final class SupabaseHost implements Host {
    static final String NAME = "stand-in.supabase.co";
    static final String KEY = "sb_publishable_stand_in";
    static final String BUCKET = "https://" + NAME + "/storage/v1/object/public/modpacks/";

    private static final Pattern SKIN_OBJECT = Pattern.compile("/storage/v1/object/skins/([0-9a-f]{64})\\.png");
    private static final Pattern PLAYER_UUID = Pattern.compile("\"player_uuid\"\\s*:\\s*\"([^\"]+)\"");

    private final Map<String, Map<String, Object>> releases = new LinkedHashMap<>();
    /** Shared skins: player_uuid → the row's JSON text. */
    private final Map<String, String> sharedSkins = new ConcurrentHashMap<>();

    public SupabaseHost() {
        release("pure-fps", "1.2.0", "sodium", "lithium");
        release("enhanced", "1.1.0", "sodium", "lithium", "modmenu");
    }

    @Override
    public List<String> names() {
        return List.of(NAME);
    }

    @Override
    public Reply handle(Request r) {
        if (r.path().startsWith("/functions/v1/")) return SupabaseFunctions.handle(r);
        if (!KEY.equals(r.header("apikey"))) return Reply.json(401, obj("message", "Invalid API key"));
        if (!r.method().equals("GET") || !r.path().equals("/rest/v1/modpack_releases")) return sharedSkins(r);
        // Only an `eq.` filter on profile is read. Other PostgREST query parameters, such as
        // select, order or limit, are ignored, so the whole row always comes back.
        Map<String, Object> row = releases.get(r.query().getOrDefault("profile", "").replaceFirst("^eq\\.", ""));
        return Reply.json(row == null ? List.of() : List.of(row));
    }

    /** Skin sharing: uploads become public objects; rows are upserted, read and deleted by player_uuid. */
    private Reply sharedSkins(Request r) {
        Matcher object = SKIN_OBJECT.matcher(r.path());
        if (object.matches() && r.method().equals("POST")) {
            // An upload always overwrites an existing object of the same name. Supabase Storage
            // refuses a second upload to the same path unless upsert is asked.
            Blobs.put("https://" + NAME + "/storage/v1/object/public/skins/" + object.group(1) + ".png", r.body());
            return Reply.json(obj("Key", "skins/" + object.group(1) + ".png"));
        }
        if (!r.path().equals("/rest/v1/shared_skins")) return null;
        String uuid = r.query().getOrDefault("player_uuid", "").replaceFirst("^eq\\.", "");
        switch (r.method()) {
            case "POST" -> {
                Matcher m = PLAYER_UUID.matcher(r.text());
                if (!m.find()) return Reply.json(400, obj("message", "player_uuid is required"));
                sharedSkins.put(m.group(1), r.text().trim().replaceFirst("^\\[", "").replaceFirst("]$", ""));
                return Reply.bytes(201, "application/json", new byte[0]);
            }
            case "DELETE" -> {
                sharedSkins.remove(uuid);
                return Reply.bytes(204, "application/json", new byte[0]);
            }
            case "GET" -> {
                List<String> found = new ArrayList<>();
                // Only an `eq.` filter on player_uuid is applied, and select is ignored. Each row
                // comes back as the exact JSON text it was posted with, not rebuilt from table
                // columns.
                sharedSkins.forEach((id, row) -> {
                    if (uuid.isEmpty() || id.equals(uuid)) found.add(row);
                });
                return Reply.json("[" + String.join(",", found) + "]");
            }
            default -> {
                return null;
            }
        }
    }

    /** A build of {@code profile}: Fabric mods for the newest game version, packed as a .mrpack. */
    private void release(String profile, String version, String... mods) {
        String minecraft = "1.21.11";
        List<Object> files = new ArrayList<>();
        for (String id : mods) {
            byte[] jar = ModrinthHosts.fabricMod(id, id, version, obj("fabricloader", "*", "minecraft", minecraft));
            Blobs.Blob blob = Blobs.put(BUCKET + profile + "/mods/" + id + "-" + version + ".jar", jar);
            files.add(obj("path", "mods/" + id + "-" + version + ".jar", "hashes", obj("sha1", blob.sha1()),
                "downloads", arr(blob.url()), "fileSize", blob.size()));
        }
        String index = Json.write(obj("formatVersion", 1, "game", "minecraft", "versionId", version, "name", profile,
            "files", files, "dependencies", obj("minecraft", minecraft, "fabric-loader", FabricHosts.LOADERS.get(0))));
        Blobs.Blob pack = Blobs.put(BUCKET + profile + "/" + version + ".mrpack",
            ModrinthHosts.zip(Map.of("modrinth.index.json", index.getBytes(StandardCharsets.UTF_8))));
        releases.put(profile, obj("version", version, "minecraft", minecraft, "loader_version", FabricHosts.LOADERS.get(0),
            "url", pack.url(), "sha256", pack.sha256(), "file_size", pack.size()));
    }
}
