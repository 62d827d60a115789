// Stand-in for the support library's obfuscated GestureDetectorCompat: it hands on to android.view.GestureDetector.
package android.support.v4.h;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class e
{
    private final GestureDetector detector;

    public e(Context context, GestureDetector.OnGestureListener listener)
    {
        detector = new GestureDetector(context, listener);
    }

    /** Turns long press on or off. */
    public void a(boolean longPressEnabled) { detector.setIsLongpressEnabled(longPressEnabled); }

    /** Passes a touch event on. */
    public boolean a(MotionEvent event) { return detector.onTouchEvent(event); }
}
