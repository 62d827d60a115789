package eu.lanvolor.phishot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * The saved photos, newest first, as a grid of square thumbnails. The list and the thumbnail cache
 * live in the retained GalleryFragment, so they outlast a rotation.
 */
public class GalleryActivity extends BaseActivity
{
	private static final int	SHARE_KEY	= 101;
	private static final int	THUMBNAILS	= 60;

	private GalleryFragment	fragment;
	private GalleryAdapter	adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fragment = GalleryFragment.getOrCreate(getFragmentManager());
		if (fragment.galleryItems == null)
		{
			fragment.galleryItems = PhotoFile.loadPhotos(this);
		}
		if (fragment.thumbnailCache == null)
		{
			fragment.thumbnailCache = new LruCache<String, Bitmap>(THUMBNAILS);
		}
		adapter = new GalleryAdapter(this, fragment.galleryItems);

		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth((int) (100 * getResources().getDisplayMetrics().density));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent share = new Intent(GalleryActivity.this, ShareActivity.class).putExtra("path", adapter.getItem(position).getPath());
				startActivityForResult(share, SHARE_KEY);
			}
		});
		setContentView(grid);
	}

	/**
	 * ShareActivity answers RESULT_OK with the photo's "path" when it deleted it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SHARE_KEY && resultCode == RESULT_OK && data != null)
		{
			String path = data.getStringExtra("path");
			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (adapter.getItem(i).getPath().equals(path))
				{
					adapter.remove(adapter.getItem(i));
					break;
				}
			}
		}
	}

	/**
	 * A null bitmap, from a file that would not decode, is not cached.
	 */
	void cacheThumbnail(String path, Bitmap bitmap)
	{
		if (bitmap != null)
		{
			fragment.thumbnailCache.put(path, bitmap);
		}
	}

	Bitmap getCachedThumbnail(String path)
	{
		return fragment.thumbnailCache.get(path);
	}
}
