/*
 * Creates and reads X.509 certificates, PKCS#10 requests and CRLs with BouncyCastle, and turns
 * them into Certificate, CertRequest and Crl entities. Issued certificates go through
 * buildCertificate, which sets names, validity and extensions and then signs, and then through
 * toCertificate, which records the DER, hex serial and hex subject key id. That stored key id is
 * later decoded into the authority key identifier of child certificates and CRLs, and the stored
 * PKCS#8 private key is decoded to sign them, so an issuer Certificate must carry both. Subject
 * names pass both ways through SUBJECT_ORDER, and one SecureRandom serves key generation and
 * serial numbers.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.stereotype.Service;

import ru.galtatra.common.Util;
import ru.galtatra.common.crypto.pkix.CrlEntryParams;
import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CertificateSubjectName;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

/**
 * Выпуск сертификатов X.509, запросов PKCS#10 и списков отзыва средствами BouncyCastle
 */
@Service
public class CertificateCreatorServiceImpl implements CertificateCreatorService {

	/** Атрибуты имени субъекта в порядке записи в сертификат */
	private static final String[] SUBJECT_ORDER = { "CN", "OU", "O", "L", "C", "E" };

	/**
	 * Shared by generateKeyPair and by the serial numbers made in buildCertificate.
	 */
	private final SecureRandom random = new SecureRandom();

	@Override
	public Certificate createRootCertificate(CertParams certParams) throws Exception {
		KeyPair keyPair = generateKeyPair(certParams);
		X500Name subject = toX500Name(certParams.certSubjectName());
		// The subject doubles as issuer and the issuer key id is null, so the root is self-signed
		// by its own new key and carries no authority key identifier.
		X509CertificateHolder holder = buildCertificate(certParams, subject, keyPair.getPublic(), null,
				keyPair.getPrivate());

		Certificate certificate = toCertificate(certParams, holder);
		// The key's standard encoding is kept so that toPrivateKey can rebuild it later to sign
		// child certificates and CRLs.
		certificate.setPrivateKey(keyPair.getPrivate().getEncoded());
		certificate.setLevel(0);
		return certificate;
	}

	@Override
	public Certificate createSubCertificate(CertParams certParams, Certificate parentCertificate, byte[] csrData)
			throws Exception {
		// The request must pass its signature check first. Only its public key is used afterwards;
		// the subject comes from certParams, not from the request.
		JcaPKCS10CertificationRequest request = verifyRequest(csrData);
		// The issuer name is read from the parent's stored DER, and the parent's PKCS#8 key signs
		// the new certificate.
		X509CertificateHolder holder = buildCertificate(certParams,
				new X509CertificateHolder(parentCertificate.getCertData()).getSubject(), request.getPublicKey(),
				parentCertificate.getKeyId(), toPrivateKey(parentCertificate.getPrivateKey()));

		Certificate certificate = toCertificate(certParams, holder);
		certificate.setIssuerKeyIdentifier(parentCertificate.getKeyId());
		certificate.setParentCertId(parentCertificate.getId());
		// Depth in the chain: a root is 0, a certificate it signs is 1, and one signed by that is
		// 2.
		certificate.setLevel(parentCertificate.getLevel() + 1);
		return certificate;
	}

	@Override
	public Certificate createCertificateFromFile(byte[] certData) throws Exception {
		// Imports an existing certificate without a private key; the creation date is the import
		// time, not a value taken from the file.
		X509CertificateHolder holder = new X509CertificateHolder(certData);
		Certificate certificate = new Certificate(toSubjectName(holder.getSubject()));
		certificate.setCertData(certData);
		certificate.setValidFrom(new java.sql.Timestamp(holder.getNotBefore().getTime()));
		certificate.setExpiryDate(new java.sql.Timestamp(holder.getNotAfter().getTime()));
		certificate.setCreationDate(new java.sql.Timestamp(System.currentTimeMillis()));
		// Lower-case hex without leading zeros, matching how toCertificate and createCrlFromFile
		// write serials; for example, 255 becomes "ff".
		certificate.setSerialNumber(holder.getSerialNumber().toString(16));
		SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(holder.getExtensions());
		if (ski != null) {
			certificate.setKeyId(Util.byteArrayToHexString(ski.getKeyIdentifier()));
		}
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(holder.getExtensions());
		// An authority key identifier may hold only an issuer name and serial, so the id is set
		// only when its keyIdentifier field is present.
		if (aki != null && aki.getKeyIdentifier() != null) {
			certificate.setIssuerKeyIdentifier(Util.byteArrayToHexString(aki.getKeyIdentifier()));
		}
		return certificate;
	}

	@Override
	public CertParams parseCerificate(byte[] data) throws Exception {
		X509CertificateHolder holder = new X509CertificateHolder(data);
		CertParams params = new CertParams(toSubjectName(holder.getSubject()));
		params.setDateFrom(holder.getNotBefore().getTime());
		params.setDateTo(holder.getNotAfter().getTime());
		// Without a basic constraints extension, isCa and pathLength keep the defaults of
		// CertParams; getPathLenConstraint is null when no limit is set.
		BasicConstraints constraints = BasicConstraints.fromExtensions(holder.getExtensions());
		if (constraints != null) {
			params.setIsCa(constraints.isCA());
			params.setPathLength(constraints.getPathLenConstraint());
		}
		KeyUsage keyUsage = KeyUsage.fromExtensions(holder.getExtensions());
		if (keyUsage != null) {
			byte[] bits = keyUsage.getBytes();
			// Packs the DER bit string into the int layout of the KeyUsage constants that
			// buildCertificate passes back. The first byte fills bits 0-7 and the second byte,
			// when present, fills bits 8-15. For example, digitalSignature plus keyCertSign gives
			// first byte 0x84 and the value 0x84.
			params.setKeyUsage((bits[0] & 0xFF) | ((bits.length > 1) ? (bits[1] & 0xFF) << 8 : 0));
		}
		PublicKey publicKey = new JcaPEMKeyConverter().getPublicKey(holder.getSubjectPublicKeyInfo());
		params.setKeyAlgorithm(publicKey.getAlgorithm());
		if (publicKey instanceof RSAPublicKey) {
			// Key length is filled in only for RSA keys, from the modulus bit length, for example
			// 2048.
			params.setKeyLength(((RSAPublicKey) publicKey).getModulus().bitLength());
		}
		CRLDistPoint points = CRLDistPoint.fromExtensions(holder.getExtensions());
		if (points != null) {
			for (DistributionPoint point : points.getDistributionPoints()) {
				// Every general name of every distribution point is added as text, so a URI point
				// contributes its URI string.
				for (GeneralName name : GeneralNames.getInstance(point.getDistributionPoint().getName()).getNames()) {
					params.addCrlDistributionPoint(name.getName().toString());
				}
			}
		}
		return params;
	}

	/**
	 * Checks only that the parent's public key verifies the certificate signature; validity dates
	 * and revocation are not examined. A mismatch throws, and success returns normally.
	 */
	@Override
	public void validateCerificate(Certificate certificate, Certificate parentCertificate) throws Exception {
		X509CertificateHolder parent = new X509CertificateHolder(parentCertificate.getCertData());
		if (!new X509CertificateHolder(certificate.getCertData())
				.isSignatureValid(new JcaContentVerifierProviderBuilder().build(parent))) {
			throw new CertificateException("Подпись сертификата не соответствует ключу издателя");
		}
	}

	@Override
	public CertRequest createCertRequest(CertParams certParams) throws Exception {
		KeyPair keyPair = generateKeyPair(certParams);
		// The request is signed by the newly generated key itself, with the subject built from
		// certParams.
		PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(
				toX500Name(certParams.certSubjectName()), keyPair.getPublic()).build(signer(keyPair.getPrivate()));

		CertRequest certRequest = new CertRequest(certParams);
		certRequest.setRequestData(request.getEncoded());
		certRequest.setPrivateKey(keyPair.getPrivate().getEncoded());
		// Computed the same way buildCertificate computes the subject key identifier, so the keyId
		// of this request equals the keyId of any certificate later issued for its public key.
		certRequest.setKeyId(Util.byteArrayToHexString(
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()).getKeyIdentifier()));
		return certRequest;
	}

	@Override
	public CertParams validateCertRequest(byte[] derCsr) throws Exception {
		// Throws when the signature check fails; otherwise returns params holding only the subject
		// name.
		return new CertParams(toSubjectName(verifyRequest(derCsr).getSubject()));
	}

	/**
	 * CRL издателя: новые записи и все записи предыдущего CRL, номер - следующий за номером
	 * предыдущего (1 для первого)
	 */
	@Override
	public Crl createCrl(CrlParams crlParams, List<CrlEntryParams> entries, Certificate issuerCertificate,
			Crl previousCrl) throws Exception {
		// The issuer name comes from the issuer certificate's DER; thisUpdate and nextUpdate are
		// epoch milliseconds taken from crlParams.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(
				new X509CertificateHolder(issuerCertificate.getCertData()).getSubject(),
				new Date(crlParams.getThisUpdate()));
		builder.setNextUpdate(new Date(crlParams.getNextUpdate()));
		for (CrlEntryParams entry : entries) {
			// Each new entry contributes its serial, revocation date and numeric reason code.
			builder.addCRLEntry(entry.getSerialNumber(), entry.getRevocationDate(), entry.getReason().getCode());
		}
		BigInteger number = BigInteger.ONE;
		if (previousCrl != null) {
			X509CRLHolder previous = new X509CRLHolder(previousCrl.getCrlData());
			// addCRL copies every entry of the previous CRL, so revocations accumulate from one
			// issue to the next.
			builder.addCRL(previous);
			// The previous CRL must carry a cRLNumber extension; if its number is 7, the new CRL
			// gets 8.
			number = CRLNumber.getInstance(previous.getExtension(Extension.cRLNumber).getParsedValue())
					.getCRLNumber().add(BigInteger.ONE);
		}
		builder.addExtension(Extension.cRLNumber, false, new CRLNumber(number));
		// The issuer's stored hex key id is decoded into the authority key identifier, matching
		// the one in certificates issued under that key.
		builder.addExtension(Extension.authorityKeyIdentifier, false,
				new AuthorityKeyIdentifier(Hex.decode(issuerCertificate.getKeyId())));
		X509CRLHolder holder = builder.build(signer(toPrivateKey(issuerCertificate.getPrivateKey())));

		// The signed bytes are parsed back so that entries and the authority key id reflect the
		// encoded CRL. The update times are then set directly from crlParams.
		Crl crl = createCrlFromFile(holder.getEncoded());
		crl.setThisUpdate(new java.sql.Timestamp(crlParams.getThisUpdate()));
		crl.setNextUpdate(new java.sql.Timestamp(crlParams.getNextUpdate()));
		return crl;
	}

	@Override
	public Crl createCrlFromFile(byte[] crlData) throws CertificateException, CRLException, IOException {
		X509CRLHolder holder = new X509CRLHolder(crlData);
		// The data is parsed twice: through the JCA factory for the dates in parseCrl, and through
		// BouncyCastle for the extension and entries.
		Crl crl = new Crl(parseCrl(crlData));
		crl.setCrlData(crlData);
		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(holder.getExtensions());
		if (aki != null && aki.getKeyIdentifier() != null) {
			crl.setIssuerKeyIdentifier(Util.byteArrayToHexString(aki.getKeyIdentifier()));
		}
		for (Object entry : holder.getRevokedCertificates()) {
			// Each revoked serial is stored in lower-case hex, like certificate serials.
			crl.addEntry(((X509CRLEntryHolder) entry).getSerialNumber().toString(16));
		}
		return crl;
	}

	@Override
	public CrlParams parseCrl(byte[] data) throws CertificateException, CRLException {
		X509CRL crl = readCrl(data);
		// Requires a nextUpdate field, because getNextUpdate returns null when the CRL has none.
		return new CrlParams(crl.getThisUpdate().getTime(), crl.getNextUpdate().getTime());
	}

	@Override
	public boolean checkCertInCrl(byte[] certData, byte[] crlData) throws CertificateException, CRLException {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certData));
		// Matches by serial number only; the CRL issuer is not compared with the certificate
		// issuer.
		return readCrl(crlData).getRevokedCertificate(certificate.getSerialNumber()) != null;
	}

	private X509CRL readCrl(byte[] data) throws CertificateException, CRLException {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
	}

	/** Запрос PKCS#10 с проверенной подписью */
	private JcaPKCS10CertificationRequest verifyRequest(byte[] derCsr) throws Exception {
		JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(derCsr);
		// Verifies with the key inside the request itself, which shows the requester holds the
		// matching private key.
		if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()))) {
			throw new CertificateException("Неверная подпись запроса на сертификат");
		}
		return request;
	}

	private X509CertificateHolder buildCertificate(CertParams certParams, X500Name issuer, PublicKey publicKey,
			String issuerKeyId, PrivateKey signerKey) throws Exception {
		X500Name subject = toX500Name(certParams.certSubjectName());
		// The serial is a random non-negative value below 2^64; no uniqueness check is made here.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random).abs(),
				new Date(certParams.getDateFrom()), new Date(certParams.getDateTo()), subject, publicKey);
		JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

		// Not a CA gives cA false. A CA with pathLength 0 may sign only end certificates. A CA
		// without pathLength has no depth limit. The extension is always marked critical.
		BasicConstraints constraints = !certParams.getIsCa() ? new BasicConstraints(false)
				: (certParams.getPathLength() != null) ? new BasicConstraints(certParams.getPathLength().intValue())
						: new BasicConstraints(true);
		builder.addExtension(Extension.basicConstraints, true, constraints);
		// A keyUsage of 0 means the extension is left out rather than added empty.
		if (certParams.getKeyUsage() != 0) {
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(certParams.getKeyUsage()));
		}
		builder.addExtension(Extension.subjectKeyIdentifier, false,
				extensionUtils.createSubjectKeyIdentifier(publicKey));
		// Null for a self-signed root, so only issued certificates get an authority key
		// identifier.
		if (issuerKeyId != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false,
					new AuthorityKeyIdentifier(Hex.decode(issuerKeyId)));
		}
		if (!certParams.getCrlDistributionPoints().isEmpty()) {
			// Each URI becomes its own distribution point holding one URI name, with no reasons
			// and no CRL issuer.
			DistributionPoint[] points = certParams.getCrlDistributionPoints().stream()
					.map(point -> new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, point))), null, null))
					.toArray(DistributionPoint[]::new);
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points));
		}
		return builder.build(signer(signerKey));
	}

	/** Сертификат с данными, серийным номером (hex) и идентификатором ключа (hex) */
	private Certificate toCertificate(CertParams certParams, X509CertificateHolder holder) throws IOException {
		Certificate certificate = new Certificate(certParams);
		certificate.setCertData(holder.getEncoded());
		certificate.setSerialNumber(holder.getSerialNumber().toString(16));
		// The subject key identifier is present here because buildCertificate adds it to every
		// certificate it builds.
		certificate.setKeyId(Util.byteArrayToHexString(
				SubjectKeyIdentifier.fromExtensions(holder.getExtensions()).getKeyIdentifier()));
		return certificate;
	}

	private KeyPair generateKeyPair(CertParams certParams) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(certParams.getKeyAlgorithm());
		generator.initialize(certParams.getKeyLength(), random);
		return generator.generateKeyPair();
	}

	private ContentSigner signer(PrivateKey privateKey) throws Exception {
		// RSA yields SHA256withRSA, EC yields SHA256withECDSA, and DSA yields SHA256withDSA.
		String algorithm = "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA"
				: "SHA256with" + privateKey.getAlgorithm();
		return new JcaContentSignerBuilder(algorithm).build(privateKey);
	}

	/** Закрытый ключ из PKCS#8 DER */
	private PrivateKey toPrivateKey(byte[] pkcs8) throws IOException {
		// Expects PKCS#8 DER, the form that getEncoded produced when the key was stored.
		return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(pkcs8));
	}

	private X500Name toX500Name(CertificateSubjectName name) {
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		// Attributes are written in SUBJECT_ORDER order. Missing or empty values are skipped, and
		// any other keys are not written. E resolves through BCStyle to the email address
		// attribute.
		for (String key : SUBJECT_ORDER) {
			String value = name.get(key, false);
			if (value != null && !value.isEmpty()) {
				builder.addRDN(BCStyle.INSTANCE.attrNameToOID(key), value);
			}
		}
		return builder.build();
	}

	private CertificateSubjectName toSubjectName(X500Name name) {
		CertificateSubjectName subjectName = new CertificateSubjectName();
		for (String key : SUBJECT_ORDER) {
			RDN[] rdns = name.getRDNs(BCStyle.INSTANCE.attrNameToOID(key));
			if (rdns.length > 0) {
				// Only the first value of each attribute is kept; repeated values and attributes
				// outside SUBJECT_ORDER are dropped.
				subjectName.put(key, IETFUtils.valueToString(rdns[0].getFirst().getValue()));
			}
		}
		return subjectName;
	}
}
