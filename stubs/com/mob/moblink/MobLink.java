// Stand-in for Mob's MobLink (not served): keeps the listener; no scene link reaches the app here.
package com.mob.moblink;

public class MobLink {
    static RestoreSceneListener listener;

    public static void setRestoreSceneListener(RestoreSceneListener l) {
        listener = l;
    }
}
