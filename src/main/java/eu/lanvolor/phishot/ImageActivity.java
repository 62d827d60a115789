package eu.lanvolor.phishot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a picked picture under the spiral, centre cropped as the camera preview is, and saves it
 * with the spiral drawn in. The path comes in the "path" extra; a path that decodes to no picture
 * closes the screen.
 */
public class ImageActivity extends BaseActivity
{
	private Bitmap			picture;
	private SpiralView		spiralView;
	private RelativeLayout	progressLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		picture = decodeBitmap(null, getIntent().getStringExtra("path"));
		if (picture == null)
		{
			finish();
			return;
		}
		setSensorOrientation(picture.getWidth() > picture.getHeight());
		setContentView(R.layout.activity_phishotpreview);
		progressLayout = (RelativeLayout) findViewById(R.id.in_progress);
		ImageView pictureView = new ImageView(this);
		pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureView.setImageBitmap(picture);
		((FrameLayout) findViewById(R.id.phishot_preview)).addView(pictureView);
		spiralView = new SpiralView(this, progressLayout);
		((RelativeLayout) findViewById(R.id.phishot_content)).addView(spiralView, 1);
		progressLayout.setVisibility(RelativeLayout.GONE);

		ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnTouchListener(new ScaleTouchListener(this));
		captureButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// saveSnapshot recycles the bitmap it is given, so it gets a copy of the one shown.
				shareImage(saveSnapshot(picture.copy(picture.getConfig(), true), spiralView, false), progressLayout);
			}
		});
		ImageButton openButton = (ImageButton) findViewById(R.id.button_open);
		openButton.setOnTouchListener(new ScaleTouchListener(this));
		openButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pickImage();
			}
		});
	}
}
