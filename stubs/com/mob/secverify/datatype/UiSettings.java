// Stand-in for Mob SecVerify's UiSettings (not served): the login page is never shown here, so the
// builder takes the settings the app passes and keeps none.
package com.mob.secverify.datatype;

public class UiSettings {
    public static class Builder {
        public Builder setAgreementUncheckHintType(int v) { return this; }
        public Builder setNavColorId(int v) { return this; }
        public Builder setNavTransparent(boolean v) { return this; }
        public Builder setNavHidden(boolean v) { return this; }
        public Builder setNavCloseImgHidden(boolean v) { return this; }
        public Builder setLogoImgId(int v) { return this; }
        public Builder setLogoHidden(boolean v) { return this; }
        public Builder setSwitchAccHidden(boolean v) { return this; }
        public Builder setSwitchAccOffsetBottomY(int v) { return this; }
        public Builder setLoginBtnImgId(int v) { return this; }
        public Builder setLoginBtnTextId(int v) { return this; }
        public Builder setLoginBtnTextColorId(int v) { return this; }
        public Builder setLoginBtnTextSize(int v) { return this; }
        public Builder setLoginBtnWidth(int v) { return this; }
        public Builder setLoginBtnHeight(int v) { return this; }
        public Builder setCheckboxHidden(boolean v) { return this; }
        public Builder setCheckboxImgId(int v) { return this; }
        public Builder setAgreementHidden(boolean v) { return this; }
        public Builder setCusAgreementNameId1(int v) { return this; }
        public Builder setCusAgreementUrl1(String v) { return this; }
        public Builder setAgreementGravityLeft(boolean v) { return this; }
        public Builder setAgreementOffsetX(int v) { return this; }
        public Builder setAgreementOffsetRightX(int v) { return this; }
        public Builder setSloganTextSize(int v) { return this; }
        public Builder setSloganOffsetY(int v) { return this; }
        public Builder setSloganTextColor(int v) { return this; }
        public Builder setImmersiveTheme(boolean v) { return this; }
        public Builder setImmersiveStatusTextColorBlack(boolean v) { return this; }
        public Builder setStartActivityTransitionAnim(int in, int out) { return this; }
        public Builder setFinishActivityTransitionAnim(int in, int out) { return this; }
        public Builder setAgreementUncheckHintText(String v) { return this; }
        public Builder setAgreementTextStart(String v) { return this; }
        public Builder setAgreementTextEnd(String v) { return this; }
        public Builder setAgreementCmccText(String v) { return this; }
        public Builder setAgreementCuccText(String v) { return this; }
        public Builder setAgreementCtccText(String v) { return this; }

        public UiSettings build() { return new UiSettings(); }
    }
}
