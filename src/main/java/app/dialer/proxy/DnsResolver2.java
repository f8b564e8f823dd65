package app.dialer.proxy;

import com.app.homecall.MainActivity;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.time.Duration;

import lib.base.util.Logger;

/**
 * The DNS fallback routes: the provisioning domain asked of the DNS server named in the settings,
 * and the alternate provisioning domain.
 */
public class DnsResolver2 {

    public static void sendViaGoogleDns(byte[] packet, String host) {
        String first = TransportManager.addresses("pref_key_prov_servers")[0];
        try {
            String dns = MainActivity.prefs.getString("pref_key_dns_server", "");
            SimpleResolver resolver = new SimpleResolver(TransportManager.host(dns));
            resolver.setPort(TransportManager.port(dns));
            resolver.setTimeout(Duration.ofSeconds(2));
            Record question = Record.newRecord(Name.fromString(TransportManager.host(first) + "."), Type.A, DClass.IN);
            Message reply = resolver.send(Message.newQuery(question));
            for (Record answer : reply.getSection(Section.ANSWER)) {
                if (answer instanceof ARecord) {
                    String ip = ((ARecord) answer).getAddress().getHostAddress();
                    MainActivity.prefs.edit().putString("saved_dns", ip + ":" + TransportManager.port(first)).apply();
                    TransportManager.send(packet, ip + ":" + TransportManager.port(first), ConnectionKind.NEW_DOMAIN_EX);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.logError("DNS server lookup failed: " + e);
        }
        TransportManager.next(packet, ConnectionKind.NEW_DOMAIN_EX, host);
    }

    public static void sendViaNewDomain(byte[] packet, String host) {
        String address = MainActivity.prefs.getString("pref_key_new_domain", "");
        if (address.isEmpty())
            TransportManager.next(packet, ConnectionKind.SAVED_DNS_EX, host);
        else
            TransportManager.send(packet, address, ConnectionKind.SAVED_DNS_EX);
    }
}
