package com.dalsavia.games.otp_ttr;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class EncryptionUtilTest {

	@After
	public void tearDown() {
		EncryptionUtil.setWindowSize(300000);
	}

	/** A window as long as the time now puts now in window 1; half of it, in window 2; a third, in 3. */
	@Test
	public void currentAndPreviousWindowValidOlderNot() throws Exception {
		long now = System.currentTimeMillis();
		EncryptionUtil.setWindowSize(now);
		String token = EncryptionUtil.getOtpToken("919876543210");
		assertEquals(5, token.length());
		assertTrue(EncryptionUtil.isValidOtpToken("919876543210", token));
		assertFalse(EncryptionUtil.isValidOtpToken("919876543211", token));
		EncryptionUtil.setWindowSize(now / 2);
		assertTrue(EncryptionUtil.isValidOtpToken("919876543210", token));
		assertNotEquals(token, EncryptionUtil.getOtpToken("919876543210"));
		EncryptionUtil.setWindowSize(now / 3);
		assertFalse(EncryptionUtil.isValidOtpToken("919876543210", token));
	}

	/** These two secrets' cipher texts begin with 0xFF and a negative byte, and with 0x00. */
	@Test
	public void secretReadsBackWhateverItsFirstBytes() throws Exception {
		for (String time : new String[] { "1700000000436", "1700000001955" }) {
			String secret = EncryptionUtil.encryptAndEncode(time + "|919876543210");
			assertArrayEquals(new String[] { time, "919876543210" }, EncryptionUtil.decodeSecret(secret));
		}
	}
}
