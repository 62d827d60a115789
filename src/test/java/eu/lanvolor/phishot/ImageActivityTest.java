/*
 * Follows a picked picture from the camera screen's open button, through the picker result, into
 * ImageActivity, and checks that saving draws the spiral into a copy. A test ContentProvider
 * registered under the authority "media.test" answers the result URI. It returns a DATA column
 * holding a file path, or no row at all, so the lookup from URI to path can be driven both ways.
 * The last test hands ImageActivity a file that does not decode and only runs create().
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest extends AppTestSupport
{
	/** The media store as a picker's result reaches it: one item whose DATA column is a file path, or none for a null path. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static, so each test sets it before Robolectric builds the provider; every query reads
		 * the current value.
		 */
		static String	path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// The cursor has only the DATA column, whatever projection was asked for. A null path
			// gives a cursor with no rows, the case aPickWithNoMediaRowKeepsTheCameraScreen uses.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			if (path != null) cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedPictureOpensUnderTheSpiralAndSavesWithIt() throws IOException
	{
		// A 160x120 landscape picture in the app's cache folder. Being wider than tall, it makes
		// ImageActivity ask for sensor landscape.
		File source = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), 160, 120);
		MediaProvider.path = source.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		PhiShotActivity camera = startCamera();
		camera.findViewById(R.id.button_open).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);
		Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());
		// The result URI points at the test provider, whose row holds source's path. The camera
		// screen passes that path on as the "path" extra of the ImageActivity intent.
		shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
		Intent open = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(source.getPath(), open.getStringExtra("path"));

		ImageActivity activity = start(ImageActivity.class, open).get();
		assertEquals(View.GONE, activity.findViewById(R.id.in_progress).getVisibility());
		assertTrue(((ViewGroup) activity.findViewById(R.id.phishot_content)).getChildAt(1) instanceof SpiralView);
		// Width 160 is greater than height 120, so setSensorOrientation(true) requests
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		activity.findViewById(R.id.button_capture).performClick();
		File photo = sharedPhoto(activity);
		assertTrue(photo.getName().matches("PHI_\\d{8}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		// The saved photo keeps the picture's width of 160; a picked picture is not turned the way
		// camera frames are.
		assertEquals(160, saved.getWidth());
		// The source itself has no spiral pixels, so every line counted in the saved file was
		// drawn by saving.
		assertEquals(0, spiralPixels(BitmapFactory.decodeFile(source.getPath())));
		assertTrue(spiralPixels(saved) > 100);
		// The picture on screen is not the one that saving recycled.
		ImageView shown = (ImageView) ((ViewGroup) activity.findViewById(R.id.phishot_preview)).getChildAt(0);
		// Android cannot draw a recycled bitmap, so the shown bitmap must stay unrecycled for the
		// screen to keep displaying the picture.
		assertFalse(((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void aPickWithNoMediaRowKeepsTheCameraScreen()
	{
		MediaProvider.path = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		PhiShotActivity camera = startCamera();
		camera.findViewById(R.id.button_open).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
		// Drops the picker intent still queued, so the null check below sees only what the result
		// started.
		shadowOf(camera).clearNextStartedActivities();
		shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
		// A cursor with no row yields no path, so no ImageActivity is started and the camera
		// screen stays.
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void aFileThatIsNoPictureClosesTheScreen() throws IOException
	{
		// A .jpg name holding text. Decoding it gives null, so onCreate calls finish() and returns
		// before setContentView.
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
		try (FileWriter writer = new FileWriter(text))
		{
			writer.write("no picture");
		}
		// Only create() is driven; the check is that finishing was requested.
		ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("path", text.getPath())).create().get();
		assertTrue(activity.isFinishing());
	}
}
