// Stand-in for PLDroidPlayer's PLOnInfoListener (not served).
package com.pili.pldroid.player;

public interface PLOnInfoListener {
    void onInfo(int what, int extra, Object obj);
}
