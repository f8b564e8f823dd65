package app.dialer.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Carries packets over plain HTTP: wrap puts bytes into one POST request, readReply reads one HTTP
 * reply, unwrap takes its body.
 */
public class HttpWrapper {
    /** A header value of the last reply read (its status line). */
    public static class Info {
        public String value;
    }

    public boolean keepAlive = true;
    public final Info info = new Info();

    /**
     * Mode 1 marks the body as deflate-encoded. A last request (close true), or a wrapper whose
     * keepAlive is off, asks the server to close the connection after its reply.
     */
    public byte[] wrap(byte[] data, int length, int mode, boolean close) {
        String head = "POST / HTTP/1.1\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + (mode == 1 ? "Content-Encoding: deflate\r\n" : "")
                + "Content-Length: " + length + "\r\n"
                + "Connection: " + (close || !keepAlive ? "close" : "keep-alive") + "\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
        byte[] request = Arrays.copyOf(headBytes, headBytes.length + length);
        System.arraycopy(data, 0, request, headBytes.length, length);
        return request;
    }

    /**
     * Reads one reply, headers and body. readMode 1 takes the body by its Content-Length, readMode
     * 0 reads until the server closes. Returns null when nothing arrives.
     */
    public byte[] readReply(InputStream in, int readMode, int encodeMode) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int c, matched = 0;
        while (matched < 4 && (c = in.read()) != -1) {
            reply.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        if (reply.size() == 0)
            return null;
        String head = new String(reply.toByteArray(), StandardCharsets.US_ASCII);
        info.value = head.split("\r\n", 2)[0];
        int length = -1;
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] buffer = new byte[4096];
        int body = 0, n;
        while ((readMode == 0 || length < 0 || body < length)
                && (n = in.read(buffer, 0, readMode == 1 && length >= 0 ? Math.min(buffer.length, length - body) : buffer.length)) != -1) {
            reply.write(buffer, 0, n);
            body += n;
        }
        return reply.toByteArray();
    }

    /**
     * The body of a reply read by readReply; empty when there is none.
     */
    public byte[] unwrap(byte[] reply) {
        if (reply == null)
            return new byte[0];
        for (int i = 0; i + 3 < reply.length; i++) {
            if (reply[i] == '\r' && reply[i + 1] == '\n' && reply[i + 2] == '\r' && reply[i + 3] == '\n')
                return Arrays.copyOfRange(reply, i + 4, reply.length);
        }
        return new byte[0];
    }
}
