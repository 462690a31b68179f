/*
 * Search entry screen built around an AutoCompleteTextView. When the field is empty it pastes
 * clipboard text, and as the user types it fetches keyword suggestions from the
 * getDtkSearchSuggestion cloud function. The screen also shows tag rows of hot words from Tools
 * and of recent searches read through RecordsDao. Each edit schedules message 1 on a main-looper
 * Handler 400 ms ahead, dropping a pending one when edits come within 500 ms, so loadSuggestions
 * runs once typing settles. Results refill the suggestions list that SuggestionAdapter reads
 * directly, and refreshDropDown makes the widget show them. Every search path opens
 * SearchResultActivity with a keyword extra.
 */
package com.daltatro.xiami.view.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.RecordsDao;
import com.daltatro.xiami.utils.ClipBoardUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.FlowLayout;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends MyBaseActivity implements View.OnClickListener{

  /**
   * Assigned near the end of initView; it is used only in callbacks, in onResume and in the click
   * handler.
   */
  RecordsDao recordsDao;
  ImageView deleteButton;
  FlowLayout hotFlowLayout;
  LinearLayout historyLayout;
  FlowLayout historyFlowLayout;
  /**
   * Given focus in onResume so focus lands here rather than on the search field, whose focus
   * listener pastes the clipboard.
   */
  ViewGroup focusView;
  AutoCompleteTextView searchText;
  SuggestionAdapter adapter;
  /**
   * Cached reflective handles to AutoCompleteTextView's private doBeforeTextChanged and
   * doAfterTextChanged, looked up once in refreshDropDown.
   */
  Method doBeforeTextChangedMethod,doAfterTextChangedMethod;
  /**
   * The same list object is SuggestionAdapter's items; it is locked both when loadSuggestions
   * refills it and when the filter copies it.
   */
  List<String> suggestions = new ArrayList<>();
  /**
   * Any message triggers loadSuggestions on the main thread; afterTextChanged only ever sends what
   * 1.
   */
  private Handler handler = new Handler(Looper.getMainLooper()){
    @Override
    public void handleMessage(@NonNull Message msg) {
      loadSuggestions();
    }
  };

  /**
   * Uses the field's text at the moment the delayed message fires, and skips empty text or text
   * over 20 characters, so a 25-character pasted link sends no request.
   */
  private void loadSuggestions() {
    String s = searchText.getText().toString();
    if(s.isEmpty() || s.length()>20){
      return;
    }
    Map<String,Object> map = new HashMap<>();
    map.put("keyWords",s);
    LCCloud.<String>callFunctionInBackground("getDtkSearchSuggestion",map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
      @Override
      public void done(String object, LCException e) {
        // e is not checked; only a null or error result stops here, and failures show nothing to
        // the user.
        if(object == null||object.equals("error")){
          return;
        }
        try{
          JSONObject json = JSON.parseObject(object);
          // result is read as an array of arrays whose first element is the suggestion text;
          // [["a", …], ["b", …]] yields the list a, b.
          JSONArray jsonArray = json.getJSONArray("result");
          // An absent or empty result leaves the previous suggestions in place.
          if(jsonArray!=null && jsonArray.size()>0){
            synchronized (suggestions){
              suggestions.clear();
              // The adapter is told once while the list is empty and again below after it is
              // refilled.
              adapter.notifyDataSetChanged();
              for(int i=0;i<jsonArray.size();i++){
                JSONArray m = jsonArray.getJSONArray(i);
                suggestions.add(m.getString(0));
              }
            }
            adapter.notifyDataSetChanged();
            refreshDropDown();
          }
        }catch (JSONException ex){
          return;
        }
      }
    }));

  }

  @Override
  protected void onResume() {
    super.onResume();
    showHistory();
    focusView.setFocusable(true);
    focusView.setFocusableInTouchMode(true);
    focusView.requestFocus();
  }

  /**
   * Shows at most the 12 newest records, newest first, by reading the stored list from its end
   * down to index size-12; for 15 records that is indices 14 down to 3.
   */
  private void showHistory() {
    List<String> list = recordsDao.getRecordsList();
    List<String> listLimit = new ArrayList<>();
    int limit = 12;
    int t = 0;
    if(list.size()>limit){
      t = list.size()-limit;
    }
    for(int i=list.size()-1;i>=t;i--){
      listLimit.add(list.get(i));
    }
    // With no records the history section is left as it was; otherwise its tags are cleared and
    // rebuilt on each resume.
    if(recordsDao != null && list!=null && list.size()!=0){
      historyLayout.setVisibility(View.VISIBLE);
      historyFlowLayout.cleanTag();
      historyFlowLayout.setListData(listLimit);
      historyFlowLayout.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
        @Override
        public void TagClick(String tag) {
          // History tags open results without adding a record.
          Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
          intent.putExtra("keyword",tag);
          SearchActivity.this.startActivity(intent);
          SearchActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
        }
      });
    }
  }

  private void showHotWords() {
    // Hot words come from the list held in Tools; unlike history tags, a click here also adds the
    // tag to the records.
    hotFlowLayout.setData(Tools.getInstance().mHotSearchWords.toArray(new String[0]));
    hotFlowLayout.setOnTagClickListener(new FlowLayout.OnTagClickListener() {
      @Override
      public void TagClick(String tag) {
        Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
        intent.putExtra("keyword",tag);
        SearchActivity.this.startActivity(intent);
        overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
        recordsDao.addRecords(tag);
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_search;
  }

  @Override
  public void initView(Bundle savedInstanceState) {
    super.initView(savedInstanceState);

    BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
    BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
            .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
    ImageButton back = (ImageButton) findViewById(R.id.back_btn);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
      }
    });
    //清除原来数据
    new RecordsDao(this).clearHistory();
    searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
    // Wraps the same suggestions list object, so refilling that list changes what the drop-down
    // shows.
    adapter = new SuggestionAdapter(this,R.layout.layout_spinner,suggestions);
    searchText.setAdapter(adapter);
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Accepts the search IME action and IME_NULL, but only searches when a KeyEvent is
        // supplied; searches from here are not added to history.
        if (i == EditorInfo.IME_NULL || i == EditorInfo.IME_ACTION_SEARCH) {
          if(keyEvent!=null){
            String keyword = searchText.getText().toString().trim();
            if(keyword.length()<1){
              Tools.getInstance().ShowToast(SearchActivity.this,"忘记填要找的东西了？");
            }else{
              Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
              intent.putExtra("keyword",keyword);
              SearchActivity.this.startActivity(intent);
              overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
          }
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
      }
    });
    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // On gaining focus with an empty field the clipboard text is pasted in; an empty clip or
        // the string null is ignored.
        if(b && searchText.getText().length()<1){
          String str = ClipBoardUtil.paste(SearchActivity.this);
          if(str.length()>0&&!str.equals("null")){
            searchText.setText(str);
          }
        }
      }
    });
    searchText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same paste on click, without the check for the string null.
        if(searchText.getText().length()<1){
          String str = ClipBoardUtil.paste(SearchActivity.this);
          if(str.length()>0){
            searchText.setText(str);
          }
        }
      }
    });
    searchText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The time of the last edit is kept in the view's tag. For edits at 0, 300 and 600 ms,
        // each later edit is within 500 ms of the previous one and removes the pending message, so
        // only the request due at 1000 ms fires.
        long now = (new Date()).getTime();
        Object tag = searchText.getTag();
        if(tag!=null && now-(Long)tag<500){
          handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1,400);
        searchText.setTag(now);
      }
    });
    searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position is checked against the current list, which may have been refilled since the
        // drop-down was drawn; a picked suggestion is also recorded.
        if(i>=0&&i<suggestions.size()){
          String keyword = suggestions.get(i);
          Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
          intent.putExtra("keyword",keyword);
          SearchActivity.this.startActivity(intent);
          overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
          //插入数据
          recordsDao.addRecords(keyword);
        }
      }
    });
    focusView = (ViewGroup) findViewById(R.id.focus);
    TextView clear = (TextView) findViewById(R.id.clear_btn);
    clear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchText.setText("");
      }
    });
    TextView search = (TextView) findViewById(R.id.search_btn);
    search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The field is cleared before leaving; keywords of 15 or more characters open results but
        // are not recorded.
        String keyword = searchText.getText().toString().trim();
        if(keyword.length()<1){
          Tools.getInstance().ShowToast(SearchActivity.this,"忘记填要找的东西了？");
        }else{
          searchText.setText("");
          Intent intent = new Intent(SearchActivity.this,SearchResultActivity.class);
          intent.putExtra("keyword",keyword);
          SearchActivity.this.startActivity(intent);
          overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
          //插入数据
          if(keyword.trim().length()>=15){
            return;
          }
          recordsDao.addRecords(keyword);
        }
      }
    });

    hotFlowLayout = (FlowLayout) findViewById(R.id.hot_flowLayout);
    historyFlowLayout = (FlowLayout) findViewById(R.id.his_flowLayout);
    historyLayout = (LinearLayout) findViewById(R.id.ll_history);
    deleteButton = (ImageView) findViewById(R.id.delete);
    // Runs before recordsDao is assigned; its click handler only reads the field later.
    showHotWords();
    recordsDao = new RecordsDao(this);
    // This activity handles the delete icon in its own onClick below.
    deleteButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Only the delete icon is routed here; confirming hides the history section, clears its tags
    // and deletes every stored record, while cancel just closes the dialog.
    switch (v.getId()) {
      case R.id.delete:
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("确定要删除全部历史记录？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            historyLayout.setVisibility(View.GONE);
            historyFlowLayout.cleanTag();
            recordsDao.deleteAllRecords();
          }
        });
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Same slide-out exit as the toolbar back button; false is returned for every key.
    switch (keyCode){
      case KeyEvent.KEYCODE_BACK: {
        finish();
        overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        break;
      }
    }
    return false;
  }

  /**
   * Invokes AutoCompleteTextView's private doBeforeTextChanged and doAfterTextChanged on the
   * field, as if its text had just changed, so the widget reacts to the new suggestions, then
   * shows the drop-down. Any exception, such as the methods not being found, is swallowed and no
   * drop-down is forced.
   */
  private void refreshDropDown(){
    try{
      // The lookup happens only on the first call; later calls reuse the cached Method objects.
      if(doAfterTextChangedMethod==null){
        Class<?> clazz = Class.forName("android.widget.AutoCompleteTextView");
        doBeforeTextChangedMethod = clazz.getDeclaredMethod("doBeforeTextChanged");
        doAfterTextChangedMethod = clazz.getDeclaredMethod("doAfterTextChanged");
        doBeforeTextChangedMethod.setAccessible(true);
        doAfterTextChangedMethod.setAccessible(true);
      }
      doBeforeTextChangedMethod.invoke(searchText);
      doAfterTextChangedMethod.invoke(searchText);
      searchText.showDropDown();
    }catch (Exception e){
      return;
    }
  }

  //我们自己实现一个BaseAdapter
  public class SuggestionAdapter extends BaseAdapter implements Filterable {
    Context context;
    List<String> items;
    List<String> filteredItems;
    int layoutId;

    public SuggestionAdapter(@NonNull Context context,int layoutId, List<String> items) {
      this.context = context;
      this.items = items;
      this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
      // Counts the shared items list directly, so it changes as soon as loadSuggestions refills
      // it.
      return items==null?0:items.size();
    }

    @Override
    public Filter getFilter() {
      Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          FilterResults filterResults = new FilterResults();
          List<String> filteredItems = new ArrayList<>();
          if (constraint != null) {
            synchronized (items) {
              for (String item : items) {
                filteredItems.add(item);
              }
            }
          }
          filterResults.count = filteredItems.size();
          filterResults.values = filteredItems;
          return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Runs back on the main thread with the copy from performFiltering before the adapter is
          // notified.
          filteredItems = (List<String>) results.values;
          notifyDataSetChanged();
        }
      };
      return filter;
    }

    @Override
    public Object getItem(int i) {
      return items.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
      // A new row is inflated on every call rather than reusing view, and its textview shows the
      // item at position i.
      view = LayoutInflater.from(context).inflate(layoutId, null);
      TextView textView = view.findViewById(R.id.textview);
      textView.setText(items.get(i));
      return view;
    }
  }

}
