/*
 * Reads the clipboard's first item as text, and empties the clipboard by putting an empty
 * plain-text clip in it.
 */
package com.daltatro.xiami.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipBoardUtil {

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static String paste(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // coerceToText also turns a URI or intent item into text, so a clip that isn't text still
        // gives a string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    public static void clear(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting an empty clip works on every API level, whereas
        // ClipboardManager.clearPrimaryClip needs API 28.
        manager.setPrimaryClip(ClipData.newPlainText("", ""));
    }
}
