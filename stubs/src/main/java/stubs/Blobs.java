// The files every stand-in host serves, by URL, with their sha1, sha256 and size computed at start-up.
package stubs;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The served files: put one under its full URL, and {@link StubServer} answers GETs for it. */
public final class Blobs {
    /** A served file. */
    public record Blob(String url, byte[] bytes, String sha1, String sha256) {
        public long size() {
            return bytes.length;
        }

        /** {@code {"sha1","size","url"}}, the download entry of the Mojang formats. */
        public Map<String, Object> entry() {
            return Json.obj("sha1", sha1, "size", size(), "url", url);
        }

        /** {@link #entry()} with the {@code path} of a library artifact first. */
        public Map<String, Object> artifact(String path) {
            return Json.obj("path", path, "sha1", sha1, "size", size(), "url", url);
        }
    }

    private static final Map<String, Blob> FILES = new ConcurrentHashMap<>();

    private Blobs() {
    }

    /** Serves {@code bytes} at {@code url} (http and https alike) and returns the file's facts. */
    public static Blob put(String url, byte[] bytes) {
        Blob blob = new Blob(url, bytes, hex("SHA-1", bytes), hex("SHA-256", bytes));
        FILES.put(key(URI.create(url).getHost(), URI.create(url).getRawPath()), blob);
        return blob;
    }

    public static Blob put(String url, String text) {
        return put(url, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The file served at this host name and path, or null. */
    public static Blob get(String host, String path) {
        return FILES.get(key(host, path));
    }

    public static String sha1(byte[] bytes) {
        return hex("SHA-1", bytes);
    }

    public static String type(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".jar")) return "application/java-archive";
        if (path.endsWith(".xml") || path.endsWith(".pom")) return "application/xml";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".txt") || path.endsWith(".sha1")) return "text/plain";
        return "application/octet-stream";
    }

    private static String key(String host, String path) {
        return host.toLowerCase() + path;
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
