// Stand-in for cn.leancloud.LCParcelableObject (storage-android, not served): a Parcelable around an
// LCObject, written as the object's JSON string (class name, objectId, fields) and parsed back.
package cn.leancloud;

import android.os.Parcel;
import android.os.Parcelable;

public class LCParcelableObject implements Parcelable {
    private final LCObject object;

    public LCParcelableObject(LCObject object) {
        this.object = object;
    }

    public LCObject object() {
        return object;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeString(object.toJSONString());
    }

    public static final Creator<LCParcelableObject> CREATOR = new Creator<LCParcelableObject>() {
        public LCParcelableObject createFromParcel(Parcel p) {
            return new LCParcelableObject(LCObject.parseLCObject(p.readString()));
        }

        public LCParcelableObject[] newArray(int n) {
            return new LCParcelableObject[n];
        }
    };
}
