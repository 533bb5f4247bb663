/*
 * Exercises JcaJceUtils against key stores built by TestCerts.card, where each entry is given as
 * an alias, a key algorithm and X.509 key usage bits. The finder tests settle which aliases count.
 * Retired aliases and entries without key usage are skipped, the key algorithm must match, and no
 * match gives an empty string rather than null. The logging tests read back Log output through
 * Robolectric's ShadowLog, so the exact message text is part of what is checked, including
 * trailing spaces and line endings.
 */
package com.brivirix.hd3.engine.smime.utils;

import static com.brivirix.hd3.TestCerts.card;
import static org.bouncycastle.asn1.x509.KeyUsage.digitalSignature;
import static org.bouncycastle.asn1.x509.KeyUsage.keyAgreement;
import static org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment;
import static org.bouncycastle.asn1.x509.KeyUsage.nonRepudiation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JcaJceUtilsTest {
    private static final String PIV_AUTH = "X.509 Certificate for PIV Authentication";
    private static final String KEY_MANAGEMENT = "X.509 Certificate for Key Management";
    private static final String SIGNATURE = "X.509 Certificate for Digital Signature";
    /**
     * The trailing space belongs to the prefix, so RETIRED + 1 gives an alias ending in
     * "Management 1". Both retired aliases share this prefix whatever their usage.
     */
    private static final String RETIRED = "Retired X.509 Certificate for Key Management ";

    /** In use: an RSA signature alias and an EC encryption one; retired: an EC signature and an RSA encryption one. */
    private static KeyStore retiringCard() throws Exception {
        // Arguments come in threes: alias, key algorithm, key usage bits. Each usage appears once
        // in use and once retired with the other algorithm, so a finder that ignored the retired
        // prefix would return a retired alias or a non-empty string.
        return card(PIV_AUTH, "RSA", digitalSignature, KEY_MANAGEMENT, "EC", keyAgreement,
                RETIRED + 1, "EC", nonRepudiation, RETIRED + 2, "RSA", keyEncipherment);
    }

    /**
     * Messages logged so far under the JcaJceUtils tag, in logging order, with level and tag
     * dropped.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag("JcaJceUtils").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void explicitKeyUsageNamesTheSetFlags() {
        // Indexes follow the X.509 KeyUsage bit order that X509Certificate.getKeyUsage uses. Set
        // indexes 0, 2 and 8 give digitalSignature, keyEncipherment and decipherOnly, each on its
        // own dashed line in index order.
        assertEquals("- digitalSignature \n- keyEncipherment \n- decipherOnly \n", JcaJceUtils.explicitKeyUsage(
                new boolean[] {true, false, true, false, false, false, false, false, true}));
        // A null array, which getKeyUsage gives for a certificate without the extension, yields
        // null, not an empty string.
        assertNull(JcaJceUtils.explicitKeyUsage(null));
    }

    @Test
    public void isSignatureCertificateAndGetPrivateKeyAlgorithmReadTheEntry() throws Exception {
        final KeyStore card = retiringCard();
        // nonRepudiation alone is enough to count as a signature certificate, and unlike the
        // finders this check does not skip a retired alias. keyAgreement alone is not enough.
        assertTrue(JcaJceUtils.isSignatureCertificate(card, PIV_AUTH));
        assertTrue(JcaJceUtils.isSignatureCertificate(card, RETIRED + 1));
        assertFalse(JcaJceUtils.isSignatureCertificate(card, KEY_MANAGEMENT));
        assertEquals("RSA", JcaJceUtils.getPrivateKeyAlgorithm(card, PIV_AUTH));
        assertEquals("EC", JcaJceUtils.getPrivateKeyAlgorithm(card, KEY_MANAGEMENT));
    }

    @Test
    public void findersSkipRetiredAliasesAndCertificatesWithoutKeyUsage() throws Exception {
        final KeyStore card = retiringCard();
        // Each finder picks the in-use alias even though a retired alias of the same usage exists.
        // The RSA and ECDSA variants also need the alias to hold a key of that algorithm.
        assertEquals(PIV_AUTH, JcaJceUtils.getFirstSignatureCertifiicateAlias(card));
        assertEquals(KEY_MANAGEMENT, JcaJceUtils.getFirstEncrpyptingCertificateAlias(card));
        assertEquals(PIV_AUTH, JcaJceUtils.getFirstRSASignaturePrivateKeyAlias(card));
        assertEquals(KEY_MANAGEMENT, JcaJceUtils.getFirstECDSACipherPrivateKeyAlias(card));
        // The only EC signature key and the only RSA encryption key sit under retired aliases, so
        // both finders come back empty.
        assertEquals("", JcaJceUtils.getFirstECDSASignaturePrivateKeyAlias(card));
        assertEquals("", JcaJceUtils.getFirstRSACipherPrivateKeyAlias(card));

        // Carrying both usages does not get a retired alias past either finder.
        final KeyStore retiredOnly = card(RETIRED + 1, "EC", digitalSignature | keyAgreement);
        assertEquals("", JcaJceUtils.getFirstSignatureCertifiicateAlias(retiredOnly));
        assertEquals("", JcaJceUtils.getFirstEncrpyptingCertificateAlias(retiredOnly));

        // A usage of 0 stands for a certificate without key usage, which neither finder accepts
        // even under the Digital Signature name.
        final KeyStore noKeyUsage = card(SIGNATURE, "RSA", 0);
        assertEquals("", JcaJceUtils.getFirstSignatureCertifiicateAlias(noKeyUsage));
        assertEquals("", JcaJceUtils.getFirstEncrpyptingCertificateAlias(noKeyUsage));
    }

    @Test
    public void findersMatchTheKeyAlgorithmAndThePivAuthenticationName() throws Exception {
        // An RSA key with digitalSignature under the Card Authentication name is not taken as an
        // RSA signature key. That finder therefore needs the PIV Authentication alias as well as
        // the algorithm and usage.
        final KeyStore card = card(SIGNATURE, "EC", nonRepudiation, KEY_MANAGEMENT, "RSA", keyEncipherment,
                "X.509 Certificate for Card Authentication", "RSA", digitalSignature);
        assertEquals(SIGNATURE, JcaJceUtils.getFirstECDSASignaturePrivateKeyAlias(card));
        assertEquals(KEY_MANAGEMENT, JcaJceUtils.getFirstRSACipherPrivateKeyAlias(card));
        assertEquals("", JcaJceUtils.getFirstRSASignaturePrivateKeyAlias(card));
        assertEquals("", JcaJceUtils.getFirstECDSACipherPrivateKeyAlias(card));
    }

    @Test
    public void enumerationsLogEachEntryWithItsOwnIndex() throws Exception {
        final KeyStore card = retiringCard();
        // Both enumerations log one line per entry and each numbers its entries from 0, so each of
        // the four index prefixes must appear exactly twice.
        JcaJceUtils.enumerateKeyStoreContent(card);
        JcaJceUtils.enumerateKeyStoreContentWithKeyUsage(card);
        final List<String> logs = logs();
        for (int i = 0; i < 4; i++) {
            final String entry = ">>>> key store entry (" + i + ") : ";
            assertEquals(entry, 2, logs.stream().filter(message -> message.startsWith(entry)).count());
        }
        // The usages of the two in-use aliases are listed. The retired RSA alias's keyEncipherment
        // is not, although that entry still gets its indexed line.
        assertTrue(logs.contains("- digitalSignature \n"));
        assertTrue(logs.contains("- keyAgreement \n"));
        assertFalse(logs.contains("- keyEncipherment \n"));
    }

    @Test
    public void keyInformationIsLoggedWithThePrivateEncodingRedacted() throws Exception {
        final KeyStore card = retiringCard();
        // The public key is logged first, so its line is logs.get(0), with the full encoding as
        // space-separated upper-case hex bytes. For the private key, the encoding is replaced by a
        // fixed marker and only the algorithm is shown.
        JcaJceUtils.displayPublicKeyInformation(card.getCertificate(PIV_AUTH).getPublicKey());
        JcaJceUtils.displayPrivateKeyInformation((PrivateKey) card.getKey(PIV_AUTH, null));
        final List<String> logs = logs();
        assertTrue(logs.get(0).matches("PubKey - GetEncoded: 30 81 9F( [0-9A-F]{2})+"));
        assertTrue(logs.contains("PrvKey - GetEncoded: <redacted>"));
        assertTrue(logs.contains("PrvKey - GetAlgo: RSA"));
    }

    @Test
    public void enumerateProviderServicesLogsTheCardsKeyStore() throws Exception {
        JcaJceUtils.enumerateProviderServices(retiringCard().getProvider());
        // Each service line holds the provider name, type.algorithm and implementing class, with a
        // leading space and a CRLF ending. The key store here comes from the card's provider,
        // registered for KeyStore.PIV.
        assertTrue(logs().contains(" SmartCard: KeyStore.PIV -> com.brivirix.hd3.smartcard.SmartCardProvider$CardKeyStore\r\n"));
    }
}
