// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): list of a call's media streams.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CallMediaInfoVector {
    private final List<CallMediaInfo> items = new ArrayList<CallMediaInfo>();

    void add(CallMediaInfo info) {
        items.add(info);
    }

    public int size() {
        return items.size();
    }

    public CallMediaInfo get(int i) {
        return items.get(i);
    }
}
