// Stand-in for the provisioning and balance server: decodes what the app sends (PacketCodec) and
// computes its replies from it. TCP framing (two-byte length + packet) and HTTP POST share one
// loopback port, told apart by the first byte of a connection.
package server;

import com.app.homecall.provisioning.PacketCodec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each connection is served on its own daemon thread and carries one request and one reply before
 * it is closed. Both framings share the same answer logic, and deflate is undone before it and
 * redone after it.
 */
public class ProvisioningServer {
    final String pin;
    final int clientId;
    final Map<Integer, String> balances;
    final AtomicInteger answered = new AtomicInteger();
    ServerSocket socket;

    public ProvisioningServer(String pin, int clientId, Map<Integer, String> balances) {
        this.pin = pin;
        this.clientId = clientId;
        this.balances = balances;
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread handler = new Thread(() -> serve(connection));
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Packets received and handled. */
    public int requests() {
        return answered.get();
    }

    void serve(Socket connection) {
        try (Socket s = connection) {
            PushbackInputStream raw = new PushbackInputStream(s.getInputStream());
            int first = raw.read();
            if (first < 0)
                return;
            raw.unread(first);
            DataInputStream in = new DataInputStream(raw);
            OutputStream out = s.getOutputStream();
            // Any connection whose first byte is 'P' is read as HTTP. Unlike a full HTTP server,
            // the request line and path are never checked, only Content-Length and a deflate
            // Content-Encoding are honoured, and chunked bodies are not read.
            if (first == 'P') {
                int length = 0;
                boolean deflate = false;
                String line;
                while (!(line = readLine(in)).isEmpty()) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                    if (lower.startsWith("content-encoding:") && lower.contains("deflate"))
                        deflate = true;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                byte[] reply = answer(deflate ? new m.a.a.a.a.a().b(body) : body);
                // A request that gets no reply closes the connection without sending any HTTP
                // response, not even a status line.
                if (reply == null)
                    return;
                if (deflate)
                    reply = new m.a.a.a.a.a().c(reply);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                        + (deflate ? "Content-Encoding: deflate\r\n" : "") + "Content-Length: " + reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
            } else {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                byte[] reply = answer(packet);
                if (reply == null)
                    return;
                DataOutputStream framed = new DataOutputStream(out);
                framed.writeShort(reply.length);
                framed.write(reply);
            }
            out.flush();
        } catch (Exception e) {
            System.err.println("server: " + e);
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        return line.toString("US-ASCII");
    }

    /** The reply to one packet; null for a packet that gets none (the settings update). */
    byte[] answer(byte[] packet) {
        int type = PacketCodec.readUint16(packet, 0);
        boolean plain = (type == 1 || type == 3 || type == 7) && PacketCodec.readUint16(packet, 2) == packet.length;
        if (!plain) {
            packet = PacketCodec.decrypt(packet.clone(), packet.length);
            type = PacketCodec.readUint16(packet, 0);
        }
        answered.incrementAndGet();
        byte[] reply = new byte[4096];
        if (type == 7) {
            String balance = balances.get(PacketCodec.readUint16(attribute(packet, 1), 0));
            PacketCodec.writeMessageHeader(reply, balance == null ? 9 : 8);
            if (balance != null)
                PacketCodec.appendAttribute(3, balance.getBytes(StandardCharsets.UTF_8), reply);
        } else if (type == 1) {
            byte[] transaction = new byte[0];
            String result;
            try {
                byte[] inner = attribute(packet, 2);
                inner = PacketCodec.decrypt(inner, inner.length);
                transaction = attribute(inner, 12);
                JSONObject request = (JSONObject) new JSONParser().parse(new String(attribute(inner, 14), StandardCharsets.UTF_8));
                // The PIN must match as an exact string. A missing Pin key or a non-string value
                // counts as a wrong PIN.
                result = pin.equals(request.get("Pin")) ? "{\"Success\":\"0\"}" : "{\"Error\":\"1\"}";
            } catch (Exception e) {
                result = "{\"Error\":\"2\"}";
            }
            byte[] inner = new byte[4096];
            PacketCodec.writeMessageHeader(inner, 20002);
            PacketCodec.appendAttribute(12, transaction, inner);
            int length = PacketCodec.appendAttribute(14, result.getBytes(StandardCharsets.UTF_8), inner);
            byte[] encrypted = PacketCodec.encrypt(Arrays.copyOf(inner, length + 113), length);
            PacketCodec.writeMessageHeader(reply, 6);
            PacketCodec.writeIntAttribute(1, result.contains("Success") ? clientId : 0, reply);
            PacketCodec.appendAttribute(2, encrypted, reply);
        } else {
            return null;
        }
        return Arrays.copyOf(reply, PacketCodec.readUint16(reply, 2));
    }

    /** The value of the first attribute of this type, or an exception when there is none. */
    static byte[] attribute(byte[] packet, int wanted) {
        int end = PacketCodec.readUint16(packet, 2);
        for (int offset = 4; offset + 4 <= end; ) {
            int type = PacketCodec.readUint16(packet, offset);
            int length = PacketCodec.readUint16(packet, offset + 2);
            if (type == wanted)
                return Arrays.copyOfRange(packet, offset + 4, offset + 4 + length);
            offset += 4 + length;
        }
        throw new IllegalArgumentException("no attribute " + wanted);
    }
}
