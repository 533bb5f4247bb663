/*
 * Reads and writes the ldap_servers table through the shared SQLiteOpenHelper, one row per host
 * and port pair.
 */
package com.brivirix.hd3.domain.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The LDAP servers that CRLs are read from.
 */
public class LDAPRepository {
    public static final String TABLE = "ldap_servers";

    private final SQLiteOpenHelper database;

    public LDAPRepository(SQLiteOpenHelper database) {
        this.database = database;
    }

    public List<LDAPServerConfigEntity> getLDAPSettings() {
        final List<LDAPServerConfigEntity> settings = new ArrayList<>();
        // Returns all rows with no selection and no ORDER BY, so no particular order is promised;
        // an empty table gives an empty list.
        try (Cursor cursor = database.getReadableDatabase().query(TABLE,
                new String[] {"host", "port", "bind_dn", "password"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection above. A null bind_dn or password stays
                // null, which makes the server anonymous to CRLDownloader.
                settings.add(new LDAPServerConfigEntity(cursor.getString(0), cursor.getInt(1),
                        cursor.getString(2), cursor.getString(3)));
            }
        }
        return settings;
    }

    /** Stores a server's settings, replacing those of the same host and port. */
    public void saveLDAPSettings(LDAPServerConfigEntity settings) {
        final ContentValues values = new ContentValues();
        values.put("host", settings.getHost());
        values.put("port", settings.getPort());
        values.put("bind_dn", settings.getBindDn());
        values.put("password", settings.getPassword());
        // CONFLICT_REPLACE on the (host, port) key replaces a server's earlier settings instead of
        // adding a duplicate.
        database.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
