/*
 * Shows a centered popup with a title, a description and confirm and cancel buttons, where confirm
 * can pay out a coin reward through a rewarded video ad. When a positive coin amount is set,
 * confirm plays the ad if it is loaded. When the ad reports a reward, a cloud function credits the
 * coins to the current user and the result is shown as a toast. With no coin amount, confirm just
 * forwards the click and closes. Every call to a caller-supplied listener runs on the main thread
 * and is posted through a main-looper Handler when the current thread is another one.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdPopup extends CenterPopupView {

    private String titleStr;
    private String contentStr;
    private boolean btnAni;
    /**
     * Null or empty hides the cancel button in onCreate, so its listener is then never reached.
     */
    private String cancalStr;
    private String confirmStr;
    /**
     * Unboxed directly in onCreate, so callers must pass a non-null value; true switches the
     * description to start alignment with extra line spacing.
     */
    private Boolean descAlignLeft;
    private View.OnClickListener confirmClick;
    private View.OnClickListener cancelClick;
    /**
     * Zero or less makes confirm a plain button with no ad. A positive value is sent as the string
     * "score" to the cloud function and shown in the reward toast.
     */
    private int adCoinNum;
    /**
     * Sent as the "title" parameter of the cloud call that records the reward.
     */
    private String coindDescStr;

    public AdPopup(@NonNull Context context, String title, String content,
                   String confirm, String cancal, int addCoin, String coinDesc,  boolean btnAnima, Boolean descLeft,
                   View.OnClickListener confirmClick, View.OnClickListener cancelClick) {
        super(context);
        this.titleStr    = title;
        this.contentStr    = content;
        this.confirmStr = confirm;
        this.cancalStr  = cancal;
        this.confirmClick  = confirmClick;
        this.cancelClick  = cancelClick;
        this.adCoinNum = addCoin;
        this.coindDescStr = coinDesc;
        this.btnAni = btnAnima;
        this.descAlignLeft = descLeft;
    }

    /**
     * Compares the main looper's thread with the current thread to decide whether a listener can
     * be called directly or must be posted.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.view_ad;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        ((TextView) findViewById(R.id.title)).setText(titleStr);
        TextView desc = (TextView)findViewById(R.id.desc);
        if (descAlignLeft) {
            // Adds 10 pixels between lines and keeps the line-height multiplier at 1, for longer
            // left-aligned text.
            desc.setLineSpacing(10, 1);
            desc.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
        desc.setText(contentStr);
        TextView confirm_btn = (TextView)findViewById(R.id.confirmBtn);
        confirm_btn.setText(confirmStr);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (adCoinNum > 0) {
                    // The ad is shown only if the ad SDK reports it already loaded for this
                    // placement. Otherwise the user gets a retry prompt instead of a blocking
                    // load.
                    if (ATRewardVideoAutoAd.isAdReady("YOUR_PLACEMENT_ID")) {
                        ATRewardVideoAutoAd.show(getActivity(), "YOUR_PLACEMENT_ID", new ATRewardVideoAutoEventListener() {
                            //start
                            @Override
                            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                            }
                            //end
                            @Override
                            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                            }
                            //click
                            @Override
                            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                            }

                            @Override
                            public void onReward(ATAdInfo atAdInfo) {
                                // Assumes a logged-in user, since the object id is read without a
                                // null check. The progress HUD shown here is hidden again in done,
                                // whatever the outcome.
                                LCObject user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(getActivity());
                                Map<String, Object> params = new HashMap<>();
                                params.put("user_id", user.getObjectId());
                                params.put("title", coindDescStr);
                                params.put("score", String.valueOf(adCoinNum));
                                LCCloud.<String>callFunctionInBackground("advideo_more", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String object, LCException e) {
                                        Tools.getInstance().HideHud();
                                        // An error is shown through Tools and a null result gives
                                        // a generic toast. "ok" plays the coin sound, toasts the
                                        // amount (e.g. 50 gives "得到奖励 50金币") and refreshes the
                                        // mission view. Any other string is shown verbatim as the
                                        // server's message.
                                        if (e != null) {
                                            Tools.getInstance().ShowError(getActivity(), e);
                                        } else if (object == null) {
                                            Tools.getInstance().ShowToast(getActivity(), "错误，请重试 或 联系客服");
                                        } else if (object.equals("ok")) {
                                            Tools.getInstance().playSound(R.raw.coin);
                                            Tools.getInstance().ShowToast(getActivity(), String.format(Locale.CHINESE, "得到奖励 %d金币", adCoinNum));
                                            Tools.getInstance().refreshMissionView();
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), object);
                                        }
                                    }
                                }));
                            }

                            //close
                            @Override
                            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                                // The popup stays open while the ad plays and closes only when the
                                // ad is closed, not on reward or failure.
                                dismiss();
                            }
                            //fail
                            @Override
                            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                                // On a play failure the SDK's description is toasted and the popup
                                // stays open.
                                Tools.getInstance().ShowToast(getActivity(), adError.getDesc());
                            }
                        });
                        // Runs right after the ad is asked to show, before it plays or rewards, so
                        // the caller learns of the click, not of a granted reward.
                        if (confirmClick != null) {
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
                    } else {
                        // The retry listener has an empty body, so choosing it leaves this popup
                        // open for another tap. Choosing the other button forwards the click and
                        // closes it.
                        Tools.getInstance().ShowDialog(getActivity(), "提示", "视频未加载完，重试?", "重试", "不了", new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                            }
                        },new OnCancelListener() { // 关闭按钮
                            @Override
                            public void onCancel() {
                                if (confirmClick != null) {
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
                                dismiss();
                            }
                        });
                    }
                } else {
                    // With no reward configured, confirm behaves like a normal dialog button:
                    // notify, then close.
                    if (confirmClick != null) {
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
                    // Runs right away, even when the listener was only posted, so a posted
                    // listener may run after the popup is dismissed.
                    dismiss();
                }
            }
        });
        if (btnAni) {
            // Pulses around the button's center from 95% to 105% size. Each half lasts 360 ms and
            // reverses forever, so one full pulse takes 720 ms.
            ScaleAnimation scaleAnim = new ScaleAnimation(0.95f, 1.05f, 0.95f, 1.05f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(360);
            scaleAnim.setFillAfter(true);
            scaleAnim.setRepeatCount(Animation.INFINITE);
            scaleAnim.setRepeatMode(Animation.REVERSE);
            confirm_btn.startAnimation(scaleAnim);
        }
        TextView cancal_btn = (TextView)findViewById(R.id.cancelBtn);
        // Hidden with GONE rather than left blank, so the layout gives the space to the confirm
        // button.
        if (cancalStr != null && cancalStr.length() > 0) {
            cancal_btn.setText(cancalStr);
            cancal_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (cancelClick != null) {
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
                    dismiss();
                }
            });
        } else {
            cancal_btn.setVisibility(View.GONE);
        }
    }
}
