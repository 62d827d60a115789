package eu.lanvolor.phishot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.android.internal.widget.ViewPager;

/**
 * This class is for controlling scrolling functionality of a pager.
 */
public class PhiShotViewPager extends ViewPager
{
	/**
	 * While false, both touch handlers return false, so swipes neither scroll pages nor are taken
	 * from child views. The default is true.
	 */
	private boolean	pagingEnabled	= true;

	public PhiShotViewPager(Context context)
	{
		super(context);
	}

	public PhiShotViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returns false while paging is disabled, or returns result of super
		// class implementation

		return this.pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Returns false while paging is disabled, or returns result of super
		// class implementation

		return this.pagingEnabled && super.onTouchEvent(ev);
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setPagingEnabled(boolean enabled)
	{
		this.pagingEnabled = enabled;
	}
}
