/*
 * A single-method contract for fetching the CRLs behind a list of recipients.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.model.CRLFileWrapper;
import com.brivirix.hd3.domain.model.smime.CertificateCRLWrapper;

import java.util.List;

/** Downloads the CRLs of recipients' distribution points. */
public interface ICRLDownloader {
    List<CRLFileWrapper> downloadCRLList(List<CertificateCRLWrapper> recipientList,
                                         boolean lenientCRLCheck, int timeoutSeconds);
}
