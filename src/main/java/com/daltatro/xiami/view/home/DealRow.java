package com.daltatro.xiami.view.home;

import android.os.Parcel;

import cn.leancloud.LCObject;

import com.avos.avoscloud.AVObject;

/**
 * A home-list row built from old-SDK records: the records are kept as they came (avObject, the
 * first of a pair; second's createdAt pages the pair lists) and carried into the HomeItem fields
 * that HomeNewAdapter binds.
 */
public class DealRow extends HomeItem {
    public AVObject avObject;

    public DealRow(int itemType) {
        super(itemType);
    }

    public DealRow(int itemType, AVObject obj) {
        super(itemType, lc(obj));
        avObject = obj;
    }

    public DealRow(int itemType, AVObject obj1, AVObject obj2) {
        super(itemType, lc(obj1), lc(obj2));
        avObject = obj1;
    }

    /** The same record as a LCObject: an AVObject parcels as its record's JSON. */
    private static LCObject lc(AVObject obj) {
        Parcel p = Parcel.obtain();
        obj.writeToParcel(p, 0);
        p.setDataPosition(0);
        LCObject o = LCObject.parseLCObject(p.readString());
        p.recycle();
        return o;
    }
}
