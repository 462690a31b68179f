/*
 * Runs a rating task for the signed-in user. It loads the user's newest pingfen_order record from
 * LeanCloud and shows its review state, lets the user pick one screenshot from the gallery, and
 * uploads it to Qiniu storage. It then creates or updates the order with the image URL. A second
 * button opens the app's market page. The load callback, the click handler and the upload chain
 * all share currentOrder and orderStatusLoaded. The picker opens only once the status is loaded
 * and the newest order is not still pending.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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
import com.blankj.utilcode.util.RomUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.language.LanguageConfig;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PingfenActivity extends AppCompatActivity {

    private ImageView avatarView;
    /**
     * File URI of the local copy of the chosen screenshot. It is set just before uploadScreenshot
     * runs, and its getPath() is the local path handed to the uploader.
     */
    private Uri imageUri = null;
    private TextView stateText = null;
    /**
     * Newest pingfen_order row for this user, or null if none exists. If it is set, the next
     * upload overwrites this row instead of inserting a new one.
     */
    private LCObject currentOrder = null;
    /**
     * Becomes true only after a query finishes without a real error. Until then a tap on the
     * upload button reruns the query instead of opening the picker, so the first tap after logging
     * in may only load the state.
     */
    private boolean orderStatusLoaded = false;

    /**
     * Asks LeanCloud for the current user's pingfen_order rows, sorted newest first, and takes
     * only the first one. Callers must already have a current user, because its objectId is read
     * straight away.
     */
    private void loadOrderStatus() {
        LCObject user = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(this);
        LCQuery query = new LCQuery<>("pingfen_order");
        query.whereEqualTo("user_id", user.getObjectId());
        query.orderByDescending("createdAt");
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject lcObject, LCException e) {
                Tools.getInstance().HideHud();
                // The HUD is hidden first, so it is cleared even if the screen has gone away. The
                // views are then left alone, because they belong to a destroyed activity.
                if (isDestroyed()) return;
                // OBJECT_NOT_FOUND is expected when the user has never submitted anything, so it
                // falls through as an empty result. Every other error is shown and leaves
                // orderStatusLoaded false.
                if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                    Tools.getInstance().ShowError(PingfenActivity.this, e);
                    return;
                }
                orderStatusLoaded = true;
                // A missing record arrives here as null and shows the not-submitted state.
                if(lcObject != null) {
                    currentOrder = lcObject;
                    // The preview is decoded to a square of half the screen width, so a 1080 px
                    // screen loads a 540×540 image.
                    int scaleSize = (int)(Tools.getInstance().screenWidth.intValue() * 0.5);
                    GlideApp.with(PingfenActivity.this).load(lcObject.getString("image")).override(scaleSize, scaleSize).into(avatarView);
                    // State 0 means pending review and 1 means approved. Any other value is
                    // treated as rejected, and the reason from errmsg is appended only when it is
                    // present and not empty.
                    int state = lcObject.getInt("state");
                    if (state == 0) {
                        stateText.setText("活动状态：审核中");
                    } else if (state == 1) {
                        stateText.setText("活动状态：审核通过");
                    } else {
                        if(lcObject.getString("errmsg") != null && lcObject.getString("errmsg").length() > 0)
                            stateText.setText(String.format(Locale.CHINESE, "活动状态：审核不通过，原因：%s", lcObject.getString("errmsg")));
                        else
                            stateText.setText("活动状态：审核不通过");
                    }
                } else {
                    stateText.setText("活动状态：未提交");
                }
            }
        }));
    }

    private void initViews() {
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        stateText = findViewById(R.id.state);
        avatarView = findViewById(R.id.avatar);
        TextView qrcodeButton = findViewById(R.id.save);
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload flow runs inside the LoginUtils callback, so LCUser.getCurrentUser()
                // is expected to be set by the time onlogin runs.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        LCObject user = LCUser.getCurrentUser();
                        // A "pingfen" value of "1" on the user marks the task as done, and that
                        // check blocks any new submission before the order is even looked at.
                        if(user.getString("pingfen") != null && user.getString("pingfen").equals("1")) {
                            Tools.getInstance().ShowToast(PingfenActivity.this, "您已经完成该任务，请勿重复提交！");
                        } else {
                            if (!orderStatusLoaded) {
                                loadOrderStatus();
                            } else if(currentOrder != null && currentOrder.getInt("state") == 0) {
                                Tools.getInstance().ShowToast(PingfenActivity.this, "上次提交的截图还在审核中，请勿重复提交！");
                            } else {
                                PictureSelector.create(PingfenActivity.this)
                                        .openGallery(SelectMimeType.ofImage())
                                        .setImageEngine(GlideEngine.createGlideEngine())
                                        .setSelectionMode(SelectModeConfig.SINGLE)
                                        .setLanguage(LanguageConfig.CHINESE)
                                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                                            @Override
                                            public void onResult(ArrayList<LocalMedia> result) {
                                                // Only the first item is used, because the picker
                                                // runs in single-selection mode. An empty or null
                                                // result, or a missing real path, ends in the same
                                                // "no image" toast.
                                                if (result != null && result.size() > 0) {
                                                    LocalMedia selectImage = result.get(0);
                                                    if (selectImage != null && selectImage.getRealPath() != null) {
                                                        // The chosen file goes from a real path to a content
                                                        // URI, then to a Bitmap, then to a file written by
                                                        // QiniuImageUtil. The upload reads from that file,
                                                        // not from the original.
                                                        Uri galleryUri = QiniuImageUtil.getImageContentUri(PingfenActivity.this, selectImage.getRealPath());
                                                        Bitmap bitmap = QiniuImageUtil.getBitmapFromUri(PingfenActivity.this, galleryUri);
                                                        File file = QiniuImageUtil.getImageGalleryFile(PingfenActivity.this, bitmap);
                                                        imageUri = Uri.fromFile(file);
                                                        avatarView.setImageURI(imageUri);
                                                        // The upload starts as soon as the preview is set,
                                                        // with no extra confirmation step.
                                                        uploadScreenshot();
                                                    } else {
                                                        Tools.getInstance().ShowToast(PingfenActivity.this, "未获取图片");
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowToast(PingfenActivity.this, "未获取图片");
                                                }
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                            }
                        }
                    }
                }, PingfenActivity.this);
            }
        });
        TextView button = findViewById(R.id.pinfen);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens this app's own market page; when RomUtils.isHuawei() is true a market search is used
                    // instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName()+"&th_name=need_comment");
                    if(RomUtils.isHuawei()) {
                        uri = Uri.parse("market://search?q=惠汪");
                    }
                    // FLAG_ACTIVITY_NEW_TASK opens the market in its own task. If no app can
                    // handle the market URI, startActivity throws, which is caught below.
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }catch(ActivityNotFoundException e) {
                    // 没有应用市场时只做个友好的提示
                    Toast.makeText(PingfenActivity.this,"没有安装任何App市场应用 !",Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button, the hardware back key and the home menu item all close the
                // screen with the same slide-right animation.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    /**
     * Upload runs as a chain: fetch a Qiniu token from the cloud function, put the file, then save
     * the order. The HUD shown at the start is hidden on each ending path: token error, failed
     * put, or the save callback.
     */
    private void uploadScreenshot() {
        if (imageUri != null) {
            LCObject user = LCUser.getCurrentUser();
            // The object key is the user's objectId followed by the current milliseconds. For user
            // "u1" at 123 ms it becomes "u1123.jpg", which keeps keys from the same user apart.
            String fileName = String.format(Locale.CHINESE, "%s%d.jpg", user.getObjectId(), System.currentTimeMillis());
            Map<String, Object> param = new HashMap<>();
            param.put("resName", fileName);
            Tools.getInstance().ShowHud(this, "图片上传中...");
            // The cloud function receives the same key as resName and must return a map with
            // "token" and "domain"; both are read without a null check.
            LCCloud.<Map<String, String>>callFunctionInBackground("getQiniuPicUptoken", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                @Override
                public void done(Map<String, String> s, LCException e) {
                    if (e == null) {
                        String token = s.get("token");
                        String domain = s.get("domain");
                        UploadManager uploadManager = new UploadManager();
                        // The local file is stored under fileName, using a token bound to that
                        // name. The progress handler in the options does nothing.
                        uploadManager.put(imageUri.getPath(), fileName, token, new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                if (info.isOK()) {
                                    // The public URL is domain and key joined with no separator. A
                                    // domain "d/" with key "u1123.jpg" gives "d/u1123.jpg", so any
                                    // slash must already be in the domain.
                                    String image = String.format("%s%s", domain, fileName);
                                    LCObject user = LCUser.getCurrentUser();
                                    // For an existing order, state is reset to 0 so the order is
                                    // pending again, and the image is replaced. The same row is
                                    // reused rather than a new one being added.
                                    if (currentOrder != null) {
                                        currentOrder.put("state", 0);
                                        currentOrder.put("image", image);
                                        currentOrder.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                            @Override
                                            public void done(LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null) {
                                                    Tools.getInstance().ShowToast(PingfenActivity.this, "客服将会在24小时内审核");
                                                } else {
                                                    Tools.getInstance().ShowError(PingfenActivity.this, e);
                                                }
                                            }
                                        }));
                                    } else {
                                        // A new order stores the user both as a plain objectId
                                        // string, which loadOrderStatus queries on, and as a
                                        // pointer. State is not set here.
                                        LCObject order = new LCObject("pingfen_order");
                                        order.put("image", image);
                                        order.put("user_id", user.getObjectId());
                                        order.put("user", user);
                                        order.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                            @Override
                                            public void done(LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null) {
                                                    // currentOrder is assigned only after the save
                                                    // succeeds, so a failed insert still leads to a new
                                                    // row on the next try.
                                                    currentOrder = order;
                                                    Tools.getInstance().ShowToast(PingfenActivity.this, "客服将会在24小时内审核");
                                                } else {
                                                    Tools.getInstance().ShowError(PingfenActivity.this, e);
                                                }
                                            }
                                        }));
                                    }
                                } else {
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(PingfenActivity.this, "图片上传失败!");
                                }
                            }
                        }, new UploadOptions(null, null, false, new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {

                            }
                        }, null));
                    } else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowError(PingfenActivity.this, e);
                    }
                }
            }));
        } else {
            // This runs only if imageUri is still null, which the picker path never leaves it as.
            Tools.getInstance().ShowToast(this, "请先提交您评分的截图");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context and getResources both pass the same 1.0F factor to DisplayUtil, so the
        // context and any resources fetched later use the same display scaling.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0F));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1.0F);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait, which the SuppressLint above allows.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ping_fen);
        initViews();
        // With nobody logged in, no query is made and the not-submitted label is shown. The query
        // runs later from the upload button once a login finishes.
        if(LCUser.getCurrentUser() != null)
            loadOrderStatus();
        else
            stateText.setText("活动状态：未提交");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the custom animation. The method still returns false, so no
        // key, back included, is reported as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Only the toolbar home item is handled here; every other item goes to the superclass.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
