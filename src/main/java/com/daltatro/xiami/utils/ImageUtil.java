package com.daltatro.xiami.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

/**
 * Poster drawing: images laid over images, text drawn into images, scaling and round crops.
 */
public class ImageUtil {

    /**
     * A copy of src with mark drawn over it, its top left corner at (left, top).
     */
    public static Bitmap createWaterMaskImage(Bitmap src, Bitmap mark, float left, float top) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.drawBitmap(mark, left, top, null);
        return out;
    }

    /**
     * A copy of bitmap with text drawn in a box of the given width whose top left corner is at
     * (x, y): wrapped into lines, bold or not, centred in the box or from its left.
     */
    public static Bitmap drawTextToBitmap(Bitmap bitmap, String text, float x, float y, int size, int color,
                                          int width, boolean bold, boolean center) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setFakeBoldText(bold);
        StaticLayout layout = new StaticLayout(text, paint, width,
                center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        Canvas canvas = new Canvas(out);
        canvas.translate(x, y);
        layout.draw(canvas);
        return out;
    }

    /**
     * drawTextToBitmap with the text centred in its box.
     */
    public static Bitmap drawTextToBitmapCenter(Bitmap bitmap, String text, float x, float y, int size, int color,
                                                int width, boolean bold) {
        return drawTextToBitmap(bitmap, text, x, y, size, color, width, bold, true);
    }

    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The image a base64 text holds, or null when it holds none.
     */
    public static Bitmap stringtoBitmap(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The largest centred circle of the image, outside it transparent.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
        return out;
    }
}
