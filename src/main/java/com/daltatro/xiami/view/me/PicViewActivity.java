/*
 * Shows a set of images, passed as a comma-separated "pics" intent extra, in a swipeable banner
 * with a dot indicator and no automatic paging. Before the Glide-backed adapter loads each URL,
 * QiniuImageUtil.setWidth rewrites it with the screen width.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;

public class PicViewActivity  extends MyBaseActivity {

    private Banner banner;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic_view;
    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });



        // A null extra gives an empty list, and "a,b" gives two URLs. An empty string still yields
        // one empty entry, because String.split returns the whole input when it finds no
        // separator.
        String  photos = getIntent().getStringExtra("pics");
        String [] urls = {};

        if (photos!=null)
            urls = photos.split(",");
        List<String> imageList = new ArrayList<>();

        for (int i = 0; i < urls.length; i++) {
            // Requests each image sized to the screen width held by Tools.
            String url = QiniuImageUtil.setWidth(urls[i],Tools.getInstance().screenWidth);
            imageList.add(url);
        }

        //支持非自动轮播显示圆形指示器，请勿在自动轮播情况下使用，
        banner=  findViewById(R.id.banner);
        GlideImageAdapter adapter = new GlideImageAdapter(imageList);
        // CENTER_INSIDE keeps each whole image visible and never enlarges it beyond its own size.
        adapter.scaleType = ImageView.ScaleType.CENTER_INSIDE;
        // The lifecycle observer ties the banner to this activity's lifecycle.
        banner.addBannerLifecycleObserver(this)
                .setIndicator(new CircleIndicator(this))
                .setAdapter(adapter).isAutoLoop(false).start();


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
