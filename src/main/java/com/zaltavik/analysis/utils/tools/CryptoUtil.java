package com.zaltavik.analysis.utils.tools;

import android.util.Base64;

import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.analysis.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the values the SDK sends only in encrypted form.
 */
public class CryptoUtil {

	/**
	 * AES-256 in CBC mode with PKCS5 padding. The key is the SHA-256 digest of the UTF-8 bytes of
	 * ApiNames.SECRET_KEY; the IV is 16 random bytes, put in front of the cipher text. The result is
	 * Base64 (standard alphabet, padded, no line breaks) of IV + cipher text, the plain text being
	 * encrypted as UTF-8. Returns null if encryption fails.
	 */
	public static String encrypt(String data) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(ApiNames.SECRET_KEY.getBytes(StandardCharsets.UTF_8));
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Throwable t) {
			LogUtil.logError("encrypt has error " + t.getMessage());
			return null;
		}
	}
}
