/*
 * Builds resized or webp image URLs by appending suffix rules that depend on substrings of the
 * URL, and moves images between Bitmaps, files and MediaStore content URIs. The URL helpers are
 * pure string functions that return "" for null or empty input. The file and MediaStore helpers go
 * through the Context's ContentResolver or app-specific storage and return null when they fail.
 */
package com.daltatro.xiami.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class QiniuImageUtil {

    private static final String IMAGE_VIEW_2 = "?imageView2/0/";//七牛缩放字段
    private static final String QUALITY = "q/95";//七牛质量字段
    private static final String INTERLACE = "interlace/1/";//七牛渐进式加载字段
    private static final String FORMAT_WEBP = "format/webp/";//七牛webp转换字段
    
    /**
     * A URL that already has the imageView2 query gets only the webp and quality fragments
     * appended, so the prefix is not repeated: "a.jpg" becomes
     * "a.jpg?imageView2/0/format/webp/q/95".
     */
    public static String convertToWebp(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.contains(IMAGE_VIEW_2)) {
            return url + FORMAT_WEBP + QUALITY;
        } else {
            return url + IMAGE_VIEW_2 + FORMAT_WEBP + QUALITY;
        }
    }

    /**
     * Decodes the whole image at full size from a read-only descriptor; any exception is printed
     * and turns into null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //content://media类型转换
    public static Uri getImageContentUri(Context context, String imagePath) {
        // Looks up the MediaStore row whose DATA column equals imagePath exactly; on a hit, it
        // appends the row's _ID to the external images base URI.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{imagePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // When no row matches, an existing file is registered by inserting a row with only
            // DATA set, and the new row's URI is returned; a missing file gives null.
            if (new File(imagePath).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Writes bmp as a JPEG at quality 60, named by the current millisecond time, and returns the
     * file only when compress reports success.
     */
    public static File getImageGalleryFile(final Context ctx, Bitmap bmp) {
        String path = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        File dir = new File(path);
        // create the directory if not exists
        if (!dir.exists()) dir.mkdir();

        // name the file by the current timestamp
        String filename = System.currentTimeMillis() + ".jpg";

        // create the file
        File file = new File(dir, filename);

        boolean success = false;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            success = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        if (success) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * The allowed square sizes for "ali" URLs, in ascending order; the range search in setWidth
     * depends on that order.
     */
    private static final int[] ALBBCdnImageSizes = {16, 20, 24, 30, 32, 36, 40, 48, 50, 60, 64, 70, 72, 80, 88, 90, 100, 110, 120,
            125, 128, 130, 145, 160, 170, 180, 190, 200, 210, 220, 230, 234, 240, 250, 270, 290, 300, 310, 315, 320, 336, 350,
            400, 430, 490, 540, 560, 570, 580, 600, 640, 670, 720, 728, 760, 960, 970, 1200, 2200};

    /**
     * A URL without "http" first gets an "http:" prefix. The rules are then tried in order and the
     * first match wins: "yangkeduo" or "0.jpg" leave the URL unchanged, then "daltatro", then
     * "ali"; any other URL is returned unchanged.
     */
    public static String setWidth(String url, int width) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (!url.contains("http")) {
            url = "http:" + url;
        }

        if (url.contains("yangkeduo")) {
            return url;
        } if (url.contains("0.jpg")){
            return url;
        }else if (url.contains("daltatro")) {
            // Rounds down to a multiple of 100: 650 becomes 600, and any width below 100 becomes
            // 0.
            width = width - width % 100;
            if (url.contains("?imageView2/0/")) {
                return url + "w/" + width + "/q/90";
            }else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {//判断版本
                    return url + "?imageView2/0/format/webp/w/" + width + "/q/90";
                }else{
                    return url + "?imageView2/0/w/" + width + "/q/90";
                }

            }
        } else if (url.contains("ali")) {
            if (url.contains(".jpg_")) {//去掉当前后缀
                // Drops everything after ".jpg", so an earlier size suffix is replaced rather than
                // stacked.
                url = url.substring(0, url.indexOf(".jpg_") + 4);
            }
            int scaledWidth = (int) (width * Tools.getInstance().bitmapMultiple);
            // Chooses the smallest table size that is at least scaledWidth. With bitmapMultiple 2
            // and width 152, scaledWidth 304 lies between 300 and 310 and gives 310; a scaledWidth
            // of exactly 300 gives 300.
            for (int i = 0; i < ALBBCdnImageSizes.length - 1; i++) {//不包括最后一位
                if (scaledWidth >= ALBBCdnImageSizes[i] && scaledWidth <= ALBBCdnImageSizes[i + 1]) {
                    int size = (scaledWidth == ALBBCdnImageSizes[i]) ? ALBBCdnImageSizes[i] : ALBBCdnImageSizes[i + 1];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {//判断版本
                        return url + "_" + size + "x" + size + ".jpg_.webp";
                    } else {
                        return url + "_" + size + "x" + size + ".jpg";
                    }
                }
            }
            // This point is reached only when scaledWidth is below 16 or above 2200. The unscaled
            // width, rounded down to 100, is used instead; for example, 1250 gives 1200.
            width = width - width % 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {//判断版本
                return url + "_" + width + "x" + width + ".jpg_.webp";
            }else{
                return url + "_" + width + "x" + width + ".jpg";
            }
        } else {
            return url;
        }
    }

    /**
     * Returns url unchanged.
     */
    public static String setInterlace(String url) {//设置渐进式加载
        return url;
    }
}
