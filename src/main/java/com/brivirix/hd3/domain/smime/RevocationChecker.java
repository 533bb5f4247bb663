package com.brivirix.hd3.domain.smime;

/** What checks recipients' certificates for revocation. */
public interface RevocationChecker {
}
