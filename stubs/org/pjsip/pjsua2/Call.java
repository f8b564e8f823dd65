// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): one call and its state machine. Callbacks
// fire synchronously on the caller's thread; the remote side is played by SipNetwork.
package org.pjsip.pjsua2;

public class Call {
    private final Account account;
    private final int id;
    private volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private volatile pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private volatile String remoteUri = "";
    private volatile boolean deleted;
    private long confirmedAt = -1;
    private long disconnectedAt = -1;
    private pjsua_call_media_status mediaStatus; // null until media is set up
    private AudioMedia audioMedia = new AudioMedia();
    private final StringBuilder dtmf = new StringBuilder();

    public Call(Account acc, int callId) {
        account = acc;
        if (callId < 0) {
            id = SipNetwork.newCallId();
        } else {
            String uri = SipNetwork.claimIncoming(callId);
            if (uri == null) {
                throw new IllegalArgumentException("No incoming call with id " + callId);
            }
            id = callId;
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            remoteUri = uri;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
        SipNetwork.addCall(this);
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("Call object already used");
        }
        if (account == null) {
            throw new Exception("No account");
        }
        if (dstUri == null || !(dstUri.startsWith("sip:") || dstUri.startsWith("sips:"))) {
            throw new Exception("Invalid URI: " + dstUri);
        }
        remoteUri = dstUri;
        role = pjsip_role_e.PJSIP_ROLE_UAC;
        // The call reaches EARLY before makeCall returns, with no reply from a remote side. In
        // pjsua2, EARLY follows a provisional response such as 180 Ringing.
        if (advance(pjsip_inv_state.PJSIP_INV_STATE_NULL, pjsip_inv_state.PJSIP_INV_STATE_CALLING)) {
            advance(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_EARLY);
        }
    }

    /** 200 (or no code) connects; 1xx makes the call EARLY (ringing); 300 and above rejects it. */
    public void answer(CallOpParam prm) throws Exception {
        pjsip_inv_state from = state;
        if (deleted || role != pjsip_role_e.PJSIP_ROLE_UAS
                || (from != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && from != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new Exception("No incoming call to answer");
        }
        int code = (prm == null || prm.statusCode == null) ? 200 : prm.statusCode.swigValue();
        if (code < 200) {
            if (from == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                advance(from, pjsip_inv_state.PJSIP_INV_STATE_EARLY);
            }
        } else if (code < 300) {
            // Answering with 2xx confirms the call and starts audio at once, while pjsua2 moves to
            // CONFIRMED only after the caller's ACK arrives.
            connect();
        } else {
            advance(from, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        pjsip_inv_state from = state;
        if (deleted || from == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        if (from == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("Call not started");
        }
        advance(from, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    public void setHold(CallOpParam prm) throws Exception {
        if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("Call not confirmed");
        }
        // Hold applies at once and no re-INVITE is sent. pjsua2 sends one and reports the new
        // media state when the remote side answers.
        renegotiate(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    /** With the unhold flag in the call setting, a held call's audio is active again; else it stays as it is. */
    public void reinvite(CallOpParam prm) throws Exception {
        if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("Call not confirmed");
        }
        boolean unhold = (prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
        renegotiate(unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : mediaStatus);
    }

    public void dialDtmf(String digits) throws Exception {
        if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception("Call not confirmed");
        }
        if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) {
            throw new Exception("Invalid DTMF digits: " + digits);
        }
        synchronized (this) {
            dtmf.append(digits);
        }
    }

    public synchronized CallInfo getInfo() {
        if (deleted) {
            return null;
        }
        long duration = 0;
        if (confirmedAt >= 0) {
            duration = (disconnectedAt >= 0 ? disconnectedAt : now()) - confirmedAt;
        }
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (mediaStatus != null) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, mediaStatus));
        }
        return new CallInfo(state, role, remoteUri, new TimeVal(duration), media);
    }

    public synchronized Media getMedia(int idx) {
        return (idx == 0 && mediaStatus != null) ? audioMedia : null;
    }

    /** Releases the call; a call still in progress ends silently. */
    public void delete() {
        synchronized (this) {
            if (deleted) {
                return;
            }
            deleted = true;
            if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                enter(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
            }
        }
        SipNetwork.removeCall(this);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    // ---- used by SipNetwork and SettingsTunnel ----

    pjsip_inv_state state() {
        return state;
    }

    pjsip_role_e role() {
        return role;
    }

    synchronized String dtmfDigits() {
        return dtmf.toString();
    }

    /** CONNECTING, CONFIRMED, then active audio; stops early if a callback ends the call. */
    void connect() {
        if (advance(state, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)
                && advance(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
            synchronized (this) {
                if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    return;
                }
                mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            }
            onCallMediaState(new OnCallMediaStateParam());
        }
    }

    void disconnect() {
        advance(state, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /** A media update re-creates the audio stream on a new port, which starts unconnected. */
    private void renegotiate(pjsua_call_media_status status) {
        synchronized (this) {
            mediaStatus = status;
            audioMedia = new AudioMedia();
        }
        onCallMediaState(new OnCallMediaStateParam());
    }

    /** Moves from 'from' to 'to' and fires onCallState; false when the call has moved on meanwhile. */
    private boolean advance(pjsip_inv_state from, pjsip_inv_state to) {
        synchronized (this) {
            if (deleted || state != from || from == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return false;
            }
            enter(to);
        }
        onCallState(new OnCallStateParam());
        return true;
    }

    private void enter(pjsip_inv_state to) {
        if (to == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            confirmedAt = now();
        } else if (to == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            disconnectedAt = now();
            if (mediaStatus != null) {
                mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
            }
        }
        state = to;
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }
}
