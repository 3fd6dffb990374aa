// One answer of a stand-in host: status, content type, body and extra headers.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a {@link Host} answers. */
public record Reply(int status, String type, byte[] body, Map<String, String> headers) {

    public static Reply bytes(int status, String type, byte[] body) {
        return new Reply(status, type, body, new LinkedHashMap<>());
    }

    public static Reply json(Object value) {
        return json(200, value);
    }

    /** {@code value} is written with {@link Json#write}; a String is sent as it is. */
    public static Reply json(int status, Object value) {
        String text = value instanceof String s ? s : Json.write(value);
        return bytes(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(int status, String text) {
        return bytes(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply html(String html) {
        return bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply redirect(String location) {
        return bytes(302, "text/plain", new byte[0]).with("Location", location);
    }

    /** The same reply with one more header. */
    public Reply with(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
