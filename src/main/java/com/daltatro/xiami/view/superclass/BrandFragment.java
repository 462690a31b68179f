/*
 * Shows a two-pane brand browser, with a menu list on the left and a content list on the right,
 * filled once from the category JSON held in Tools and from two bundled asset files. loadData
 * builds a first entry of hot brands from superclass.json and, for each category, attaches the
 * brands listed under its header in shopitem.json. As it does so, menuList, homeList and showTitle
 * grow together. Tapping a menu entry passes its index to the content adapter as the selected
 * position and scrolls the content list to the top. The view is built once and reused across
 * onCreateView calls.
 */
package com.daltatro.xiami.view.superclass;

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
import com.daltatro.xiami.widget.MyBaseFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BrandFragment extends MyBaseFragment {

    private View mView;
    private List<String> menuList = new ArrayList<>();
    private MenuAdapter menuAdapter;
    private List<JSONObject> homeList = new ArrayList<>();
    private HomeAdapter homeAdapter;

    /**
     * Index into showTitle of the section last seen at the top of the content list while
     * scrolling.
     */
    private int currentItem;
    /**
     * Menu position last tapped; passed to the content adapter as its selected position.
     */
    private int nowIndex;

    /**
     * Filled in loadData with 0 for the 精选 entry and i + 1 for each category i kept in the menu;
     * stays null if loadData returns early.
     */
    private List<Integer> showTitle;
    private ListView lv_menu;
    private ListView lv_home;


    private void initView() {

        // 获取控件
        lv_menu = mView.findViewById(R.id.lv_menu);
        lv_home = mView.findViewById(R.id.lv_home);

        // 为ListView填充数据
        menuAdapter = new MenuAdapter(getContext(), menuList);
        lv_menu.setAdapter(menuAdapter);

        homeAdapter = new HomeAdapter(getContext(), homeList, nowIndex);
        lv_home.setAdapter(homeAdapter);

        // 给menu中的ListView设置监听
        lv_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                menuAdapter.setSelectedIndex(position);
                menuAdapter.notifyDataSetInvalidated();
                nowIndex = position;
                homeAdapter.setSelectedPosition(nowIndex);
                homeAdapter.notifyDataSetChanged();
                // The content list is reset to its top for the newly chosen entry.
                lv_home.setSelection(0);
            }
        });

        lv_home.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // onScroll also fires when the list is laid out without the user scrolling;
                // skipping it while idle keeps those calls from moving currentItem.
                if (scrollState == SCROLL_STATE_IDLE) return;

                // Only first-visible rows listed in showTitle count; any other row leaves
                // currentItem unchanged.
                int dd = showTitle.indexOf(firstVisibleItem);
                if (currentItem != dd && dd >= 0) {
                    currentItem = dd;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
            }
        });
    }

    private void loadData() {

        // Six characters or fewer is treated as no category data, which leaves both lists empty.
        if (Tools.getInstance().mSuperClass == null || Tools.getInstance().mSuperClass.length() <= 6) {
            return;
        }

        JSONObject tempSuper = JSON.parseObject(Tools.getInstance().mSuperClass);
        JSONArray classList = tempSuper.getJSONArray("general_classify");

        showTitle = new ArrayList<>();
        menuList.add("精选");
        showTitle.add(0);

        // Works on a copy, so renaming it and replacing its data leave the first category's own
        // keys intact; that category is still added later under its own name.
        JSONObject jingxuan2 = (JSONObject) classList.getJSONObject(0).clone();
        jingxuan2.put("main_name", "热卖品牌");
        AssetManager assetManager = getContext().getAssets();
        StringBuilder builder = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open("superclass.json")))) {

            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure any partial text is dropped, so parsing sees an empty string
            // rather than cut-off JSON.
            builder.delete(0, builder.length());
        }

        jingxuan2.put("data", JSON.parseArray(builder.toString().trim()));

        homeList.add(jingxuan2);

        builder = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open("shopitem.json")))) {
            String line;
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            builder.delete(0, builder.length());
        }

        JSONArray shopItems = JSON.parseArray(builder.toString().trim());

        for (int i = 0; i < classList.size(); i++) {
            JSONObject item = classList.getJSONObject(i);

            JSONArray pinpai = new JSONArray();

            String name = item.getString("main_name");
            // Brand headers in shopitem.json are the rows without an imgurl whose son_name is "*"
            // followed by the category name.
            String search = String.format(Locale.CHINESE, "*%s", name); //精选品牌

            for (int j = 0; shopItems != null && j < shopItems.size(); j++) {

                JSONObject pinpaiItem = shopItems.getJSONObject(j);

                // Rows with an imgurl are brands, not headers, so they are passed over while
                // looking for the header.
                if (pinpaiItem.getString("imgurl") != null) {
                    continue;
                }

                if (search.equals(pinpaiItem.getString("son_name"))) {
                    // Takes every brand row after the matching header, up to the next header row
                    // or the end of the array.
                    for (int k = j + 1; k < shopItems.size(); k++) {
                        pinpaiItem = shopItems.getJSONObject(k);

                        if (pinpaiItem.getString("imgurl") == null) {
                            break;
                        }
                        pinpai.add(pinpaiItem);
                    }
                    break;//已找到结束
                }
            }

            // A category with brands gets its data replaced by a one-element array holding them
            // under the title 品牌精选; other categories keep their original data.
            if (pinpai.size() > 0) {
                JSONObject tempObj = new JSONObject();
                tempObj.put("next_name", "品牌精选");
                tempObj.put("info", pinpai);
                JSONArray array = new JSONArray();
                array.add(0, tempObj);
                item.put("data", array);
            }

            // These three categories are still given brand data but are left out of the menu and
            // content lists.
            if (item.getString("main_name").equals("箱包") ||
                    item.getString("main_name").equals("儿童") ||
                    item.getString("main_name").equals("家电")) {

            } else {
                menuList.add(item.getString("main_name"));
                showTitle.add(i + 1);
                homeList.add(item);
            }
        }

        menuAdapter.notifyDataSetChanged();
        homeAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated, wired and loaded only on the first call; later calls return the same view, so
        // the data is not loaded twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_super_class, container, false);
            initView();
            loadData();
        }

        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        return mView;
    }

}
