/*
 * Supplies the bottom tab bar with arrays matched by position: selected icon resource ids,
 * unselected icon resource ids, and the tab labels.
 */
package com.daltatro.xiami.utils;

import com.daltatro.xiami.R;

public class TabDB {
        //选中后的tab图片
        public static int[] getSelectedTabsImg(){
            int[] imgs = new int[]{R.drawable.homes,R.drawable.bdshs,R.drawable.gwcs,R.drawable.missions,R.drawable.mes,R.drawable.shoucang};
            return imgs;
        }
        //没选中的tab图片
        public static int[] getTabsImg(){
            int[] imgs = new int[]{R.drawable.home,R.drawable.bdsh,R.drawable.gwc,R.drawable.mission2,R.drawable.me,R.drawable.shoucang};
            return imgs;
        }
        //获取底部tab文字
        public static String[] getTabsTxt(){
            // Holds five labels while each icon array holds six entries.
            String[] tabEntities = new String[]{"推荐","生活", "购物车","任务","我"};
            return tabEntities;
        }
}
