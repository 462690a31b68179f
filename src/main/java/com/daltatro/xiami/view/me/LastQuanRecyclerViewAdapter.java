/*
 * Shows AVObject items from the given list two per row. Each cell gets a square half-screen image,
 * a flagship-store tag, a coin rebate, a title, prices, the coupon value and a sales tip, and
 * tapping a cell opens ItemDetailActivity. onBindViewHolder maps row p to items 2p and 2p+1 and
 * passes each cell view to SetPostImageView and SetDiscountInfo, which find child views by id
 * inside that cell. Images load through Glide bound to the fragment when one was given, and
 * otherwise to the context.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import java.util.List;

public class LastQuanRecyclerViewAdapter extends RecyclerView.Adapter<LastQuanRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    private Fragment mFragment;
    /**
     * Held by reference; the owner changes this list and calls notifyDataSetChanged.
     */
    public List<AVObject> data;

    public LastQuanRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> list) {
        super();
        mContext = context;
        mFragment = fragment;
        data = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    protected void SetPostImageView(AVObject info, View view) {
        ImageView img = (ImageView) view.findViewById(R.id.itemImage);

        //加载图片
        String url = QiniuImageUtil.setWidth(info.getString("image"), Tools.getInstance().screenWidth / 2);
        url = QiniuImageUtil.setInterlace(url);
        if (mFragment != null) {
            Glide.with(mFragment).load(url).centerCrop().into(img);
        } else {
            Glide.with(mContext).load(url).centerCrop().into(img);
        }
        //重置照片的宽高
        int size = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams para;
        para = img.getLayoutParams();
        para.height = size;
        para.width = size;
        img.setLayoutParams(para);


        //店铺信息
        TextView storetag = (TextView) view.findViewById(R.id.store_is_good);
        // Shops whose name contains 旗舰 get the tag; INVISIBLE rather than GONE keeps the tag's
        // space in other cells.
        if (info.getString("shop_name").contains("旗舰")) {
            storetag.setVisibility(View.VISIBLE);
            storetag.setText("旗舰店");
        } else {
            storetag.setVisibility(View.INVISIBLE);
        }
        //虾币
        double shelook = info.getDouble("rate"), totalxiabi = 0.0;
        shelook = shelook / 100;
        shelook = shelook * info.getDouble("discount_price") * 0.9;//打折后算起
        shelook = shelook * 0.2;
        shelook = shelook * 20;
        totalxiabi = shelook < 1 ? 1 : shelook;
        String vxiabi = "返" + (int) totalxiabi + "虾币";
        TextView tv_Xiabi = (TextView) view.findViewById(R.id.xiabi);
        tv_Xiabi.setText(vxiabi);

    }

    protected void SetDiscountInfo(AVObject info, View view) {
        String title = info.getString("title");
        TextView post_title = (TextView) view.findViewById(R.id.itemTitle);
        post_title.setText(title);
        TextView tv_price = (TextView) view.findViewById(R.id.discount_price);
        String price = String.valueOf(Tools.getInstance().formatDouble2(info.getDouble("discount_price")));

        String prefix = "￥";
        String newString = prefix + price;
        SpannableString colorPriceString = new SpannableString(newString);
        TextAppearanceSpan style = new TextAppearanceSpan(mContext, R.style.priceTextStyle);
        // The span runs from index 1 to price.length()+1 exclusive, covering only the digits after
        // ￥: for ￥12.5 it styles 12.5 and leaves the symbol plain.
        colorPriceString.setSpan(style, 1, price.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_price.setText(colorPriceString);
        TextView tv_oprice = (TextView) view.findViewById(R.id.orginal_price);
        String price1 = "￥" + info.getNumber("price").toString();
        // setFlags replaces the paint's flags rather than adding to them, leaving only
        // strike-through and anti-aliasing.
        tv_oprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中间横线
        tv_oprice.setText(price1);
        //优惠券面值
        String quanPrice = info.getNumber("quan_price").toString() + "元券";
        TextView tv_quanPrice = (TextView) view.findViewById(R.id.quanPrice);
        tv_quanPrice.setText(quanPrice);
        TextView newTip = (TextView) view.findViewById(R.id.newTip);


        Number sold = info.getNumber("sell_num");
        // More than 100 sold shows the count, for example 销量150; 100 or fewer shows the new-item
        // text.
        if (sold.intValue() > 100) {
            newTip.setText("销量" + sold.toString());
        } else {
            newTip.setText(R.string.new_tip);
        }


    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.mView;

        // Row p shows items 2p and 2p+1; with 5 items, row 2 shows item 4 and hides the right
        // cell.
        final AVObject leftinfo = data.get(position * 2);
        final View leftcell = view.findViewById(R.id.left_cell);
        SetPostImageView(leftinfo, leftcell);
        SetDiscountInfo(leftinfo, leftcell);
        int wd = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams para;
        para = leftcell.getLayoutParams();
        para.width = wd;
        leftcell.setLayoutParams(para);
        // The item is stored in the view's tag, so a recycled cell's listener opens whichever item
        // was bound to it last.
        leftcell.setTag(leftinfo);
        leftcell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点左
                AVObject mInfo = (AVObject) v.getTag();//获取传来的参数
                Intent i = new Intent(mContext, ItemDetailActivity.class);
                i.putExtra("data", mInfo);
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        final View rightcell = view.findViewById(R.id.right_cell);
        // The return skips setting up the right cell; when a recycled row is bound with two items,
        // the cell is made VISIBLE again below.
        if (position * 2 + 1 >= data.size()) {
            rightcell.setVisibility(View.INVISIBLE);
            return;
        }
        rightcell.setVisibility(View.VISIBLE);
        final AVObject rightinfo = data.get(position * 2 + 1);
        SetPostImageView(rightinfo, rightcell);
        SetDiscountInfo(rightinfo, rightcell);

        para = rightcell.getLayoutParams();
        para.width = wd;
        rightcell.setLayoutParams(para);
        rightcell.setTag(rightinfo);
        rightcell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点右
                AVObject mInfo = (AVObject) v.getTag();//获取传来的参数
                Intent i = new Intent(mContext, ItemDetailActivity.class);
                i.putExtra("data", mInfo);
                mContext.startActivity(i);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });


    }


    @Override
    public int getItemCount() {
        // Rounds up: 41 items give 21 rows; the last row's right cell is hidden when it has no item.
        return (data.size() + 1) / 2;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }

    }
}
