/*
 * Supplies the order list pages for the pager, one per title. Positions 0, 1 and 2 map to the
 * three list fragment types, and each fragment gets the same order id. FragmentStatePagerAdapter
 * can return fragments restored from saved state, so instantiateItem writes the id again after
 * every instantiation. Each page shown therefore holds the current id, whether it was built new or
 * restored.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FindAgentOrderFragmentAdapter extends FragmentStatePagerAdapter {

    private List<String> titles;
    private String taobaoOrderId;

    public FindAgentOrderFragmentAdapter(FragmentManager fragmentManager, List<String> titles, String taobaoOrderId) {
        super(fragmentManager);
        this.titles = titles;
        this.taobaoOrderId = taobaoOrderId;
    }

    @Override
    public int getCount() {
        // The page count comes only from the title list, so with the activity's two titles
        // position 2 is never requested.
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Fragments restored from saved state do not pass through getItem, so they get the id here.
        if (item instanceof FindMyAgentOrderFragment) {
            ((FindMyAgentOrderFragment) item).taobao_order_id = taobaoOrderId;
        } else if (item instanceof FindNextAgentOrderFragment) {
            ((FindNextAgentOrderFragment) item).taobao_order_id = taobaoOrderId;
        } else if (item instanceof FindNext2AgentOrderFragment) {
            ((FindNext2AgentOrderFragment) item).taobao_order_id = taobaoOrderId;
        }
        // Items of any other type are returned unchanged.
        return item;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions above 2 fall through to a null return, so the title list must never hold more
        // than three entries.
        if (position == 0) {
            FindMyAgentOrderFragment myAgentOrderFragment = new FindMyAgentOrderFragment();
            myAgentOrderFragment.taobao_order_id = taobaoOrderId;
            return myAgentOrderFragment;
        } else if (position == 1) {
            FindNextAgentOrderFragment findNextAgentOrderFragment = new FindNextAgentOrderFragment();
            findNextAgentOrderFragment.taobao_order_id = taobaoOrderId;
            return findNextAgentOrderFragment;
        } else if (position == 2) {
            FindNext2AgentOrderFragment findNext2AgentOrderFragment = new FindNext2AgentOrderFragment();
            findNext2AgentOrderFragment.taobao_order_id = taobaoOrderId;
            return findNext2AgentOrderFragment;
        }
        return null;
    }
}
