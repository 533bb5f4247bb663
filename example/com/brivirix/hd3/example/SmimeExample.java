/*
 * Runs as a Robolectric test so that Android types such as Context and SQLiteOpenHelper work on a
 * plain JVM, and takes all of its input from system properties. Given a card file, it loads a key
 * store through SmartCardProvider, prints the alias JcaJceUtils picks for each key role, and then
 * prints key and provider details. Given certificate files, it builds one recipient per file and
 * runs the checks of two SMIMECertificateVerifier implementations on it. It then hands every
 * certificate that names CRL distribution points to verifyCRLAndUpdateDB and prints the stored
 * flags. Every check goes through print, so a check that throws is reported and the run goes on.
 */
package com.brivirix.hd3.example;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.certificatge.CertificateLifeTime;
import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.smime.SMIMECertificateVerifier;
import com.brivirix.hd3.engine.smime.utils.JcaJceUtils;
import com.brivirix.hd3.engine.smime.verify.CertificateVerifier;
import com.brivirix.hd3.engine.smime.verify.DefaultCertificateVerify;
import com.brivirix.hd3.smartcard.SmartCardProvider;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The engine's start: does the caller's part under Robolectric and prints what each job gives.
 * Its input comes from system properties; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class SmimeExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including LogTimber's verbose CRL download messages, to
        // the console instead of Robolectric's log buffer.
        ShadowLog.stream = System.out;
        final String card = System.getProperty("card");
        final String certs = System.getProperty("certs");
        // With neither property set, only the usage line is printed and the test returns normally,
        // so it passes without doing any work.
        if (card == null && certs == null) {
            System.out.println("usage: mvn -q test -Dtest=SmimeExample [-Dcard=FILE.p12 -Dpin=PIN]"
                    + " [-Dcerts=A.pem,B.pem [-Dldap=HOST:PORT[:BINDDN:PASSWORD]] [-Dlenient=true|false]]");
        }
        // Both parts can run in one invocation, and the card part always runs first.
        if (card != null) {
            // A missing pin becomes an empty string, so toCharArray yields an empty array instead
            // of failing on null.
            runCard(card, System.getProperty("pin", ""));
        }
        if (certs != null) {
            // The split is on bare commas with no trimming: "-Dcerts=a.pem,b.pem" gives two files
            // handled in that order, but "a.pem, b.pem" makes the second path start with a space.
            runRecipients(certs.split(","));
        }
    }

    private static void runCard(String file, String pin) throws Exception {
        final KeyStore card = KeyStore.getInstance("PIV", new SmartCardProvider());
        try (InputStream in = new FileInputStream(file)) {
            card.load(in, pin.toCharArray());
        }
        JcaJceUtils.enumerateKeyStoreContentWithKeyUsage(card);

        System.out.println("first signature, encrypting, RSA signature, ECDSA signature, RSA cipher, ECDSA cipher alias:");
        // The signature alias is kept in a variable because the key details below are printed for
        // it.
        final String signature = JcaJceUtils.getFirstSignatureCertifiicateAlias(card);
        for (String alias : new String[] {signature, JcaJceUtils.getFirstEncrpyptingCertificateAlias(card),
                JcaJceUtils.getFirstRSASignaturePrivateKeyAlias(card), JcaJceUtils.getFirstECDSASignaturePrivateKeyAlias(card),
                JcaJceUtils.getFirstRSACipherPrivateKeyAlias(card), JcaJceUtils.getFirstECDSACipherPrivateKeyAlias(card)}) {
            // Each getter must return an empty string rather than null when nothing matches,
            // because isEmpty is called on every alias. The algorithm is looked up only for
            // non-empty aliases.
            System.out.println("  \"" + alias + "\"" + (alias.isEmpty() ? "" : ": " + JcaJceUtils.getPrivateKeyAlgorithm(card, alias)));
        }
        if (!signature.isEmpty()) {
            JcaJceUtils.displayPublicKeyInformation(card.getCertificate(signature).getPublicKey());
            // The key is read with a null password.
            JcaJceUtils.displayPrivateKeyInformation((PrivateKey) card.getKey(signature, null));
        }
        JcaJceUtils.enumerateProviderServices(card.getProvider());
    }

    private static void runRecipients(String[] files) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final DomainFactory factory = new DomainFactory(context);
        final CertificateRepository repository = factory.getCertificateRepository();
        // The lifetime is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, so by CertificateLifeTime
        // a recipient counts as expired once its lastUpdate is more than a day old or it carries
        // FLAG_REVOKED.
        final CertificateVerifier verifier = new CertificateVerifier(factory, repository, repository,
                new CertificateLifeTime(24 * 60 * 60 * 1000L));
        final DefaultCertificateVerify defaultVerifier = new DefaultCertificateVerify();

        final String ldap = System.getProperty("ldap");
        if (ldap != null) {
            // The limit of 4 keeps any colons in the password: "h:389:cn=a:x:y" gives host "h",
            // port 389, bind DN "cn=a" and password "x:y". A value without a port throws
            // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
            final String[] server = ldap.split(":", 4);
            // The server is stored in the ldap_servers table, replacing any entry with the same
            // host and port, before any certificate is handled.
            factory.getLDAPRepository().saveLDAPSettings(new LDAPServerConfigEntity(server[0],
                    Integer.parseInt(server[1]), server.length > 2 ? server[2] : null, server.length > 3 ? server[3] : null));
        }

        final List<CertificateCRLWrapper> wrappers = new ArrayList<>();
        for (String file : files) {
            // PEM is ASCII text. It is kept as read for the recipient's certificate column, and
            // its bytes are parsed again below.
            final String pem = new String(Files.readAllBytes(Paths.get(file)), "US-ASCII");
            final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
            // Looks for emailAddress RDNs in the subject. The value of the first one becomes the
            // recipient's email; if there is none, the whole subject DN in RFC 2253 form is used.
            // For example, subject "CN=A,E=a@x" gives "a@x".
            final RDN[] emails = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.E);
            // Flags 0 and lastUpdate set to now make the recipient start out neither revoked nor
            // past its lifetime.
            final EasRecipientEntity recipient = new EasRecipientEntity(emails.length > 0
                    ? IETFUtils.valueToString(emails[0].getFirst().getValue()) : cert.getSubjectX500Principal().getName(),
                    pem, 0, System.currentTimeMillis());
            System.out.println("== " + file + ": " + recipient.getEmail());

            // Both verifiers get the same three checks, so their printed results can be compared
            // line by line. checkValid tests the lifetime, and checkDefaultValid does not verify
            // self-signed certificates.
            for (SMIMECertificateVerifier v : new SMIMECertificateVerifier[] {verifier, defaultVerifier}) {
                final String name = v.getClass().getSimpleName() + ".";
                print(name + "checkValid", () -> { v.checkValid(recipient, true); return "valid"; });
                print(name + "checkDefaultValid", () -> { v.checkDefaultValid(cert, false); return "valid"; });
                print(name + "checkDistPointList", () -> v.checkDistPointList(cert));
            }
            // checkExpired is not part of SMIMECertificateVerifier, so it is called on each
            // concrete type separately.
            print("CertificateVerifier.checkExpired", () -> { verifier.checkExpired(recipient, true); return "not expired"; });
            print("DefaultCertificateVerify.checkExpired", () -> { defaultVerifier.checkExpired(recipient, true); return "not expired"; });

            // Only certificates with at least one distribution point join the CRL run; the others
            // are never flagged or stored by it.
            final List<String> distPoints = verifier.getCrlDistributionPoints(cert);
            if (!distPoints.isEmpty()) {
                wrappers.add(new CertificateCRLWrapper(recipient, cert, distPoints));
            }
        }

        // Boolean.parseBoolean is true only for "true", ignoring case, so any other value runs the
        // strict check.
        final boolean lenient = Boolean.parseBoolean(System.getProperty("lenient", "false"));
        System.out.println("== verifyCRLAndUpdateDB, lenient " + lenient);
        for (CertificateCRLWrapper wrapper : verifier.verifyCRLAndUpdateDB(context, wrappers, lenient)) {
            final EasRecipientEntity recipient = wrapper.getRecipient();
            System.out.println(recipient.getEmail() + ": stored flags " + recipient.getFlags() + ", "
                    + ((recipient.getFlags() & EasRecipientEntity.FLAG_REVOKED) != 0 ? "revoked" : "not revoked"));
            // checkValid runs again after the flags have been updated, to show what the stored
            // revocation result does to validity.
            print("CertificateVerifier.checkValid", () -> { verifier.checkValid(recipient, true); return "valid"; });
        }
    }

    /** Prints what the job gives, or the exception it throws. */
    private static void print(String job, Callable<Object> call) {
        // Any Exception, checked or runtime, is caught and printed with its toString, so one
        // failing job does not stop the loop. Errors are not caught.
        try {
            System.out.println(job + ": " + call.call());
        } catch (Exception e) {
            System.out.println(job + ": " + e);
        }
    }
}
