// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): an audio port; remembers where it transmits to.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
    final List<AudioMedia> sinks = new ArrayList<AudioMedia>();

    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("startTransmit: no sink");
        }
        synchronized (sinks) {
            if (!sinks.contains(sink)) {
                sinks.add(sink);
            }
        }
    }

    boolean transmitsTo(AudioMedia sink) {
        synchronized (sinks) {
            return sinks.contains(sink);
        }
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }
}
