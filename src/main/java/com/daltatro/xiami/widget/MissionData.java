package com.daltatro.xiami.widget;

/**
 * One mission row: texts, an icon (a drawable or an image url), the link it opens, its reward, an
 * optional progress bar, and what a tap on it does.
 */
public class MissionData {

    public interface OnMissionClick {
        void onClick(MissionData data);
    }

    public String title;
    public String desc;
    public String btnTitle;
    public int image;
    public String imgUrl;
    public String goUrl;
    public int score;
    public String tag;
    public int hot;
    public String process_txt;
    public int process_now;
    public int process_max;
    public int process_section_num;
    public OnMissionClick mOnMissionClick;
}
