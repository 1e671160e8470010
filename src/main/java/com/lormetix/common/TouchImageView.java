/*
 * Image view that draws its picture through a matrix. Each new picture or size change fits the
 * picture centred. A two-finger pinch scales it around the focus between the fit and maxZoom, and
 * a one-finger drag pans it while zoomed in. The matrix, the zoom factor and the last touch point
 * are shared by the touch handler and the scale listener. After every change keepInside pulls the
 * picture back so it covers the view or stays centred.
 */
package com.lormetix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its picture and lets the user zoom it with two fingers (up to the
 * maximum zoom) and drag the zoomed picture.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer for reading the matrix entries in keepInside, reused on every event.
     */
    private final float[] values = new float[9];
    /**
     * Previous touch point; each move translates by the difference from it.
     */
    private final PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    /**
     * Zoom relative to the fitted size, where 1 is the fit; onScale keeps it within minZoom and
     * maxZoom.
     */
    private float zoom = 1f;
    /**
     * True between a down and an up or cancel; only then does a move pan.
     */
    private boolean dragging;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        resetZoom();
    }

    public void setMaxZoom(float maxZoom) {
        // The limit is never below minZoom, so the range is never empty. A current zoom above the
        // new limit snaps back to the fit.
        this.maxZoom = Math.max(maxZoom, minZoom);
        if (zoom > this.maxZoom) {
            resetZoom();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each new picture starts fitted, because the old matrix was sized for the previous one.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so any resize refits the picture and drops the zoom.
        resetZoom();
    }

    /**
     * Fits the picture into the view, centred, at zoom 1.
     */
    private void resetZoom() {
        // The super constructor may set a picture before this view's fields exist.
        if (scaleDetector == null) return;
        zoom = 1f;
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a picture or a measured size, the matrix stays identity.
        matrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            // The smaller ratio fits the whole picture. A 2000x2000 image in a 1000x500 view gets
            // 0.25, shows at 500x500 and is shifted 250 right and 0 down to centre it.
            float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        }
        setImageMatrix(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed first so that isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        PointF current = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(current);
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed in and not pinching. last is updated either way, so a drag
                // after a pinch starts from the current point.
                if (dragging && !scaleDetector.isInProgress() && zoom > 1f) {
                    matrix.postTranslate(current.x - last.x, current.y - last.y);
                    keepInside();
                    setImageMatrix(matrix);
                }
                last.set(current);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Re-anchors the drag at the current position when another finger lands.
                last.set(current);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Keeps a picture larger than the view covering it, and a smaller one centred.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        matrix.getValues(values);
        // Scaling is always uniform, so MSCALE_X serves for both axes.
        float scale = values[Matrix.MSCALE_X];
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        float dx = correction(x, width, getWidth());
        float dy = correction(y, height, getHeight());
        if (dx != 0 || dy != 0) matrix.postTranslate(dx, dy);
    }

    private static float correction(float position, float content, float view) {
        if (content <= view) {
            // Content that fits is centred: 500 wide in a 1000 view at x 100 moves by 150 to sit
            // at 250.
            return (view - content) / 2f - position;
        }
        // Larger content may not leave a gap. At 1500 wide and x 100 it moves by -100; at x -700
        // its right edge is at 800, so it moves by 200.
        if (position > 0) return -position;
        if (position + content < view) return view - (position + content);
        return 0;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            float target = zoom * factor;
            if (target > maxZoom) {
                // The factor is cut so that zoom lands on the limit. At zoom 2.8, a factor of 1.2
                // would reach 3.36, so with maxZoom 3 it becomes 3 / 2.8.
                factor = maxZoom / zoom;
            } else if (target < minZoom) {
                factor = minZoom / zoom;
            }
            zoom *= factor;
            // Scaling about the gesture focus keeps the point between the fingers in place before
            // keepInside corrects the edges.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInside();
            setImageMatrix(matrix);
            return true;
        }
    }
}
