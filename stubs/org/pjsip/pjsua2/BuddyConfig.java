// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): buddy settings (URI, subscribe flag),
// persisted as a "BuddyConfig" container (the next element when the node is an array).
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";
    private boolean subscribe;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode c = node.readContainer("BuddyConfig");
        String u = c.readString("uri");
        boolean s = c.readBool("subscribe");
        uri = u;
        subscribe = s;
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode c = node.writeNewContainer("BuddyConfig");
        c.writeString("uri", uri);
        c.writeBool("subscribe", subscribe);
    }
}
