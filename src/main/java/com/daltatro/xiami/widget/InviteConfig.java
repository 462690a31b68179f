package com.daltatro.xiami.widget;

import android.graphics.Rect;

/**
 * One invite poster: the link its QR code holds, the invite-code text, and where both are drawn
 * (in the poster's pixels).
 */
public class InviteConfig {

    public String url;

    public String code;

    public int code_color;

    public boolean code_center;

    public Rect qr_size;

    public Rect code_size;
}
