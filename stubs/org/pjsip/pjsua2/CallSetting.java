// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): per-call media settings.
package org.pjsip.pjsua2;

public class CallSetting {
    long audioCount = 1;
    long videoCount;
    long flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
