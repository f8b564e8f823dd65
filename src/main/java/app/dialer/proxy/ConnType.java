package app.dialer.proxy;

/**
 * What a connector carries: a provisioning request or a balance request.
 */
public enum ConnType {
    PROV, BALANCE
}
