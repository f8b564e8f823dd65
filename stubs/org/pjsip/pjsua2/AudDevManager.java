// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): the sound device ports (microphone and speaker).
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }
}
