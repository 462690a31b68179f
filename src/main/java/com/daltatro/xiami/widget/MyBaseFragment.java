package com.daltatro.xiami.widget;

import androidx.fragment.app.Fragment;

/**
 * Fragment that is told when the user starts and stops seeing it: on resume and pause while it is the
 * visible page, and when a pager shows or leaves it while resumed. The two calls always alternate.
 */
public class MyBaseFragment extends Fragment {

    protected String mFragmentTag = getClass().getSimpleName();

    private boolean shown;

    public void fragmentVisible() {
    }

    public void fragmentInvisible() {
    }

    private void show(boolean visible) {
        if (visible != shown) {
            shown = visible;
            if (visible) {
                fragmentVisible();
            } else {
                fragmentInvisible();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            show(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        show(getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        show(false);
    }
}
