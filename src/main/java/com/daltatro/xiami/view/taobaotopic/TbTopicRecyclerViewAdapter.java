/*
 * Shows a list of JSON product records two to a row, so adapter position p holds records 2p and
 * 2p+1. onCreateViewHolder inflates a two-cell row, and onBindViewHolder picks the records for
 * that row. For each cell it calls bindItemImage, which loads the picture through Glide, and
 * bindItemText, which fills the title, sales, coupon, prices, rebate and shop name. Tapping a cell
 * reads its record back from the view tag and opens ItemDetailActivity with that record's item_id.
 * The items list is held by reference, so whoever passed it in can change it and then notify the
 * adapter.
 */
package com.daltatro.xiami.view.taobaotopic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class TbTopicRecyclerViewAdapter
    extends RecyclerView.Adapter<TbTopicRecyclerViewAdapter.ViewHolder> {

  /**
   * Held by reference and read directly by getItemCount and onBindViewHolder, so rows follow
   * whatever the owner of the list adds or clears, once the adapter is notified.
   */
  public List<JSONObject> items;
  /**
   * fragment may be null, in which case bindItemImage loads through context instead. The click
   * handlers cast context to Activity, so it must be one whenever a cell can be tapped.
   */
  private Fragment fragment;private Context context;

  public TbTopicRecyclerViewAdapter(Context context,Fragment fragment,List<JSONObject> items) {
    this.context = context;
    this.fragment = fragment;
    this.items = items;
  }

  /**
   * Called for both cells of every row. Each view it touches is set on every path, such as coupon
   * visibility and the rebate colours, because recycled rows still carry the previous record's
   * state.
   */
  protected void bindItemText(JSONObject item, View itemView) {
    TextView title = (TextView) itemView.findViewById(R.id.title);
    String titleText = item.getString("title");
    // The two leading spaces make room for the logo: the first character is covered by the image
    // span over 0..1, and the second separates the logo from the text, so "Tea" becomes "  Tea".
    SpannableString spannableString = new SpannableString("  " + titleText);
    Drawable drawable;
    // Only user_type 1 gets the Tmall logo. Any other value, including a missing key (for which
    // getIntValue returns 0), gets the Taobao logo.
    if (item.getIntValue("user_type") == 1) {
      drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
    } else {
      drawable = context.getResources().getDrawable(R.drawable.taobaologo);
    }
    // A drawable inside a span is drawn at its bounds, so it needs an explicit size, here 40 by 40
    // pixels.
    drawable.setBounds(0, 0, 40, 40);
    spannableString.setSpan(new CenterAlignImageSpan(drawable), 0, 1, 1);
    title.setText(spannableString);
    TextView sales = (TextView) itemView.findViewById(R.id.sale);
    sales.setText(String.format(Locale.CHINESE,"已售 %s",item.getString("annual_vol")));

//卷
    ViewGroup quan = (ViewGroup) itemView.findViewById(R.id.quan_vp);
    // A missing coupon_amount reads as 0, which hides the coupon box. The else branch matters
    // because a recycled cell may still show a coupon from an earlier record.
    if (item.getLongValue("coupon_amount") > 0){
      quan.setVisibility(View.VISIBLE);
      TextView quanprice = (TextView) itemView.findViewById(R.id.quanPrice);
      quanprice.setText(String.format(Locale.CHINESE,"%d元 券",item.getLongValue("coupon_amount")));
    }else {
      quan.setVisibility(View.GONE);
    }

    //到手
    TextView handPrice = (TextView) itemView.findViewById(R.id.discount_price);
    // The prefix "到手¥ " is four characters (到, 手, ¥, space). The bold span covers index 4 to the
    // end, which is only the formatted number, and the prefix is shrunk to 60%.
    String handPriceText = String.format(Locale.CHINESE,"到手¥ %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("quan_end_price")));
    SpannableString handPriceSpan = new SpannableString(handPriceText);
    handPriceSpan.setSpan(new StyleSpan(Typeface.BOLD), handPriceText.substring(0, 4).length(),handPriceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    handPriceSpan.setSpan(new RelativeSizeSpan(0.6f), 0,handPriceText.substring(0, 4).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    handPrice.setText(handPriceSpan);

//返
    TextView shareTxt = (TextView) itemView.findViewById(R.id.shareTxt);
    String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
    shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s", fanli));
    // A signed-out user counts as non-VIP because isVip stays 0. VIPs get the gold style and
    // everyone else gets the primary colour.
    LCObject currentUser = LCUser.getCurrentUser();
    int isVip = 0;
    if (currentUser != null) {
      isVip = currentUser.getInt("is_vip");
    }
    if (isVip == 1) {
      shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
      shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));// gold
    } else {
      shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
      shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    //原价
    TextView price = (TextView) itemView.findViewById(R.id.price);
    // "原价 " is three characters, so the strikethrough from index 3 crosses out only the number and
    // not the label.
    String priceText = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("zk_final_price")));
    SpannableString priceSpan = new SpannableString(priceText);
    priceSpan.setSpan(new StrikethroughSpan(), priceText.substring(0, 3).length(),
        priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    price.setText(priceSpan);

    TextView shopName = (TextView) itemView.findViewById(R.id.shopName);
    shopName.setText(item.getString("shop_title"));
  }

  /**
   * Prefixes "https:" to pict_url, which is expected to start with "//", then asks QiniuImageUtil
   * for an image half the screen wide. Glide loads it with 20 px rounded corners into a square of
   * half the screen width.
   */
  protected void bindItemImage(JSONObject item, View itemView) {
    ImageView image = (ImageView) itemView.findViewById(R.id.itemImage);
    String url = QiniuImageUtil.setWidth("https:"+item.getString("pict_url"), Tools.getInstance().screenWidth/2);
    RequestOptions transform = RequestOptions.bitmapTransform(new RoundedCorners(20));    //传入圆角度数
    int width = Tools.getInstance().screenWidth / 2;
    int height = Tools.getInstance().screenWidth / 2;
    // Loading through the fragment ties the request to the fragment's lifecycle; the context path
    // is used when the adapter was built without one.
    if(null != fragment){
      GlideApp.with(fragment)
              .load(url)
              .apply(transform)
              .placeholder(com.daltatro.xiami.R.drawable.pic_bg)
              .override(width, height) //设置image的宽高
        .into(image);
    }else{
      GlideApp.with(context)
              .load(url)
              .apply(transform)
              .placeholder(R.drawable.pic_bg)
              .override(width, height) //设置image的宽高
              .into(image);
    }
    TextView store_is_good = (TextView) itemView.findViewById(R.id.store_is_good);
    TextView new_tip = (TextView) itemView.findViewById(R.id.new_tip);
    // Both badges are hidden for every cell here, whatever the record holds.
    store_is_good.setVisibility(View.GONE);
    new_tip.setVisibility(View.GONE);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onBindViewHolder(TbTopicRecyclerViewAdapter.ViewHolder holder, final int position) {
    View itemBase = holder.rootView;
    // 填充数据并绑定监听,第一个cell
    JSONObject item1 = items.get(position * 2);
    final View cellView = itemBase.findViewById(R.id.left_cell);
    bindItemImage(item1, cellView);
    bindItemText(item1, cellView);

    // Each cell is forced to half the screen width so that two cells fill the row.
    ViewGroup.LayoutParams params = cellView.getLayoutParams();
    params.width = Tools.getInstance().screenWidth / 2;
    cellView.setLayoutParams(params);
    // The listener reads the record from the view tag, so a tap always opens the record bound most
    // recently to that cell.
    cellView.setTag(item1);
    cellView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View b) {
        JSONObject item1 = (JSONObject) b.getTag();
        final Intent intent = new Intent(
            context,
            ItemDetailActivity.class);
        intent.putExtra("item_id", item1.getString("item_id"));
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
      }
    });
    // 填充数据并绑定监听,第2个cell
    final View cellView2 = itemBase.findViewById(R.id.right_cell);
    // With an odd count the last row has no right record.
    if (position * 2 + 1 < items.size()) {
      JSONObject item2 = items.get(position * 2 + 1);
      cellView2.setVisibility(View.VISIBLE);
      bindItemImage(item2, cellView2);
      bindItemText(item2, cellView2);

      ViewGroup.LayoutParams params2 = cellView2.getLayoutParams();
      params2.width = Tools.getInstance().screenWidth / 2;
      cellView2.setLayoutParams(params2);
      cellView2.setTag(item2);
      cellView2.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View b) {
          JSONObject item2 = (JSONObject) b.getTag();
          final Intent intent = new Intent(
              context,
              ItemDetailActivity.class);
          intent.putExtra("item_id", item2.getString("item_id"));
          context.startActivity(intent);
          ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
        }
      });
    } else {
      // INVISIBLE rather than GONE keeps the empty slot's space, so the lone left cell stays at
      // half width.
      cellView2.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // 加载模板布局
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    // attachToRoot is false because RecyclerView attaches row views itself; passing parent still
    // lets the layout params from the XML apply.
    View content = inflater.inflate(R.layout.home_new_two_cell, parent, false);
    final ViewHolder vh = new ViewHolder(content);
    return vh;
  }

  @Override
  public int getItemCount() {
    // One row per pair of items, and an odd last item gets a row of its own; e.g. 5 or 6 items
    // give 3 rows.
    return (items.size() + 1) / 2 ;
  }

  @Override
  public int getItemViewType(int position) {
    // A single row type, so any recycled row fits any position.
    return 0;

  }

  /**
   * Keeps only the root view; cells and their children are looked up with findViewById on every
   * bind.
   */
  public static class ViewHolder extends RecyclerView.ViewHolder {

    public final View rootView;

    public ViewHolder(View view) {
      super(view);
      rootView = view;
    }
  }
}
