/*
 * Draws a bitmap through a clamping BitmapShader as a filled circle centred in the bounds. A white
 * stroked ring of the given width is drawn on top when the width is above 0. Every draw recomputes
 * the shader matrix from the current bounds, so the image follows any change of size. The
 * intrinsic size is the size of the bitmap.
 */
package io.flutter.plugins.firebaseadmob.customView;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The bitmap cropped to a circle that fills the bounds, inside a white ring of the given width.
 */
public class CircleDrawable extends Drawable {
    private final Bitmap bitmap;
    private final float ringWidth;
    private final BitmapShader shader;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleDrawable(Bitmap bitmap, Float ringWidth) {
        this.bitmap = bitmap;
        // Unboxed, so a null ringWidth throws here.
        this.ringWidth = ringWidth;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // Scales the shorter side of the bitmap to the circle's diameter; for example, bounds of
        // 200×100 give radius 50, and a 400×300 bitmap gets a scale of 100/300, becoming about
        // 133×100.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap on the bounds, so the circle crops equal amounts from both
        // ends of the longer side.
        matrix.postTranslate(bounds.exactCenterX() - bitmap.getWidth() * scale / 2,
                bounds.exactCenterY() - bitmap.getHeight() * scale / 2);
        shader.setLocalMatrix(matrix);
        // The image stops ringWidth inside the edge, which leaves the outer band for the ring.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - ringWidth, paint);
        if (ringWidth > 0) {
            // A stroke is centred on its path, so a radius of radius − ringWidth/2 makes the ring
            // cover exactly the band from radius − ringWidth to radius.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - ringWidth / 2, ringPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the image is filtered; the ring stays white.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Outside the circle nothing is drawn, so the drawable always has transparent areas.
        return PixelFormat.TRANSLUCENT;
    }
}
