package com.daltatro.xiami.widget;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Lazy page of a ViewPager: onFragmentVisibleChange(true) when the page becomes the shown one with its
 * view made, false when it stops being shown.
 */
public class ViewPagerFragment extends Fragment {

    protected View rootView;

    protected String mFragmentTag = getClass().getSimpleName();

    private boolean shown;

    protected void onFragmentVisibleChange(boolean isVisible) {
    }

    private void show(boolean visible) {
        if (visible != shown) {
            shown = visible;
            onFragmentVisibleChange(visible);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            show(isVisibleToUser);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getUserVisibleHint()) {
            show(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        shown = false;
    }
}
