/*
 * Checks that LoginWork.getUserData reads a value from Backend by building the "GU_2_" key from
 * the user id and name, and returns null when no such key exists.
 */
package com.tms.LoginWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalsavia.games.client.GameuserApi;
import com.tms.zenmevel.zenmevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginWorkUserDataTest {

	@Test
	public void userDataReadsWhatWasSetOnTheBackend() throws Exception {
		Backend.register();
		new GameuserApi().set("GU_2_bsb7.AppVersion", "1.0.3");
		// The activity is only built, not set up, and the second argument is null.
		LoginWork work = new LoginWork(Robolectric.buildActivity(zenmevel.class).get(), null);
		assertEquals("1.0.3", work.getUserData("AppVersion", "bsb7"));
		assertNull(work.getUserData("AppVersion", "bsb8"));
	}
}
