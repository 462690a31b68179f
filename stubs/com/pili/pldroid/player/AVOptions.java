// Stand-in for PLDroidPlayer's AVOptions (not served): the player options.
package com.pili.pldroid.player;

import java.util.HashMap;

public class AVOptions {
    final HashMap<String, Integer> options = new HashMap<>();

    public void setInteger(String key, int value) {
        options.put(key, value);
    }
}
