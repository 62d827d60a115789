package eu.lanvolor.phishot;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.a.j;

import java.util.ArrayList;

public class GalleryFragment extends android.support.v4.a.g {

    public ArrayList<ImageItem> galleryItems;
    public android.support.v4.g.e<String, Bitmap> thumbnailCache;

    /**
     * The same tag is used for both calls; changing only one would create a new fragment every
     * time.
     */
    public static GalleryFragment getOrCreate(j fm) {
        GalleryFragment fragment = (GalleryFragment) fm.a("PhiGalleryFragment");

        if (fragment == null) {
            fragment = new GalleryFragment();
            fm.a().a(fragment, "PhiGalleryFragment").a();
        }

        return fragment;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        // Retain this fragment across configuration changes
        b(true);
    }

}
