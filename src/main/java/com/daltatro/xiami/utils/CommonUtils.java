package com.daltatro.xiami.utils;

import com.daltatro.xiami.LoadActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Scene paths of MobLink links: those the app opens itself (path to screen), and those served as web pages.
 */
public class CommonUtils {

    public static final Map<String, Class<?>> PATH_MAP_LOCAL = new HashMap<>();

    public static final Map<String, String> PATH_SERVER_MAP = new HashMap<>();

    static {
        PATH_MAP_LOCAL.put("/", LoadActivity.class);
    }
}
