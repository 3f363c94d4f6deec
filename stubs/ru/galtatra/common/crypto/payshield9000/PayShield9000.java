/*
 * Stand-in for the maker's HSM client (ru.galtatra.common.crypto.payshield9000), which can't be
 * had: the HSM is a device. It keeps the address, port and LMK it is made with, opens no
 * connection, and computes the two calls the journal makes locally under a fixed test LMK
 * (double-length 3DES): a new double-length DES key under the LMK with its check value, and a
 * retail MAC (ISO 9797-1 algorithm 3) under such a key.
 */
package ru.galtatra.common.crypto.payshield9000;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class PayShield9000 {

	/** Тестовый LMK стенда; ключи под ним не годятся для настоящего HSM */
	private static final byte[] TEST_LMK = Hex.decode("0123456789ABCDEFFEDCBA9876543210");

	private final String address;
	private final String port;
	private final String lmkId;

	public PayShield9000(String address, String port, String lmkId) {
		this.address = address;
		this.port = port;
		this.lmkId = lmkId;
	}

	/** Новый двойной ключ DES: { ключ под LMK (hex), контрольное значение (hex) } */
	public String[] generateKey() throws PayShield9000Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return new String[] { Hex.toHexString(des3(TEST_LMK, key, true)).toUpperCase(),
				Hex.toHexString(des3(key, new byte[8], true), 0, 3).toUpperCase() };
	}

	/** MAC данных (hex) под ключом, зашифрованным на LMK */
	public String generateMac(String keyUnderLmk, byte[] data) throws PayShield9000Exception {
		try {
			ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
			mac.init(new KeyParameter(des3(TEST_LMK, Hex.decode(keyUnderLmk), false)));
			mac.update(data, 0, data.length);
			byte[] result = new byte[mac.getMacSize()];
			mac.doFinal(result, 0);
			return Hex.toHexString(result).toUpperCase();
		} catch (RuntimeException e) {
			throw new PayShield9000Exception("HSM " + address + ":" + port + " (LMK " + lmkId + "): " + e.getMessage(), e);
		}
	}

	/** 3DES в режиме ECB над блоками по 8 байт */
	private static byte[] des3(byte[] key, byte[] data, boolean encrypt) {
		BlockCipher engine = new DESedeEngine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] result = new byte[data.length];
		for (int offset = 0; offset < data.length; offset += 8) {
			engine.processBlock(data, offset, result, offset);
		}
		return result;
	}
}
