/*
 * Deletes everything below the app's internal and external cache folders, depth first, and keeps
 * the two folders themselves.
 */
package com.daltatro.xiami.utils;

import android.content.Context;

import java.io.File;

public class DataCleanManager {

    /**
     * Empties the app's internal and external cache folders.
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    /**
     * Children are emptied before they are deleted, because File.delete fails on a folder that
     * isn't empty. A null dir, for example when there is no external storage, or a plain file has
     * no children, so nothing happens.
     */
    private static void deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
                child.delete();
            }
        }
    }
}
