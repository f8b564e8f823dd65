package app.dialer.proxy;

/**
 * The route a failed provisioning connector hands its packet to. NONE has no route.
 */
public enum ConnectionKind {
    DNS_EX, HARD_CODED_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, FREE_LIST, PROV_PROXY_EX, NONE
}
