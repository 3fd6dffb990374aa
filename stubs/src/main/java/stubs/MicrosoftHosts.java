// Stand-in for Microsoft sign-in and the Minecraft services: the consumers OAuth endpoints (authorize page,
// token, device code), Xbox user and XSTS tokens, login_with_xbox and one player profile whose skin and capes
// change when the launcher uploads, resets, shows or hides them.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-in always succeeds as {@link #PLAYER}; tokens are random and checked along the chain. */
public final class MicrosoftHosts implements Host {
    public static final String PLAYER = "StubPlayer";
    public static final String PLAYER_ID = "5d1c0f6e2a7b4c3d9e8f1a2b3c4d5e6f";
    static final String OAUTH = "/consumers/oauth2/v2.0/";

    /** Authorization code → {code_challenge, redirect_uri}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Device code → polls so far. */
    private final Map<String, Integer> devices = new ConcurrentHashMap<>();
    private final Set<String> msAccess = ConcurrentHashMap.newKeySet();
    private final Set<String> refresh = ConcurrentHashMap.newKeySet();
    private final Set<String> xbox = ConcurrentHashMap.newKeySet();
    private final Set<String> xsts = ConcurrentHashMap.newKeySet();
    private final Set<String> minecraft = ConcurrentHashMap.newKeySet();

    private final Map<String, Object> defaultSkin;
    private final List<Map<String, Object>> capes = new ArrayList<>();
    private volatile Map<String, Object> skin;

    public MicrosoftHosts() {
        defaultSkin = obj("id", "default-steve", "state", "ACTIVE", "url", SkinHosts.texture(SkinHosts.skin(0, false)),
                "variant", "CLASSIC", "alias", "STEVE");
        skin = obj("id", "skin-1", "state", "ACTIVE", "url", SkinHosts.texture(SkinHosts.skin(1, true)),
                "variant", "SLIM");
        String[] aliases = {"Migrator", "Vanilla"};
        for (int i = 0; i < aliases.length; i++) {
            capes.add(obj("id", "cape-" + aliases[i].toLowerCase(), "state", i == 0 ? "ACTIVE" : "INACTIVE",
                    "url", SkinHosts.texture(SkinHosts.cape(10 + i)), "alias", aliases[i]));
        }
    }

    @Override
    public List<String> names() {
        return List.of("login.microsoftonline.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com",
                "api.minecraftservices.com");
    }

    @Override
    public Reply handle(Request r) throws Exception {
        return switch (r.host()) {
            case "login.microsoftonline.com" -> login(r);
            case "user.auth.xboxlive.com" -> !r.path().equals("/user/authenticate") ? null
                    : issue(xbox, field(r, "RpsTicket").replaceFirst("^d=", ""), msAccess, "xbl");
            case "xsts.auth.xboxlive.com" -> !r.path().equals("/xsts/authorize") ? null
                    : issue(xsts, field(r, "UserTokens"), xbox, "xsts");
            default -> minecraft(r);
        };
    }

    private Reply login(Request r) throws Exception {
        if (r.path().equals(OAUTH + "authorize") && r.method().equals("GET")) {
            Map<String, String> q = r.query();
            if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method"))
                    || q.get("client_id") == null || q.get("redirect_uri") == null) {
                return Reply.text(400, "bad authorize request");
            }
            String code = "code-" + UUID.randomUUID();
            codes.put(code, new String[] {q.get("code_challenge"), q.get("redirect_uri")});
            return Reply.redirect(q.get("redirect_uri") + "?code=" + code + "&state=" + q.get("state"));
        }
        if (!r.method().equals("POST")) return null;
        Map<String, String> form = Request.form(r.text());
        if (r.path().equals(OAUTH + "devicecode")) {
            String device = "device-" + UUID.randomUUID();
            devices.put(device, 0);
            return Reply.json(obj("device_code", device, "user_code", "STUB" + devices.size(),
                    "verification_uri", "https://www.microsoft.com/link", "expires_in", 900, "interval", 1,
                    "message", "Enter the code at https://www.microsoft.com/link"));
        }
        if (!r.path().equals(OAUTH + "token")) return null;
        String grant = String.valueOf(form.get("grant_type"));
        switch (grant) {
            case "authorization_code" -> {
                String[] issued = codes.remove(String.valueOf(form.get("code")));
                if (issued == null || !issued[1].equals(form.get("redirect_uri"))
                        || !issued[0].equals(challenge(String.valueOf(form.get("code_verifier"))))) {
                    return oauthError("invalid_grant");
                }
            }
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                Integer polls = devices.computeIfPresent(String.valueOf(form.get("device_code")), (k, n) -> n + 1);
                if (polls == null) return oauthError("expired_token");
                if (polls < 2) return oauthError("authorization_pending");
                devices.remove(form.get("device_code"));
            }
            case "refresh_token" -> {
                if (!refresh.remove(String.valueOf(form.get("refresh_token")))) return oauthError("invalid_grant");
            }
            default -> {
                return oauthError("unsupported_grant_type");
            }
        }
        return Reply.json(obj("token_type", "Bearer", "scope", form.get("scope"), "expires_in", 3600,
                "access_token", token(msAccess, "ms"), "refresh_token", token(refresh, "rt")));
    }

    private Reply minecraft(Request r) throws Exception {
        if (r.path().equals("/authentication/login_with_xbox")) {
            Matcher m = Pattern.compile("XBL3\\.0 x=([^;]+);(.+)").matcher(field(r, "identityToken"));
            if (!m.matches() || !xsts.contains(m.group(2))) return Reply.json(401, obj("error", "UNAUTHORIZED"));
            return Reply.json(obj("username", PLAYER_ID, "roles", arr(), "access_token", token(minecraft, "mc"),
                    "token_type", "Bearer", "expires_in", 86400));
        }
        if (!r.path().startsWith("/minecraft/profile")) return null;
        String auth = String.valueOf(r.header("Authorization"));
        if (!minecraft.contains(auth.replaceFirst("^Bearer ", ""))) return Reply.json(401, obj("error", "UNAUTHORIZED"));
        synchronized (this) {
            switch (r.method() + " " + r.path()) {
                case "GET /minecraft/profile" -> { }
                case "POST /minecraft/profile/skins" -> {
                    Map<String, byte[]> parts = multipart(r);
                    byte[] png = parts.get("file");
                    if (png == null) return Reply.json(400, obj("errorMessage", "No skin file"));
                    String variant = new String(parts.getOrDefault("variant", new byte[0]), StandardCharsets.UTF_8);
                    skin = obj("id", "skin-" + UUID.randomUUID(), "state", "ACTIVE", "url", SkinHosts.texture(png),
                            "variant", variant.equalsIgnoreCase("slim") ? "SLIM" : "CLASSIC");
                }
                case "DELETE /minecraft/profile/skins/active" -> skin = defaultSkin;
                case "PUT /minecraft/profile/capes/active" -> {
                    String id = field(r, "capeId");
                    if (capes.stream().noneMatch(c -> c.get("id").equals(id))) {
                        return Reply.json(400, obj("errorMessage", "Cape not owned"));
                    }
                    capes.forEach(c -> c.put("state", c.get("id").equals(id) ? "ACTIVE" : "INACTIVE"));
                }
                case "DELETE /minecraft/profile/capes/active" -> capes.forEach(c -> c.put("state", "INACTIVE"));
                default -> {
                    return null;
                }
            }
            return Reply.json(obj("id", PLAYER_ID, "name", PLAYER, "skins", arr(skin), "capes", capes));
        }
    }

    /** A new token of [kind] kept in [issued], when [given] is one of [known]. */
    private static Reply issue(Set<String> issued, String given, Set<String> known, String kind) {
        if (!known.contains(given)) return Reply.json(401, obj("XErr", 2148916233L, "Message", ""));
        return Reply.json(obj("IssueInstant", "2025-01-01T00:00:00Z", "NotAfter", "2099-01-01T00:00:00Z",
                "Token", token(issued, kind), "DisplayClaims", obj("xui", arr(obj("uhs", "stubuhs")))));
    }

    private static String token(Set<String> issued, String kind) {
        String token = kind + "-" + UUID.randomUUID();
        issued.add(token);
        return token;
    }

    private static Reply oauthError(String error) {
        return Reply.json(400, obj("error", error, "error_description", "stubs: " + error));
    }

    /** The first string value of [name] in a JSON body (a one-element array counts). */
    private static String field(Request r, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(r.text());
        return m.find() ? m.group(1) : "";
    }

    private static String challenge(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(Request r) {
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        String type = String.valueOf(r.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        String body = new String(r.body(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
