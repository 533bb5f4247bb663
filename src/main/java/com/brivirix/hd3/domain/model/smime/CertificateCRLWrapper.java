/*
 * An immutable bundle of a recipient, its parsed certificate and its CRL distribution points,
 * passed from the caller through the downloader to the repository.
 */
package com.brivirix.hd3.domain.model.smime;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;

import java.security.cert.X509Certificate;
import java.util.List;

/** A recipient, its parsed certificate and the certificate's CRL distribution points. */
public class CertificateCRLWrapper {
    /**
     * Kept as the same instance the caller holds, so flag changes made during verifyCRLAndUpdateDB
     * show through it.
     */
    private final EasRecipientEntity recipient;
    private final X509Certificate certificate;
    /**
     * Matched by exact string against CRLFileWrapper points.
     */
    private final List<String> distributionPoints;

    public CertificateCRLWrapper(EasRecipientEntity recipient, X509Certificate certificate,
                                 List<String> distributionPoints) {
        this.recipient = recipient;
        this.certificate = certificate;
        this.distributionPoints = distributionPoints;
    }

    public EasRecipientEntity getRecipient() {
        return recipient;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public List<String> getDistributionPoints() {
        return distributionPoints;
    }
}
