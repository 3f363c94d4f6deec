/*
 * Stores and serves X.509 certificates for a CA hierarchy. Creating, signing, parsing and checking
 * certificates is delegated to CertificateCreatorService; this class adds CRL distribution points,
 * links certificates to their issuers and saves the results through the certificate and request
 * repositories. Read paths that go through prepare mark expired certificates and fill in issuer
 * names on the returned objects. Import accepts PEM or DER, finds the stored issuer by authority
 * key identifier, checks the signature against that issuer and takes the private key from a stored
 * request with the same key identifier.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.CertificateRepository;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

@Service
public class CertificateServiceImpl implements CertificateService {

	@Autowired
	private CertificateRepository certificateRepository;
	@Autowired
	private CertRequestRepository certRequestRepository;
	@Autowired
	private SettingService settingService;
	@Autowired
	private CertificateCreatorService certificateCreatorService;

	@Override
	public Certificate getCertificate(Long id) throws Exception {
		// A missing id gives null, which prepare passes through unchanged.
		return prepare(certificateRepository.findById(id).orElse(null));
	}

	@Override
	public List<Certificate> getWithoutParentCertCertificateList() {
		// Unlike the level-based lists, this list and the parent and key-ID lookups skip prepare,
		// so status and issuer name are returned as stored.
		return certificateRepository.findAllWithoutParentCert();
	}

	@Override
	public List<Certificate> getByParentCertificateList(Long id) {
		return certificateRepository.findAllByParentCertId(id);
	}

	@Override
	public List<Certificate> getCertificateList(int level) throws Exception {
		// Each certificate is prepared in place, so the returned list holds the same objects with
		// Expired status and issuer names filled in.
		List<Certificate> certificates = certificateRepository.findAllByLevelOrderByCreationDateDesc(level);
		for (Certificate certificate : certificates) {
			prepare(certificate);
		}
		return certificates;
	}

	@Override
	public List<Certificate> getByParentCertificateList(int level, Long id) throws Exception {
		List<Certificate> certificates = certificateRepository.findAllByParentCertificate(level, id);
		for (Certificate certificate : certificates) {
			prepare(certificate);
		}
		return certificates;
	}

	@Override
	public List<Certificate> getByKeyIdCertificateList(int level, String keyId) {
		return certificateRepository.findAllByKeyId(level, keyId);
	}

	@Override
	public Certificate createRootCertificate(CertParams params) throws Exception {
		// A root signs itself, so its CRL distribution point is built from its own CN.
		params.addCrlDistributionPoint(crlDistributionPoint(params.getCn()));
		return certificateRepository.save(certificateCreatorService.createRootCertificate(params));
	}

	@Override
	public Certificate createSubCertificate(CertParams params, Long parentId, byte[] csrData) throws Exception {
		// An unknown parent throws NoSuchElementException before anything is created or saved.
		Certificate parent = certificateRepository.findById(parentId).orElseThrow();
		// A subordinate certificate points at the CRL its issuer publishes, so the parent's CN
		// forms the path.
		params.addCrlDistributionPoint(crlDistributionPoint(parent.getCn()));
		return certificateRepository.save(certificateCreatorService.createSubCertificate(params, parent, csrData));
	}

	@Override
	public CertRequest createCertRequest(CertParams certParams) throws Exception {
		return certRequestRepository.save(certificateCreatorService.createCertRequest(certParams));
	}

	@Override
	public CertParams validateCertRequest(byte[] derCsr) throws Exception {
		return certificateCreatorService.validateCertRequest(derCsr);
	}

	/**
	 * Импорт сертификата (PEM или DER) на заданный уровень; сертификат известного издателя
	 * проверяется его ключом, закрытый ключ берется из запроса с тем же идентификатором ключа
	 */
	@Override
	public String importCertificate(byte[] certData, int type) throws Exception {
		Certificate certificate = readCertificate(certData);
		certificate.setLevel(type);
		Certificate issuer = findIssuer(certificate);
		if (issuer != null) {
			// Throws if the signature does not verify against the issuer's key, so nothing below
			// runs and nothing is saved.
			certificateCreatorService.validateCerificate(certificate, issuer);
			certificate.setParentCertId(issuer.getId());
			certificate.setIssuerName(issuer.getCn());
		}
		// Only the first request with a matching key identifier is used: its private key moves to
		// the certificate, and the request is marked issued and saved before the certificate
		// itself.
		List<CertRequest> requests = certRequestRepository.findAllByKeyId(certificate.getKeyId());
		if (!requests.isEmpty()) {
			CertRequest request = requests.get(0);
			certificate.setPrivateKey(request.getPrivateKey());
			request.setStatus(CertRequest.Status.CertificateIssued.toInt());
			certRequestRepository.save(request);
		}
		certificateRepository.save(certificate);
		return certificate.getAuditMessage();
	}

	/** Импорт на уровень, следующий за уровнем издателя (0 для самоподписанного) */
	@Override
	public void importCertFileSave(byte[] certData) throws Exception {
		Certificate issuer = findIssuer(readCertificate(certData));
		// The level is one below the issuer's, so an issuer on level 1 places the import on level
		// 2; a self-signed certificate or one with an unknown issuer goes to level 0. The data is
		// parsed again inside importCertificate.
		importCertificate(certData, (issuer != null) ? issuer.getLevel() + 1 : 0);
	}

	private Certificate readCertificate(byte[] certData) throws Exception {
		// Data that DataUtil recognizes as Base64 (PEM) is decoded first; anything else goes to
		// the parser as DER.
		return certificateCreatorService.createCertificateFromFile(
				DataUtil.isBase64Format(certData) ? DataUtil.convertFromBase64(certData) : certData);
	}

	/** Сохраненный издатель сертификата; null для самоподписанного или неизвестного */
	private Certificate findIssuer(Certificate certificate) {
		String issuerKeyId = certificate.getIssuerKeyIdentifier();
		// A missing authority key identifier, or one equal to the certificate's own key ID
		// (self-signed), means there is no issuer to look up.
		if ((issuerKeyId == null) || issuerKeyId.equals(certificate.getKeyId())) {
			return null;
		}
		// Also returns null when no stored certificate carries that key ID.
		return certificateRepository.findFirstByKeyId(issuerKeyId);
	}

	/** Точка распространения CRL издателя: путь из настроек + CN (пробелы как %20) + ".crl" */
	private String crlDistributionPoint(String issuerCn) {
		// Example: a path setting of "/crl/" and CN "Root CA" give "/crl/Root%20CA.crl"; spaces
		// are the only characters escaped.
		return settingService.getSettingValue(Setting.CRL_DISTR_POINT_PATH) + issuerCn.replace(" ", "%20") + ".crl";
	}

	/** Просроченный сертификат получает статус Expired, подчиненный - имя издателя */
	private Certificate prepare(Certificate certificate) throws Exception {
		if (certificate == null) {
			return null;
		}
		// The test uses >=, so a certificate is already Expired at the exact millisecond of its
		// expiry date; the status is set on the object only and is not saved here.
		if (System.currentTimeMillis() >= certificate.getExpiryDate().getTime()) {
			certificate.setStatus(Certificate.Status.Expired.toInt());
		}
		if (certificate.getParentCertId() != null) {
			// If the parent record no longer exists, the issuer name stays as loaded.
			certificateRepository.findById(certificate.getParentCertId())
					.ifPresent(issuer -> certificate.setIssuerName(issuer.getCn()));
		}
		return certificate;
	}
}
