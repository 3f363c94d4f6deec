/*
 * Stand-in for the maker's smart-card library (ru.galtatra.common.smartcard), which can't be had.
 * It stands in for a device: the token, its reader and the HSM behind them. It keeps the card in
 * memory and opens no connection; the HSM address, port and LMK are taken and not used.
 */
package ru.galtatra.common.smartcard;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import ru.galtatra.common.kis.KeyInjectionSmartcardAPI;

public final class SmartCardFacade {

	private static String installedApplet;
	private static KeyPair cardKey;

	private SmartCardFacade() {
	}

	/** Загрузка апплета на карту */
	public static synchronized boolean installApplet(String capFile, String hsmAddress, String hsmPort, String lmkId) {
		installedApplet = capFile;
		cardKey = null;
		return true;
	}

	/** Персонализация апплета: ключевая пара RSA карты; null, если апплет не загружен */
	public static synchronized KeyInjectionSmartcardAPI.RsaKey personalizeApplet(String hsmAddress, String hsmPort,
			String lmkId) throws Exception {
		if (installedApplet == null) {
			return null;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		cardKey = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) cardKey.getPublic();
		KeyInjectionSmartcardAPI.RsaKey key = new KeyInjectionSmartcardAPI.RsaKey();
		key.modulus = publicKey.getModulus().toByteArray();
		key.publicExponent = publicKey.getPublicExponent().toByteArray();
		return key;
	}

	/** Карта подписывает случайный запрос; подпись проверяется заданным открытым ключом */
	public static synchronized boolean VerifySmartCardSign(String hsmAddress, String hsmPort, String lmkId,
			byte[] modulus, byte[] exponent) throws Exception {
		if (cardKey == null) {
			return false;
		}
		byte[] challenge = new byte[32];
		new SecureRandom().nextBytes(challenge);
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(cardKey.getPrivate());
		signer.update(challenge);
		byte[] signature = signer.sign();

		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update(challenge);
		try {
			return verifier.verify(signature);
		} catch (SignatureException e) {
			// подпись другой длины, чем модуль заданного ключа
			return false;
		}
	}
}
