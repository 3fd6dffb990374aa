// Stand-in for the edge functions of the launcher's Supabase project (served by SupabaseHost): the
// reachability function, which connects back to the caller on the asked port and does a status handshake.
package stubs;

import static stubs.Json.obj;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** {@code POST /functions/v1/reachability {"port": N}} → {@code {"reachable", "ip", "error"}}. */
final class SupabaseFunctions {
    private static final int TIMEOUT_MS = 5000;

    private SupabaseFunctions() {
    }

    static Reply handle(Request request) {
        if (!request.method().equals("POST") || !request.path().equals("/functions/v1/reachability")) return null;
        if (!SupabaseHost.KEY.equals(request.header("apikey"))) return Reply.json(401, obj("message", "Invalid API key"));
        Matcher m = Pattern.compile("\"port\"\\s*:\\s*(\\d+)").matcher(request.text());
        if (!m.find()) return Reply.json(400, obj("error", "port missing"));
        int port = Integer.parseInt(m.group(1));
        String forwarded = request.header("x-forwarded-for");
        String ip = forwarded != null ? forwarded.split(",")[0].trim() : request.peer().getAddress().getHostAddress();
        try {
            status(ip, port);
            return Reply.json(obj("reachable", true, "ip", ip, "error", null));
        } catch (IOException e) {
            return Reply.json(obj("reachable", false, "ip", ip, "error", String.valueOf(e.getMessage())));
        }
    }

    /** Handshake (next state: status) and status request; reads the status answer's length and id. */
    private static void status(String ip, int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(packet);
            varInt(data, 0);
            varInt(data, -1);
            byte[] host = ip.getBytes(StandardCharsets.UTF_8);
            varInt(data, host.length);
            data.write(host);
            data.writeShort(port);
            varInt(data, 1);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            varInt(out, packet.size());
            out.write(packet.toByteArray());
            varInt(out, 1);
            varInt(out, 0);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            readVarInt(in);
            if (readVarInt(in) != 0) throw new IOException("not a status answer");
        }
    }

    private static void varInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }
}
