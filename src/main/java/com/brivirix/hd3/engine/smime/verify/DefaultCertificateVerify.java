/*
 * Provides a reduced SMIMECertificateVerifier that only checks certificate dates through a
 * DateValidator. Recipients are parsed from their stored bytes and rejected when the validator
 * reports them invalid. No lifetime, self-signed or revocation checks are made: the CRL methods
 * return an empty list or the input list unchanged, so no CRL is downloaded or checked here.
 * getCrlDistributionPoints still reads the real extension through SMIMEUtil.
 */
package com.brivirix.hd3.engine.smime.verify;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.smime.SMIMECertificateVerifier;
import com.brivirix.hd3.engine.smime.utils.SMIMEUtil;
import com.brivirix.hd3.engine.smime.verify.validate.DateValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class DefaultCertificateVerify implements SMIMECertificateVerifier {
    /**
     * Null if the X.509 factory cannot be created; checkValid then wraps the resulting
     * NullPointerException in CertificateVerificationException.
     */
    private CertificateFactory certFactory;
    private final DateValidator validator = new DateValidator();

    public DefaultCertificateVerify() {
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void verifyCertificate(X509Certificate cert, boolean verifySelfSignedCert)
            throws CertificateVerificationException,
            RevokedOrExpiredCertificateException {
        // Only the date validator decides; no self-signed test is made.
        if (!validator.isCertificateValid(cert)) {
            throw new RevokedOrExpiredCertificateException("Error Certification Valid: " +
                    cert.getSubjectX500Principal(), false);
        }
    }

    @Override
    public void checkValid(EasRecipientEntity recipient, boolean checkLifetime)
            throws CertificateVerificationException, RevokedOrExpiredCertificateException, CRLNotFoundException {

        try {
            // No lifetime rule is applied before parsing, unlike CertificateVerifier.
            final X509Certificate cert = (X509Certificate)certFactory.generateCertificate(
                    new ByteArrayInputStream(recipient.getCertificate().getBytes()));


            verifyCertificate(cert, true);

        } catch (CertificateVerificationException |
                RevokedOrExpiredCertificateException e) {
            throw e;
        } catch (Exception e) {
            // Parse failures and other unexpected errors become CertificateVerificationException
            // with the cause attached.
            throw new CertificateVerificationException("Error", e);
        }
    }

    /**
     * The body is empty, so no recipient is ever reported expired by lifetime.
     */
    public void checkExpired(EasRecipientEntity recipient, boolean checkLifetime)
            throws RevokedOrExpiredCertificateException {
    }

    @Override
    public List<String> checkDistPointList(X509Certificate x509Cert) {
        // Returns a new empty list without reading the certificate, so unlike CertificateVerifier
        // it never throws CRLNotFoundException.
        return Lists.newArrayList();
    }

    @Override
    public List<CertificateCRLWrapper> verifyCRLAndUpdateDB(Context context, List<CertificateCRLWrapper>recipientList, boolean lenientCRLCheck) {
        // Returns the same list instance unchanged; nothing is downloaded or stored.
        return recipientList;
    }

    @Override
    public List<String> getCrlDistributionPoints(X509Certificate x509Cert)
            throws IOException {
        return SMIMEUtil.getCrlDistributionPoints(x509Cert);
    }

    @Override
    public void checkDefaultValid(X509Certificate x509Cert, boolean verifySelfSignedCert)
            throws RevokedOrExpiredCertificateException,
            CertificateVerificationException {

        // Only the date check applies, so self-signed certificates are accepted.
        if (!validator.isCertificateValid(x509Cert)) {
            throw new RevokedOrExpiredCertificateException("Error Certification Valid: " +
                    x509Cert.getSubjectX500Principal(), false);
        }
    }
}
