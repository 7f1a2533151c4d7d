/*
 * Checks a file against an expected MD5 by streaming it through a digest in 8 KB blocks.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
	private Md5Util() {
	}

	/** True when the file's MD5, in hex, equals md5, case aside. */
	public static boolean verify(String md5, File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int length;
			while ((length = in.read(buf)) != -1) {
				digest.update(buf, 0, length);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Two lowercase hex digits per byte, so 16 bytes give 32 characters; a byte 0x0a
				// gives "0a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString().equalsIgnoreCase(md5);
		} catch (IOException | NoSuchAlgorithmException ex) {
			// A missing or unreadable file is logged and gives false, the same answer as a
			// mismatch; a null md5 also gives false.
			PushLogger.logException();
			return false;
		}
	}
}
