// Stand-in for the support library's obfuscated ViewPager: it is the platform's own pager,
// com.android.internal.widget.ViewPager.
package android.support.v4.h;

import android.content.Context;
import android.util.AttributeSet;
import com.android.internal.widget.ViewPager;

public class an extends ViewPager
{
    public an(Context context) { super(context); }

    public an(Context context, AttributeSet attrs) { super(context, attrs); }
}
