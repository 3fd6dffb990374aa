// Stand-in for the launcher's update host, under a made-up name of the stand-in's own (the launcher names none; a
// build reads it from updateMetadataUrl): the release manifest of a newer version signed with a key made at start-up,
// its .sig, a second manifest whose signature doesn't match, and the download with ranges, which a test can cut short
// or hold back. It also writes the build properties of a run against the stand-ins and a stand-in desktop opener.
package stubs;

import static stubs.Json.arr;
import static stubs.Json.obj;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The launcher's update host: {@code /manifest.json} and its {@code .sig} name {@link #VERSION} for Linux. */
public final class UpdateHost implements Host {
    static final String NAME = "updates.stand-in.test";
    static final String BASE = "https://" + NAME;
    static final String VERSION = "0.1.5";
    /** The signing key of this run; its public half goes into the run's build properties only. */
    private static final KeyPair KEYS = keyPair();

    private final byte[] asset = new byte[300_000];
    private final byte[] signed;
    private final byte[] tampered;
    private final String signature;
    private volatile boolean publishTampered;
    /** The next download from byte 0 ends after this many bytes (0: whole). */
    private volatile int cut;
    /** The next download waits this long before it answers. */
    private volatile long holdMs;

    public UpdateHost() {
        new Random(15).nextBytes(asset);
        try {
            Map<String, Object> file = obj("url", BASE + "/files/FireoutClient-" + VERSION + ".bin",
                    "size", asset.length,
                    "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(asset)));
            signed = Json.write(obj("channels", obj("stable", obj("version", VERSION, "mandatory", false,
                    "minimumVersion", "0.1.0", "notes", arr("The update host stand-in's release."),
                    "assets", obj("linux-x64", file, "linux-aarch64", file))))).getBytes(StandardCharsets.UTF_8);
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(KEYS.getPrivate());
            signer.update(signed);
            signature = Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        tampered = new String(signed, StandardCharsets.UTF_8).replace("\"" + VERSION + "\"", "\"9.9.9\"")
                .getBytes(StandardCharsets.UTF_8);
        Blobs.put(BASE + "/tampered/manifest.json", tampered);
        Blobs.put(BASE + "/tampered/manifest.json.sig", signature);
    }

    @Override
    public List<String> names() {
        return List.of(NAME);
    }

    /**
     * {@code POST /stand-in?manifest=signed|tampered&cut=<bytes>&hold=<ms>} sets what {@code /manifest.json} serves
     * from now on, cuts the next download from byte 0 after that many bytes, holds the next download back.
     */
    @Override
    public Reply handle(Request r) throws Exception {
        switch (r.path()) {
            case "/manifest.json" -> {
                return Reply.bytes(200, "application/json", publishTampered ? tampered : signed);
            }
            case "/manifest.json.sig" -> {
                return Reply.text(200, signature);
            }
            case "/files/FireoutClient-" + VERSION + ".bin" -> {
                long hold = holdMs;
                holdMs = 0;
                Thread.sleep(hold);
                int length = r.header("Range") == null && cut > 0 ? cut : asset.length;
                if (r.header("Range") == null) cut = 0;
                return Reply.bytes(200, "application/octet-stream", Arrays.copyOf(asset, length));
            }
            case "/stand-in" -> {
                if (!r.method().equals("POST")) return null;
                Map<String, String> q = r.query();
                if (q.containsKey("manifest")) publishTampered = q.get("manifest").equals("tampered");
                if (q.containsKey("cut")) cut = Integer.parseInt(q.get("cut"));
                if (q.containsKey("hold")) holdMs = Long.parseLong(q.get("hold"));
                return Reply.text(200, "ok\n");
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Writes {@code <dir>/classpath/talsanix-build.properties}, the build properties of a run against the stand-ins
     * (a dev build: no manifestPublicKey), and {@code <dir>/bin/xdg-open}, a desktop opener that only prints what
     * it was given.
     */
    static void writeRunFiles(Path dir) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("classpath")).resolve("talsanix-build.properties"),
                "# Written by the stand-in server at its start: the build properties of a run against it.\n"
                        + "msClientId=test-client\n"
                        + "supabaseUrl=https://" + SupabaseHost.NAME + "\n"
                        + "supabasePublishableKey=" + SupabaseHost.KEY + "\n"
                        + "updateMetadataUrl=" + BASE + "\n"
                        + "launcherUpdatePublicKey=" + Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded())
                        + "\n");
        Path opener = Files.createDirectories(dir.resolve("bin")).resolve("xdg-open");
        Files.writeString(opener, "#!/bin/sh\necho \"xdg-open stand-in: $*\"\n");
        opener.toFile().setExecutable(true);
    }

    private static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
