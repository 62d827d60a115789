/*
 * Robolectric tests that open the share screen on a JPEG written into the photo directory and
 * check what its buttons do. Each test launches the screen through open, which passes the photo
 * path under the "path" key. The tests cover the share chooser and viewer intents, a confirmed
 * delete that also clears cached thumbnails and returns the path as a result, and closing from the
 * home item.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest extends AppTestSupport
{
	/**
	 * Puts the path under "path", the same key the delete test reads back from the result intent.
	 */
	static ShareActivity open(File photo)
	{
		return start(ShareActivity.class, new Intent().putExtra("path", photo.getPath())).get();
	}

	@Test
	public void shareAndViewHandOnThePhoto() throws IOException
	{
		File photo = writeJpeg(new File(photoDir(), "PHI_20260101_080000.jpg"), 60, 80);
		ShareActivity activity = open(photo);
		assertNotNull(((ImageView) activity.findViewById(R.id.shareImagePreview)).getDrawable());
		// The 60 by 80 image is expected to lock the screen to sensor portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

		activity.findViewById(R.id.shareButton).performClick();
		// getNextStartedActivity removes each intent as it is read, so the intent read after the
		// save click is that click's own.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.saveButton).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(photo), view.getData());
	}

	@Test
	public void deleteAsksThenRemovesThePhotoWithItsThumbnailsAndCloses() throws IOException
	{
		File photo = writeJpeg(new File(photoDir(), "PHI_20260101_090000.jpg"), 80, 60);
		ShareActivity activity = open(photo);
		// The swapped 80 by 60 size is expected to give sensor landscape instead.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		File cache = new File(photoDir(), ".cache");
		// Opening the screen must already have made exactly one thumbnail named with the photo's
		// base name followed by two underscores.
		assertEquals(1, cache.list((dir, name) -> name.startsWith("PHI_20260101_090000__")).length);

		activity.findViewById(R.id.deleteButton).performClick();
		// The first click only raises a confirmation dialog, so the file must still exist until
		// the positive button is pressed.
		assertTrue(photo.exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The checks wait for idle(), so the deletion may run as posted work rather than inside
		// the click.
		idle();
		assertFalse(photo.exists());
		// Counts every .jpg left in the cache, not only this photo's, so any stray thumbnail fails
		// the test.
		assertEquals(0, cache.list((dir, name) -> name.endsWith(".jpg")).length);
		assertEquals("Photo deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(photo.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upCloses() throws IOException
	{
		ShareActivity activity = open(writeJpeg(new File(photoDir(), "PHI_20260101_100000.jpg"), 60, 80));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
