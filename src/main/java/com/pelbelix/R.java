package com.pelbelix;

public final class R {
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034175;
        public static final int common_google_signin_btn_text_dark_default = 2131034176;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034177;
        public static final int common_google_signin_btn_text_dark_focused = 2131034178;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034179;
        public static final int common_google_signin_btn_text_light = 2131034180;
        public static final int common_google_signin_btn_text_light_default = 2131034181;
        public static final int common_google_signin_btn_text_light_disabled = 2131034182;
        public static final int common_google_signin_btn_text_light_focused = 2131034183;
        public static final int common_google_signin_btn_text_light_pressed = 2131034184;
        public static final int common_google_signin_btn_tint = 2131034185;
        public static final int notification_action_color_filter = 2131034249;
        public static final int notification_icon_bg_color = 2131034250;
        public static final int notification_material_background_media_default_color = 2131034251;
        public static final int primary_text_default_material_dark = 2131034256;
        public static final int ripple_material_light = 2131034261;
        public static final int secondary_text_default_material_dark = 2131034262;
        public static final int secondary_text_default_material_light = 2131034263;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099742;
        public static final int compat_button_inset_vertical_material = 2131099743;
        public static final int compat_button_padding_horizontal_material = 2131099744;
        public static final int compat_button_padding_vertical_material = 2131099745;
        public static final int compat_control_corner_material = 2131099746;
        public static final int notification_action_icon_size = 2131099831;
        public static final int notification_action_text_size = 2131099832;
        public static final int notification_big_circle_margin = 2131099833;
        public static final int notification_content_margin_start = 2131099834;
        public static final int notification_large_icon_height = 2131099835;
        public static final int notification_large_icon_width = 2131099836;
        public static final int notification_main_column_padding_top = 2131099837;
        public static final int notification_media_narrow_margin = 2131099838;
        public static final int notification_right_icon_size = 2131099839;
        public static final int notification_right_side_padding_top = 2131099840;
        public static final int notification_small_icon_background_padding = 2131099841;
        public static final int notification_small_icon_size_as_large = 2131099842;
        public static final int notification_subtext_size = 2131099843;
        public static final int notification_top_pad = 2131099844;
        public static final int notification_top_pad_large_text = 2131099845;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165304;
        public static final int common_google_signin_btn_icon_dark = 2131165305;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165306;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165307;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165308;
        public static final int common_google_signin_btn_icon_disabled = 2131165309;
        public static final int common_google_signin_btn_icon_light = 2131165310;
        public static final int common_google_signin_btn_icon_light_focused = 2131165311;
        public static final int common_google_signin_btn_icon_light_normal = 2131165312;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165313;
        public static final int common_google_signin_btn_text_dark = 2131165314;
        public static final int common_google_signin_btn_text_dark_focused = 2131165315;
        public static final int common_google_signin_btn_text_dark_normal = 2131165316;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165317;
        public static final int common_google_signin_btn_text_disabled = 2131165318;
        public static final int common_google_signin_btn_text_light = 2131165319;
        public static final int common_google_signin_btn_text_light_focused = 2131165320;
        public static final int common_google_signin_btn_text_light_normal = 2131165321;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165322;
        public static final int googleg_disabled_color_18 = 2131165329;
        public static final int googleg_standard_color_18 = 2131165330;
        public static final int notification_action_background = 2131165430;
        public static final int notification_bg = 2131165431;
        public static final int notification_bg_low = 2131165432;
        public static final int notification_bg_low_normal = 2131165433;
        public static final int notification_bg_low_pressed = 2131165434;
        public static final int notification_bg_normal = 2131165435;
        public static final int notification_bg_normal_pressed = 2131165436;
        public static final int notification_icon_background = 2131165437;
        public static final int notification_template_icon_bg = 2131165438;
        public static final int notification_template_icon_low_bg = 2131165439;
        public static final int notification_tile_bg = 2131165440;
        public static final int notify_panel_notification_icon_bg = 2131165441;
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int adjust_height = 2131230747;
        public static final int adjust_width = 2131230748;
        public static final int async = 2131230752;
        public static final int auto = 2131230753;
        public static final int blocking = 2131230756;
        public static final int cancel_action = 2131230761;
        public static final int chronometer = 2131230767;
        public static final int dark = 2131230787;
        public static final int end_padder = 2131230799;
        public static final int forever = 2131230809;
        public static final int icon = 2131230813;
        public static final int icon_group = 2131230814;
        public static final int icon_only = 2131230815;
        public static final int info = 2131230818;
        public static final int italic = 2131230820;
        public static final int light = 2131230825;
        public static final int line1 = 2131230826;
        public static final int line3 = 2131230827;
        public static final int media_actions = 2131230832;
        public static final int none = 2131230924;
        public static final int normal = 2131230925;
        public static final int notification_background = 2131230926;
        public static final int notification_main_column = 2131230927;
        public static final int notification_main_column_container = 2131230928;
        public static final int right_icon = 2131230942;
        public static final int right_side = 2131230943;
        public static final int standard = 2131230979;
        public static final int status_bar_latest_event_content = 2131230981;
        public static final int text = 2131230987;
        public static final int text2 = 2131230988;
        public static final int time = 2131230995;
        public static final int title = 2131230996;
        public static final int wide = 2131231014;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296263;
        public static final int status_bar_notification_info_maxnum = 2131296266;
    }

    public static final class layout {
        public static final int notification_action = 2131361862;
        public static final int notification_action_tombstone = 2131361863;
        public static final int notification_media_action = 2131361864;
        public static final int notification_media_cancel_action = 2131361865;
        public static final int notification_template_big_media = 2131361866;
        public static final int notification_template_big_media_custom = 2131361867;
        public static final int notification_template_big_media_narrow = 2131361868;
        public static final int notification_template_big_media_narrow_custom = 2131361869;
        public static final int notification_template_custom_big = 2131361870;
        public static final int notification_template_icon_group = 2131361871;
        public static final int notification_template_lines_media = 2131361872;
        public static final int notification_template_media = 2131361873;
        public static final int notification_template_media_custom = 2131361874;
        public static final int notification_template_part_chronometer = 2131361875;
        public static final int notification_template_part_time = 2131361876;
    }

    public static final class string {
        public static final int app_name = 2131558430;
        public static final int common_google_play_services_enable_button = 2131558457;
        public static final int common_google_play_services_enable_text = 2131558458;
        public static final int common_google_play_services_enable_title = 2131558459;
        public static final int common_google_play_services_install_button = 2131558460;
        public static final int common_google_play_services_install_text = 2131558461;
        public static final int common_google_play_services_install_title = 2131558462;
        public static final int common_google_play_services_notification_channel_name = 2131558463;
        public static final int common_google_play_services_notification_ticker = 2131558464;
        public static final int common_google_play_services_unknown_issue = 2131558465;
        public static final int common_google_play_services_unsupported_text = 2131558466;
        public static final int common_google_play_services_update_button = 2131558467;
        public static final int common_google_play_services_update_text = 2131558468;
        public static final int common_google_play_services_update_title = 2131558469;
        public static final int common_google_play_services_updating_text = 2131558470;
        public static final int common_google_play_services_wear_update_text = 2131558471;
        public static final int common_open_on_phone = 2131558472;
        public static final int common_signin_button_text = 2131558473;
        public static final int common_signin_button_text_long = 2131558474;
        public static final int status_bar_notification_info_overflow = 2131558509;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624192;
        public static final int TextAppearance_Compat_Notification_Info = 2131624193;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624194;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624195;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624196;
        public static final int TextAppearance_Compat_Notification_Media = 2131624197;
        public static final int TextAppearance_Compat_Notification_Time = 2131624198;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624199;
        public static final int TextAppearance_Compat_Notification_Title = 2131624200;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624201;
        public static final int Widget_Compat_NotificationActionContainer = 2131624320;
        public static final int Widget_Compat_NotificationActionText = 2131624321;
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903221};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903214, 2130903222, 2130903223};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView = {2130903128, 2130903239, 2130903240};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {2130903115, 2130903145, 2130903314};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class attr {
        public static final int buttonSize = 2130903115;
        public static final int circleCrop = 2130903128;
        public static final int colorScheme = 2130903145;
        public static final int font = 2130903214;
        public static final int fontProviderAuthority = 2130903216;
        public static final int fontProviderCerts = 2130903217;
        public static final int fontProviderFetchStrategy = 2130903218;
        public static final int fontProviderFetchTimeout = 2130903219;
        public static final int fontProviderPackage = 2130903220;
        public static final int fontProviderQuery = 2130903221;
        public static final int fontStyle = 2130903222;
        public static final int fontWeight = 2130903223;
        public static final int imageAspectRatio = 2130903239;
        public static final int imageAspectRatioAdjust = 2130903240;
        public static final int scopeUris = 2130903314;
    }
}
