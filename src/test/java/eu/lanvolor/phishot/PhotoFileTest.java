/*
 * Tests PhotoFile's listing and thumbnails against files in photoDir(). Only regular files named
 * with PHI_ and ending in .jpg are listed. Thumbnails are stored per requested size in a folder
 * holding a .nomedia file, rebuilt when a cached one is empty, and deleted along with their photo.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFileTest extends AppTestSupport
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loadPhotosListsOnlyPhiJpegs() throws IOException
	{
		File photo = writeJpeg(new File(photoDir(), "PHI_20260101_080000.jpg"), 16, 12);
		writeJpeg(new File(photoDir(), "IMG_20260102_080000.jpg"), 16, 12);
		writeJpeg(new File(photoDir(), "PHI_20260103_080000.png"), 16, 12);
		// An IMG_ prefix, a .png ending and a directory with a valid PHI .jpg name are each left
		// out, so only one photo is listed.
		assertTrue(new File(photoDir(), "PHI_20260104_080000.jpg").mkdir());
		ArrayList<ImageItem> photos = PhotoFile.loadPhotos(context);
		assertEquals(1, photos.size());
		assertEquals(photo.getPath(), photos.get(0).getPath());
	}

	@Test
	public void thumbnailsAreKeptPerSizeMadeAgainWhenEmptyAndDeletedWithThePhoto() throws IOException
	{
		PhotoFile photo = new PhotoFile(writeJpeg(new File(photoDir(), "PHI_20260101_080000.jpg"), 400, 300).getPath());
		PhotoFile other = new PhotoFile(writeJpeg(new File(photoDir(), "PHI_20260101_090000.jpg"), 400, 300).getPath());
		File small = new File(photo.getThumbnail(context, 100, 100));
		File large = new File(photo.getThumbnail(context, 200, 150));
		File otherSmall = new File(other.getThumbnail(context, 100, 100));
		// A thumbnail's name is the photo's base name, two underscores, then width x height. The
		// 100x100 and 200x150 thumbnails of one photo are therefore separate files.
		assertEquals("PHI_20260101_080000__100x100.jpg", small.getName());
		assertEquals("PHI_20260101_080000__200x150.jpg", large.getName());
		assertTrue(small.length() > 0 && large.length() > 0);
		assertTrue(new File(small.getParentFile(), ".nomedia").exists());

		// Truncates the small thumbnail to zero bytes. loadThumbnail still returns a bitmap and
		// the file has content again, so an empty cached file gets rebuilt.
		new FileOutputStream(small).close();
		assertNotNull(photo.loadThumbnail(context, 100, 100));
		assertTrue(small.length() > 0);

		// deletePhoto returns true and removes the photo and both its thumbnails, leaving the
		// other photo's thumbnail in place. A second call finds nothing and returns false.
		assertTrue(photo.deletePhoto(context));
		assertFalse(photo.exists() || small.exists() || large.exists());
		assertTrue(otherSmall.exists());
		assertFalse(photo.deletePhoto(context));
	}
}
