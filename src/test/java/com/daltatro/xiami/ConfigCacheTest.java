/*
 * Round-trips the app_config record through MMKV as the app stores it. The record is fetched by
 * its id, wrapped in LCParcelableObject, encoded under config_data2 in the default store, and
 * decoded back as a record with the same id and fields.
 */
package com.daltatro.xiami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daltatro.xiami.utils.Backend;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.leancloud.LCObject;
import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCQuery;

/** The app keeps the fetched app_config in MMKV as "config_data2" and reads it back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {

    @Test
    public void fetchedConfigSurvivesInMmkv() throws Exception {
        // Two fields are set on the first app_config row before the fetch, so reading their values
        // back shows that the decoded record is that row.
        Backend.start().all("app_config").get(0).fluentPut("download_url", "https://app.example/d").fluentPut("showad", 0);
        LCObject config = Backend.result(new LCQuery<>("app_config").getInBackground("5b76b6b8fe88c20039d25620"));
        MMKV.defaultMMKV().encode("config_data2", new LCParcelableObject(config));

        LCObject read = MMKV.defaultMMKV().decodeParcelable("config_data2", LCParcelableObject.class).object();
        assertEquals("5b76b6b8fe88c20039d25620", read.getObjectId());
        assertEquals("https://app.example/d", read.getString("download_url"));
        assertEquals(0, read.getInt("showad"));
        // The key is written only to the default store; the separate xmzk store has nothing under
        // it.
        assertNull(MMKV.mmkvWithID("xmzk").decodeString("config_data2", null));
    }
}
