/*
 * Checks FbPostPhoto's upload of an image file through an open session. With publish permission
 * the photo is recorded with its size and onSuccessfulPost runs; without it, nothing is uploaded
 * and onErrorOfPicPost runs.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.FacebookGraph;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class FbPostPhotoTest {

	/**
	 * Records which callback ran, in order.
	 */
	private final List<String> told = new ArrayList<String>();

	@Test
	public void postPhotoUploadsTheFileAndTellsFbPicPosted() throws Exception {
		File file = File.createTempFile("shot", ".png");
		// A real 4x3 PNG, so the recorded width and height can be checked.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);

		post(file, "publish_actions");
		assertEquals(Arrays.asList("posted"), told);
		assertEquals(1, FacebookGraph.photos.size());
		assertEquals(4, FacebookGraph.photos.get(0).getInt("width"));
		assertEquals(3, FacebookGraph.photos.get(0).getInt("height"));

		// without publish permission the upload is refused and FbPicPosted is told so
		told.clear();
		post(file, "email");
		assertEquals(Arrays.asList("error"), told);
		assertEquals(0, FacebookGraph.photos.size());
	}

	/**
	 * Resets the graph and opens a read session holding only the given permission, then posts and
	 * waits for a callback. The reset also means the photo count checked afterwards covers only
	 * that post.
	 */
	private void post(File file, String permission) throws Exception {
		FacebookGraph.reset();
		FacebookGraph.addUser("1001", false, "first_name", "Ann");
		FacebookGraph.signInAs("1001");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Session session = new Session.Builder(activity).setApplicationId("app").build();
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList(permission)));

		FbPostPhoto poster = new FbPostPhoto();
		poster.setFbPicPosted(new FbPostPhoto.FbPicPosted() {
			@Override
			public void onSuccessfulPost() {
				told.add("posted");
			}

			@Override
			public void onErrorOfPicPost() {
				told.add("error");
			}
		});
		poster.postPhoto(file.getPath());
		// The await result is not checked; the assertions on told afterwards show whether a
		// callback came.
		Device.await(() -> !told.isEmpty());
	}
}
