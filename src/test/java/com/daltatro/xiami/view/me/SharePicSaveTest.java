/*
 * Tests the share picture screen's save button. A ContentProvider registered under the MediaStore
 * authority stands in the place of the media store: it records the inserted row and serves a file
 * in the cache dir for writing. The first test checks that the picture lands there under
 * DCIM/<package> and that bytes were written. The second uses a URL on a closed port and waits for
 * the error toast.
 */
package com.daltatro.xiami.view.me;

import static com.daltatro.xiami.view.me.InviteTest.canShare;
import static com.daltatro.xiami.view.me.InviteTest.picture;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.wxUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.blankj.utilcode.util.Utils;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/** Saving a web share picture to the album, through the phone's media store. */
@RunWith(RobolectricTestRunner.class)
public class SharePicSaveTest {

    /** The media store as the album save uses it: a new picture's row, written as a file. */
    public static class Album extends ContentProvider {
        /**
         * Copy of the values from the last insert, read by the assertion after the save.
         */
        static ContentValues row;
        /**
         * File that openFile hands out; the test sets it before clicking save.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copying keeps what was inserted even if the caller reuses its ContentValues.
            row = new ContentValues(values);
            // The returned uri with id 1 is what the save then opens through openFile to write the
            // bytes.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string the caller passes, such as "w", is turned into open flags, so the
            // save writes straight into the test's file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void theSharePictureIsSavedToTheAlbum() throws Exception {
        wxUser("13900017102");
        canShare();
        // utilcode needs its application context set before the save uses it.
        Utils.init(RuntimeEnvironment.getApplication()); // as utilcode's start-up provider does on a phone; library manifests aren't merged here
        // Registering under MediaStore.AUTHORITY routes the save's media store calls to Album.
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        SharePicActivity page = Robolectric.buildActivity(SharePicActivity.class, new Intent().putExtra("share_pic_url", picture(750, 1334))).setup().get();
        Album.file = new File(page.getCacheDir(), "album.jpg");
        page.findViewById(R.id.save).performClick();
        Backend.await(() -> "图片已保存到相册".equals(toast()));
        // The row's relative path must be DCIM/ plus the package name, and a non-empty file shows
        // the picture bytes were written.
        assertEquals("DCIM/" + page.getPackageName(), Album.row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(Album.file.length() > 0);
    }

    @Test
    public void aPictureThatFailsToDownloadEndsTheLoadingWithTheToast() throws Exception {
        Backend.start();
        // Port 1 on localhost has no listener, so downloading the picture fails.
        SharePicActivity page = Robolectric.buildActivity(SharePicActivity.class, new Intent().putExtra("share_pic_url", "http://127.0.0.1:1/gone.png")).setup().get();
        page.findViewById(R.id.save).performClick();
        Backend.await(() -> "生成推广图出错，请重试 或 联系客服".equals(toast()));
        App.hudGone();
    }
}
