/*
 * A square image view: after the normal measure pass it sets the height equal to the measured
 * width, so 300 wide becomes 300 by 300.
 */
package eu.lanvolor.phishot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhiShotImageView extends ImageView
{

	public PhiShotImageView(Context context)
	{
		super(context);
	}

	public PhiShotImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PhiShotImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width  = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}	
}
