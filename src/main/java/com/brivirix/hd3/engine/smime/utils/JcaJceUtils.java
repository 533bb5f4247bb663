/*
 * Static helpers that inspect a KeyStore for S/MIME use. They walk its aliases, skip any whose
 * lowercase form contains "retired", and return the first one whose X.509 key usage bits mark it
 * for signing (bits 0 or 1) or encryption (bits 2, 3 or 4), in some searches also requiring a
 * given private key algorithm. isSignatureCertificate and isEncryptCertificate do the bit tests
 * for a single alias and are the shared building blocks of those searches, which return an empty
 * string when nothing matches. Several other methods only write diagnostics to the Android log,
 * using explicitKeyUsage and the nested Helper to render key usage flags and bytes as text. Only
 * constant tables are shared, so the methods can be called in any order.
 */
package com.brivirix.hd3.engine.smime.utils;

import android.util.Log;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Set;

/**
 * Abstract and holding only static members, so it is used through the class name and never
 * instantiated directly.
 */
public abstract class JcaJceUtils {
    /** log category */
    private static final String TAG = "JcaJceUtils";

    /**
     * Labels indexed by key usage bit position, in the same order as the boolean array from
     * X509Certificate.getKeyUsage; each label ends with a space.
     */
    private static final String[] keyUsageLabels = {
            "digitalSignature ", //-- bit 0
            "nonRepudiation ",   //-- bit 1
            "keyEncipherment ",  //-- bit 2
            "dataEncipherment ", //-- bit 3
            "keyAgreement ",     //-- bit 4
            "keyCertSign ",      //-- bit 5
            "cRLSign ",          //-- bit 6
            "encipherOnly ",     //-- bit 7
            "decipherOnly "      //-- bit 8
    };

    /**
     * Builds one line per set bit: "- ", the label for that index, then a newline, while cleared
     * bits add nothing. Example: {true, false, true} gives "- digitalSignature \n- keyEncipherment
     * \n". A null array gives null, and an array with no bit set gives an empty string. Entry i
     * reads keyUsageLabels[i], so indexes map to bits 0 to 8.
     */
    public static String explicitKeyUsage(boolean keyUsages[]) {
        if (keyUsages == null){
            return null;
        }

        final StringBuilder sb = new StringBuilder(keyUsages.length);
        final Formatter formatter = new Formatter(sb);

        //-- parcours du tableau
        for (int i = 0; i < keyUsages.length; i++) {
            formatter.format("%s", keyUsages[i] ? ("- " + keyUsageLabels[i] + "\n") : "");
        }

        // StringBuilder is not Closeable, so closing the Formatter leaves its text readable for
        // the return.
        formatter.close();
        return sb.toString();
    }

    /**
     * Return if this alias contains a signature key pair
     *
     * @param keystore The keyStore
     * @param certAlias The certificate alias
     */
    public static boolean isSignatureCertificate(KeyStore keystore, String certAlias)
            throws KeyStoreException{
        // Only aliases the store reports as certificate entries are examined; any other entry type
        // returns false without reading a certificate.
        if (keystore.isCertificateEntry(certAlias)) {
            // The cast expects an X.509 certificate; any other Certificate type raises
            // ClassCastException.
            final X509Certificate certTmp = (X509Certificate) keystore.getCertificate(certAlias);
            if (null == certTmp){
                return false;
            }
            // getKeyUsage returns null when the certificate has no key usage extension, and that
            // case counts as not a signing certificate.
            final boolean keyUsages[] = certTmp.getKeyUsage();
            if (null == keyUsages){
                return false;
            }
            Log.d(TAG, "key usages :");
            Log.d(TAG, explicitKeyUsage(keyUsages));
            Log.d(TAG, Helper.toString(keyUsages));

            // Either bit alone qualifies. A certificate with only keyEncipherment (bit 2) set
            // returns false here but true in isEncryptCertificate.
            if(keyUsages[0]/* digitalSignature*/ || keyUsages[1]/*nonRepudiation*/){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Return the first signature certificate with in the key store
     *
     * @param keyStore The keyStore
     */
    public static String getFirstSignatureCertifiicateAlias(KeyStore keyStore)
            throws KeyStoreException {
        Enumeration aliaseList = null;
        String keyAlias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        // Aliases are tried in the store's enumeration order and the first match wins, so the
        // result depends on that order.
        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            keyAlias = (String)aliaseList.nextElement();

            // The skip is case-insensitive, so an alias such as "Retired Key 1" is never returned.
            // The null check only guards toLowerCase; a null alias still goes on to the key usage
            // test.
            if (keyAlias != null && keyAlias.toLowerCase().contains("retired")) {
                continue;
            }

            if (isSignatureCertificate(keyStore, keyAlias)) {
                return keyAlias;
            }
        }

        // An empty string, not null, means no alias qualified.
        return "";
    }

    /**
     * Return if this alias contains a encrypt key pair
     *
     * @param keystore The keyStore
     * @param certAlias The certificate alias
     */
    private static boolean isEncryptCertificate(KeyStore keystore, String certAlias)
            throws KeyStoreException {
        // Same structure as isSignatureCertificate but tests bits 2, 3 and 4. A non-certificate
        // entry returns false in the else branch, and a certificate with none of these bits
        // reaches the final return false.
        if (keystore.isCertificateEntry(certAlias)) {
            final X509Certificate certTmp = (X509Certificate) keystore.getCertificate(certAlias);
            if (null == certTmp){
                return false;
            }
            final boolean keyUsages[] = certTmp.getKeyUsage();
            if (null == keyUsages){
                return false;
            }
            Log.d(TAG, "key usages :");
            Log.d(TAG, explicitKeyUsage(keyUsages));
            Log.d(TAG, Helper.toString(keyUsages));

            // Example: usage {true, false, false, false, true} qualifies through keyAgreement even
            // though digitalSignature is also set, so one certificate can count as both a signing
            // and an encryption certificate.
            if(keyUsages[2]/* keyEncipherment */|| keyUsages[3]/*dataEncipherment*/
                    ||keyUsages[4]/*keyAgreement*/){
                return true;
            }
        } else{
            return false;
        }
        return false;
    }

    /**
     * Return the first encrpybting certificate with in the key store
     *
     * @param keyStore The keyStore
     */
    public static String getFirstEncrpyptingCertificateAlias(KeyStore keyStore)
            throws KeyStoreException {
        Enumeration aliaseList = null;
        String keyAlias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            keyAlias = (String)aliaseList.nextElement();

            if (keyAlias != null && keyAlias.toLowerCase().contains("retired")) {
                continue;
            }

            // Mirrors the signature search, using isEncryptCertificate as the test.
            if (isEncryptCertificate(keyStore, keyAlias)) {
                return keyAlias;
            }
        }

        return "";
    }

    /**
     * Get private key type by alias.
     *
     * @param keyStore The key store.
     * @param alias The alias of entry in key store.
     * @return Returns the private key algorithm, for example "RSA", "EC", "DSA".
     */
    public static String getPrivateKeyAlgorithm(KeyStore keyStore, String alias) throws Exception {
        // Reads the key with a null password, which suits stores that need no per-entry password.
        // When the alias has no key entry, getKey returns null and getAlgorithm then throws
        // NullPointerException.
        final Key privKey = keyStore.getKey(alias, null);
        return privKey.getAlgorithm();
    }

    public static void enumerateKeyStoreContent(KeyStore keystore) throws Exception {
        Enumeration aliaseList = null;
        int i = 0;
        try {

            //-- Log
            Log.e(TAG, "===>Start keystore entries enumeration");

            //-- lecture des entries du keystore
            aliaseList = keystore.aliases();
            // Lists every alias with a running index starting at 0; nothing is filtered here.
            while (aliaseList.hasMoreElements()) {
                //-- recupere l'alias.
                final String alias = (String)aliaseList.nextElement();

                //-- display des entrie
                Log.d(TAG, ">>>> key store entry (" + i +") : "+alias);
                i++;

            }
            //-- Log
            Log.e(TAG, "===>End keystore entries enumeration");
        } catch (Exception e) {
            // Logs and then rethrows the same exception, so callers still see the failure.
            Log.e(TAG, "execution error : " + e.toString() + "\n");
            throw e;
        }
    }

    public static void enumerateKeyStoreContentWithKeyUsage(KeyStore keystore) throws Exception {
        Enumeration aliaseList = null;
        int i = 0;
        try {

            //-- Log
            Log.d(TAG, "===>Start keystore entries enumeration");

            //-- lecture des entries du keystore
            aliaseList = keystore.aliases();
            while (aliaseList.hasMoreElements()) {
                //-- recupere l'alias.
                final String alias = (String)aliaseList.nextElement();

                //-- display des entrie
                Log.d(TAG, ">>>> key store entry (" + i + ") : " + alias);
                // The index advances before the retired check, so skipped aliases still use up a
                // number and the logged indexes match the full enumeration.
                i++;

                if (alias != null && alias.toLowerCase().contains("retired")) {
                    continue;
                }

                if (keystore.isCertificateEntry(alias)) {

                    final X509Certificate certTmp = (X509Certificate)keystore.getCertificate(alias);
                    if (null != certTmp){
                        final boolean keyUsages[] = certTmp.getKeyUsage();
                        Log.d(TAG, "key usages :");
                        // getKeyUsage may return null. explicitKeyUsage then returns null, and
                        // String.valueOf logs the text "null".
                        Log.d(TAG, String.valueOf(explicitKeyUsage(keyUsages)));
                    }
                }
            }
            //-- Log
            Log.d(TAG, "===>End keystore entries enumeration");
        } catch (Exception e) {
            Log.e(TAG, "execution error : " + e.toString() + "\n");
            throw e;
        }
    }


    public static void displayPublicKeyInformation(PublicKey pubKey) {
        // Writes the encoded key as space-separated hex pairs; a null encoding prints as an empty
        // string.
        Log.d(TAG, "PubKey - GetEncoded: " + Helper.byte2HexString(pubKey.getEncoded()));
        Log.d(TAG, "PubKey - GetAlgo: " + pubKey.getAlgorithm());
        Log.d(TAG, "PubKey - GetFormat: " + pubKey.getFormat());
        Log.d(TAG, "PubKey - GetAlgorithm: "+ pubKey.getAlgorithm());
    }

    public static void displayPrivateKeyInformation(PrivateKey prvKey){
        // the encoded private key is secret and must not reach the log
        Log.d(TAG, "PrvKey - GetEncoded: <redacted>");
        Log.d(TAG, "PrvKey - GetAlgo: " + prvKey.getAlgorithm());
        Log.d(TAG, "PrvKey - GetFormat: " + prvKey.getFormat());
        Log.d(TAG, "PubKey - GetAlgorithm: "+ prvKey.getAlgorithm());
    }

    public static String getFirstRSASignaturePrivateKeyAlias(KeyStore keyStore) throws Exception {
        Enumeration aliaseList = null;
        String alias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            alias = (String)aliaseList.nextElement();

            if (alias != null && alias.toLowerCase().contains("retired")) {
                continue;
            }

            // && short-circuits, so the private key algorithm is read only for aliases that pass
            // the signature key usage test.
            if(isSignatureCertificate(keyStore, alias)
                    && "RSA".equalsIgnoreCase(getPrivateKeyAlgorithm(keyStore, alias))){
                // Among RSA signature aliases, only one equal to this exact label is returned. Any
                // other qualifying alias is passed over and the loop goes on, ending with an empty
                // string if the label never appears.
                if ("X.509 Certificate for PIV Authentication".equals(alias)) {
                    return alias;
                }
            }
        }

        return "";
    }

    public static String getFirstECDSASignaturePrivateKeyAlias(KeyStore keyStore) throws Exception {
        Enumeration aliaseList = null;
        String alias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            alias = (String)aliaseList.nextElement();

            if (alias != null && alias.toLowerCase().contains("retired")) {
                continue;
            }

            // Elliptic curve keys report the algorithm name "EC", compared here
            // case-insensitively; the first alias passing both tests is returned.
            if(isSignatureCertificate(keyStore, alias)
                    && "EC".equalsIgnoreCase(getPrivateKeyAlgorithm(keyStore, alias))){
                return alias;
            }
        }

        return "";
    }

    public static String getFirstRSACipherPrivateKeyAlias(KeyStore keyStore) throws Exception {
        Enumeration aliaseList = null;
        String alias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            alias = (String)aliaseList.nextElement();

            if (alias != null && alias.toLowerCase().contains("retired")) {
                continue;
            }

            // Pairs the encryption bit test with an RSA private key, and no alias label check
            // applies.
            if(isEncryptCertificate(keyStore, alias)
                    && "RSA".equalsIgnoreCase(getPrivateKeyAlgorithm(keyStore, alias))){
                return alias;
            }
        }
        return "";
    }

    public static String getFirstECDSACipherPrivateKeyAlias(KeyStore keyStore) throws Exception {
        Enumeration aliaseList = null;
        String alias = "";

        //-- Log
        Log.d(TAG, "===>Start keystore entries enumeration");

        aliaseList = keyStore.aliases();
        while (aliaseList.hasMoreElements()) {
            //-- recupere l'alias.
            alias = (String)aliaseList.nextElement();

            if (alias != null && alias.toLowerCase().contains("retired")) {
                continue;
            }

            // Same as the RSA cipher search but requires an "EC" private key.
            if(isEncryptCertificate(keyStore, alias)
                    && "EC".equalsIgnoreCase(getPrivateKeyAlgorithm(keyStore, alias))){
                return alias;
            }
        }
        return "";
    }


    /**
     * Logs every service the provider registers, one per debug line, between two error-level
     * markers.
     */
    public static void enumerateProviderServices(Provider provider){
        Log.e(TAG, "===> ProviderServices");
        final Set<Provider.Service> services = provider.getServices();
        final Iterator<Provider.Service> it = services.iterator();
        while(it.hasNext()){
            final Provider.Service service = it.next();
            Log.d(TAG, " " + service);
        }
        Log.e(TAG, "===> ");
    }


    /**
     * Package-private text helpers used by the logging methods above.
     */
    static class Helper {
        /* Tableau de hexastring */
        private static final char[] TAB_BYTE_HEX = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

        /**
         * Each flag is followed by a tab, including the last: {true, false} gives "true\tfalse\t".
         * A null array throws NullPointerException at bools.length.
         */
        public static String toString(boolean bools[]){
            final StringBuilder sb = new StringBuilder(bools.length);
            final Formatter formatter = new Formatter(sb);

            for(boolean b : bools){
                formatter.format("%s\t", b ? "true" : "false");
            }

            formatter.close();
            return sb.toString();
        }

        public static String byte2HexString(byte[] bytes){
            // Null and empty input both give an empty string, which also keeps deleteCharAt below
            // from running on an empty builder.
            if(null == bytes || bytes.length == 0){
                return "";
            }

            final StringBuilder lBuilder = new StringBuilder(bytes.length * 2);
            for (byte b: bytes) {
                // The byte is widened to int with sign extension, so the mask after the unsigned
                // shift keeps only the high nibble. For (byte)0xAB, -85 becomes 0xFFFFFFAB, >>> 4
                // gives 0x0FFFFFFA, and & 0x0F gives 0xA.
                lBuilder.append(TAB_BYTE_HEX[(b >>> 4) & 0x0F]);
                lBuilder.append(TAB_BYTE_HEX[b & 0x0F]);
                lBuilder.append(' ');
            }
            // Drops the space added after the last byte, so {0x0A, 0xFF} gives "0A FF".
            lBuilder.deleteCharAt(lBuilder.length() - 1);
            return lBuilder.toString();
        }
    }
}
