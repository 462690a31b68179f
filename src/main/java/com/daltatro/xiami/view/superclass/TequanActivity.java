/*
 * Shows a single-section screen titled "外卖打车红包" in the shared two-pane layout, with the left menu
 * hidden and the content adapter set to 5 columns. onCreate forces portrait mode, inflates the
 * layout, and runs initView before loadData. The section is built only when the cached category
 * string in Tools is longer than six characters; it combines the first category as a template, the
 * items from tequan.json, and any cached privilege items placed at the front.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.moments.MomentsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TequanActivity extends AppCompatActivity {
    /**
     * 左侧一级标题适配器
     */
    private MenuAdapter menuAdapter;
    /**
     * 右侧首页广告信息适配器
     */
    private HomeAdapter homeAdapter;
    /**
     * 左侧一级标题列表
     */
    private List<String> menuList = new ArrayList<>();
    /**
     * 右侧一级标题
     */
    private List<JSONObject> homeList = new ArrayList<>();
    /**
     * 左侧ListView
     */
    private ListView lvMenu;
    /**
     * 右侧ListView
     */
    private ListView lvHome;

    /**
     * 每个title的位置
     */
    private List<Integer> showTitle;
    /**
     * 当前位置
     */
    private int currentItem;
    /**
     * 当前位置，也就是被点击的那一条
     */
    private int nowIndex;

    /**
     * Needs the inflated layout, because every view is found with findViewById. The adapters are
     * created over empty lists that loadData fills later.
     */
    private void initView() {
        com.blankj.utilcode.util.BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        com.blankj.utilcode.util.BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ((TextView) findViewById(R.id.title)).setText("外卖打车红包");
        ImageButton back = (ImageButton) findViewById(R.id.back_btn);
        // The back button is optional in the layout. When present, it finishes the screen with a
        // slide-out animation.
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        // Reads the start index from the launching Intent, defaulting to 0. It is applied to both
        // adapters at the end of this method.
        initIndex = getIntent().getIntExtra("initIndex", 0);
        lvMenu = (ListView) findViewById(R.id.lv_menu);
        lvHome = (ListView) findViewById(R.id.lv_home);

        menuAdapter = new MenuAdapter(this, menuList);
        lvMenu.setAdapter(menuAdapter);

        homeAdapter = new HomeAdapter(this, homeList, nowIndex);
        // The column count is set on the content adapter before the adapter is attached to the
        // list.
        homeAdapter.setNumColumns(5);
        lvHome.setAdapter(homeAdapter);

        //绑定左侧每个item的点击事件
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 2) {
                    Intent intent = new Intent(TequanActivity.this, MomentsActivity.class);
                    TequanActivity.this.startActivity(intent);
                    TequanActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    //左侧被点击的那个item选中，并让其他item展示原形
                    menuAdapter.setSelectedIndex(position);
                    menuAdapter.notifyDataSetInvalidated();

                    //记录被点击的下标
                    nowIndex = position;
                    // The menu and content lists share indexes, because loadData adds to both
                    // together.
                    homeAdapter.setSelectedPosition(nowIndex);//通知adapter 设置物品选中
                    homeAdapter.notifyDataSetChanged();
                    //跳转至顶部
                    lvHome.setSelection(0);
                }
            }
        });
        // The menu list is hidden, so only the content pane is visible.
        lvMenu.setVisibility(View.GONE);
        lvHome.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
                // scrollState begins at 0, which is SCROLL_STATE_IDLE, so onScroll returns early
                // until a scroll state change has been seen.
                if (scrollState == SCROLL_STATE_IDLE) {
                    return;
                }
                // A first row that is not in showTitle gives -1 and leaves currentItem as it was.
                int tempItem = showTitle.indexOf(firstItem);
                if (currentItem != tempItem && tempItem >= 0) {
                    currentItem = tempItem;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }
        });
        homeAdapter.setSelectedPosition(initIndex);
        menuAdapter.setSelectedIndex(initIndex);
    }

    private void loadData() {
        // Builds nothing unless the cached category JSON string exists and is longer than six
        // characters.
        if (Tools.getInstance().mSuperClass != null && Tools.getInstance().mSuperClass.length() > 6) {
            JSONObject categoryData = JSON.parseObject(Tools.getInstance().mSuperClass);
            JSONArray jsonArray = categoryData.getJSONArray("general_classify");
            showTitle = new ArrayList<>();

            menuList.add("尊享特权");
            showTitle.add(0);
            // Clones the first category so that overwriting main_name and data changes only the
            // copy.
            JSONObject cty_data = (JSONObject) jsonArray.getJSONObject(0).clone();
            cty_data.put("main_name", "尊享特权");

            StringBuilder sb = new StringBuilder();
            AssetManager am1 = getAssets();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am1.open("tequan.json")))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Discards any partially read text after an IOException.
                sb.delete(0, sb.length());
            }
            JSONArray info = JSON.parseArray(sb.toString().trim());
            // Cached privilege items go to the front of the first group's info array. For example,
            // asset items [x, y] with cached [p] become [p, x, y].
            if (Tools.getInstance().mTequanJson != null) {
                JSONObject tmp = info.getJSONObject(0);
                JSONArray imgs = tmp.getJSONArray("info");
                imgs.addAll(0, Tools.getInstance().mTequanJson);
                tmp.put("info", imgs);
                info.set(0, tmp);
            }
            cty_data.put("data", info);
            homeList.add(cty_data);

            //所有数据获取完成并装载完毕之后通知adapter数据有变化
            menuAdapter.notifyDataSetChanged();
            // Notifies the adapters only after the single section has been added.
            homeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through DisplayUtil with the argument 1 before attaching it.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1));
    }

    public int initIndex = 0;

    @Override
    public Resources getResources() {
        // Every resource lookup on this activity passes through DisplayUtil with the same argument
        // 1.
        return DisplayUtil.getResources(this, super.getResources(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_super_class);
        // initView must run before loadData, because loadData notifies the adapters that initView
        // creates.
        initView();
        loadData();//此处获取数据并对数据进行过滤重组
    }
}
