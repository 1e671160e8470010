// Stand-in for the image cropper view com.theartofdev.edmodo.cropper.CropImageView (not served):
// a small working replacement on ImageView. It shows the picture (fit to the view), draws
// rule-of-thirds guidelines and the crop window, rotates the picture in 90-degree steps and
// returns the cropped Bitmap: the crop window of the (rotated) picture, at first the whole picture.
// The user drags the window: a drag that starts near one of its corners moves that corner, one that
// starts inside it moves the whole window; the window stays on the picture. Touches map to picture
// pixels through the inverse of the image matrix. setCropRect also sets the window (in picture
// pixels; it turns with the picture). setImageUriAsync loads the picture at once (file: or
// content: Uri); a picture that cannot be read leaves the view empty, and getCroppedImage() then
// returns null.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    /** When the guidelines are drawn. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    private Bitmap bitmap;
    private Rect cropRect;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean autoZoomEnabled = true;
    private boolean touching;
    /** What the current drag moves: NONE, MOVE or the corner 0..3 (left-top, right-top, right-bottom, left-bottom). */
    private int dragging = NONE;
    private float[] dragFrom;
    private Rect dragStart;
    private static final int NONE = -1;
    private static final int MOVE = 4;
    private Uri imageUri;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.argb(170, 255, 255, 255));
        linePaint.setStrokeWidth(1f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(220, 255, 255, 255));
        borderPaint.setStrokeWidth(3f);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines == null ? Guidelines.OFF : guidelines;
        invalidate();
    }

    public void setAutoZoomEnabled(boolean enabled) {
        // The flag is only stored: this stub never zooms, unlike the library, which zooms in on
        // the crop window when it gets small and the flag is on.
        autoZoomEnabled = enabled;
    }

    /** Loads the picture (at once); one that cannot be read leaves the view empty. */
    public void setImageUriAsync(Uri uri) {
        // The Uri is decoded here on the calling thread at full size, unlike the library, which
        // decodes it on a background task, scales large pictures down and reports the end to a
        // listener.
        imageUri = uri;
        Bitmap loaded = null;
        if (uri != null) {
            try {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    loaded = BitmapFactory.decodeFile(uri.getPath());
                } else {
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    if (in != null) {
                        try {
                            loaded = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                loaded = null;
            }
        }
        setPicture(loaded);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        imageUri = null;
        setPicture(bm);
    }

    private void setPicture(Bitmap bm) {
        bitmap = bm;
        cropRect = null;
        super.setImageBitmap(bm);
    }

    /** Turns the picture (and the crop window) clockwise by degrees, a multiple of 90. */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        int steps = ((degrees / 90) % 4 + 4) % 4;
        if (steps == 0) {
            return;
        }
        for (int i = 0; i < steps; i++) {
            if (cropRect != null) {
                int h = bitmap.getHeight();
                cropRect = new Rect(h - cropRect.bottom, cropRect.left, h - cropRect.top, cropRect.right);
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Rect keep = cropRect;
        super.setImageBitmap(bitmap);
        cropRect = keep;
        invalidate();
    }

    /** Sets the crop window in picture pixels (clipped to the picture); null means the whole picture. */
    public void setCropRect(Rect rect) {
        if (rect == null || bitmap == null) {
            cropRect = null;
        } else {
            Rect r = new Rect(rect);
            if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.isEmpty()) {
                cropRect = null;
            } else {
                cropRect = r;
            }
        }
        invalidate();
    }

    /** The crop window in picture pixels: the whole picture when none was set; null without a picture. */
    public Rect getCropRect() {
        if (bitmap == null) {
            return null;
        }
        return cropRect != null ? new Rect(cropRect) : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** A new Bitmap of the crop window of the (rotated) picture, or null when there is no picture. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect r = getCropRect();
        if (r.width() == bitmap.getWidth() && r.height() == bitmap.getHeight()) {
            // a copy, as the caller may recycle what it gets while the view still shows the picture
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            return bitmap.copy(config, false);
        }
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            startDrag(event.getX(), event.getY());
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && dragging != NONE) {
            drag(toPicture(event.getX(), event.getY()));
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            dragging = NONE;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** The point in picture pixels under the view point x, y. */
    private float[] toPicture(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = {x - getPaddingLeft(), y - getPaddingTop()};
        inverse.mapPoints(point);
        return point;
    }

    /** Picks what a drag from the view point x, y moves: the nearest corner within reach, else the window. */
    private void startDrag(float x, float y) {
        // Only the four corners and the inside can be grabbed here, while the library also lets
        // each side of the window be dragged on its own.
        dragging = NONE;
        if (bitmap == null) {
            return;
        }
        dragStart = getCropRect();
        dragFrom = toPicture(x, y);
        float[] corners = {dragStart.left, dragStart.top, dragStart.right, dragStart.top,
                dragStart.right, dragStart.bottom, dragStart.left, dragStart.bottom};
        getImageMatrix().mapPoints(corners);
        float reach = 24 * getResources().getDisplayMetrics().density;
        float nearest = reach * reach;
        for (int i = 0; i < 4; i++) {
            float dx = corners[2 * i] + getPaddingLeft() - x;
            float dy = corners[2 * i + 1] + getPaddingTop() - y;
            if (dx * dx + dy * dy <= nearest) {
                nearest = dx * dx + dy * dy;
                dragging = i;
            }
        }
        if (dragging == NONE && dragStart.contains((int) dragFrom[0], (int) dragFrom[1])) {
            dragging = MOVE;
        }
    }

    /** Moves the window, or its dragged corner, by the drag so far; it stays on the picture and at least a pixel wide. */
    private void drag(float[] to) {
        int dx = Math.round(to[0] - dragFrom[0]);
        int dy = Math.round(to[1] - dragFrom[1]);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect r = new Rect(dragStart);
        if (dragging == MOVE) {
            r.offset(clamp(dx, -r.left, w - r.right), clamp(dy, -r.top, h - r.bottom));
        } else {
            if (dragging == 0 || dragging == 3) {
                // The window may shrink to a single pixel here, while the library keeps it at or
                // above a minimum size.
                r.left = clamp(r.left + dx, 0, r.right - 1);
            } else {
                r.right = clamp(r.right + dx, r.left + 1, w);
            }
            if (dragging == 0 || dragging == 1) {
                r.top = clamp(r.top + dy, 0, r.bottom - 1);
            } else {
                r.bottom = clamp(r.bottom + dy, r.top + 1, h);
            }
        }
        cropRect = r;
        invalidate();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Only the border and the guidelines are drawn, while the library also dims the picture
        // outside the window and draws corner handles.
        Rect r = getCropRect();
        RectF shown = new RectF(r);
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            float w = shown.width() / 3f;
            float h = shown.height() / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(shown.left + w * i, shown.top, shown.left + w * i, shown.bottom, linePaint);
                canvas.drawLine(shown.left, shown.top + h * i, shown.right, shown.top + h * i, linePaint);
            }
        }
    }
}
