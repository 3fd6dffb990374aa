// Stand-in for the skin browsing hosts: the MineSkin gallery (skins with search and paging, capes), the Mojang
// API and session server (player lookup with skin and cape), and textures.minecraft.net, all over a few skins and
// capes drawn at start-up.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/** Gallery skins {@link #GALLERY}, capes {@link #CAPES} and players {@link #PLAYERS}. */
public final class SkinHosts implements Host {
    /** Gallery skin names, newest first; {@link #COPY} repeats the first one's texture, as gallery lists do. */
    public static final List<String> GALLERY = List.of("Red Knight", "Blue Knight", "Green Archer", "Night Wizard",
            "Desert Ranger", "Red Knight Copy", "Ice Mage", "Forest Elf", "Sky Pirate", "Stone Golem", "Lava Knight",
            "Ocean Diver", "Moon Witch", "Sun Monk", "Cave Miner", "Snow Scout", "Iron Guard", "Gold Trader",
            "Jungle Hunter", "Ember Fox", "Storm Rider", "Pixel Panda", "Cherry Knight");
    static final int COPY = 5;
    public static final List<String> CAPES = List.of("Migrator", "Vanilla", "Cherry Blossom", "Purple Heart");
    /** Player → {id, skin seed, slim, cape seed (-1: none)}; a skin seed of -1 is the default skin. */
    public static final Map<String, Object[]> PLAYERS = Map.of(
            "StubSteve", new Object[] {"0b1c2d3e4f5061728394a5b6c7d8e9f0", 40, false, 50},
            "StubAlex", new Object[] {"1c2d3e4f5061728394a5b6c7d8e9f0a1", 41, true, -1},
            "DefaultDan", new Object[] {"2d3e4f5061728394a5b6c7d8e9f0a1b2", -1, false, -1});
    /** The most skins one gallery page holds, whatever size is asked. */
    static final int PAGE = 12;

    private final List<Map<String, Object>> gallery = new ArrayList<>();
    private final List<Map<String, Object>> capes = new ArrayList<>();

    public SkinHosts() {
        for (int i = 0; i < GALLERY.size(); i++) {
            int source = i == COPY ? 0 : i;
            boolean slim = source % 3 == 1;
            String url = texture(skin(100 + source, slim));
            gallery.add(obj("uuid", String.format("%032x", 0xA000 + i), "name", GALLERY.get(i),
                    "variant", i % 4 == 3 ? "unknown" : slim ? "slim" : "classic",
                    "texture", obj("hash", obj("skin", url.substring(url.lastIndexOf('/') + 1)), "url", obj("skin", url))));
        }
        for (int i = 0; i < CAPES.size(); i++) {
            capes.add(obj("uuid", String.format("%032x", 0xC000 + i), "alias", CAPES.get(i),
                    "url", texture(cape(60 + i)), "supported", true));
        }
    }

    @Override
    public List<String> names() {
        return List.of("api.mineskin.org", "api.mojang.com", "sessionserver.mojang.com", "textures.minecraft.net");
    }

    @Override
    public Reply handle(Request r) {
        String path = r.path();
        switch (r.host()) {
            case "api.mineskin.org" -> {
                if (path.equals("/v2/capes")) return Reply.json(obj("success", true, "capes", capes));
                if (path.equals("/v2/skins")) return skins(r.query());
            }
            case "api.mojang.com" -> {
                String name = path.replaceFirst("^/users/profiles/minecraft/", "");
                if (name.equals(path)) return null;
                for (Map.Entry<String, Object[]> p : PLAYERS.entrySet()) {
                    if (p.getKey().equalsIgnoreCase(name)) return Reply.json(obj("id", p.getValue()[0], "name", p.getKey()));
                }
                return Reply.json(404, obj("path", path, "errorMessage", "Couldn't find any profile with name " + name));
            }
            case "sessionserver.mojang.com" -> {
                for (Map.Entry<String, Object[]> p : PLAYERS.entrySet()) {
                    if (path.equals("/session/minecraft/profile/" + p.getValue()[0])) return session(p.getKey(), p.getValue());
                }
            }
            default -> {
            }
        }
        return null;
    }

    private Reply skins(Map<String, String> q) {
        String filter = q.getOrDefault("filter", "").toLowerCase();
        int size = Math.min(PAGE, Integer.parseInt(q.getOrDefault("size", String.valueOf(PAGE))));
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> s : gallery) {
            if (((String) s.get("name")).toLowerCase().contains(filter)) matching.add(s);
        }
        int from = 0;
        String after = q.get("after");
        for (int i = 0; after != null && i < matching.size(); i++) {
            if (matching.get(i).get("uuid").equals(after)) from = i + 1;
        }
        List<Map<String, Object>> page = matching.subList(from, Math.min(matching.size(), from + size));
        String next = from + size < matching.size()
                ? "/v2/skins?after=" + page.get(page.size() - 1).get("uuid") + "&size=" + size : null;
        return Reply.json(obj("success", true, "skins", page, "links", obj("self", "/v2/skins", "next", next)));
    }

    private static Reply session(String name, Object[] player) {
        Map<String, Object> textures = obj();
        if ((int) player[1] >= 0) {
            String url = texture(skin((int) player[1], (boolean) player[2]));
            textures.put("SKIN", (boolean) player[2] ? obj("url", url, "metadata", obj("model", "slim")) : obj("url", url));
        }
        if ((int) player[3] >= 0) textures.put("CAPE", obj("url", texture(cape((int) player[3]))));
        // The timestamp inside the textures value is fixed, where the session server puts the time
        // of the request.
        String value = Json.write(obj("timestamp", 1735689600000L, "profileId", player[0], "profileName", name,
                "textures", textures));
        return Reply.json(obj("id", player[0], "name", name, "properties", arr(obj("name", "textures",
                "value", Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))))));
    }

    /** Serves a texture at its textures.minecraft.net URL, named by its SHA-256. */
    static String texture(byte[] png) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(png);
            String url = "http://textures.minecraft.net/texture/" + HexFormat.of().formatHex(digest);
            Blobs.put(url, png);
            return url;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64×64 skin in colours from [seed]; a slim one leaves the classic arm's last columns clear. */
    static byte[] skin(int seed, boolean slim) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int base = java.awt.Color.HSBtoRGB((seed * 37 % 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                boolean gap = slim && x >= 54 && x <= 55 && y >= 20 && y <= 31;
                if (!gap) image.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0 ? base : base ^ 0x202020) | 0xFF000000);
            }
        }
        return png(image);
    }

    /** A 64×32 cape in a colour from [seed]. */
    static byte[] cape(int seed) {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        int base = java.awt.Color.HSBtoRGB((seed * 53 % 360) / 360f, 0.7f, 0.7f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, base | 0xFF000000);
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
