// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): account settings (identity, registrar,
// credentials), persisted in a child container "AccountConfig".
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    /**
     * Only the id URI, the registrar URI and the credentials are read and written here. pjsua2's
     * AccountConfig also persists its other sub-configs, such as media, NAT, presence and video
     * settings.
     */
    public void readObject(ContainerNode node) throws Exception {
        ContainerNode c = node.readContainer("AccountConfig");
        String id = c.readString("idUri");
        String registrar = c.readString("registrarUri");
        ContainerNode creds = c.readArray("authCreds");
        AuthCredInfoVector list = new AuthCredInfoVector();
        while (creds.hasUnread()) {
            ContainerNode cred = creds.readContainer("AuthCredInfo");
            list.add(new AuthCredInfo(cred.readString("scheme"), cred.readString("realm"),
                    cred.readString("username"), Integer.parseInt(cred.readString("dataType")),
                    cred.readString("data")));
        }
        // Fields change only once everything has been read.
        idUri = id;
        regConfig.setRegistrarUri(registrar);
        AuthCredInfoVector target = sipConfig.getAuthCreds();
        target.clear();
        for (int i = 0; i < list.size(); i++) {
            target.add(list.get(i));
        }
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode c = node.writeNewContainer("AccountConfig");
        c.writeString("idUri", idUri);
        c.writeString("registrarUri", regConfig.getRegistrarUri());
        ContainerNode creds = c.writeNewArray("authCreds");
        AuthCredInfoVector list = sipConfig.getAuthCreds();
        for (int i = 0; i < list.size(); i++) {
            AuthCredInfo info = list.get(i);
            ContainerNode cred = creds.writeNewContainer("AuthCredInfo");
            cred.writeString("scheme", info.scheme);
            cred.writeString("realm", info.realm);
            cred.writeString("username", info.username);
            cred.writeString("dataType", String.valueOf(info.dataType));
            cred.writeString("data", info.data);
        }
    }
}
