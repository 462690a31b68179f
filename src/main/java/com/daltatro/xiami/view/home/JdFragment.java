/*
 * Shows a single-column list of product items from the jd_api_v2 cloud function for the list id
 * held in mThemeId, with pull-down refresh and load-more. onCreateView inflates the layout and
 * finds the views; onViewCreated then attaches a new adapter and scroll listener, and starts a
 * refresh only when data is still empty. Because data is a field, rows already loaded are reused
 * when the view is recreated. Refresh fetches page 1 and replaces data, and load-more appends page
 * mPage; each element of the reply array becomes one row. isLoading, set by onRefresh and
 * onLoadMore and cleared in each callback, keeps two requests from running at once.
 */
package com.daltatro.xiami.view.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jd.JdThemeRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
	private CanRefreshLayout canRefreshLayout;
	RecyclerView.RecycledViewPool mPool;
	private boolean isLoading = false; // 是否正在加载中
	private boolean hasMoreData = true; // 是否还有更多数据
	/**
	 * One JSON object per row, shared with JdThemeRecyclerViewAdapter and kept when the view is
	 * recreated.
	 */
	private List<JSONObject> data = new ArrayList<JSONObject>();
	private JdThemeRecyclerViewAdapter recyclerViewAdapter;
	private RecyclerView mRecyclerView;
    /**
     * List id sent as eliteId on every request.
     */
    public String mThemeId="22";
	/**
	 * Next page that load-more will request; it starts at 1, and each refresh sets it to 2.
	 */
	private int mPage = 1;
	private ImageView upfab;
	private Handler handler = new Handler(Looper.getMainLooper());
    private View mView;

	// Retries on the next loop until the RecyclerView is no longer computing its layout.
	protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
		handler.post(new Runnable() {
			public void run() {
				if (!recyclerView.isComputingLayout()) {
					adapter.notifyDataSetChanged();
				} else {
					postAndNotifyAdapter(handler, recyclerView, adapter);
				}
			}
		});
	}

    /**
     * Fetches page 1 and replaces the list. Whatever the reply, the refresh animation ends and
     * isLoading is cleared at the end of the callback.
     */
    protected void downRefreshFunc() {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("api_type","GET_ITEMS");
        parameters.put("eliteId",mThemeId);
        parameters.put("page","1");
        parameters.put("page_size",String.valueOf(20));
        // Sort fields are sent empty, so the server's default ordering is used.
        parameters.put("sort_name","");
        parameters.put("sort","");
        LCCloud.<String>callFunctionInBackground("jd_api_v2", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String response, LCException e) {
                if (e == null) {
                    // The literal "error" reply only shows a toast, leaving data, mPage and
                    // hasMoreData unchanged.
                    if (response.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(response);
                            // An empty array leaves the current rows and hasMoreData untouched;
                            // only a page with items clears the list and turns paging back on.
                            if (jsonArray.size() > 0) {
                                data.clear();
                                hasMoreData = true;
                                // The first posted notify reports the cleared list. The posted
                                // runnables run later on the main looper, so they run after the
                                // loop below has refilled data.
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            }
                            // Page 1 was loaded, so after every parsed reply, including an
                            // empty one, the next page to load is page 2.
                            mPage = 2;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }

        }));
    }

	/**
	 * Appends page mPage to data, then advances mPage after every parsed reply. The load-more
	 * animation ends and isLoading is cleared whatever the outcome.
	 */
	protected void upRefreshFunc() {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("page",String.valueOf(mPage));
        parameters.put("api_type","GET_ITEMS");
        parameters.put("eliteId",mThemeId);
        parameters.put("page_size",String.valueOf(20));
        parameters.put("sort_name","");
        parameters.put("sort","");
        LCCloud.<String>callFunctionInBackground("jd_api_v2", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String response, LCException e) {
                if (e == null) {
                    if (response.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(response);
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                // An empty page sets hasMoreData to false, which stops the scroll
                                // listener from asking for more until a refresh resets it.
                                hasMoreData = false;
                            }
                            mPage = mPage + 1;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }

		}));

	}

	/**
	 * Starts load-more when the last visible position is within seven of the adapter's item count,
	 * for example at position 13 or later with 20 items, and shows the scroll-to-top button from
	 * position 9 on.
	 */
	RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
		return new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// One slot is enough because the layout manager built in onViewCreated has one
				// span, and slot 0 holds that span's last visible position.
				int[] out = new int[1];
				int lastPosition = layoutManager.findLastVisibleItemPositions(out)[0];
				if (lastPosition <= 8) {
					upfab.setVisibility(View.GONE);
				} else {
					upfab.setVisibility(View.VISIBLE);
				}
				boolean isBottom = lastPosition >= recyclerViewAdapter.getItemCount() - 7;
				// onLoadMore sets isLoading before the request, so repeated scroll events do not
				// start duplicate requests.
				if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
					onLoadMore();
				}
			}
		};
	}

	/**
	 * Inflates a new view each time it is called; the adapter and scroll listener are attached
	 * afterwards in onViewCreated.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

        canRefreshLayout = (CanRefreshLayout) mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
		canRefreshLayout.setOnLoadMoreListener(this);
		canRefreshLayout.setOnRefreshListener(this);

		mRecyclerView = (RecyclerView) mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        upfab = (ImageView) mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				mRecyclerView.scrollToPosition(0);
			}
		});

        return mView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new layout manager and adapter are built for every view, but they wrap the existing
		// data list, so rows already loaded reappear without a new request.
		StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
		recyclerViewAdapter = new JdThemeRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
		if (data.size() < 1) {
			canRefreshLayout.autoRefresh();
		}
	}

	@Override public void setArguments(Bundle args) {
		super.setArguments(args);
	}

    /**
     * Only isLoading is checked here; hasMoreData is checked by the scroll listener, so a pull-up
     * still requests mPage after paging has ended.
     */
    @Override
    public void onLoadMore() {
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later on the UI thread; isLoading is set before that, so any
        // other call in the meantime returns early.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    /**
     * Pull-down entry point, also reached through autoRefresh; when another request is running it
     * only ends the refresh animation.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

}
