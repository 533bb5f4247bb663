/*
 * Extracts CRL distribution point URIs from a certificate's extension using Bouncy Castle ASN.1
 * types.
 */
package com.brivirix.hd3.engine.smime.utils;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for reading S/MIME certificates.
 */
public abstract class SMIMEUtil {

    /**
     * Returns the URIs of the certificate's CRL distribution points extension, in order, or an
     * empty list when the certificate has no such extension.
     */
    public static List<String> getCrlDistributionPoints(X509Certificate cert) throws IOException {
        final List<String> crlUrls = new ArrayList<>();
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
        // unwrapped once before being parsed as CRLDistPoint.
        final byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (extension == null) {
            return crlUrls;
        }

        final CRLDistPoint distPoint = CRLDistPoint.getInstance(
                ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets()));
        for (DistributionPoint point : distPoint.getDistributionPoints()) {
            final DistributionPointName pointName = point.getDistributionPoint();
            // Points given as a name relative to the CRL issuer, or with no name at all, are
            // skipped.
            if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
                // Only URI general names are kept; directory names and other forms in the same
                // point are dropped.
                if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    // Points and names keep their extension order, and duplicates are not removed.
                    // CRLDownloader deduplicates them later.
                    crlUrls.add(((ASN1String) name.getName()).getString());
                }
            }
        }
        return crlUrls;
    }
}
