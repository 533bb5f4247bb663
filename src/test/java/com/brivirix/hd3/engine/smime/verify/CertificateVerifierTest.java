/*
 * Tests CertificateVerifier, which applies a one-day recipient lifetime, self-signed and
 * distribution point rules and CRL lookups. It is compared with DefaultCertificateVerify, which
 * checks parsing and validity dates but skips the lifetime, self-signed, revoked-flag and
 * distribution point rules. All certificates come from one RSA test CA whose key also signs the
 * CRL, so revocation is checked against a list the test builds itself. The CRL test serves that
 * list over loopback HTTP and an in-memory LDAP directory. It then reads the flags that
 * verifyCRLAndUpdateDB wrote, straight from the smime.db recipients table.
 */
package com.brivirix.hd3.engine.smime.verify;

import static com.brivirix.hd3.TestCerts.DAY;
import static com.brivirix.hd3.TestCerts.cert;
import static com.brivirix.hd3.TestCerts.crl;
import static com.brivirix.hd3.TestCerts.keyPair;
import static com.brivirix.hd3.TestCerts.pem;
import static com.brivirix.hd3.TestCerts.selfSigned;
import static com.brivirix.hd3.domain.entity.EasRecipientEntity.FLAG_REVOKED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.certificatge.CertificateLifeTime;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.brivirix.hd3.domain.exception.CRLNotFoundException;
import com.brivirix.hd3.domain.exception.CertificateVerificationException;
import com.brivirix.hd3.domain.exception.RevokedOrExpiredCertificateException;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.OperationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateVerifierTest {
    private static final String CA = "CN=CA,O=Test";
    /**
     * Entity timestamps are set relative to this instant. With a one-day lifetime, NOW - 2 * DAY
     * is stale and NOW - DAY / 2 is not.
     */
    private static final long NOW = System.currentTimeMillis();

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final CertificateRepository repository = factory.getCertificateRepository();
    /**
     * One repository serves both repository parameters, and CertificateLifeTime(DAY) is the
     * lifetime the stale cases below exceed.
     */
    private final CertificateVerifier verifier =
            new CertificateVerifier(factory, repository, repository, new CertificateLifeTime(DAY));
    private final DefaultCertificateVerify defaultVerifier = new DefaultCertificateVerify();
    private final KeyPair caKeys;

    public CertificateVerifierTest() throws Exception {
        // This RSA pair acts as the CA: it signs every issued certificate and the CRL, so the CRL
        // verifies against them.
        caKeys = keyPair("RSA");
    }

    /**
     * fromNow and untilNow set the validity window as offsets from now. For example, (-2 * DAY,
     * -DAY) ended yesterday and (DAY, 2 * DAY) starts tomorrow. Each call makes a fresh EC subject
     * key.
     */
    private X509Certificate issued(long fromNow, long untilNow, String... distPoints) throws Exception {
        return cert("CN=Alice", keyPair("EC").getPublic(), CA, caKeys.getPrivate(), fromNow, untilNow, 0, distPoints);
    }

    /**
     * Every recipient starts with FLAG_REVOKED set, so a stored 0 later proves
     * verifyCRLAndUpdateDB cleared it. The distribution points come from checkDistPointList, which
     * throws for a certificate without any.
     */
    private CertificateCRLWrapper recipient(String email, X509Certificate cert) throws Exception {
        return new CertificateCRLWrapper(new EasRecipientEntity(email, pem(cert), FLAG_REVOKED, NOW), cert,
                verifier.checkDistPointList(cert));
    }

    /**
     * Reads the flags column straight from the app's smime.db. The email must already have a row
     * for getInt to succeed.
     */
    private int storedFlags(String email) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("smime.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery("SELECT flags FROM recipients WHERE email = ?", new String[] {email})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void checkValidAppliesTheLifetimeThenParsesAndChecksDates() throws Exception {
        // The self-signed certificate is valid now and passes with the self-signed allowance on.
        // The stale copy therefore fails on its age alone, which DefaultCertificateVerify does not
        // check.
        final String selfSigned = pem(selfSigned("CN=Alice", keyPair("EC"), 0));
        final EasRecipientEntity stale = new EasRecipientEntity("a@test", selfSigned, 0, NOW - 2 * DAY);
        verifier.checkValid(new EasRecipientEntity("a@test", selfSigned, 0, NOW), true);
        defaultVerifier.checkValid(stale, true);
        assertThrows(RevokedOrExpiredCertificateException.class, () -> verifier.checkValid(stale, true));

        // A certificate that expired yesterday fails in both verifiers even with a fresh
        // timestamp. Text that is not a certificate fails as a verification error rather than as
        // expired.
        final EasRecipientEntity expired = new EasRecipientEntity("a@test", pem(issued(-2 * DAY, -DAY)), 0, NOW);
        final EasRecipientEntity garbled = new EasRecipientEntity("a@test", "no certificate", 0, NOW);
        assertThrows(RevokedOrExpiredCertificateException.class, () -> verifier.checkValid(expired, true));
        assertThrows(RevokedOrExpiredCertificateException.class, () -> defaultVerifier.checkValid(expired, true));
        assertThrows(CertificateVerificationException.class, () -> verifier.checkValid(garbled, true));
        assertThrows(CertificateVerificationException.class, () -> defaultVerifier.checkValid(garbled, true));
    }

    @Test
    public void checkExpiredAppliesOnlyTheLifetimeRule() throws Exception {
        // No entity here holds a real certificate, so checkExpired looks only at timestamp and
        // flag. Half a day old passes, and two days old passes only when the second argument is
        // false.
        final EasRecipientEntity stale = new EasRecipientEntity("a@test", "no certificate", 0, NOW - 2 * DAY);
        final EasRecipientEntity revoked = new EasRecipientEntity("b@test", "no certificate", FLAG_REVOKED, NOW);
        verifier.checkExpired(new EasRecipientEntity("c@test", "no certificate", 0, NOW - DAY / 2), true);
        verifier.checkExpired(stale, false);
        assertThrows(RevokedOrExpiredCertificateException.class, () -> verifier.checkExpired(stale, true));
        // A fresh entity with FLAG_REVOKED still fails, while DefaultCertificateVerify lets the
        // same entity pass.
        assertThrows(RevokedOrExpiredCertificateException.class, () -> verifier.checkExpired(revoked, true));
        defaultVerifier.checkExpired(revoked, true);
    }

    @Test
    public void checkDefaultValidRefusesSelfSignedUnlessAllowedAndChecksDates() throws Exception {
        // With false the verifier refuses a self-signed root and with true accepts it.
        // DefaultCertificateVerify accepts it either way.
        final X509Certificate root = selfSigned(CA, caKeys, 0);
        assertThrows(CertificateVerificationException.class, () -> verifier.checkDefaultValid(root, false));
        verifier.checkDefaultValid(root, true);
        defaultVerifier.checkDefaultValid(root, false);
        verifier.checkDefaultValid(issued(-DAY, DAY), false);
        // A window that ended yesterday and one that starts tomorrow both fail as out of date,
        // whatever the second argument.
        for (X509Certificate outOfDates : Arrays.asList(issued(-2 * DAY, -DAY), issued(DAY, 2 * DAY))) {
            assertThrows(RevokedOrExpiredCertificateException.class, () -> verifier.checkDefaultValid(outOfDates, true));
            assertThrows(RevokedOrExpiredCertificateException.class, () -> defaultVerifier.checkDefaultValid(outOfDates, true));
        }
    }

    @Test
    public void checkDistPointListGivesTheUrisInOrder() throws Exception {
        // One HTTP URI and one LDAP URI without a host. Both getters must keep the certificate's
        // order.
        final List<String> points = Arrays.asList("http://crl.test/ca.crl", "ldap:///CN=CA,O=Test");
        final X509Certificate withPoints = issued(-DAY, DAY, points.toArray(new String[0]));
        final X509Certificate withoutPoints = issued(-DAY, DAY);
        assertEquals(points, verifier.checkDistPointList(withPoints));
        assertEquals(points, defaultVerifier.getCrlDistributionPoints(withPoints));
        // The default's checkDistPointList gives an empty list even when points exist. The
        // verifier's plain getter gives an empty list where its checkDistPointList throws
        // CRLNotFoundException.
        assertEquals(Collections.emptyList(), defaultVerifier.checkDistPointList(withPoints));
        assertEquals(Collections.emptyList(), verifier.getCrlDistributionPoints(withoutPoints));
        assertThrows(CRLNotFoundException.class, () -> verifier.checkDistPointList(withoutPoints));
    }

    /** revoked@ is listed by the CRL on HTTP, good@ and hosted@ are not (LDAP without and with a host), lost@'s CRL is missing. */
    @Test
    public void verifyCRLAndUpdateDBStoresEachRecipientsRevocation() throws Exception {
        // The base DN is O=Test and searches need a bind, so the CRL can be read only with the
        // CN=Reader credentials saved below. Port 0 lets the listener pick a free port.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("O=Test");
        config.addAdditionalBindCredentials("CN=Reader", "secret");
        config.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // Port 0 again picks a free port, read back below to build the URLs. The finally block
        // stops both servers.
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ldap.startListening();
        http.start();
        try {
            final String httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
            // The revoked certificate's only distribution point is the HTTP URL. The CRL built
            // next lists this certificate, and its encoded bytes are served over both transports.
            final X509Certificate revoked = issued(-DAY, DAY, httpBase + "/ca.crl");
            final byte[] crl = crl(CA, caKeys.getPrivate(), revoked).getEncoded();
            // Sends the whole CRL with its byte count as the length. A path not under /ca.crl,
            // such as /lost.crl, gets the server's default 404.
            http.createContext("/ca.crl", exchange -> {
                exchange.sendResponseHeaders(200, crl.length);
                exchange.getResponseBody().write(crl);
                exchange.close();
            });
            // The base entry must exist before CN=CA can be added under it. The CRL sits in the
            // binary-tagged certificateRevocationList attribute.
            ldap.add("dn: O=Test", "objectClass: organization", "o: Test");
            ldap.add(new Entry("CN=CA,O=Test", new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("cn", "CA"), new Attribute("certificateRevocationList;binary", crl)));
            // These settings supply host, port and bind credentials. good@'s URI names no host, so
            // its lookup depends on them, while hosted@'s URI names host and port itself.
            factory.getLDAPRepository().saveLDAPSettings(
                    new LDAPServerConfigEntity("127.0.0.1", ldap.getListenPort(), "CN=Reader", "secret"));

            final List<CertificateCRLWrapper> recipients = Arrays.asList(recipient("revoked@test", revoked),
                    recipient("good@test", issued(-DAY, DAY, "ldap:///CN=CA,O=Test")),
                    recipient("hosted@test", issued(-DAY, DAY, "ldap://127.0.0.1:" + ldap.getListenPort() + "/CN=CA,O=Test")),
                    recipient("lost@test", issued(-DAY, DAY, httpBase + "/lost.crl")));
            // Both verifiers return the very list they were given, not a copy.
            assertSame(recipients, defaultVerifier.verifyCRLAndUpdateDB(context, recipients, false));

            assertSame(recipients, verifier.verifyCRLAndUpdateDB(context, recipients, false));
            // With false, a CRL that cannot be fetched counts as revoked, so lost@ is stored as
            // FLAG_REVOKED like revoked@. good@ and hosted@ are absent from the CRL, so they are
            // cleared from their initial FLAG_REVOKED to 0.
            assertEquals(Arrays.asList(FLAG_REVOKED, 0, 0, FLAG_REVOKED), Arrays.asList(storedFlags("revoked@test"),
                    storedFlags("good@test"), storedFlags("hosted@test"), storedFlags("lost@test")));
            assertThrows(RevokedOrExpiredCertificateException.class,
                    () -> verifier.checkValid(recipients.get(0).getRecipient(), true));

            // With true, a CRL that cannot be fetched no longer marks the recipient revoked, so
            // lost@ is now stored as 0. revoked@, still on the fetched CRL, stays revoked.
            verifier.verifyCRLAndUpdateDB(context, recipients, true);
            assertEquals(FLAG_REVOKED, storedFlags("revoked@test"));
            assertEquals(0, storedFlags("lost@test"));
        } finally {
            http.stop(0);
            ldap.shutDown(true);
        }
    }
}
