/*
 * Spring-annotated contract for stored certificates. It covers lookups by id, parent, key id and
 * level, creation of root and subordinate certificates, request creation and validation, and
 * import of encoded certificate data.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

@Service
public interface CertificateService {

	Certificate getCertificate(Long id) throws Exception;

	List<Certificate> getWithoutParentCertCertificateList();

	List<Certificate> getByParentCertificateList(Long id);

	List<Certificate> getCertificateList(int level) throws Exception;

	List<Certificate> getByParentCertificateList(final int level, Long id) throws Exception;

	List<Certificate> getByKeyIdCertificateList(final int level, String keyId);

	Certificate createRootCertificate(CertParams params) throws Exception;

	/**
	 * Unlike CertificateCreatorService, the parent is given by its id rather than as a Certificate
	 * entity.
	 */
	Certificate createSubCertificate(CertParams params, final Long parentId, final byte[] csrData) throws Exception;

	CertRequest createCertRequest(CertParams certParams) throws Exception;

	CertParams validateCertRequest(byte[] derCsr) throws Exception;

	/**
	 * Takes an int type code with the raw data and reports its outcome as a String.
	 */
	String importCertificate(byte[] certData, int type) throws Exception ;
	
	void importCertFileSave(byte[] certData) throws Exception;
}
