// Stand-in for the DNS server that the DNS-server provisioning route asks: answers every A query
// on a loopback UDP port with one configured address.
package server;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Each reply echoes the query ID and question. A question that is not type A gets an empty answer
 * and no error code, and no name is ever really looked up.
 */
public class DnsResponder {
    final String address;
    DatagramSocket socket;

    public DnsResponder(String ipv4Address) {
        address = ipv4Address;
    }

    public int start(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    Message query = new Message(java.util.Arrays.copyOf(buffer, packet.getLength()));
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(query.getQuestion(), Section.QUESTION);
                    if (query.getQuestion().getType() == Type.A)
                        reply.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
                                InetAddress.getByName(address)), Section.ANSWER);
                    byte[] wire = reply.toWire();
                    socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                } catch (IOException e) {
                    if (socket.isClosed())
                        return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }
}
