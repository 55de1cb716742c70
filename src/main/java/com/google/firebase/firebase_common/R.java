package com.google.firebase.firebase_common;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = {R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        public static final int FontFamilyFont_font = 0;

        public static final int FontFamilyFont_fontStyle = 1;

        public static final int FontFamilyFont_fontWeight = 2;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 0x7f070000;

        public static final int google_play_services_version = 0x7f070001;

        public static final int status_bar_notification_info_maxnum = 0x7f070002;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 0x7f010029;

        public static final int fontProviderAuthority = 0x7f01002a;

        public static final int fontProviderCerts = 0x7f01002b;

        public static final int fontProviderFetchStrategy = 0x7f01002c;

        public static final int fontProviderFetchTimeout = 0x7f01002d;

        public static final int fontProviderPackage = 0x7f01002e;

        public static final int fontProviderQuery = 0x7f01002f;

        public static final int fontStyle = 0x7f010030;

        public static final int fontWeight = 0x7f010031;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 0x7f020000;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 0x7f0a001d;

        public static final int TextAppearance_Compat_Notification_Info = 0x7f0a001e;

        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0a001f;

        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0a0020;

        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0a0021;

        public static final int TextAppearance_Compat_Notification_Media = 0x7f0a0022;

        public static final int TextAppearance_Compat_Notification_Time = 0x7f0a0023;

        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0a0024;

        public static final int TextAppearance_Compat_Notification_Title = 0x7f0a0025;

        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0a0026;

        public static final int Widget_Compat_NotificationActionContainer = 0x7f0a002a;

        public static final int Widget_Compat_NotificationActionText = 0x7f0a002b;
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_unknown_issue = 0x7f090028;

        public static final int status_bar_notification_info_overflow = 0x7f0900a7;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 0x7f0300a2;

        public static final int notification_icon_bg_color = 0x7f0300a3;

        public static final int notification_material_background_media_default_color = 0x7f0300a4;

        public static final int primary_text_default_material_dark = 0x7f0300a6;

        public static final int ripple_material_light = 0x7f0300a9;

        public static final int secondary_text_default_material_dark = 0x7f0300aa;

        public static final int secondary_text_default_material_light = 0x7f0300ab;
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 0x7f060001;

        public static final int action_container = 0x7f060002;

        public static final int action_divider = 0x7f060003;

        public static final int action_image = 0x7f060004;

        public static final int action_text = 0x7f060005;

        public static final int actions = 0x7f060009;

        public static final int async = 0x7f060016;

        public static final int blocking = 0x7f06001e;

        public static final int cancel_action = 0x7f060026;

        public static final int chronometer = 0x7f060027;

        public static final int end_padder = 0x7f060038;

        public static final int forever = 0x7f060047;

        public static final int icon = 0x7f06004f;

        public static final int icon_group = 0x7f060050;

        public static final int info = 0x7f060053;

        public static final int italic = 0x7f060056;

        public static final int line1 = 0x7f06005c;

        public static final int line3 = 0x7f06005d;

        public static final int media_actions = 0x7f060064;

        public static final int normal = 0x7f060071;

        public static final int notification_background = 0x7f060072;

        public static final int notification_main_column = 0x7f060073;

        public static final int notification_main_column_container = 0x7f060074;

        public static final int right_icon = 0x7f060088;

        public static final int right_side = 0x7f060089;

        public static final int status_bar_latest_event_content = 0x7f06009c;

        public static final int text = 0x7f06009d;

        public static final int text2 = 0x7f06009e;

        public static final int time = 0x7f0600b0;

        public static final int title = 0x7f0600bd;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 0x7f050038;

        public static final int notification_bg = 0x7f050039;

        public static final int notification_bg_low = 0x7f05003a;

        public static final int notification_bg_low_normal = 0x7f05003b;

        public static final int notification_bg_low_pressed = 0x7f05003c;

        public static final int notification_bg_normal = 0x7f05003d;

        public static final int notification_bg_normal_pressed = 0x7f05003e;

        public static final int notification_icon_background = 0x7f05003f;

        public static final int notification_template_icon_bg = 0x7f050040;

        public static final int notification_template_icon_low_bg = 0x7f050041;

        public static final int notification_tile_bg = 0x7f050042;

        public static final int notify_panel_notification_icon_bg = 0x7f050043;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 0x7f080033;

        public static final int notification_action_tombstone = 0x7f080034;

        public static final int notification_media_action = 0x7f080035;

        public static final int notification_media_cancel_action = 0x7f080036;

        public static final int notification_template_big_media = 0x7f080037;

        public static final int notification_template_big_media_custom = 0x7f080038;

        public static final int notification_template_big_media_narrow = 0x7f080039;

        public static final int notification_template_big_media_narrow_custom = 0x7f08003a;

        public static final int notification_template_custom_big = 0x7f08003b;

        public static final int notification_template_icon_group = 0x7f08003c;

        public static final int notification_template_lines_media = 0x7f08003d;

        public static final int notification_template_media = 0x7f08003e;

        public static final int notification_template_media_custom = 0x7f08003f;

        public static final int notification_template_part_chronometer = 0x7f080040;

        public static final int notification_template_part_time = 0x7f080041;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 0x7f040000;

        public static final int compat_button_inset_vertical_material = 0x7f040001;

        public static final int compat_button_padding_horizontal_material = 0x7f040002;

        public static final int compat_button_padding_vertical_material = 0x7f040003;

        public static final int compat_control_corner_material = 0x7f040004;

        public static final int notification_action_icon_size = 0x7f040005;

        public static final int notification_action_text_size = 0x7f040006;

        public static final int notification_big_circle_margin = 0x7f040007;

        public static final int notification_content_margin_start = 0x7f040008;

        public static final int notification_large_icon_height = 0x7f040009;

        public static final int notification_large_icon_width = 0x7f04000a;

        public static final int notification_main_column_padding_top = 0x7f04000b;

        public static final int notification_media_narrow_margin = 0x7f04000c;

        public static final int notification_right_icon_size = 0x7f04000d;

        public static final int notification_right_side_padding_top = 0x7f04000e;

        public static final int notification_small_icon_background_padding = 0x7f04000f;

        public static final int notification_small_icon_size_as_large = 0x7f040010;

        public static final int notification_subtext_size = 0x7f040011;

        public static final int notification_top_pad = 0x7f040012;

        public static final int notification_top_pad_large_text = 0x7f040013;
    }
}
