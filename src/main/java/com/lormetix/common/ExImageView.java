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
 * using extended scaling. Things that at least differs from original class:
 * <ol>
 * <li> When calculating image size is applying intrinsic (absolute) size
 * (i.e. image size in pixels).
 * <li> Supports scaling up of image (in original implementation not).
 * <li> Supports scaling down of image in {@link #setScaleType
 *  setScaleType(ScaleType.MATRIX)}.
 * </ol>
 * Method for calculating image size is similar to following bash command:
 * <p>
 * {@code convert SOURCE_IMAGE -resize 160x120 -background yellow -gravity center
 * -extent 160x120 TARGET_IMAGE}
 * <p>
 */
public class ExImageView extends AppCompatImageView {

    private int measuredWidth;
    private int measuredHeight;
    private Matrix imageMatrix;

    public ExImageView(Context context) {
        super(context);
        initMatrix(context);
    }

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMatrix(context);
    }

    public ExImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMatrix(context);
    }

    private void initMatrix(Context context) {
        imageMatrix = new Matrix();

        setImageMatrix(imageMatrix);
        // MATRIX scale type is required, otherwise the matrix set here and in applyMatrix is
        // ignored.
        setScaleType(ExImageView.ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        // The zero checks also keep the height formula and applyMatrix from dividing by zero.
        if (drawable == null || drawable.getIntrinsicWidth() == 0 ||
                drawable.getIntrinsicHeight() == 0)
        {
            setMeasuredDimension(0, 0);
        } else {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            measuredWidth = specSize;
            // The height spec and the width spec mode are not consulted; height follows width by
            // the image's aspect ratio, rounded down. For example 400x300 at width 160: 300 * 160
            // / 400 = 120.
            measuredHeight = (intrinsicHeight * specSize) / intrinsicWidth;

            setMeasuredDimension(measuredWidth, measuredHeight);
            applyMatrix();
       }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new drawable can have another intrinsic size, so the matrix is recomputed.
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
        if (imageMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();

        if (drawable != null && drawable.getIntrinsicWidth() != 0 &&
                drawable.getIntrinsicHeight() != 0)
        {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();

            float scaleX = (float) measuredWidth / intrinsicWidth;
            float scaleY = (float) measuredHeight / intrinsicHeight;
            // Since the height already follows the width's ratio, the two scales differ only by
            // rounding; for 400x300 at 160x120 both are 0.4 and dx = dy = 0.
            float scale = Math.min(scaleX, scaleY);

            float dy = measuredHeight - intrinsicHeight * scale;
            float dx = measuredWidth - intrinsicWidth * scale;
            dy /= 2.0f;
            dx /= 2.0f;

            // Scale first, then translate, so the offsets are in view pixels.
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(dx, dy);

            setImageMatrix(imageMatrix);
        }
    }
}
