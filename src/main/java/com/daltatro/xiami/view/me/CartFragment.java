/*
 * Shows a cart page whose single button opens the Baichuan login; after a successful login it
 * refreshes the main activity's me page, opens the Taobao cart through BuyUtil and switches the
 * main activity to page 0. The root view is inflated once, kept in a field and reused on later
 * onCreateView calls. Page-view analytics are started in onResume and ended in onPause under the
 * same name.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.avos.avoscloud.AVAnalytics;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;

public class CartFragment extends MyBaseFragment {
    /**
     * Root view kept across view re-creation, so the button listener is attached only on the first
     * inflation.
     */
    private View mView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_cart, container, false);
            Button logintaobao = (Button) mView.findViewById(R.id.logintaobao);
            logintaobao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlibcLogin alibcLogin = AlibcLogin.getInstance();
                    alibcLogin.showLogin(new AlibcLoginCallback(){
                        @Override
                        public void onSuccess(int loginResult) {
                            //登录成功
                            Tools.getInstance().mMainActivity.refreshMeFragment();
                            BuyUtil.ShowTaobaoCart(getActivity());
                            Tools.getInstance().mMainActivity.switchPage(0);
                        }

                        // A failed or cancelled login leaves the page as it is.
                        @Override
                        public void onFailure(int code, String msg) {
                            //登录失败
                        }
                    });
                }
            });
        }
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name must match the one passed to onFragmentEnd in onPause so that the two calls
        // pair up.
        AVAnalytics.onFragmentStart("CartFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        AVAnalytics.onFragmentEnd("CartFragment");
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }
}
