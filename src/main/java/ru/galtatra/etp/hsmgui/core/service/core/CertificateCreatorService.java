/*
 * Contract for building and reading certificate and revocation-list entities. Root and subordinate
 * certificates, certificate requests and CRLs are built from parameter objects. The byte-array
 * methods import or parse encoded data back into entities or parameters.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.List;

import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

public interface CertificateCreatorService {
	
	Certificate createRootCertificate(CertParams certParams) throws Exception;

	/**
	 * The subordinate certificate gets parentCertificate as its parent, and csrData supplies the
	 * request data.
	 */
	Certificate createSubCertificate(CertParams certParams, 
			final Certificate parentCertificate, final byte[] csrData) throws Exception;
	
	Certificate createCertificateFromFile(byte[] certData) throws Exception;

	CertParams parseCerificate(byte[] data) throws Exception;
	
	/**
	 * Returns nothing, so an invalid certificate can only be reported by throwing.
	 */
	void validateCerificate(Certificate certificate, final Certificate parentCertificate) throws Exception;
	
	CertRequest createCertRequest(CertParams certParams) throws Exception;

	CertParams validateCertRequest(byte[] derCsr) throws Exception;

	Crl createCrl(CrlParams crlParams, List<CrlEntryParams> entries, Certificate issuerCertificate, Crl previousCrl) throws Exception;

	Crl createCrlFromFile(byte[] crlData) throws CertificateException, CRLException, IOException;

	CrlParams parseCrl(byte[] data) throws CertificateException, CRLException;

	/**
	 * Parse problems in either encoded input surface as CertificateException or CRLException, not
	 * as a false result.
	 */
	boolean checkCertInCrl(byte[] certData, byte[] crlData) throws CertificateException, CRLException;
}
