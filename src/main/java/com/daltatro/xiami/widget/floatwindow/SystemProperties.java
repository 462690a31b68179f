/*
 * Reads Android system properties by reflection. It looks up
 * android.os.SystemProperties.get(String) once when the class loads and reuses that Method for
 * every read. A missing class or method, or an exception during the call, yields an empty string
 * or the caller's default instead of an exception.
 */
package com.daltatro.xiami.widget.floatwindow;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Null when the class or method cannot be found, which makes both get methods return their
 * fallback at once.
 */
public class SystemProperties { private static final Method getStringProperty = getMethod(getClass("android.os.SystemProperties"));

    public static String get(String key) {
        if (getStringProperty != null) {
            try {
                Object value = getStringProperty.invoke(null, key);
                // Unlike get(key, def), a blank value is returned as an empty string rather than
                // replaced.
                return value == null ? "" : trimToEmpty(value.toString());
            } catch (Exception e) {
            }
        }
        return "";
    }

    private static Class<?> getClass(String name) {
        try {
            Class<?> sysProps = Class.forName(name);
            if (sysProps != null) {
                return sysProps;
            } else {
                throw new ClassNotFoundException();
            }
        } catch (ClassNotFoundException e) {
            try {
                // Falls back to the system class loader when Class.forName fails.
                return ClassLoader.getSystemClassLoader().loadClass(name);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
    }

    private static Method getMethod(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod("get", String.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String trim(String str) {
        return str == null ? null : str.trim();
    }

    private static String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }

    private static String trimToNull(String str) {
        String ts = trim(str);
        return TextUtils.isEmpty(ts) ? null : ts;
    }

    public static String get(String key, String def) {
        if (getStringProperty != null) {
            try {
                // A blank or whitespace-only value, or a non-String result that fails the cast,
                // returns def.
                String value = (String) getStringProperty.invoke(null, key);
                return defaultString(trimToNull(value), def);
            } catch (Exception e) {
            }
        }
        return def;
    }

    private static String defaultString(String str, String defaultStr) {
        return str == null ? defaultStr : str;
    }

}
