/*
 * An image span that draws its drawable vertically centered on the line's text rather than on the
 * baseline.
 */
package com.daltatro.xiami.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class CenterAlignImageSpan extends ImageSpan {
    public CenterAlignImageSpan(Drawable b) {
        super(b);
    }

    public CenterAlignImageSpan(Bitmap b) {
        super(b);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {

        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Centers the drawable's bounds on the midpoint between ascent and descent, using integer
        // division. For example, with baseline y=100, ascent -40, descent 10 and a bounds bottom
        // of 30: (200+10-40)/2 - 15 = 70, so the image covers 70 to 100 around the text's center
        // at 85.
        int transY = (y + y + fm.descent + fm.ascent)/2 - drawable.getBounds().bottom/2;

        // Save and restore undo the translation so later drawing on the same canvas is not
        // shifted.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
