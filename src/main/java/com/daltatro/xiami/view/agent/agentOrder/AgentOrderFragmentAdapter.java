/*
 * Serves the agent order pager a new fragment for each tab position, taking page count and tab
 * titles from the list passed in, so that list's length decides how many pages exist.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class AgentOrderFragmentAdapter extends FragmentStatePagerAdapter {

    private List<String> titles;

    public AgentOrderFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment, which the state adapter may destroy and build again
        // as pages leave and return to the screen.
        if (position == 0)
            return new MyAgentOrderFragment();
        else if (position == 1) {
            return new NextAgentOrderFragment();
        } else if (position == 2) {
            return new WxqOrderFragment();
        } else if (position == 3) {
            return  new TeamAgentOrderFragment();
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }


}
