/*
 * Keeps the gallery's image list and thumbnail cache in a fragment with no view that is retained
 * across configuration changes, so they need not be rebuilt on rotation. getOrCreate looks the
 * fragment up by its tag and adds a new one only when none is found. Both fields start null until
 * a caller fills them.
 */
package eu.lanvolor.phishot;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    public ArrayList<ImageItem> galleryItems;
    public LruCache<String, Bitmap> thumbnailCache;

    public static GalleryFragment getOrCreate(FragmentManager fm) {
        GalleryFragment fragment = (GalleryFragment) fm.findFragmentByTag("PhiGalleryFragment");

        if (fragment == null) {
            fragment = new GalleryFragment();
            fm.beginTransaction().add(fragment, "PhiGalleryFragment").commit();
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }

}
