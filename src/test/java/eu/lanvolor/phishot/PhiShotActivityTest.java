package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Camera.CameraInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhiShotActivityTest
{
	@Before
	public void setUp()
	{
		// Background tasks run inline; their results wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PhiShotActivity.cameraId = 0;
		PhiShotActivity.cameraOwned = false;
		addCamera(0, CameraInfo.CAMERA_FACING_BACK);
	}

	static void addCamera(int id, int facing)
	{
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	static <T extends android.app.Activity> ActivityController<T> start(Class<T> type)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void startShowsThePreviewUnderTheSpiral()
	{
		ActivityController<PhiShotActivity> controller = start(PhiShotActivity.class);
		PhiShotActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.in_progress).getVisibility());
		RelativeLayout content = (RelativeLayout) activity.findViewById(R.id.phishot_content);
		assertTrue(content.getChildAt(1) instanceof SpiralView);
		assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.phishot_preview)).getChildAt(0) instanceof CameraPreview);
		int[] rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.button_capture).getLayoutParams()).getRules();
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		rules = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.button_capture).getLayoutParams()).getRules();
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertTrue(rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
		assertSame(activity, controller.get());
		System.out.println("PhiShotActivity is up: camera preview in phishot_preview, spiral at index 1, overlay gone");
	}
}
