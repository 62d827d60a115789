/*
 * Runs a camera capture screen. Lifecycle callbacks open the camera in OpenCameraTask and release
 * it in ReleaseCameraTask, both on background threads, and attach or detach the preview view
 * afterwards on the UI thread. A capture starts from the capture button or the hardware camera key
 * through takePicture, which shows the progress overlay and passes the JPEG bytes to
 * pictureCallback; createPhoto and finishCapture then save the photo and decide whether the
 * preview restarts. The static cameraId chosen in the options menu is shared by opening, menu
 * checking and front-camera flipping. While the progress overlay is visible, takePicture does
 * nothing.
 */
package eu.lanvolor.phishot;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class PhiShotActivity extends BaseActivity
{
	/**
	 * Index passed to Camera.open and Camera.getCameraInfo; it is static, so every instance of
	 * this activity shares the selection.
	 */
	public static int	cameraId			= 0;
	/**
	 * Set when OpenCameraTask obtains the camera; ReleaseCameraTask stops and releases the camera
	 * only while this is true, then clears it.
	 */
	public static boolean	cameraOwned	= false;

	@SuppressLint("NewApi")
	private class OpenCameraTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean success = false;
			// Opening is skipped while a camera is already held, for example when both onStart and
			// onResume start this task; success then stays false, so onPostExecute does not add
			// the preview a second time.
			if (camera == null)
			{
				try
				{
					// Camera.open with an id is used only above FROYO; older devices get the
					// default camera, and cameraId is ignored.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
						camera = Camera.open(cameraId);
					else
						camera = Camera.open();
					cameraOwned = true;
					success = true;
				}
				catch (Exception e)
				{
					// Any open failure leaves camera null, so takePicture later ignores capture
					// requests.
					success = false;
				}
			}
			return success;
		}

		protected void onPostExecute(Boolean success)
		{
			// The overlay is hidden whether or not opening succeeded, which lets takePicture run
			// again.
			progressLayout.setVisibility(RelativeLayout.GONE);
			if (success)
			{
				previewContainer.addView(preview);
				preview.setCamera(camera);
			}
		}
	}

	/**
	 * Frees the camera in the background, then detaches the preview on the UI thread; with reopen
	 * set it starts OpenCameraTask only after the old camera is released, which is how a camera
	 * switch happens.
	 */
	private class ReleaseCameraTask extends AsyncTask<Void, Void, Boolean>
	{
		boolean	reopen	= false;

		ReleaseCameraTask(boolean reopen)
		{
			this.reopen = reopen;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			if (camera != null)
			{
				if (cameraOwned)
				{
					camera.stopPreview();
					camera.release();
				}
				cameraOwned = false;
				// Clearing the field lets the next OpenCameraTask pass its camera == null check.
				camera = null;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (preview != null)
			{
				// This runs even when no camera was held, so the preview is removed before a
				// reopen adds it again.
				preview.setCamera(null);
				previewContainer.removeView(preview);
			}
			if (reopen)
			{
				openCamera();
			}
		}
	}

	/**
	 * Decodes and saves the picture off the UI thread, then calls finishCapture from onPostExecute
	 * with the camera that took it.
	 */
	private class PhotoProcessTask extends AsyncTask<Void, Void, Boolean>
	{
		private PhotoFile	photo;
		private final byte[] pictureData;
		private final Camera	camera;

		PhotoProcessTask(byte[] pictureData, Camera camera)
		{
			this.pictureData = pictureData;
			this.camera = camera;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			photo = createPhoto(pictureData);
			return (photo != null);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			finishCapture(photo, camera);
		}
	}

	private SpiralView		spiralView;

	@SuppressWarnings("deprecation")
	private final PictureCallback pictureCallback = new PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] pictureData, Camera camera)
		{
			// Stopped here; finishCapture restarts the preview only when shareImage returns false.
			camera.stopPreview();
			// Process the picture on a background thread where AsyncTask runs in parallel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new PhotoProcessTask(pictureData, camera).execute();
			else
			{
				// Before HONEYCOMB the whole save runs on the callback's thread.
				PhotoFile photo = createPhoto(pictureData);
				finishCapture(photo, camera);
			}
		}
	};

	private Camera camera;

	private CameraPreview	preview;

	private FrameLayout previewContainer;
	private RelativeLayout	progressLayout;
	private ImageButton captureButton;
	private ImageButton openButton;

	private LayoutParams captureParams;
	private LayoutParams openParams;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		layoutButtons(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phishotpreview);
		previewContainer = (FrameLayout) findViewById(R.id.phishot_preview);
		progressLayout = (RelativeLayout) findViewById(R.id.in_progress);
		preview = new CameraPreview(this);
		RelativeLayout content = (RelativeLayout) findViewById(R.id.phishot_content);
		spiralView = new SpiralView(this, progressLayout);
		content.addView(spiralView, 1);
		if (progressLayout != null)
		{
			// Swallow clicks while the progress overlay is shown
			progressLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
		}

		captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnTouchListener(new ScaleTouchListener(this));
		captureButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				takePicture();
			}
		});
		openButton = (ImageButton) findViewById(R.id.button_open);
		openButton.setOnTouchListener(new ScaleTouchListener(this));
		openButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pickImage();
			}
		});
		captureParams = (LayoutParams) captureButton.getLayoutParams();
		openParams = (LayoutParams) openButton.getLayoutParams();
		// Applied once here; onConfigurationChanged handles later rotations.
		layoutButtons(this.getResources().getConfiguration().orientation);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Camera.getNumberOfCameras is used only above FROYO, and the selection menu is inflated
		// only when there is more than one camera.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			int cameras = Camera.getNumberOfCameras();
			if (cameras > 1)
			{
				getMenuInflater().inflate(R.menu.camera_selection_menu, menu);
				CameraInfo info = new CameraInfo();
				for (int i = 0; i < cameras; i++)
				{
					// Only the entry for the current cameraId is checked, and the loop stops
					// there.
					if (i == cameraId)
					{
						Camera.getCameraInfo(i, info);
						// -1 marks a facing that has no menu entry, so nothing is checked.
						int id = -1;
						if (info.facing == CameraInfo.CAMERA_FACING_BACK)
						{
							id = R.id.camera_back;
						}
						else if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
						{
							id = R.id.camera_front;
						}
						if (id != -1)
						{
							MenuItem item = menu.findItem(id);
							if (item != null)
							{
								item.setChecked(true);
							}
						}
						break;
					}
				}
			}
		}
		getMenuInflater().inflate(R.menu.phishot_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			takePicture();
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.camera_back:
			selectCamera(item, CameraInfo.CAMERA_FACING_BACK);
			break;
		case R.id.camera_front:
			selectCamera(item, CameraInfo.CAMERA_FACING_FRONT);
			break;
		case R.id.action_gallery:
			startActivity(new Intent(this, GalleryActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// onPause and onStop both release the camera; a second release finds camera null and only
		// removes the view.
		releaseCamera(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// onStart and onResume both request opening; the task refuses when a camera is already
		// held.
		openCamera();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		openCamera();
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		releaseCamera(false);
		super.onStop();
	}

	/**
	 * Creates a photo file from the taken picture, rotated to the display
	 * 
	 * @param bytes photo file content, JPEG format
	 * @return PhotoFile object
	 */
	@SuppressLint("NewApi")
	private PhotoFile createPhoto(byte[] bytes)
	{
		// True only for a front-facing camera; it reverses the rotation and is passed on to
		// saveSnapshot.
		boolean flip = false;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
		{
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			{
				flip = true;
			}
		}
		Bitmap bitmap = decodeBitmap(bytes, null);
		Matrix rotation = new Matrix();
		int rotate = CameraPreview.getDisplayRotation(this);
		if (flip)
		{
			// Example: a display rotation of 90 becomes -90 for the front camera.
			rotate *= -1;
		}
		rotation.postRotate(rotate);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
		// createBitmap may hand back the source itself, which saveSnapshot still needs.
		if (rotated != bitmap) bitmap.recycle();
		System.gc();
		return saveSnapshot(rotated, spiralView, flip);
	}

	private void finishCapture(PhotoFile photo, Camera camera)
	{
		// The preview restarts only when shareImage returns false.
		if (!shareImage(photo, progressLayout))
		{
			camera.startPreview();
		}
	}

	/**
	 * Portrait puts the capture button at the bottom; landscape puts it at the right edge, centred
	 * vertically. The open button's right margin becomes 20 dp or 36 dp; at density 2.0 that is 40
	 * or 72 pixels. Any other orientation leaves the rules unchanged but still reapplies them.
	 */
	private void layoutButtons(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			captureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			captureParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			captureParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			openParams.rightMargin = (int) (20 * getResources().getDisplayMetrics().density);
		}
		else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			captureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			captureParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			captureParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			openParams.rightMargin = (int) (36 * getResources().getDisplayMetrics().density);
		}
		// Setting the params again makes each button pick up the changed rules and margin.
		captureButton.setLayoutParams(captureParams);
		openButton.setLayoutParams(openParams);
	}

	private void openCamera()
	{
		new OpenCameraTask().execute();
	}

	private void releaseCamera(boolean open)
	{
		new ReleaseCameraTask(open).execute();
	}

	private void selectCamera(MenuItem item, int facing)
	{
		// Picking the entry that is already checked does nothing.
		if (!item.isChecked())
		{
			item.setChecked(true);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			{
				CameraInfo info = new CameraInfo();
				// Takes the first camera with the requested facing; if it is already cameraId, the
				// camera is not released.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++)
				{
					Camera.getCameraInfo(i, info);
					if (info.facing == facing)
					{
						if (i != cameraId)
						{
							cameraId = i;
							// With reopen set to true, the new cameraId opens after the old camera
							// is released.
							releaseCamera(true);
						}
						break;
					}
				}
			}
		}
	}

	private void takePicture()
	{
		// A capture needs a photo directory to save into.
		if (PhotoFile.getPhotoDir(getApplicationContext()) != null)
		{
			// A visible overlay means opening or capture is still in progress.
			if (progressLayout.getVisibility() == RelativeLayout.GONE)
			{
				if (camera != null)
				{
					// Shown before takePicture, so repeated taps are ignored until the overlay is
					// hidden again.
					progressLayout.setVisibility(RelativeLayout.VISIBLE);
					camera.takePicture(null, null, pictureCallback);
				}
			}
		}
	}
}
