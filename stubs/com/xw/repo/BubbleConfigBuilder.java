// Stand-in for BubbleSeekBar's BubbleConfigBuilder (com.xw.repo:bubbleseekbar, not served): build() applies
// range, progress and section count to the seek bar.
package com.xw.repo;

public class BubbleConfigBuilder {
    private final BubbleSeekBar bar;
    private float min, max, progress;
    private int sectionCount;

    BubbleConfigBuilder(BubbleSeekBar bar) {
        this.bar = bar;
        min = bar.getMin();
        max = bar.getMax();
        progress = bar.getProgress();
        sectionCount = bar.sectionCount;
    }

    public BubbleConfigBuilder min(float min) { this.min = min; return this; }
    public BubbleConfigBuilder max(float max) { this.max = max; return this; }
    public BubbleConfigBuilder progress(float progress) { this.progress = progress; return this; }
    public BubbleConfigBuilder sectionCount(int sectionCount) { this.sectionCount = sectionCount; return this; }

    /**
     * Values are cut to ints here, while the library's bar also keeps float ranges and progress.
     */
    public void build() {
        bar.setMax((int) max);
        bar.setMin((int) min);
        bar.setProgress((int) progress);
        bar.sectionCount = sectionCount;
        bar.invalidate();
    }
}
