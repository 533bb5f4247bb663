/*
 * Checks S/MIME recipient certificates. It parses stored certificate bytes with an X.509
 * CertificateFactory, can reject self-signed certificates by verifying them against their own
 * public key with a Bouncy Castle provider, and asks a date Validator whether the certificate is
 * currently valid. A lifetime rule from CertificateLifeTime, based on the recipient's flags and
 * last update, can fail a recipient before its certificate is parsed. CRL work is delegated:
 * distribution points come from SMIMEUtil, downloads come from a downloader built by the
 * DomainFactory with the stored LDAP settings, and the revocation check and database update go to
 * the injected CertificateRepository. Unexpected errors are wrapped in
 * CertificateVerificationException.
 */
package com.brivirix.hd3.engine.smime.verify;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.certificatge.CertificateLifeTime;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.manager.ICRLDownloader;
import com.brivirix.hd3.domain.model.CRLFileWrapper;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.repository.LDAPRepository;
import com.brivirix.hd3.domain.smime.RevocationChecker;
import com.brivirix.hd3.domain.smime.SMIMECertificateVerifier;
import com.brivirix.hd3.engine.smime.utils.SMIMEUtil;
import com.brivirix.hd3.engine.smime.verify.validate.DateValidator;
import com.brivirix.hd3.engine.smime.verify.validate.Validator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateVerifier implements SMIMECertificateVerifier {
    private static final String TAG = "CertificateVerifier";
    /**
     * Used only in isSelfSigned to check a signature. Creating the provider instance does not
     * register it with Security.
     */
    private Provider provider = new BouncyCastleProvider();
    /**
     * Stays null if the X.509 factory cannot be created; checkValid then hits a
     * NullPointerException, which its generic catch wraps as CertificateVerificationException.
     */
    private CertificateFactory certFactory;
    private final RevocationChecker revocationChecker;
    private final CertificateLifeTime lifeTime;
    private final CertificateRepository repository;
    /**
     * The injected repository receives the CRL verification results, while this one, taken from
     * the DomainFactory, is handed to the CRL downloader.
     */
    private final CertificateRepository certificateRepo;
    private final LDAPRepository ldapRepo;
    private final DomainFactory domainFactory;
    private final Validator validator;

    public CertificateVerifier(DomainFactory domainFactory,
                               CertificateRepository repository,
                               RevocationChecker revocationVerifier,
                               CertificateLifeTime lifeTime) {
        this.repository = repository;
        this.ldapRepo = domainFactory.getLDAPRepository();
        this.certificateRepo = domainFactory.getCertificateRepository();
        this.domainFactory = domainFactory;
        this.revocationChecker = revocationVerifier;
        this.lifeTime = lifeTime;
        this.validator = new DateValidator();
        try {
            certFactory = CertificateFactory.getInstance("X.509");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void verifyCertificate(X509Certificate cert, boolean verifySelfSignedCert)
            throws CertificateVerificationException,
            RevokedOrExpiredCertificateException, CRLNotFoundException {
        try {
            // With verifySelfSignedCert false, a self-signed certificate is rejected before the
            // date check; with true, the self-sign test is skipped and only the validator decides.
            if (!verifySelfSignedCert && isSelfSigned(cert)) {
                // We'll throw an exception when a root certificate is found.
                throw new CertificateVerificationException("The certificate is self-signed.");
            }

            if (!validator.isCertificateValid(cert)) {
                throw new RevokedOrExpiredCertificateException("Error Certification Valid: " +
                        cert.getSubjectX500Principal(), false);
            }
        } catch (CertPathBuilderException certPathEx) {
            // This catch must precede the one for its superclass GeneralSecurityException, or the
            // compiler reports it as unreachable.
            throw new CertificateVerificationException(
                "Error building certification path: " + cert.getSubjectX500Principal(), certPathEx);
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException("Error general error: " + cert.getSubjectX500Principal(), e);
        } catch (CertificateVerificationException | RevokedOrExpiredCertificateException e) {
            // The domain exceptions pass through unchanged instead of being wrapped.
            throw e;
        }
    }

    /**
     * Gets if the certificate is self-signed
     * @param cert Certificate to be verified for self-sign signature
     */
    private boolean isSelfSigned(X509Certificate cert) throws GeneralSecurityException {
        // verify succeeds only if the signature checks out with the certificate's own public key,
        // as for a root CA. A certificate signed by another key fails with SignatureException or
        // InvalidKeyException and gives false. Other errors, such as a missing algorithm,
        // propagate to the caller.
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key, provider);
            return true;
        } catch (SignatureException | InvalidKeyException ex) {
            // Invalid signature or key --> not self-signed
            LogTimber.tag(TAG).v("Couldn't get signature information - returning false", ex);
            return false;
        }
    }

    @Override
    public void checkValid(EasRecipientEntity recipient, boolean checkLifetime)
        throws CertificateVerificationException, RevokedOrExpiredCertificateException, CRLNotFoundException {

        if (checkLifetime) {
            // The lifetime rule runs before parsing, so an expired recipient fails even if its
            // stored certificate is unreadable; it is skipped when checkLifetime is false.
            if (lifeTime.isCertificateExpired(recipient.getFlags(), recipient.getLastUpdate())) {
                throw new RevokedOrExpiredCertificateException("Certificate Expired (Lifetime)",
                        false);
            }
        }


        try {
            // The X.509 factory accepts DER or PEM-encoded certificate bytes.
            final X509Certificate cert = (X509Certificate)certFactory.generateCertificate(
                    new ByteArrayInputStream(recipient.getCertificate().getBytes()));


            // Passing true skips the self-signed rejection, so a self-signed recipient certificate
            // passes when its dates are valid.
            verifyCertificate(cert, true);

        } catch (CertificateVerificationException |
                RevokedOrExpiredCertificateException |
                CRLNotFoundException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as unparseable bytes or a null certificate, becomes
            // CertificateVerificationException with the cause attached.
            throw new CertificateVerificationException("Error", e);
        }
    }

    /**
     * Applies only the lifetime rule from checkValid, with no parsing or date check; when
     * checkLifetime is false it does nothing.
     */
    public void checkExpired(EasRecipientEntity recipient, boolean checkLifetime)
            throws RevokedOrExpiredCertificateException {
        if (checkLifetime) {
            if (lifeTime.isCertificateExpired(recipient.getFlags(), recipient.getLastUpdate())) {
                throw new RevokedOrExpiredCertificateException("Certificate Expired (Lifetime)",
                        false);
            }
        }
    }

    @Override
    public List<String> checkDistPointList(X509Certificate x509Cert)
            throws CRLNotFoundException {
        try {
            List<String> crlDistPointList = getCrlDistributionPoints(x509Cert);

            // A certificate without CRL distribution points is treated as a missing CRL, not as a
            // pass.
            if (crlDistPointList.isEmpty()) {
                // verification failed because no crl information is included in certificate.
                throw new CRLNotFoundException();
            }
            return crlDistPointList;
        } catch (IOException e) {
            // An IOException from reading the extension is also reported as a missing CRL, with
            // the cause kept.
            throw new CRLNotFoundException(e);
        }
    }

    @Override
    public List<CertificateCRLWrapper> verifyCRLAndUpdateDB(Context context, List<CertificateCRLWrapper>recipientList, boolean lenientCRLCheck)
            throws RevokedOrExpiredCertificateException {
        // LDAP settings are fetched on every call, and a new downloader is built with them.
        List<LDAPServerConfigEntity> ldapSettings = ldapRepo.getLDAPSettings();

        ICRLDownloader crlDownloader = domainFactory.createCRLDownloader(certificateRepo, ldapSettings);
        // The lenient flag goes both to the download and to the repository check.
        List<CRLFileWrapper> CRLFileList = crlDownloader.downloadCRLList(recipientList, lenientCRLCheck, 15);

        // The injected repository checks the recipients against the downloaded CRLs and stores the
        // outcome; its list is returned.
        return repository.verifyCRLAndUpdateDB(recipientList, CRLFileList, lenientCRLCheck);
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

        try {
            // Same checks as verifyCertificate on an already parsed certificate. Without a
            // separate CertPathBuilderException branch, such errors get the generic message from
            // the GeneralSecurityException catch.
            if (!verifySelfSignedCert && isSelfSigned(x509Cert)) {
                // We'll throw an exception when a root certificate is found.
                throw new CertificateVerificationException("The certificate is self-signed.");
            }

            if (!validator.isCertificateValid(x509Cert)) {
                throw new RevokedOrExpiredCertificateException("Error Certification Valid: " +
                        x509Cert.getSubjectX500Principal(), false);
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateVerificationException("Error general error: " + x509Cert.getSubjectX500Principal(), e);
        } catch (CertificateVerificationException | RevokedOrExpiredCertificateException e) {
            throw e;
        }
    }
}
