/*
 * Image view that, when it has a drawable, takes the offered width and a height matching the
 * drawable's proportions.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView extends AppCompatImageView {
    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        Drawable d = getDrawable();

        if(d!=null){
            // height follows the drawable's aspect ratio, rounded up
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // heightMeasureSpec is ignored here. For example, width 300 with a 400x200 drawable
            // gives ceil(300 * 200 / 400) = 150.
            int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        }else{
            // With no drawable, normal ImageView measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
