/*
 * Resolves a short-link record and opens its coupon URL through the trade SDK. initView reads the
 * "itemId" extra, shows a progress HUD and fetches the matching "short_url" record. On success the
 * record's "quan_url" is opened with AlibcTrade.openByUrl; otherwise a toast is shown. onResume
 * hides the HUD.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.baichuan.nb_trade.AlibcTrade;
import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import io.reactivex.Observable;

public class JumpTaobao extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jump_taobao;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState){
        super.initView(savedInstanceState);

        ViewGroup container_headerbar = findViewById(R.id.toolbar);

        BarUtils.addMarginTopEqualStatusBarHeight(container_headerbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        // The extra is used as the objectId of the record to look up.
        String shortUrl = getIntent().getStringExtra("itemId");

        Tools.getInstance().ShowHud(this, "跳转淘宝中");

        LCQuery<LCObject> query = new LCQuery<>("short_url");


        // getInBackground fetches the single record with that objectId.
        Observable<LCObject> requests = query.getInBackground(shortUrl);

        requests.subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject avObject, LCException e) {
                // A failed fetch and a missing record both fall through to the toast branch.
                if (e == null && avObject != null){
                    AlibcShowParams alibcShowParams = new AlibcShowParams();

                    alibcShowParams.setBackUrl("exampleapp://");

                    // Both success and failure handlers of the callback are empty, so the outcome
                    // of the open is not acted on here.
                    AlibcTrade.openByUrl(JumpTaobao.this, avObject.getString("quan_url"), alibcShowParams, null, null, new AlibcTradeCallback() {
                        @Override
                        public void onSuccess(int i, Object o) {

                        }

                        @Override
                        public void onFailure(int i, String s) {

                        }
                    });
                }else {
                    Tools.getInstance().ShowToast(JumpTaobao.this, "需要跳转的商品优惠时间已经到了");
                }
            }
        }));

    }

    /**
     * Back key closes the screen with the same slide-out animation as the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs each time the activity comes to the foreground, including on return from
        // the opened page, so the HUD shown in initView is taken down here.
        Tools.getInstance().HideHud();
    }
}
