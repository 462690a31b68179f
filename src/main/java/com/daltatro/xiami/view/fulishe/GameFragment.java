/*
 * Loads up to 40 open prizes from the cloud table into lastData, the list the adapter was built
 * around, and redraws the whole list on each result. The refresh layout drives loading:
 * onCreateView starts an automatic refresh, a pull calls onRefresh again, and a tab change stores
 * the new sort index and then refreshes. The sort index picks one of SORT_KEYS, and the order is
 * always descending. On error the old rows stay, and an error-code message is shown only while the
 * fragment is attached. In both cases the refresh spinner is stopped.
 */
package com.daltatro.xiami.view.fulishe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Prizes still open ("game_prize" with is_full 0) under the banner, menu and tab rows of
 * GameRecyclerViewAdapter; the tabs 最热/最新/最快 pick the order.
 */
public class GameFragment extends Fragment implements TabLayout.OnTabSelectedListener, CanRefreshLayout.OnRefreshListener {

    /**
     * Indexed by the tab tag: 0 orders by sales count, 1 by creation time and 2 by now_score.
     */
    private static final String[] SORT_KEYS = {"sell_num", "createdAt", "now_score"};

    private GameRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;
    /**
     * Handed to GameRecyclerViewAdapter at creation; here it is only ever cleared and refilled in
     * place.
     */
    public List<AVObject> lastData = new ArrayList<AVObject>();
    private int sort = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        canRefreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        canRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.can_content_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewAdapter = new GameRecyclerViewAdapter(getActivity(), this, lastData);
        recyclerView.setAdapter(recyclerViewAdapter);
        canRefreshLayout.autoRefresh();
        return view;
    }

    @Override
    public void onRefresh() {
        AVQuery<AVObject> query = new AVQuery<>("game_prize");
        query.whereEqualTo("is_full", 0);
        query.orderByDescending(SORT_KEYS[sort]);
        query.limit(40);
        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The result replaces the rows rather than adding to them, so repeated
                    // refreshes never duplicate rows, and an empty result empties the list.
                    lastData.clear();
                    lastData.addAll(list);
                    recyclerViewAdapter.notifyDataSetChanged();
                } else if (getActivity() != null) {
                    Tools.getInstance().ShowError(getActivity(), e.getCode());
                }
                canRefreshLayout.refreshComplete();
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // the first tab is selected as the adapter adds it, with the list already loading
        int position = (Integer) tab.getTag();
        // Picking a tab with the current sort index does nothing, so only a real change of order
        // starts a new query.
        if (position != sort) {
            sort = position;
            onRefresh();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
