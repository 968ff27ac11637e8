/*
 * Cuts each loaded bitmap to a circle before AQuery's BitmapAjaxCallback shows it. callback
 * intercepts the result, and round takes the centred square of side min(width, height) and paints
 * it as a filled circle onto a new transparent ARGB bitmap. A null bitmap passes through
 * unchanged, so the superclass handles the failure.
 */
package com.obtavo.myata.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

/**
 * Shows the loaded bitmap as a circle: the centre square of the picture, cut round. Without a
 * bitmap, AQuery's fallback shows as usual.
 */
public class RoundBitmapAjaxCallback extends BitmapAjaxCallback {

    @Override
    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
        super.callback(url, iv, bm == null ? null : round(bm), status);
    }

    private static Bitmap round(Bitmap bm) {
        int size = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the square's corner lands on the canvas origin. For a 400x300
        // picture, size is 300 and the shift is (-50, 0), which drops 50 pixels at each side.
        matrix.setTranslate(-(bm.getWidth() - size) / 2f, -(bm.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float r = size / 2f;
        new Canvas(result).drawCircle(r, r, r, paint);
        return result;
    }
}
