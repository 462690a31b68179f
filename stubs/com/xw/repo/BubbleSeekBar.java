// Stand-in for BubbleSeekBar (com.xw.repo:bubbleseekbar, not served): an android.widget.SeekBar whose range comes
// from its BubbleConfigBuilder; custom section texts are drawn under the track.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.SeekBar;

/**
 * Here this is a plain SeekBar with no bubble, while the library's BubbleSeekBar is its own View
 * that draws the track, thumb and bubble.
 */
public class BubbleSeekBar extends SeekBar {
    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }

    int sectionCount;
    private SparseArray<String> sectionTexts;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF888888);
    }

    private int sections() { return sectionCount > 0 ? sectionCount : getMax() - getMin(); }

    public BubbleConfigBuilder getConfigBuilder() { return new BubbleConfigBuilder(this); }

    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        boolean had = sectionTexts != null;
        sectionTexts = customSectionTextArray.onCustomize(sections(), new SparseArray<>());
        if (!had) setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) (paint.getFontSpacing() * 1.5f));
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sectionTexts == null || sections() <= 0) return;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < sectionTexts.size(); i++)
            canvas.drawText(sectionTexts.valueAt(i), getPaddingLeft() + w * sectionTexts.keyAt(i) / sections(), getHeight() - paint.descent(), paint);
    }
}
