/*
 * Checks a certificate's validity dates against the current time.
 */
package com.brivirix.hd3.engine.smime.verify.validate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/** A certificate is valid between its notBefore and notAfter dates. */
public class DateValidator implements Validator {
    @Override
    public boolean isCertificateValid(X509Certificate cert) {
        try {
            // Both date exceptions give false instead of propagating, so an expired certificate
            // and a not-yet-valid one look the same to the caller.
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
    }
}
