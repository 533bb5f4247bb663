/*
 * Builds test material in code: key pairs, certificates signed by a given issuer key, CRLs that
 * revoke one certificate, PEM text, and PIV key stores. card writes keys and self-signed
 * certificates into a Bouncy Castle PKCS12 store and loads its bytes through SmartCardProvider, so
 * tests reach keys the same way SmimeExample does.
 */
package com.brivirix.hd3;

import com.brivirix.hd3.smartcard.SmartCardProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/** Makes the keys, certificates, CRLs and cards that the tests run on. */
public final class TestCerts {
    /**
     * One day in milliseconds, used for validity windows and CRL update times.
     */
    public static final long DAY = 86_400_000L;
    private static final char[] PIN = "123456".toCharArray();
    /**
     * The serial starts at the current time and grows by one for each certificate, so certificates
     * made in one run get distinct serials. crl relies on this, because it revokes by serial.
     */
    private static long serial = System.currentTimeMillis();

    public static KeyPair keyPair(String algorithm) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // RSA keys are 1024 bits; every other algorithm, such as EC, gets 256.
        generator.initialize("RSA".equals(algorithm) ? 1024 : 256);
        return generator.generateKeyPair();
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        // Any key that is not RSA is signed with ECDSA.
        return new JcaContentSignerBuilder(key.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SHA256withECDSA").build(key);
    }

    /** A certificate of key, signed by issuerKey in issuer's name and valid from fromNow to untilNow (ms from now). */
    public static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
                                       long fromNow, long untilNow, int keyUsage, String... distPoints) throws Exception {
        final long now = System.currentTimeMillis();
        final X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(serial++), new Date(now + fromNow), new Date(now + untilNow), new X500Name(subject), key);
        // A keyUsage of 0 adds no extension at all; any other value is added as a critical
        // extension.
        if (keyUsage != 0) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        if (distPoints.length > 0) {
            // All URIs go into the full name of one distribution point. SMIMEUtil returns them in
            // the order given, so cert(..., "a", "b") yields ["a", "b"].
            final GeneralNames uris = new GeneralNames(Arrays.stream(distPoints)
                    .map(uri -> new GeneralName(GeneralName.uniformResourceIdentifier, uri)).toArray(GeneralName[]::new));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                    new DistributionPoint[] {new DistributionPoint(new DistributionPointName(uris), null, null)}));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
    }

    public static X509Certificate selfSigned(String subject, KeyPair keys, int keyUsage) throws Exception {
        // Valid from one day before now until one day after, and signed with its own key.
        return cert(subject, keys.getPublic(), subject, keys.getPrivate(), -DAY, DAY, keyUsage);
    }

    public static X509CRL crl(String issuer, PrivateKey issuerKey, X509Certificate revoked) throws Exception {
        // thisUpdate is now and nextUpdate a day later. The single entry revokes the given
        // certificate's serial with reason code 0.
        final X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer), new Date());
        builder.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
        builder.addCRLEntry(revoked.getSerialNumber(), new Date(), 0);
        return new JcaX509CRLConverter().getCRL(builder.build(signer(issuerKey)));
    }

    public static String pem(X509Certificate cert) throws Exception {
        // The MIME encoder breaks lines at 76 characters with CRLF, which PEM parsers accept.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** A stand-in card with, for each (alias, key algorithm, key usage), a key and its self-signed certificate. */
    public static KeyStore card(Object... aliasAlgorithmUsage) throws Exception {
        final KeyStore p12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        p12.load(null, null);
        // Arguments come in triples of alias, algorithm and key usage, such as ("sig", "RSA",
        // KeyUsage.digitalSignature). A count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException, and usage must be an Integer for the cast.
        for (int i = 0; i < aliasAlgorithmUsage.length; i += 3) {
            final KeyPair keys = keyPair((String) aliasAlgorithmUsage[i + 1]);
            // Each chain holds only the key's self-signed certificate, with subject "CN=" plus the
            // alias.
            p12.setKeyEntry((String) aliasAlgorithmUsage[i], keys.getPrivate(), PIN, new Certificate[] {
                    selfSigned("CN=" + aliasAlgorithmUsage[i], keys, (Integer) aliasAlgorithmUsage[i + 2])});
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store is written out with the PIN and read back into the PIV store, because that
        // store is loaded from a stream.
        p12.store(out, PIN);
        final KeyStore card = KeyStore.getInstance("PIV", new SmartCardProvider());
        card.load(new ByteArrayInputStream(out.toByteArray()), PIN);
        return card;
    }
}
