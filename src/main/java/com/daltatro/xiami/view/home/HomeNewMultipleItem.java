/*
 * Wraps one or two AVObject records with an integer type code, so a multi-type list adapter can
 * pick a layout through getItemType. The constants supply the codes 1 to 9.
 */
package com.daltatro.xiami.view.home;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.avos.avoscloud.AVObject;

public class HomeNewMultipleItem  implements MultiItemEntity {
    public static final int AD = 1;
    public static final int MENU = 2;
    public static final int MSG = 3;
    public static final int BUY_INFO = 4;
    public static final int NORMAL_CELL = 5;
    public static final int GRID_CELL = 6;
    public static final int RANK = 7;
    public static final int ITEM_CAT = 8;
    public static final int ORDER_TYPE = 9;

    public int itemType;
    public AVObject mItemData;
    public AVObject mItemData2;

    public HomeNewMultipleItem(int itemType,AVObject data) {
        this.itemType = itemType;
        this.mItemData = data;
    }
    /**
     * The three-argument form also fills mItemData2; the two-argument form leaves it null.
     */
    public HomeNewMultipleItem(int itemType,AVObject data,AVObject itemData) {
        this.itemType = itemType;
        this.mItemData = data;
        this.mItemData2 = itemData;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
