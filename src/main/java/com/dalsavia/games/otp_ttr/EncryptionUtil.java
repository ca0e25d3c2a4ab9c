package com.dalsavia.games.otp_ttr;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a utility class to generate and validate one time passwords
 * The OTP is derived from a value that identifies the user (for example an MSISDN) and the current
 * window of time (5 minutes by default), so the same value gets a different alphanumeric token in every window
 */
public class EncryptionUtil {
	private static SecretKeySpec secretKeySpec = null;
	private static long windowSize = 300000; // default to 5 mins
	private static int otpSize = 5; //default to size 5

	/**
	 * using the secreteKey we will derive the key for 
	 * encrypting/decrypting the secrete that will be used to authenticate the token received
	 */
	static {
		String secreteKey = "YOUR_SECRET_PHRASE";
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] key = Arrays.copyOf(sha.digest(secreteKey.getBytes("UTF-8")), 16);
			secretKeySpec = new SecretKeySpec(key, "AES");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Error initializing EncryptionUtil");
			e.printStackTrace();
			System.out.println("Unable to initialize EncryptionUtil." +e);
			throw  new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.out.println("Unable to initialize EncryptionUtil." +e);
			throw  new RuntimeException(e);
		}
	}

	/**
	 * This method is used to generate the token that will be used for authenticating the user
	 * @param phoneNumber uniquely identifies the user
	 * @return Token generated
	 */
	public static String getOtpToken(String phoneNumber)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		//we need to find out what window of time we are in. We will combine the phoneNumber and that value
		// so that the same msisdn gets different token every window of time
		long time = System.currentTimeMillis();
		long currWindow = time/windowSize;
		System.out.println("getOtpToken: currWindow:" + currWindow);
		String value = phoneNumber + "|" + currWindow;

		String result =  encryptAndEncode(value);
		//use the last 5 digit of the result as the token for response to requester
		result = result.substring(result.length()-otpSize, result.length());

		System.out.println("msisdn:" + phoneNumber + " generated token");
		return result;
	}

	/**
	 * this method accepts the msisdn and token and determines if they match
	 * @param msisdn
	 * @param strToken
	 * @return true if match
	 */
	public static boolean isValidOtpToken(String msisdn, String strToken)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		//we need to find out what window of time we are in. We will combine the phoneNumber and that value
		// so that the same msisdn gets different token every window of time
		long time = System.currentTimeMillis();
		long currWindow = time/windowSize;

		System.out.println("isValidOtpToken: getOtpToken: currWindow:" + currWindow);
		String value = msisdn + "|" + currWindow;

		String result =  encryptAndEncode(value);
		//use the last 5 digit of the result as the token 
		result = result.substring(result.length()-otpSize, result.length());
		boolean valid = strToken.equals(result);

		if (valid) {
			return true;
		}
		else {
			//try to see if the previous window will make it valid
			String value2 = msisdn + "|" + (currWindow - 1);
			String result2 =  encryptAndEncode(value2);
			result2 = result2.substring(result2.length()-otpSize, result2.length());
			valid = strToken.equals(result2);

			return valid;
		}	
	}

	/**
	 * utility method tht will accept a string and return a encrypted/encoded value
	 * @param value to encrypt
	 * @return encrypted/encoded value
	 */
	public static String encryptAndEncode(String value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] val = cipher.doFinal(value.getBytes());
			BigInteger bi = new BigInteger(val);

			return bi.toString(36);
		} catch (GeneralSecurityException ex) {
			System.out.println("Erro encrying data" +ex);
			ex.printStackTrace();
			throw  ex;
		} 
	}

	/**
	 * utility method that will accept an encrypted/encoded value and return a decrypted/decoded value
	 * @param value to decpypt/decode
	 * @return decrypted/decoded value
	 */
	public static String decodeAndDecrypt (String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		try {

			BigInteger bi = new BigInteger(value, 36);
			byte[] cipherBytes = bi.toByteArray();	
			// toByteArray drops the leading sign bytes (0x00 or 0xFF) that encryptAndEncode's cipher text
			// may begin with; put them back up to whole 16-byte AES blocks
			byte[] cipherText = new byte[(cipherBytes.length + 15) / 16 * 16];
			Arrays.fill(cipherText, (byte) (bi.signum() < 0 ? -1 : 0));
			System.arraycopy(cipherBytes, 0, cipherText, cipherText.length - cipherBytes.length, cipherBytes.length);
			cipherBytes = cipherText;


			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			byte[] val = cipher.doFinal(cipherBytes);

			return new String(val, "UTF-8");
		} catch (GeneralSecurityException ex) {
			System.out.println("Erro encrying data" +ex);
			ex.printStackTrace();
			throw  ex;
		} catch (UnsupportedEncodingException ex) {
			System.out.println("Erro encrying data" +ex);
			ex.printStackTrace();
			throw  ex;
		}
	}

	/**
	 * @return a secret token that encrypts the msisdn and current timestamp as payload
	 */
	public static String generateSecrete(String msisdn) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		long now = System.currentTimeMillis();

		String temp = Long.toString(now);
		temp +="|"+msisdn;

		return encryptAndEncode(temp);

	}

	/**
	 * this method will accept an encrypted secret and generate an array with the unencypted
	 * values of timestamp [0] and msisdn [1]
	 * @param secret
	 * @return array with timestamp [0] and msisdn [1]
	 */
	public static String[] decodeSecret(String secret) throws Exception {
		String decrypted = decodeAndDecrypt(secret);
		String[] result = decrypted.split("\\|");

		if (result.length != 2) {
			System.out.println("couldn't decode shared secret:" + secret + " decodeAndDecrypt():"+decrypted);
			throw new Exception ("couldn't decode shared secret:" + secret + " decodeAndDecrypt():"+decrypted);
		}

		return result;
	}

	/**
	 * this method allows callers to overwrite the size of the time window
	 * @param win duration of time in miliseconds
	 */
	protected static void setWindowSize (long win) {
		windowSize = win;
	}

}
