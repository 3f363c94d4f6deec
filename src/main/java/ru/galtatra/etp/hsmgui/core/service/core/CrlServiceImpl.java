/*
 * Handles revocation for the CA. revokeCertificate records a pending CrlEntry and marks the
 * certificate RevocationPending. generateCrl gathers one CA's pending entries into a new CRL,
 * signed through CertificateCreatorService, and then marks those certificates Revoked. importCrl
 * stores an externally issued CRL after checking its signature. Every read path fills issuerName
 * from the issuer certificate's subject name. Pending entries are looked up with
 * findAllByParentCertificate, and generateCrl links each one to the new CRL by crlId.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlEntryRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CrlRepository;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

@Service
public class CrlServiceImpl implements CrlService {

	/** Срок действия выпускаемого CRL, дней */
	private static final long CRL_VALIDITY_DAYS = 30;

	@Autowired
	private CrlRepository crlRepository;
	@Autowired
	private CrlEntryRepository crlEntryRepository;
	@Autowired
	private CertificateRepository certificateRepository;
	@Autowired
	private CertificateCreatorService certificateCreatorService;

	@Override
	public List<Crl> getCrlList(int type) throws Exception {
		return withIssuerNames(crlRepository.findAllByLevelOrderByCreationDateDesc(type));
	}

	@Override
	public List<Crl> getCrlList(int type, long caId) throws Exception {
		return withIssuerNames(crlRepository.findAllByIssuer(type, caId));
	}

	@Override
	public Crl getLastCrl(long caId) {
		return withIssuerName(crlRepository.findFirstByIssuerCertIdOrderByNextUpdateDesc(caId));
	}

	@Override
	public Crl getCrl(long id) {
		return withIssuerName(crlRepository.findById(id).orElse(null));
	}

	/** Ожидающие выпуска CRL отзывы сертификатов, выпущенных caId */
	@Override
	public List<CrlEntry> getPendingRevocationCertList(long caId) throws Exception {
		List<CrlEntry> entries = crlEntryRepository.findAllByParentCertificate(caId);
		for (CrlEntry entry : entries) {
			// The title reads "CN (company, department)"; an entry whose certificate no longer
			// exists keeps its title unset.
			certificateRepository.findById(entry.getCertId()).ifPresent(c -> entry.setTitle(
					c.getCn() + " (" + c.getCompany() + ", " + c.getDepartment() + ")"));
		}
		return entries;
	}

	/**
	 * Выпуск CRL центра caId, подписанного ключом сертификата signerId: ожидающие отзывы и записи
	 * предыдущего CRL; отозванные сертификаты получают статус Revoked
	 */
	@Override
	@Transactional
	public Crl generateCrl(Long caId, Long signerId) throws Exception {
		// Both lookups throw NoSuchElementException for unknown ids, which aborts the transaction
		// before anything is issued.
		Certificate ca = certificateRepository.findById(caId).orElseThrow();
		Certificate signer = certificateRepository.findById(signerId).orElseThrow();
		List<CrlEntry> pending = crlEntryRepository.findAllByParentCertificate(caId);
		List<CrlEntryParams> entries = new ArrayList<>();
		for (CrlEntry entry : pending) {
			// Serials are stored as hex text, so "1A2F" becomes 6703; the stored reason code maps
			// back to a RevocationReason.
			entries.add(new CrlEntryParams(new BigInteger(entry.getSerialNumber(), 16), entry.getRevocationDate(),
					RevocationReason.fromCode(entry.getReason())));
		}
		long now = System.currentTimeMillis();
		// The previous CRL is the one for this CA with the latest next update, or null if there is
		// none; thisUpdate is now and nextUpdate is 30 days later.
		Crl crl = certificateCreatorService.createCrl(
				new CrlParams(now, now + TimeUnit.DAYS.toMillis(CRL_VALIDITY_DAYS)), entries, signer,
				crlRepository.findFirstByIssuerCertIdOrderByNextUpdateDesc(caId));
		crl.setIssuerCertId(caId);
		// The CRL takes the CA's level and subject name, not the signer's, because the signer only
		// supplies the key.
		crl.setLevel(ca.getLevel());
		crl.setIssuerName(ca.getSubjectName());
		crlRepository.save(crl);

		// Runs after the CRL save so that each entry can store the id the CRL received. All saves
		// share one transaction, so a certificate missing here rolls back the CRL as well.
		for (CrlEntry entry : pending) {
			entry.setCrlId(crl.getId());
			crlEntryRepository.save(entry);
			Certificate certificate = certificateRepository.findById(entry.getCertId()).orElseThrow();
			certificate.setStatus(Certificate.Status.Revoked.toInt());
			certificateRepository.save(certificate);
		}
		return crl;
	}

	/** Импорт CRL (PEM или DER): издатель ищется по идентификатору ключа, подпись проверяется */
	@Override
	public String importCrl(byte[] crlData, int type) throws Exception {
		// PEM (Base64) input is decoded; the resulting DER is used both by the creator and by the
		// JCA check below.
		byte[] der = DataUtil.isBase64Format(crlData) ? DataUtil.convertFromBase64(crlData) : crlData;
		Crl crl = certificateCreatorService.createCrlFromFile(der);
		// The issuer is matched by the CRL's authority key identifier; without a stored match the
		// import stops before the signature is checked.
		Certificate issuer = certificateRepository.findFirstByKeyId(crl.getIssuerKeyIdentifier());
		if (issuer == null) {
			throw new Exception("Издатель CRL не найден");
		}
		// X509CRL.verify throws if the signature does not match the issuer certificate's public
		// key, so a CRL that fails the check is never saved.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		((X509CRL) factory.generateCRL(new ByteArrayInputStream(der))).verify(
				factory.generateCertificate(new ByteArrayInputStream(issuer.getCertData())).getPublicKey());
		crl.setLevel(type);
		crl.setIssuerCertId(issuer.getId());
		crl.setIssuerName(issuer.getSubjectName());
		crlRepository.save(crl);
		return crl.getAuditMessage();
	}

	/** Отзыв сертификата: запись ожидает выпуска CRL, сертификат - в статусе RevocationPending */
	@Override
	@Transactional
	public String revokeCertificate(Long certificateId, RevocationReason reason, String comment) throws Exception {
		Certificate certificate = certificateRepository.findById(certificateId).orElseThrow();
		// The entry has no CRL id yet, which keeps it in the pending list until generateCrl runs.
		CrlEntry entry = new CrlEntry(certificate.getSerialNumber());
		entry.setCertId(certificateId);
		entry.setRevocationDate(new Timestamp(System.currentTimeMillis()));
		entry.setReason(reason.getCode());
		entry.setComment(comment);
		// The entry and the status change are saved in one transaction.
		crlEntryRepository.save(entry);
		certificate.setStatus(Certificate.Status.RevocationPending.toInt());
		certificateRepository.save(certificate);
		return entry.getAuditMessage();
	}

	private List<Crl> withIssuerNames(List<Crl> crls) {
		// Fills the names in place and returns the same list.
		crls.forEach(this::withIssuerName);
		return crls;
	}

	/** Имя издателя (CN), как его задает DB */
	private Crl withIssuerName(Crl crl) {
		// A null CRL, or one without an issuer id, is returned as is.
		if (crl != null && crl.getIssuerCertId() != null) {
			certificateRepository.findById(crl.getIssuerCertId())
					.ifPresent(issuer -> crl.setIssuerName(issuer.getSubjectName()));
		}
		return crl;
	}
}
