// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    private final List<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

    public void add(AuthCredInfo info) {
        items.add(info);
    }

    public AuthCredInfo get(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
