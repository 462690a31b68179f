/*
 * Shows a swipeable set of invite posters and the user's invite text, and shares a personalised
 * poster through one of four external apps. On creation it fills two parallel lists from the
 * current user's invite_id: one full-size poster URL and one layout config per slot. It then
 * builds the views and asks a cloud function to shorten a per-user link, storing the result in
 * shareUrl. A share button clamps the banner position into currentIndex and calls shareTo. shareTo
 * downloads the matching poster on a worker thread, stamps a QR code of shareUrl and the invite
 * code onto it, and calls itself again on the UI thread; that second pass copies a share text and
 * hands the poster to shareViaIntent. posterBitmap and generatedIndex cache the last stamped
 * poster, so repeated shares of the same slot skip the download.
 */
package com.daltatro.xiami.view.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.InviteConfig;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import gdut.bsx.share2.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteActivity extends AppCompatActivity {

    /**
     * Values for the type argument of shareViaIntent. Text sends only "text/plain"; image also
     * attaches a saved JPEG. Every button path in this class passes the image value.
     */
    public static int SHARE_TYPE_TEXT = 0;
    public static int SHARE_TYPE_IMAGE = 1;

    /**
     * Resized variants, used only for the banner preview. Index i here must match index i of
     * imageUrls and inviteConfigs, so the three sequences have to keep the same order and length.
     */
    private static final String[] HAIBAO_URLS = {
            "https://static.example/haibao8.png?imageView2/0/w/500/q/70",
            "https://static.example/haibao7.png?imageView2/0/w/500/q/70",
            "https://static.example/haibao1.jpg?imageView2/0/w/500/q/70",
            "https://static.example/haibao2.jpg?imageView2/0/w/500/q/70",
            "https://static.example/haibao3.jpg?imageView2/0/w/500/q/70",
            "https://static.example/haibao4.jpg?imageView2/0/w/500/q/70",
            "https://static.example/haibao5.jpg?imageView2/0/w/500/q/70"
    };

    /**
     * The poster after the QR code and text have been stamped on it; reassigned on each generation
     * and recycled in onDestroy.
     */
    private Bitmap posterBitmap;
    /**
     * Slot whose stamped poster is held in posterBitmap. The starting value -1 matches no slot, so
     * the first share always generates.
     */
    private int generatedIndex = -1;
    /**
     * Ratio of the downloaded poster's width to the 600-pixel reference width that every
     * InviteConfig rectangle is written in.
     */
    private float posterScale = 1.0f;

    /**
     * Set lazily by saveBitmapToFile to a directory path that already ends in the file separator.
     */
    private String cacheDir;

    /**
     * Poster slot chosen by the last share click, clamped before use.
     */
    private int currentIndex = 0;

    /**
     * Full-size poster URLs used for generation, filled by initInviteData; they stay empty when no
     * user is logged in.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<InviteConfig> inviteConfigs = new ArrayList<>();

    Banner banner;
    /**
     * Starts as a generic download link; onCreate replaces it with the shortened per-user link
     * only if the cloud call succeeds.
     */
    private String shareUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";

    /**
     * Adds seven URLs and seven configs, in banner order, or returns with both lists empty when no
     * user is logged in. Each rectangle is in coordinates of a 600-pixel-wide poster and is scaled
     * in shareTo. qr_size gives the QR position, and its width is used as both sides of the square
     * code. code_size gives the text origin and the width the text is laid out in.
     */
    protected void initInviteData() {
        AVUser user = AVUser.getCurrentUser();
        if(user == null){
            return;
        }

        imageUrls.add("https://static.example/haibao8.png");
        imageUrls.add("https://static.example/haibao7.png");
        imageUrls.add("https://static.example/haibao1.jpg");
        imageUrls.add("https://static.example/haibao2.jpg");
        imageUrls.add("https://static.example/haibao3.jpg");
        imageUrls.add("https://static.example/haibao4.jpg");
        imageUrls.add("https://static.example/haibao5.jpg");

        InviteConfig inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "注册邀请码: " + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(200, 470, 410, 700);
        inviteConfig.code_size = new Rect(0, 855, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = user.getLong("invite_id") + "";
        inviteConfig.code_color = Color.RED;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(195, 730, 405, 960);
        inviteConfig.code_size = new Rect(0, 555, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "邀请码: " + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(195, 750, 405, 960);
        inviteConfig.code_size = new Rect(0, 980, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "邀请码: " + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(195, 750, 405, 960);
        inviteConfig.code_size = new Rect(0, 980, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "邀请码: " + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(195, 750, 405, 960);
        inviteConfig.code_size = new Rect(0, 980, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "邀请码: " + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(195, 750, 405, 960);
        inviteConfig.code_size = new Rect(0, 980, 600, 1030);
        inviteConfigs.add(inviteConfig);

        inviteConfig = new InviteConfig();
        inviteConfig.url = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        inviteConfig.code = "邀请码：" + user.getLong("invite_id");
        inviteConfig.code_color = Color.WHITE;
        inviteConfig.code_center = true;
        inviteConfig.qr_size = new Rect(210, 760, 390, 940);
        inviteConfig.code_size = new Rect(0, 420, 600, 470);
        inviteConfigs.add(inviteConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite);
        // The lists must be filled before any share click, because the click handlers and shareTo
        // index inviteConfigs and imageUrls by slot.
        initInviteData();
        initViews();

        // The HUD shown here is hidden in the callback whether the call succeeds or fails; on
        // failure shareUrl keeps its default.
        AVUser user = AVUser.getCurrentUser();
        if(user != null) {
            Tools.getInstance().ShowHud(this);
            String inviteLink = "https://invite.example/invite3?userId=" + user.getObjectId();
            Map<String, Object> dicShortUrl = new HashMap<String, Object>();
            dicShortUrl.put("normal_url", inviteLink);
            // The cloud function receives the long link under "normal_url", and its result is cast
            // to String. The text view filled in initViews has already been formatted by the time
            // this arrives and does not update.
            AVCloud.callFunctionInBackground("get_normal_short_url", dicShortUrl, new FunctionCallback() {

                @Override
                public void done(Object object, AVException e) {
                    handleShortUrl((String) object, e);
                }

                public void handleShortUrl(String url, AVException e) {
                    Tools.getInstance().HideHud();
                    if (e == null) {
                        shareUrl = url;
                    }
                }
            });
        }
    }

    /**
     * Copies HAIBAO_URLS into a new list for the banner adapter; the array's order defines the
     * slot numbering that share clicks map back to.
     */
    public List<String> getImageUrls() {
        List<String> list = new ArrayList<>();
        for (String url : HAIBAO_URLS) {
            list.add(url);
        }
        return list;
    }

    /**
     * Wires the back button, the banner, the four share buttons and the copy button, and fills the
     * invite text view. Each share button carries its target as a tag from 0 to 3, which the
     * switch in shareTo maps to a share method.
     */
    protected void initViews() {

        ImageButton btnBack = (ImageButton)this.findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InviteActivity.this.finish();
                InviteActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

            }
        });

        // Auto-looping is turned off, and FIT_CENTER shows each preview whole.
        banner = findViewById(R.id.xgallery);
        GlideImageAdapter adapter = new GlideImageAdapter(getImageUrls());
        adapter.scaleType = ImageView.ScaleType.FIT_CENTER;
        banner.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(adapter)
                .setIndicator(new CircleIndicator(this))
                .isAutoLoop(false)
                .start();

        ImageButton btnWeixin = this.findViewById(R.id.weixin);
        // The first share button is sized to a fifth of the screen width. The same LayoutParams
        // object is then set on the other three buttons, so all four share one size.
        int imgWidth = Tools.getInstance().screenWidth / 5;
        ViewGroup.LayoutParams layoutParam = btnWeixin.getLayoutParams();
        layoutParam.height = imgWidth;
        layoutParam.width = imgWidth;
        btnWeixin.setLayoutParams(layoutParam);
        btnWeixin.setTag(0);
        btnWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner position minus one is clamped into the config range. Position 1 gives
                // slot 0; position 0 gives -1, which becomes 0; position 8 gives 7, which is
                // clamped to 6 with seven configs. The same clamp is repeated in all four
                // handlers.
                currentIndex = banner.getCurrentItem() - 1;
                if(currentIndex >= inviteConfigs.size()){
                    currentIndex = inviteConfigs.size() - 1;
                }
                if(currentIndex < 0){
                    currentIndex = 0;
                }
                shareTo((int)v.getTag());
            }
        });

        ImageButton btnPengyouquan = this.findViewById(R.id.pengyouquan);
        btnPengyouquan.setLayoutParams(layoutParam);
        btnPengyouquan.setTag(1);
        btnPengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex = banner.getCurrentItem() - 1;
                if(currentIndex >= inviteConfigs.size()){
                    currentIndex = inviteConfigs.size() - 1;
                }
                if(currentIndex < 0){
                    currentIndex = 0;
                }
                shareTo((int)v.getTag());
            }
        });

        ImageButton btnQQ = this.findViewById(R.id.qq);
        btnQQ.setLayoutParams(layoutParam);
        btnQQ.setTag(2);
        btnQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex = banner.getCurrentItem() - 1;
                if(currentIndex >= inviteConfigs.size()){
                    currentIndex = inviteConfigs.size() - 1;
                }
                if(currentIndex < 0){
                    currentIndex = 0;
                }
                shareTo((int)v.getTag());
            }
        });

        ImageButton btnWeibo = this.findViewById(R.id.weibo);
        btnWeibo.setLayoutParams(layoutParam);
        btnWeibo.setTag(3);
        btnWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex = banner.getCurrentItem() - 1;
                if(currentIndex >= inviteConfigs.size()){
                    currentIndex = inviteConfigs.size() - 1;
                }
                if(currentIndex < 0){
                    currentIndex = 0;
                }
                shareTo((int)v.getTag());
            }
        });

        TextView textView = this.findViewById(R.id.invite_code);

        AVUser user = AVUser.getCurrentUser();
        // Without a logged-in user, the text view stays unfilled and the copy button gets no
        // listener.
        if(user == null) return;

        // Formatted once, so it carries shareUrl as it is at this point. `%%` produces a literal
        // percent sign.
        String content = String.format(Locale.CHINESE, "复制这条信息*%d*\n"+
                "打开惠汪省钱APP，限时领取一次免单机会\n" +
                "------\n" +
                "邀请您加入惠汪省钱，一家非常给力的优惠券平台！\n" +
                "买东西之前，先去领券～你可以比别人少花很多钱哦！\n" +
                "关键的是，买完还能返现金，最高能返90%%！\n" +
                "------\n" +
                "下载链接:%s",user.getInt("invite_id"), shareUrl);

        textView.setText(content);

        TextView btnCopyCode = this.findViewById(R.id.copy_code);
        btnCopyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reformatted on each click, so the copied text picks up the shortened shareUrl
                // once the callback has stored it.
                AVUser user = AVUser.getCurrentUser();
                ClipboardManager myClipboard;
                myClipboard = (ClipboardManager) InviteActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);

                String content = String.format(Locale.CHINESE, "复制这条信息*%d*\n"+
                        "打开惠汪省钱APP，限时领取一次免单机会\n" +
                        "------\n" +
                        "邀请您加入惠汪省钱，一家非常给力的优惠券平台！\n" +
                        "买东西之前，先去领券～你可以比别人少花很多钱哦！\n" +
                        "关键的是，买完还能返现金，最高能返90%%！\n" +
                        "------\n" +
                        "下载链接:%s",user.getInt("invite_id"), shareUrl);

                ClipData myClip = ClipData.newPlainText("惠汪省钱", content);
                myClipboard.setPrimaryClip(myClip);
                Tools.getInstance().ShowToast(InviteActivity.this, "邀请描述已复制");
            }
        });
    }

    /**
     * Returns at once if the user is not logged in. When no stamped poster exists for
     * currentIndex, it starts generation and returns; the UI-thread callback then calls shareTo
     * again with the same type, which now finds a matching poster and goes on to share.
     */
    public void shareTo(int type) {

        final int shareType = type;

        if(!(Tools.getInstance().isLogin(this))) return ;

        // posterBitmap is null before the first generation and after a failed download. Either of
        // those, or a different slot than last time, starts generation.
        if(posterBitmap == null || currentIndex != generatedIndex) {

            Tools.getInstance().ShowHud(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The download runs off the UI thread. Everything that touches views or scales
                    // the bitmap runs after it on the UI thread.
                    posterBitmap = ShareManager.downloadImg(InviteActivity.this, imageUrls.get(currentIndex));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed download leaves generatedIndex unchanged, so the next click
                            // retries the same slot.
                            if(posterBitmap == null){
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(InviteActivity.this, "生成推广图出错，请重试 或 联系客服");
                                return;
                            }
                            // Dividing by 600.0 keeps the fraction. For a 1200-pixel-wide poster
                            // the scale is 2.0, so with the first config the QR side becomes
                            // 210*2=420 pixels, drawn at (400, 940), and the text size becomes
                            // 45*2=90.
                            posterScale = (float) (posterBitmap.getWidth() / 600.0);
                            InviteConfig config = inviteConfigs.get(currentIndex);
                            // The QR code encodes shareUrl as it is at generation time.
                            Bitmap contentBitmap = QRCodeUtil.createQRCodeBitmap(shareUrl,
                                    (int)(config.qr_size.width() * posterScale),
                                    (int)(config.qr_size.width() * posterScale));
                            posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap,
                                    contentBitmap,
                                    config.qr_size.left * posterScale,
                                    config.qr_size.top * posterScale);
                            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap,
                                    config.code,
                                    config.code_size.left * posterScale,
                                    config.code_size.top * posterScale, (int)(45 * posterScale),
                                    config.code_color, (int)(config.code_size.width() * posterScale),
                                    true, config.code_center);

                            Tools.getInstance().HideHud();
                            // Set only after stamping, so the recursive call takes the sharing
                            // path instead of generating again.
                            generatedIndex = currentIndex;
                            shareTo(shareType);
                        }
                    });
                }
            }).start();
            return;
        }

        // This text puts the link before the invite code. It is placed on the clipboard and is
        // also passed as both title and content to the chosen share method.
        AVUser user = AVUser.getCurrentUser();
        String content = String.format(Locale.CHINESE, "邀请您加入惠汪省钱，一家非常给力的优惠券平台！\n" +
                "买东西之前，先去领券～你可以比别人少花很多钱哦！\n" +
                "关键的是，买完还能返现金，最高能返90%%！\n" +
                "------\n" +
                "下载链接:%s\n" +
                "------\n" +
                "复制这条信息*%d*\n" +
                "打开惠汪省钱APP，登录领取10元红包",
                shareUrl,
                user.getInt("invite_id"));
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip = ClipData.newPlainText("惠汪省钱", content);
        myClipboard.setPrimaryClip(myClip);
        Tools.getInstance().ShowToast(this, "分享文案已经复制");

        // Types 0 to 3 match the button tags; any other value copies the text but opens nothing.
        switch (type)
        {
            case 0:
                shareToWeixin(this, content, content, SHARE_TYPE_IMAGE, posterBitmap);
                break;
            case 1:
                shareToWeixinTimeline(this, content, content, posterBitmap);
                break;
            case 2:
                shareToQq(this, content, content, SHARE_TYPE_IMAGE, posterBitmap);
                break;
            case 3:
                shareToWeibo(this, content, content, SHARE_TYPE_IMAGE, posterBitmap);
                break;
        }
    }

    /**
     * Each of these four methods fixes the target package and activity class and delegates to
     * shareViaIntent. The timeline variant always uses the image type.
     */
    public void shareToWeixin(Context context, String title, String content, int type, Bitmap bitmap) {
        shareViaIntent(context,"com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI","微信", title, content, type, bitmap);
    }

    public void shareToWeixinTimeline(Context context, String title, String content, Bitmap bitmap) {
        shareViaIntent(context,"com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI","微信", title, content,  SHARE_TYPE_IMAGE, bitmap);
    }

    public void shareToQq(Context context, String title, String content, int type, Bitmap bitmap) {
        shareViaIntent(context,"com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity","QQ", title, content,  type, bitmap);
    }

    public void shareToWeibo(Context context, String title, String content, int type, Bitmap bitmap) {
        shareViaIntent(context,"com.sina.weibo","com.sina.weibo.composerinde.ComposerDispatchActivity","微博", title, content, type, bitmap);
    }

    /**
     * Hides the HUD, then shows a toast if the target package is not installed. Otherwise it
     * requests storage permission and, only when permission is granted, builds an ACTION_SEND
     * intent. An empty packageName skips the install check and opens the system chooser titled
     * with title; every caller here passes a package.
     */
    @SuppressLint("NewApi")
    private void shareViaIntent(final Context context, final String packageName, final String shareClass, final String appName, final String title, final String content, final int type, final Bitmap bitmap){
        Tools.getInstance().HideHud();
        // 首先判断是否安装目标应用
        if (!packageName.isEmpty() && !isAppInstalled(context, packageName)) {
            Toast.makeText(context, "请先安装" + appName, Toast.LENGTH_SHORT).show();
        }
        else
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            Tools.getInstance().requestPermission(this, "分享图片需要用到存储权限，请同意", new Tools.PermissionCallback() {
                @Override
                public void permissionCallback(boolean isSuccess) {
                    if(isSuccess){
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // 分享的文本类型
                        if(type == SHARE_TYPE_TEXT){
                            intent.setType("text/plain");
                        } else if(type == SHARE_TYPE_IMAGE){
                            intent.setType("image/*");
                            // The same file name is used each time, so each share overwrites the
                            // previous image. An empty path means writing failed, and nothing is
                            // started.
                            String imgPath = saveBitmapToFile(bitmap, "xmzk");
                            if (imgPath.isEmpty()) {
                                Tools.getInstance().ShowToast(InviteActivity.this, "生成推广图出错，请重试 或 联系客服");
                                return;
                            }
                            // The URI is built from the saved file by the share library's FileUtil
                            // and attached as the stream extra.
                            Uri contentUri = FileUtil.getFileUri(InviteActivity.this, null, new File(imgPath));
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                        }
                        // 添加分享的内容
                        if(packageName.contains("sina"))
                        {
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        }
                        else
                        {
                            intent.putExtra("Kdescription", content);
                        }
                        // With a package, the named activity is started directly, without a
                        // chooser.
                        if(!packageName.isEmpty()) {
                            intent.setComponent(new ComponentName(packageName, shareClass));
                            context.startActivity(intent);
                        }
                        else
                        {
                            context.startActivity(Intent.createChooser(intent, title));
                        }
                    }
                }
            }, permission);
        }
    }

    // 判断是否安装了指定包名的应用
    public boolean isAppInstalled(Context context, String packageName) {
        // Scans every installed package and compares names case-insensitively. It returns true on
        // the first match, and false when nothing matches or the list is empty.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the external cache directory, or into the
     * internal cache when that is unavailable. It returns the absolute path, or an empty string
     * when creating or writing the file throws.
     */
    private String saveBitmapToFile(Bitmap bm, String fileName){
        try {
            if (cacheDir == null) {
                File dir = getExternalCacheDir();
                cacheDir = (dir != null ? dir : getCacheDir()).getAbsolutePath() + File.separator;
            }
            String filePath = cacheDir + fileName + ".jpg";
            File file = new File(filePath);
            // Parent directories and the file are created only when missing; an existing file is
            // truncated when FileOutputStream opens it.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fileOutStr = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fileOutStr);
            fileOutStr.flush();
            fileOutStr.close();
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The back key finishes with the same slide animation as the back button. The method returns
     * false for every key, the back key included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            InviteActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return false;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the stamped poster's pixel memory. The null check covers the case where no
        // poster was generated or the last download failed.
        if (posterBitmap != null) {
            posterBitmap.recycle();
            posterBitmap = null;
        }
    }
}
