/*
 * Shared base for the app's activities. It decodes photos into mutable bitmaps, draws the spiral
 * overlay onto a photo and saves it as a JPEG, and then hands the saved file's path to the share
 * or image screens. It also picks an image through the system chooser and resolves its file path,
 * runs the options menu with HTML help and about dialogs, and wires the footer link buttons. The
 * intended flow is decodeBitmap, then saveSnapshot, then shareImage; saveSnapshot recycles the
 * bitmap it is given, so callers must not use it afterwards.
 */
package eu.lanvolor.phishot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

abstract class BaseActivity extends Activity
{
    /**
     * Maximum JPEG quality on the 0–100 scale that Bitmap.compress accepts.
     */
    private final int quality = 100;
    /**
     * Request code for the image chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICKER_KEY = 100;

    // Copies the pixels through a memory-mapped temporary file so the immutable
    // bitmap can be released before the mutable copy is allocated.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Bitmap toMutableBitmap(Bitmap bitmap)
    {
        // The caller's bitmap is recycled partway through, so callers must treat it as gone
        // whether this returns a copy or null.
        File cacheFile = null;
        RandomAccessFile cacheStream = null;
        Bitmap newBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap.Config config = bitmap.getConfig();
        try
        {
            cacheFile =
                File.createTempFile(Long.toString(System.currentTimeMillis()) , null , getCacheDir());
            // Backstop in case the explicit delete in the finally block fails.
            cacheFile.deleteOnExit();
            cacheStream  = new RandomAccessFile(cacheFile , "rw");
            FileChannel cacheChannel = cacheStream.getChannel();
            // The mapping size is the exact pixel byte count: for example, a 1000x750 ARGB_8888
            // bitmap has 4000 row bytes, which maps 3,000,000 bytes.
            MappedByteBuffer buffer = cacheChannel.map(FileChannel.MapMode.READ_WRITE , 0 , bitmap.getRowBytes() * height);
            bitmap.copyPixelsToBuffer(buffer);
            bitmap.recycle();
            System.gc();
            // createBitmap returns a mutable bitmap with the original size and config, so the
            // copied bytes line up row for row.
            newBitmap = Bitmap.createBitmap(width , height , config);
            // copyPixelsToBuffer left the position at the end, so without this rewind
            // copyPixelsFromBuffer would find no bytes left to read.
            buffer.position(0);
            newBitmap.copyPixelsFromBuffer(buffer);
        }
        catch (Exception e)
        {
            Log.d(getString(R.string.app_name) , "Cannot convert photo data stream to mutable bitmap!");
            // Any failure yields null, which decodeBitmap passes straight on to its caller.
            newBitmap = null;
        }
        finally
        {
            // Closing the file also closes its channel. This runs on success and on failure.
            try { if (cacheStream != null) cacheStream.close(); }
            catch (IOException ignored) { }
            if (cacheFile != null && cacheFile.exists() && !cacheFile.delete()) Log.d(getString(R.string.app_name) , "Cannot delete temporary bitmap file!");
        }
        return newBitmap;
    }

    /**
     * Joins the lines with no separator, because the text is rendered as HTML, where line breaks
     * carry no meaning. An IOException yields an empty string.
     */
    private String readRawText(int resourceId)
    {
        InputStream inputStream = getResources().openRawResource(resourceId);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder text = new StringBuilder();
        // This variable serves first as the read cursor and is then reused for the result.
        String line = "";
        try
        {
            while ((line = bufferedReader.readLine()) != null) text.append(line);
            line = text.toString();
        }
        catch (IOException ignored) { line = ""; }
        finally
        {
            try { bufferedReader.close(); }
            catch (IOException ignored) { }
        }
        return line;
    }

    /**
     * The empty message makes the dialog create its message TextView. That view exists only after
     * show(), so the lookup and the HTML text must come after it. LinkMovementMethod makes the
     * anchors in the text clickable.
     */
    private void showHtmlDialog(String title , int resourceId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage("");
        builder.setPositiveButton(R.string.button_positive , null);
        AlertDialog alert = builder.show();
        TextView message = (TextView)alert.findViewById(android.R.id.message);
        message.setText(Html.fromHtml(readRawText(resourceId)));
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * photoData takes precedence over path; with both null, or an undecodable input, this returns
     * null. On Honeycomb and later, the decoder is asked for a mutable bitmap directly; otherwise
     * an immutable result is converted. A mutable bitmap is required because saveSnapshot draws on
     * it through a Canvas.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    Bitmap decodeBitmap(byte[] photoData , String path)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) options.inMutable = true;
        if (photoData != null) bitmap = BitmapFactory.decodeByteArray(photoData , 0 , photoData.length , options);
        else if (path != null) bitmap = BitmapFactory.decodeFile(path , options);
        return (bitmap == null || bitmap.isMutable()) ? bitmap : toMutableBitmap(bitmap);
    }

    /**
     * Returns null when the photo file cannot be created or written. Once the file exists, the
     * passed bitmap is recycled on both success and failure.
     */
    PhotoFile saveSnapshot(Bitmap bitmap , SpiralView drawing , boolean mirrored)
    {
        PhotoFile photoFile = PhotoFile.createPhotoFile(getApplicationContext());
        if (photoFile != null)
        {
            // A transparent overlay of the photo's size lets the spiral be drawn under its own
            // transform and then composited in a single pass.
            Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth() , bitmap.getHeight() , Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            canvas.save();
            // This mirrors horizontally about the centre: with width 1000, the pivot is 500 and a
            // point at x=100 lands at x=900.
            if (mirrored) canvas.scale(-1f, 1f, overlay.getWidth() / 2f, overlay.getHeight() / 2f);
            drawing.drawSpiral(canvas , true);
            canvas.restore();
            Canvas photoCanvas = new Canvas(bitmap);
            photoCanvas.drawBitmap(overlay, 0f, 0f , null);
            overlay.recycle();
            FileOutputStream stream = null;
            try
            {
                stream = new FileOutputStream(photoFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality , stream);
                bitmap.recycle();
                bitmap = null;
                stream.flush();
                stream.close();
                return photoFile;
            }
            catch (FileNotFoundException e) { Log.d(getString(R.string.app_name) , "File not found: " + e.getMessage()); }
            catch (IOException e) { Log.d(getString(R.string.app_name) , "Error accessing file: " + e.getMessage()); }
            // Reached only after an exception, when the bitmap may not yet have been recycled.
            if (bitmap != null) bitmap.recycle();
        }
        return null;
    }

    /**
     * Hides the footer even when there is nothing to share. The path travels under the "path"
     * extra, the same key openImage uses.
     */
    boolean shareImage(PhotoFile file , RelativeLayout footer)
    {
        footer.setVisibility(RelativeLayout.GONE);
        if (file != null)
        {
            Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
            Bundle extras = new Bundle();
            extras.putString("path", file.getPath());
            shareIntent.putExtras(extras);
            startActivity(shareIntent);
            return true;
        }
        else return false;
    }

    void openImage(String imagePath)
    {
        Intent imageIntent = new Intent(this, ImageActivity.class).putExtra("path" , imagePath);
        startActivity(imageIntent);
    }

    /**
     * Above Froyo, the sensor variants let the device turn between the two landscape (or portrait)
     * directions; on older versions, the orientation stays fixed.
     */
    void setSensorOrientation(boolean landscape)
    {
        if (landscape) setRequestedOrientation((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The chooser wraps ACTION_PICK so the user can choose the app; the result returns to
     * onActivityResult under PICKER_KEY.
     */
    void pickImage()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.open_image)), PICKER_KEY);
    }

    /**
     * Turns the picked content URI into a file path by querying the MediaStore DATA column.
     * ImageActivity opens only when a row and that column are both present. Cancelled picks and
     * other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode , int resultCode , Intent data)
    {
        super.onActivityResult(requestCode , resultCode , data);
        Cursor cursor;
        if (resultCode == RESULT_OK && requestCode == PICKER_KEY && data != null && data.getData() != null)
        {
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(selectedImageUri , filePathColumn , null , null , null);
            if (cursor != null)
            {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = (cursor.moveToFirst() && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
                // The cursor is closed before the next activity starts, and it is closed even when
                // no path was found.
                cursor.close();
                if (picturePath != null) openImage(picturePath);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The global menu is inflated here, so every subclass shows the same help, privacy and
        // about items.
        inflater.inflate(R.menu.global_menu , menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu)
    {
        switch(menu.getItemId())
        {
            case R.id.menu_help:
                showHtmlDialog(getString(R.string.menu_help) , R.raw.help);
                return true;
            case R.id.menu_privacy_policy:
                startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.privacy_policy_link))));
                return true;
            // The dialog title is the app name, followed by a space and versionName when the
            // package lookup succeeds; otherwise it is the app name alone.
            case R.id.menu_about:
                PackageManager packageManager = getPackageManager();
                String version = "";
                try
                {
                    if (packageManager != null) version = " " + packageManager.getPackageInfo(getPackageName() , 0).versionName;
                }
                catch (PackageManager.NameNotFoundException ignored) {}
                showHtmlDialog(getString(R.string.app_name) + version , R.raw.about);
                return true;
            default:
                return super.onOptionsItemSelected(menu);
        }
    }

    /**
     * Runs after the subclass's onCreate has set the content view, so findViewById can see the
     * layout; layouts without a footer skip all of this.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        RelativeLayout footer = (RelativeLayout)findViewById(R.id.footer);
        if (footer != null)
        {
            // The empty listener makes the footer clickable, so taps on it are consumed and never
            // reach the views beneath.
            footer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {} });
            ImageButton homepageButton = (ImageButton)findViewById(R.id.button_lanvolor);
            if (homepageButton != null) homepageButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent open = new Intent(Intent.ACTION_VIEW);
                        open.setData(Uri.parse(getString(R.string.lanvolor_link)));
                        startActivity(open);
                    }
                });
            ImageButton partnerButton = (ImageButton)findViewById(R.id.button_unitext);
            if (partnerButton != null) partnerButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent open = new Intent(Intent.ACTION_VIEW);
                        open.setData(Uri.parse(getString(R.string.bienale_link)));
                        startActivity(open);
                    }
                });
        }
        super.onPostCreate(savedInstanceState);
    }
}
