package com.daltatro.xiami.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;

/**
 * Base of the app's screens: setContentView(getLayoutId()), then initData, then initView.
 */
public abstract class MyBaseActivity extends AppCompatActivity {

    protected String mPageTag;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageTag = getPageTag();
        setContentView(getLayoutId());
        initData();
        initView(savedInstanceState);
    }

    protected String getPageTag() {
        return getClass().getSimpleName();
    }

    protected void initView(Bundle savedInstanceState) {
        initView();
    }

    protected void initView() {
    }

    protected void initData() {
    }

    /**
     * A web page's toolbar: under the status bar, drawn in the app's gradient; its close button leaves the page.
     */
    protected void initWebToolbar() {
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        findViewById(R.id.close_btn).setOnClickListener(v -> close());
    }

    /** Leaves the page, sliding it out to the right. */
    protected void close() {
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
    }

    /**
     * Lets go of a destroyed page's view tree: drawable callbacks cleared, groups emptied
     * (AdapterViews excepted, they cannot remove views).
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
