/*
 * Encrypts strings with Blowfish and returns them as Base64 text, and reverses that for
 * decryption. The key is built from a constant string in the constructor and held in a static
 * field. Each new instance therefore rebuilds the same key that every instance shares.
 */
package com.dalsavia.games.storage;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class StorageEncryptionUtil {

	private static final String RAW_SECRET_KEY = "PLACEHOLDER_SECRET_KEY";
	private static final String TAG = "ENCRYPTIONUTIL";
	private static final String ALGORITM = "Blowfish";
	private static SecretKey key;
	public StorageEncryptionUtil()
	{
		try {
			// The key bytes are the UTF-8 encoding of the constant. If this fails, the error is
			// only logged and the key stays unset.
			key = new SecretKeySpec(RAW_SECRET_KEY.getBytes("UTF8"), ALGORITM);
			Log.d(TAG, "Secret key spec created");
		} catch (Exception e) {
			Log.i(TAG, "Error while getting Secret Key Spec " + e.toString());
		}
	}


	public String encrypt(String strToEncrypt)
	{
		String strEncrypted=null;
		try
		{	
			final byte[] cleartext = strToEncrypt.getBytes("UTF8");
			// Only the algorithm name is given, so the provider's default mode and padding apply.
			final Cipher cipher = Cipher.getInstance(ALGORITM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Android's Base64.DEFAULT inserts line breaks in long output, and decode accepts
			// them.
			final byte[] encryptedCipherText =  Base64.encode(cipher.doFinal(cleartext),Base64.DEFAULT);
			strEncrypted = new String(encryptedCipherText);
			Log.i(TAG, "Encrypted string is : " + strEncrypted);
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
			Log.e(TAG, "Error while encrypting  " + e.toString());
			// Any failure returns null, including a null input, because getBytes runs inside the
			// try.
			return null;
		}
		return strEncrypted;
	}

	public String decrypt(String strEncrypted)
	{
		// This getBytes runs outside the try, so a null input throws NullPointerException to the
		// caller instead of returning null.
		final byte[] encryptedBytes = strEncrypted.getBytes();
		String strDecrypted = null;
		try
		{
			byte[] base64DecodedBytes = Base64.decode(encryptedBytes, Base64.DEFAULT);
			final Cipher cipher = Cipher.getInstance(ALGORITM);
			cipher.init(Cipher.DECRYPT_MODE, key );
			final byte[] decryptedBytes = cipher.doFinal(base64DecodedBytes);

			strDecrypted = new String(decryptedBytes,"UTF8");
		}catch(Exception e)
		{ 
			e.printStackTrace();
			Log.e(TAG, "Error while decrypting  " + e.toString());
		}
		// Returns null when Base64 decoding or decryption fails.
		return strDecrypted;
	}
}
