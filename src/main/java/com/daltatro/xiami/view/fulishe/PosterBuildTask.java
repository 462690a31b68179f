/*
 * Composites a QR code for the invite link onto the activity's share image, then hands control
 * back to the activity to share the result. It reads shareBitmap, inviteUrl and the mission JSON
 * through the ShareMissionImageTask it is given, and writes the finished poster back into
 * shareBitmap, so the closing shareImage call shares it directly.
 */
package com.daltatro.xiami.view.fulishe;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.InviteConfig;

class PosterBuildTask implements Runnable {

    final ShareMissionImageTask task;

    PosterBuildTask(ShareMissionImageTask imageTask){
        task = imageTask;
    }

    @Override
    public void run() {
        // With no base image there is nothing to draw on, so the HUD is cleared and the user is
        // asked to retry.
        if(task.activity.shareBitmap == null){
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowToast(task.activity, "生成推广图出错，请重试 或 联系客服");
            return;
        }
        InviteConfig config = new InviteConfig();
        config.url = Tools.getInstance().download_url;
        config.code_color = 0xffff0000;
        config.code_center = true;
        // Default QR box: left 642, top 1566, 176 pixels square, kept when the JSON gives no
        // usable qr_size.
        config.qr_size = new Rect(642, 1566, 176+642, 176+1566);
        String iJSON = task.activity.missionActivity.getString("mission_json");
        //解析活动json
        JSONObject activityJson = JSON.parseObject(iJSON);
        String qrSize = activityJson.getString("qr_size");
        // qr_size is read as "left,top,width,height"; e.g. "100,200,150,150" gives
        // Rect(100,200,250,350).
        if (qrSize != null && qrSize.length() > 6){
            String[] qfs = qrSize.split(",");
            if (qfs.length > 3){
                config.qr_size = new Rect(Integer.parseInt(qfs[0]),
                        Integer.parseInt(qfs[1]),
                        Integer.parseInt(qfs[0])+Integer.parseInt(qfs[2]),
                        Integer.parseInt(qfs[1])+Integer.parseInt(qfs[3]));
            }
        }

        /**
         * set code_size
         */
        config.code_size = new Rect(0, 905, 750, 1030);
        // The QR code is a square sized from the box width.
        Bitmap qrcodeBitmap = QRCodeUtil.createQRCodeBitmap(task.activity.inviteUrl,
                config.qr_size.width(), config.qr_size.width());

        Bitmap poster = ImageUtil.createWaterMaskImage(task.activity.shareBitmap, qrcodeBitmap,
                config.qr_size.left, config.qr_size.top);
        task.activity.shareBitmap =  poster;

        Tools.getInstance().HideHud();
        task.activity.shareImage(task.shareTarget);

    }
}
