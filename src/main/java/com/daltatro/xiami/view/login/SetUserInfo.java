/*
 * Lets the logged-in user view nickname, avatar and withdrawal account details, and replace the
 * avatar. onCreate reads the current user, then initViews fills the views and wires the back,
 * avatar and save buttons. Saving runs uploadAvatar: it requests an upload token from a cloud
 * function, sends the file with the upload SDK while a progress dialog tracks it, then stores the
 * resulting URL on the user and closes the screen. The avatarUri and progressDialog fields are
 * shared between these asynchronous callbacks.
 */
package com.daltatro.xiami.view.login;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.language.LanguageConfig;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SetUserInfo extends AppCompatActivity {
    private ImageView avatarView;
    private AVUser currentUser;
    /**
     * uploadAvatar does nothing while this is null.
     */
    private Uri avatarUri = null;
    /**
     * Created in the token callback, then updated by the progress handler and cancelled by the
     * completion handler.
     */
    private MaterialDialog progressDialog = null;
    private TextView nicknameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait, so a rotation does not recreate the activity mid-upload.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_set_user_info);

        // Must be set before initViews, which reads this user's fields directly and needs a
        // logged-in user.
        currentUser = AVUser.getCurrentUser();

        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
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

    private void initViews(){

        ImageButton btnBack = (ImageButton) findViewById(R.id.back_btn);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        nicknameView = (TextView) findViewById(R.id.nickname);
        nicknameView.setText(currentUser.getString("nickname"));

        avatarView = (ImageView) findViewById(R.id.avatar);
        String imageUrl = currentUser.getString("image");
        GlideApp.with(this).load(imageUrl).placeholder(R.drawable.pic_bg).into(avatarView);

        TextView cash_account = (TextView) findViewById(R.id.cash_account);
        String accountCheck= currentUser.getString("account");
        // A missing account shows as an empty value rather than the text "null".
        String accountStr = (accountCheck == null?"":accountCheck);
        cash_account.setText("提现支付宝账号：" + accountStr);

        TextView cash_name = (TextView) findViewById(R.id.cash_account_name);
        String accountNameCheck= currentUser.getString("account_name");
        String accountNameStr = (accountNameCheck == null?"":accountNameCheck);
        cash_name.setText("提现支付宝账号真实姓名：" + accountNameStr);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the gallery limited to images, using Glide for thumbnails and a Chinese
                // interface.
                PictureSelector.create(SetUserInfo.this)
                        .openGallery(SelectMimeType.ofImage())
                        .setImageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎
                        .setLanguage(LanguageConfig.CHINESE)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(java.util.ArrayList<LocalMedia> result) {
                            }

                            @Override
                            public void onCancel() {

                            }
                        });


            }
        });

        Button updateBtn = (Button) findViewById(R.id.save);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                uploadAvatar();

            }
        });

    }


    private void uploadAvatar() {


        // Without a chosen file there is nothing to upload, so the save button returns without
        // showing the HUD.
        if (avatarUri == null) {
            return;
        }

        String objectId = currentUser.getObjectId();

        // Object id followed by the millisecond clock, e.g. id "u1" at 42 ms gives "u142.jpg", so
        // each save makes a new name.
        final String fileName = String.format("%s%d.jpg", objectId, System.currentTimeMillis());

        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("resName", fileName);

        // The HUD covers the token request; it is hidden in the success branch before the progress
        // dialog appears.
        Tools.getInstance().ShowHud(this);

        // The cloud function receives the chosen file name and is expected to return a map holding
        // "token" and "domain".
        AVCloud.callFunctionInBackground("getQiniuPicUptoken", infoMap, new FunctionCallback() {
            @Override
            public void done(Object object, AVException e) {
                onTokenResult((Map<String, String>) object, e);
            }
            public void onTokenResult(Map<String, String> result, AVException error) {

                if (error == null) {

                    // The HUD is swapped for a determinate dialog running 0 to 100 that the
                    // progress handler drives.
                    Tools.getInstance().HideHud();

                    progressDialog = new MaterialDialog
                            .Builder(SetUserInfo.this)
                            .title("图片上传中...")
                            .progress(false, 100, true)
                            .show();

                    String token = result.get("token");
                    final String domain = result.get("domain");
                    UploadManager uploadManager = new UploadManager();

                    // Uploads the local file under fileName using the server-issued token, so the
                    // stored key matches the name sent to the cloud function.
                    uploadManager.put(avatarUri.getPath(), fileName, token, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, final ResponseInfo info, JSONObject res) {

                            // The completion handler may run off the main thread, so dialog and
                            // view work is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (info.isOK()) {
                                        progressDialog.setContent("上传完成!");
                                        progressDialog.cancel();
                                        // Plain concatenation, so domain must already end with
                                        // whatever separator the URL needs.
                                        String image_url = String.format("%s%s", domain, fileName);
                                        // The user is fetched again here rather than using the
                                        // field; if no one is logged in the URL is not saved and
                                        // the screen stays open.
                                        AVUser currentUser = AVUser.getCurrentUser();

                                        if (currentUser != null) {

                                            currentUser.put("image", image_url);
                                            // Makes the save refresh the local user with the
                                            // server's stored values.
                                            currentUser.setFetchWhenSave(true);
                                            currentUser.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(AVException e) {

                                                    if (e == null) {

                                                        // The profile view is refreshed before this screen
                                                        // closes with the same slide-out used by the back
                                                        // button.
                                                        Tools.getInstance().refreshMeView();
                                                        finish();
                                                        overridePendingTransition(R.anim.anim_no,R.anim.slide_right);

                                                    } else {

                                                        Tools.getInstance().ShowError(SetUserInfo.this, e);
                                                    }
                                                }
                                            });

                                        }


                                    } else {

                                        progressDialog.cancel();
                                        Tools.getInstance().ShowToast(SetUserInfo.this, "图片上传失败!");
                                    }

                                }
                            });

                        }
                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                            // Guarded because progress may be reported when the dialog is absent;
                            // a fraction of 0.37 becomes 37 on the 0–100 scale.
                            if (progressDialog != null) {
                                progressDialog.setProgress((int) (percent * 100));
                            }
                        }
                    }, null));

                } else {

                    // A failed token request shows the error and skips the upload.
                    Tools.getInstance().ShowError(SetUserInfo.this, error);
                }


            }
        });
    }

}
