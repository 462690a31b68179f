package com.daltatro.xiami.view.me;

import android.graphics.Bitmap;

import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.InviteConfig;

/**
 * Runs on the UI thread after the download. It overlays the QR code and, for some indices, the
 * invite code text, then calls loginThenShare again so the share happens.
 */
class PosterComposeTask implements Runnable {

    final ImageDownloadTask task;

    PosterComposeTask(ImageDownloadTask _task) {
        this.task = _task;
    }

    @Override
    public void run() {
        // A failed download leaves posterBitmap null. The HUD is hidden in that case.
        if (null == task.callback.activity.posterBitmap) {
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowToast(task.callback.activity, "生成海报出错，请重试 或 联系客服");
            return;
        }

        InviteConfig config = task.callback.activity.configs.get(task.index);
        // The height argument also uses width(), so the QR code is square and qr_size's height is
        // ignored.
        Bitmap code = QRCodeUtil.createQRCodeBitmap(task.callback.activity.shareUrl, (int) (config.qr_size.width() * task.callback.activity.scale), (int) (config.qr_size.width() * task.callback.activity.scale));

        // posterBitmap is replaced by the composed result. Reusing it for another compose would
        // stack overlays, which lastRenderedIndex prevents.
        task.callback.activity.posterBitmap = ImageUtil.createWaterMaskImage(task.callback.activity.posterBitmap, code, config.qr_size.left * task.callback.activity.scale, config.qr_size.top * task.callback.activity.scale);

        if (task.index != 0 && task.index != 1 && task.index != 2 && task.index != 3) {
            task.callback.activity.posterBitmap = ImageUtil.drawTextToBitmap(task.callback.activity.posterBitmap, config.code, config.code_size.left * task.callback.activity.scale, config.code_size.top * task.callback.activity.scale, (int) (40 * task.callback.activity.scale), config.code_color, (int) (config.code_size.width() * task.callback.activity.scale), true, config.code_center);
        }
        Tools.getInstance().HideHud();
        // Marks this poster as built for the page it was downloaded for, so the repeated onlogin
        // shares it, or downloads again if the gallery has moved to another page meanwhile.
        task.callback.activity.lastRenderedIndex = task.index;
        task.callback.activity.loginThenShare(task.callback.action);

    }
}
