/*
 * Draws the sharp image centred in the view and, over it, a list of recorded strokes that each
 * show either the blurred copy or the sharp image along their path. In eraser mode a touch down
 * adds a stroke and each move extends the newest one; undo pops the newest and setBitmap clears
 * them all. Strokes keep coordinates relative to the image's top-left corner, and onDraw
 * translates the canvas by that same offset, so each stroke's shader lines up with the pixels
 * beneath it.
 */
package com.belbera.blur.photo.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * @description : shows the image centred; in eraser mode each stroke paints the blurred copy, or
 * the original back in restoreMode, along the finger's path
 */
public class BlurDrawView extends View {

    /**
     * On: the next strokes paint the original image back instead of the blurred copy.
     */
    public boolean restoreMode = false;

    /**
     * Null until setBitmap. onDraw and onTouchEvent return early while it is null, which also
     * keeps imageLeft and imageTop from reading a null bitmap.
     */
    private Bitmap bitmap;
    private Bitmap blurBitmap;
    private float brushSize;
    private boolean eraserMode;
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Width and restore are fixed when the stroke starts, so a later change to the brush size or
     * restoreMode only affects new strokes.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;
        final boolean restore;

        Stroke(float width, boolean restore) {
            this.width = width;
            this.restore = restore;
        }
    }

    public BlurDrawView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * @description : starts over from this image, with no strokes
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The old strokes are in the old image's coordinates, so they are dropped.
        strokes.clear();
        invalidate();
    }

    /**
     * @description : replaces the blurred copy; painted areas show the new one
     */
    public void setBlurBitmap(Bitmap blurBitmap) {
        // Strokes are kept, because the non-restore ones look up blurBitmap again on every draw.
        this.blurBitmap = blurBitmap;
        invalidate();
    }

    public void setBrushSize(float brushSize) {
        this.brushSize = brushSize;
    }

    public void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
    }

    /**
     * @description : removes the last stroke
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    private float imageLeft() {
        // Centring offset. For example, a 320x200 image in a 320x290 view sits at left 0 and top
        // 45. The offset is negative in any dimension where the image is larger than the view.
        return (getWidth() - bitmap.getWidth()) / 2f;
    }

    private float imageTop() {
        return (getHeight() - bitmap.getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(imageLeft(), imageTop());
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (Stroke stroke : strokes) {
            Bitmap source = stroke.restore ? bitmap : blurBitmap;
            if (source != null) {
                // The shader samples source in image coordinates, so the stroke shows exactly the
                // pixels of source that lie under it.
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                paint.setStrokeWidth(stroke.width);
                canvas.drawPath(stroke.path, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means the rest of this gesture is not sent to this view.
        if (!eraserMode || bitmap == null) {
            return false;
        }
        float x = event.getX() - imageLeft();
        float y = event.getY() - imageTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(brushSize, restoreMode);
                stroke.path.moveTo(x, y);
                // This zero-length segment makes a tap without moves still draw a round dot as
                // wide as the brush.
                stroke.path.lineTo(x, y);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).path.lineTo(x, y);
                }
                break;
        }
        invalidate();
        return true;
    }
}
