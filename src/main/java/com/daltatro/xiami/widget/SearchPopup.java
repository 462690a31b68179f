/*
 * XPopup popup built on CenterPopupView with a title, a description and three buttons (confirm,
 * trans, cancel), each with a label and handler supplied through the constructor. The layout comes
 * from getImplLayoutId. onCreate binds the texts and wires each button the same way: run its
 * optional handler on the main thread, then dismiss. A null handler just makes that button close
 * the popup.
 */
package com.daltatro.xiami.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.CenterPopupView;
import com.daltatro.xiami.R;

public class SearchPopup extends CenterPopupView {

    private String titleStr;
    private String contentStr;
    private String confirmStr;
    private String transStr;
    private String cancalStr;

    /**
     * Handlers are View.OnClickListener instances, called with the tapped button as their
     * argument.
     */
    private OnClickListener confirmClick;
    private OnClickListener transClick;
    private OnClickListener cancelClick;


    @SuppressLint("NewApi")
    public SearchPopup(@NonNull Context context, String titleStr, String contentStr, String confirmStr,String transStr, String cancalStr, OnClickListener confirmClick, OnClickListener transClick,OnClickListener cancelClick) {

        super(context);
        this.titleStr = titleStr;
        this.contentStr = contentStr;
        this.confirmStr = confirmStr;
        this.transStr = transStr;
        this.cancalStr = cancalStr;
        this.confirmClick = confirmClick;
        this.transClick = transClick;
        this.cancelClick = cancelClick;

    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.view_search_guide;
    }

    /**
     * True when the calling thread is the one that owns the main Looper; used to choose between
     * calling a handler directly and posting it.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    protected void onCreate() {
        // The views looked up below belong to the layout named by getImplLayoutId.
        super.onCreate();

        ((TextView) findViewById(R.id.title)).setText(titleStr);
        ((TextView) findViewById(R.id.desc)).setText(contentStr);

        TextView confirm = (TextView) findViewById(R.id.confirmBtn);
        confirm.setText(confirmStr);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClick!=null){
                    // Click callbacks normally arrive on the main thread, so the direct call is
                    // the usual path. Off the main thread, the handler is posted to the main
                    // Looper, and in that case dismiss() below runs before the handler does.
                    if (!isMainThread()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                confirmClick.onClick(v);
                            }
                        });
                    }else {
                        confirmClick.onClick(v);
                    }
                }
                // Dismissal happens whether or not a handler was set, so this button always closes
                // the popup.
                dismiss();
            }
        });

        TextView trans = (TextView) findViewById(R.id.transBtn);
        trans.setText(transStr);
        trans.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transClick!=null){
                    if (!isMainThread()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                transClick.onClick(v);
                            }
                        });
                    }else {
                        transClick.onClick(v);
                    }
                }
                // Same order as confirm: the handler is called or queued first, then the popup is
                // dismissed.
                dismiss();
            }
        });

        TextView cancel = (TextView) findViewById(R.id.cancelBtn);
        cancel.setText(cancalStr);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClick!=null){
                    if (!isMainThread()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                cancelClick.onClick(v);
                            }
                        });
                    }else {
                        cancelClick.onClick(v);
                    }
                }
                // Same order as the other buttons: the cancel handler is called or queued first,
                // then the popup is dismissed.
                dismiss();
            }
        });

    }
}
