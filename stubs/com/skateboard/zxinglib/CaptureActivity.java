// Stand-in for zxinglib's CaptureActivity (com.skateboard:zxinglib, not served). The camera is a device this host
// has not: the activity finishes at once with RESULT_CANCELED, so no KEY_DATA result comes back.
package com.skateboard.zxinglib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    public static final String KEY_DATA = "key_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
