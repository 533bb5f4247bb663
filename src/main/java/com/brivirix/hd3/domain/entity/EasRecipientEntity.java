/*
 * Holds one recipient's email, PEM certificate, flag bits and update time, mirroring a row of the
 * recipients table.
 */
package com.brivirix.hd3.domain.entity;

/**
 * A mail recipient and the certificate held for it, as stored in the recipients table.
 */
public class EasRecipientEntity {
    /** Set when the last revocation check of the certificate failed. */
    public static final int FLAG_REVOKED = 1;

    /**
     * Also the table's primary key, so two entities with the same email overwrite each other when
     * stored.
     */
    private final String email;
    private final String certificate;
    /**
     * Flags is the only mutable field. verifyCRLAndUpdateDB sets or clears FLAG_REVOKED on the
     * object in place, so every holder of the same instance sees the change.
     */
    private int flags;
    private final long lastUpdate;

    /**
     * @param certificate the certificate as PEM text
     * @param lastUpdate when the certificate was got, in ms since the epoch
     */
    public EasRecipientEntity(String email, String certificate, int flags, long lastUpdate) {
        this.email = email;
        this.certificate = certificate;
        this.flags = flags;
        this.lastUpdate = lastUpdate;
    }

    public String getEmail() {
        return email;
    }

    public String getCertificate() {
        return certificate;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }
}
