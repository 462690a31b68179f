/*
 * Adds SearchFragment to a bare FragmentActivity, types a word, and checks the suggestion dropdown
 * and the search the button starts. The getDtkSearchSuggestion handler echoes the typed keyWords
 * with a suffix, so the suggestion can be traced back to the typed text.
 */
package com.daltatro.xiami.view.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SearchFragment suggests words for what is typed and searches the word in SearchResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void typedWordGetsSuggestionsAndIsSearched() throws Exception {
        // result is an array of pairs, a suggested word and then a number; only the word is
        // expected in the adapter.
        Backend.start().function("getDtkSearchSuggestion", p -> new JSONObject().fluentPut("result",
                new JSONArray().fluentAdd(new JSONArray().fluentAdd(p.getString("keyWords") + "子").fluentAdd(3))).toJSONString());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SearchFragment f = new SearchFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        AutoCompleteTextView text = f.getView().findViewById(R.id.search_text);
        text.setText("h19a鞋");
        // Suggestions arrive from the server some time after setText, so the test polls the
        // adapter count.
        Backend.await(() -> text.getAdapter().getCount() > 0);
        assertEquals("h19a鞋子", text.getAdapter().getItem(0));
        f.getView().findViewById(R.id.search_btn).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        // The button searches the typed text, not the suggestion shown in the dropdown.
        assertEquals("h19a鞋", search.getStringExtra("keyword"));
    }
}
