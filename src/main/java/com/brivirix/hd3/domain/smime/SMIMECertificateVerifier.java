/*
 * Declares the checks a caller runs on a recipient's certificate: validity, default date and
 * self-signature checks, distribution point lookup, and CRL verification with storage. Each
 * failure kind is reported through its own checked exception.
 */
package com.brivirix.hd3.domain.smime;

import android.content.Context;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

/** Checks the certificates of S/MIME recipients. */
public interface SMIMECertificateVerifier {
    /**
     * checkLifetime is passed on to the implementation, which decides whether the recipient's
     * cached update time is also tested.
     */
    void checkValid(EasRecipientEntity recipient, boolean checkLifetime)
            throws CertificateVerificationException, RevokedOrExpiredCertificateException,
            CRLNotFoundException;

    List<String> checkDistPointList(X509Certificate x509Cert) throws CRLNotFoundException;

    /**
     * Takes the same list shape that CertificateRepository.verifyCRLAndUpdateDB updates, together
     * with the leniency setting.
     */
    List<CertificateCRLWrapper> verifyCRLAndUpdateDB(Context context,
                                                     List<CertificateCRLWrapper> recipientList,
                                                     boolean lenientCRLCheck)
            throws RevokedOrExpiredCertificateException;

    List<String> getCrlDistributionPoints(X509Certificate x509Cert) throws IOException;

    /**
     * verifySelfSignedCert is passed on to the implementation, which decides how self-signed
     * certificates are treated.
     */
    void checkDefaultValid(X509Certificate x509Cert, boolean verifySelfSignedCert)
            throws RevokedOrExpiredCertificateException, CertificateVerificationException;
}
