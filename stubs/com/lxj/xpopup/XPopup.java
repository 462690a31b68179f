// Stand-in for XPopup (com.lxj:xpopup, not served): the built-in popups are android.app.AlertDialogs (or a plain
// Dialog for the image viewer) that call the listeners with what the user chose or typed.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.lxj.xpopup.util.SmartGlideImageLoader;

public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        private BasePopupView popup(final AlertDialog.Builder b) {
            return new BasePopupView(context) {
                @Override
                protected Dialog createDialog() { return b.create(); }
            };
        }

        public BasePopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelBtnText, CharSequence confirmBtnText,
                                       final OnConfirmListener confirmListener, final OnCancelListener cancelListener, boolean isHideCancel, int bindLayoutId) {
            AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(content)
                    .setPositiveButton(TextUtils.isEmpty(confirmBtnText) ? "确定" : confirmBtnText, (d, w) -> {
                        if (confirmListener != null) confirmListener.onConfirm();
                    });
            if (!isHideCancel) b.setNegativeButton(TextUtils.isEmpty(cancelBtnText) ? "取消" : cancelBtnText, (d, w) -> {
                if (cancelListener != null) cancelListener.onCancel();
            });
            // The inflated layout becomes an extra view under the title and message. In XPopup,
            // bindLayoutId replaces the confirm popup's own layout, and the popup finds its title,
            // content and buttons there by XPopup's ids.
            if (bindLayoutId != 0) b.setView(LayoutInflater.from(context).inflate(bindLayoutId, null));
            return popup(b);
        }

        public BasePopupView asInputConfirm(CharSequence title, CharSequence content, final OnInputConfirmListener inputConfirmListener) {
            final EditText input = new EditText(context);
            return popup(new AlertDialog.Builder(context).setTitle(title).setMessage(content).setView(input).setNegativeButton("取消", null)
                    .setPositiveButton("确定", (d, w) -> inputConfirmListener.onConfirm(input.getText().toString())));
        }

        public BasePopupView asCenterList(CharSequence title, final String[] data, final OnSelectListener selectListener) {
            return popup(new AlertDialog.Builder(context).setTitle(title).setItems(data, (d, w) -> selectListener.onSelect(w, data[w])));
        }

        /**
         * srcView is ignored in this stub, and the image opens full screen at once. XPopup's
         * viewer grows out of srcView and shrinks back into it on close.
         */
        public BasePopupView asImageViewer(ImageView srcView, final Object url, final SmartGlideImageLoader imageLoader) {
            return new BasePopupView(context) {
                @Override
                protected Dialog createDialog() {
                    ImageView iv = new ImageView(context);
                    iv.setBackgroundColor(Color.BLACK);
                    iv.setOnClickListener(v -> dismiss());
                    addView(iv);
                    imageLoader.loadImage(0, url, iv);
                    Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    d.setContentView(this);
                    return d;
                }
            };
        }

        public BasePopupView asCustom(BasePopupView popupView) { return popupView; }
    }
}
