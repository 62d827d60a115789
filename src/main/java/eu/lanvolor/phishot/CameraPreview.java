/*
 * Shows a live camera preview on a SurfaceView and keeps the camera's settings and display
 * orientation in step with the screen. The surface callbacks drive the work: surfaceChanged forces
 * a full reconfiguration, and surfaceCreated and surfaceDestroyed switch on and off an orientation
 * listener that reconfigures only when the display rotation has changed. configureCamera stops the
 * preview, picks JPEG picture and preview sizes bounded by memory and view size, sets continuous
 * focus when it is offered, applies the rotation and restarts the preview. The camera comes in
 * through setCamera and is neither opened nor released here.
 */
package eu.lanvolor.phishot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private Camera camera;
    private final Context context;
    private OrientationEventListener orientationListener = null;
    /**
     * Display rotation last passed to setDisplayOrientation, with -1 for none yet. It changes only
     * when parameters were actually applied, so a skipped configuration is tried again on the next
     * orientation event.
     */
    private int cameraOrientation = -1;

    public CameraPreview(Context context) {
        super(context);

        this.context = context;

        // Get the SurfaceHolder
        holder = getHolder();

        if (holder != null) {
            // Add Callback
            holder.addCallback(this);
            // Camera preview needs push-buffer surfaces on older Android versions; newer versions
            // ignore this call.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        orientationListener = new OrientationEventListener(this.context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Runs on every sensor orientation change, but configureCamera(false) returns
                // early unless the computed display rotation differs from the one last applied.
                configureCamera(false);
            }
        };
    }

    /**
     * Returns the clockwise angle for setDisplayOrientation on camera PhiShotActivity.cameraId by
     * combining the screen rotation with the sensor's mounting angle.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;// Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int cameraOrientation = 270;

        // Without camera info the camera is treated as front facing
        boolean frontFacing = false;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(PhiShotActivity.cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontFacing = true;
            }
            cameraOrientation = cameraInfo.orientation;
        } else {
            frontFacing = true;
        }

        // A front camera is mirrored, so its sum is negated: rotation 0 with sensor 270 gives (360
        // - 270) % 360 = 90. A back camera subtracts the screen rotation: sensor 90 gives 0 at
        // rotation 90 and 90 at rotation 0.
        if (frontFacing) {
            return (360 - (degrees + cameraOrientation) % 360) % 360;
        } else {
            return (cameraOrientation - degrees + 360) % 360;
        }
    }

    /**
     * Picks the supported picture size with the largest area that does not exceed the target area.
     * Only areas are compared, so the order of width and height does not matter. With a 2688 by
     * 1520 target (4,085,760 pixels), 2592 by 1944 is rejected and 2048 by 1536 can win. Returns
     * null if nothing fits or no list is reported.
     */
    private Camera.Size getPictureSize() {
        final Dimensions targetDimensions = getTargetSize(context);
        final int targetArea = targetDimensions.width * targetDimensions.height;

        Camera.Size currentSize = null;
        List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();
        if (pictureSizes != null) {
            for (Camera.Size size : pictureSizes) {
                if (targetArea >= size.width * size.height) {
                    currentSize = largerSize(currentSize, size);
                }
            }
        }

        return currentSize;
    }

    private Camera.Size getPreviewSize(int targetWidth, int targetHeight) {
        Camera.Size currentSize = null;
        if (camera != null) {
            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
            if (previewSizes != null) {
                Camera.Size size0 = previewSizes.get(0);
                int width, height;
                // When the first supported size is landscape and the view is portrait, the target
                // is swapped, so a 720 by 1280 view is matched against 1280 by 720.
                if (size0.width > size0.height && targetWidth < targetHeight) {
                    width = targetHeight;
                    height = targetWidth;
                } else {
                    width = targetWidth;
                    height = targetHeight;
                }

                // Both dimensions must fit; among the sizes that fit, the largest area wins, and
                // null is returned when none fits.
                for (Camera.Size size : previewSizes) {
                    if (size.width <= width && size.height <= height) {
                        currentSize = largerSize(currentSize, size);
                    }
                }
            }
        }

        return currentSize;
    }

    /**
     * The comparison is strict, so on equal areas the earlier size is kept.
     */
    private Camera.Size largerSize(Camera.Size currentSize, Camera.Size size) {
        // Keep the current size unless the new one has a larger area
        if (currentSize == null || size.width * size.height > currentSize.width * currentSize.height) {
            currentSize = size;
        }

        return currentSize;
    }

    @SuppressLint("InlinedApi")
    private void configureCamera(boolean forceRefresh) {
        if (holder.getSurface() == null) {
            return;
        }

        int degrees = getDisplayRotation(context);

        // Orientation events get through only when the rotation changed; surfaceChanged passes
        // forceRefresh so the sizes are recomputed for the new surface.
        if (cameraOrientation == degrees && !forceRefresh) {
            return;
        }

        // Stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // Ignore tried to stop a non-existent preview
        }

        // Parameters change only while PhiShotActivity.cameraOwned is set; otherwise the preview
        // is just restarted with its existing settings.
        if (camera != null && PhiShotActivity.cameraOwned) {
            Camera.Parameters parameters = camera.getParameters();

            // Photos are always taken in JPEG
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);

            // Set picture size
            Camera.Size pictureSize = getPictureSize();
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }

            // Set preview size
            Camera.Size previewSize = getPreviewSize(getWidth(), getHeight());
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }

            // Continuous focus
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(parameters);
            camera.setDisplayOrientation(degrees);
            cameraOrientation = degrees;
        }

        try {
            // Start preview with new settings
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.d(context.getString(R.string.app_name), "Error starting camera preview: " + e.getMessage());
        }
    }

    private static Dimensions getTargetSize(Context context) {
        int width, height;
        // Devices whose heap limit is above this threshold target the larger picture size.
        if (Runtime.getRuntime().maxMemory() > 0x1000000) {
            width = 2688;
            height = 1520;
        } else {
            width = 1280;
            height = 960;
        }

        // Portrait configurations swap the pair, so the smaller target becomes 960 by 1280; the
        // area stays the same.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? new Dimensions(width, height) : new Dimensions(height, width);
    }

    /**
     * Only stores the reference; the next surfaceChanged or rotation change applies the settings
     * to it.
     */
    public void setCamera(Camera camera) {
        if (this.camera != camera) {
            this.camera = camera;
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        configureCamera(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        orientationListener.enable();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        orientationListener.disable();
    }

    private static class Dimensions {
        int width = 0;
        int height = 0;

        Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
