// Stand-in for playit.gg: its API (api.playit.gg: claims, agent run data, tunnels), its claim page
// (playit.gg/claim/<code>, approve or reject) and the agent download (github.com release assets).
package stubs;

import static stubs.Json.obj;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One playit.gg account: claims flip by the claim page; an agent counts as connected once it asked for routing. */
public final class PlayitHosts implements Host {
    private static final String RELEASES = "/playit-cloud/playit-agent/releases/download/";

    private final Map<String, String> claims = new ConcurrentHashMap<>();
    /** Agent secret → agent id, and the agents that have connected. */
    private final Map<String, String> agents = new ConcurrentHashMap<>();
    private final Map<String, Boolean> connected = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tunnels = new ConcurrentHashMap<>();

    @Override
    public List<String> names() {
        return List.of("api.playit.gg", "playit.gg", "github.com");
    }

    @Override
    public Reply handle(Request request) throws Exception {
        return switch (request.host()) {
            case "api.playit.gg" -> api(request);
            case "playit.gg" -> claimPage(request);
            // Any path under the releases prefix, whatever tag or asset name it has, gets the same
            // script.
            default -> request.path().startsWith(RELEASES) ? agentDownload() : null;
        };
    }

    private Reply api(Request request) {
        String body = request.text();
        String key = request.header("Authorization");
        String agent = key == null ? null : agents.get(key.replaceFirst("^Agent-Key ", ""));
        switch (request.path()) {
            case "/claim/setup": {
                return success(claims.computeIfAbsent(text(body, "code"), c -> "WaitingForUserVisit"));
            }
            case "/claim/exchange": {
                String code = text(body, "code");
                if (!"UserAccepted".equals(claims.get(code))) return fail("ClaimNotAccepted");
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                String hex = HexFormat.of().formatHex(secret);
                agents.put(hex, UUID.randomUUID().toString());
                claims.remove(code);
                return success(obj("secret_key", hex));
            }
            default:
                break;
        }
        if (agent == null) return Reply.json(401, obj("status", "error", "data", "Unauthorized"));
        switch (request.path()) {
            case "/agents/routing/get":
                connected.put(agent, true);
                return success(obj("targets4", List.of(), "targets6", List.of()));
            case "/agents/rundata":
                if (!connected.containsKey(agent)) return fail("AgentNotConnected");
                return success(obj("agent_id", agent, "agent_type", "self-managed", "account_status", "ready",
                        "tunnels", List.of(), "pending", List.of()));
            case "/tunnels/list": {
                String id = text(body, "tunnel_id");
                String of = text(body, "agent_id");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> t : tunnels.values()) {
                    if (!agent.equals(t.get("owner"))) continue;
                    if (id != null && !id.equals(t.get("id"))) continue;
                    if (of != null && !of.equals(originData(t).get("agent_id"))) continue;
                    Map<String, Object> shown = new java.util.LinkedHashMap<>(t);
                    shown.remove("owner");
                    out.add(shown);
                }
                return success(obj("tunnels", out));
            }
            case "/tunnels/create": {
                String id = UUID.randomUUID().toString();
                int n = tunnels.size() + 1;
                tunnels.put(id, obj("id", id, "owner", agent, "name", text(body, "name"),
                        "tunnel_type", text(body, "tunnel_type"),
                        "origin", obj("type", "agent", "data", obj("agent_id", text(body, "agent_id"),
                                "local_ip", text(body, "local_ip"), "local_port", number(body, "local_port"))),
                        "alloc", obj("status", "allocated", "data",
                                obj("assigned_domain", "stand-in-" + n + ".joinmc.link", "port_start", 40000 + n))));
                return success(obj("id", id));
            }
            case "/tunnels/update": {
                Map<String, Object> t = tunnels.get(text(body, "tunnel_id"));
                if (t == null || !agent.equals(t.get("owner"))) return fail("TunnelNotFound");
                Map<String, Object> data = originData(t);
                data.put("local_ip", text(body, "local_ip"));
                data.put("local_port", number(body, "local_port"));
                return success(null);
            }
            default:
                return null;
        }
    }

    /** GET /claim/<code> shows the claim (and marks it visited); POST …/accept or …/reject decides it. */
    private Reply claimPage(Request request) {
        Matcher m = Pattern.compile("^/claim/([0-9a-f]+)(/accept|/reject)?$").matcher(request.path());
        if (!m.matches()) return null;
        String code = m.group(1);
        if (m.group(2) == null) {
            claims.merge(code, "WaitingForUser", (old, visit) -> old.equals("WaitingForUserVisit") ? visit : old);
            return Reply.html("<html><body><h1>Add agent " + code + "</h1>"
                    + "<form method=post action=/claim/" + code + "/accept><button>Accept</button></form>"
                    + "<form method=post action=/claim/" + code + "/reject><button>Reject</button></form></body></html>");
        }
        String state = m.group(2).equals("/accept") ? "UserAccepted" : "UserRejected";
        claims.put(code, state);
        return Reply.html("<html><body>" + state + "</body></html>");
    }

    /** The agent for every platform: a script that runs {@link PlayitAgent} on this machine's Java. */
    private Reply agentDownload() throws Exception {
        Path jar = Path.of(PlayitHosts.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String script = "#!/bin/sh\nexec '" + java + "' -cp '" + jar + "' " + PlayitAgent.class.getName() + " \"$@\"\n";
        return Reply.bytes(200, "application/octet-stream", script.getBytes());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> originData(Map<String, Object> tunnel) {
        return (Map<String, Object>) ((Map<String, Object>) tunnel.get("origin")).get("data");
    }

    private static Reply success(Object data) {
        return Reply.json(obj("status", "success", "data", data));
    }

    private static Reply fail(String reason) {
        return Reply.json(400, obj("status", "fail", "data", reason));
    }

    /** A string member of a flat JSON body, or null (also for JSON null). */
    private static String text(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Integer number(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
