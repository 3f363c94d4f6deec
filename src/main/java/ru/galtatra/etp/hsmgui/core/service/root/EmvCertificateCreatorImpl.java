/*
 * Builds EMV keys and certificates in memory. The root path generates an RSA key pair for the
 * payment-system CA and derives its key ID. The dependent path reads an issuer's PKCS#10 request,
 * lays out the certificate fields, hashes them with SHA-1 and signs the block with the CA's raw
 * RSA private operation, so that the content can be recovered. The only stored state read is the
 * next serial number from EmvRepository; the caller saves the result. readRequest and
 * exponentBytes are also used by EmvServiceImpl.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.common.Util;
import ru.galtatra.etp.hsmgui.core.EmvCertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.repository.root.EmvRepository;

/**
 * Ключ ЦС платежной системы и сертификаты открытого ключа эмитента по EMV Book 2
 * (восстановление сообщения RSA, SHA-1)
 */
@Service
public class EmvCertificateCreatorImpl implements EmvCertificateCreator {

	/** Размер полей сертификата эмитента помимо ключа: заголовок, формат, ..., хэш, трейлер */
	private static final int CERTIFICATE_OVERHEAD = 36;

	@Autowired
	private EmvRepository emvRepository;

	@Override
	public EmvCertificateEntity createEmvRootCertificate(EmvCertificateEntity profile) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(new RSAKeyGenParameterSpec(profile.getKeyLength(),
				BigInteger.valueOf(profile.getExponent())));
		KeyPair keyPair = generator.generateKeyPair();
		// The modulus gets a fixed width of keyLength/8 bytes, for example 128 bytes for a
		// 1024-bit key, left-padded with zeros if needed.
		byte[] modulus = BigIntegers.asUnsignedByteArray(profile.getKeyLength() / 8,
				((RSAPublicKey) keyPair.getPublic()).getModulus());

		profile.setType(EmvCertificateEntity.CertificateType.ROOT);
		profile.setModulus(modulus);
		profile.setPrivateKey(keyPair.getPrivate().getEncoded());
		// The key ID is the SHA-1 hex of RID, CA index, modulus and exponent bytes, concatenated
		// in that order.
		profile.setKeyId(sha1Hex(Hex.decode(profile.getRid()), Hex.decode(profile.getCaIndex()), modulus,
				exponentBytes(profile.getExponent())));
		return profile;
	}

	/**
	 * Сертификат открытого ключа эмитента из запроса csrData, подписанный ключом ЦС
	 * (certificate.getParentCert())
	 */
	@Override
	public EmvCertificateEntity createEmvSubCertificate(EmvCertificateEntity certificate, byte[] csrData)
			throws Exception {
		EmvCertParams request = readRequest(csrData);
		EmvCertificateEntity root = certificate.getParentCert();
		int caLength = root.getModulus().length;
		byte[] modulus = request.getModulus();
		byte[] exponent = exponentBytes(request.getExponent());
		// Example: a 1024-bit CA key leaves 128 - 36 = 92 bytes for the issuer modulus inside the
		// certificate.
		int leftmostLength = caLength - CERTIFICATE_OVERHEAD;
		// copyOf zero-extends a shorter modulus; the fill below replaces that padding with 0xBB.
		byte[] leftmost = Arrays.copyOf(modulus, leftmostLength);
		if (modulus.length < leftmostLength) {
			Arrays.fill(leftmost, modulus.length, leftmostLength, (byte) 0xBB);
		}
		// Modulus digits beyond the room in the certificate are carried separately as the
		// remainder.
		byte[] remainder = (modulus.length > leftmostLength)
				? Arrays.copyOfRange(modulus, leftmostLength, modulus.length) : new byte[0];
		int serialNumber = emvRepository.getNewSerialNumber(root);

		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		fields.write(0x02);
		// The issuer id is padded with F to 8 hex digits, so "4123" becomes "4123FFFF", that is 4
		// bytes; longer ids are cut to 8 digits.
		fields.write(Hex.decode((certificate.getIssuerId() + "FFFFFFFF").substring(0, 8)));
		fields.write(Hex.decode(certificate.getExpiryDate()));
		// The serial is left-padded to 3 bytes, so 5 becomes 00 00 05.
		fields.write(BigIntegers.asUnsignedByteArray(3, BigInteger.valueOf(serialNumber)));
		fields.write(0x01);
		fields.write(0x01);
		fields.write(modulus.length);
		fields.write(exponent.length);
		fields.write(leftmost);
		// The hash covers the fields plus the remainder and exponent, which are outside the signed
		// block, so they are bound to it.
		byte[] hash = MessageDigest.getInstance("SHA-1")
				.digest(Arrays.concatenate(fields.toByteArray(), remainder, exponent));

		// The block length is 1 + fields + 20 + 1, which equals caLength when the fields total
		// caLength - 22.
		byte[] recovered = Arrays.concatenate(new byte[] { 0x6A }, fields.toByteArray(), hash, new byte[] { (byte) 0xBC });
		RSAPrivateKey caKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(root.getPrivateKey()));
		// Raw RSA: the block, taken as a positive integer, is raised to the private exponent
		// modulo the CA modulus, then left-padded to caLength bytes.
		certificate.setCertificate(BigIntegers.asUnsignedByteArray(caLength,
				new BigInteger(1, recovered).modPow(caKey.getPrivateExponent(), caKey.getModulus())));
		certificate.setType(EmvCertificateEntity.CertificateType.DEPENDENT);
		certificate.setSerialNumber(serialNumber);
		certificate.setRemainder(remainder);
		certificate.setExponent(request.getExponent());
		certificate.setModulus(modulus);
		certificate.setKeyLength(request.getKeyLength());
		// The issuer key ID hashes only the modulus and exponent, unlike the root's.
		certificate.setKeyId(sha1Hex(modulus, exponent));
		return certificate;
	}

	/** Параметры запроса PKCS#10 на ключ RSA эмитента; исключение при неверной подписи */
	static EmvCertParams readRequest(byte[] csrData) throws Exception {
		JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(csrData);
		// The request is verified with the public key it carries itself.
		if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()))) {
			throw new Exception("Неверная подпись запроса на сертификат");
		}
		// A non-RSA key fails this cast with ClassCastException.
		RSAPublicKey key = (RSAPublicKey) request.getPublicKey();
		// The modulus is unsigned big-endian with no sign byte, and the key length is the modulus
		// bit length.
		return new EmvCertParams(request.getSubject().toString(), BigIntegers.asUnsignedByteArray(key.getModulus()),
				key.getPublicExponent().intValue(), key.getModulus().bitLength());
	}

	/** Экспонента открытого ключа: 1 байт для 3, 3 байта для 65537 */
	static byte[] exponentBytes(int exponent) {
		return BigIntegers.asUnsignedByteArray(BigInteger.valueOf(exponent));
	}

	private static String sha1Hex(byte[]... parts) throws Exception {
		// The parts are concatenated in order before hashing; the result is hex text.
		return Util.byteArrayToHexString(MessageDigest.getInstance("SHA-1").digest(Arrays.concatenate(parts)));
	}
}
