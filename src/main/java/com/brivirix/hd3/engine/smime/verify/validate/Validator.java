/*
 * A single rule that answers true or false for a certificate.
 */
package com.brivirix.hd3.engine.smime.verify.validate;

import java.security.cert.X509Certificate;

/** One rule a certificate is checked against. */
public interface Validator {
    boolean isCertificateValid(X509Certificate cert);
}
