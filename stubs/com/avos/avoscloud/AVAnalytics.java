// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVAnalytics: analytics, nothing is sent.
package com.avos.avoscloud;

public class AVAnalytics {
    public static void onFragmentStart(String name) { }
    public static void onFragmentEnd(String name) { }
}
