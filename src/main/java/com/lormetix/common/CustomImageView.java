/*
 * Fits its drawable inside the view, keeping the aspect ratio and centring it, by driving an
 * explicit Matrix under MATRIX scale type. onMeasure resolves the view size from the measure specs
 * and the drawable's intrinsic size, and stores it in measuredWidth and measuredHeight.
 * applyMatrix turns those stored sizes into a scale and an offset. Each setImage override
 * reapplies the matrix using the last measured size, so a new image is refitted at once.
 */
package com.lormetix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Special version of {@link android.widget.ImageView ImageView} class that is
 * using extended scaling. For differences from original class see
 * {@link ExImageView ExImageView}.
 */
public class CustomImageView extends AppCompatImageView {

    /**
     * Size chosen by the last onMeasure; applyMatrix reads these instead of the view's current
     * size.
     */
    private int measuredWidth;
    private int measuredHeight;
    private Matrix imageMatrix;

    public CustomImageView(Context context) {
        super(context);
        initMatrix(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMatrix(context);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMatrix(context);
    }

    private void initMatrix(Context context) {
        imageMatrix = new Matrix();

        setImageMatrix(imageMatrix);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        // A missing or zero-sized drawable collapses the view to 0x0 and skips the matrix, which
        // also avoids dividing by zero later.
        if (drawable == null || drawable.getIntrinsicWidth() == 0 ||
            drawable.getIntrinsicHeight() == 0)
        {
            setMeasuredDimension(0, 0);
        } else {
            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();
            int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
            int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            measuredWidth = resolveDimension(wSpecMode, wSpecSize, dwidth);
            measuredHeight = resolveDimension(hSpecMode, hSpecSize, dheight);

            setMeasuredDimension(measuredWidth, measuredHeight);
            applyMatrix();
       }
    }

    /**
     * AT_MOST caps the drawable size at the limit, UNSPECIFIED takes the drawable size, and
     * EXACTLY or any other mode takes the spec size. Example: AT_MOST 300 with a 400-pixel
     * drawable gives 300.
     */
    private int resolveDimension(int specMode, int specSize, int desiredSize) {
        int result;

        switch (specMode){
        case MeasureSpec.AT_MOST:
            result = Math.min(desiredSize, specSize);
            break;
        case MeasureSpec.UNSPECIFIED:
            result = desiredSize;
            break;
        case MeasureSpec.EXACTLY: // Fall through
        default:
            result = specSize;
            break;
        }

        return result;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();

        // imageMatrix can be null when the superclass constructor sets an image before initMatrix
        // runs, so the matrix is only applied once it exists.
        if (imageMatrix != null && drawable != null && drawable.getIntrinsicWidth() != 0 &&
                drawable.getIntrinsicHeight() != 0)
        {
            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();

            float scaleX = (float) measuredWidth / dwidth;
            float scaleY = (float) measuredHeight / dheight;
            // The smaller factor makes the whole image fit. Example: view 200x100 and drawable
            // 400x100 give scaleX 0.5 and scaleY 1.0, so scale is 0.5. The scaled image is 200x50,
            // so dx is 0 and dy is (100-50)/2 = 25.
            float scale = Math.min(scaleX, scaleY);

            float dy = measuredHeight - dheight * scale;
            float dx = measuredWidth - dwidth * scale;
            dy /= 2.0f;
            dx /= 2.0f;

            // setScale replaces any earlier transform, and postTranslate then applies the centring
            // offset in view pixels after scaling.
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(dx, dy);

            setImageMatrix(imageMatrix);
        }
    }
}
