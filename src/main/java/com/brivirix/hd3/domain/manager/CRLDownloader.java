/*
 * Gathers the distinct distribution points of all recipients and reads each one once, over LDAP or
 * HTTP, within the given timeout. It parses each result as an X.509 CRL and returns it paired with
 * the point string it came from, which CertificateRepository later matches by equality. Every
 * failure is caught per point, so the result can be shorter than the point list or empty, and the
 * method never throws. lenientCRLCheck is not read here; leniency is applied later when results
 * are stored.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.brivirix.hd3.domain.model.CRLFileWrapper;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads CRLs over HTTP(S) and LDAP. A distribution point that fails is logged and left out.
 */
public class CRLDownloader implements ICRLDownloader {
    private static final String TAG = "CRLDownloader";
    /**
     * The ";binary" option asks the server for the CRL as raw DER bytes, which CertificateFactory
     * can parse directly.
     */
    private static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";

    private final List<LDAPServerConfigEntity> ldapSettings;

    public CRLDownloader(List<LDAPServerConfigEntity> ldapSettings) {
        this.ldapSettings = ldapSettings;
    }

    @Override
    public List<CRLFileWrapper> downloadCRLList(List<CertificateCRLWrapper> recipientList,
                                                boolean lenientCRLCheck, int timeoutSeconds) {
        // A point shared by several recipients is fetched only once, in first-seen order:
        // recipients with [A, B] and [B, C] give A, B, C.
        final Set<String> distPoints = new LinkedHashSet<>();
        for (CertificateCRLWrapper wrapper : recipientList) {
            distPoints.addAll(wrapper.getDistributionPoints());
        }

        final List<CRLFileWrapper> crlFileList = new ArrayList<>();
        for (String distPoint : distPoints) {
            try {
                final byte[] crl = distPoint.toLowerCase().startsWith("ldap")
                        ? readFromLdap(distPoint, timeoutSeconds * 1000)
                        : readFromHttp(distPoint, timeoutSeconds * 1000);
                // The point is stored exactly as the certificate spelled it, because
                // CertificateRepository matches points by string equality.
                crlFileList.add(new CRLFileWrapper(distPoint, (X509CRL) CertificateFactory
                        .getInstance("X.509").generateCRL(new ByteArrayInputStream(crl))));
            } catch (Exception e) {
                // Because the catch covers every Exception, including ClassCastException and parse
                // failures, a bad point only drops its own CRL.
                LogTimber.tag(TAG).v("Couldn't download the CRL of " + distPoint, e);
            }
        }
        return crlFileList;
    }

    private byte[] readFromHttp(String distPoint, int timeoutMillis) throws IOException {
        // A URL whose connection is not an HttpURLConnection, such as file:, fails this cast; the
        // caller catches it like any other download error.
        final HttpURLConnection connection = (HttpURLConnection) new URL(distPoint).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        // getInputStream throws IOException on an HTTP error status, so an error page is never
        // handed to the CRL parser.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            // disconnect runs in finally so the connection is released whether reading succeeds or
            // fails.
            connection.disconnect();
        }
    }

    /**
     * A URL with a host is read from that host, bound with its settings if there are any. A URL
     * without one (ldap:///CN=..., as Active Directory writes them) is read from each configured
     * server in turn until one answers.
     */
    private byte[] readFromLdap(String distPoint, int timeoutMillis) throws LDAPException, IOException {
        final LDAPURL url = new LDAPURL(distPoint);
        // For a URL without a host, every stored server is tried in the order getLDAPSettings
        // returned them.
        List<LDAPServerConfigEntity> servers = ldapSettings;
        if (url.hostProvided()) {
            LDAPServerConfigEntity server = new LDAPServerConfigEntity(url.getHost(), url.getPort(), null, null);
            // Credentials come from the last stored entry whose host matches, but they are used
            // with the URL's host and port; stored ports are ignored.
            for (LDAPServerConfigEntity settings : ldapSettings) {
                if (settings.getHost().equalsIgnoreCase(url.getHost())) {
                    server = new LDAPServerConfigEntity(url.getHost(), url.getPort(),
                            settings.getBindDn(), settings.getPassword());
                }
            }
            servers = Collections.singletonList(server);
        }

        final LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setConnectTimeoutMillis(timeoutMillis);
        options.setResponseTimeoutMillis(timeoutMillis);
        for (LDAPServerConfigEntity server : servers) {
            try (LDAPConnection connection = new LDAPConnection(options, server.getHost(), server.getPort())) {
                // Without a bind DN the search runs anonymously.
                if (server.getBindDn() != null) {
                    connection.bind(server.getBindDn(), server.getPassword());
                }
                // Reads the single entry named by the URL's base DN and requests only the CRL
                // attribute; any attribute list or filter in the URL is not used.
                final SearchResultEntry entry = connection.getEntry(url.getBaseDN().toString(), CRL_ATTRIBUTE);
                // A missing entry or attribute moves on to the next server, as a failed connection
                // does.
                if (entry != null && entry.hasAttribute(CRL_ATTRIBUTE)) {
                    return entry.getAttributeValueBytes(CRL_ATTRIBUTE);
                }
            } catch (LDAPException e) {
                LogTimber.tag(TAG).v("LDAP server " + server.getHost() + " didn't answer", e);
            }
        }
        // Reached when no server had the attribute or the server list was empty, for example a
        // host-less URL with no stored LDAP settings.
        throw new IOException("No LDAP server holds the CRL of " + distPoint);
    }
}
