package ru.galtatra.etp.hsmgui.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Helpers for uploaded files and for PEM wrapping of certificates and requests.
 */
public class DataUtil {

	/**
	 * Получает бинарные данные по загруженному файлу
	 * в HTTP-запросе
	 * 
	 * @param request HTTP-запрос
	 * 
	 * @return бинарные данные
	 * 
	 * @throws IOException ошибка чтения файла
	 */
	public static byte[] getFileData(MultipartHttpServletRequest request) throws IOException {
		MultipartFile file = null;
		// Zero files or more than one file yield an empty array, not an error.
		if (request.getFileMap().size() == 1) {
			// В запросе ожидается ровно один файл
			file = request.getFileMap().values().iterator().next();
		}
		byte[] data = new byte[0];
		if (file != null) {
			data = file.getBytes();
		}
		return data;
	}

	/**
	 * Проверяет загруженный сертификат на формат base64
	 * @param certData содержание сертификата
	 * @return true, если формат base64, false иначе
	 */
	public static boolean isBase64Format(byte[] certData) {
		// Decodes using the platform default charset.
		String cert = new String(certData);
		// Also allows hyphens and whitespace, so a whole PEM block, including its BEGIN/END lines,
		// matches. Empty input matches as well, because the pattern uses *.
		Matcher matcher = Pattern.compile("[A-Za-z0-9+\\/=\\s\\-]*").matcher(cert);
		return matcher.matches();
	}

	/** Распаковка содержимого сертификата из формата PEM (base64) */
	public static byte[] convertFromBase64(byte[] certData) {
		// Assumes the first and last lines are the PEM header and footer and drops them. A newline
		// after the footer is harmless, because split discards trailing empty strings. Input with
		// fewer than three lines decodes to nothing.
		String content = new String(certData);
		String[] data = content.split("\n");
		StringBuilder stringCertData = new StringBuilder();
		for (int i = 1; i < data.length - 1; i++) {
			stringCertData.append(data[i]);
		}
		return Base64.decode(stringCertData.toString());
	}

	/** Упаковка содержимого сертификата в формат PEM (base64) */
	public static byte[] convertCertToBase64(byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(("-----BEGIN CERTIFICATE-----\n").getBytes());
		byte[] base64Data = Base64.encode(data);
		byte[] newline = ("\n").getBytes();
		int i = 0;
		// Writes full 64-character lines only while more than 64 characters remain, so the final
		// line always holds 1 to 64 characters and is never followed by a blank line. For example,
		// 130 characters become lines of 64, 64 and 2, and 128 characters become two lines of 64.
		// Empty data leaves an empty body line.
		for (i = 0; i < base64Data.length - 64; i += 64) {
			baos.write(Arrays.copyOfRange(base64Data, i, i + 64));
			baos.write(newline);
		}
		baos.write(Arrays.copyOfRange(base64Data, i, base64Data.length));
		// The footer has no trailing newline.
		baos.write(("\n-----END CERTIFICATE-----").getBytes());

		return baos.toByteArray();
	}

	/**
	 * Same layout as convertCertToBase64, with REQUEST labels in place of CERTIFICATE.
	 */
	public static byte[] convertCsrToBase64(byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(("-----BEGIN REQUEST-----\n").getBytes());
		byte[] base64Data = Base64.encode(data);
		byte[] newline = ("\n").getBytes();
		int i = 0;
		for (i = 0; i < base64Data.length - 64; i += 64) {
			baos.write(Arrays.copyOfRange(base64Data, i, i + 64));
			baos.write(newline);
		}
		baos.write(Arrays.copyOfRange(base64Data, i, base64Data.length));
		baos.write(("\n-----END REQUEST-----").getBytes());

		return baos.toByteArray();
	}
}
