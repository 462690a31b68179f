// Stand-in for NewbieGuide's Controller (com.github.huburt-Hu:NewbieGuide, not served): shows the pages one by one
// over the activity's window, once per label (kept in SharedPreferences "NewbieGuide"); a tap goes to the next page.
package com.app.hubert.guide.core;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;

public class Controller {
    private final Builder builder;
    private FrameLayout current;

    Controller(Builder builder) { this.builder = builder; }

    public void show() {
        SharedPreferences sp = builder.activity.getSharedPreferences("NewbieGuide", 0);
        int count = sp.getInt(builder.label, 0);
        // A label's guide shows at most once in this stub, a fixed count, whereas the library's
        // Builder can raise that count with setShowCounts or lift it with alwaysShow.
        if (count >= 1) return;
        sp.edit().putInt(builder.label, count + 1).apply();
        showPage(0);
    }

    public void showPage(final int position) {
        remove();
        if (position >= builder.guidePages.size()) return;
        final GuidePage page = builder.guidePages.get(position);
        current = new FrameLayout(builder.activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                int[] me = new int[2], at = new int[2];
                getLocationOnScreen(me);
                canvas.save();
                for (View v : page.highLights) {
                    v.getLocationOnScreen(at);
                    canvas.clipOutRect(new Rect(at[0] - me[0], at[1] - me[1], at[0] - me[0] + v.getWidth(), at[1] - me[1] + v.getHeight()));
                }
                canvas.drawColor(0xb2000000);
                canvas.restore();
            }
        };
        current.setWillNotDraw(false);
        View.OnClickListener next = v -> showPage(position + 1);
        current.setOnClickListener(next);
        View view = LayoutInflater.from(builder.activity).inflate(page.layoutResId, current, false);
        current.addView(view);
        for (int id : page.clickToDismissIds) view.findViewById(id).setOnClickListener(next);
        if (page.onLayoutInflatedListener != null) page.onLayoutInflatedListener.onLayoutInflated(view, this);
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(current, -1, -1);
    }

    public void remove() {
        if (current != null) ((ViewGroup) current.getParent()).removeView(current);
        current = null;
    }
}
