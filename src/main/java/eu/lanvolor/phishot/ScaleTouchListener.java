/*
 * Gives a touched view press feedback: a scale-down animation on press and a scale-up on release,
 * both loaded once from resources. onTouch returns false, so the event is not consumed and the
 * view's own click handling still runs. An animation that failed to load is skipped.
 */
package eu.lanvolor.phishot;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ScaleTouchListener implements View.OnTouchListener {
    private final Animation scaleDownAnimation;
    private final Animation scaleUpAnimation;

    ScaleTouchListener(Context context) {
        scaleDownAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
        scaleUpAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up);

        if (scaleDownAnimation != null) {
            scaleDownAnimation.reset();
        }
        if (scaleUpAnimation != null) {
            scaleUpAnimation.reset();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int eventAction = event.getAction();

        // Other actions, such as moves, leave the running animation as it is.
        if (scaleDownAnimation != null && eventAction == MotionEvent.ACTION_DOWN) {
            view.startAnimation(scaleDownAnimation);
        }
        if (scaleUpAnimation != null && eventAction == MotionEvent.ACTION_UP) {
            view.startAnimation(scaleUpAnimation);
        }
        return false;
    }

}
