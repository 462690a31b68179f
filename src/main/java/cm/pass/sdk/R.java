package cm.pass.sdk;

public final class R {
    private R() {}

    public static final class anim {
        public static final int umcsdk_anim_loading=0x7f010075;

        private anim() {}
    }
    public static final class dimen {
        public static final int umcsdk_btn_height=0x7f07034b;
        public static final int umcsdk_capaids_margin=0x7f07034c;
        public static final int umcsdk_dimen_eight=0x7f07034d;
        public static final int umcsdk_dimen_fifteen=0x7f07034e;
        public static final int umcsdk_dimen_ten=0x7f07034f;
        public static final int umcsdk_dimen_twenty=0x7f070350;
        public static final int umcsdk_font_eighteen=0x7f070351;
        public static final int umcsdk_font_eleven=0x7f070352;
        public static final int umcsdk_font_fourteen=0x7f070353;
        public static final int umcsdk_font_seventeen=0x7f070354;
        public static final int umcsdk_font_sixteen=0x7f070355;
        public static final int umcsdk_font_ten=0x7f070356;
        public static final int umcsdk_font_thirteen=0x7f070357;
        public static final int umcsdk_font_twenteen=0x7f070358;
        public static final int umcsdk_loginbtn_left=0x7f070359;
        public static final int umcsdk_loginbtn_margin=0x7f07035a;
        public static final int umcsdk_min_width=0x7f07035b;
        public static final int umcsdk_mobilelogo_margin=0x7f07035c;
        public static final int umcsdk_padding_account=0x7f07035d;
        /**  页面容器离上下左右边的边距  */
        public static final int umcsdk_padding_container=0x7f07035e;
        public static final int umcsdk_server_checkbox_size=0x7f07035f;
        public static final int umcsdk_server_clause_margin=0x7f070360;
        public static final int umcsdk_smscode_login_margin=0x7f070361;
        public static final int umcsdk_smscode_margin=0x7f070362;
        public static final int umcsdk_title_height=0x7f070363;
        public static final int umcsdk_version_margin=0x7f070364;

        private dimen() {}
    }
    public static final class drawable {
        public static final int umcsdk_check_image=0x7f080487;
        public static final int umcsdk_dialog_loading=0x7f080488;
        public static final int umcsdk_exception_bg=0x7f080489;
        public static final int umcsdk_exception_icon=0x7f08048a;
        public static final int umcsdk_get_smscode_btn_bg=0x7f08048b;
        public static final int umcsdk_load_complete_w=0x7f08048c;
        public static final int umcsdk_load_dot_white=0x7f08048d;
        public static final int umcsdk_loading=0x7f08048e;
        public static final int umcsdk_login_btn_bg=0x7f08048f;
        public static final int umcsdk_login_btn_normal=0x7f080490;
        public static final int umcsdk_login_btn_press=0x7f080491;
        public static final int umcsdk_login_btn_unable=0x7f080492;
        /** 运营商LOGO */
        public static final int umcsdk_mobile_logo=0x7f080493;
        public static final int umcsdk_return_bg=0x7f080494;
        public static final int umcsdk_shape_input=0x7f080495;
        public static final int umcsdk_sms_normal=0x7f080496;
        public static final int umcsdk_sms_press=0x7f080497;
        public static final int umcsdk_sms_unable=0x7f080498;
        public static final int umcsdk_toast_bg=0x7f080499;
        public static final int umcsdk_uncheck_image=0x7f08049a;

        private drawable() {}
    }
    public static final class string {
        public static final int umcsdk_account_login=0x7f100496;
        public static final int umcsdk_account_name=0x7f100497;
        public static final int umcsdk_auto_login=0x7f100498;
        public static final int umcsdk_auto_login_ing=0x7f100499;
        public static final int umcsdk_capability=0x7f10049a;
        public static final int umcsdk_capaids_text=0x7f10049b;
        public static final int umcsdk_cmcc_wap=0x7f10049d;
        public static final int umcsdk_cmcc_wifi=0x7f10049e;
        public static final int umcsdk_get=0x7f10049f;
        public static final int umcsdk_get_sms_code=0x7f1004a0;
        public static final int umcsdk_getphonenumber_timeout=0x7f1004a1;
        public static final int umcsdk_getsmscode_failure=0x7f1004a2;
        public static final int umcsdk_hint_passwd=0x7f1004a3;
        public static final int umcsdk_hint_username=0x7f1004a4;
        public static final int umcsdk_local_mobile=0x7f1004a5;
        public static final int umcsdk_login=0x7f1004a6;
        public static final int umcsdk_login_account_info_expire=0x7f1004a7;
        public static final int umcsdk_login_failure=0x7f1004a8;
        public static final int umcsdk_login_ing=0x7f1004a9;
        public static final int umcsdk_login_limit=0x7f1004aa;
        public static final int umcsdk_login_other_number=0x7f1004ab;
        public static final int umcsdk_login_owner_number=0x7f1004ac;
        public static final int umcsdk_login_success=0x7f1004ad;
        public static final int umcsdk_network_error=0x7f1004ae;
        public static final int umcsdk_oauth_version_name=0x7f1004af;
        public static final int umcsdk_openapi_error=0x7f1004b0;
        public static final int umcsdk_other_wap=0x7f1004b1;
        public static final int umcsdk_other_wifi=0x7f1004b2;
        public static final int umcsdk_permission=0x7f1004b3;
        public static final int umcsdk_permission_no=0x7f1004b4;
        public static final int umcsdk_permission_ok=0x7f1004b5;
        public static final int umcsdk_permission_tips=0x7f1004b6;
        public static final int umcsdk_phonenumber_failure=0x7f1004b7;
        public static final int umcsdk_pref_about=0x7f1004b8;
        public static final int umcsdk_pref_item1=0x7f1004b9;
        public static final int umcsdk_pref_item2=0x7f1004ba;
        public static final int umcsdk_pref_value1=0x7f1004bb;
        public static final int umcsdk_pref_value2=0x7f1004bc;
        public static final int umcsdk_sms_login=0x7f1004bd;
        public static final int umcsdk_smscode_error=0x7f1004be;
        public static final int umcsdk_smscode_wait_time=0x7f1004bf;
        public static final int umcsdk_smslogin_failure=0x7f1004c0;
        public static final int umcsdk_sure=0x7f1004c1;
        public static final int umcsdk_switch_account=0x7f1004c2;
        public static final int umcsdk_verify_identity=0x7f1004c3;
        public static final int umcsdk_version_name=0x7f1004c4;

        private string() {}
    }
}
