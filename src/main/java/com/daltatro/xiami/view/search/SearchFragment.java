/*
 * Drives the search screen: a text box whose edits are debounced through a main-thread Handler
 * into a cloud-function call for suggestions, a hot-word tag cloud, a recent-history tag cloud
 * backed by RecordsDao, and a button that opens a guide page in SelItemWeb. Server suggestions are
 * written into mList, which the inner SuggestAdapter both displays and filters, so both the writes
 * and the filter's reads lock on that list. The root view is inflated and wired once in
 * onCreateView and reused afterwards, while the history tags are rebuilt on every onResume. Every
 * search path, whether typed, tapped or picked from a suggestion, starts SearchResultActivity with
 * the text under the "keyword" extra.
 */
package com.daltatro.xiami.view.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.RecordsDao;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.widget.FlowLayout;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends MyBaseFragment implements View.OnClickListener {

    private AutoCompleteTextView searchText;
    /**
     * Suggestion strings from the latest server reply. The adapter holds this same list by
     * reference, so it must be changed in place and never reassigned.
     */
    List<String> mList = new ArrayList<>();
    SuggestAdapter adapter;
    FlowLayout hotFlowLayout;
    FlowLayout hisFlowLayout;
    LinearLayout lHistory;
    ImageView delete;
    private View mView;//布局对象
    /**
     * Container that is given focus on every resume.
     */
    private ViewGroup focus;

    RecordsDao historyDao;

    /**
     * Private AutoCompleteTextView methods that refreshDropList looks up once and caches here;
     * both stay null until the first lookup succeeds.
     */
    Method doBeforeTextChanged;
    Method doAfterTextChanged;

    /**
     * Bound to the main looper, so the suggestion request and its UI work start on the UI thread.
     * Message 1 is the only what-value that the text watcher posts and removes.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            dealSearchHint();
        }
    };

    /**
     * Sends the current box text to the getDtkSearchSuggestion cloud function and replaces mList
     * with the first element of each entry in the reply's result array. Empty text, or text longer
     * than 20 characters, sends no request and leaves the previous suggestions in place.
     */
    private void dealSearchHint() {
        String keyWords = searchText.getText().toString();

        if (keyWords.isEmpty()) {
            return;
        }

        if (keyWords.length() > 20) {
            return;
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("keyWords", keyWords);
        LCCloud.<String>callFunctionInBackground("getDtkSearchSuggestion", parameters)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String object, LCException e) {
                        // A null reply or the literal string "error" leaves the current
                        // suggestions untouched; the exception argument is never inspected.
                        if (object == null) {
                            return;
                        }

                        if (object.equals("error")) {
                            return;
                        }

                        // The reply is a JSON object whose "result" field is an array of arrays.
                        // Each inner array contributes only its element 0, so [["a",1],["b",2]]
                        // yields mList ["a","b"].
                        JSONObject searchResult = JSON.parseObject(object);
                        JSONArray array = searchResult.getJSONArray("result");

                        // An empty or missing result array keeps the old list instead of clearing
                        // it.
                        if (array != null && array.size() > 0) {
                            // Locks on mList because the adapter's Filter copies this same list in
                            // performFiltering, which runs on a worker thread.
                            synchronized (mList) {
                                mList.clear();
                                adapter.notifyDataSetChanged();

                                for (int i = 0; i < array.size(); i++) {
                                    JSONArray item = array.getJSONArray(i);

                                    mList.add(item.getString(0));
                                }
                            }

                            adapter.notifyDataSetChanged();
                            // Makes the dropdown refilter and show right away, since the list
                            // changed without the user typing anything.
                            refreshDropList();
                        }
                    }
                }));
    }

    /**
     * Takes at most the last 12 records from the DAO list, in reverse order. Example: with 15
     * records, index becomes 3, so entries 14 down to 3 become 12 tags, with entry 14 first.
     */
    private void initHistoryTag() {
        List<String> items = historyDao.getRecordsList();
        List<String> showTag = new ArrayList<>();

        int index = 0;
        if (items.size() > 12) {
            index = items.size() - 12;
        }
        for (int i = items.size() - 1; i >= index; i--) {
            showTag.add(items.get(i));
        }

        // When there are no records, the history section's visibility and tags are left as they
        // were.
        if (historyDao == null || items == null || items.size() == 0) {
            return;
        }

        lHistory.setVisibility(View.VISIBLE);
        hisFlowLayout.cleanTag();
        hisFlowLayout.setListData(showTag);
        // Tapping a history tag searches for it again without adding another record.
        hisFlowLayout.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
            @Override
            public void TagClick(String tag) {
                Intent it = new Intent(getContext(), SearchResultActivity.class);
                it.putExtra("keyword", tag);
                getActivity().startActivity(it);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    /**
     * Fills the hot-word cloud from the word list held by the Tools singleton. Tapping a word
     * opens its results and adds the word to history.
     */
    private void initHotTag() {

        List<String> warnList;

        warnList = Tools.getInstance().mHotSearchWords;
        String[] arry = warnList.toArray(new String[0]);

        hotFlowLayout.setData(arry);
        hotFlowLayout.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
            @Override
            public void TagClick(String tag) {
                Intent intent = new Intent(getContext(), SearchResultActivity.class);
                intent.putExtra("keyword", tag);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                historyDao.addRecords(tag);
            }
        });
    }

    /**
     * Runs once per inflated root view, called from onCreateView. It looks up the views, wires the
     * listeners and builds the hot tags, while the history tags wait for onResume.
     */
    private void initView() {
        historyDao = new RecordsDao(this.getContext());
        historyDao.clearHistory();

        // On API level 29 and above, the xm_helper_vp container is hidden.
        if (Build.VERSION.SDK_INT >= 29) {
            ViewGroup fc = mView.findViewById(R.id.xm_helper_vp);
            fc.setVisibility(View.GONE);
        }

        hotFlowLayout = mView.findViewById(R.id.hot_flowLayout);
        searchText = mView.findViewById(R.id.search_text);

        adapter = new SuggestAdapter(getContext(), R.layout.layout_spinner, mList);

        searchText.setAdapter(adapter);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Handles both the unspecified and the search IME actions, and acts only when a
                // KeyEvent comes with them. Returning false lets the view's default handling run
                // as well. This path does not record history.
                if (i == EditorInfo.IME_ACTION_UNSPECIFIED || i == EditorInfo.IME_ACTION_SEARCH) {
                    if (keyEvent != null) {
                        String keyword = searchText.getText().toString().trim();
                        if (keyword.length() < 1) {
                            Tools.getInstance().ShowToast(getContext(), "忘记填要找的东西了？");
                        } else {
                            Intent it = new Intent(getContext(), SearchResultActivity.class);
                            it.putExtra("keyword", keyword);
                            startActivity(it);
                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }
                }

                return false;
            }
        });

        // Debounces typing. Each change posts message 1 with a 400 ms delay and stores the change
        // time in the view tag; a change less than 500 ms after the previous one cancels the
        // pending message first. Example: edits at 0 ms and 300 ms cancel the first post, so a
        // single lookup runs at 700 ms.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Date timeSearch = new Date();

                if (searchText.getTag() != null) {
                    Long searchTime = (Long) searchText.getTag();
                    long interval = 500;
                    if ((timeSearch.getTime() - searchTime) < interval) {
                        searchHandler.removeMessages(1);
                    }
                }

                searchHandler.sendEmptyMessageDelayed(1, 400);
                searchText.setTag(timeSearch.getTime());
            }
        });

        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A later reply can replace mList, so the position is bounds-checked before it is
                // read.
                if (position < 0 || position >= mList.size()) {
                    return;
                }

                String k = mList.get(position);

                Intent it = new Intent(getContext(), SearchResultActivity.class);
                it.putExtra("keyword", k);
                startActivity(it);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                historyDao.addRecords(k);
            }
        });

        focus = mView.findViewById(R.id.focus);

        //查券
        TextView btnSearch = mView.findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = searchText.getText().toString().trim();
                if (keyword.length() < 1) {
                    Tools.getInstance().ShowToast(getContext(), "忘记填要找的东西了？");
                } else {
                    Intent it = new Intent(getContext(), SearchResultActivity.class);
                    it.putExtra("keyword", keyword);
                    startActivity(it);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    // Only keywords shorter than 15 characters after trimming are saved to
                    // history; longer ones are still searched.
                    if (keyword.trim().length() < 15) {
                        historyDao.addRecords(keyword);
                    }
                }
            }
        });

        //分类
        TextView btnClass = mView.findViewById(R.id.search_class);
        btnClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed guide page in SelItemWeb, passing its address in the websiteUrl
                // extra.
                Intent taobaoIntent = new Intent(getContext(), SelItemWeb.class);
                taobaoIntent.putExtra("websiteUrl", "https://app.example/newbie_guide.html");
                startActivity(taobaoIntent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //优惠券总数
        TextView qnum = mView.findViewById(R.id.quan_use);
        // Both counts are read from the Tools singleton once, when the view is built, and are not
        // refreshed on resume.
        qnum.setText("共" + Tools.getInstance().mQuanTotalNum + "张优惠券，已帮虾友们找到" + Tools.getInstance().mQuanUseNum + "张券");

        hisFlowLayout = mView.findViewById(R.id.his_flowLayout);
        lHistory = mView.findViewById(R.id.ll_history);
        delete = mView.findViewById(R.id.delete);

        initHotTag();
        historyDao = new RecordsDao(getContext());

        // The fragment itself handles taps on the delete icon; see onClick.
        delete.setOnClickListener(this);
    }

    // 通过反射调用AutoCompleteTextView的私有方法，让下拉列表按新数据重新过滤并显示
    private void refreshDropList() {
        try {
            // The lookup runs only while the cached method is still null. Calling
            // doBeforeTextChanged and then doAfterTextChanged makes the view refilter against its
            // current text, as if that text had just been edited.
            if (doAfterTextChanged == null) {
                Class<?> atv = Class.forName("android.widget.AutoCompleteTextView");

                doBeforeTextChanged = atv.getDeclaredMethod("doBeforeTextChanged");
                doAfterTextChanged = atv.getDeclaredMethod("doAfterTextChanged");

                doBeforeTextChanged.setAccessible(true);
                doAfterTextChanged.setAccessible(true);
            }

            doBeforeTextChanged.invoke(searchText);
            doAfterTextChanged.invoke(searchText);
            searchText.showDropDown();
        } catch (Exception e) {
            // Any failure in the lookup or in either invoke ends the refresh silently, so
            // showDropDown is skipped.
            return;
        }
    }

    /**
     * Adapter that reads its rows and count straight from the list it was given, which is the
     * fragment's mList.
     */
    public class SuggestAdapter extends BaseAdapter implements Filterable {
        int layoutId;
        List<String> data;
        Context context;
        List<String> filteredList;

        public SuggestAdapter(@NonNull Context context, int resource, List<String> objects) {
            this.context = context;
            this.data = objects;
            this.layoutId = resource;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Filter getFilter() {


            // This filter ignores the typed text. For any non-null constraint it copies every
            // entry of data, so each server suggestion passes through; a null constraint gives an
            // empty result.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    List<String> filtered = new ArrayList<>();
                    if (charSequence != null) {
                        synchronized (data) {
                            for (String entity : data) {
                                filtered.add(entity);
                            }
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Stores the copied list and notifies the view so that the dropdown redraws.
                    filteredList = (List<String>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view argument is not used.
            View itemView = LayoutInflater.from(context)
                    .inflate(layoutId, null);
            TextView messageView = itemView.findViewById(R.id.textview);
            messageView.setText(data.get(i));
            return itemView;
        }
    }

    /**
     * Only the delete icon is routed here. Confirming hides the history section, clears its tags
     * and deletes all stored records; cancel just closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("确定要删除全部历史记录？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lHistory.setVisibility(View.GONE);
                        hisFlowLayout.cleanTag();
                        historyDao.deleteAllRecords();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                break;
        }
    }

    @Nullable
    @Override
    //通过重写onCreateView 进行创建界面view，而该view就是我们添加在Fragment中的界面
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is built, and initView runs, only the first time. Later calls reuse that
        // view together with its listeners and state.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_search, container, false);
            initView();
        }
        //缓存的rootView需要判断是否已经被加过parent，
        //如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the history tags each time the screen becomes visible, so records added since
        // the last visit appear.
        initHistoryTag();

        // Moves focus to the container on every resume, rather than leaving it on the search box.
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }
}
