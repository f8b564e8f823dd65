package com.app.homecall.tunnel;

/**
 * The control packets ProvisioningHelper.buildControlPacket can build.
 */
public enum ControlType {
    PROV, SETTINGS_UPDATE
}
