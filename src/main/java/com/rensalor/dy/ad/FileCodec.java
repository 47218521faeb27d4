package com.rensalor.dy.ad;

import Decoder.BASE64Decoder;
import Decoder.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;

public final class FileCodec {

	public static String readDecoded(File inputFile) {
		return decodeBase64(readFileText(inputFile));
	}

	/**
	 * Returns null for null input or undecodable data. Bytes become text in the platform default
	 * charset.
	 */
	private static String decodeBase64(String encoded) {
		String decoded = null;
		if (encoded != null) {
			BASE64Decoder decoder = new BASE64Decoder();
			try {
				byte[] bytes = decoder.decodeBuffer(encoded);
				decoded = new String(bytes);
			} catch (Exception e) {
			}
		}
		return decoded;
	}

	// Hex of the first 6 bytes of the MD5 digest (12 characters).
	public static String md5Hex(byte[] data) {
		String result = null;
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			byte[] bytes = digest.digest();
			char[] resultChars = new char[12];
			int pos = 0;
			for (int i = 0; i < 6; i++) {
				byte b = bytes[i];
				// The 0xF mask drops sign extension, so negative bytes still index 0 to 15.
				resultChars[(pos++)] = hexDigits[(b >>> 4 & 0xF)];
				resultChars[(pos++)] = hexDigits[(b & 0xF)];
			}
			result = new String(resultChars);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Encodes with the default charset and writes one line, replacing the file. A null text writes
	 * the literal "null".
	 */
	public static void writeEncoded(File outputFile, String text) {
		String encoded = null;
		if (text != null) {
			BASE64Encoder encoder = new BASE64Encoder();
			encoded = encoder.encode(text.getBytes());
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outputFile);
			PrintStream ps = new PrintStream(fos);
			ps.println(encoded);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the trimmed text read so far if reading fails, which drops the line break added by
	 * writeEncoded.
	 */
	private static String readFileText(File inputFile) {
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream fis = new FileInputStream(inputFile);
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = fis.read(buffer)) != -1) {
				String text = new String(buffer, 0, n);
				sb.append(text);
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString().trim();
	}
}
