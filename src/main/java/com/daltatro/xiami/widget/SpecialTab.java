/*
 * Builds a bottom tab entirely in code: a centred vertical box holding a 24dp icon and a 12sp
 * title, and then a badge view added after the box. The checked flag and the two drawable and
 * colour pairs live in fields, and refresh redraws the icon and the title colour from them. That
 * is why each setter that changes one of them ends by calling refresh. The badge has two shapes, a
 * count pill and an empty dot, and whichever of setMessageNumber or setHasMessage ran last decides
 * the shape.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

/**
 * A bottom tab of the main screen: an icon over a title, with a red badge at the top right that
 * shows a message count or a dot.
 */
public class SpecialTab extends BaseTabItem {

    private final ImageView icon;
    private final TextView title;
    private final TextView badge;
    private Drawable defaultDrawable;
    private Drawable checkedDrawable;
    private int defaultColor = 0xFF999999;
    private int checkedColor = 0xFF333333;
    private boolean checked;

    public SpecialTab(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        box.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        title = new TextView(context);
        title.setTextSize(12);
        box.addView(title);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badge = new TextView(context);
        badge.setTextSize(10);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFF3B30);
        bg.setCornerRadius(dp(8));
        badge.setBackground(bg);
        badge.setVisibility(View.GONE);
        // The badge is centred horizontally and then moved 22dp right and 2dp down, so it sits
        // beside the upper right of the 24dp icon rather than over its middle.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        lp.leftMargin = dp(22);
        lp.topMargin = dp(2);
        addView(badge, lp);
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation: at density 2.0, dp(24)
     * gives 48 and dp(8.3) gives 16.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Both drawables are loaded before refresh runs, so the icon shown at once matches the current
     * checked state.
     */
    public void initialize(@DrawableRes int drawableRes, @DrawableRes int checkedDrawableRes, String title) {
        defaultDrawable = ContextCompat.getDrawable(getContext(), drawableRes);
        checkedDrawable = ContextCompat.getDrawable(getContext(), checkedDrawableRes);
        this.title.setText(title);
        refresh();
    }

    public void setTextDefaultColor(int color) {
        defaultColor = color;
        refresh();
    }

    public void setTextCheckedColor(int color) {
        checkedColor = color;
        refresh();
    }

    /**
     * A drawable not yet set is null here, which leaves the icon empty until initialize or a
     * setter supplies one.
     */
    private void refresh() {
        icon.setImageDrawable(checked ? checkedDrawable : defaultDrawable);
        title.setTextColor(checked ? checkedColor : defaultColor);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refresh();
    }

    @Override
    public void setMessageNumber(int number) {
        // Counts above 99 are capped in the text, so 150 shows "99+". Zero or a negative number
        // hides the badge, but its text is still set.
        badge.setText(number > 99 ? "99+" : String.valueOf(number));
        // The padding and the 16dp minimums restore the pill shape that setHasMessage shrinks
        // away.
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setMinWidth(dp(16));
        badge.setMinHeight(dp(16));
        badge.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHasMessage(boolean hasMessage) {
        // Empty text, no padding and 8dp minimums turn the same view into a small rounded dot.
        badge.setText("");
        badge.setPadding(0, 0, 0, 0);
        badge.setMinWidth(dp(8));
        badge.setMinHeight(dp(8));
        badge.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getTitle() {
        return title.getText().toString();
    }

    @Override
    public void setTitle(String title) {
        // Only the text changes here; no refresh is needed because the title colour depends on the
        // checked state alone.
        this.title.setText(title);
    }

    @Override
    public void setDefaultDrawable(Drawable drawable) {
        defaultDrawable = drawable;
        refresh();
    }

    @Override
    public void setSelectedDrawable(Drawable drawable) {
        checkedDrawable = drawable;
        refresh();
    }
}
