/*
 * A RecyclerView adapter for a missions page that puts one header row above a list of MissionData
 * rows, so list index equals adapter position minus one. getItemViewType sends position 0 to the
 * header layout and every other position to the mission layout. onBindViewHolder then fills the
 * header with the user's score, sign-in streak, cash-out button, income and banner, or fills a
 * mission row from its MissionData. The header starts LeanCloud cloud calls whose callbacks write
 * back into views, including the incomeView field. onShow rebinds only the header so those values
 * are read again.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.FreePrizeWebView;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MissionData;
import com.xw.repo.BubbleConfigBuilder;
import com.xw.repo.BubbleSeekBar;
import com.youth.banner.util.BannerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MissionRecyclerViewAdapter extends RecyclerView.Adapter<MissionRecyclerViewAdapter.ViewHolder>  {

    /**
     * Click handlers cast this to Activity for dialogs, logins and starting activities, so the
     * adapter must be built with an Activity context or those casts throw ClassCastException.
     */
    private Context context;
    /**
     * The adapter reads this list directly at bind time, so a caller that changes it must also
     * call a notify method for the rows to match.
     */
    public List<MissionData> missions;
    /**
     * Coin reward for each day of the seven-day sign-in cycle, indexed by days % 7, so any
     * non-negative streak maps to 0..6; for example, a streak of 3 reads index 3, which is 80, the
     * same value the header bar labels at its fourth mark.
     */
    private int[] rewardSteps = { 50, 60, 70, 80, 90, 100, 120};
    /**
     * Set on every header bind and written later by the income cloud callback, so the callback
     * fills whichever header view was bound most recently.
     */
    private TextView incomeView;

    public MissionRecyclerViewAdapter(Context context, Fragment fragment, List<MissionData> missions ) {
        this.context = context;
        this.missions = missions;
    }

    /**
     * Sizes the view to the given box first, so space is reserved while loading, then resizes it
     * to the drawable's aspect ratio once it is ready. For example, a content width of 680 and a
     * 1000x280 drawable give a scale of 0.68 and a height of round(190.4) = 190 plus the top and
     * bottom padding.
     */
    private void loadFitImage(Context context, String imagePath, final ImageView imageView, int width, int height){
        final WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);
        Glide.with(context).load(R.drawable.xydb_banner).diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's normal path.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // FIT_XY stretches the drawable to fill the box computed below exactly,
                        // with no cropping or letterboxing.
                        if (imageView.getScaleType() != ImageView.ScaleType.FIT_XY) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        // Uses the measured width, so if the view has not been laid out yet the
                        // width is 0, the scale is 0, and the height is padding only.
                        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                        float scale = (float) vw / (float) resource.getIntrinsicWidth();
                        int vh = Math.round(resource.getIntrinsicHeight() * scale) + imageView.getPaddingTop() + imageView.getPaddingBottom();
                        params.height = vh;
                        imageView.setLayoutParams(params);
                        // Returning false lets Glide still set the drawable into the view after
                        // the height change.
                        return false;
                    }
                })
                .into(imageView);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(MissionRecyclerViewAdapter.ViewHolder holder, int position) {
        View v = holder.rootView;
        if (position == 0) {
            // 0 = 头部

            // 签到进度条
            BubbleSeekBar bubbleSeekBar = v.findViewById(R.id.qd_progress);
            // Replaces the bar's default section labels: mark 0 reads none, and marks 1 to 7 carry
            // the same values as rewardSteps, one per day of the cycle.
            bubbleSeekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
                @NonNull
                @Override
                public SparseArray<String> onCustomize(int sectionCount, @NonNull SparseArray<String> array) {
                    // Cleared first so no default label is left at an index that is not
                    // overwritten.
                    array.clear();
                    array.put(0, "无");
                    array.put(1, "50");
                    array.put(2, "60");
                    array.put(3, "70");
                    array.put(4, "80");
                    array.put(5, "90");
                    array.put(6, "100");
                    array.put(7, "120");

                    return array;
                }
            });

            // The current user may be null when logged out. The score then shows 0, and the income
            // is not requested.
            LCObject user = LCUser.getCurrentUser();

            TextView ticketNum = v.findViewById(R.id.score_num);

            if (user == null) {
                ticketNum.setText("0");
            } else {
                ticketNum.setText(String.format(Locale.CHINESE,"%d", user.getInt("score")));
            }

            TextView getCoinBtn = v.findViewById(R.id.get_score);
            // Cash-out goes through the LoginUtils gate first. onlogin then checks the 10000-coin
            // minimum locally before calling the server, which checks it again and returns -1.
            getCoinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin( new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            LCObject user = LCUser.getCurrentUser();
                            // Runs only after login has succeeded, so the current user is read
                            // without a null check.
                            int score = user.getInt("score");
                            if (score < 10000) {
                                Tools.getInstance().ShowToast(context, "至少10000金币才能兑换");
                                return;
                            }

                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("user_id", user.getObjectId());

                            // The cloud function returns a Number: -2 means the user was not
                            // found, -1 means too few coins, and any other value is the amount in
                            // yuan shown in the success message. A null result is treated as a
                            // network error. The progress HUD is hidden first so every branch
                            // clears it.
                            LCCloud.<Number>callFunctionInBackground("xiami_to_cash_2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                @Override
                                public void done(Number number, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if (e == null) {

                                        if (number == null) {
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试");
                                            return ;
                                        }

                                        // 错误提示
                                        if (number.intValue() == -2) {
                                            Tools.getInstance().ShowToast(context, "找不到这个用户，请重试 或 联系客服");
                                            return ;
                                        }

                                        if (number.intValue() == -1) {
                                            Tools.getInstance().ShowToast(context, "至少10000金币才能兑换");
                                            return ;
                                        }

                                        // 转余额
                                        String message = String.format(Locale.CHINESE, "已兑换%d元，请查收", number.intValue());

                                        Tools.getInstance().playSound(R.raw.coin);

                                        Tools.getInstance().showAd((Activity) context,
                                                message, "已兑换成功", "好的",
                                                "知道了",
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });


                                        // Reloads the user from the server after a cash-out so the
                                        // lower score shows. refreshMeView runs whether or not
                                        // that fetch fails.
                                        LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                            @Override
                                            public void done(LCObject object, LCException e) {
                                                Tools.getInstance().refreshMeView();
                                            }
                                        }));
                                    } else {
                                        Tools.getInstance().ShowError((Activity) context, e);
                                    }
                                }
                            }));
                        }
                    }, (Activity) context);
                }
            });

            // 标题栏
            TextView title1 = v.findViewById(R.id.title1);
            // These default texts stay for logged-out users and for broken streaks. They are
            // replaced below only when the last sign-in was today or yesterday.
            title1.setText("已连续签到 0天");
            TextView tip = v.findViewById(R.id.tip);
            tip.setText("今日签到可获得💰 50金币");


            ImageView qiandaoBtn = v.findViewById(R.id.qiandao_btn);
            // 签到点击
            qiandaoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QiandaoUtil.QianDao(context, new QiandaoUtil.Callback() {
                        @Override
                        public void qiandaoCallback(String info) {

                        }
                    });
                }
            });

            // Made visible on every bind because the header view is rebound by onShow. It is
            // hidden again only when the user has already signed in today.
            qiandaoBtn.setVisibility(View.VISIBLE);

            int days = 0;
            // 如果已经登录
            if (Tools.getInstance().isLogin2() && user.getDate("qiandao")!=null) {

                Calendar now = Calendar.getInstance();
                now.setTime(new Date());

                Calendar qd = Calendar.getInstance();
                qd.setTime(user.getDate("qiandao"));

                days = user.getInt("qiandao_days");

                // Compares day, month and year, so only a sign-in on the same calendar day counts.
                // The tip then shows tomorrow's reward: a streak of 3 finished today shows
                // rewardSteps[3] = 80 for day four.
                if (now.get(Calendar.DATE)==qd.get(Calendar.DATE) && now.get(Calendar.MONTH)==qd.get(Calendar.MONTH) && now.get(Calendar.YEAR)==qd.get(Calendar.YEAR)) {
                    qiandaoBtn.setVisibility(View.INVISIBLE);
                    title1.setText(String.format(Locale.CHINESE, "已连续签到  %d天", days));
                    tip.setText(String.format(Locale.CHINESE, "明日签到可获得💰 %d金币", rewardSteps[days%7]));
                } else {
                    // Calendar.add rolls back across month and year edges, so a sign-in on the
                    // last day of the previous month still matches as yesterday.
                    Calendar yeasterday = Calendar.getInstance();
                    yeasterday.add(Calendar.DATE,-1);
                    if (yeasterday.get(Calendar.DATE)==qd.get(Calendar.DATE) && yeasterday.get(Calendar.MONTH)==qd.get(Calendar.MONTH) && yeasterday.get(Calendar.YEAR)==qd.get(Calendar.YEAR)) {
                        title1.setText(String.format(Locale.CHINESE, "已连续签到  %d天", days));
                        tip.setText(String.format(Locale.CHINESE, "今日签到可获得💰 %d金币", rewardSteps[days%7]));
                    } else {
                        // The last sign-in is older than yesterday, so the streak is broken. The
                        // bar goes back to empty and the default texts stay.
                        days = 0;
                    }
                }
            }

            // A non-zero multiple of 7 fills the bar to 7 instead of wrapping to 0. For example,
            // 14 days shows 7 and 9 days shows 2.
            if (days%7 == 0 && days != 0) {
                bubbleSeekBar.setProgress(7);
            } else {
                bubbleSeekBar.setProgress(days%7);
            }

            incomeView = v.findViewById(R.id.xyx_income);
            if (user==null) {
                incomeView.setText("0元");
            } else {
                // The cloud function returns a JSON string with a code and an income. The view is
                // written only when the code is 0, so on an error the previous text stays. An
                // income of 0.5 shows as 0.500元.
                LCCloud.<String>callFunctionInBackground("get_xyx_income", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {
                        if (e == null) {
                            JSONObject resp = JSON.parseObject(res);
                            int code = resp.getIntValue("code");
                            if (code == 0) {
                                incomeView.setText(String.format(Locale.CHINESE,"%.3f元", resp.getDoubleValue("income")));
                            }
                        }
                    }
                }));
            }

            // 点击 广告条
            ImageView imageView = v.findViewById(R.id.fh_vp);

            // The banner spans the screen width minus a 10dp margin on each side, and its first
            // height is 0.28 of that width. For example, a 1080px screen at 3x density gives 1020
            // by (int)285.6 = 285 until loadFitImage corrects the ratio.
            int imgWidth = Tools.getInstance().screenWidth - BannerUtils.dp2px(10) * 2;
            int imgHeight = (int)(imgWidth*0.28);
            loadFitImage(context, "https://static.rewards.example/xydb220726.gif", imageView, imgWidth, imgHeight);

            // Opens the prize web page only after the BindWxUtils gate succeeds, with the current
            // user's object id added to the page address.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            LCObject user = LCUser.getCurrentUser();
                            Intent intent = new Intent(context, com.daltatro.xiami.view.jiukuai.FreePrizeWebView.class);
                            intent.putExtra("websiteUrl", "https://rewards.example/duobao5?user_id="+user.getObjectId());
                            ((Activity)context).startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }, (Activity)context);
                }
            });

            ((ViewGroup)v.findViewById(R.id.btn_vp)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            LCObject user = LCUser.getCurrentUser();
                            Intent intent = new Intent(context, com.daltatro.xiami.view.jiukuai.FreePrizeWebView.class);
                            intent.putExtra("websiteUrl", "https://rewards.example/duobao5?user_id="+user.getObjectId());
                            ((Activity)context).startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }, (Activity)context);
                }
            });

        } else {

            // 通用模板
            MissionData model = missions.get(position-1);

            ImageView icon = v.findViewById(R.id.icon);
            // A string longer than five characters is loaded as a remote image. Otherwise the int
            // resource is used, and 0 falls back to the default icon.
            if (model.imgUrl !=null && model.imgUrl.length()>5) {
                GlideApp.with(context).load(model.imgUrl).into(icon);
            } else {
                if (model.image==0) {
                    icon.setImageResource(R.drawable.icon_jhs);
                } else {
                    icon.setImageResource(model.image);
                }
            }

            TextView title = v.findViewById(R.id.title);
            title.setText(model.title);

            ImageView hotImg = v.findViewById(R.id.hot);

            // The GONE branch matters because rows are recycled: without it a badge from an
            // earlier hot mission would stay on this row.
            if (model.hot==1) {
                hotImg.setVisibility(View.VISIBLE);
                GlideApp.with(context).asGif().load(R.drawable.icon_hot).into(hotImg);
            } else {
                hotImg.setVisibility(View.GONE);
            }

            TextView desc = v.findViewById(R.id.desc);
            desc.setText(model.desc);

            TextView btn = v.findViewById(R.id.btn);
            btn.setText(model.btnTitle);

            ViewGroup cell = v.findViewById(R.id.mission_cell_vp);
            // The model is stored on the cell so the shared listener reads the mission bound to
            // this view at click time, not one captured when the listener was made.
            cell.setTag(model);
            // The mission with this exact title gets no row click. Setting the listener to null
            // also removes a listener left on the view from an earlier binding.
            if (!model.title.equals("成语大赢家")) {
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MissionData clickModel = (MissionData) v.getTag();
                        if (clickModel != null && clickModel.mOnMissionClick != null) {
                            clickModel.mOnMissionClick.onClick(clickModel);
                        }
                    }
                });
            } else {
                cell.setOnClickListener(null);
            }

            // bottom layout
            ViewGroup layout = v.findViewById(R.id.progress_vp);

            // The progress area shows only when there is progress text. The bar's range is 0 to
            // process_max, split into process_section_num sections, and build() applies the
            // builder's values to the bar.
            if (model.process_txt != null && model.process_txt.length()>0) {
                layout.setVisibility(View.VISIBLE);
                BubbleSeekBar bubbleSeekBar = v.findViewById(R.id.progress_bar);
                BubbleConfigBuilder configBuilder = bubbleSeekBar.getConfigBuilder();
                configBuilder.min(0);
                configBuilder.max(model.process_max);
                configBuilder.progress(model.process_now);
                configBuilder.sectionCount(model.process_section_num);
                configBuilder.build();

                TextView process_txt = v.findViewById(R.id.progress_txt);
                process_txt.setText(model.process_txt);
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra for the header, so an empty mission list still shows the header row.
        return missions.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header, and onCreateViewHolder uses it to choose the header layout over
        // the mission cell layout.
        if (position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public MissionRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType==0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mission_header_cell, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mission_cell, parent, false);
        }
        return new MissionRecyclerViewAdapter.ViewHolder(v);
    }

    /**
     * The page came into view: the header row binds again, so score, sign-in and income are read
     * afresh.
     */
    public void onShow() {
        notifyItemChanged(0);
    }

    public void refresh() {
    }

    /**
     * Keeps only the root view. Binding looks up child views by id every time, so both layouts
     * share this one holder type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }
}
