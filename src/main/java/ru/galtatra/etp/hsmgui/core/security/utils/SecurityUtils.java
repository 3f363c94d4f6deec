/*
 * Hashes passwords with SHA-256 over their UTF-8 bytes and checks a password by hashing it again
 * and comparing the hex strings; every hash goes through hashSHA256, and the class also keeps one
 * lazily created shared instance.
 */
package ru.galtatra.etp.hsmgui.core.security.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.PostConstruct;

import ru.galtatra.common.Util;

public final class SecurityUtils {
	private static SecurityUtils _instance;

	/**
	 * Either this container callback or the first getInstance call creates the instance; the
	 * static hashing methods never read it.
	 */
	@PostConstruct
	public void init() {
		if (_instance == null)
			_instance = new SecurityUtils();
	}

	public static SecurityUtils getInstance() {
		if (_instance == null)
			_instance = new SecurityUtils();
		return _instance;
	}

	public static String hashPassword(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return hashSHA256(password);
	}
	
	public static boolean checkHashedPassword(String password, String hash) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String h = hashSHA256(password);
		// The comparison is exact and case-sensitive, so a stored hash must be in the same hex
		// form that Util.byteArrayToHexString produces; a null hash throws NullPointerException.
		return h.contentEquals(hash);
	}

	public static String hashSHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes("UTF-8"));
        byte[] digest = md.digest();
        return Util.byteArrayToHexString(digest);
	}

}
