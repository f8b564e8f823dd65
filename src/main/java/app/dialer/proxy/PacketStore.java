package app.dialer.proxy;

import java.util.Arrays;

/**
 * Keeps the last plain packet sent, so a fallback route can encrypt and resend it.
 */
public class PacketStore {
    /** Room after the packet for the padding and trailer that PacketCodec.encrypt adds. */
    static final int TRAILER_ROOM = 113;

    public static byte[] lastPacket = new byte[0];

    public static void keep(byte[] packet) {
        lastPacket = Arrays.copyOf(packet, packet.length + TRAILER_ROOM);
    }
}
