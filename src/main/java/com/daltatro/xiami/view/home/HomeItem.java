package com.daltatro.xiami.view.home;

import java.util.ArrayList;
import java.util.List;

import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;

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

    /**
     * Keyset paging over rows of two objects, sorted descending by key: the next page is every
     * object at or below the sort value of the last row's last object, minus the shown objects
     * that share that value. createdAt is compared as a date and other keys by their string value.
     */
    public static void pageAfter(LCQuery<LCObject> query, List<HomeItem> rows, String key) {
        HomeItem lastRow = rows.get(rows.size() - 1);
        LCObject lastObject = lastRow.leanObjectSecond != null ? lastRow.leanObjectSecond : lastRow.leanObjectFirst;
        Object last = key.equals("createdAt") ? lastObject.getCreatedAt() : lastObject.getString(key);
        List<String> sameIds = new ArrayList<>();
        for (HomeItem row : rows) {
            for (LCObject o : new LCObject[]{row.leanObjectFirst, row.leanObjectSecond}) {
                if (o != null && last != null && last.equals(key.equals("createdAt") ? o.getCreatedAt() : o.getString(key))) {
                    sameIds.add(o.getObjectId());
                }
            }
        }
        query.whereLessThanOrEqualTo(key, last);
        query.whereNotContainedIn("objectId", sameIds);
    }
}
