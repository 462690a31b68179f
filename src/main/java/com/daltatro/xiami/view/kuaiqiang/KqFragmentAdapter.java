/*
 * Supplies the pages and tab views for a ViewPager of time slots. Each position gets a new
 * KqDetailFragment that queries hour_type position+1, and createTabView turns the matching KqItem
 * into a tab showing its time and state. The page count is the size of the KqItem list, so the
 * caller decides how many pages exist.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;

import java.util.List;

public class KqFragmentAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<KqItem> tabItems;
    /**
     * A single pool handed to every fragment this adapter creates, so the pages can reuse each
     * other's row views.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public KqFragmentAdapter(Context context, FragmentManager fm, List<KqItem> tabItems){
        super(fm);
        this.context=context;
        this.tabItems=tabItems;
    }


    @Override
    public Fragment getItem(int position){
        // A new fragment is made on each call. Fields set here are not kept in saved state, so
        // hourType also goes into the arguments, which a page restored without getItem keeps.
        KqDetailFragment fragment = new KqDetailFragment();
        fragment.recycledViewPool = this.recycledViewPool;
        // Position 0 queries hour_type 1; with the fifteen tabs the callers build, the pages cover
        // 1 to 15.
        fragment.hourType = position+1;
        Bundle args = new Bundle();
        args.putInt("hourType", position+1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount(){
        return tabItems.size();
    }

    public View createTabView(final int position) {
        KqItem tabItem = tabItems.get(position);
        // Inflated with a null parent, so layout parameters on the root of the tab layout file are
        // not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_view_tab_item, null);
        TextView time = (TextView) view.findViewById(R.id.time);
        time.setText(tabItem.getTime());
        TextView state = (TextView) view.findViewById(R.id.state);
        state.setText(tabItem.getState());
        return view;
    }
}
