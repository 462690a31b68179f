/*
 * A screen that turns pasted shopping text into converted links. parseInput pulls out platform
 * links and share tokens. resolveLinks and then resolveTokens classify each entry one at a time,
 * and BuildResultCallback sends the collected entries to a cloud function whose reply fills the
 * text box. Network lookups for douyin.com and short taobao links run on worker threads and post
 * their results back to the main looper before the shared lists are touched. The main button's
 * label switches it between converting and sharing.
 */
package com.daltatro.xiami.view.me;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ClipBoardUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.utils.VipAuthUtils;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.RewritePopwindow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneKeyTransActivity extends MyBaseActivity {

    /**
     * Request body built in BuildResultCallback; it is cleared at the start of each parseInput
     * run.
     */
    JSONObject resultJson = new JSONObject();
    /**
     * linkUrls and tokens are the inputs, and types and resultUrls are filled in step: first one
     * entry per link in order, then one per token. Position j in either output list therefore
     * pairs with linkUrls[j] or, past the links, with tokens[j - linkUrls.size()].
     */
    List<String> linkUrls = new ArrayList<>();
    List<String> tokens = new ArrayList<>();
    List<String> resultUrls = new ArrayList<>();
    List<String> types = new ArrayList<>();

    AutoCompleteTextView searchText;
    /**
     * The label is also the mode flag: the text "分享" makes a tap share the box content, and any
     * other label starts a conversion.
     */
    TextView searchBtn;
    ViewGroup focusView;
    TextView copyBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_onekeytrans;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // The toolbar is pushed down by the status bar height so it is not drawn underneath it.
        ViewGroup viewGroup = ((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.addMarginTopEqualStatusBarHeight(viewGroup);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
        // Focusing an empty box fills it from the clipboard and resets the button to convert mode
        // with the copy button hidden; a box that already holds text is left alone.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (searchText.getText().length() < 1) {
                        String clipboard = ClipBoardUtil.paste(OneKeyTransActivity.this);
                        if (clipboard.length() > 0) {
                            searchText.setText(clipboard);
                            searchBtn.setText("转换为我的链接");
                            copyBtn.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        // The click handler repeats the paste, because a tap on a box that already has focus
        // causes no new focus change.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText.getText().length() < 1) {
                    String clipboard = ClipBoardUtil.paste(OneKeyTransActivity.this);
                    if (clipboard.length() > 0) {
                        searchText.setText(clipboard);
                        searchBtn.setText("转换为我的链接");
                        copyBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
        focusView = (ViewGroup) findViewById(R.id.focus);

        copyBtn = (TextView)findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the box currently holds, converted or not, as plain text.
                if (searchText.getText().length() > 0) {
                    ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("惠汪", searchText.getText());
                    cm.setPrimaryClip(mClipData);
                    Tools.getInstance().ShowToast(OneKeyTransActivity.this, "内容已经复制");
                } else {
                    Tools.getInstance().ShowToast(OneKeyTransActivity.this, "没有可复制的内容");
                }
            }
        });

        searchBtn = (TextView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both actions run inside the onlogin callback given to LoginUtils, so nothing
                // happens until that callback fires.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @SuppressLint("CheckResult")
                    @Override
                    public void onlogin() {
                        if (searchBtn.getText().toString().equals("分享")) {
                            final String content = searchText.getText().toString();
                            if (content.length() > 0) {
                                RewritePopwindow mMenuPopWindow = new RewritePopwindow(OneKeyTransActivity.this, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Each share target in the popup carries its target as a
                                        // String tag, which is passed on to ShareUtil.
                                        String tag = (String) v.getTag();
                                        ShareUtil.shareText(OneKeyTransActivity.this, tag, content);
                                    }
                                });
                                mMenuPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            } else {
                                Tools.getInstance().ShowToast(OneKeyTransActivity.this, "没有可分享的内容");
                            }
                        } else {
                            // Authorization and parsing see the trimmed text, and only an empty
                            // result is rejected.
                            String url = searchText.getText().toString().trim();
                            if (url.length() < 1) {
                                Tools.getInstance().ShowToast(OneKeyTransActivity.this, "框内没有内容");
                            } else {
                                ClipBoardUtil.clear(OneKeyTransActivity.this);
                                authorizeAndConvert(url);
                            }
                        }

                    }
                }, OneKeyTransActivity.this);
            }
        });

        TextView clearBtn = (TextView) findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box also returns the button to convert mode.
                searchText.setText("");
                searchBtn.setText("转换为我的链接");
                copyBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the screen with the same slide animation as the back button, and false
        // is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moving focus to this container on each resume leaves the text box unfocused, so its
        // focus listener can fire again when the user taps it.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
    }

    private void authorizeAndConvert(final String text) {
        // Text naming the pdd domains waits for PddAuthUtils to call onauth before parsing, and
        // text naming the vip domains waits for VipAuthUtils. These checks run on the raw text,
        // before any link is extracted.
        if (text.contains("yangkeduo") || text.contains("a.toutiaonanren.com") || text.contains("p.pinduoduo.com") || text.contains("pdd.cn")) {
            PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    parseInput(text);
                }
            }, OneKeyTransActivity.this);
        } else if (text.contains("vip.com") || text.contains("vipglobal.hk")) {
            VipAuthUtils.setIAuth(new VipAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    parseInput(text);
                }
            }, OneKeyTransActivity.this);
        } else {
            parseInput(text);
        }
    }

    private void parseInput(final String text) {
        // The input is logged as a search_word record, and each exit path later sets its "result"
        // field and saves it.
        final LCObject item = new LCObject("search_word");
        item.put("word", text);
        // All five shared collections are reset, so entries from an earlier run are dropped.
        types.clear();
        resultJson.clear();
        linkUrls.clear();
        tokens.clear();
        resultUrls.clear();
        // 预处理转换一下,去首尾空格
        String url = text.replace('\u3000', ' ').replace('\u00A0', ' ');
        url = url.trim();

        // 抽取出链接
        Pattern p_url = Pattern.compile("[\\w\\-\\_]+(\\.[\\w\\-\\_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
        Matcher m_url = p_url.matcher(url);
        while (m_url.find()) {
            String a = m_url.group();
            // Only matches containing one of these platform markers are kept, so other dotted text
            // such as an unrelated domain is dropped.
            if (a.contains("yangkeduo") || a.contains("a.toutiaonanren.com") || a.contains("jd.com") || a.contains("jdh.com") || a.startsWith("3.cn")
                    || a.contains("jingxi.com") || a.contains("jd.hk") || a.contains("p.pinduoduo.com") || a.contains("pdd.cn") || a.contains("taobao") || a.contains("tmall")
                    || a.contains("tb.cn") || a.contains("ltao.com") || a.contains("vip.com") || a.contains("douyin.com") || a.contains("jinritemai.com") || a.contains("vipglobal.hk")) {
                String temp = "";
                if (a.startsWith(":") || a.startsWith("//")) {
                    if (a.startsWith(":")) {
                        temp = "https" + a;
                    } else if (a.startsWith("//")) {
                        temp = "https:" + a;
                    }
                } else {
                    temp = "https://" + a;
                }
                linkUrls.add(temp);
            }
        }

        // The '@' is removed after link extraction, so the removal changes only the token searches
        // and the text later sent as content.
        if (text.contains("@")) {
            url = url.replace("@", "");
        }

        // 分析快手口令
        if (Tools.getInstance().isKuaishouToken(url)) {
            // A token of "##" plus 15 or 16 characters plus "##" is stored with its hashes, and it
            // is skipped when a found link already contains it.
            Pattern pattern = Pattern.compile("##([A-Za-z0-9-]{15,16})##");
            Matcher matcher = pattern.matcher(url);
            while (matcher.find()) {
                String item_command = matcher.group();
                boolean duplicate = false;
                for (int i = 0; i < linkUrls.size(); i++) {
                    String link = linkUrls.get(i);
                    if (link.contains(item_command)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    tokens.add(item_command);
                }
            }
        }

        // 分析抖音口令
        if (Tools.getInstance().isDouyinToken(url)) {
            // Runs are matched greedily at 10 to 16 characters: a 20-character run yields its
            // first 16 characters, and the 4 left over are too short to match.
            Pattern pattern = Pattern.compile("([A-Za-z0-9]{10,16})");
            Matcher matcher = pattern.matcher(url);
            while (matcher.find()) {
                String item_command = matcher.group();
                boolean duplicate = false;
                for (int i = 0; i < linkUrls.size(); i++) {
                    String link = linkUrls.get(i);
                    if (link.contains(item_command)) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    tokens.add(item_command);
                }
            }
        }

        // 分析淘口令
        Pattern pattern = Pattern.compile("[^.]([A-Za-z0-9]{11})[^.]");
        // The 11-character code needs one non-dot character on each side, and those characters are
        // kept in the stored token. So "(AbCdEfGhIjK)" is stored with its brackets, while a code
        // at the very start or end of the text is not taken.
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
            String item_command = matcher.group();
            boolean duplicate = false;
            for (int i = 0; i < linkUrls.size(); i++) {
                String link = linkUrls.get(i);
                if (link.contains(item_command)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {

                for (int i = 0; i < tokens.size(); i++) {
                    String token = tokens.get(i);
                    // Comparing group(1), the bare 11 characters, against stored tokens drops a
                    // code that the earlier searches already took, even though the stored forms
                    // differ.
                    if (token.contains(matcher.group(1))) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) {
                    tokens.add(item_command);
                }
            }
        }
        // 如果链接和口令均为0,则提示未检测到任何可转链接

        if (linkUrls.size() <= 0 && tokens.size() <= 0) {
            // When nothing is found, the record is saved with this result and the method returns
            // before the HUD is shown.
            item.put("result", "未检测到任何可转链接");
            item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                @Override
                public void done(LCException e) {

                }
            }));
            Tools.getInstance().ShowToast(this, "未检测到任何可转链接");
            return;
        }

        Tools.getInstance().ShowHud(this);
        // The cleaned text, not the raw input, travels on as the content of the request.
        SearchCallback searchCallback = new SearchCallback(this, url, item);
        resolveLinks(0, searchCallback);
    }

    // 递归回调接口
    public interface UrlCallback {
        /**
         * Continuation called once a recursive pass has reached the end of its list.
         */
        void onResolved();
    }

    // 递归处理linkUrls
    void resolveLinks(final int index, final UrlCallback callback) {
        // Handles linkUrls[index], appends exactly one type and one result for it, and moves on to
        // index + 1. douyin.com, tb.cn and ltao.com links continue from a posted runnable after a
        // network request. Links are therefore done strictly in order, one request at a time, and
        // the callback runs only after the last one.
        if (index >= linkUrls.size()) {
            callback.onResolved();
            return;
        }
        final  String link = linkUrls.get(index);
        // Check order matters: a link matching several markers takes the first branch, and tb.cn
        // and ltao.com links are caught before the general taobao/tmall test so that they get
        // fetched.
        if (link.contains("yangkeduo") || link.contains("a.toutiaonanren.com") || link.contains("p.pinduoduo.com") || link.contains("pdd.cn")) {
            types.add("pdd");
            resultUrls.add(link);
            resolveLinks(index + 1, callback);
        } else if (link.contains("jd.com") || link.contains("jdh.com") || link.contains("3.cn") || link.contains("jingxi.com") || link.contains("jd.hk")) {
            types.add("jd");
            resultUrls.add(link);
            resolveLinks(index + 1, callback);
        } else if (link.contains("vip.com") || link.contains("vipglobal.hk")) {
            types.add("vip");
            resultUrls.add(link);
            resolveLinks(index + 1, callback);
        } else if (link.contains("douyin.com") || link.contains("jinritemai.com")) {
            if (link.contains("jinritemai.com")){
                // jinritemai.com links are resolved without a request: an id query parameter
                // longer than 5 characters becomes the result, and otherwise "error" is stored.
                String sid = Tools.getInstance().getUrlParam(link, "id");
                if (sid.length() > 5) {
                    types.add("dy");
                    resultUrls.add(sid);
                } else {
                    types.add("dy");
                    resultUrls.add("error");
                }
                resolveLinks(index + 1, callback);
            } else if (link.contains("douyin.com")) {
                DouyinRedirectTask douyinTask = new DouyinRedirectTask(
                        OneKeyTransActivity.this,
                        link,
                        index,
                        callback
                );
                new Thread(douyinTask).start();
            }
        } else if (link.contains("tb.cn") || link.contains("ltao.com")) {
            TaobaoFetchTask task = new TaobaoFetchTask(
                    OneKeyTransActivity.this,
                    link,
                    link, // originalUrl用于回退
                    index,
                    callback
            );
            new Thread(task).start();
        } else if (link.contains("taobao") || link.contains("tmall")) {
            types.add("taobao");
            resultUrls.add(link);
            resolveLinks(index + 1, callback);
        } else {
            // 未匹配类型
            types.add("unknow");
            resultUrls.add("error");
            resolveLinks(index + 1, callback);
        }
    }

    // 递归处理口令
    void resolveTokens(final int index, final UrlCallback callback) {
        // Classifies every token synchronously, stores the token itself as its result, then calls
        // the callback.
        if (index >= tokens.size()) {
            callback.onResolved();
            return;
        }
        String token = tokens.get(index);
        // Classification order: a "##...##" token is "ks", then a token matching the
        // 11-character pattern that is not a plain 10 to 16 character alphanumeric run is
        // "taobao", otherwise "dy". Dotless tokens of 13 or more characters also fit the second
        // pattern.
        String type = "dy"; // 默认抖音
        Pattern pattern = Pattern.compile("##([A-Za-z0-9-]{15,16})##");
        Matcher m = pattern.matcher(token);
        if (m.find()) {
            type = "ks";
        } else {
            pattern = Pattern.compile("[^.]([A-Za-z0-9]{11})[^.]");
            m = pattern.matcher(token);
            // Example: "(AbCdEfGhIjK)" is typed "taobao", while a bare "AbCdEfGhIjK" is "dy"
            // because the pattern needs a character on each side.
            if (m.find() && !token.matches("[A-Za-z0-9]{10,16}")) {
                type = "taobao";
            } else {
                type = "dy";
            }
        }
        types.add(type);
        resultUrls.add(token);
        resolveTokens(index + 1, callback);
    }

    // 以GET请求获取页面内容,非200时返回null
    final String fetchPage(String targetUrl) throws Exception {
        // Called on TaobaoFetchTask's worker thread. It sends a desktop browser user agent, waits
        // at most 5 seconds to connect and 5 to read, and decodes a 200 body as UTF-8. Connection
        // and read failures surface as exceptions to the caller.
        URL url = new URL(targetUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
        // The connect and read timeouts are set here.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        int responseCode = conn.getResponseCode();
        if (responseCode == 200) {
            InputStream inputStream = conn.getInputStream();
            byte[] data = readAll(inputStream);
            return new String(data, "UTF-8");
        }
        return null;
    }

    // 读取输入流的全部字节
    private byte[] readAll(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

}
