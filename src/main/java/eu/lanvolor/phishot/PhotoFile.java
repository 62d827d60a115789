/*
 * Manages the app's photo files and their cached thumbnails on external storage. Photos sit in a
 * folder named after the app inside the public Pictures directory, with names made of PHI_, a
 * timestamp and .jpg. loadPhotos lists them newest first and deletes empty ones, and
 * createPhotoFile builds the path for the next shot. Thumbnails are made on demand by a sampled
 * decode and kept per requested size in a .cache subfolder that the media scanner is told to skip.
 * deletePhoto removes a photo together with those thumbnails.
 */
package eu.lanvolor.phishot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class PhotoFile extends File {

    PhotoFile(String path) {
        super(path);
    }

    /**
     * Returns the smaller of the two rounded ratios, so the decoded image stays at least about the
     * requested size in both dimensions. A 4000 by 3000 image requested at 200 by 200 gives ratios
     * 20 and 15, so 15, which decodes to about 267 by 200. BitmapFactory treats a ratio that
     * rounds to 0 as 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call decodes no pixels and only fills outWidth and
        // outHeight for the sample size calculation.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String getFilePrefix() {
        return "PHI_";
    }

    /**
     * The .nomedia marker keeps the media scanner from listing thumbnails as photos. Failures are
     * only logged.
     */
    private static void createNoMediaFile(Context context, File thumbDir) {
        // Add a .nomedia file to the thumb directory
        File thumbNomedia = new File(thumbDir, ".nomedia");
        if (!thumbNomedia.exists()) {
            try {
                if (!thumbNomedia.createNewFile()) {
                    Log.d(context.getString(R.string.app_name), ".nomedia file couldn't be created!");
                }
            } catch (IOException e) {
                Log.d(context.getString(R.string.app_name), ".nomedia file error!");
            }
        }
    }

    static ArrayList<ImageItem> loadPhotos(Context context) {
        ArrayList<ImageItem> results = new ArrayList<>();
        File photoDir = getPhotoDir(context);

        if (photoDir != null) {
            // Get a list of files that match the criteria
            File[] fileResults = photoDir.listFiles();
            List<File> files = fileResults != null ? Arrays.asList(fileResults) : null;

            if (files != null) {
                for (File file : files) {
                    // Validate if the file is an image
                    if (file.isFile()) {
                        // Only names that follow createPhotoFile's pattern are listed, and the
                        // match is case sensitive.
                        if (file.getName().startsWith(getFilePrefix()) && file.getName().endsWith(".jpg")) {
                            // Delete corrupted files
                            if (file.length() > 0) {
                                results.add(new ImageItem(file.getPath()));
                            } else {
                                PhotoFile photoFile = new PhotoFile(file.getPath());
                                if (!photoFile.deletePhoto(context)) {
                                    Log.d(context.getString(R.string.app_name), "Corrupted file - " + file.getPath() + "!");
                                }
                            }
                        }
                    }
                }
            }

            // The timestamp format sorts in time order as text, so descending path order puts the
            // newest photo first.
            Collections.sort(results, new Comparator<ImageItem>() {
                @Override
                public int compare(ImageItem item1, ImageItem item2) {
                    return compareByPathDesc(item1, item2);
                }

                public int compareByPathDesc(ImageItem item1, ImageItem item2) {
                    return item2.getPath().compareToIgnoreCase(item1.getPath());
                }
            });

        }

        return results;
    }

    /**
     * Only builds the path and writes nothing to disk. Returns null when the photo folder is
     * unavailable. Two calls within the same second give the same name.
     */
    static PhotoFile createPhotoFile(Context context) {
        File photoDir = getPhotoDir(context);
        if (photoDir == null) {
            return null;
        }

        // Timestamp for the file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        // Create a media file name
        return new PhotoFile(photoDir.getPath() + File.separator + getFilePrefix() + timeStamp + ".jpg");
    }

    /**
     * Returns null, after showing a short error toast, when the folder is missing and cannot be
     * created.
     */
    static File getPhotoDir(Context context) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (!directory.exists() && !directory.mkdirs()) {
            Toast.makeText(context, context.getString(R.string.error_sd_card), Toast.LENGTH_SHORT).show();
            directory = null;
        }

        return directory;
    }

    /**
     * Returns null if the folder cannot be created. The .nomedia marker is checked on every call.
     */
    private static File getThumbDir(Context context) {
        File thumbDir = new File(getPhotoDir(context), ".cache");

        // Create the thumb directory if it does not exist
        if (!thumbDir.exists()) {
            if (thumbDir.mkdirs()) {
                createNoMediaFile(context, thumbDir);
            } else {
                thumbDir = null;
            }
        } else {
            createNoMediaFile(context, thumbDir);
        }

        return thumbDir;
    }

    /**
     * Returns the path of a cached thumbnail named after the photo and the size, so
     * PHI_<stamp>.jpg at 200 by 150 maps to PHI_<stamp>__200x150.jpg in .cache. The photo name
     * must contain a dot, or substring throws. A non-empty thumbnail is reused, and an empty one
     * is deleted and made again. If decoding fails, the path is still returned although no file
     * was written.
     */
    String getThumbnail(Context context, int width, int height) {
        // Get the thumbnail directory
        File thumbDir = getThumbDir(context);

        // Get a temporary thumbnail file
        String fullName = getName();
        String ext = fullName.substring(fullName.lastIndexOf('.'));
        String name = fullName.substring(0, fullName.lastIndexOf('.'));
        File thumbFile = new File(thumbDir + File.separator + name + "__" + width + "x" + height + ext);

        if (!thumbFile.exists() || thumbFile.length() == 0) {
            // Delete corrupted file
            if (thumbFile.exists() && !thumbFile.delete()) {
                Log.d(context.getString(R.string.app_name), "Corrupted thumb - " + thumbFile.getPath() + "!");
            }

            // Decode the file to a scaled in memory bitmap
            try {
                Bitmap b = decodeSampledBitmap(getPath(), width, height);
                if (b != null) {
                    FileOutputStream fo = new FileOutputStream(thumbFile.getPath());
                    // Thumbnails are written as JPEG at full quality. The bitmap is recycled
                    // afterwards because only the file is kept.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                    b.recycle();
                    fo.close();
                    return thumbFile.getPath();
                }
            } catch (IOException e) {
                Log.d(context.getString(R.string.app_name), "Thumb file error!");
            }
        }

        return thumbFile.getPath();
    }

    /**
     * Returns true once the photo itself is deleted, whatever happens to its thumbnails. A false
     * result leaves everything in place.
     */
    boolean deletePhoto(Context context) {
        boolean result = false;
        String fullName = getName();
        if (super.delete()) {
            String name = fullName.substring(0, fullName.lastIndexOf("."));
            File thumbDir = getThumbDir(context);
            if (thumbDir != null) {
                File[] fileResults = thumbDir.listFiles();
                List<File> files = fileResults != null ? Arrays.asList(fileResults) : null;
                if (files != null) {
                    for (File file : files) {
                        // Thumbnails are matched by the photo's base name as prefix, so every
                        // cached size of this photo is removed.
                        if (!file.exists() || !file.isFile() || !file.getName().startsWith(name) || !file.getName().endsWith(".jpg")) {
                            continue;
                        }
                        if (!file.delete()) {
                            Log.d(context.getString(R.string.app_name), "Thumb (" + file.getPath() + ") couldn't be deleted!");
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * May create the thumbnail first, which means disk I/O and a decode of the full image. Returns
     * null when no thumbnail file could be produced.
     */
    Bitmap loadThumbnail(Context context, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(getThumbnail(context, width, height), options);
    }
}
