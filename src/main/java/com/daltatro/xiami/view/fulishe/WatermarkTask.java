/*
 * Runs on the UI thread after ShareImageTask: it stamps a QR code of shareUrl onto the downloaded
 * background, replaces the share text and shares the finished poster.
 */
package com.daltatro.xiami.view.fulishe;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.InviteConfig;

import java.util.Locale;

class WatermarkTask implements Runnable {
    final ShareImageTask shareImageTask;

    WatermarkTask(ShareImageTask shareImageTask) {
        this.shareImageTask = shareImageTask;
    }

    @Override
    public void run() {
        // A null bitmap means the download failed; shareBitmap stays null, so the next share tap
        // starts a new download.
        if (shareImageTask.activity.shareBitmap == null) {
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowToast(shareImageTask.activity, "生成推广图出错，请重试 或 联系客服");
        } else {
            InviteConfig inviteConfig = new InviteConfig();
            inviteConfig.url = Tools.getInstance().download_url;
            inviteConfig.code_color = Color.RED;
            inviteConfig.code_center = true;
            // The QR code side is the width of qr_size, 916 − 732 = 184 px, so a 184×184 code is
            // drawn with its top-left corner at (732, 1478).
            inviteConfig.qr_size = new Rect(732, 1478, 916, 1662);
            inviteConfig.code_size = new Rect(0, 905, 750, 1030);
            Bitmap qrCode = QRCodeUtil.createQRCodeBitmap(shareImageTask.activity.shareUrl, inviteConfig.qr_size.width(), inviteConfig.qr_size.width());
            shareImageTask.activity.shareBitmap = ImageUtil.createWaterMaskImage(shareImageTask.activity.shareBitmap, qrCode, inviteConfig.qr_size.left, inviteConfig.qr_size.top);
            // The new text carries the short URL; "%%" in the format string prints a literal "%".
            shareImageTask.activity.shareText = String.format(Locale.CHINESE, "我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n✅立即查券👉%s", shareImageTask.activity.shareUrl);
            Tools.getInstance().HideHud();
            // shareBitmap is now non-null, so this call shares the image directly instead of
            // starting another download.
            shareImageTask.activity.shareToChannel(shareImageTask.channel);
        }
    }
}
