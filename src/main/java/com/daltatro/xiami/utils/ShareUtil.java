/*
 * Turns bitmaps, image URLs and text into shares for a few target apps, chosen by a string key:
 * "wechat", "wechat_circle", "qq", "qqzone" or "weibo". It either saves pictures to the gallery
 * and copies the text for pasting, or writes JPEG files and starts the target's activity with a
 * send intent. Public image entry points check that the activity is alive and ask for
 * write-storage permission through Tools.requestPermission, and only on grant call a private
 * handler. Handlers show a HUD, download or write images on a new thread, then use runOnUiThread
 * to hide it and start an intent, dialog or toast. Two static fields cache an invite link and a
 * composed share bitmap for the process lifetime.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.FileProvider;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SDCardUtils;
import com.hjq.permissions.permission.PermissionLists;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.RewritePopwindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUtil {

    /**
     * Starts the launcher activity of the com.tencent.mm package when Tools reports it installed,
     * otherwise shows a toast. The save-and-copy dialogs below use it as their confirm action.
     */
    public static void openWX(Activity activity){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        if (Tools.getInstance().isWechatExist(activity)) {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK puts the launched app in its own task instead of on top of
            // this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            activity.startActivity(intent);
        }
        else {
            Tools.getInstance().ShowToast(activity,"本机未安装微信应用");
        }
    }


    //保存图片到相册，复制文案并可打开微信
    public static void saveImage(Activity activity,Bitmap bitmap,List<String> images,String desc){
        // Returns at once for a finished activity, so no permission prompt appears for a dead
        // screen.
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        // The handler only runs when permission is granted; on denial nothing further happens. The
        // permission list comes from PermissionLists.getWriteExternalStoragePermission().
        Tools.getInstance().requestPermission(activity, "保存图片需要用到存储权限", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean status) {
                if (status) {
                    saveImageHandle(activity,bitmap,images,desc);
                }
            }
        }, Arrays.asList(PermissionLists.getWriteExternalStoragePermission()));
    }

    /**
     * Saves the optional bitmap first, then each URL image in list order, each through
     * ImageUtils.save2Album as JPEG. Images that fail to download are skipped without notice.
     */
    private static void saveImageHandle(Activity activity,Bitmap bitmap,List<String> images,String desc){
        // Checked again because this handler runs from the permission callback, not directly from
        // saveImage.
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        // Within this method the HUD is hidden only in the runnable posted below. If the activity
        // is gone when the work ends, nothing is posted.
        Tools.getInstance().ShowHud(activity);
        // A new thread is needed because downloadImg does blocking network I/O, which Android does
        // not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.JPEG);
                }
                if (images != null) {
                    for (int i = 0; i < images.size(); i++) {
                        Bitmap bp = downloadImg(images.get(i));
                        if (bp != null) {
                            ImageUtils.save2Album(bp, Bitmap.CompressFormat.JPEG);
                        }
                    }
                }
                // Re-checked after the slow work so that runOnUiThread is not called for a
                // finished activity. In that case no text is copied and no message is shown.
                if (!Tools.getInstance().isActivityDestory(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tools.getInstance().HideHud();
                            // Non-empty text goes to the clipboard under a fixed label, and a
                            // dialog offers openWX. Null or empty text gets only a toast. The
                            // cancel listener does nothing.
                            if (desc != null && desc.length() > 0) {
                                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("惠汪", desc);
                                clipboardManager.setPrimaryClip(clipData);
                                Tools.getInstance().ShowDialog(activity, "保存完毕", "图片已保存到相册，文案已复制", "打开微信", "好的", new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        openWX(activity);
                                    }
                                }, new OnCancelListener() {
                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                            else {
                                Tools.getInstance().ShowToast(activity,"图片已保存到相册");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    //保存多张图片到相册，复制文案并可打开微信
    public static void saveImage2(Activity activity,List<Bitmap> images,String desc){
        // Uses the same permission gate as saveImage, but for bitmaps already in memory.
        // shareImageHandle and shareImageWithBitmapsHandle send multi-image wechat_circle shares
        // here, so the permission request runs again on those paths.
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        Tools.getInstance().requestPermission(activity, "保存图片需要用到存储权限", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean status) {
                if (status) {
                    saveImage2Handle(activity,images,desc);
                }
            }
        }, Arrays.asList(PermissionLists.getWriteExternalStoragePermission()));
    }

    /**
     * Saves each non-null bitmap in list order as JPEG through ImageUtils.save2Album. No network
     * is involved, but compression still runs on the worker thread.
     */
    private static void saveImage2Handle(Activity activity,List<Bitmap> images,String desc){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        Tools.getInstance().ShowHud(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (images != null) {
                    for (int i = 0; i < images.size(); i++) {
                        Bitmap bp = images.get(i);
                        if (bp != null) {
                            ImageUtils.save2Album(bp, Bitmap.CompressFormat.JPEG);
                        }
                    }
                }
                if (!Tools.getInstance().isActivityDestory(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike saveImageHandle, HideHud is called inside each branch. Both
                            // branches hide the HUD before the dialog or toast appears.
                            if (desc != null && desc.length() > 0) {
                                Tools.getInstance().HideHud();
                                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("惠汪", desc);
                                clipboardManager.setPrimaryClip(clipData);
                                Tools.getInstance().ShowDialog(activity, "保存完毕", "图片已保存到相册，文案已复制", "打开微信", "好的", new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        openWX(activity);
                                    }
                                }, new OnCancelListener() {
                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            }
                            else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(activity,"图片已保存到相册");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Entry point for sharing one optional bitmap plus image URLs to the target named by third. It
     * uses the same permission gate as saveImage.
     */
    public static void shareImage(Activity activity,String third,Bitmap bitmap,List<String> images,String desc){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        Tools.getInstance().requestPermission(activity, "分享图片需要用到存储权限", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean status) {
                if (status) {
                    shareImageHandle(activity, third, bitmap, images, desc);
                }
            }
        }, Arrays.asList(PermissionLists.getWriteExternalStoragePermission()));
    }

    /**
     * third is dereferenced directly by contains and equals, so it must not be null.
     */
    private static void shareImageHandle(Activity activity,String third,Bitmap bitmap,List<String> images,String desc){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        // Any key containing "wechat" (both "wechat" and "wechat_circle") needs the com.tencent.mm
        // check. The two QQ keys check their own packages, and "weibo" has no install check.
        if (third.contains("wechat") && !Tools.getInstance().isWechatExist(activity)) {
            Tools.getInstance().ShowToast(activity,"未安装微信");
            return;
        }
        if (third.equals("qq") && !Tools.getInstance().isAppExist(activity,"com.tencent.mobileqq")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ");
            return;
        }
        if (third.equals("qqzone") && !Tools.getInstance().isAppExist(activity,"com.qzone")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ空间");
            return;
        }
        // The wechat_circle route with URLs copies nothing here, because it ends in saveImage2,
        // which copies desc after saving. Every other route copies non-empty text now.
        if (third.equals("wechat_circle") && images != null && !images.isEmpty()) {
            Tools.getInstance().ShowHud(activity,"稍等");
        }
        else {
            if (desc != null && desc.length() > 0) {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("惠汪", desc);
                clipboardManager.setPrimaryClip(clipData);
            }
            // This HUD text is shown whether or not anything was copied. For example,
            // showShareMenuWithBitmap passes null desc here, having copied its own text
            // beforehand.
            Tools.getInstance().ShowHud(activity,"文案已复制，请稍等");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Multi-image wechat_circle path. The bitmap and every URL that downloads are
                // gathered in memory and handed to saveImage2 on the UI thread, which saves them
                // to the album. If nothing came through, a retry toast is shown instead.
                if (third.equals("wechat_circle") && images != null && !images.isEmpty()) {
                    List<Bitmap> imageArr = new ArrayList<>();
                    if (bitmap != null) {
                        imageArr.add(bitmap);
                    }
                    for (int i = 0; i < images.size(); i++) {
                        Bitmap bp = downloadImg(images.get(i));
                        if (bp != null) {
                            imageArr.add(bp);
                        }
                    }
                    // The gathered bitmaps are only in memory. If the activity has finished, they
                    // are dropped and nothing is saved.
                    if (!Tools.getInstance().isActivityDestory(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.getInstance().HideHud();
                                if (!imageArr.isEmpty()) {
                                    saveImage2(activity, imageArr, desc);
                                }
                                else {
                                    Tools.getInstance().ShowToast(activity,"图片下载失败，请重试");
                                }
                            }
                        });
                    }
                }
                else {
                    List<File> imageArr = new ArrayList<>();
                    // For keys containing "qq" ("qq" and "qqzone"), the bitmap is left out and
                    // only the URL images are sent.
                    if (bitmap != null && !third.contains("qq")) {
                        // Files get fixed names in sharePicPath: the bitmap is share1.jpg, and URL
                        // i is share(i+2).jpg. For example, two URLs give share2.jpg and
                        // share3.jpg. Each call overwrites same-named files from an earlier share.
                        File img0 = saveSharePic(bitmap,"share1.jpg");
                        if (img0 != null) {
                            imageArr.add(img0);
                        }
                    }
                    if (images != null) {
                        for (int i = 0; i < images.size(); i++) {
                            Bitmap bp = downloadImg(images.get(i));
                            // If downloadImg returns null, saveSharePic also returns null and the
                            // entry is dropped. A failed URL leaves a gap in the numbering rather
                            // than shifting later names.
                            File sharePic = saveSharePic(bp,"share" + (i + 2) + ".jpg");
                            if (sharePic != null) {
                                imageArr.add(sharePic);
                            }
                        }

                    }
                    if (!Tools.getInstance().isActivityDestory(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.getInstance().HideHud();
                                // Worked case: a null bitmap with null or empty images leaves
                                // imageArr empty. That ends in the retry toast, not an intent.
                                if (!imageArr.isEmpty()) {
                                    Intent intent = new Intent();
                                    // The component starts as the wechat_circle target, so a key
                                    // that matches none of the branches below also goes there.
                                    ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
                                    if (third.equals("wechat_circle")) {
                                        cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
                                    }
                                    else if (third.equals("wechat")) {
                                        cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
                                    }
                                    else if (third.equals("qq")) {
                                        cmp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
                                    }
                                    else if (third.equals("qqzone")) {
                                        cmp = new ComponentName("com.qzone","com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                                    }
                                    else if (third.equals("weibo")) {
                                        cmp = new ComponentName("com.sina.weibo","com.sina.weibo.composerinde.ComposerDispatchActivity");
                                    }
                                    intent.setComponent(cmp);
                                    intent.setType("image/*");
                                    // Several files use ACTION_SEND_MULTIPLE with a Uri list. One
                                    // file, and any wechat_circle share, uses ACTION_SEND with the
                                    // first file. On this path wechat_circle has at most the
                                    // bitmap file, because the case with URLs took the branch
                                    // above.
                                    if (!third.equals("wechat_circle") && imageArr.size() != 1) {
                                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                        ArrayList<Uri> files = new ArrayList<Uri>();
                                        for (File path : imageArr) {
                                            Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, AUTHORITY, path) : FileUtil.getFileUri(activity, null, path);
                                            files.add(uri);
                                        }
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                    }
                                    else {
                                        Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, AUTHORITY, imageArr.get(0)) : FileUtil.getFileUri(activity, null, imageArr.get(0));
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    }
                                    // EXTRA_TEXT is attached only for non-empty desc. The same
                                    // text was also copied to the clipboard before the HUD
                                    // appeared.
                                    if (desc != null && !desc.isEmpty()) {
                                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                                    }
                                    // setFlags replaces any earlier flags on the intent with
                                    // FLAG_ACTIVITY_NEW_TASK alone.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                                else {
                                    Tools.getInstance().ShowToast(activity,"图片下载失败，请重试");
                                }

                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Works like shareImage, but for bitmaps already in memory and with no URLs to download.
     */
    public static void shareImageWithBitmaps(Activity activity,String third,List<Bitmap> bps,String desc){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        Tools.getInstance().requestPermission(activity, "分享图片需要用到存储权限", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean status) {
                if (status) {
                    shareImageWithBitmapsHandle(activity,third,bps,desc);
                }
            }
        }, Arrays.asList(PermissionLists.getWriteExternalStoragePermission()));
    }

    /**
     * Only wechat_circle with more than one bitmap goes to saveImage2. wechat_circle with one
     * bitmap is written and sent as a file, like the other keys.
     */
    private static void shareImageWithBitmapsHandle(Activity activity,String third,List<Bitmap> bps,String desc){
        if (third.contains("wechat") && !Tools.getInstance().isWechatExist(activity)) {
            Tools.getInstance().ShowToast(activity,"未安装微信");
            return;
        }
        if (third.equals("qq") && !Tools.getInstance().isAppExist(activity,"com.tencent.mobileqq")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ");
            return;
        }
        if (third.equals("qqzone") && !Tools.getInstance().isAppExist(activity,"com.qzone")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ空间");
            return;
        }
        if (third.equals("wechat_circle") && bps != null && bps.size() > 1) {
            Tools.getInstance().ShowHud(activity,"稍等");
        }
        else {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", desc);
            clipboardManager.setPrimaryClip(clipData);
            Tools.getInstance().ShowHud(activity,"文案已复制，请稍等");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (third.equals("wechat_circle") && bps != null && bps.size() > 1) {
                    // saveImage2 is posted back to the main thread and requests permission again
                    // before saving.
                    if (!Tools.getInstance().isActivityDestory(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.getInstance().HideHud();
                                saveImage2(activity, bps, desc);
                            }
                        });
                    }
                    // Leaves the worker thread without writing any files for the saveImage2 case.
                    return;
                }
                // bps 生成图片
                List<File> imageArr = new ArrayList<>();
                if (bps != null) {
                    for (int i = 0; i < bps.size(); i++) {
                        // Bitmaps are numbered from share2.jpg, the same names shareImageHandle
                        // gives its URL images, so the two methods overwrite each other's files.
                        // For example, three bitmaps give share2.jpg, share3.jpg and share4.jpg.
                        File sharePic = saveSharePic(bps.get(i),"share" + (i + 2) + ".jpg");
                        if (sharePic != null) {
                            imageArr.add(sharePic);
                        }
                    }
                }
                if (!Tools.getInstance().isActivityDestory(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Tools.getInstance().HideHud();
                            // The list is empty only when bps is null or empty, or every write
                            // failed (no usable external storage, a null bitmap, a compress or I/O
                            // error). The toast then still speaks of a failed download.
                            if (imageArr.size() > 0) {
                                Intent intent = new Intent();
                                ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
                                if (third.equals("wechat_circle")) {
                                    cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
                                }
                                else if (third.equals("wechat")) {
                                    cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
                                }
                                else if (third.equals("qq")) {
                                    cmp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
                                }
                                else if (third.equals("qqzone")) {
                                    cmp = new ComponentName("com.qzone","com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                                }
                                else if (third.equals("weibo")) {
                                    cmp = new ComponentName("com.sina.weibo","com.sina.weibo.composerinde.ComposerDispatchActivity");
                                }
                                intent.setComponent(cmp);
                                intent.setType("image/*");
                                // Same single-versus-multiple rule as in shareImageHandle. Here
                                // wechat_circle arrives with at most one file, because the case
                                // with more than one bitmap returned earlier.
                                if (!third.equals("wechat_circle") && imageArr.size() != 1) {
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    ArrayList<Uri> files = new ArrayList<Uri>();
                                    for (File path : imageArr) {
                                        Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, AUTHORITY, path) : FileUtil.getFileUri(activity, null, path);
                                        files.add(uri);
                                    }
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                }
                                else {
                                    Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, AUTHORITY, imageArr.get(0)) : FileUtil.getFileUri(activity, null, imageArr.get(0));
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                }
                                if (desc != null && desc.length() > 0) {
                                    intent.putExtra(Intent.EXTRA_TEXT,desc);
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                            else {
                                Tools.getInstance().ShowToast(activity,"图片下载失败，请重试");
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The body runs as the onlogin callback handed to LoginUtils.setIlogin together with the
     * activity. The invite link comes from the cloud function "wechat_invite_url", called with the
     * current user's object id, and is then kept in gzh_invite_url.
     */
    public static void shareGzh(Activity activity){
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                LCObject user = LCUser.getCurrentUser();
                // A cached link longer than 6 characters skips the cloud call. The initial empty
                // string fails this test, so the first call always fetches.
                if (gzh_invite_url != null && gzh_invite_url.length() > 6) {
                    createSharePicGzh(activity);
                }
                else {
                    Tools.getInstance().ShowHud(activity);
                    Map<String,Object> params = new HashMap<>();
                    params.put("user_id",user.getObjectId());
                    // The reply is a JSON string. "code" 0 means success, with the link in "url";
                    // any other code shows "errStr" as a toast. An exception, a null result, or a
                    // result of 3 characters or fewer shows a generic failure toast. The link is
                    // cached only on success.
                    LCCloud.<String>callFunctionInBackground("wechat_invite_url",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result, LCException e) {
                            Tools.getInstance().HideHud();
                            if (e == null && result != null && result.length() > 3) {
                                final JSONObject jsonObject = JSON.parseObject(result);
                                if (jsonObject.getIntValue("code") != 0) {
                                    Tools.getInstance().ShowToast(activity,jsonObject.getString("errStr"));
                                }
                                else {
                                    gzh_invite_url = jsonObject.getString("url");
                                    createSharePicGzh(activity);
                                }
                            }
                            else {
                                Tools.getInstance().ShowToast(activity,"生成分享图失败");
                            }
                        }
                    }));
                }
            }
        },activity);
    }

    /**
     * Empty until a successful cloud reply. In the shown code it is set nowhere else, so it then
     * lasts for the process.
     */
    private static String gzh_invite_url = "";
    /**
     * Built once from a downloaded background and a QR of gzh_invite_url. It is assigned only in
     * createSharePicGzh.
     */
    private static Bitmap gzh_shareBitmap;
    /**
     * The first call downloads the background with downloadImg2 (no width rewrite) on a worker
     * thread, draws the QR in, and opens the share menu. Later calls go straight to the menu with
     * the cached bitmap. The two paths pass different caption texts.
     */
    private static void createSharePicGzh(Activity activity){
        if (gzh_shareBitmap == null) {
            Tools.getInstance().ShowHud(activity);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bgBitmap = downloadImg2("https://static.sharehost.example/waimai_hb2.jpg");
                    if (!Tools.getInstance().isActivityDestory(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Tools.getInstance().HideHud();
                                // A failed download leaves gzh_shareBitmap null, so the next call
                                // tries again from the download.
                                if (bgBitmap == null) {
                                    Tools.getInstance().ShowToast(activity,"生成分享图出错，请重试 或 联系客服");
                                }
                                else {
                                    // gzh_invite_url is either already cached or was set by
                                    // shareGzh just before this method was called.
                                    Bitmap qrcodeBitmap = QRCodeUtil.createQRCodeBitmap(gzh_invite_url,200,200);
                                    // The cached field is set only to the composed result, so
                                    // later calls reuse an image with the QR already drawn in. The
                                    // QR is 200×200, and 400, 1380 are the placement arguments.
                                    gzh_shareBitmap = ImageUtil.createWaterMaskImage(bgBitmap,qrcodeBitmap,400,1380);
                                    Tools.getInstance().HideHud();
                                    showShareMenuWithBitmap(activity,gzh_shareBitmap,"每天领外卖红包，还有霸王餐，更能打车、肯德基、电影票省钱🧧");
                                }
                            }
                        });
                    }
                }
            }).start();
        }
        else {
            showShareMenuWithBitmap(activity,gzh_shareBitmap,"每天都能免费领美团饿了么外卖红包，最高66元，还有0元购、肯德基、电影票省钱🧧");
        }
    }



    /**
     * Text-only share. wechat_circle copies desc and offers a dialog that opens the app, and no
     * intent is sent for it. Other keys send ACTION_SEND with type text/plain, EXTRA_SUBJECT and
     * EXTRA_TEXT straight to the chosen component. The install checks are the same as in the image
     * methods.
     */
    public static void shareText(Activity activity,String third,String desc){
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }
        if (third.contains("wechat") && !Tools.getInstance().isWechatExist(activity)) {
            Tools.getInstance().ShowToast(activity,"未安装微信");
            return;
        }
        if (third.equals("qq") && !Tools.getInstance().isAppExist(activity,"com.tencent.mobileqq")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ");
            return;
        }
        if (third.equals("qqzone") && !Tools.getInstance().isAppExist(activity,"com.qzone")) {
            Tools.getInstance().ShowToast(activity,"未安装QQ空间");
            return;
        }
        if (third.equals("wechat_circle")) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", desc);
            clipboardManager.setPrimaryClip(clipData);
            Tools.getInstance().ShowDialog(activity, "已复制", "文案已复制", "打开微信", "好的", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    openWX(activity);
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel() {

                }
            });
        }
        else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Same component table as the image methods. An unknown key falls back to the
            // wechat_circle target.
            ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
            if (third.equals("wechat_circle")) {
                cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
            }
            else if (third.equals("wechat")) {
                cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
            }
            else if (third.equals("qq")) {
                cmp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
            }
            else if (third.equals("qqzone")) {
                cmp = new ComponentName("com.qzone","com.qzonex.module.operation.ui.QZonePublishMoodActivity");
            }
            else if (third.equals("weibo")) {
                cmp = new ComponentName("com.sina.weibo","com.sina.weibo.composerinde.ComposerDispatchActivity");
            }
            intent.setComponent(cmp);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"分享");
            intent.putExtra(Intent.EXTRA_TEXT,desc);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Copies non-empty desc and shows a toast, then opens a RewritePopwindow limited by
     * setOnlyShowWechat. A tap passes the bitmap to shareImage with null images and null desc. So
     * the text reaches the target only through the clipboard.
     */
    public static void showShareMenuWithBitmap(final Activity activity, final Bitmap bitmap, String desc){
        if (desc != null && desc.length() > 0) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", desc);
            clipboardManager.setPrimaryClip(clipData);
            Tools.getInstance().ShowToast(activity,"分享文案已经复制");
        }

        RewritePopwindow popwindow = new RewritePopwindow(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast expects each popup button to carry its share key as a String tag. Any
                // other tag type throws ClassCastException.
                String shareType = (String)v.getTag();
                ShareUtil.shareImage(activity, shareType, bitmap, null, null);
            }
        });
        popwindow.setOnlyShowWechat();
        // Anchored at the bottom center of the window's decor view with zero offsets.
        popwindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Like showShareMenuWithBitmap, but the image is downloaded only after a button is tapped. The
     * download runs on a new thread, and shareImage is then called on the UI thread.
     */
    public static void showShareMenuWithImageUrl(final Activity activity, final String imgUrl, String desc){
        if (desc != null && desc.length() > 0) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", desc);
            clipboardManager.setPrimaryClip(clipData);
            Tools.getInstance().ShowToast(activity,"分享文案已经复制");
        }

        RewritePopwindow popwindow = new RewritePopwindow(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareType = (String)v.getTag();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No HUD covers this download. On failure bp is null, so shareImage finds
                        // no bitmap and no URLs, builds an empty file list, and shows the retry
                        // toast. The install check for the chosen key still runs first.
                        final Bitmap bp = downloadImg(imgUrl);
                        if (!Tools.getInstance().isActivityDestory(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareUtil.shareImage(activity, shareType, bp, null, null);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        popwindow.setOnlyShowWechat();
        popwindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Picture and text to the platform named as ShareSDK names it (other names go to weibo); the
     * link travels in text, which is copied for pasting.
     */
    public static void share(Activity activity, String platform, Bitmap bitmap, String text, String url) {
        // platform is compared with equals, so it must not be null. Any name other than the four
        // matched ones becomes "weibo".
        String third = platform.equals(Wechat.NAME) ? "wechat" : platform.equals(WechatMoments.NAME) ? "wechat_circle"
                : platform.equals(QQ.NAME) ? "qq" : platform.equals(QZone.NAME) ? "qqzone" : "weibo";
        // Arrays.asList gives a one-element list, so wechat_circle never takes the saveImage2
        // branch here and is sent as one file. A null bitmap becomes a list holding null. No file
        // is written for it, and the retry toast follows.
        shareImageWithBitmaps(activity, third, Arrays.asList(bitmap), text);
    }

    /**
     * No platform chosen yet: the share menu offers them.
     */
    public static void share(Activity activity, Bitmap bitmap, String text, String url) {
        // The text is copied to the clipboard by showShareMenuWithBitmap. The chosen target then
        // receives only the picture.
        showShareMenuWithBitmap(activity, bitmap, text);
    }

    /**
     * Opens the popup without the setOnlyShowWechat call used by the image menus. Each tap hands
     * the tag key and desc to shareText.
     */
    public static void showShareMenuWithText(final Activity activity, final String desc){
        RewritePopwindow popwindow = new RewritePopwindow(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareType = (String)v.getTag();
                ShareUtil.shareText(activity, shareType, desc);
            }
        });
        popwindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Decodes the bundled help_bg drawable, draws a QR of qrCodeContent onto it, and opens the
     * bitmap share menu with a fixed caption.
     */
    public static void shareHelpImage(Activity activity,String qrCodeContent){
        Bitmap shareBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.help_bg);

        // Scale is relative to a 756-pixel-wide layout, and dividing by 756.0 keeps fractional
        // values. A 1512-wide drawable gives scale 2.0: the QR is 276 px, with placement arguments
        // 1040 and 2220. At 756 wide the raw 138, 520 and 1110 are used.
        float scale = (float)(shareBitmap.getWidth() / 756.0);

        // The cast truncates. For example, 138 × 1.1 = 151.8 becomes a 151-pixel QR.
        int qrcodeSize = (int)(138 * scale);
        Bitmap qrcodeBitmap = QRCodeUtil.createQRCodeBitmap(qrCodeContent,qrcodeSize,qrcodeSize);
        shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap,qrcodeBitmap,520.0f * scale,1110.0f * scale);
        showShareMenuWithBitmap(activity,shareBitmap,"刚下个单了，帮我助力一下 \uD83D\uDE0A");
    }



    // FileProvider的authority
    private static final String AUTHORITY = "com.daltatro.xiami.fileProvider";
    // 分享图保存路径
    private static final String sharePicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "xmzk"+ File.separator+"sharepic"+File.separator;

    /**
     * Writes the bitmap as JPEG at quality 90, replacing any file of the same name. It returns
     * null when SDCardUtils.isSDCardEnableByEnvironment() is false, the bitmap is null or writing fails. Exceptions while writing are printed
     * and null is returned. Runs on the caller's thread.
     */
    private static File saveSharePic(Bitmap sharePic,String fileName){
        // When external storage is not usable or the bitmap is null, null is returned before any
        // directory is created.
        if (!SDCardUtils.isSDCardEnableByEnvironment() || sharePic == null) {
            return null;
        }
        // 保存新的
        File sharePicDir = new File(sharePicPath);
        // Creates the xmzk/sharepic directory under the external storage root on first use.
        if (!sharePicDir.exists()) {
            sharePicDir.mkdirs();
        }
        File shareFile = new File(sharePicPath, fileName);
        // Names are reused across shares, so an earlier file with this name is removed first.
        if (shareFile.exists()) {
            shareFile.delete();
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(shareFile)) {
            // When compress reports failure, null is returned, but the file opened above stays on
            // disk.
            if (!sharePic.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                return null;
            }
            // The explicit close runs before try-with-resources closes the stream again. A second
            // close of a FileOutputStream has no further effect.
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return shareFile;
    }

    /**
     * Blocking fetch that returns a Bitmap or null. The URL first passes through
     * QiniuImageUtil.setWidth with 600, and the stream is decoded by BitmapFactory. Any exception
     * is printed and yields null: a malformed URL, an I/O error, or an HTTP error status raised by
     * getInputStream. Data that cannot be decoded also yields null. Every caller in this class
     * runs it off the main thread.
     */
    public static Bitmap downloadImg(String url){
        Bitmap bitmap = null;
        try{
            URL fileUrl = new URL(QiniuImageUtil.setWidth(url,600));
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            // Only a 5000 ms read timeout is set. Connecting uses HttpURLConnection's default
            // timeout.
            conn.setReadTimeout(5000);
            // try-with-resources closes the stream, and finally disconnects the connection even
            // when decoding throws.
            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Same as downloadImg, but the URL is used exactly as given without the width rewrite. It
     * fetches the background for the invite image.
     */
    public static Bitmap downloadImg2(String url){
        Bitmap bitmap = null;
        try{
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setReadTimeout(5000);
            try (InputStream is = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }
}
