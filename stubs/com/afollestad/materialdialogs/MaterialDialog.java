// Stand-in for material-dialogs 0.9.x's MaterialDialog (com.afollestad.material-dialogs:core; it needs the old
// support libraries at run time): an android.app.AlertDialog with title, content, buttons and, when progress() was
// set, a horizontal ProgressBar; the colour setters colour those parts.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder builder;
    private final TextView content;
    private ProgressBar progressBar;

    private MaterialDialog(Builder b) {
        super(b.context);
        builder = b;
        Context c = b.context;
        int pad = (int) (24 * c.getResources().getDisplayMetrics().density);
        if (b.title != null) {
            TextView title = new TextView(c);
            title.setText(b.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setPadding(pad, pad, pad, 0);
            if (b.titleColor != 0) title.setTextColor(b.titleColor);
            setCustomTitle(title);
        }
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, 0);
        content = new TextView(c);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.setText(b.content);
        content.setVisibility(b.content == null ? View.GONE : View.VISIBLE);
        if (b.contentColor != 0) content.setTextColor(b.contentColor);
        if (b.linkColor != 0) content.setLinkTextColor(b.linkColor);
        body.addView(content);
        if (b.progressMax >= 0) {
            progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(b.indeterminate);
            progressBar.setMax(b.progressMax);
            if (b.widgetColor != 0) progressBar.setProgressTintList(ColorStateList.valueOf(b.widgetColor));
            body.addView(progressBar);
        }
        setView(body);
        if (b.positiveText != null) setButton(BUTTON_POSITIVE, b.positiveText, (d, w) -> {
            if (b.onPositive != null) b.onPositive.onClick(this, DialogAction.POSITIVE);
        });
        if (b.negativeText != null) setButton(BUTTON_NEGATIVE, b.negativeText, (d, w) -> {
            if (b.onNegative != null) b.onNegative.onClick(this, DialogAction.NEGATIVE);
        });
    }

    public final void setProgress(int progress) { progressBar.setProgress(progress); }

    public final void setContent(CharSequence newContent) {
        content.setText(newContent);
        content.setVisibility(newContent == null ? View.GONE : View.VISIBLE);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private SingleButtonCallback onPositive, onNegative;
        private int titleColor, contentColor, positiveColor, negativeColor, widgetColor, linkColor, progressMax = -1;
        private boolean indeterminate;

        public Builder(Context context) { this.context = context; }

        public Builder title(CharSequence title) { this.title = title; return this; }
        public Builder content(CharSequence content) { this.content = content; return this; }
        public Builder positiveText(CharSequence text) { positiveText = text; return this; }
        public Builder negativeText(CharSequence text) { negativeText = text; return this; }
        public Builder onPositive(SingleButtonCallback callback) { onPositive = callback; return this; }
        public Builder onNegative(SingleButtonCallback callback) { onNegative = callback; return this; }
        public Builder titleColorRes(int colorRes) { titleColor = context.getColor(colorRes); return this; }
        public Builder contentColorRes(int colorRes) { contentColor = context.getColor(colorRes); return this; }
        public Builder positiveColorRes(int colorRes) { positiveColor = context.getColor(colorRes); return this; }
        public Builder negativeColorRes(int colorRes) { negativeColor = context.getColor(colorRes); return this; }
        public Builder widgetColorRes(int colorRes) { widgetColor = context.getColor(colorRes); return this; }
        public Builder linkColorRes(int colorRes) { linkColor = context.getColor(colorRes); return this; }

        /**
         * In this stub showMinMax is ignored and an indeterminate bar stays horizontal. In
         * material-dialogs, showMinMax adds a progress count and percentage label by the bar, and
         * indeterminate progress is drawn as a circular spinner unless the horizontal style is
         * chosen.
         */
        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.indeterminate = indeterminate;
            progressMax = max;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog d = new MaterialDialog(this);
            d.show();
            if (positiveColor != 0 && positiveText != null) d.getButton(BUTTON_POSITIVE).setTextColor(positiveColor);
            if (negativeColor != 0 && negativeText != null) d.getButton(BUTTON_NEGATIVE).setTextColor(negativeColor);
            return d;
        }
    }
}
