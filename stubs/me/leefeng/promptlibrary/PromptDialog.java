// Stand-in for promptlibrary's PromptDialog (me.leefeng:promptlibrary, not served): showAlertSheet is a dialog at
// the bottom of the screen with the title, buttons[1..] and then the first button as the cancel row; a tap
// dismisses it and calls that button's listener.
package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog {
    private final Activity activity;

    public PromptDialog(Activity activity) { this.activity = activity; }

    public void showAlertSheet(String title, boolean cancelable, PromptButton... buttons) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (!TextUtils.isEmpty(title)) row(list, title, Color.GRAY).setTextSize(13);
        for (int i = 1; i <= buttons.length; i++) {
            final PromptButton b = buttons[i % buttons.length];
            row(list, b.text, b.textColor).setOnClickListener(v -> {
                dialog.dismiss();
                if (b.listener != null) b.listener.onClick(b);
            });
        }
        dialog.setContentView(list);
        dialog.setCancelable(cancelable);
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(0));
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(-1, -2);
        dialog.show();
    }

    private TextView row(LinearLayout list, String text, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(17);
        tv.setGravity(Gravity.CENTER);
        int p = (int) (14 * activity.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        list.addView(tv);
        return tv;
    }
}
