// Stand-in for PLDroidPlayer's PLOnErrorListener (not served).
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode, Object extra);
}
