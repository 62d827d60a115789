/*
 * Checks CameraPreview on its own. The first test covers how the display rotation follows screen
 * rotation for back and front cameras. The second covers which parameters surfaceChanged chooses
 * from the sizes and focus modes the camera advertises. Robolectric's surface holder has no
 * Surface, so the second test installs a SurfaceView shadow that supplies one. It then reads the
 * preview's private camera and overwrites the advertised values before calling surfaceChanged
 * directly.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest extends AppTestSupport
{
	/** A surface holder that has a Surface, where Robolectric's has none. */
	@Implements(SurfaceView.class)
	public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView
	{
		/**
		 * A single holder per shadow, returned from every getHolder call so the preview and the
		 * test work on the same holder. Each getSurface call builds a new Surface.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
		{
			@Override
			public Surface getSurface()
			{
				return new Surface();
			}
		};

		@Implementation
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private void rotateDisplay(int rotation)
	{
		// Sets the rotation on the default display's shadow, which getDisplayRotation reads
		// through the same WindowManager service.
		shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotation);
	}

	@Test
	public void displayRotationForBackAndFrontCameras()
	{
		// With the back camera at orientation 90, display rotation 0 gives 90 and rotation 90
		// gives 0. With a front camera at 270, rotation 90 gives 0 and rotation 0 gives 90.
		assertEquals(90, CameraPreview.getDisplayRotation(context));
		rotateDisplay(Surface.ROTATION_90);
		assertEquals(0, CameraPreview.getDisplayRotation(context));

		ShadowCamera.clearCameraInfo();
		addCamera(0, CameraInfo.CAMERA_FACING_FRONT);
		assertEquals(0, CameraPreview.getDisplayRotation(context));
		rotateDisplay(Surface.ROTATION_0);
		assertEquals(90, CameraPreview.getDisplayRotation(context));
	}

	@Test
	@Config(shadows = ShadowSurfaceViewWithSurface.class)
	public void surfaceChangeSetsUpTheCamera() throws ReflectiveOperationException
	{
		PhiShotActivity activity = startCamera();
		CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.phishot_preview)).getChildAt(0);
		Camera camera = (Camera) field(preview, "camera");
		Camera.Parameters parameters = camera.getParameters();
		// Values are written in the flattened comma list form that Camera.Parameters parses,
		// replacing whatever the shadow camera advertised before surfaceChanged reads them.
		parameters.set("picture-size-values", "4000x3000,2592x1944,2048x1536,640x480");
		parameters.set("preview-size-values", "1920x1080,640x480,320x240");
		parameters.set("focus-mode-values", "auto,continuous-picture");
		camera.setParameters(parameters);

		preview.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
		parameters = camera.getParameters();
		assertEquals(ImageFormat.JPEG, parameters.getPictureFormat());
		assertEquals(100, parameters.getJpegQuality());
		// Of the four advertised sizes, 2048x1536 is chosen, neither the largest nor the smallest.
		assertEquals(2048, parameters.getPictureSize().width);
		// A portrait view is matched against the camera's landscape sizes turned.
		assertTrue(preview.getHeight() > preview.getWidth() && preview.getWidth() < 480);
		// For this narrow portrait view, the 320-wide preview size is picked over 640 and 1920.
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
		// A display orientation of 90 matches getDisplayRotation for a back camera at display
		// rotation 0, the default here.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
	}
}
