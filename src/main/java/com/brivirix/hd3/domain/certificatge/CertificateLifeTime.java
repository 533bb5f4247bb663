/*
 * Decides from a recipient's flags and update time whether its cached certificate must be resolved
 * again.
 */
package com.brivirix.hd3.domain.certificatge;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;

/**
 * How long a cached recipient certificate may be used before it is resolved anew.
 */
public class CertificateLifeTime {
    private final long lifeTimeMillis;

    public CertificateLifeTime(long lifeTimeMillis) {
        this.lifeTimeMillis = lifeTimeMillis;
    }

    /**
     * True when lastUpdate lies more than the lifetime back, or when the flags carry
     * FLAG_REVOKED: a revoked cached certificate has to be resolved anew.
     */
    public boolean isCertificateExpired(int flags, long lastUpdate) {
        // With a one-day lifetime of 86,400,000 ms, a lastUpdate 25 hours back gives true and one
        // 23 hours back gives false unless revoked. A difference exactly equal to the lifetime
        // gives false because the comparison is strict.
        return (flags & EasRecipientEntity.FLAG_REVOKED) != 0
                || System.currentTimeMillis() - lastUpdate > lifeTimeMillis;
    }
}
