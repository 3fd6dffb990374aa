// Stand-in for playit.gg's agent program: run with the secret, it reports itself to the API and idles.
package stubs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** {@code playit --secret_path <file> start}: asks the API for routing (so rundata answers), then idles until killed. */
public final class PlayitAgent {
    private PlayitAgent() {
    }

    public static void main(String[] args) throws Exception {
        String secretPath = null;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--secret_path")) secretPath = args[i + 1];
        if (secretPath == null) {
            System.err.println("usage: playit --secret_path <file> start");
            System.exit(2);
        }
        String toml = Files.readString(Path.of(secretPath));
        // The secret is whatever lies between the first and the last double quote of the file, not
        // a parsed TOML value.
        String secret = toml.substring(toml.indexOf('"') + 1, toml.lastIndexOf('"'));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("https://api.playit.gg/agents/routing/get"))
                        .header("Authorization", "Agent-Key " + secret).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        System.out.println("playit (stand-in): " + answer.body());
        if (answer.statusCode() != 200) System.exit(1);
        System.out.println("playit (stand-in): connected");
        Thread.sleep(Long.MAX_VALUE);
    }
}
