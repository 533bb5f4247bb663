/*
 * A checked exception with a message and an optional cause, signalling that a certificate could
 * not be verified.
 */
package com.brivirix.hd3.domain.exception;

/** The certificate could not be verified: it does not parse, or it is refused as self-signed. */
public class CertificateVerificationException extends Exception {
    public CertificateVerificationException(String message) {
        super(message);
    }

    public CertificateVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
