package com.daltatro.xiami.view.home;

import cn.leancloud.LCObject;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One row of a multi-type list. getItemType picks the row layout. Each constructor fills only the
 * fields its type uses, and the rest stay null.
 */
public class HomeItem implements MultiItemEntity {
    public int itemType = 0;
    public LCObject leanObject;
    public LCObject leanObjectFirst;
    public LCObject leanObjectSecond;
    public LCObject leanObjectThird;
    public JSONObject json;
    public JSONObject jsonFirst;
    public JSONObject jsonSecond;
    public String text;

    public HomeItem(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * A single LCObject goes to leanObjectFirst. No constructor sets leanObject.
     */
    public HomeItem(int itemType, LCObject obj1) {
        this.itemType = itemType;
        leanObjectFirst = obj1;
    }

    public HomeItem(int itemType, JSONObject json) {
        this.itemType = itemType;
        this.json = json;
    }

    public HomeItem(int itemType, String text) {
        this.itemType = itemType;
        this.text = text;
    }

    public HomeItem(int itemType, LCObject obj1, LCObject obj2) {
        this.itemType = itemType;
        leanObjectFirst = obj1;
        leanObjectSecond = obj2;
    }

    public HomeItem(int itemType, JSONObject obj1, JSONObject obj2) {
        this.itemType = itemType;
        jsonFirst = obj1;
        jsonSecond = obj2;
    }
}
