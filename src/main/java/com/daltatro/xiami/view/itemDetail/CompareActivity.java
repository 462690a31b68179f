/*
 * Lists the strings held in the shared Tools.getInstance().mCompareItems list as a single
 * horizontal row. Each string is wrapped in a type-20 HomeItem and handed to a HomeNewAdapter that
 * shares the items list. The clear button empties the shared list and then rebuilds the rows
 * through refreshItems, and both close paths play the same slide-right exit animation.
 */
package com.daltatro.xiami.view.itemDetail;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class CompareActivity extends MyBaseActivity {

    private RecyclerView recyclerView;
    private HomeNewAdapter adapter;
    private List<HomeItem> items = new ArrayList<>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_compare;
    }

    /**
     * Rebuilds the rows from the shared list in place; the adapter holds this same list, so a
     * notify is all it takes to redraw.
     */
    public void refreshItems() {
        items.clear();
        for (int i = 0; i < Tools.getInstance().mCompareItems.size(); i++) {
            String item = Tools.getInstance().mCompareItems.get(i);
            HomeItem homeItem = new HomeItem(20, item);
            items.add(homeItem);
        }

        // refreshItems is public and can run before initView has built the adapter, in which case
        // only the list is filled.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ViewGroup toolbarParent = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbarParent);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this,
                        R.drawable.shape_liner_color3));

        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView clear = (TextView) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared list is emptied first, so the rebuild that follows finds nothing and
                // the row is left empty.
                Tools.getInstance().mCompareItems.clear();
                refreshItems();
            }
        });

        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        MyStaggeredGridLayoutManager layoutManager =
                new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the list before the adapter is built so the first layout already has every item.
        for (int i = 0; i < Tools.getInstance().mCompareItems.size(); i++) {
            String item = Tools.getInstance().mCompareItems.get(i);
            HomeItem homeItem = new HomeItem(20, item);
            items.add(homeItem);
        }
        adapter = new HomeNewAdapter(CompareActivity.this, null, -1, items);
        recyclerView.setAdapter(adapter);
    }
}
