/*
 * Drives the profile tab's avatar change under Robolectric, from the picker to the upload attempt.
 * A content provider is registered under the media store authority. Its insert records the path of
 * the photo row, and opening any uri serves that file back, so the save step can write and read
 * through it. The test logs in, opens tab 4 and calls setUserImage, which must start the picker.
 * It then feeds a generated JPEG into the picker's result listener and checks that one file lands
 * in the app's pictures folder and that the upload's error toast appears.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.SpecialTab;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Tab 4's avatar change as MeFragment.setUserImage does it: the picked photo is saved and shown; the upload service is not here, so its error is reported. */
@RunWith(RobolectricTestRunner.class)
public class MeAvatarTest {

    /** The phone's media store as the avatar code uses it: the picked photo's row, opened as its file. */
    public static class Media extends ContentProvider {
        /**
         * Shared by insert and openFile: insert sets it from the DATA column and openFile opens
         * it, so openFile only works after an insert.
         */
        private static File photo;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            photo = new File(values.getAsString(MediaStore.Images.Media.DATA));
            // Every insert gets id 1, so the returned uri always ends in /1. openFile ignores the
            // uri and serves the last inserted file.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedAvatarIsSavedAndItsUploadErrorReported() throws Exception {
        // Registered before the app starts, so media store inserts and opens made by the screen
        // code reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        App.login("13914029003");
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        // Runs a second of main-looper time so the tab switch and its posted work finish. The
        // empty loop then drains any activities started meanwhile, so the next
        // getNextStartedActivity sees only what setUserImage starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Tools.getInstance().meFragment.setUserImage();
        assertEquals(PictureSelectorSupporterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        File photo = new File(main.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 8x8 bitmap compressed to JPEG gives a real image file for the save path to
            // decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia picked = new LocalMedia();
        picked.setRealPath(photo.getPath());
        // Calls the listener left in the picker's config directly, as if the user had picked this
        // one photo from the picker screen.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Collections.singletonList(picked)));
        // Exactly one file in the pictures folder shows the photo was saved once.
        assertEquals(1, main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
        // The upload fails off the main thread, so Backend.await polls until the latest toast
        // carries the network error text.
        Backend.await(() -> "网络错误，请重试 或 联系客服(1)".equals(ShadowToast.getTextOfLatestToast()));
    }
}
