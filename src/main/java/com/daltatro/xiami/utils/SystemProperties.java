/*
 * Reads Android system properties by reflection. The class android.os.SystemProperties and its
 * get(String) method are resolved once, when this class loads, into a static Method that both
 * public get overloads invoke. If that lookup fails the Method stays null, and every read then
 * returns an empty string or the caller's default instead of throwing.
 */
package com.daltatro.xiami.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemProperties {
    private static final Method getStringProperty = getMethod(getClass("android.os.SystemProperties"));
    public static String get(String key) {
        try {
            if (getStringProperty == null) return "";
            Object o = getStringProperty.invoke(null, key);
            if (o == null) return "";
            // Non-null results are trimmed, so a value made only of whitespace comes back as an
            // empty string.
            return trimToEmpty(o.toString());
        } catch (Exception ignored) {

        }
        return "";
    }
    /**
     * Tries Class.forName first, then the system class loader, and returns null if neither finds
     * the class.
     */
    private static Class<?> getClass(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            if (clazz == null) throw new ClassNotFoundException();
            return clazz;
        } catch (ClassNotFoundException ignored) {

        }
        try {
            return ClassLoader.getSystemClassLoader().loadClass(className);
        } catch (ClassNotFoundException ignored) {

        }
        return null;
    }
    private static Method getMethod(Class<?> clazz) {
        if (clazz == null) return null;
        try {
            return clazz.getMethod("get", String.class);
        } catch (Exception ignored) {

        }
        return null;
    }
    private static String trim(String str) {
        return str == null ? null : str.trim();
    }
    private static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }
    private static String trimToNull(String str) {
        str = trim(str);
        return TextUtils.isEmpty(str) ? null : str;
    }
    public static String get(String key, String defaultValue) {
        try {
            if (getStringProperty == null) return defaultValue;
            // Blank or whitespace-only values count as missing: trimToNull turns them into null
            // and defaultString then returns defaultValue.
            return defaultString(trimToNull((String) getStringProperty.invoke(null, key)), defaultValue);
        } catch (Exception ignored) {

        }
        return defaultValue;
    }
    private static String defaultString(String str, String defaultValue) {
        return str == null ? defaultValue : str;
    }
}
