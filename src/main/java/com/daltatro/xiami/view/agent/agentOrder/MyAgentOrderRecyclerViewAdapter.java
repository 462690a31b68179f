/*
 * Shows a user's agent orders as RecyclerView rows and binds each row's texts, image, state and
 * actions from a LeanCloud LCObject. For each row, bindOrder derives the order number, state and
 * payout texts from the order's fields, and decides from the current user whether to show the help
 * panel. Clicking the panel runs shareHelpByMall through BindWxUtils, which calls cloud functions
 * to get a help image URL and then shares it. Clicking the row fetches item details through a
 * per-mall cloud function and opens the matching detail activity. The delete button confirms,
 * calls a cloud function and posts an EventBus message. The Context given to the constructor is
 * cast to Activity in many callbacks, so it must be an Activity.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter over a list of LCObject orders whose class name is "agent_order" or another class such
 * as "next_agent_order"; many display rules switch on that class name.
 */
public class MyAgentOrderRecyclerViewAdapter extends RecyclerView.Adapter<MyAgentOrderRecyclerViewAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder on every call, so changes made to this
     * list by the owner show after the owner notifies the adapter.
     */
    public List<LCObject> orders;
    private Context context;
    private Fragment fragment;

    /**
     * fragment may be null; image loading then falls back to the context, and context must be an
     * Activity for the casts in the callbacks.
     */
    public MyAgentOrderRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> orders) {
        this.context = context;
        this.fragment = fragment;
        this.orders = orders;
    }

    /**
     * Holds the last help image URL returned by any of the share methods, overwritten on each
     * successful reply.
     */
    private String helpImageUrl = null;

    /**
     * Used only for the "jd" mall after its item detail has loaded. It may first record the item
     * image for the order, then requests the help URL and shares it. The HUD shown in
     * shareHelpByMall is hidden in the help-URL callback.
     */
    private void shareJdOrderHelp(JSONObject itemData, String orderId, String image, View v) {

        // An empty image means the order has no stored image, so the image from the fetched
        // itemData is sent to set_jd_order_image. The reply is ignored, and this request runs
        // independently of the help-URL request below, with no order between them.
        if (image.length() < 1) {
            Map param = new HashMap();
            param.put("image", itemData.getString("image"));
            param.put("order_id", orderId);

            LCCloud.<String>callFunctionInBackground("set_jd_order_image", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {

                }
            }));
        }

        Map param = new HashMap();
        param.put("order_id", orderId);

        // A null reply or the string "no" means no URL is available and gives a failure toast; an
        // LCException goes to ShowError instead.
        LCCloud.<String>callFunctionInBackground("get_help_double_url2", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {
                    if (object != null && !object.equals("no")) {
                        helpImageUrl = object;
                        ShareUtil.shareHelpImage((Activity) context, helpImageUrl);
                    } else {
                        Tools.getInstance().ShowToast(context, "分享失败，请联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError((Activity) context, e);
                }
            }
        }));
    }

    /**
     * Asks get_help_double_url2 for the order's help image URL and shares it, the same reply
     * handling as shareJdOrderHelp but without the image step. It is used for the "pdd", "vip",
     * "douyin" and "kuaishou" malls.
     */
    private void shareHelpDoubleUrl(String orderId, View v) {

        Map param = new HashMap();
        param.put("order_id", orderId);

        LCCloud.<String>callFunctionInBackground("get_help_double_url2", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {
                    if (object != null && !object.equals("no")) {
                        helpImageUrl = object;
                        ShareUtil.shareHelpImage((Activity) context, helpImageUrl);
                    } else {
                        Tools.getInstance().ShowToast(context, "分享失败，请联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError((Activity) context, e);
                }
            }
        }));
    }

    /**
     * Same request and reply handling as shareHelpDoubleUrl, reached only for the "taobao" mall.
     */
    private void shareTaobaoHelpDoubleUrl(String orderId, View v) {
        Map param = new HashMap();
        param.put("order_id", orderId);

        LCCloud.<String>callFunctionInBackground("get_help_double_url2", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {
                    if (object != null && !object.equals("no")) {
                        helpImageUrl = object;
                        ShareUtil.shareHelpImage((Activity) context, helpImageUrl);
                    } else {
                        Tools.getInstance().ShowToast(context, "分享失败，请联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError((Activity) context, e);
                }
            }
        }));
    }


    /**
     * Dispatches on the mall string read back from the panel's tags. A mall value matching none of
     * the branches does nothing. Only "jd" needs an item-detail lookup first, because
     * shareJdOrderHelp takes the itemData object from that reply.
     */
    private void shareHelpByMall(String itemId, String mall, String orderId, String image, View v) {
        if (mall.equals("taobao")) {
            shareTaobaoHelpDoubleUrl(orderId, v);
        } else if (mall.equals("pdd")) {
            shareHelpDoubleUrl(orderId, v);
        } else if (mall.equals("jd")) {
            // The progress HUD opened here for jd is hidden in the help-URL callback. The
            // item-detail failure paths below hide it themselves.
            Tools.getInstance().ShowHud(context);
            // The "ITEM_DETAIL_2" api_type with the item id as goods_id is the same request the
            // row click uses for "jd" details.
            Map map = new HashMap();
            map.put("api_type", "ITEM_DETAIL_2");
            map.put("goods_id", itemId);

            LCCloud.<String>callFunctionInBackground("jd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    if (null == e && null != result) {
                        JSONObject json = JSON.parseObject(result);
                        // A reply is treated as valid item data when its text contains "title";
                        // otherwise the reply's "msg" field is shown as the toast.
                        if (result.contains("title")) {
                            shareJdOrderHelp(json.getJSONObject("itemData"), orderId, image, v);
                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(context, json.getString("msg"));

                        }
                    } else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法助力");
                    }
                }
            }));
        } else if (mall.equals("vip")) {
            shareHelpDoubleUrl(orderId, v);
        } else if (mall.equals("douyin")) {
            shareHelpDoubleUrl(orderId, v);
        } else if (mall.equals("kuaishou")) {
            shareHelpDoubleUrl(orderId, v);
        }
    }

    /**
     * Rebinds every view of a recycled row from one order. Views are looked up with findViewById
     * on each call, and all listeners and tags are set anew, so no value from a previous order
     * survives. Several texts are set and then overwritten later in the method, so the order of
     * the steps decides which text wins.
     */
    protected void bindOrder(LCObject order, ViewHolder holder) {

        // The object id stored as the tag is read back in the dialog's confirm handler and sent as
        // order_id.
        ImageView delete = holder.itemView.findViewById(R.id.delete);
        delete.setTag(order.getObjectId());

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("删除订单");
                builder.setMessage("确认删除该订单？");

                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tools.getInstance().ShowHud(context);
                        Map param = new HashMap();
                        param.put("order_id", (String) v.getTag());
                        LCCloud.<String>callFunctionInBackground("del_agent_order", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String object, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e == null && object != null) {
                                    // Only the reply "ok" counts as success; any other string from
                                    // the server is shown to the user as the toast text.
                                    if (object.equals("ok")) {
                                        // After a 300 ms delay on the main looper, shows the toast
                                        // and posts an EventBusMessage with code 5 and an empty
                                        // string for subscribers elsewhere to react to.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Tools.getInstance().ShowToast(context, "已删除");
                                                EventBus.getDefault().post(new EventBusMessage(5, ""));
                                            }
                                        }, 300);
                                    } else {
                                        Tools.getInstance().ShowToast(context, object);
                                    }
                                } else {
                                    Tools.getInstance().ShowError((Activity) context, e);
                                }
                            }
                        }));
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();


            }
        });

        // Rows of class "next_agent_order" cannot be deleted; INVISIBLE keeps the button's layout
        // space, so these rows keep the same layout as others.
        if(order.getClassName().equals("next_agent_order")) {
            delete.setVisibility(View.INVISIBLE);
        } else {
            delete.setVisibility(View.VISIBLE);
        }

        // Trims the shown order number at the first underscore, e.g. "123_4" shows as "123". A
        // dash is also cut, e.g. "123-4" becomes "123", but only when mall is set and is not
        // "pdd"; with a null mall the dash is kept.
        String orderId = order.getString("taobao_order_id");
        if(orderId.contains("_")) {
            orderId = orderId.substring(0, orderId.indexOf("_"));
        }
        if(orderId.contains("-") && order.getString("mall") != null && !order.getString("mall").equals("pdd")) {
            orderId = orderId.substring(0, orderId.indexOf("-"));
        }

        // The label suffix is picked in order, so a later rule wins: is_subsidy replaces the
        // is_zero label, and the first-order rule further down replaces both.
        String ids = String.format(Locale.CHINESE, "%s", orderId);
        if(order.getInt("is_zero") == 1) {
            ids = String.format(Locale.CHINESE, "%s (0元购)", orderId);
        }
        if(order.getInt("is_subsidy") == 1) {
            ids = String.format(Locale.CHINESE, "%s (补贴金专区)", orderId);
        }
        TextView orderIdView = holder.itemView.findViewById(R.id.orderId);

        // Private orders of class "next_agent_order" hide their title and image; the empty image
        // then falls through to the placeholder branch below.
        String title = order.getString("title");
        if(order.getClassName().equals("next_agent_order") && order.getInt("is_private") == 1) {
            title = "已隐藏";
        }

        TextView itemTitleTextView = holder.itemView.findViewById(R.id.itemTitle);
        itemTitleTextView.setText(title);

        ImageView itemImageView = holder.itemView.findViewById(R.id.itemImage);

        String image = order.getString("image");
        if(order.getClassName().equals("next_agent_order") && order.getInt("is_private") == 1) {
            image = "";
        }
        // Only an image string longer than 10 characters is loaded; null, empty and short values
        // show the pic_bg placeholder instead.
        if (image != null && image.length() > 10) {
            String gifUrl = image;
            // Requests an image one fifth of the screen width through QiniuImageUtil.setWidth,
            // which matches the small row thumbnail.
            int width = Tools.getInstance().screenWidth / 5;
            String imageUrl = QiniuImageUtil.setWidth(gifUrl, width);

            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

            // With a fragment, Glide ties the request to the fragment's lifecycle; otherwise it
            // uses the context.
            if (fragment != null) {
                GlideApp.with(fragment).load(imageUrl).apply(options).placeholder(R.drawable.pic_bg).into(itemImageView);
            } else {
                GlideApp.with(context).load(imageUrl).apply(options).placeholder(R.drawable.pic_bg).into(itemImageView);
            }
        } else {

            // The same 20-pixel rounded corners are applied to the placeholder, so rows look alike
            // with or without an image.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

            if (fragment != null) {

                GlideApp.with(fragment).load(R.drawable.pic_bg).apply(options).into(itemImageView);
            } else {
                GlideApp.with(context).load(R.drawable.pic_bg).apply(options).into(itemImageView);
            }
        }

        // incomeValue may be set to 0.0 by states 3 and 4 below, and that zeroed value is the one
        // used by the payout text and by the help count.
        double incomeValue = order.getDouble("income");
        String stateString = "";
        // States 1 to 4 each have their own text; any other value, including 0, shows as waiting
        // for receipt.
        int state = order.getInt("state");
        if (state == 1) {

            // The payout date is the order's last update time plus 7 days (added as 168 hours) and
            // 15 minutes; an update at 10:00 shows a payout day seven days later at 10:15,
            // formatted as month, day and time.
            Date returnCashDate = order.getUpdatedAt();

            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(returnCashDate.getTime());
            calendar.add(Calendar.HOUR, 24 * 7);
            calendar.add(Calendar.MINUTE, 15);

            Date date = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE);
            stateString = "已收货\n返现到账日期：" + format.format(date);

        } else if (state == 2) {
            stateString = "状态：已转入可提现金额";
        } else if (state == 3) {
            incomeValue = 0.0;
            stateString = "状态：用户升级为团购，无返现";

        } else if (state == 4) {


            // In state 4, a bijia value of 1 picks a longer reason text with a suggested remedy;
            // both branches zero the payout.
            if(order.getInt("bijia") == 1) {
                incomeValue = 0.0;
                stateString = "原因：拼多多规则，导致返现为0\n解决办法：退款2小时后，直接点我重新下单 或 联系客服！";
            } else {
                incomeValue = 0.0;
                stateString = "状态：退货，无返现";
            }
        } else {
            stateString = "状态：等待确认收货";
        }

        // The dispute marker is appended after the state text is chosen, so it can follow any of
        // the state texts.
        if (order.getInt("is_weiquan") == 1) {
            stateString = stateString + " (维权中)";
        }

        TextView stateTextView = holder.itemView.findViewById(R.id.state);
        stateTextView.setText(stateString);

        TextView incomeTextView = holder.itemView.findViewById(R.id.income);
        // A title starting with the presale prefix, while the order is still in state 0, replaces
        // the pay line with a note that the payout is recalculated after receipt.
        if (title != null && title.length() > 0 && title.startsWith("【预售订单】") && state == 0) {
            incomeTextView.setText(String.format(Locale.CHINESE, "返现：¥%s\n预售订单，确认收货后重新计算", Tools.getInstance().getShowNumStr3(incomeValue)));
        } else {
            incomeTextView.setText(String.format(Locale.CHINESE, "付款：¥%s\n返现：¥%s", Tools.getInstance().getShowNumStr2(order.getDouble("pay")), Tools.getInstance().getShowNumStr3(incomeValue)));
        }

        // A first order that is not in state 3 or 4 gets the extra first-order payout text and the
        // first-order label. This overrides the presale text and the zero-price or subsidy labels
        // set above.
        if (order.has("is_first")) {
            if (order.getBoolean("is_first") && state != 3 && state != 4) {
                incomeTextView.setText(String.format(Locale.CHINESE, "付款：¥%s\n返现：¥%s + 首单2元", Tools.getInstance().getShowNumStr2(order.getDouble("pay")), Tools.getInstance().getShowNumStr3(incomeValue)));
                ids = String.format(Locale.CHINESE, "%s (首单)", orderId);
            }
        }

        // Every row whose class is not "agent_order" ends with only the payout line, overriding
        // all the income texts above.
        if (!order.getClassName().equals("agent_order")) {
            incomeTextView.setText(String.format(Locale.CHINESE, "返现：¥%s", Tools.getInstance().getShowNumStr3(incomeValue)));
        }

        // The label is set only here, after the first-order rule has had its chance to replace it.
        orderIdView.setText(ids);

        TextView itemTime = holder.itemView.findViewById(R.id.itemTime);

        String displayTime = TimeUtil.getDisplayTime(order.getCreatedAt());
        itemTime.setText("创建于: " + displayTime);


        // doubleConfig stays 0 when no user is logged in, which keeps the help panel hidden.
        int doubleConfig = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            int help = user.getInt("been_help_count");
            int orderC = user.getInt("agent_total_order_num");
            int is_white = user.getInt("is_white");
            // An is_white of 1 is folded to 0 here, so in the test below only other nonzero values
            // stop the user from qualifying.
            if (is_white == 1) {
                is_white = 0;
            }

            Date userCreatedAt = user.getCreatedAt();
            Date today = new Date();

            // d is the gap Tools.getGapCount reports between the user's creation time and now. The
            // user qualifies with d of at least 15, fewer than 200 been_help_count, at least 5
            // agent orders and is_white equal to 0.
            int d = Tools.getInstance().getGapCount(userCreatedAt, today);

            if (d >= 15 && help < 200 && orderC >= 5 && is_white == 0) {
                doubleConfig = 1;
            } else {
                doubleConfig = 0;
            }
        }

        ViewGroup doubleVp = holder.itemView.findViewById(R.id.double_vp);


        // The help panel shows only when all of these hold: the row is an agent_order, the user
        // qualifies, the global switch is on, and the order is still awaiting receipt (state 0).
        // The order must also not be helped already, must have an item id longer than one
        // character, must be neither a zero-price nor a subsidy order, and must not be from the
        // "fanli" mall. A row with no mall does not show it.
        if (order.getClassName().equals("agent_order") && doubleConfig != 0 && Tools.getInstance().showDouble && order.getInt("state") == 0 && order.getInt("is_help") == 0 && order.getString("item_id") != null && order.getString("item_id").length() > 1 && order.getInt("is_zero") == 0 && order.getInt("is_subsidy") == 0 && order.getString("mall") != null && !order.getString("mall").equals("fanli")) {
            doubleVp.setVisibility(View.VISIBLE);
            TextView double_tip2 = holder.itemView.findViewById(R.id.double_tip2);

            // j is the remaining amount pay minus income, divided by 3 and rounded up. For
            // example, pay 10.5 and income 1.5 give 9, so j is 3. A remaining amount of 10 gives 3
            // with remainder 1, so j becomes 4.
            double s = order.getDouble("pay") - incomeValue;
            int j = (int) (s / 3.0);
            if ((s - j * 3.0) > 0.0) {
                j++;
            }
            // Capping j at 99 keeps the count to at most two digits, which the span end below
            // relies on.
            if (j >= 100) {
                j = 99;
            }

            SpannableString spannableString = new SpannableString(String.format(Locale.CHINESE, "可再助力%d次至0元", j));
            // The text starts with a 4-character prefix, so the count's digits begin at index 4.
            // The span colours index 4 to 5 for one digit and 4 to 6 for two digits red, e.g. j=12
            // colours "12".
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, j > 9 ? (j < 100 ? 6 : 7) : 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            double_tip2.setText(spannableString);

        } else {
            doubleVp.setVisibility(View.GONE);
        }


        TextView vip_point = holder.itemView.findViewById(R.id.vip_point);
        vip_point.setVisibility(View.GONE);

        TextView subsidy = holder.itemView.findViewById(R.id.subsidy);
        if (order.getClassName().equals("agent_order")) {
            if (order.getDouble("md_point") > 0 && order.getInt("is_subsidy") == 0 && order.getInt("is_zero") == 0) {
                subsidy.setVisibility(View.VISIBLE);
                subsidy.setText(String.format(Locale.CHINESE, "免单点 %s", Tools.getInstance().getShowNumStr2(order.getDouble("md_point"))));

            } else {
                subsidy.setVisibility(View.GONE);
            }
        } else {
            subsidy.setVisibility(View.GONE);
        }

        // The click handler reads item id, mall, order object id and image back from these tags
        // instead of from order. Each bind replaces the tags, so a recycled row always acts on its
        // current order.
        doubleVp.setTag(R.id.tag_first, order.getString("item_id"));
        doubleVp.setTag(R.id.tag_second, order.getString("mall"));
        doubleVp.setTag(R.id.tag_third, order.getObjectId());
        // A null image becomes "" because shareJdOrderHelp calls length() on it; an empty string
        // then triggers the image upload step there.
        String imageTag = order.getString("image");
        if (imageTag == null) {
            imageTag = "";
        }

        doubleVp.setTag(R.id.tag_forth, imageTag);

        doubleVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share runs from the onbind callback passed to BindWxUtils.setBindWx, not
                // directly on click.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        String itemId = (String) v.getTag(R.id.tag_first);
                        String mall = (String) v.getTag(R.id.tag_second);
                        String orderId = (String) v.getTag(R.id.tag_third);
                        String image = (String) v.getTag(R.id.tag_forth);

                        shareHelpByMall(itemId, mall, orderId, image, v);
                    }
                }, (Activity) (context));
            }
        });

        // The row itself carries item id, mall and class name as tags for the detail click below;
        // the same tag keys are used as on doubleVp, but on a different view.
        View view = holder.itemView;

        view.setTag(R.id.tag_first, order.getString("item_id"));
        view.setTag(R.id.tag_second, order.getString("mall"));
        view.setTag(R.id.tag_third, order.getClassName());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String itemId = (String) v.getTag(R.id.tag_first);
                String mall = (String) v.getTag(R.id.tag_second);

                String className = (String) v.getTag(R.id.tag_third);

                // Only "agent_order" rows with a mall open anything; other classes and rows
                // without a mall ignore the click.
                if (className.equals("agent_order") && mall != null) {
                    // The "taobao" mall needs no server call: the item id longer than one
                    // character goes straight to ItemDetailActivity. A "taobao" row with a shorter
                    // id matches none of the branches and does nothing.
                    if (mall.equals("taobao") && itemId != null && itemId.length() > 1) {
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", itemId);
                        context.startActivity(intent);
                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    } else if (mall.equals("pdd")) {
                        // Each server-backed branch shows the HUD and hides it first thing in its
                        // callback, whatever the outcome.
                        Tools.getInstance().ShowHud(context);
                        Map map = new HashMap();
                        map.put("api_type", "GET_ITEM_DETAIL_2");
                        map.put("goods_id", itemId);
                        LCCloud.<String>callFunctionInBackground("pdd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                Tools.getInstance().HideHud();
                                // The literal reply "error" counts as failure, along with an
                                // exception or a null reply.
                                if (null == e && null != s && !s.equals("error")) {
                                    try {
                                        // The reply is parsed and re-serialized before being
                                        // passed as the "data" extra; a parse failure is caught
                                        // and shown as the same ended-offer toast.
                                        JSON json = JSON.parseObject(s);
                                        Intent intent = new Intent(context, PDDItemDetailActivity.class);
                                        intent.putExtra("data", json.toJSONString());
                                        context.startActivity(intent);
                                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                }
                            }
                        }));
                    } else if (mall.equals("jd")) {
                        Tools.getInstance().ShowHud(context);
                        Map map = new HashMap();
                        map.put("api_type", "ITEM_DETAIL_2");
                        map.put("goods_id", itemId);

                        LCCloud.<String>callFunctionInBackground("jd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                Tools.getInstance().HideHud();
                                if (null == e && null != s) {
                                    JSONObject json = JSON.parseObject(s);
                                    // As in shareHelpByMall, a "jd" reply counts as valid when it
                                    // contains "title"; only its itemData object is passed on, and
                                    // otherwise its "msg" is shown.
                                    if (s.contains("title")) {
                                        Intent intent = new Intent(context, JdItemDetailActivity.class);
                                        intent.putExtra("data", json.getJSONObject("itemData").toJSONString());
                                        context.startActivity(intent);
                                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(context, json.getString("msg"));
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                }
                            }
                        }));
                    } else if (mall.equals("vip")) {
                        Tools.getInstance().ShowHud(context);

                        Map map = new HashMap();
                        map.put("api_type", "GET_ITEM_DETAIL");
                        map.put("goods_id", itemId);

                        LCCloud.<String>callFunctionInBackground("vip_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                Tools.getInstance().HideHud();
                                if (null == e && null != s && !s.equals("error")) {
                                    if (s.contains("title")) {
                                        Intent intent = new Intent(context, VipItemDetailActivity.class);
                                        // The "vip", "douyin" and "kuaishou" branches pass the raw
                                        // reply string as the "data" extra after the same "error"
                                        // and "title" checks; they differ only in cloud function
                                        // and target activity.
                                        intent.putExtra("data", s);
                                        context.startActivity(intent);
                                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                }
                            }
                        }));
                    } else if (mall.equals("douyin")) {
                        Tools.getInstance().ShowHud(context);

                        Map map = new HashMap();
                        map.put("api_type", "GET_ITEM_DETAIL");
                        map.put("goods_id", itemId);
                        LCCloud.<String>callFunctionInBackground("douyin_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                Tools.getInstance().HideHud();
                                if (null == e && null != s && !s.equals("error")) {
                                    if (s.contains("title")) {
                                        Intent intent = new Intent(context, DyItemDetailActivity.class);
                                        intent.putExtra("data", s);
                                        context.startActivity(intent);
                                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                }
                            }
                        }));
                    } else if (mall.equals("kuaishou")) {
                        Tools.getInstance().ShowHud(context);

                        Map map = new HashMap();
                        map.put("api_type", "GET_ITEM_DETAIL");
                        map.put("goods_id", itemId);
                        LCCloud.<String>callFunctionInBackground("kuaishou_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                Tools.getInstance().HideHud();
                                if (null == e && null != s && !s.equals("error")) {
                                    if (s.contains("title")) {
                                        Intent intent = new Intent(context, KsItemDetailActivity.class);
                                        intent.putExtra("data", s);
                                        context.startActivity(intent);
                                        ((Activity) (context)).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                }
                            }
                        }));
                    }
                }
            }
        });
    }

    /**
     * Reads the current size of the shared orders list each time it is called.
     */
    @Override
    public int getItemCount() {
        return orders.size();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A position at or past the list's end is skipped, leaving the holder's previous content
        // in place.
        if (position < orders.size()) {
            LCObject order = orders.get(position);
            bindOrder(order, holder);
        }
    }

    @Override
    public MyAgentOrderRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates agent_order_cell with attachToRoot false, since RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_order_cell, parent, false);
        return new MyAgentOrderRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * Holds no view references of its own; bindOrder finds each child view from itemView on every
     * bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }
    }
}
