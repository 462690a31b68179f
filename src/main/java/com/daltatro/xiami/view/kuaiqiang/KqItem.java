package com.daltatro.xiami.view.kuaiqiang;

/**
 * A tab of the flash-sale screen: its start time and its state text.
 */
public class KqItem {

    private String time;
    private String state;

    public KqItem(String time, String state) {
        this.time = time;
        this.state = state;
    }

    public String getTime() {
        return time;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
