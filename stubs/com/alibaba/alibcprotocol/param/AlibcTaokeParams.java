// Stand-in for Alibc's alibcprotocol AlibcTaokeParams (not served).
package com.alibaba.alibcprotocol.param;

public class AlibcTaokeParams {
    public String pid, unionId, subPid;

    public AlibcTaokeParams(String pid, String unionId, String subPid) {
        this.pid = pid;
        this.unionId = unionId;
        this.subPid = subPid;
    }
}
