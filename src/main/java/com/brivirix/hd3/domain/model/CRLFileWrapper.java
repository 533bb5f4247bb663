/*
 * An immutable pair of a parsed CRL and the distribution point it was read from.
 */
package com.brivirix.hd3.domain.model;

import java.security.cert.X509CRL;

/** A CRL and the distribution point it was got from. */
public class CRLFileWrapper {
    /**
     * This is the key CertificateRepository compares against recipients' point lists.
     */
    private final String distributionPoint;
    private final X509CRL crl;

    public CRLFileWrapper(String distributionPoint, X509CRL crl) {
        this.distributionPoint = distributionPoint;
        this.crl = crl;
    }

    public String getDistributionPoint() {
        return distributionPoint;
    }

    public X509CRL getCrl() {
        return crl;
    }
}
