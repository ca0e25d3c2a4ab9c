/*
 * Checks IpHelper's device facts as Robolectric shadows of TelephonyManager and Build supply them:
 * a Base64 device id that falls back to the build serial, a NUL-terminated model name, and carrier
 * bytes that depend on the SIM state.
 */
package com.prisatro.iphelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class IpHelperTest {

	private static String base64(String s) {
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	@Test
	public void deviceFacts() {
		Application app = RuntimeEnvironment.getApplication();
		// The getters read from the services of the context given here.
		IpHelper.updateContext(app);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setDeviceId("356938035643809");
		// The id is Base64 with NO_WRAP over the id's bytes.
		assertEquals(base64("356938035643809"), IpHelper.getDevIDBase64());
		// A device id "0" is no id: the build serial is next.
		shadowOf(telephony).setDeviceId("0");
		assertEquals(base64(Build.SERIAL), IpHelper.getDevIDBase64());

		ShadowBuild.setModel("Phone");
		ShadowBuild.setProduct("p1");
		// Five model chars plus a NUL terminator exactly fill the 6-byte buffer, and the product
		// name is not written.
		byte[] name = new byte[6];
		IpHelper.getDevName(name);
		assertArrayEquals("Phone\0".getBytes(), name);

		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperator("310260");
		byte[] carrier = new byte[8];
		IpHelper.getCarrierInfo(carrier);
		// The operator fills the first six bytes. Once the SIM is absent, a repeat call writes 0
		// into the first byte.
		assertEquals("310260", new String(carrier, 0, 6));
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		IpHelper.getCarrierInfo(carrier);
		assertEquals(0, carrier[0]);
	}
}
