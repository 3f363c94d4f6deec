/*
 * Service layer for EMV certificates. It parses JSON profiles with Jackson, has
 * EmvCertificateCreator build root or issuer certificates, saves them and journals each creation
 * through LogService. Export turns a stored certificate, and optionally its parent, into the byte
 * layout that encode produces, written either raw or as hex text.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.galtatra.common.Util;
import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.root.EmvRepository;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;

@Service
public class EmvServiceImpl implements EmvService {

	private final ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	private EmvRepository emvRepository;
	@Autowired
	private EmvCertificateCreator emvCertificateCreator;
	@Autowired
	private LogService logService;

	/** type - порядковый номер CertificateType */
	@Override
	public List<EmvCertificateEntity> getCertificateList(int type) throws Exception {
		// type is an index into CertificateType.values(); a number out of range throws
		// ArrayIndexOutOfBoundsException.
		return emvRepository.findEmvCertificateEntityByType(EmvCertificateEntity.CertificateType.values()[type]);
	}

	@Override
	public EmvCertificateEntity getCertificate(Long id) throws Exception {
		return emvRepository.findById(id).orElse(null);
	}

	@Override
	public byte[] getCertificateEncoded(Long id, boolean withChain, String format) throws Exception {
		// Collects the output in memory and returns the bytes.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeCertificateChain(os, id, withChain, format);
		return os.toByteArray();
	}

	/**
	 * Данные сертификата (подчиненный: сертификат, остаток, экспонента; корневой: модуль и
	 * экспонента), с цепочкой - затем данные корневого; format "bin" - байты, "hex" - текст hex
	 */
	@Override
	public EmvCertificateEntity writeCertificateChain(OutputStream os, Long id, boolean withChain, String format)
			throws Exception {
		EmvCertificateEntity certificate = emvRepository.findById(id).orElseThrow();
		byte[] data = encode(certificate);
		// The chain has only one level: the direct parent is appended and no further ancestors.
		if (withChain && certificate.getParentCert() != null) {
			data = Arrays.concatenate(data, encode(certificate.getParentCert()));
		}
		// Any format other than "hex", including null, writes raw bytes; hex text is encoded as
		// US-ASCII.
		os.write("hex".equals(format) ? Util.byteArrayToHexString(data).getBytes(StandardCharsets.US_ASCII) : data);
		return certificate;
	}

	/** cert - профиль (JSON полей сущности), userName - логин пользователя */
	@Override
	public EmvCertificateEntity generateRootCertificate(String cert, String userName) throws Exception {
		// The certificate is saved before logging, so the journal records the stored values.
		EmvCertificateEntity certificate = emvRepository.save(
				emvCertificateCreator.createEmvRootCertificate(objectMapper.readValue(cert, EmvCertificateEntity.class)));
		// The three values fill the %s placeholders in order; isAdmin is passed as null.
		logService.logAction(LogAction.EMV_ROOT_CERTIFICATE_CREATE, "RID %s, индекс %s, ключ %s", null, userName,
				new Date(), List.of(certificate.getRid(), certificate.getCaIndex(), certificate.getKeyId()));
		return certificate;
	}

	/** certId - корневой сертификат, csrData - запрос PKCS#10 эмитента */
	@Override
	public EmvCertificateEntity generateSubCertificate(String cert, String userName, Long certId, byte[] csrData)
			throws Exception {
		EmvCertificateEntity profile = objectMapper.readValue(cert, EmvCertificateEntity.class);
		// The root must exist; its record supplies the CA modulus and private key that the creator
		// signs with.
		profile.setParentCert(emvRepository.findById(certId).orElseThrow());
		EmvCertificateEntity certificate = emvRepository.save(emvCertificateCreator.createEmvSubCertificate(profile, csrData));
		logService.logAction(LogAction.EMV_DEP_CERTIFICATE_CREATE, "эмитент %s, S/N %s, ключ %s", null, userName,
				new Date(), List.of(certificate.getIssuerId(), String.valueOf(certificate.getSerialNumber()),
						certificate.getKeyId()));
		return certificate;
	}

	@Override
	public EmvCertParams validateRequest(byte[] csrData) throws Exception {
		// Parses the request and checks its signature without issuing anything.
		return EmvCertificateCreatorImpl.readRequest(csrData);
	}

	private byte[] encode(EmvCertificateEntity certificate) {
		byte[] exponent = EmvCertificateCreatorImpl.exponentBytes(certificate.getExponent());
		// A dependent certificate gives signed block, remainder and exponent; any other type gives
		// modulus and exponent.
		return (certificate.getType() == EmvCertificateEntity.CertificateType.DEPENDENT)
				? Arrays.concatenate(certificate.getCertificate(), certificate.getRemainder(), exponent)
				: Arrays.concatenate(certificate.getModulus(), exponent);
	}
}
