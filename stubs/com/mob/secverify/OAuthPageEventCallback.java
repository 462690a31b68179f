// Stand-in for Mob SecVerify's OAuthPageEventCallback (not served): the login page never opens here,
// so the page callbacks are taken and never called.
package com.mob.secverify;

public interface OAuthPageEventCallback {
    void initCallback(OAuthPageEventResultCallback callback);

    class OAuthPageEventResultCallback {
        public void pageOpenCallback(PageOpenedCallback c) {}
        public void loginBtnClickedCallback(LoginBtnClickedCallback c) {}
        public void agreementPageClosedCallback(AgreementPageClosedCallback c) {}
        public void agreementPageOpenedCallback(AgreementClickedCallback c) {}
        public void cusAgreement1ClickedCallback(CusAgreement1ClickedCallback c) {}
        public void cusAgreement2ClickedCallback(CusAgreement2ClickedCallback c) {}
        public void checkboxStatusChangedCallback(CheckboxStatusChangedCallback c) {}
        public void pageCloseCallback(PageClosedCallback c) {}
    }

    interface PageOpenedCallback { void handle(); }
    interface LoginBtnClickedCallback { void handle(); }
    interface AgreementPageClosedCallback { void handle(); }
    interface AgreementClickedCallback { void handle(); }
    interface CusAgreement1ClickedCallback { void handle(); }
    interface CusAgreement2ClickedCallback { void handle(); }
    interface CheckboxStatusChangedCallback { void handle(boolean checked); }
    interface PageClosedCallback { void handle(); }
}
