package com.dalsavia.games.Promotion;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) of promo values with the app key: the AES key is the first 16 bytes of
 * the key's SHA-256, a random IV goes in front of the cipher text and the whole is Base64 without
 * line wraps. Both methods give null when they cannot (null data or key, or a broken input).
 */
public class PromoAES {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_SIZE = 16;

	public String encryptData(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_SIZE];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data.getBytes(PromoTokens.UTF8));
			byte[] out = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
			System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("PromoAES", "encryptData failed", e);
			return null;
		}
	}

	public String decryptData(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			byte[] in = Base64.decode(data, Base64.NO_WRAP);
			if (in.length <= IV_SIZE) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_SIZE));
			return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), PromoTokens.UTF8);
		} catch (Exception e) {
			Log.e("PromoAES", "decryptData failed", e);
			return null;
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(PromoTokens.UTF8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
