/*
 * A checked exception whose revoked flag tells a caller whether the certificate was refused as
 * revoked or only as expired.
 */
package com.brivirix.hd3.domain.exception;

/** The certificate is out of its dates or its lifetime, or it is revoked (then the flag is set). */
public class RevokedOrExpiredCertificateException extends Exception {
    private final boolean revoked;

    public RevokedOrExpiredCertificateException(String message, boolean revoked) {
        super(message);
        this.revoked = revoked;
    }

    public boolean isRevoked() {
        return revoked;
    }
}
