/*
 * Thrown when a certificate has no CRL to check, optionally carrying the underlying cause.
 */
package com.brivirix.hd3.domain.exception;

/** No CRL could be found for the certificate: it names no distribution point, or they can't be read. */
public class CRLNotFoundException extends Exception {
    public CRLNotFoundException() {
    }

    public CRLNotFoundException(Throwable cause) {
        super(cause);
    }
}
