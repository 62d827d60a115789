/*
 * Draws a golden-ratio rectangle split into shrinking squares, each with a quarter-circle arc,
 * forming a spiral guide on the screen or onto another canvas. Touch moves the spiral: one finger
 * drags it through offsetX and offsetY, a pinch changes zoomScale, turning a second finger sets
 * pendingRotation (added to totalRotation when a finger lifts), and a long press mirrors it
 * through flipFactor. drawSpiral applies all of these as canvas transforms. A preview draw records
 * the view size, so a later overlay draw can fit the same layout to a canvas of another size.
 */
package eu.lanvolor.phishot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.AvoidXfermode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
class SpiralView extends View {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private int viewWidth = 0;
    private int viewHeight = 0;

    private float totalRotation = 0.0f;
    /**
     * Horizontal mirror used in drawSpiral: -1 draws the spiral mirrored and 1 draws it
     * unmirrored.
     */
    private int flipFactor = -1;
    private float zoomScale = 1.0f;

    private final Xfermode avoidXfermode;
    private final Paint spiralPaint;
    private final Paint linesPaint;
    /**
     * Stroke and shadow widths for the on-screen preview and for overlay drawing, read from
     * dimension resources when these are available.
     */
    private final float previewSpiralSize;
    private final float previewLinesSize;
    private final float previewShadowSize;
    private final float overlaySpiralSize;
    private final float overlayLinesSize;
    private final float overlayShadowSize;

    private final RelativeLayout progressLayout;

    private final int spiralArcs;
    private final RectF arcBounds;
    private final Path linePath;
    private final Path arcPath;

    /**
     * Position of the active pointer at the last event, used to turn moves into drag steps.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = -1;

    /**
     * Positions of both fingers at the moment the second one went down; rotation is measured
     * against these.
     */
    private float pointer1X;
    private float pointer1Y;
    private int secondPointerId = -1;
    private float pointer2X;
    private float pointer2Y;

    /**
     * Turn of the current two-finger gesture in degrees, not yet added to totalRotation.
     */
    private float pendingRotation = 0.0f;

    private float offsetX;
    private float offsetY;

    public SpiralView(Context context, RelativeLayout progressLayout) {
        super(context);

        this.progressLayout = progressLayout;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        gestureDetector = new GestureDetector(context, new LongPressListener());
        gestureDetector.setIsLongpressEnabled(true);

        avoidXfermode = new AvoidXfermode(0xFFFFFF, 0xC0, AvoidXfermode.Mode.AVOID);

        spiralPaint = new Paint();
        // drawSpiral replaces the alpha of this color through setAlpha before every draw.
        spiralPaint.setColor(0xFFFFFF);
        spiralPaint.setStyle(Paint.Style.STROKE);
        spiralPaint.setStrokeCap(Paint.Cap.ROUND);
        spiralPaint.setAntiAlias(true);

        linesPaint = new Paint();
        linesPaint.setColor(0xFFFFFF);
        linesPaint.setStyle(Paint.Style.STROKE);
        linesPaint.setAntiAlias(true);

        Resources res = getResources();
        if (res != null) {
            previewSpiralSize = res.getDimension(R.dimen.preview_paint_spiral_size);
            previewLinesSize = res.getDimension(R.dimen.preview_paint_lines_size);
            previewShadowSize = res.getDimension(R.dimen.preview_paint_shadow_size);
            overlaySpiralSize = res.getDimension(R.dimen.overlay_paint_spiral_size);
            overlayLinesSize = res.getDimension(R.dimen.overlay_paint_lines_size);
            overlayShadowSize = res.getDimension(R.dimen.overlay_paint_shadow_size);
            spiralArcs = res.getInteger(R.integer.spiral_arcs);
        } else {
            previewSpiralSize = overlaySpiralSize = 4;
            previewLinesSize = overlayLinesSize = 2;
            previewShadowSize = overlayShadowSize = 5;
            spiralArcs = 7;
        }

        arcBounds = new RectF();
        linePath = new Path();
        arcPath = new Path();
    }

    /**
     * Returns how far the finger pair turned, from -180 to 180 degrees: the angle of the old
     * vector from pointer 1 to pointer 2 minus that of the new one. Old 170 and new -170 give 340,
     * which wraps to -20, and the caller negates this to 20. Float % keeps the sign, so both wrap
     * checks are needed.
     */
    private float angleBetween(float xO, float yO, float x1, float y1, float x2, float y2, float x1n, float y1n) {
        float result = (float) Math.toDegrees((float) Math.atan2(yO - y1, xO - x1) - (float) Math.atan2(y2 - y1n, x2 - x1n)) % 360;
        if (result < -180f) {
            result += 360f;
        }
        if (result > 180f) {
            result -= 360f;
        }
        return result;
    }

    /**
     * Zooming in adds arcs and zooming far out removes one. Zoom 2.5 adds (int)2.5 = 2, zoom 0.5
     * adds (int)(-2 + 1) = -1, zoom 0.75 adds (int)(-0.33) = 0, and zooms between 0.75 and 1.5 add
     * nothing. With the fallback of 7 arcs, the count runs from 6 to 9.
     */
    private int getArcCount() {
        int arcCount = 0;
        if (zoomScale >= 1.5f || zoomScale <= 0.75f) {
            arcCount = (int) (zoomScale > 1.0f ? zoomScale : -1.0f / zoomScale + 1.0f);
        }
        return spiralArcs + arcCount;
    }

    /**
     * Cuts a square off the remaining rectangle, adds its divider line and quarter arc, then
     * recurses on what is left with the corners rotated one step. In the first step the divider
     * sits at left plus the height, and the arc is centred on its bottom end with the height as
     * radius, sweeping from 180 to 270 degrees. Stops after arcCount arcs.
     */
    private void addArcs(int arcCount, float[] pt1, float[] pt2, float[] ptO1, float[] ptO2) {
        int nextArcCount = arcCount - 1;
        if (nextArcCount >= 0) {
            float[] pta1 = new float[2], pta2 = new float[2];
            float startAngle;
            float rad;

            // Equal y means the edge from pt1 to pt2 is horizontal, so the divider is vertical;
            // otherwise the divider is horizontal.
            if (pt1[1] == pt2[1]) {
                // true = horizontal, false = vertical
                startAngle = pt2[0] > pt1[0] ? 0.0f : 180.0f;

                rad = pt2[1] - ptO1[1];
                pta1[0] = pt2[0] + rad;
                pta1[1] = pt1[1];
                pta2[0] = pta1[0];
                pta2[1] = ptO1[1];
            } else {
                startAngle = pt2[1] > pt1[1] ? 90.0f : 270.0f;

                rad = ptO1[0] - pt2[0];
                pta1[0] = pt1[0];
                pta1[1] = pt2[1] + rad;
                pta2[0] = ptO1[0];
                pta2[1] = pta1[1];
            }

            // The radius is signed up to here so the divider lands on the right side; the arc
            // bounds need only its size.
            rad = Math.abs(rad);

            this.linePath.moveTo(pta1[0], pta1[1]);
            this.linePath.lineTo(pta2[0], pta2[1]);

            arcBounds.set(pta1[0] - rad, pta1[1] - rad, pta1[0] + rad, pta1[1] + rad);
            // forceMoveTo starts each arc as a new contour instead of joining it to the path's
            // last point with a line.
            arcPath.arcTo(arcBounds, startAngle, 90.0f, true);

            addArcs(nextArcCount, pta1, pta2, ptO2, pt1);
        }
    }

    /**
     * Used for the on-screen preview (overlay false, which records the canvas size) and for
     * drawing onto another canvas (overlay true). Fitting to a different canvas rescales the drag
     * offset; only a preview draw keeps the rescaled offsetX and offsetY.
     */
    public void drawSpiral(Canvas canvas, Boolean overlay) {
        float spiralSize;
        float linesSize;
        float shadowSize;

        Xfermode avoid = null;
        int alpha = 0xFF;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int overlayWidth = viewWidth;
        int overlayHeight = viewHeight;
        float shiftX = offsetX;
        float shiftY = offsetY;

        // Fitting applies only after a preview draw has recorded a size, and only when the canvas
        // is not that size with width and height swapped. A swapped canvas, or a draw before any
        // preview, uses the full canvas.
        if ((viewWidth != 0 && viewHeight != 0) && (viewWidth != height || viewHeight != width)) {
            if (viewWidth != width || viewHeight != height) {
                // Canvas size differs from the last preview size: fit the preview area into it
                float scaleFactor;
                // Fits the preview's aspect ratio inside the canvas. A 1080 by 1920 preview on a
                // 3000 by 4000 canvas is limited by height at a scale of about 2.08, which gives
                // about 2250 by 4000, and the drag offset grows by the same factor.
                if ((float) width / height > (float) viewWidth / viewHeight) {
                    scaleFactor = (float) height / viewHeight;
                    overlayWidth = (int) Math.floor(viewWidth * scaleFactor);
                    overlayHeight = height;
                } else {
                    scaleFactor = (float) width / viewWidth;
                    overlayWidth = width;
                    overlayHeight = (int) Math.floor(viewHeight * scaleFactor);
                }
                shiftX *= scaleFactor;
                shiftY *= scaleFactor;
            }
        } else {
            overlayWidth = width;
            overlayHeight = height;
        }

        if (overlay) {
            avoid = avoidXfermode;
            spiralSize = overlaySpiralSize;
            linesSize = overlayLinesSize;
            shadowSize = overlayShadowSize;
            alpha = 0x5C;
        } else {
            spiralSize = previewSpiralSize;
            linesSize = previewLinesSize;
            shadowSize = previewShadowSize;
            viewWidth = width;
            viewHeight = height;
            offsetX = shiftX;
            offsetY = shiftY;
        }

        // Widths are divided by the zoom because the canvas scale multiplies them back, so lines
        // look equally thick at any zoom: zoom 2 with size 4 strokes at 2, which shows as 4.
        shadowSize = shadowSize / zoomScale;

        // Golden ratio
        float spiralWidth = overlayWidth * 0.85f;
        float spiralHeight = overlayHeight * 0.65f;

        float goldenHeight = spiralWidth / 1.618f;
        if (goldenHeight > spiralHeight) {
            spiralWidth = spiralHeight * 1.618f;
        } else {
            spiralHeight = goldenHeight;
        }

        float left = (width - spiralWidth) / 2.0f;
        float right = left + spiralWidth;
        float top = (height - spiralHeight) / 2.0f;
        float bottom = top + spiralHeight;

        // Outer spiral loop
        float[] pt1 = new float[]{right, bottom};
        float[] pt2 = new float[]{left, bottom};
        float[] ptO1 = new float[]{left, top};
        float[] ptO2 = new float[]{right, top};

        float centerX = (float) (width / 2);
        float centerY = (float) (height / 2);

        // Begin new spiral drawing
        linePath.reset();
        arcPath.reset();

        // The transforms act on the drawing in reverse order: rotate about the centre, then scale
        // and mirror, then shift. The rotation is multiplied by flipFactor because mirroring
        // reverses its direction on screen, so the spiral still turns with the fingers.
        canvas.save();
        canvas.translate(shiftX, shiftY);
        canvas.scale(flipFactor * zoomScale, zoomScale, centerX, centerY);
        canvas.rotate((totalRotation + pendingRotation) * flipFactor, centerX, centerY);

        int arcCount = getArcCount();
        linePath.moveTo(pt1[0], pt1[1]);
        linePath.lineTo(pt2[0], pt2[1]);
        linePath.lineTo(ptO1[0], ptO1[1]);
        linePath.lineTo(ptO2[0], ptO2[1]);
        linePath.lineTo(pt1[0], pt1[1]);
        addArcs(arcCount, pt1, pt2, ptO1, ptO2);

        spiralPaint.setAlpha(alpha);
        spiralPaint.setXfermode(avoid);
        spiralPaint.setStrokeWidth(spiralSize / zoomScale);
        spiralPaint.setShadowLayer(shadowSize, 0.0f, 0.0f, 0xBF000000);

        linesPaint.setAlpha(alpha);
        linesPaint.setXfermode(avoid);
        linesPaint.setStrokeWidth(linesSize / zoomScale);
        linesPaint.setShadowLayer(shadowSize, 0.0f, 0.0f, 0xBF000000);

        canvas.drawPath(arcPath, spiralPaint);
        canvas.drawPath(linePath, linesPaint);

        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSpiral(canvas, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the progress overlay is shown, touches are consumed without moving the spiral.
        if (progressLayout.getVisibility() == VISIBLE) {
            return true;
        }

        // Both detectors see every event before the manual drag and rotation handling; the scale
        // detector's state decides below whether a move drags.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                lastTouchX = x;
                lastTouchY = y;
                // Save the ID of this pointer:
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position:
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                // During a pinch, movement is not applied as a drag, but the last position is
                // still updated so the spiral does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;
                    // Keep on track:
                    offsetX += dx;
                    offsetY += dy;
                    // Call onDraw():
                    invalidate();
                }
                // Save gesture position:
                lastTouchX = x;
                lastTouchY = y;

                // Calculate rotation gesture
                if (activePointerId != -1 && secondPointerId != -1) {
                    final float x1n = ev.getX(ev.findPointerIndex(activePointerId));
                    final float y1n = ev.getY(ev.findPointerIndex(activePointerId));
                    final float x2 = ev.getX(ev.findPointerIndex(secondPointerId));
                    final float y2 = ev.getY(ev.findPointerIndex(secondPointerId));

                    // Rotate spiral
                    pendingRotation = angleBetween(pointer2X, pointer2Y, pointer1X, pointer1Y, x2, y2, x1n, y1n) * -1.0f;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                // A second finger lifts as ACTION_POINTER_UP before this event, and that case has
                // already added its rotation to totalRotation.
                activePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                secondPointerId = -1;
                totalRotation += pendingRotation;
                pendingRotation = 0.0f;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Extract the index of the pointer that left the touch sensor:
                final int pointerIndex = (ev.getAction()
                        & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Reset second pointer as the one of a first finger was up.
                secondPointerId = -1;
                totalRotation += pendingRotation;
                pendingRotation = 0.0f;

                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly:
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                secondPointerId = ev.getPointerId(ev.getActionIndex());
                // Save second finger start position:
                pointer1X = ev.getX(ev.findPointerIndex(activePointerId));
                pointer1Y = ev.getY(ev.findPointerIndex(activePointerId));
                pointer2X = ev.getX(ev.findPointerIndex(secondPointerId));
                pointer2Y = ev.getY(ev.findPointerIndex(secondPointerId));
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the zoom by each pinch step and clamps it to 0.4 to 2.5: 2.0 times 1.5
            // gives 3.0, which is clamped to 2.5.
            zoomScale *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            zoomScale = Math.max(0.4f, Math.min(zoomScale, 2.5f));
            invalidate();
            return true;
        }
    }

    private class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Each long press toggles between mirrored and unmirrored drawing.
            flipFactor = -flipFactor;
            invalidate();
        }
    }

}
