/*
 * Checks how HandleUrlResult handles JSON. It reads the type number and the sdk_parameters object,
 * and keeps both through a round trip via toJSONString. It gives an empty parameter map when that
 * object is absent, and the error type for text that is not JSON.
 */
package com.cydefen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleUrlResultTest {

	@Test
	public void parsesTypeAndParameters() {
		// Type 2 must come out as HANDLE_URL_RESULT_USER_URL and type 3 as
		// HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED.
		HandleUrlResult result = new HandleUrlResult("{\"handle_url_result_type\":2,\"sdk_parameters\":{\"a\":\"1\",\"b\":\"x\"}}");
		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_USER_URL, result.getHandleUrlResultType());
		assertEquals("1", result.getSdkParameters().get("a"));
		assertEquals("x", result.getSdkParameters().get("b"));

		HandleUrlResult again = new HandleUrlResult(result.toJSONString());
		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_USER_URL, again.getHandleUrlResultType());
		assertEquals(result.getSdkParameters(), again.getSdkParameters());

		HandleUrlResult noParameters = new HandleUrlResult("{\"handle_url_result_type\":3}");
		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_GIFT_MESSAGE_RECEIVED, noParameters.getHandleUrlResultType());
		assertTrue(noParameters.getSdkParameters().isEmpty());

		assertEquals(HandleUrlResultType.HANDLE_URL_RESULT_ERROR, new HandleUrlResult("not json").getHandleUrlResultType());
	}
}
