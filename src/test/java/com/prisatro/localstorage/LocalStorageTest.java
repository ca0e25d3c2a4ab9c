/*
 * Checks that LocalStorage picks a storage directory once, records it in its SharedPreferences
 * under "storage_dir", and afterwards keeps returning whatever path is recorded there.
 */
package com.prisatro.localstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

	@Test
	public void storageDirIsChosenOnceAndKept() {
		Application app = RuntimeEnvironment.getApplication();
		// updateContext makes the choice and saves it.
		assertTrue(LocalStorage.updateContext(app));
		SharedPreferences pref = app.getSharedPreferences("LocalStorage", Context.MODE_PRIVATE);
		String chosen = pref.getString("storage_dir", null);
		assertEquals(chosen, LocalStorage.getStorageDir(app));
		// It counts as external storage only when the saved path equals the external files
		// "storage" directory.
		assertEquals(chosen.equals(app.getExternalFilesDir("storage").getAbsolutePath()), LocalStorage.isUsingExternalStorage(app));

		File kept = new File(app.getCacheDir(), "kept/storage");
		// A path already saved wins over a new choice, and getStorageDir creates that directory.
		pref.edit().putString("storage_dir", kept.getPath()).commit();
		assertEquals(kept.getPath(), LocalStorage.getStorageDir(app));
		assertTrue(kept.isDirectory());
	}
}
