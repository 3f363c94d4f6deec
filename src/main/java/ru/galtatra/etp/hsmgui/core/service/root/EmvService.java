/*
 * Spring-annotated contract for stored EMV certificates. It lists them by type, fetches and
 * encodes them with or without the chain, generates root and subordinate certificates, and
 * validates request data.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import java.io.OutputStream;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

@Service
public interface EmvService {

	List<EmvCertificateEntity> getCertificateList(int type) throws Exception;

	EmvCertificateEntity getCertificate(Long id) throws Exception;

	byte[] getCertificateEncoded(Long id, boolean withChain, String format) throws Exception;

	/**
	 * Writes the encoding to the caller's stream and also returns the entity, whereas
	 * getCertificateEncoded returns bytes.
	 */
	EmvCertificateEntity writeCertificateChain(OutputStream os, Long id, boolean withChain, String format) throws Exception;

	EmvCertificateEntity generateRootCertificate(String cert, String userName) throws Exception;

	EmvCertificateEntity generateSubCertificate(String cert, String userName, Long certId, byte[] csrData) throws Exception;

	EmvCertParams validateRequest(byte[] csrData) throws Exception;
	
}
