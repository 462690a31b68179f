// Stand-in for Alibc's alibcprotocol AlibcShowParams (not served).
package com.alibaba.alibcprotocol.param;

public class AlibcShowParams {
    public String backUrl;

    public void setBackUrl(String backUrl) { this.backUrl = backUrl; }
}
