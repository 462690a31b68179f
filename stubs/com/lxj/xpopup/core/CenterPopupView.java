// Stand-in for XPopup's CenterPopupView (com.lxj:xpopup, not served): a popup in the middle of the screen,
// 80% of its width, holding the layout of getImplLayoutId().
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) { super(context); }

    @Override
    protected Dialog createDialog() {
        Dialog d = super.createDialog();
        d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.8f), -2);
        return d;
    }
}
