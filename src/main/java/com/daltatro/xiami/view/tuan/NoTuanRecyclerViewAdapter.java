/*
 * Shows a list of order records in a RecyclerView and, on tap, resolves the record's item_id to a
 * full item before opening TuanActivity. fillCell writes each record's title, order id and
 * creation time into a no_tuan_cell view, and bindItem stores the record as the view's tag so the
 * click listener reads it from the view. The click path is a chain of callbacks: query "item",
 * fall back to "search_item", then to the get_item_info cloud function. A progress HUD is shown
 * first and hidden on each branch that ends the chain. The context must be an Activity, because
 * every success branch casts it to set the transition animation.
 */
package com.daltatro.xiami.view.tuan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NoTuanRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Backing list shared with the caller; getItemCount and bindItem read it directly, so changes
     * to it appear only after the usual adapter notify call.
     */
    public List<AVObject> items;

    /**
     * Used for the HUD, toasts and intents, and cast to Activity for overridePendingTransition.
     */
    private Context context;
    private Fragment fragment;

    @TargetApi(21)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns this class's ViewHolder.
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public NoTuanRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    /**
     * attachToRoot is false so RecyclerView attaches the view itself; viewType is ignored, so
     * every row uses the same layout.
     */
    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_tuan_cell, parent, false);
        return new ViewHolder(view);
    }

    @TargetApi(21)
    public void bindItem(ViewHolder holder, int position) {
        final View cellView = holder.cellView;
        AVObject item = items.get(position);
        fillCell(item, cellView);
        // The tag is reset on each bind, so a recycled view that is clicked later uses the record
        // it currently shows, not the one it was created for.
        cellView.setTag(item);
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Look the item up in "item", then in "search_item", and finally ask the cloud function
                final String itemId = ((AVObject)v.getTag()).getString("item_id");
                // Shown before the first query; each error, navigation or toast branch below hides
                // it again.
                Tools.getInstance().ShowHud(context);
                AVQuery<AVObject> query = new AVQuery<>("item");
                query.whereEqualTo("item_id", itemId);
                // Newest first, so when several rows share an item_id the most recently created
                // one is picked.
                query.orderByDescending("createdAt");
                query.getFirstInBackground(new GetCallback<AVObject>() {
                    @Override
                    public void done(AVObject object, AVException e) {
                        // An OBJECT_NOT_FOUND error is let through, so an empty result reaches the
                        // object == null check and moves on to the next source; any other error
                        // stops the chain with an error message.
                        if (e != null && e.getCode() != AVException.OBJECT_NOT_FOUND) {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowError(context, e);
                            return;
                        }
                        if (object == null) {
                            // Second source: the same newest-first lookup on the "search_item"
                            // table.
                            AVQuery<AVObject> query = new AVQuery<>("search_item");
                            query.whereEqualTo("item_id", itemId);
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground(new GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject object, AVException e) {
                                    if (e != null && e.getCode() != AVException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowError(context, e);
                                        return;
                                    }
                                    if (object == null) {
                                        Map<String, String> params = new HashMap<>();
                                        // The cloud function takes the key "itemid", without the
                                        // underscore used by the item_id column.
                                        params.put("itemid", itemId);
                                        AVCloud.callFunctionInBackground("get_item_info", params, new FunctionCallback() {
                                            @Override
                                            public void done(Object object, AVException e) {
                                                handleItemInfo((String)object , e);
                                            }

                                            public void handleItemInfo(String object, AVException e) {
                                                Tools.getInstance().HideHud();
                                                // The result is a JSON string; null, an exception or
                                                // the literal "error" all count as no data and show
                                                // the ended-offer toast.
                                                if (e == null && object != null && !object.equals("error")) {
                                                    try {
                                                        JSONObject baseObject = JSONArray.parseObject(object);
                                                        // Only code 0 counts as success; any other code
                                                        // shows the ended-offer toast.
                                                        if (baseObject.getIntValue("code") == 0) {
                                                            JSONObject mObject = baseObject.getJSONObject("data");
                                                            // Builds an unsaved search_item object from the
                                                            // response so TuanActivity receives the same fields
                                                            // a stored row would have; it is passed in the
                                                            // intent and not saved here.
                                                            AVObject item = new AVObject("search_item");
                                                            item.put("image", mObject.getString("pictUrl"));
                                                            item.put("quan_price", mObject.getIntValue("couponAmount"));
                                                            item.put("price", mObject.getDouble("zkPrice"));
                                                            // discount_price is zkPrice minus the integer
                                                            // couponAmount; for example zkPrice 59.9 with
                                                            // couponAmount 10 gives 49.9.
                                                            item.put("discount_price", (mObject.getDouble("zkPrice") - mObject.getIntValue("couponAmount")));
                                                            item.put("sell_num", mObject.getIntValue("volume"));
                                                            item.put("title", mObject.getString("auctionTitle"));
                                                            item.put("taobao_title", mObject.getString("auctionTitle"));
                                                            // desc and activity_id are filled with empty strings
                                                            // so the keys exist on the built object.
                                                            item.put("desc", "");
                                                            // The detail URL is built from auctionId, which is
                                                            // also stored as item_id.
                                                            item.put("item_url", "https://detail.tmall.com/item.htm?id="+mObject.getString("auctionId"));
                                                            item.put("item_id", mObject.getString("auctionId"));
                                                            item.put("activity_id", "");
                                                            item.put("tkRate", mObject.getDoubleValue("tkRate"));
                                                            final Intent intent = new Intent(context, TuanActivity.class);
                                                            intent.putExtra("data", item);
                                                            // The type extra names the table the data belongs
                                                            // to; a built object is marked "search_item" like a
                                                            // row found there.
                                                            intent.putExtra("type", "search_item");
                                                            context.startActivity(intent);
                                                            ((Activity) context).overridePendingTransition(R.anim.slide_left,
                                                                    R.anim.anim_no);
                                                        } else {
                                                            Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                }
                                            }
                                        });
                                    } else {
                                        // A row found in "search_item" opens the detail screen
                                        // directly, with no cloud call.
                                        Tools.getInstance().HideHud();
                                        final Intent intent = new Intent(context, TuanActivity.class);
                                        intent.putExtra("data", object);
                                        intent.putExtra("type", "search_item");
                                        context.startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left,
                                                R.anim.anim_no);
                                    }
                                }
                            });
                        } else {
                            // A row found in "item" skips both fallbacks and opens with type
                            // "item".
                            Tools.getInstance().HideHud();
                            final Intent intent = new Intent(context, TuanActivity.class);
                            intent.putExtra("data", object);
                            intent.putExtra("type", "item");
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left,
                                    R.anim.anim_no);
                        }
                    }
                });
            }
        });
    }

    protected void fillCell(AVObject item,
                            View cellView) {
        TextView itemTitle = (TextView) cellView.findViewById(R.id.title);
        itemTitle.setText(item.getString("title"));
        TextView orderId = (TextView) cellView.findViewById(R.id.order_id);
        // With %s a missing taobao_order_id prints as the text "null".
        orderId.setText(String.format(Locale.CHINESE, "订单号: %s", item.getString("taobao_order_id")));
        TextView time = (TextView) cellView.findViewById(R.id.time);
        // Month, day and 24-hour time only; the year is dropped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE);
        time.setText(String.format(Locale.CHINESE, "创建于: %s", dateFormat.format(item.getCreatedAt())));
    }

    @Override
    public int getItemCount() {
        // Size of the shared list, so items must not be null once the adapter is attached.
        return items.size();
    }

    /**
     * Keeps only the root view; fillCell looks up the TextViews with findViewById on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
