/*
 * An immutable value holding one row of the ldap_servers table.
 */
package com.brivirix.hd3.domain.entity;

/**
 * One LDAP server that CRLs are read from. The bind DN and password are null for an anonymous
 * server.
 */
public class LDAPServerConfigEntity {
    /**
     * CRLDownloader matches this against a distribution point's host without regard to case, and
     * the stored port is not compared.
     */
    private final String host;
    private final int port;
    private final String bindDn;
    private final String password;

    public LDAPServerConfigEntity(String host, int port, String bindDn, String password) {
        this.host = host;
        this.port = port;
        this.bindDn = bindDn;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getBindDn() {
        return bindDn;
    }

    public String getPassword() {
        return password;
    }
}
