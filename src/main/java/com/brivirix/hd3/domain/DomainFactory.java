/*
 * Opens one SQLiteOpenHelper on smime.db and gives the same helper to the LDAP and certificate
 * repositories, so both tables live in one database file. The helper opens the file lazily, on the
 * first getReadableDatabase or getWritableDatabase call from a repository, and onCreate builds
 * both tables then. createCRLDownloader builds a CRLDownloader from whatever server list the
 * caller passes in.
 */
package com.brivirix.hd3.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.brivirix.hd3.domain.manager.CRLDownloader;
import com.brivirix.hd3.domain.manager.ICRLDownloader;
import com.brivirix.hd3.domain.repository.CertificateRepository;
import com.brivirix.hd3.domain.repository.LDAPRepository;

import java.util.List;

/**
 * Owns the engine's SQLite database and hands out the repositories over it.
 */
public class DomainFactory {
    private static final String DATABASE_NAME = "smime.db";
    private static final int DATABASE_VERSION = 1;

    private final LDAPRepository ldapRepository;
    private final CertificateRepository certificateRepository;

    public DomainFactory(Context context) {
        // The application context is used so the helper does not hold on to a shorter-lived
        // context that was passed in.
        final SQLiteOpenHelper database = new SQLiteOpenHelper(context.getApplicationContext(),
                DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // email is the primary key, so the CONFLICT_REPLACE insert in
                // CertificateRepository overwrites a recipient's existing row.
                db.execSQL("CREATE TABLE " + CertificateRepository.TABLE + " (email TEXT PRIMARY KEY,"
                        + " certificate TEXT, flags INTEGER, last_update INTEGER)");
                // Host and port together identify a server; saveLDAPSettings replaces rows on
                // exactly this pair.
                db.execSQL("CREATE TABLE " + LDAPRepository.TABLE + " (host TEXT, port INTEGER,"
                        + " bind_dn TEXT, password TEXT, PRIMARY KEY (host, port))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Both repositories share the single helper, so they share its one open database.
        this.ldapRepository = new LDAPRepository(database);
        this.certificateRepository = new CertificateRepository(database);
    }

    public LDAPRepository getLDAPRepository() {
        return ldapRepository;
    }

    public CertificateRepository getCertificateRepository() {
        return certificateRepository;
    }

    /**
     * Builds a downloader over the given LDAP settings. It keeps no CRL cache, so the repository
     * is not used.
     */
    public ICRLDownloader createCRLDownloader(CertificateRepository repository,
                                              List<LDAPServerConfigEntity> ldapSettings) {
        return new CRLDownloader(ldapSettings);
    }
}
