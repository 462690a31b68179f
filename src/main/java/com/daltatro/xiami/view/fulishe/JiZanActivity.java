/*
 * Lets the signed-in user join a like-collecting task: they pick one screenshot, it is uploaded to
 * Qiniu storage with a token from a cloud function, and it is recorded on a jizan_order object
 * whose state sets the status text. onCreate builds the share text, wires the buttons in initViews
 * and calls loadOrderState, which loads the user's newest order into currentOrder. uploadPicture
 * either updates that order or creates one, then reloads the state. Both share buttons go through
 * shareInvite, which first gets a short invite URL, then shareToChannel, which builds the poster
 * once through ShareImageTask and WatermarkTask and reuses it after that.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionDescriptionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.language.LanguageConfig;
import com.luck.picture.lib.permissions.PermissionConfig;
import com.luck.picture.lib.utils.DensityUtil;
import com.luck.picture.lib.utils.PictureFileUtils;
import com.luck.picture.lib.widget.MediumBoldTextView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述：集赞
 *
 */
public class JiZanActivity extends AppCompatActivity {

    /**
     * File URI of the picked image's gallery copy, set in the picker callback just before
     * uploadPicture reads it.
     */
    private Uri imageUri = null;

    /**
     * Short invite URL, empty until shareInvite's cloud call succeeds; it is also encoded into the
     * poster's QR code.
     */
    String shareUrl = "";
    /**
     * Set in onCreate with the user's invite_id, then replaced by WatermarkTask once the poster
     * has been built.
     */
    String shareText = "";
    /**
     * Null until ShareImageTask downloads the background; after WatermarkTask stamps the QR code
     * on it, later shares reuse it directly.
     */
    Bitmap shareBitmap;
    private TextView stateText = null;
    private ImageView uploadImage = null;

    /**
     * The user's newest jizan_order, or null when none exists; it decides whether an upload
     * updates or creates an order, and it blocks resubmission while its state is 0.
     */
    private LCObject currentOrder = null;

    /**
     * 上传图片
     */
    private void uploadPicture() {
        //获取上传凭证
        LCObject currentUser = LCUser.getCurrentUser();
        // The storage key is the user's objectId followed directly by the millisecond time, with
        // no separator, e.g. id "u1" at 1000 gives "u11000.jpg"; the same key later builds the
        // public image URL.
        final String resName = String.format(Locale.CHINESE, "%s%d.jpg", currentUser.getObjectId(), System.currentTimeMillis());
        Map<String, Object> params = new HashMap<>();
        params.put("resName", resName);
        Tools.getInstance().ShowHud(this, "图片上传中...");
        // The cloud function is expected to return a map holding "token" and "domain"; a failure
        // goes to the else branch, which hides the HUD and shows the error.
        LCCloud.<Map<String, String>>callFunctionInBackground("getQiniuPicUptoken", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
            @Override
            public void done(Map<String, String> m, LCException e) {
                if (e == null) {
                    final String token = m.get("token");
                    final String domain = m.get("domain");
                    final UploadManager uploadManager = new UploadManager();

                    // Uploads the local file resolved from imageUri under the key resName; the
                    // progress handler does nothing.
                    uploadManager.put(PictureFileUtils.getPath(JiZanActivity.this, imageUri), resName, token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject res) {
                                    if (info.isOK()) {
                                        // The domain and key are joined without adding a
                                        // separator, so domain "d/" and key "u11000.jpg" give
                                        // "d/u11000.jpg".
                                        final String picUri = String.format("%s%s", domain, resName);
                                        LCObject currentUser = LCUser.getCurrentUser();
                                        // A resubmission reuses the existing order, setting state
                                        // back to 0 (under review) and replacing the image; both
                                        // save callbacks reload the state whether or not the save
                                        // failed.
                                        if (currentOrder != null) {
                                            currentOrder.put("state", 0);
                                            currentOrder.put("image", picUri);
                                            currentOrder.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                @Override
                                                public void done(LCException e) {
                                                    loadOrderState();
                                                }
                                            }));
                                        } else {
                                            // user_id is the field that loadOrderState filters on,
                                            // so a new order shows up there once it is saved.
                                            LCObject order = new LCObject("jizan_order");
                                            order.put("image", picUri);
                                            order.put("user_id", currentUser.getObjectId());
                                            order.put("user", currentUser);
                                            order.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                @Override
                                                public void done(LCException e) {
                                                    loadOrderState();
                                                }
                                            }));
                                        }
                                        // The toast appears as soon as the save starts, before its
                                        // callback runs.
                                        Tools.getInstance().ShowToast(JiZanActivity.this, "客服将会在24小时内审核");
                                    } else {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowToast(JiZanActivity.this, "图片上传失败!");
                                    }
                                }
                            }, new UploadOptions(null, null, false,
                            new UpProgressHandler() {
                                @Override
                                public void progress(String key, double percent) {
                                }
                            }, null));
                } else {
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowError(JiZanActivity.this, e);
                }
            }
        }));
    }


    /**
     * Adds a banner explaining why the picker needs a permission, inserted into the picker
     * fragment's root view. Only the first permission is checked: camera, then audio recording,
     * otherwise storage. The tag lets removeExplainView find the banner again.
     */
    private static void addExplainView(ViewGroup rootView, String[] permissionArray) {
        int padding = DensityUtil.dip2px(rootView.getContext(), 10f);
        int paddingBottom = DensityUtil.dip2px(rootView.getContext(), 15f);
        TextView tv = new MediumBoldTextView(rootView.getContext());
        tv.setTag("TAG_EXPLAIN_VIEW");
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setPadding(padding, paddingBottom, padding, paddingBottom);
        String title;
        String explain;
        if (TextUtils.equals(permissionArray[0], PermissionConfig.CAMERA[0])) {
            title = "相机权限使用说明";
            explain = title + "\n用户app用于拍照/录视频";
        } else if (TextUtils.equals(permissionArray[0], "android.permission.RECORD_AUDIO")) {
            title = "录音权限使用说明";
            explain = title + "\n用户app用于采集声音";
        } else {
            title = "存储权限使用说明";
            explain = title + "\n用户app写入/下载/保存/读取/修改/删除图片、视频、文件等信息";
        }
        // The span covers only the title prefix, so for a 7-character title the 16dp size and
        // colour apply to [0, 7), and the explanation line keeps the 14sp text size.
        int start = 0;
        int end = start + title.length();
        SpannableStringBuilder spannableString = new SpannableStringBuilder(explain);
        spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(rootView.getContext(), 16f)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(0xFF333333), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        tv.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.ps_demo_permission_desc_bg));
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the banner below the view with id title_bar in the fragment's layout and
        // stretches it across the parent, minus 10dp margins.
        params.topToBottom = R.id.title_bar;
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.leftMargin = padding;
        params.rightMargin = padding;
        rootView.addView(tv, params);
    }

    private OnPermissionDescriptionListener createPermissionListener() {
        return new PermissionExplainListener();
    }

    /**
     * Static, so it holds no reference to the activity; the picker calls it to show the banner and
     * to remove it when the permission request ends.
     */
    private static class PermissionExplainListener implements OnPermissionDescriptionListener {
        @Override
        public void onPermissionDescription(Fragment fragment, String[] permissionArray) {
            View rootView = fragment.requireView();
            if (rootView instanceof ViewGroup) {
                addExplainView((ViewGroup) rootView, permissionArray);
            }
        }

        @Override
        public void onDismiss(Fragment fragment) {
            ViewGroup rootView = (ViewGroup) fragment.requireView();
            removeExplainView(rootView);
        }
    }

    /**
     * Looks the banner up by the same tag string that addExplainView sets.
     */
    private static void removeExplainView(ViewGroup rootView) {
        rootView.removeView(rootView.findViewWithTag("TAG_EXPLAIN_VIEW"));
    }

    /**
     * Fetches only the newest order for the current user (sorted by createdAt descending, first
     * result) and updates the status text and preview from it.
     */
    private void loadOrderState() {
        LCObject currentUser = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(JiZanActivity.this);
        LCQuery<LCObject> query = new LCQuery<>("jizan_order");
        query.whereEqualTo("user_id", currentUser.getObjectId());
        query.orderByDescending("createdAt");
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject lcObject, LCException e) {
                // The HUD is hidden before the isDestroyed check, so it is dismissed even when the
                // screen has already closed.
                Tools.getInstance().HideHud();
                if (isDestroyed()) return;
                if (lcObject == null) {
                    stateText.setText("活动状态：未提交");
                } else {
                    currentOrder = lcObject;
                    // The preview is a square half the screen width, e.g. 1080 px gives 540×540.
                    final int widthPx = (int) (Tools.getInstance().screenWidth * 0.5);
                    GlideApp.with(JiZanActivity.this).load(lcObject.getString("image")).override(widthPx, widthPx).into(uploadImage);
                    // State 0 means under review and 1 means approved; any other value counts as
                    // rejected, with errmsg shown as the reason when present.
                    final int state = lcObject.getInt("state");
                    if (state == 0) {
                        stateText.setText("活动状态：审核中");
                    } else if (state == 1) {
                        stateText.setText("活动状态：审核通过");
                    } else {
                        if (lcObject.getString("errmsg") != null) {
                            stateText.setText(String.format(Locale.CHINESE, "活动状态：审核不通过，原因：%s", lcObject.getString("errmsg")));
                        } else {
                            stateText.setText("活动状态：审核不通过");
                        }
                    }
                }
            }
        }));
    }

    private void initViews() {
        // Pushes the toolbar down by the status bar height so it sits below the status bar.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same finish-and-slide animation is used for the hardware back key and the
                // home menu item.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        ViewGroup btn_wx = findViewById(R.id.share_to_wx);
        btn_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite("wechat");
            }
        });

        ViewGroup btn_wx_circle = findViewById(R.id.wx_circle);
        btn_wx_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInvite("wechat_circle");
            }
        });

        TextView upload_button = findViewById(R.id.upload);
        upload_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An is_try of 1 marks the task as already done; a pending order (state 0) also
                // blocks a new pick; otherwise a single-image gallery picker opens with the
                // permission banner listener attached.
                if (LCUser.getCurrentUser().getInt("is_try") == 1) {
                    Tools.getInstance().ShowToast(JiZanActivity.this, "您已经完成该任务，请勿重复提交！");
                } else if (currentOrder != null && currentOrder.getInt("state") == 0) {
                    Tools.getInstance().ShowToast(JiZanActivity.this, "上次提交的截图还在审核中，请勿重复提交！");
                } else {
                    PictureSelector.create(JiZanActivity.this).openGallery(SelectMimeType.ofImage())
                            .setImageEngine(GlideEngine.createGlideEngine()).setSelectionMode(SelectModeConfig.SINGLE).setLanguage(LanguageConfig.CHINESE).setPermissionDescriptionListener(createPermissionListener())
                            .forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(ArrayList<LocalMedia> result) {
                                    if (result != null && result.size() > 0) {
                                        LocalMedia media = result.get(0);
                                        // The picked file is decoded to a bitmap through its
                                        // content URI and written to a gallery file, whose file
                                        // URI becomes imageUri; the preview is then shown and the
                                        // upload starts.
                                        if (media != null && media.getRealPath() != null) {
                                            Uri uri = QiniuImageUtil.getImageContentUri(JiZanActivity.this, media.getRealPath());
                                            imageUri = Uri.fromFile(QiniuImageUtil.getImageGalleryFile(JiZanActivity.this, QiniuImageUtil.getBitmapFromUri(JiZanActivity.this, uri)));
                                            uploadImage.setImageURI(imageUri);
                                            uploadPicture();
                                        } else {
                                            Tools.getInstance().ShowToast(JiZanActivity.this, "未获取图片");
                                        }
                                    } else {
                                        Tools.getInstance().ShowToast(JiZanActivity.this, "未获取图片");
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                }
            }
        });

        // These are assigned at the end of initViews, and onCreate calls loadOrderState only after
        // initViews, so its callback finds them set.
        stateText = findViewById(R.id.state);
        uploadImage = findViewById(R.id.upload_img);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through DisplayUtil with a factor of 1f; getResources applies the
        // same factor.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1f));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1f);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ji_zan);
        LCObject currentUser = LCUser.getCurrentUser();
        // Without a signed-in user the layout is shown, but no listeners are wired and no order
        // state is loaded.
        if (currentUser == null) {
            return;
        }
        // The user's invite_id is placed between asterisks in the copied text.
        shareText = String.format(Locale.CHINESE, "购物返现全网最高，极速提现，每日分红，客服良心服务！\n------\n复制这条信息*%d*\n打开APP，还能限时领取一次免单机会", currentUser.getInt("invite_id"));
        initViews();

        loadOrderState();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false, and only the back key closes the screen with the slide
        // animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 分享到微信
     */
    public void shareToChannel(final String channel) {
        // The first share shows a HUD and builds the poster on a worker thread; once shareBitmap
        // is set, it is shared right away along with the current shareText.
        if (shareBitmap == null) {
            Tools.getInstance().ShowHud(this);
            new Thread(new ShareImageTask(this, channel)).start();
        } else {
            ShareUtil.shareImage(this, channel, shareBitmap, null, shareText);
        }
    }


    public void shareInvite(final String channel) {
        // A shareUrl of at least 3 characters counts as already fetched. Otherwise the cloud
        // function shortens the invite link built from the user's objectId and caches the result.
        // On error, shareUrl stays unchanged, so the next tap tries again.
        if (shareUrl != null && shareUrl.length() >= 3) {
            shareToChannel(channel);
        } else {
            Tools.getInstance().ShowHud(JiZanActivity.this);
            final String normal_url = "https://invite.example/invite3?userId=" + LCUser.getCurrentUser().getObjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("normal_url", normal_url);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String shortUrl, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null) {
                        shareUrl = shortUrl;
                        shareToChannel(channel);
                    } else {
                        Tools.getInstance().ShowError(JiZanActivity.this, e);
                    }
                }
            }));
        }
    }

}
