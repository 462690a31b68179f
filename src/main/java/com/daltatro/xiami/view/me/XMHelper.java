/*
 * Shows a settings screen with two switches, one for a floating window and one for ignoring
 * battery optimizations. Each switch is paired with a status text that reads 已开启 in green or 未开启
 * in red. updatePermissionState reads the granted permissions and the stored show_hwzs flag, then
 * sets the texts and switches to match; it runs at the end of initView and on every onResume. The
 * switch listeners request permissions through Tools and then update the same texts and switches,
 * while toggleFloatWindow keeps the stored flag and the FloatWindowManager2 window in step.
 * Because setChecked fires the listeners whenever the state changes, the window listener reads the
 * status text to tell a refresh from a user tap.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.RomUtils;
import com.bumptech.glide.Glide;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.floatwindow.FloatWindowManager2;

import java.util.Arrays;

public class XMHelper extends MyBaseActivity {

    /**
     * The status texts are read as well as written: the window listener compares windowDesc
     * against 已开启 to skip a second request, so each text must be set before its switch.
     */
    private TextView windowDesc, batteryDesc;
    private Switch windowSwitch, batterySwitch;

    /**
     * Stores the choice under show_hwzs in the xmzk MMKV instance before acting, so the next
     * updatePermissionState sees it. Turning on initializes the manager's view with the
     * application context before showing it.
     */
    private void toggleFloatWindow(boolean enabled) {
        MMKV.mmkvWithID("xmzk").putBoolean("show_hwzs", enabled);
        if (enabled) {
            FloatWindowManager2.getInstance().initView(getApplication());
            FloatWindowManager2.getInstance().showFloatWindow();
        } else {
            FloatWindowManager2.getInstance().removeFromWindow();
        }
    }

    public void updatePermissionState() {
        // Defaults to false, so with nothing stored the window section reads 未开启 even when the
        // overlay permission is granted.
        boolean showHwzsPref = MMKV.mmkvWithID("xmzk").getBoolean("show_hwzs", false);

        // When isLogin2 returns false, the window text, switch and float window are left as they
        // are; the battery section below is refreshed either way.
        if (Tools.getInstance().isLogin2()) {
            // Both the overlay permission and the stored flag are needed. For example, a granted
            // permission with the flag false gives 未开启 and removes the window.
            if (XXPermissions.isGrantedPermission(this, PermissionLists.getSystemAlertWindowPermission()) && showHwzsPref) {
                windowDesc.setText("已开启");
                windowDesc.setTextColor(ContextCompat.getColor(this, R.color.google_green));
                // The text is set first, so the listener this setChecked may fire sees 已开启 and
                // returns without a new request. toggleFloatWindow then shows the window on each
                // refresh.
                windowSwitch.setChecked(true);
                toggleFloatWindow(true);
            } else {
                windowDesc.setText("未开启");
                windowDesc.setTextColor(android.graphics.Color.RED);
                // If the switch was on, this fires the listener's off branch, which also stores
                // false and removes the window.
                windowSwitch.setChecked(false);
                toggleFloatWindow(false);
            }
        }


        // This section depends only on the granted permission, with no stored flag.
        if (XXPermissions.isGrantedPermission(this, PermissionLists.getRequestIgnoreBatteryOptimizationsPermission())) {
            batteryDesc.setText("已开启");
            batteryDesc.setTextColor(ContextCompat.getColor(this, R.color.google_green));
            batterySwitch.setChecked(true);
        } else {
            batteryDesc.setText("未开启");
            batteryDesc.setTextColor(android.graphics.Color.RED);
            batterySwitch.setChecked(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 判断是否按下的是返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes with the same exit animation as the toolbar back button. The method returns
            // false for every key, back included.
            this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup toolbar = findViewById(R.id.toolbar);
        // Pushes the toolbar down by the status bar height, then gives the status bar a white
        // color and the shape_liner_color3 background.
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                XMHelper.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // The hint on where to find the overlay setting is shown only when RomUtils.isXiaomi() returns true.
        if (RomUtils.isXiaomi()) {
            TextView tv = (TextView) findViewById(R.id.version2);
            tv.setVisibility(View.VISIBLE);
            tv.setText("悬浮窗权限位置： 其他权限 -> 下滑到最下方 -> 显示悬浮窗");
        }


        // window section
        windowDesc = findViewById(R.id.window_desc);
        windowSwitch = findViewById(R.id.window_switch);
        windowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning off is handled in the else branch; turning on requests the permission
                // only after the app-presence checks below.
                if (b) {
                    if ("已开启".contentEquals(windowDesc.getText())) return;
                    // Turns the switch back off at once; it only shows on after the permission
                    // callback grants. The switch set on by that callback or by the screen's refresh
                    // (the window already on) returns above instead of asking again.
                    windowSwitch.setChecked(false);
                    // When isTaobaoExist and isPddExist both hold, the TbAuthUtils step runs first
                    // and its onauth starts the PddAuthUtils step, whose onauth makes the request.
                    // With only one check passing, only that step runs; with neither, no request
                    // is made and the switch stays off. Turning the switch off above has already
                    // re-entered the else branch, so the stored flag is false and the window
                    // removed by this point.
                    if (Tools.getInstance().isTaobaoExist(XMHelper.this) && Tools.getInstance().isPddExist(XMHelper.this)) {
                        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                            @Override
                            public void onauth() {
                                PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                                    @Override
                                    public void onauth() {
                                        Tools.getInstance().requestPermission(XMHelper.this, "惠汪助手需要悬浮窗权限", new Tools.PermissionCallback() {
                                            @Override
                                            public void permissionCallback(boolean isGranted) {
                                                // On a grant, the text is set before the switch so
                                                // the re-entered listener returns at the 已开启 check.
                                                // On a denial the switch is already off, so
                                                // setChecked does not fire.
                                                if (isGranted) {
                                                    windowDesc.setText("已开启");
                                                    windowDesc.setTextColor(ContextCompat.getColor(XMHelper.this, R.color.google_green));
                                                    windowSwitch.setChecked(true);
                                                } else {
                                                    windowDesc.setText("未开启");
                                                    windowDesc.setTextColor(android.graphics.Color.RED);
                                                    windowSwitch.setChecked(false);
                                                }
                                                // Runs for both outcomes, storing the result and
                                                // then showing or removing the window.
                                                toggleFloatWindow(isGranted);
                                            }
                                        }, Arrays.asList(new IPermission[]{PermissionLists.getSystemAlertWindowPermission()}));
                                    }
                                }, XMHelper.this);
                            }
                        }, false, XMHelper.this);
                    } else if (Tools.getInstance().isTaobaoExist(XMHelper.this)) {
                        // Only the TbAuthUtils step, with the same false argument as above,
                        // precedes the request; its callback handles the result the same way as
                        // the nested path.
                        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                            @Override
                            public void onauth() {
                                Tools.getInstance().requestPermission(XMHelper.this, "惠汪助手需要悬浮窗权限", new Tools.PermissionCallback() {
                                    @Override
                                    public void permissionCallback(boolean isGranted) {
                                        if (isGranted) {
                                            windowDesc.setText("已开启");
                                            windowDesc.setTextColor(ContextCompat.getColor(XMHelper.this, R.color.google_green));
                                            windowSwitch.setChecked(true);
                                        } else {
                                            windowDesc.setText("未开启");
                                            windowDesc.setTextColor(android.graphics.Color.RED);
                                            windowSwitch.setChecked(false);
                                        }
                                        toggleFloatWindow(isGranted);
                                    }
                                }, Arrays.asList(new IPermission[]{PermissionLists.getSystemAlertWindowPermission()}));
                            }
                        }, false, XMHelper.this);
                    } else if (Tools.getInstance().isPddExist(XMHelper.this)) {
                        // Only the PddAuthUtils step precedes the request, and this setIAuth takes
                        // no boolean argument.
                        PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                            @Override
                            public void onauth() {
                                Tools.getInstance().requestPermission(XMHelper.this, "惠汪助手需要悬浮窗权限", new Tools.PermissionCallback() {
                                    @Override
                                    public void permissionCallback(boolean isGranted) {
                                        if (isGranted) {
                                            windowDesc.setText("已开启");
                                            windowDesc.setTextColor(ContextCompat.getColor(XMHelper.this, R.color.google_green));
                                            windowSwitch.setChecked(true);
                                        } else {
                                            windowDesc.setText("未开启");
                                            windowDesc.setTextColor(android.graphics.Color.RED);
                                            windowSwitch.setChecked(false);
                                        }
                                        toggleFloatWindow(isGranted);
                                    }
                                }, Arrays.asList(new IPermission[]{PermissionLists.getSystemAlertWindowPermission()}));
                            }
                        }, XMHelper.this);
                    }
                } else {
                    // Reached on a user tap to off and on the setChecked(false) calls above and in
                    // updatePermissionState. The setChecked(false) here does not fire again
                    // because the switch is already off.
                    windowDesc.setText("未开启");
                    windowDesc.setTextColor(android.graphics.Color.RED);
                    windowSwitch.setChecked(false);
                    toggleFloatWindow(false);
                }
            }
        });


        // battery section
        batteryDesc = findViewById(R.id.battery_desc);
        batterySwitch = findViewById(R.id.battery_switch);
        batterySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // There is no text check here, so every change to on calls requestPermission,
                // including one made by updatePermissionState. The switch stays on while the
                // request runs, and a denial turns it off, which re-enters the else branch.
                if (b) {
                    Tools.getInstance().requestPermission(XMHelper.this, "惠汪助手需要忽略电池优化权限", new Tools.PermissionCallback() {
                        @Override
                        public void permissionCallback(boolean isGranted) {
                            if (isGranted) {
                                batteryDesc.setText("已开启");
                                batteryDesc.setTextColor(ContextCompat.getColor(XMHelper.this, R.color.google_green));
                                batterySwitch.setChecked(true);
                            } else {
                                batteryDesc.setText("未开启");
                                batteryDesc.setTextColor(android.graphics.Color.RED);
                                batterySwitch.setChecked(false);
                            }
                        }
                    }, Arrays.asList(new IPermission[]{PermissionLists.getRequestIgnoreBatteryOptimizationsPermission()}));
                } else {
                    // Only the text and switch change; nothing here revokes the permission.
                    batteryDesc.setText("未开启");
                    batteryDesc.setTextColor(android.graphics.Color.RED);
                    batterySwitch.setChecked(false);
                }
            }
        });

        ViewGroup golock = findViewById(R.id.go_lock);
        golock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LockActivity with slide_left entering, the mirror of the slide_right exit
                // used when leaving this screen.
                Intent intent = new Intent(XMHelper.this, LockActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        // Each image URL is passed through QiniuImageUtil.setWidth with the screen width from
        // Tools before Glide loads it into its view.
        ImageView image2 = findViewById(R.id.image2);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.images.example/fljc21.jpg", Tools.getInstance().screenWidth)).into(image2);

        ImageView image3 = findViewById(R.id.image3);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.images.example/hwzs32.jpg", Tools.getInstance().screenWidth)).into(image3);

        ImageView image4 = findViewById(R.id.image4);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.images.example/hwzs4.jpg", Tools.getInstance().screenWidth)).into(image4);

        ImageView image5 = findViewById(R.id.image5);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.images.example/fljc5.jpg", Tools.getInstance().screenWidth)).into(image5);

        ImageView image6 = findViewById(R.id.image6);
        Glide.with(this).load(QiniuImageUtil.setWidth("https://static.images.example/fljc6.jpg", Tools.getInstance().screenWidth)).into(image6);

        // Sets the switches from the real state after their listeners are attached, so these calls
        // can fire the listeners as described above.
        updatePermissionState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return, for example after the user grants a permission in system
        // settings and comes back.
        updatePermissionState();
    }

    @Override
    protected int getLayoutId() {
        // The layout must contain every view id looked up in initView; otherwise findViewById
        // returns null and the setter calls on those views throw.
        return R.layout.activity_xm_helper;
    }
}
