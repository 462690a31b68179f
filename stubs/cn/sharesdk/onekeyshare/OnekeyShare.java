// Stand-in for ShareSDK's OnekeyShare (not served): hands the text on to android's share chooser
// (the image is left out).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String text;

    public void disableSSOWhenAuthorize() {}
    public void setText(String text) { this.text = text; }
    public void setImagePath(String path) {}

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
