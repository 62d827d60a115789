/*
 * Shared base for the Robolectric tests. Before each test, setUp resets PhiShotActivity's static
 * camera fields and registers one back camera. The static helpers start activities and then drain
 * the main looper, write test JPEGs, and count spiral pixels. Others read the share intent, send
 * multi-finger touches and read private fields. The JPEG writer and the pixel checks work as a
 * pair: the frames it draws have no green, so green in a saved photo can only come from the
 * spiral's lines.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The setup and helpers that the tests share: one back camera, background tasks run inline. */
public abstract class AppTestSupport
{
	/**
	 * Runs before every test in each subclass. A test that needs another camera or a different
	 * facing adds or replaces cameras after this has run.
	 */
	@Before
	public void setUp()
	{
		// Background tasks run inline; their results wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The static camera fields are reset here so each test starts on camera 0 with cameraOwned
		// false, whatever an earlier test left behind.
		PhiShotActivity.cameraId = 0;
		PhiShotActivity.cameraOwned = false;
		// The camera list is cleared before camera 0 is added, so the tests see exactly one
		// camera; oneCameraGivesNoCameraItems relies on that count.
		ShadowCamera.clearCameraInfo();
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
	}

	static void addCamera(int id, int facing)
	{
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		// Back cameras get orientation 90 and front cameras 270. CameraPreview's display rotation
		// and the way the capture tests expect saved photos to be turned both follow from these
		// two values.
		info.orientation = facing == CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
		ShadowCamera.addCameraInfo(id, info);
	}

	static void idle()
	{
		// Runs the tasks on the main looper that are due at the current fake time; delayed tasks
		// stay queued, which is why the long-press check advances the clock with idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent)
	{
		// setup() drives create, start, postCreate, resume and visible. The idle() after it
		// delivers anything those steps posted to the main looper, such as the results of
		// background tasks the inline executor has already run.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	static PhiShotActivity startCamera()
	{
		return start(PhiShotActivity.class, null).get();
	}

	static File photoDir()
	{
		// The folder where saved photos are expected: the capture tests compare the shared photo's
		// parent with it, and the gallery and PhotoFile tests write their files here.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhiShot");
	}

	/** A JPEG whose left half is dark red and right half dark blue. */
	static byte[] jpeg(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// eraseColor fills the whole bitmap with the blue. The clip then limits drawColor to
		// columns 0 to width/2, so a 160x120 frame is red in columns 0 to 79 and blue in 80 to
		// 159. Both colours have a green of 0.
		bitmap.eraseColor(0xFF000080);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(0xFF800000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colour drift from JPEG compression small, so the thresholds in
		// isRed and spiralPixels still separate the halves and the lines after decoding.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static File writeJpeg(File file, int width, int height) throws IOException
	{
		// Creates photoDir or the cache folder the first time; the result is not checked, because
		// the folder may already exist.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(jpeg(width, height));
		}
		return file;
	}

	/** Pixels that the spiral's white lines lift: the frame itself has no green. */
	static int spiralPixels(Bitmap bitmap)
	{
		// Counts each pixel whose green channel is above 60. A frame from jpeg() has green near 0
		// everywhere, so a count above 100 in a saved photo means white spiral lines were drawn
		// into it. The loops visit width times height pixels, 19,200 for a 160x120 photo.
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (Color.green(bitmap.getPixel(x, y)) > 60) count++;
		return count;
	}

	static boolean isRed(int pixel)
	{
		// The dark red half has red 0x80 (128) and blue 0, so it passes. The dark blue half has
		// red 0 and blue 128, so it fails, with room left for compression noise.
		return Color.red(pixel) > 100 && Color.blue(pixel) < 40;
	}

	static File sharedPhoto(Activity activity)
	{
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
		// the next started activity. The photo path comes from the "path" extra that ShareActivity
		// receives.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		return new File(share.getStringExtra("path"));
	}

	static void touch(View view, int action, float... xy)
	{
		// xy holds x,y pairs, and pointer i gets id i. For example, touch(v, ACTION_MOVE, 60, 200,
		// 260, 200) sends two fingers, at (60,200) and (260,200). An odd trailing value is
		// dropped.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both the current uptime. For ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP, the caller must put the pointer index into the action with
		// ACTION_POINTER_INDEX_SHIFT, because this helper passes the action on unchanged.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0));
	}

	static Object field(Object object, String name) throws ReflectiveOperationException
	{
		// getDeclaredField searches only the runtime class itself, not its superclasses, so the
		// name must be declared there. setAccessible opens private fields such as SpiralView's
		// offsetX. Primitive fields come back boxed, for example as Float, which the tests unbox
		// with a cast.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
