/*
 * STAND-IN for a PIV smart card and its provider, which can't be had here. Its KeyStore "PIV"
 * reads the card's entries from a PKCS#12 file opened with the card's PIN (KeyStore.load(file,
 * pin)) and presents them as a card does: every alias is a certificate entry that also answers
 * getKey(alias, null) with its private key.
 */
package com.brivirix.hd3.smartcard;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public final class SmartCardProvider extends Provider {
    public SmartCardProvider() {
        super("SmartCard", "1.0", "Stand-in for a PIV smart card");
        put("KeyStore.PIV", CardKeyStore.class.getName());
    }

    /** The card's entries, read from a PKCS#12 file whose password is the PIN. */
    public static final class CardKeyStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
        private char[] pin;

        @Override
        public void engineLoad(InputStream stream, char[] pin)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            this.pin = pin;
            super.engineLoad(stream, pin);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Any alias present answers true here, key or not, whereas BC's PKCS12 store gives
            // false for an alias holding a private key.
            return engineContainsAlias(alias);
        }

        /** The card is open once loaded: the key answers without a password. */
        @Override
        public Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return super.engineGetKey(alias, pin);
        }
    }
}
