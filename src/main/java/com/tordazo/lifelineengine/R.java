package com.tordazo.lifelineengine;

public final class R {
	public static final class attr {
		public static final int adSize=2130771999;
		public static final int adSizes=2130772000;
		public static final int adUnitId=2130772001;
		public static final int circleCrop=2130772021;
		public static final int imageAspectRatio=2130772020;
		public static final int imageAspectRatioAdjust=2130772019;
	}
	public static final class array {
		public static final int android_wear_capabilities=2131230720;
	}
	public static final class bool {
		public static final int is_tablet=2131296263;
	}
	public static final class color {
		public static final int common_action_bar_splitter=2131361816;
		public static final int common_signin_btn_dark_text_default=2131361817;
		public static final int common_signin_btn_dark_text_disabled=2131361818;
		public static final int common_signin_btn_dark_text_focused=2131361819;
		public static final int common_signin_btn_dark_text_pressed=2131361820;
		public static final int common_signin_btn_default_background=2131361821;
		public static final int common_signin_btn_light_text_default=2131361822;
		public static final int common_signin_btn_light_text_disabled=2131361823;
		public static final int common_signin_btn_light_text_focused=2131361824;
		public static final int common_signin_btn_light_text_pressed=2131361825;
		public static final int common_signin_btn_text_dark=2131361889;
		public static final int common_signin_btn_text_light=2131361890;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone=2130837590;
		public static final int common_ic_googleplayservices=2130837591;
		public static final int common_signin_btn_icon_dark=2130837592;
		public static final int common_signin_btn_icon_disabled_dark=2130837593;
		public static final int common_signin_btn_icon_disabled_focus_dark=2130837594;
		public static final int common_signin_btn_icon_disabled_focus_light=2130837595;
		public static final int common_signin_btn_icon_disabled_light=2130837596;
		public static final int common_signin_btn_icon_focus_dark=2130837597;
		public static final int common_signin_btn_icon_focus_light=2130837598;
		public static final int common_signin_btn_icon_light=2130837599;
		public static final int common_signin_btn_icon_normal_dark=2130837600;
		public static final int common_signin_btn_icon_normal_light=2130837601;
		public static final int common_signin_btn_icon_pressed_dark=2130837602;
		public static final int common_signin_btn_icon_pressed_light=2130837603;
		public static final int common_signin_btn_text_dark=2130837604;
		public static final int common_signin_btn_text_disabled_dark=2130837605;
		public static final int common_signin_btn_text_disabled_focus_dark=2130837606;
		public static final int common_signin_btn_text_disabled_focus_light=2130837607;
		public static final int common_signin_btn_text_disabled_light=2130837608;
		public static final int common_signin_btn_text_focus_dark=2130837609;
		public static final int common_signin_btn_text_focus_light=2130837610;
		public static final int common_signin_btn_text_light=2130837611;
		public static final int common_signin_btn_text_normal_dark=2130837612;
		public static final int common_signin_btn_text_normal_light=2130837613;
		public static final int common_signin_btn_text_pressed_dark=2130837614;
		public static final int common_signin_btn_text_pressed_light=2130837615;
		public static final int ic_plusone_medium_off_client=2130837620;
		public static final int ic_plusone_small_off_client=2130837621;
		public static final int ic_plusone_standard_off_client=2130837622;
		public static final int ic_plusone_tall_off_client=2130837623;
	}
	public static final class id {
		public static final int adjust_height=2131492886;
		public static final int adjust_width=2131492887;
		public static final int none=2131492878;
	}
	public static final class integer {
		public static final int google_play_services_version=2131558403;
	}
	public static final class raw {
		public static final int gtm_analytics=2131165194;
	}
	public static final class string {
		public static final int accept=2131623953;
		public static final int auth_google_play_services_client_facebook_display_name=2131623958;
		public static final int auth_google_play_services_client_google_display_name=2131623959;
		public static final int common_android_wear_notification_needs_update_text=2131623971;
		public static final int common_android_wear_update_text=2131623972;
		public static final int common_android_wear_update_title=2131623973;
		public static final int common_google_play_services_api_unavailable_text=2131623974;
		public static final int common_google_play_services_enable_button=2131623975;
		public static final int common_google_play_services_enable_text=2131623976;
		public static final int common_google_play_services_enable_title=2131623977;
		public static final int common_google_play_services_error_notification_requested_by_msg=2131623978;
		public static final int common_google_play_services_install_button=2131623979;
		public static final int common_google_play_services_install_text_phone=2131623980;
		public static final int common_google_play_services_install_text_tablet=2131623981;
		public static final int common_google_play_services_install_title=2131623982;
		public static final int common_google_play_services_invalid_account_text=2131623983;
		public static final int common_google_play_services_invalid_account_title=2131623984;
		public static final int common_google_play_services_needs_enabling_title=2131623985;
		public static final int common_google_play_services_network_error_text=2131623986;
		public static final int common_google_play_services_network_error_title=2131623987;
		public static final int common_google_play_services_notification_needs_update_title=2131623988;
		public static final int common_google_play_services_notification_ticker=2131623989;
		public static final int common_google_play_services_sign_in_failed_text=2131623990;
		public static final int common_google_play_services_sign_in_failed_title=2131623991;
		public static final int common_google_play_services_unknown_issue=2131623992;
		public static final int common_google_play_services_unsupported_text=2131623993;
		public static final int common_google_play_services_unsupported_title=2131623994;
		public static final int common_google_play_services_update_button=2131623995;
		public static final int common_google_play_services_update_text=2131623996;
		public static final int common_google_play_services_update_title=2131623997;
		public static final int common_google_play_services_updating_text=2131623998;
		public static final int common_google_play_services_updating_title=2131623999;
		public static final int common_open_on_phone=2131624000;
		public static final int common_signin_button_text=2131624001;
		public static final int common_signin_button_text_long=2131624002;
		public static final int create_calendar_message=2131624004;
		public static final int create_calendar_title=2131624005;
		public static final int decline=2131624012;
		public static final int store_picture_message=2131624076;
		public static final int store_picture_title=2131624077;
		public static final int story_connection_lost=2131624078;
		public static final int story_data_filename=2131624079;
		public static final int story_incoming_communincation=2131624080;
		public static final int story_incoming_message=2131624081;
		public static final int story_respond=2131624082;
		public static final int story_restart_the_story=2131624083;
		public static final int story_taylor_is_busy=2131624084;
		public static final int story_taylor_is_waiting_for_you=2131624085;
	}
	public static final class style {
		public static final int Theme_IAPTheme=2131689678;
	}
	public static final class styleable {
		public static final int[] AdsAttrs = {
			2130771999, 2130772000, 2130772001
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		public static final int[] LoadingImageView = {
			2130772019, 2130772020, 2130772021
		};
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
	}
}
