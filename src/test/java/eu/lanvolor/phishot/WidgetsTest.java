/*
 * Robolectric tests for two custom widgets. The pager must ignore a horizontal swipe while paging
 * is disabled and turn exactly one page once it is enabled. The image view must measure itself
 * square.
 */
package eu.lanvolor.phishot;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.android.internal.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestSupport
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sweeps from x 300 to 40 in steps of 20 at a fixed y of 100. That is a 260 pixel leftward
	 * drag across the 320 wide pager, which is expected to move it forward one page.
	 */
	private static void drag(View view)
	{
		touch(view, MotionEvent.ACTION_DOWN, 300, 100);
		for (int x = 280; x >= 40; x -= 20)
			touch(view, MotionEvent.ACTION_MOVE, x, 100);
		touch(view, MotionEvent.ACTION_UP, 40, 100);
	}

	@Test
	public void pagerTurnsOnADragOnlyWithPagingOn()
	{
		PhiShotViewPager pager = new PhiShotViewPager(context);
		pager.setAdapter(new PagerAdapter()
		{
			// Three pages leave room for a forward turn from page 0 to page 1.
			@Override public int getCount() { return 3; }
			@Override public boolean isViewFromObject(View view, Object object) { return view == object; }

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View page = new View(context);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		// The pager fills its pages only once it is attached to a window.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager, new ViewGroup.LayoutParams(320, 200));
		idle();

		pager.setPagingEnabled(false);
		drag(pager);
		// With paging off, the same drag must leave the pager on its first page.
		assertEquals(0, pager.getCurrentItem());
		pager.setPagingEnabled(true);
		drag(pager);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void imageViewMeasuresSquare()
	{
		PhiShotImageView view = new PhiShotImageView(context);
		// Width is exactly 120 and height exactly 40. The test expects the height to follow the
		// width rather than the requested 40.
		view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
		assertEquals(120, view.getMeasuredHeight());
	}
}
