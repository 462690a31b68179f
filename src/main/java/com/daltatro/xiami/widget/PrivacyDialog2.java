/*
 * Shows a privacy dialog with a title, a body of styled text that may hold clickable spans, and
 * two buttons. The constructor only stores the texts. Views are inflated and filled in onCreate,
 * which the Dialog framework calls when the dialog is first shown. Button taps are forwarded to an
 * optional ClickInterface and do not close the dialog, so the caller's doCancel/doCofirm must
 * dismiss it.
 */
package com.daltatro.xiami.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.daltatro.xiami.R;

public class PrivacyDialog2 extends Dialog {

    private Button btnYes;
    private TextView btnNo;
    private TextView tvTltle;
    private TextView tvContent;
    Context context;

    //将外部设置传入的参数保存到本地变量中
    String title;
    SpannableStringBuilder content;
    String confirmBtnText;
    SpannableStringBuilder cancelBtnText;

    /**
     * Optional; it is read at tap time, so setClickListener only needs to be called before a
     * button is pressed.
     */
    private ClickInterface clickInterface;


    public PrivacyDialog2(Context context, String title, SpannableStringBuilder content , String confirmBtnText, SpannableStringBuilder cancelBtnText) {
        super(context, R.style.MyDialog);
        this.context = context;

        this.title = title;
        this.content = content;
        this.confirmBtnText = confirmBtnText;
        this.cancelBtnText = cancelBtnText;

    }


    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null);
        setContentView(view);

        btnNo = view.findViewById(R.id.privacy_no);
        tvTltle = view.findViewById(R.id.privacy_title);
        tvContent = view.findViewById(R.id.privacy_content);
        btnYes = view.findViewById(R.id.privacy_yes);

        tvTltle.setText(title);
        // title is dereferenced here, so it must not be null; only this one exact title gets the
        // #f83600 color.
        if (title.equals("淘宝天猫拼多多京东官方合作伙伴")){
            tvTltle.setTextColor(Color.parseColor("#f83600"));
        }
        // LinkMovementMethod lets ClickableSpan entries in the content respond to taps instead of
        // only being drawn.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(content);
        btnYes.setText(confirmBtnText);
        btnNo.setText(cancelBtnText);

        btnNo.setOnClickListener(new ClickListener());
        btnYes.setOnClickListener(new ClickListener());
        Window dialogWindow = getWindow();

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        //设置宽度为屏幕的0.8
        p.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
        dialogWindow.setAttributes(p);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }


    public void setClickListener(ClickInterface clickInterface){
        this.clickInterface = clickInterface;
    }


    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dispatches by view id; with no interface set, a tap does nothing, not even dismiss
            // the dialog.
            switch (v.getId()) {
                case R.id.privacy_no:
                    if(clickInterface != null){
                        clickInterface.doCancel();
                    }
                    break;

                case R.id.privacy_yes:
                    if(clickInterface != null){
                        clickInterface.doCofirm();
                    }
                    break;

            }
        }

    }


    /**
     * 定义按钮点击事件接口
     */
    public interface ClickInterface{
        void doCancel();
        void doCofirm();
    }
}
