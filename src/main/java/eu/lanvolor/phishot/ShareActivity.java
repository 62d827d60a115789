/*
 * Shows a saved photo whose file path arrives in the "path" intent extra. The image is previewed
 * as a thumbnail sized to half the display. Buttons send the file through a share chooser, open it
 * in an image viewer, or delete it after a confirmation dialog. A successful delete returns
 * RESULT_OK with the deleted path and finishes the activity.
 */
package eu.lanvolor.phishot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

public class ShareActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);

		assert getActionBar() != null;
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Without extras the path stays empty; extras lacking the key make getString return null.
		String path = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			path = extras.getString("path");
		}

		final String pathCopy = path;
		final PhotoFile photo = new PhotoFile(path);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
		// decoded.
		BitmapFactory.decodeFile(path, options);

		// Landscape when the image is wider than tall: 4000x3000 gives true, a square image gives
		// false.
		setSensorOrientation((options.outWidth > options.outHeight));
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		int height;
		// Display.getSize is used from HONEYCOMB_MR2; older devices fall back to getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point displaySize = new Point();
			display.getSize(displaySize);
			width = displaySize.x;
			height = displaySize.y;
		}
		else
		{
			width = display.getWidth();
			height = display.getHeight();
		}

		((ImageView) findViewById(R.id.shareImagePreview)).setImageURI(Uri.parse(photo.getThumbnail(this, width/2, height/2)));

		ImageButton button = (ImageButton) findViewById(R.id.shareButton);
		button.setOnTouchListener(new ScaleTouchListener(this));
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				// PhotoFile is passed as a File, so the shared stream is a file URI for the
				// photo's path.
				Uri uri = Uri.fromFile(photo);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share, getString(R.string.share_text_title)));
			}
		});

		button = (ImageButton) findViewById(R.id.saveButton);
		button.setOnTouchListener(new ScaleTouchListener(this));
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(photo), "image/*");
				startActivity(intent);
			}
		});

		button = (ImageButton) findViewById(R.id.deleteButton);
		button.setOnTouchListener(new ScaleTouchListener(this));
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int deleteIcon;
				// The alertDialogIcon theme attribute is resolved from HONEYCOMB; earlier devices
				// use the fixed alert drawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
					deleteIcon = typedValue.resourceId;
				}
				else
				{
					deleteIcon = android.R.drawable.ic_dialog_alert;
				}
				AlertDialog.Builder ad = new AlertDialog.Builder(ShareActivity.this);
				ad.setIcon(deleteIcon);
				ad.setTitle(R.string.gallery_delete_confirm);
				ad.setMessage(R.string.gallery_delete_message);
				// With a null listener, the neutral button only dismisses the dialog.
				ad.setNeutralButton(R.string.button_negative, null);
				ad.setPositiveButton(R.string.button_positive, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// If deletion fails, the dialog closes and the activity stays open with no
						// message.
						if (new PhotoFile(pathCopy).deletePhoto(ShareActivity.this))
						{
							Intent data = new Intent().putExtra("path", pathCopy);
							setResult(RESULT_OK, data);
							Toast.makeText(ShareActivity.this, R.string.gallery_delete_deleted, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
				ad.create().show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
}
