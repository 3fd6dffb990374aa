// The one local stand-in server for every outside host the launcher names: HTTPS on <ip>:443, HTTP on <ip>:80,
// routed by the Host header. It writes a hosts file and a trust store that JVMs reach it through.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** {@code java -jar stubs.jar [--dir <dir>] [--ip <ip>]}: serves until killed; writes {@code <dir>/ready} when up. */
public final class StubServer {
    static final String PASSWORD = "changeit";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private StubServer() {
    }

    /** THE registration list: every group of stand-in hosts. Add a line for a new host file here. */
    static List<Host> hosts() {
        return List.of(
                new MojangHosts(),
                new FabricHosts(),
                new ForgeMavens(),
                new OptiFineHost(),
                new ModrinthHosts(),
                new MicrosoftHosts(),
                new SkinHosts(),
                new SupabaseHost(),
                new PlayitHosts(),
                new UpdateHost());
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("target/stubs");
        String ip = "127.0.0.1";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--ip" -> ip = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        dir = Files.createDirectories(dir).toAbsolutePath();
        Files.deleteIfExists(dir.resolve("ready"));

        Map<String, Host> byName = new TreeMap<>();
        for (Host host : hosts()) for (String name : host.names()) byName.put(name.toLowerCase(), host);
        List<String> names = new ArrayList<>(byName.keySet());

        List<String> hostsLines = new ArrayList<>();
        for (String name : names) hostsLines.add(ip + " " + name);
        hostsLines.add(ip + " localhost");
        hostsLines.add(ip + " " + machineName());
        Path hostsFile = Files.write(dir.resolve("hosts"), hostsLines);

        Path keyStore = certificate(dir, names, ip);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress(ip, 443), 64);
            http = HttpServer.create(new InetSocketAddress(ip, 80), 64);
        } catch (java.net.BindException e) {
            System.err.println("stubs: " + ip + ":443 or :80 is taken: another stand-in server? Give each run its own ip.");
            System.exit(1);
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", exchange -> serve(exchange, byName));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        Files.writeString(dir.resolve("java-options"), "-Djdk.net.hosts.file=" + hostsFile
                + " -Djavax.net.ssl.trustStore=" + dir.resolve("truststore.p12")
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + "\n");
        UpdateHost.writeRunFiles(dir);
        Files.writeString(dir.resolve("ready"), ip + "\n");
        System.out.println("stubs: " + names.size() + " host names on " + ip + ":443 and :80, files in " + dir);
    }

    /** The key store for these names; made again (with the trust store) when the names or the ip changed. */
    private static Path certificate(Path dir, List<String> names, String ip) throws Exception {
        StringBuilder san = new StringBuilder();
        for (String name : names) san.append("dns:").append(name).append(',');
        san.append("dns:localhost,ip:").append(ip);
        Path keyStore = dir.resolve("stubs.p12");
        Path trustStore = dir.resolve("truststore.p12");
        Path sanFile = dir.resolve("san.txt");
        if (Files.exists(keyStore) && Files.exists(trustStore) && Files.exists(sanFile)
                && Files.readString(sanFile).equals(san.toString())) return keyStore;
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Path cert = dir.resolve("stubs.crt");
        keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stubs", "-ext", "SAN=" + san, "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stubs", "-rfc", "-file", cert.toString(),
                "-keystore", keyStore.toString(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        Files.writeString(sanFile, san);
        return keyStore;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }

    /** This machine's own name, so that a JVM using the hosts file can still look itself up. */
    private static String machineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            try {
                return Files.readString(Path.of("/etc/hostname")).trim();
            } catch (IOException ignored) {
                return "localhost";
            }
        }
    }

    private static void serve(HttpExchange exchange, Map<String, Host> byName) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
                .toLowerCase();
        String method = exchange.getRequestMethod();
        Reply reply;
        try {
            Blobs.Blob blob = Blobs.get(host, exchange.getRequestURI().getRawPath());
            Host target = byName.get(host);
            if (blob != null && (method.equals("GET") || method.equals("HEAD"))) {
                reply = Reply.bytes(200, Blobs.type(exchange.getRequestURI().getPath()), blob.bytes());
            } else if (target != null) {
                Map<String, List<String>> headers = new LinkedHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v));
                reply = target.handle(new Request(method, host, exchange.getRequestURI().getPath(),
                        Request.form(exchange.getRequestURI().getRawQuery()), headers,
                        exchange.getRequestBody().readAllBytes(), exchange.getRemoteAddress()));
            } else {
                reply = null;
            }
            if (reply == null) reply = Reply.text(404, "stubs: nothing at " + host + exchange.getRequestURI() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "stubs: " + e + "\n");
        }
        System.out.println(method + " " + host + exchange.getRequestURI() + " -> " + reply.status());
        send(exchange, ranged(reply, exchange.getRequestHeaders().getFirst("Range")), method.equals("HEAD"));
    }

    /** A 200 cut to the asked byte range ({@code bytes=N-} or {@code bytes=N-M}) as a 206. */
    private static Reply ranged(Reply reply, String range) {
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (reply.status() != 200 || m == null || !m.matches()) return reply;
        int length = reply.body().length;
        int start = Integer.parseInt(m.group(1));
        // Only a single `bytes=N-` or `bytes=N-M` range matches. A suffix range such as
        // `bytes=-500`, or a list of ranges, gets the whole 200, where a server keeping the HTTP
        // Range standard would answer with just the asked part.
        int end = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Integer.parseInt(m.group(2)));
        if (start >= length || start > end) {
            return Reply.text(416, "").with("Content-Range", "bytes */" + length);
        }
        Reply part = new Reply(206, reply.type(), Arrays.copyOfRange(reply.body(), start, end + 1), reply.headers());
        return part.with("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }

    private static void send(HttpExchange exchange, Reply reply, boolean head) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        reply.headers().forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        boolean empty = head || reply.body().length == 0;
        exchange.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        }
        exchange.close();
    }
}
