/*
 * Builds the same left-menu and right-content category view as a fragment, with five fixed
 * sections followed by one section per category that has matching shop items. The root view is
 * inflated once and kept in mView, so initView and loadData run only on the first onCreateView.
 * The category array is cached in the Tools singleton and read from superclass2.json only when
 * that cache is null. Menu position 2 opens MomentsActivity instead of selecting a section; other
 * positions mark the index in both adapters and scroll the content list to the top.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.moments.MomentsActivity;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuperClassFragment extends MyBaseFragment {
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
    private ListView lv_menu;
    /**
     * 右侧ListView
     */
    private ListView lv_home;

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
     * Holds the inflated root view across onCreateView calls, so the lists are not filled a second
     * time.
     */
    private View mView;

    /**
     * Works on mView's children and hides the back button, since this layout is shared with the
     * full-screen activities.
     */
    private void initView() {
        lv_menu = (ListView) mView.findViewById(R.id.lv_menu);
        lv_home = (ListView) mView.findViewById(R.id.lv_home);

        menuAdapter = new MenuAdapter(getContext(), menuList);
        lv_menu.setAdapter(menuAdapter);
        mView.findViewById(R.id.back_btn).setVisibility(View.GONE);
        // nowIndex is still 0 here.
        homeAdapter = new HomeAdapter(getContext(), homeList, nowIndex);
        lv_home.setAdapter(homeAdapter);

        //绑定左侧每个item的点击事件
        lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 is the third menu entry added in loadData ("朋友圈热卖"). Tapping it
                // launches another screen and leaves the current selection unchanged.
                if (position == 2) {
                    Intent intent = new Intent(getActivity(), MomentsActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                } else {
                    //左侧被点击的那个item选中，并让其他item展示原形
                    menuAdapter.setSelectedIndex(position);
                    menuAdapter.notifyDataSetInvalidated();

                    //记录被点击的下标
                    nowIndex = position;
                    // Menu and content indexes match, because each menuList.add in loadData is
                    // paired with a homeList.add.
                    homeAdapter.setSelectedPosition(nowIndex);//通知adapter 设置物品选中
                    homeAdapter.notifyDataSetChanged();
                    //跳转至顶部
                    lv_home.setSelection(0);
                }
            }
        });

        // Maps the first visible row to a section index through showTitle, but only while the list
        // is scrolling.
        lv_home.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Begins at 0, which is SCROLL_STATE_IDLE, so early onScroll calls are ignored.
            private int scrollState;

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    return;
                }
                // A first row that is not in showTitle gives -1 and leaves currentItem unchanged.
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
    }

    /**
     * Appends the sections in a fixed order: "生活返现", "商城返现", "朋友圈热卖", and a brand section shown in
     * the menu as "品牌返现". It then appends the category sections, and finally notifies both
     * adapters.
     */
    private void loadData() {
        showTitle = new ArrayList<>();

        menuList.add("生活返现");
        showTitle.add(0);
        // Reads the category file only when the shared cache is empty, so later loads reuse the
        // same JSONArray.
        if (Tools.getInstance().classify == null && getContext() != null) {
            StringBuilder sb5 = new StringBuilder();
            AssetManager am1 = getContext().getAssets();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(am1.open("superclass2.json")))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb5.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sb5.delete(0, sb5.length());
            }
            JSONObject superData = JSON.parseObject(sb5.toString().trim());
            Tools.getInstance().classify = superData.getJSONArray("general_classify");
        }
        // The first cached category is the template for the fixed sections. Each section clones it
        // before changing main_name and data.
        JSONObject jsonObject = Tools.getInstance().classify.getJSONObject(0);
        JSONObject hometitle = (JSONObject) jsonObject.clone();
        hometitle.put("main_name", "生活返现");

        StringBuilder sb = new StringBuilder();
        AssetManager am1 = getContext().getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am1.open("tequan.json")))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb.delete(0, sb.length());
        }
        JSONArray info = JSON.parseArray(sb.toString().trim());
        // Puts cached privilege items before the first group's asset items. For example, asset
        // info [x, y] with cached items [p] becomes [p, x, y].
        if (Tools.getInstance().mTequanJson != null) {
            JSONObject tmp = info.getJSONObject(0);
            JSONArray imgs = tmp.getJSONArray("info");
            imgs.addAll(0, Tools.getInstance().mTequanJson);
            tmp.put("info", imgs);
            info.set(0, tmp);
        }
        hometitle.put("data", info);
        homeList.add(hometitle);

        menuList.add("商城返现");
        // Both of the first two sections record 0. indexOf returns the first match, so a first row
        // of 0 maps to currentItem 0.
        showTitle.add(0);
        JSONObject hometitle1 = (JSONObject) Tools.getInstance().classify.getJSONObject(0).clone();
        hometitle1.put("main_name", "商城返现");

        StringBuilder sb01 = new StringBuilder();
        AssetManager am01 = getContext().getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am01.open("fanli.json")))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb01.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb01.delete(0, sb01.length());
        }

        hometitle1.put("data", JSON.parseArray(sb01.toString().trim()));
        homeList.add(hometitle1);


        menuList.add("朋友圈热卖");
        showTitle.add(1);
        // No data is put on this clone, so it keeps the template category's own data.
        JSONObject hometitle2 = (JSONObject) Tools.getInstance().classify.getJSONObject(0).clone();
        hometitle2.put("main_name", "朋友圈热卖");
        homeList.add(hometitle2);

        //添加品牌精选
        menuList.add("品牌返现");
        // The menu text is "品牌返现", while the section's main_name is set to "品牌精选".
        showTitle.add(2);
        JSONObject jsonObject1 = (JSONObject) jsonObject.clone();
        jsonObject1.put("main_name", "品牌精选");

        StringBuilder sb1 = new StringBuilder();
        AssetManager am2 = getContext().getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am2.open("superclass.json")))) {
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
        // Reuses the AssetManager obtained for tequan.json.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am1.open("shopitem.json")))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb2.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb2.delete(0, sb2.length());
        }
        JSONArray shopitems = JSON.parseArray(sb2.toString().trim());


        // Iterates the shared cached array. Each put on childData changes the cached element
        // itself, so the replaced data stays in the Tools singleton.
        for (int i = 0; i < Tools.getInstance().classify.size(); i++) {
            JSONObject childData = Tools.getInstance().classify.getJSONObject(i);
            //数据添加在列表尾部
            JSONArray temp = new JSONArray();
            String mainName = childData.getString("main_name");
            String key = String.format(Locale.CHINESE, "*%s", mainName);
            // For each category, finds the "*name" header row that has no imgurl. It then gathers
            // the rows that follow, up to the next row without an imgurl.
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
                    break;
                }
            }
            // Categories with no matched items are left out of both lists.
            if (temp.size() > 0) {
                JSONObject newShop = new JSONObject();
                newShop.put("next_name", "品牌精选");
                newShop.put("info", temp);
                JSONArray newChildArr = new JSONArray();
                newChildArr.add(newShop);
                childData.put("data", newChildArr);

                menuList.add(childData.getString("main_name"));
                // Records the category's index plus 4, counting skipped categories too. For
                // example, i=2 records 6.
                showTitle.add(i + 4);//显示title的点
                homeList.add(childData);
            }
        }


        //所有数据获取完成并装载完毕之后通知adapter数据有变化
        menuAdapter.notifyDataSetChanged();
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates and fills the view only the first time. Later calls return the same, already
        // populated view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_super_class, container, false);
            initView();
            loadData();
        }
        // A View can have only one parent, so it is detached from its previous container before
        // being returned for reattachment.
        final ViewGroup parent = (ViewGroup) mView.getParent();
        if (null != parent) {
            parent.removeView(mView);
        }
        return mView;
    }


}
