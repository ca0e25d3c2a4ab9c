/*
 * Checks UserStorageAliases and UserStorageClient against the backend that Backend.register sets
 * up. The first test stores alias maps for 23 users twice, then reads canonical ids for them and
 * for one unknown nid through UserStorageClient. The second test points at port 9, where nothing
 * answers, and expects an ApiException with code 700.
 */
package com.dalsavia.games.social.userstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wordnik.swagger.ApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserStorageAliasesTest {

	@Test
	public void aliasesOfManyUsersGoAndComeBackInBatchesOfTen() throws Exception {
		Backend.register();
		UserStorageAliases aliases = new UserStorageAliases("https://prod-web.example/api");
		Map<String, List<String>> first = new HashMap<String, List<String>>();
		Map<String, List<String>> more = new HashMap<String, List<String>>();
		List<String> nids = new ArrayList<String>();
		// 23 users is not a multiple of ten, so batches of ten split them 10, 10 and 3 and the
		// partial last batch is exercised.
		for (int i = 0; i < 23; i++) {
			first.put("FB|u" + i, new ArrayList<String>(Arrays.asList("BSB|b" + i)));
			more.put("FB|u" + i, new ArrayList<String>(Arrays.asList("G+|g" + i, "BSB|b" + i)));
			nids.add("FB|u" + i);
		}
		aliases.storeAliases(first);
		aliases.storeAliases(more);
		// The second store replaces the first; the stored value lists BSB before G+ even though
		// the map gave G+ first.
		assertEquals("[BSB|b22, G+|g22]", Backend.values.get("U_FB|u22.aliases"));

		nids.add("FB|never");
		// One more nid than stored users is requested, so 24 entries come back and the unknown one
		// maps to an empty list.
		Map<String, List<String>> canonical = new UserStorageClient(RuntimeEnvironment.getApplication()).getCanonicalIds(nids);
		assertEquals(24, canonical.size());
		for (int i = 0; i < 23; i++) {
			// Only the BSB alias counts as a canonical id; the G+ alias is left out.
			assertEquals(Arrays.asList("BSB|b" + i), canonical.get("FB|u" + i));
		}
		assertEquals(Collections.emptyList(), canonical.get("FB|never"));
	}

	@Test
	public void anUnreachableBackendIsReportedAsCode700() throws Exception {
		try {
			new UserStorageAliases("https://prod-web.example:9/api")
					.storeAliases(Collections.singletonMap("FB|x", Arrays.asList("BSB|y")));
			fail();
		} catch (ApiException e) {
			assertEquals(700, e.getCode());
		}
	}
}
