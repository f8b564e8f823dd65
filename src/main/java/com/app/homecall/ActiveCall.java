/*
 * Extends the pjsua2 Call to wire up audio once media is ready and to report state changes.
 * onCallMediaState links the sound device's capture and playback to each audio stream that is
 * active or on remote hold. onCallState notifies SipService.instance on every change and deletes
 * the native call once it has disconnected.
 */
package com.app.homecall;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * High-level Java Call class
 * <p/>
 * Specialization of Call object which handles media notifications
 */
class ActiveCall extends Call {
    public ActiveCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // Without call info no media can be looked up, so the event is ignored.
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            // A stream on remote hold is connected as well, not only an active one.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                // Index i in the info vector is the same media index that getMedia takes.
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);

                // connect ports
                try {
                    // Two links are made: capture device to the call, then the call to the
                    // playback device. A failure on either is ignored.
                    SipService.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(SipService.endpoint.audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCallState(OnCallStateParam prm) {

        // The listener is told before the disconnect check, so it still gets this call before
        // delete runs.
        SipService.instance.onCallUpdated(this);
        try {
            CallInfo ci = getInfo();

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Frees the native call once the state is DISCONNECTED. The object should not be
                // used after this.
                delete();
            }

        } catch (Exception e) {
            // ok now we don't care
        }

    }
}
