/*
 * Adapter that fills gallery rows with ImageItem thumbnails. getView reuses rows through a
 * ViewHolder and calls loadImage, which shows a thumbnail cached by GalleryActivity or starts a
 * BitmapLoadTask. An AsyncDrawable placeholder links each image view to its current task, so when
 * a recycled view is rebound to another path, the old task is cancelled and its result dropped.
 * The context must be a GalleryActivity, since it is cast to one for the thumbnail cache.
 */
package eu.lanvolor.phishot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class GalleryAdapter extends ArrayAdapter<ImageItem>
{
    private static class ViewHolder { PhiShotImageView imageView; ProgressBar progressBar; }
    private class BitmapLoadTask extends AsyncTask<String , Void , Bitmap>
    {
        /**
         * Set only once doInBackground starts, so it stays null while the task is queued.
         */
        public String path;
        /**
         * Weak references keep a running task from holding scrolled-away views in memory.
         */
        private final WeakReference<PhiShotImageView> imageViewRef;
        private final WeakReference<ProgressBar> progressRef;

        BitmapLoadTask(PhiShotImageView imageView , ProgressBar progressBar)
        {
            imageViewRef = new WeakReference<>(imageView);
            progressRef = new WeakReference<>(progressBar);
        }

        /**
         * Runs on the background thread: it decodes a 150x150 thumbnail and stores it in the
         * activity's cache under its path before returning it.
         */
        protected Bitmap loadThumbnail(String... path)
        {
            this.path = path[0];
            Bitmap bitmap = new PhotoFile(this.path).loadThumbnail(context , 150 , 150);
            ((GalleryActivity)context).cacheThumbnail(this.path, bitmap);
            return bitmap;
        }

        protected void showResult(Bitmap result)
        {
            if (isCancelled()) { result = null; }
            if (result != null)
            {
                PhiShotImageView imageView = imageViewRef.get();
                // The bitmap is applied only if the view's placeholder still points at this task;
                // a rebound view, or one that has since received a cached bitmap, returns a
                // different task or null.
                if (this == getTask(imageView))
                {
                    setProgressVisibility(progressRef , View.GONE);
                    imageView.setImageBitmap(result);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(String... path) { return loadThumbnail(path); }

        @Override
        protected void onPostExecute(Bitmap result) { showResult(result); }

        @Override
        protected void onPreExecute() { setProgressVisibility(progressRef , View.VISIBLE); }
    }
    private static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference<BitmapLoadTask> taskRef;
        /**
         * The null bitmap makes this an empty placeholder whose only job is to carry the task
         * reference.
         */
        AsyncDrawable(BitmapLoadTask task) { super(null , (Bitmap)null); taskRef = new WeakReference<>(task); }
        BitmapLoadTask getTask() { return taskRef.get(); }
    }

    private final Context context;
    private final ArrayList<ImageItem> items;
    private final int layoutId = R.layout.gallery_item;

    GalleryAdapter(Context context , ArrayList<ImageItem> items)
    {
        super(context, R.layout.gallery_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Does nothing when this view is already loading the same path. Otherwise, a cache hit is
     * shown at once, and a miss installs the placeholder before executing, so the task is findable
     * as soon as it runs.
     */
    private void loadImage(String path , PhiShotImageView imageView , ProgressBar progressBar)
    {
        if (shouldStartLoad(path , imageView))
        {
            Bitmap thumbnail = ((GalleryActivity)context).getCachedThumbnail(path);
            if (thumbnail != null)
            {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(thumbnail);
            }
            else
            {
                BitmapLoadTask task = new BitmapLoadTask(imageView , progressBar);
                imageView.setImageDrawable(new AsyncDrawable(task)); task.execute(path);
            }
        }
    }

    /**
     * Returns false only when the view's current task has the same path. For example, a view
     * loading a.jpg that is rebound to b.jpg has that task cancelled and its spinner hidden, and
     * this returns true.
     */
    private static boolean shouldStartLoad(String path , PhiShotImageView imageView)
    {
        BitmapLoadTask task = getTask(imageView);
        if (task != null)
        {
            // A queued task has no path yet, so it may belong to a recycled view and is replaced too
            if ((task.path == null) || (!task.path.equals(path)))
            {
                setProgressVisibility(task.progressRef , View.GONE);
                task.cancel(true);
            }
            else return false;
        }
        return true;
    }

    /**
     * Returns null when the view is null, shows a real bitmap, or its task has been garbage
     * collected.
     */
    private static BitmapLoadTask getTask(PhiShotImageView imageView)
    {
        if (imageView != null)
        {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) { return ((AsyncDrawable)drawable).getTask(); }
        }
        return null;
    }

    private static void setProgressVisibility(WeakReference<ProgressBar> progressBar , int visibility)
    {
        ProgressBar view = progressBar.get();
        if (view != null) { view.setVisibility(visibility); }
    }

    /**
     * First use inflates the row and stores the holder as its tag; recycled rows reuse that tag,
     * so every row comes from this method.
     */
    @Override
    public View getView(int position , View convertView , ViewGroup parent)
    {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null)
        {
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            view = layoutInflater.inflate(layoutId, parent, false);
            viewHolder = new ViewHolder();
            if (view != null)
            {
                viewHolder.imageView = (PhiShotImageView)view.findViewById(R.id.image);
                viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progress);
                view.setTag(viewHolder);
            }
        }
        else viewHolder = (ViewHolder)view.getTag();
        ImageItem item = items.get(position); loadImage(item.getPath() , viewHolder.imageView , viewHolder.progressBar);
        return view;
    }
}
