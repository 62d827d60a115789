/*
 * Covers the gallery. The camera screen's menu opens it, and the grid lists saved photos newest
 * first. It leaves out and deletes an empty file, fills its first cell with a thumbnail that also
 * lands in the cache, and drops a photo when ShareActivity reports it deleted. The photos are
 * written into photoDir() before the activity starts, because the list is loaded in onCreate.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest extends AppTestSupport
{
	@Test
	public void galleryMenuItemOpensTheGallery()
	{
		PhiShotActivity camera = startCamera();
		camera.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
		// Only the started component is checked, not any extras.
		assertEquals(GalleryActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gridShowsSavedPhotosNewestFirstAndLosesADeletedOne() throws IOException
	{
		File older = writeJpeg(new File(photoDir(), "PHI_20260101_080000.jpg"), 160, 120);
		File newer = writeJpeg(new File(photoDir(), "PHI_20260102_080000.jpg"), 160, 120);
		// A zero-byte file with a valid photo name. Loading leaves it out of the grid and removes
		// it from disk, so the grid holds 2 items.
		File empty = new File(photoDir(), "PHI_20260103_080000.jpg");
		assertTrue(empty.createNewFile());

		GalleryActivity activity = start(GalleryActivity.class, null).get();
		GridView grid = (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, grid.getCount());
		assertEquals(newer.getPath(), ((ImageItem) grid.getItemAtPosition(0)).getPath());
		assertEquals(older.getPath(), ((ImageItem) grid.getItemAtPosition(1)).getPath());
		assertFalse(empty.exists());
		// Child 0 shows position 0, the newest photo. By the time start() has idled, its thumbnail
		// bitmap is set, its progress view is gone and the bitmap is in the cache under the
		// photo's path.
		View cell = grid.getChildAt(0);
		assertNotNull(((BitmapDrawable) ((PhiShotImageView) cell.findViewById(R.id.image)).getDrawable()).getBitmap());
		assertEquals(View.GONE, cell.findViewById(R.id.progress).getVisibility());
		assertNotNull(activity.getCachedThumbnail(newer.getPath()));

		grid.performItemClick(cell, 0, 0);
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		assertEquals(newer.getPath(), share.intent.getStringExtra("path"));
		// The result goes to onActivityResult with the request code the gallery used. The returned
		// path matches the newest item, so the adapter removes it and the count falls from 2 to 1,
		// leaving the older photo at position 0.
		shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, new Intent().putExtra("path", newer.getPath()));
		assertEquals(1, grid.getCount());
		assertEquals(older.getPath(), ((ImageItem) grid.getItemAtPosition(0)).getPath());
	}
}
