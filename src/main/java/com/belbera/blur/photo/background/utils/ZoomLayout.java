/*
 * Frame layout that, while its flag is on, takes every touch from its children. It turns pinches
 * into scale and one-finger drags into translation. Both gestures share the scale and translation
 * fields, and applyTransform copies them onto each child's view properties, which move the drawing
 * without changing layout.
 */
package com.belbera.blur.photo.background.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * @description : with its touch listener enabled, a pinch zooms its child (not below 1x) and a
 * one-finger drag pans it; disabled, touches go to the child
 */
public class ZoomLayout extends FrameLayout {

    private boolean touchListenerEnabled;
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float translationX;
    private float translationY;
    private float lastX;
    private float lastY;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Each pinch step multiplies the scale, which never drops below 1. For
                        // example, 1.5 times 0.8 gives 1.2, but 1.0 times 0.8 stays at 1.
                        scale = Math.max(1f, scale * detector.getScaleFactor());
                        applyTransform();
                        return true;
                    }
                });
    }

    public void setTouchListenerEnabled(boolean enabled) {
        touchListenerEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting from ACTION_DOWN onward means the children, such as a drawing view, get
        // none of the gesture.
        return touchListenerEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchListenerEnabled) {
            return false;
        }
        // The detector sees the event first, so isInProgress below already reflects it.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Two fingers or a running pinch move nothing. The last position is still updated,
                // so the next one-finger drag does not jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    translationX += event.getX() - lastX;
                    translationY += event.getY() - lastY;
                    applyTransform();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        return true;
    }

    private void applyTransform() {
        // The translation is applied unscaled, in the parent's pixels.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(translationX);
            child.setTranslationY(translationY);
        }
    }
}
