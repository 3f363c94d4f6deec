/*
 * Stand-in for the maker's common library (ru.galtatra.common.Util), which can't be had:
 * only the member this project calls, handed on to BouncyCastle's Hex.
 */
package ru.galtatra.common;

import org.bouncycastle.util.encoders.Hex;

public final class Util {

	private Util() {
	}

	/** Байты в виде шестнадцатеричной строки (верхний регистр) */
	public static String byteArrayToHexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}
}
