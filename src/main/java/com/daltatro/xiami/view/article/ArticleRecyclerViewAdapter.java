/*
 * Fills a RecyclerView with article cards, optionally preceded by two header rows: a banner
 * carousel built from Tools' top-article JSON and a horizontal row of new articles. When hasBanner
 * is set, position 0 is the banner, position 1 the new-article row, and every later position maps
 * to articles[pos-2]. getItemViewType returns the position, so onCreateViewHolder picks the layout
 * from that position. Each card sets its image, title and description at once, then asks the
 * getArticleContentById cloud function for up to four product thumbnails and prices, filled in
 * when the reply arrives. Tapping a banner slide or a card opens ArticleWebView with the matching
 * article_id.
 */
package com.daltatro.xiami.view.article;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.ArticleWebView;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ArticleRecyclerViewAdapter
        extends RecyclerView.Adapter<ArticleRecyclerViewAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; with a banner, row pos shows articles.get(pos-2).
     */
    public List<LCObject> articles;
    private Context context;
    private Fragment fragment;
    private boolean hasBanner;
    /**
     * Snapshot of Tools' new-article JSON taken once in the constructor; stays empty when
     * hasBanner is false or the source is null.
     */
    public List<JSONObject> newArticles = new ArrayList<>();
    /**
     * Both are replaced with fresh instances every time position 1 is bound.
     */
    private RecyclerView newArticleList;
    private ArticleNewRecyclerViewAdapter newArticleAdapter;

    /**
     * fragment is dereferenced for every banner and every card click, so these paths need a
     * non-null fragment.
     */
    public ArticleRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> list, boolean hasBanner) {
        this.context = context;
        this.fragment = fragment;
        this.articles = list;
        this.hasBanner = hasBanner;
        // Entries are copied one by one, so later changes to mNewArticleJson do not reach this
        // adapter.
        if (hasBanner && Tools.getInstance().mNewArticleJson!=null) {
            for (int i = 0; i<Tools.getInstance().mNewArticleJson.size(); i++) {
                newArticles.add( Tools.getInstance().mNewArticleJson.getJSONObject(i));
            }
        }
    }

    /**
     * Fills one article cell: the header image and the text are set synchronously, and the
     * four-item product strip is filled later by the cloud-function callback.
     */
    private void bindArticleCard(LCObject lcObject, View view) {
        ImageView header = (ImageView) view.findViewById(R.id.image);
        String imageUrl = lcObject.getString("article_banner");
        // The header keeps a fixed 3.3:1 ratio: on a 1080-pixel-wide screen, 1080 / 3.3 = 327.27,
        // which the cast truncates to 327.
        int height = (int)(Tools.getInstance().screenWidth / 3.3);
        // With a fragment, Glide ties the request to that fragment's lifecycle; otherwise it falls
        // back to the adapter's context.
        if (fragment != null) {
            GlideApp.with(fragment)
                    .load(imageUrl)
                    .override(Tools.getInstance().screenWidth, height)
                    .into(header);
        } else {
            GlideApp.with(context)
                    .load(imageUrl)
                    .override(Tools.getInstance().screenWidth, height)
                    .into(header);
        }
        // Gives the ImageView the same size that Glide was told to decode to.
        ViewGroup.LayoutParams lpp = header.getLayoutParams();
        lpp.height = height;
        lpp.width = Tools.getInstance().screenWidth;

        Map<String, Object> params = new HashMap<>();
        params.put("articleid", lcObject.getString("article_id"));
        // Asynchronous: the title and description below are set before this callback runs.
        LCCloud.<String>callFunctionInBackground("getArticleContentById", params)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        final ViewGroup itemListLayout = view.findViewById(R.id.item_list);
                        // A failed call, a null result or the literal reply "error" hides the
                        // whole product strip.
                        if (e != null || result == null
                                || result.equals("error")) {
                            itemListLayout.setVisibility(View.GONE);
                            return;
                        }
                        JSONObject jsonObject = JSON.parseObject(result);
                        // The "items" field holds JSON text, so it is parsed a second time into an
                        // array.
                        JSONArray array = JSON.parseArray(jsonObject.getString("items"));
                        int imageResId[]={R.id.image1, R.id.image2, R.id.image3, R.id.image4};
                        int priceResId[]={R.id.price1, R.id.price2, R.id.price3, R.id.price4};
                        // There are always four slots. For example, a two-item array shows slots 0
                        // and 1 and sets slots 2 and 3 INVISIBLE, which keeps their space. Items
                        // past the fourth are ignored.
                        for (int j = 0; j < 4; j++) {
                            ImageView imageView = view.findViewById(imageResId[j]);
                            TextView textView = view.findViewById(priceResId[j]);
                            if (j<array.size()){
                                imageView.setVisibility(View.VISIBLE);
                                textView.setVisibility(View.VISIBLE);
                                JSONObject item = array.getJSONObject(j);
                                // Skips the image load when the context is null, or when the
                                // Activity is destroyed (API 17+) or finishing (older). The
                                // context is cast to Activity, so it must be one. The price text
                                // is still set either way.
                                boolean empty = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                        ? (context == null || ((Activity) context).isDestroyed()) :
                                        (context == null || ((Activity) context).isFinishing());
                                if (!empty)
                                    GlideApp.with(context).load(item.getString("itempic"))
                                        .placeholder(R.drawable.pic_bg)
                                        .into(imageView);
                                textView.setText(String.format(Locale.CHINESE,"¥ %s", item.getString("itemendprice")));
                            }else{
                                imageView.setVisibility(View.INVISIBLE);
                                textView.setVisibility(View.INVISIBLE);
                            }
                        }
                        itemListLayout.setVisibility(View.VISIBLE);
                    }
                }));
        TextView textView = view.findViewById(R.id.title);
        textView.setText(lcObject.getString("name"));
        textView = view.findViewById(R.id.desc);
        textView.setText(lcObject.getString("article"));
    }

    /**
     * Chooses what to bind from the position alone, matching the layout chosen in
     * onCreateViewHolder.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ArticleRecyclerViewAdapter.ViewHolder holder, int pos) {
        View view = holder.cellView;
        if (hasBanner) {
            if (pos == 0) {
                Banner banner1 = (Banner) view.findViewById(R.id.banner_1);
                List<String> images = new ArrayList<>();
                List<String> mTitles = new ArrayList<>();
                // If the top-article JSON is null or empty, the banner starts with empty image and
                // title lists.
                if (Tools.getInstance().mTopArticleJson !=null && Tools.getInstance().mTopArticleJson.size()>0) {
                    for (int i = 0; i< Tools.getInstance().mTopArticleJson.size(); i++) {
                        JSONObject banner = Tools.getInstance().mTopArticleJson.getJSONObject(i);
                        images.add(banner.getString("image"));
                        mTitles.add(banner.getString("title"));
                    }
                }
                // Registering the host Activity as lifecycle observer lets the banner follow that
                // Activity's lifecycle.
                banner1.addBannerLifecycleObserver(fragment.getActivity())//添加生命周期观察者
                        .setAdapter(new GlideImageAdapter(images))
                        .setIndicator(new CircleIndicator(fragment.getActivity()))
                        .start();
                banner1.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(Object data, int position) {
                        // The clicked index is checked against the current size of mTopArticleJson
                        // before the lookup.
                        if (position < Tools.getInstance().mTopArticleJson.size()) {
                            JSONObject banner = Tools.getInstance().mTopArticleJson.getJSONObject(position);
                            Intent it = new Intent(fragment.getContext(), ArticleWebView.class);
                            it.putExtra("article_id", banner.getString("article_id"));
                            fragment.getActivity().startActivity(it);                                                //启动detail页面
                            fragment.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);   //切换动画
                        }
                    }
                });
            }
            else if (pos == 1) {
                // Uses a single-row horizontal staggered grid; the child adapter gets a null
                // context and works from the fragment.
                newArticleList = (RecyclerView) view.findViewById(R.id.new_article);
                MyStaggeredGridLayoutManager newArticleLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                newArticleList.setLayoutManager(newArticleLayoutManager);
                newArticleAdapter = new ArticleNewRecyclerViewAdapter(null, fragment, newArticles);
                newArticleList.setAdapter(newArticleAdapter);
            } else {
                // The offset skips the two header rows: position 2 shows articles[0].
                LCObject article = articles.get(pos-2);
                bindArticleCard(article, view);
                // The article id is stored on the card so the click listener reads it from the
                // view rather than from a captured variable.
                FrameLayout card = (CardView) view.findViewById(R.id.card);
                card.setTag(article.getString("article_id"));
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String article_id = (String) v.getTag();
                        Intent it = new Intent(fragment.getContext(), ArticleWebView.class);
                        it.putExtra("article_id", article_id);
                        fragment.getActivity().startActivity(it);                                                //启动detail页面
                        fragment.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);   //切换动画
                    }
                });
            }
        } else {
            // Without a banner there are no header rows, so positions map directly onto articles.
            LCObject article = articles.get(pos);
            bindArticleCard(article, view);
            FrameLayout card = (CardView) view.findViewById(R.id.card);
            card.setTag(article.getString("article_id"));
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String article_id = (String) v.getTag();
                    Intent it = new Intent(fragment.getContext(), ArticleWebView.class);
                    it.putExtra("article_id", article_id);
                    fragment.getActivity().startActivity(it);                                                //启动detail页面
                    fragment.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);   //切换动画
                }
            });
        }
    }

    /**
     * viewType equals the adapter position, as returned by getItemViewType. Without a banner every
     * row uses the normal card layout.
     */
    @Override
    public ArticleRecyclerViewAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view;
        if (!hasBanner) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.article_normal_cell, parent, false);
            return new ArticleRecyclerViewAdapter.ViewHolder(view);
        }
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_banner_cell, parent, false);
        }
        else if(viewType == 1){
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.article_new_cell, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.article_normal_cell, parent, false);
        }
        return new ArticleRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * Adds the banner and new-article header rows to the article count.
     */
    @Override
    public int getItemCount() {
        if (hasBanner)
            return articles.size() + 2;
        else
            return articles.size();
    }

    /**
     * Returning the position gives every row its own view type, so a held cell is only reused for
     * the same position and the banner and new-article rows never swap layouts.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Keeps the inflated root; child views are looked up with findViewById on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
