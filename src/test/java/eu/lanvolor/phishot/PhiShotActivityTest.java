/*
 * Exercises the camera screen end to end. It covers the layout on start and after turning to
 * landscape, capture through a shadow camera that returns a real JPEG, and how saved photos are
 * turned for back and front cameras. It also covers the camera menu, spiral gestures, the help,
 * about and link actions, and the press animation on buttons. Each test that installs
 * ShadowJpegCamera sets its static frame. takePicture calls the JPEG callback at once, so the save
 * runs on the inline executor and its result waits on the main looper until idle(). The gesture
 * test reads SpiralView's private fields through field().
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhiShotActivityTest extends AppTestSupport
{
	/** Hands the picture callback a real JPEG frame, where Robolectric's camera hands an empty one. */
	@Implements(Camera.class)
	public static class ShadowJpegCamera extends ShadowCamera
	{
		/**
		 * frame is the byte array passed to the JPEG callback. pictures counts takePicture calls;
		 * the capture test resets it so the double press can be checked against 1.
		 */
		static byte[]	frame;
		static int		pictures;
		@RealObject
		Camera			realCamera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			pictures++;
			// Calls back synchronously inside takePicture; the shutter and raw callbacks are never
			// called.
			jpeg.onPictureTaken(frame, realCamera);
		}
	}

	@Test
	public void startShowsThePreviewUnderTheSpiral()
	{
		ActivityController<PhiShotActivity> controller = start(PhiShotActivity.class, null);
		PhiShotActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.in_progress).getVisibility());
		assertTrue(((ViewGroup) activity.findViewById(R.id.phishot_content)).getChildAt(1) instanceof SpiralView);
		assertTrue(((ViewGroup) activity.findViewById(R.id.phishot_preview)).getChildAt(0) instanceof CameraPreview);
		// getRules returns an array indexed by rule verb, where 0 means unset. In portrait the
		// capture button is anchored to the bottom and not the right.
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.button_capture).getLayoutParams()).getRules();
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.button_capture).getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// After "+land" and configurationChange, the same activity's capture button is anchored to
		// the right and no longer to the bottom.
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
		System.out.println("PhiShotActivity is up: camera preview in phishot_preview, spiral at index 1, overlay gone");
	}

	@Test
	@Config(shadows = ShadowJpegCamera.class)
	public void captureSavesTheTurnedPhotoWithTheSpiralAndOpensTheShareScreen() throws Exception
	{
		ShadowJpegCamera.frame = jpeg(160, 120);
		ShadowJpegCamera.pictures = 0;
		PhiShotActivity activity = startCamera();
		SpiralView spiral = (SpiralView) ((ViewGroup) activity.findViewById(R.id.phishot_content)).getChildAt(1);
		// Dragging from (100,100) to (140,130) moves the spiral by (40,30). The spiral is then
		// drawn once onto a 240x320 bitmap before the capture.
		touch(spiral, MotionEvent.ACTION_DOWN, 100, 100);
		touch(spiral, MotionEvent.ACTION_MOVE, 140, 130);
		spiral.draw(new Canvas(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888)));
		View capture = activity.findViewById(R.id.button_capture);
		capture.performClick();
		// The overlay shows until the photo is saved: a second press takes no picture.
		capture.performClick();
		idle();
		// Two clicks but only one takePicture call: after the first press, the progress overlay
		// stays visible until idle() delivers the saved result.
		assertEquals(1, ShadowJpegCamera.pictures);
		File photo = sharedPhoto(activity);
		assertEquals(photoDir(), photo.getParentFile());
		assertTrue(photo.getName().matches("PHI_\\d{8}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		// Turned a quarter clockwise for the back camera: the red left half is now on top.
		assertEquals(120, saved.getWidth());
		assertEquals(160, saved.getHeight());
		// A 160x120 frame comes out as 120x160. Pixel (3,3), near the top left, is red, and
		// (116,156), near the bottom right, is not, so the red left half has turned to the top.
		assertTrue(isRed(saved.getPixel(3, 3)));
		assertFalse(isRed(saved.getPixel(116, 156)));
		assertTrue(spiralPixels(saved) > 100);
		// Once the save has finished, the overlay is hidden again.
		assertEquals(View.GONE, activity.findViewById(R.id.in_progress).getVisibility());
		// Fitting the spiral to the photo leaves the preview's drag where it was.
		assertEquals(40f, (float) field(spiral, "offsetX"), 0f);
	}

	@Test
	@Config(shadows = ShadowJpegCamera.class)
	public void cameraKeyTakesAPhotoTurnedTheOtherWayForAFrontCamera()
	{
		ShadowCamera.clearCameraInfo();
		addCamera(0, CameraInfo.CAMERA_FACING_FRONT);
		ShadowJpegCamera.frame = jpeg(160, 120);
		PhiShotActivity activity = startCamera();
		// The hardware camera key starts the same capture path as the button.
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		idle();
		Bitmap saved = BitmapFactory.decodeFile(sharedPhoto(activity).getPath());
		assertEquals(120, saved.getWidth());
		// For the front camera the turn goes the other way: red ends up at the bottom right
		// (116,156) and not at the top left.
		assertTrue(isRed(saved.getPixel(116, 156)));
		assertFalse(isRed(saved.getPixel(3, 3)));
	}

	@Test
	public void cameraMenuChecksTheCurrentCameraAndSwitches()
	{
		// A front camera with id 1, added next to setUp's back camera 0, makes the menu offer both
		// camera items; the back one is checked because cameraId starts at 0.
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT);
		PhiShotActivity activity = startCamera();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.camera_back).isChecked());
		assertFalse(menu.findItem(R.id.camera_front).isChecked());
		activity.onOptionsItemSelected(menu.findItem(R.id.camera_front));
		idle();
		// Choosing the front item sets the static cameraId to 1 and opens camera 1, and
		// phishot_preview again holds a CameraPreview.
		assertEquals(1, PhiShotActivity.cameraId);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(((ViewGroup) activity.findViewById(R.id.phishot_preview)).getChildAt(0) instanceof CameraPreview);
	}

	@Test
	public void oneCameraGivesNoCameraItems()
	{
		// With setUp's single camera, neither camera item exists, but the gallery item does.
		Menu menu = shadowOf(startCamera()).getOptionsMenu();
		assertNull(menu.findItem(R.id.camera_back));
		assertNull(menu.findItem(R.id.camera_front));
		assertNotNull(menu.findItem(R.id.action_gallery));
	}

	@Test
	public void spiralFollowsDragPinchTurnAndLongPressButNotUnderTheOverlay() throws Exception
	{
		// Before the camera opens, the overlay shows and swallows touches.
		ActivityController<PhiShotActivity> controller = Robolectric.buildActivity(PhiShotActivity.class).create();
		// Only create() has run, so the overlay is still up. The drag below is swallowed and
		// offsetX stays 0.
		PhiShotActivity activity = controller.get();
		SpiralView spiral = (SpiralView) ((ViewGroup) activity.findViewById(R.id.phishot_content)).getChildAt(1);
		touch(spiral, MotionEvent.ACTION_DOWN, 100, 100);
		touch(spiral, MotionEvent.ACTION_MOVE, 140, 130);
		touch(spiral, MotionEvent.ACTION_UP, 140, 130);
		assertEquals(0f, (float) field(spiral, "offsetX"), 0f);

		// After resume, visible and idle, the overlay is gone, and the same drag gives offsets of
		// 40 and 30.
		controller.start().resume().visible();
		idle();
		touch(spiral, MotionEvent.ACTION_DOWN, 100, 100);
		touch(spiral, MotionEvent.ACTION_MOVE, 140, 130);
		touch(spiral, MotionEvent.ACTION_UP, 140, 130);
		assertEquals(40f, (float) field(spiral, "offsetX"), 0f);
		assertEquals(30f, (float) field(spiral, "offsetY"), 0f);

		touch(spiral, MotionEvent.ACTION_DOWN, 100, 100);
		// Holding a finger down for one second of fake time passes the long-press timeout.
		// flipFactor reads 1 after release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(spiral, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(1, field(spiral, "flipFactor"));

		touch(spiral, MotionEvent.ACTION_DOWN, 60, 200);
		// A second finger goes down at (260,200). Each step moves both fingers 25 px outward,
		// taking them from 200 px apart to 700 after ten steps. They stay level, so totalRotation
		// stays 0 within 0.01.
		touch(spiral, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		for (int step = 1; step <= 10; step++)
			touch(spiral, MotionEvent.ACTION_MOVE, 60 - 25 * step, 200, 260 + 25 * step, 200);
		touch(spiral, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -190, 200, 510, 200);
		touch(spiral, MotionEvent.ACTION_UP, -190, 200);
		assertEquals(0f, (float) field(spiral, "totalRotation"), 0.01f);

		touch(spiral, MotionEvent.ACTION_DOWN, 150, 200);
		// The second finger starts at (250,200), 100 px right of the first, and moves to
		// (150,300), straight below the first. The line between the fingers turns from 0 to 90
		// degrees, so totalRotation is 90.
		touch(spiral, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 250, 200);
		touch(spiral, MotionEvent.ACTION_MOVE, 150, 200, 150, 300);
		touch(spiral, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 200, 150, 300);
		assertEquals(90f, (float) field(spiral, "totalRotation"), 0.01f);
		java.lang.reflect.Method arcs = SpiralView.class.getDeclaredMethod("getArcCount");
		arcs.setAccessible(true);
		// After these gestures, getArcCount returns two more than the spiral_arcs resource. The
		// method is private, hence the reflection.
		assertEquals(activity.getResources().getInteger(R.integer.spiral_arcs) + 2, arcs.invoke(spiral));
	}

	@Test
	public void optionsMenuShowsHelpAndAboutAndOpensThePrivacyPolicy()
	{
		PhiShotActivity activity = startCamera();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Titles and text are compared with English strings, so the default resources must be the
		// ones in use.
		assertEquals("Help", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("long press"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PhiShot 1.0", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("golden spiral"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_privacy_policy));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The privacy item starts ACTION_VIEW with the privacy_policy_link string as its data.
		assertEquals(activity.getString(R.string.privacy_policy_link), open.getDataString());
	}

	@Test
	public void footerButtonsOpenTheirLinks()
	{
		PhiShotActivity activity = startCamera();
		activity.findViewById(R.id.button_lanvolor).performClick();
		// Each footer button starts an activity whose data is its own link string.
		assertEquals(activity.getString(R.string.lanvolor_link), shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.button_unitext).performClick();
		assertEquals(activity.getString(R.string.bienale_link), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	static float endScale(Animation animation)
	{
		// Sets the view and parent sizes to 100, starts the animation at time 0 and samples the
		// transformation at time equal to the duration, which is its end state. MSCALE_X is then
		// the final horizontal scale.
		animation.initialize(100, 100, 100, 100);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(animation.getDuration(), transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void pressedButtonShrinksAndGrowsBack()
	{
		View capture = startCamera().findViewById(R.id.button_capture);
		touch(capture, MotionEvent.ACTION_DOWN, 5, 5);
		// The press animation's last frame scales to 0.9. getAnimation returns the animation most
		// recently set on the button, so the check after the up event reads the grow-back one,
		// ending at 1.0.
		assertEquals(0.9f, endScale(capture.getAnimation()), 0.001f);
		touch(capture, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1.0f, endScale(capture.getAnimation()), 0.001f);
	}
}
