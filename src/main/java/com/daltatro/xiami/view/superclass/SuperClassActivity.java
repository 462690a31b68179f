/*
 * Builds a two-pane category screen: a left ListView of section names backed by menuList, and a
 * right ListView of section content backed by homeList. onCreate forces portrait mode, inflates
 * the layout, and runs initView before loadData. The adapters are created over the still-empty
 * lists, and loadData fills those lists and then calls notifyDataSetChanged. Sections are built
 * only when the category string cached in Tools is longer than six characters; otherwise both
 * panes stay empty. Tapping a menu entry marks that index in both adapters and scrolls the content
 * list back to the top.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Context;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuperClassActivity extends AppCompatActivity {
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
     * Looks up every view with findViewById, so it must run after setContentView. It also
     * registers listeners and applies initIndex before any data has been loaded.
     */
    private void initView() {
        com.blankj.utilcode.util.BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        com.blankj.utilcode.util.BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton back = (ImageButton) findViewById(R.id.back_btn);
        // The back button may be missing from the layout. When it is present, it closes the screen
        // with a slide-out animation.
        if (back != null) back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
        ((TextView) findViewById(R.id.title)).setText("商城返现");
        // The start section comes from the launching Intent and defaults to 0. It is applied to
        // both adapters at the end of this method.
        initIndex = getIntent().getIntExtra("initIndex", 0);
        lvMenu = (ListView) findViewById(R.id.lv_menu);
        lvHome = (ListView) findViewById(R.id.lv_home);

        menuAdapter = new MenuAdapter(this, menuList);
        lvMenu.setAdapter(menuAdapter);

        // nowIndex has never been assigned at this point, so the adapter starts with 0.
        homeAdapter = new HomeAdapter(this, homeList, nowIndex);
        lvHome.setAdapter(homeAdapter);

        //绑定左侧每个item的点击事件
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //左侧被点击的那个item选中，并让其他item展示原形
                menuAdapter.setSelectedIndex(position);
                // Invalidating the menu makes its rows rebuild, so the highlight moves from the
                // old row to the clicked one.
                menuAdapter.notifyDataSetInvalidated();

                //记录被点击的下标
                nowIndex = position;
                // loadData adds to menuList and homeList in lockstep, so menu index n refers to
                // homeList element n.
                homeAdapter.setSelectedPosition(nowIndex);//通知adapter 设置物品选中
                homeAdapter.notifyDataSetChanged();
                //跳转至顶部
                lvHome.setSelection(0);
            }
        });

        // While the list is moving, maps the first visible row to a section through showTitle. For
        // example, with showTitle [0, 2, 4], a first row of 2 gives indexOf 1, so currentItem
        // becomes 1.
        lvHome.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts at 0, which equals SCROLL_STATE_IDLE, so onScroll calls made before the first
            // state change return early.
            private int scrollState;

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    return;
                }
                // indexOf returns -1 for rows that are not recorded title rows, and the >= 0 check
                // then leaves currentItem unchanged.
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
        // Skips all section building unless the cached category JSON string exists and is longer
        // than six characters.
        if (Tools.getInstance().mSuperClass != null && Tools.getInstance().mSuperClass.length() > 6) {
            JSONObject categoryData = JSON.parseObject(Tools.getInstance().mSuperClass);
            JSONArray jsonArray = categoryData.getJSONArray("general_classify");
            showTitle = new ArrayList<>();

            // The first category serves as a template. The code clones it and overwrites main_name
            // and data on the copy.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            //读取子分类数据
            AssetManager am = getAssets();

            menuList.add("商城返现");
            showTitle.add(0);
            JSONObject hometitle = (JSONObject) jsonArray.getJSONObject(0).clone();
            hometitle.put("main_name", "商城返现");

            StringBuilder sb = new StringBuilder();
            AssetManager am1 = getAssets();
            // Reads the asset line by line and joins the lines without separators.
            // Try-with-resources closes the reader even when reading fails.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am1.open("fanli.json")))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a read error, the partial text is discarded, so only an empty string reaches
                // the parser.
                sb.delete(0, sb.length());
            }
            JSONArray fanli = JSON.parseArray(sb.toString().trim());
            hometitle.put("data", fanli);
            homeList.add(hometitle);


            //添加品牌精选
            menuList.add("品牌精选");
            // The brand section is recorded as starting at row 2.
            showTitle.add(2);
            JSONObject jsonObject1 = (JSONObject) jsonObject.clone();
            jsonObject1.put("main_name", "品牌精选");

            StringBuilder sb1 = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open("superclass.json")))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb1.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sb1.delete(0, sb1.length());
            }
            JSONArray brands = JSON.parseArray(sb1.toString().trim());
            jsonObject1.put("data", brands);
            homeList.add(jsonObject1);

            StringBuilder sb2 = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open("shopitem.json")))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb2.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sb2.delete(0, sb2.length());
            }
            JSONArray shopitems = JSON.parseArray(sb2.toString().trim());

            // For each category, finds a header row in shopitem.json that has no imgurl and whose
            // son_name is "*" plus the category name. It then collects the rows that follow, as
            // long as they have an imgurl. For example, rows [{son_name:"*Food"}, {imgurl:a},
            // {imgurl:b}, {son_name:"*Toys"}] give category "Food" the items [a, b].
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject childData = jsonArray.getJSONObject(i);
                //数据添加在列表尾部
                JSONArray temp = new JSONArray();
                String mainName = childData.getString("main_name");
                String key = String.format(Locale.CHINESE, "*%s", mainName);
                // The null check skips matching entirely when shopitem.json could not be parsed
                // into an array.
                for (int j = 0; shopitems != null && j < shopitems.size(); j++) {
                    JSONObject b = shopitems.getJSONObject(j);
                    if (b.getString("imgurl") == null && key.equals(b.getString("son_name"))) {
                        for (int k = j + 1; k < shopitems.size(); k++) {
                            JSONObject b2 = shopitems.getJSONObject(k);
                            if (b2.getString("imgurl") != null) {
                                temp.add(b2);
                            } else {
                                break;
                            }
                        }
                        // Only the first matching header is used, even if a later row has the same
                        // son_name.
                        break;
                    }
                }
                // A category with no matched items gets no menu entry and no section, so later
                // categories move up in menu order.
                if (temp.size() > 0) {
                    JSONObject newShop = new JSONObject();
                    newShop.put("next_name", "品牌精选");
                    newShop.put("info", temp);
                    JSONArray newChildArr = new JSONArray();
                    newChildArr.add(newShop);
                    // childData is the parsed array's own element, so its data key is replaced in
                    // place with a single group holding the matched items.
                    childData.put("data", newChildArr);

                    menuList.add(childData.getString("main_name"));
                    // The recorded row is the category's index plus 4, not the number of sections
                    // added so far. For example, category i=0 records 4, and i=3 records 7 even if
                    // categories 1 and 2 were skipped.
                    showTitle.add(i + 4);//显示title的点
                    homeList.add(childData);
                }
            }

            //所有数据获取完成并装载完毕之后通知adapter数据有变化
            menuAdapter.notifyDataSetChanged();
            homeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context through DisplayUtil with the argument 1 before the activity
        // attaches it.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1));
    }

    /**
     * Set from the Intent in initView. It selects the initial entry in both adapters.
     */
    public int initIndex = 0;

    @Override
    public Resources getResources() {
        // Every resource lookup, including the status bar colour in initView, goes through
        // DisplayUtil with the same argument 1.
        return DisplayUtil.getResources(this, super.getResources(), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_super_class);
        // initView must come before loadData, because loadData notifies adapters that initView
        // creates.
        initView();
        loadData();//此处获取数据并对数据进行过滤重组
    }
}
