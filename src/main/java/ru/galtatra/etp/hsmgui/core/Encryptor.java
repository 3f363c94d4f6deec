package ru.galtatra.etp.hsmgui.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Расшифровка значений конфигурации: AES-128 CBC, PKCS#5, шифртекст в Base64
 */
public final class Encryptor {

	private Encryptor() {
	}

	/**
	 * @param key 16 символов ключа
	 * @param iv 16 символов вектора инициализации
	 * @param encrypted шифртекст в Base64
	 * @return открытый текст
	 */
	public static String decrypt(char[] key, char[] iv, String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key and IV characters are encoded as UTF-8. The IV must come to exactly 16 bytes,
		// and so must the key for AES-128, so only single-byte characters fit. A 24- or 32-byte
		// key would select a longer AES key, and any other length makes init throw.
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(new String(key).getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(new String(iv).getBytes(StandardCharsets.UTF_8)));
		// Bad Base64 makes decode throw; a wrong key or IV usually fails the padding check in
		// doFinal.
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
