// Stand-in for the platform's permission constants.
package com.pb.spectrum.platform.server.common.security.acl;

/**
 * Permissions as bits of an ACL mask.
 */
public enum SpectrumPermission {
    READ(1),
    DELETE(8),
    EXECUTE(32);

    private final int mask;

    SpectrumPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
