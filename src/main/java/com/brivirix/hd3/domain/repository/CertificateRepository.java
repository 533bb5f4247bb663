/*
 * Holds the recipients table and applies downloaded CRLs to recipients. For each recipient, it
 * looks at the CRLs whose distribution point the recipient's certificate names, derives the
 * revoked flag from them and the leniency setting, and writes the whole row back. It uses the
 * SQLiteOpenHelper shared through DomainFactory.
 */
package com.brivirix.hd3.domain.repository;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivirix.hd3.domain.entity.EasRecipientEntity;
import com.brivirix.hd3.domain.model.CRLFileWrapper;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;
import com.brivirix.hd3.domain.smime.RevocationChecker;

import java.util.List;

/**
 * The recipients and their certificates. It checks them against downloaded CRLs and stores the
 * result.
 */
public class CertificateRepository implements RevocationChecker {
    public static final String TABLE = "recipients";

    private final SQLiteOpenHelper database;

    public CertificateRepository(SQLiteOpenHelper database) {
        this.database = database;
    }

    /**
     * Sets FLAG_REVOKED on each recipient whose certificate one of its points' CRLs lists, or,
     * unless lenientCRLCheck, none of whose CRLs could be had; clears it on the others. Each
     * recipient is then stored.
     */
    public List<CertificateCRLWrapper> verifyCRLAndUpdateDB(List<CertificateCRLWrapper> recipientList,
                                                            List<CRLFileWrapper> crlFileList,
                                                            boolean lenientCRLCheck) {
        // One writable database is fetched for the whole loop. Each insert commits on its own,
        // since there is no enclosing transaction.
        final SQLiteDatabase db = database.getWritableDatabase();
        for (CertificateCRLWrapper wrapper : recipientList) {
            boolean crlFound = false;
            boolean revoked = false;
            for (CRLFileWrapper crlFile : crlFileList) {
                if (wrapper.getDistributionPoints().contains(crlFile.getDistributionPoint())) {
                    crlFound = true;
                    // The |= means a single CRL listing the certificate is enough to mark it
                    // revoked, even when other CRLs for it do not.
                    revoked |= crlFile.getCrl().isRevoked(wrapper.getCertificate());
                }
            }

            final EasRecipientEntity recipient = wrapper.getRecipient();
            // With no CRL found, strict mode sets the flag and lenient mode clears it. For
            // example, revoked=false, crlFound=false and lenientCRLCheck=false gives flags 0 | 1 =
            // 1, while the same with lenient gives 1 & ~1 = 0. Other flag bits are kept either
            // way.
            if (revoked || (!crlFound && !lenientCRLCheck)) {
                recipient.setFlags(recipient.getFlags() | EasRecipientEntity.FLAG_REVOKED);
            } else {
                recipient.setFlags(recipient.getFlags() & ~EasRecipientEntity.FLAG_REVOKED);
            }

            final ContentValues values = new ContentValues();
            values.put("email", recipient.getEmail());
            values.put("certificate", recipient.getCertificate());
            values.put("flags", recipient.getFlags());
            values.put("last_update", recipient.getLastUpdate());
            // CONFLICT_REPLACE on the email key overwrites an existing row instead of failing.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // The input list is returned, with its recipients' flags now updated.
        return recipientList;
    }
}
