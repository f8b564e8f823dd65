// Not a pjsua2 class: the network side of the stand-in SIP stack, played by runs and tests. It
// places incoming calls, answers and hangs up outgoing calls, reports missed calls and presence,
// and keeps the in-memory registry of accounts, calls and buddies the other stand-ins share.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SipNetwork {
    private static final List<Account> accounts = new ArrayList<Account>();
    private static final List<Call> calls = new ArrayList<Call>();
    private static final List<Buddy> buddies = new ArrayList<Buddy>();
    private static final Map<Integer, String> pendingIncoming = new HashMap<Integer, String>();
    private static int nextCallId;
    private static String missedNumber;

    private SipNetwork() {
    }

    /** A remote party calls; returns the new call's id after the account's onIncomingCall ran. */
    public static int callIn(String number) {
        Account target = null;
        int id;
        synchronized (SipNetwork.class) {
            for (int i = accounts.size() - 1; i >= 0 && target == null; i--) {
                if (accounts.get(i).isRegistered()) {
                    target = accounts.get(i);
                }
            }
            if (target == null) {
                throw new IllegalStateException("No registered account to receive the call");
            }
            String host = host(target.registrarUri());
            id = nextCallId++;
            pendingIncoming.put(id, "sip:" + number + "@" + (host.length() > 0 ? host : "127.0.0.1"));
        }
        target.onIncomingCall(new OnIncomingCallParam(id));
        return id;
    }

    /** The remote side answers the current outgoing call. */
    public static void answer() {
        Call call = currentCall();
        if (call == null || call.role() != pjsip_role_e.PJSIP_ROLE_UAC
                || (call.state() != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && call.state() != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new IllegalStateException("No outgoing call is ringing");
        }
        call.connect();
    }

    /** The remote side hangs up the current call. */
    public static void hangup() {
        Call call = currentCall();
        if (call == null) {
            throw new IllegalStateException("No call in progress");
        }
        call.disconnect();
    }

    public static void missCall(String number) {
        synchronized (SipNetwork.class) {
            missedNumber = number;
        }
        Endpoint.log("pjsua_call.c", "Adding Missed Call Number " + number);
    }

    public static void presence(String buddyUri, boolean online, String statusText) {
        List<Buddy> matches = new ArrayList<Buddy>();
        synchronized (SipNetwork.class) {
            for (Buddy b : buddies) {
                if (buddyUri != null && buddyUri.equals(b.uri())) {
                    matches.add(b);
                }
            }
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("No buddy with URI " + buddyUri);
        }
        for (Buddy b : matches) {
            b.presence(online, statusText);
        }
    }

    /** Digits dialled so far on the current call. */
    public static String lastDtmf() {
        Call call = currentCall();
        if (call == null) {
            throw new IllegalStateException("No call in progress");
        }
        return call.dtmfDigits();
    }

    /** Whether the current call's audio runs both ways: microphone into the call, the call into the speaker. */
    public static boolean audioFlows() throws Exception {
        Call call = currentCall();
        if (call == null) {
            throw new IllegalStateException("No call in progress");
        }
        AudioMedia port = (AudioMedia) call.getMedia(0);
        AudDevManager devices = Endpoint.instance().audDevManager();
        return port != null && devices.getCaptureDevMedia().transmitsTo(port)
                && port.transmitsTo(devices.getPlaybackDevMedia());
    }

    // ---- registry shared by the stand-in classes ----

    static synchronized Call currentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            pjsip_inv_state s = calls.get(i).state();
            if (s != pjsip_inv_state.PJSIP_INV_STATE_NULL && s != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return calls.get(i);
            }
        }
        return null;
    }

    static synchronized String missedNumber() {
        return missedNumber;
    }

    static synchronized int newCallId() {
        return nextCallId++;
    }

    static synchronized String claimIncoming(int id) {
        return pendingIncoming.remove(id);
    }

    static synchronized void addCall(Call call) {
        calls.add(call);
    }

    static synchronized void removeCall(Call call) {
        calls.remove(call);
    }

    static synchronized void addAccount(Account account) {
        accounts.add(account);
    }

    static synchronized void removeAccount(Account account) {
        accounts.remove(account);
    }

    static synchronized void addBuddy(Buddy buddy) {
        buddies.add(buddy);
    }

    static synchronized void removeBuddy(Buddy buddy) {
        buddies.remove(buddy);
    }

    /** User part of a SIP URI ("sip:user@host" gives "user"), or "" when there is none. */
    static String userPart(String uri) {
        String rest = afterScheme(uri);
        int at = rest.indexOf('@');
        return at < 0 ? "" : rest.substring(0, at).trim();
    }

    /** Host part of a SIP URI, without user, port or parameters; "" when there is none. */
    static String host(String uri) {
        String rest = afterScheme(uri);
        rest = rest.substring(rest.indexOf('@') + 1);
        int end = rest.length();
        for (char c : new char[] {':', ';', '>', '?'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return rest.substring(0, end).trim();
    }

    private static String afterScheme(String uri) {
        if (uri == null) {
            return "";
        }
        int lt = uri.indexOf('<');
        String s = lt >= 0 ? uri.substring(lt + 1) : uri;
        int colon = s.indexOf(':');
        return colon < 0 ? "" : s.substring(colon + 1);
    }
}
