package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 0x7f030027;
        public static final int font = 0x7f030074;
        public static final int fontProviderAuthority = 0x7f030076;
        public static final int fontProviderCerts = 0x7f030077;
        public static final int fontProviderFetchStrategy = 0x7f030078;
        public static final int fontProviderFetchTimeout = 0x7f030079;
        public static final int fontProviderPackage = 0x7f03007a;
        public static final int fontProviderQuery = 0x7f03007b;
        public static final int fontStyle = 0x7f03007c;
        public static final int fontVariationSettings = 0x7f03007d;
        public static final int fontWeight = 0x7f03007e;
        public static final int ttcIndex = 0x7f03010c;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f05004b;
        public static final int notification_icon_bg_color = 0x7f05004c;
        public static final int ripple_material_light = 0x7f050056;
        public static final int secondary_text_default_material_light = 0x7f05005b;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f060051;
        public static final int compat_button_inset_vertical_material = 0x7f060052;
        public static final int compat_button_padding_horizontal_material = 0x7f060053;
        public static final int compat_button_padding_vertical_material = 0x7f060054;
        public static final int compat_control_corner_material = 0x7f060055;
        public static final int compat_notification_large_icon_max_height = 0x7f060056;
        public static final int compat_notification_large_icon_max_width = 0x7f060057;
        public static final int notification_action_icon_size = 0x7f06006b;
        public static final int notification_action_text_size = 0x7f06006c;
        public static final int notification_big_circle_margin = 0x7f06006d;
        public static final int notification_content_margin_start = 0x7f06006e;
        public static final int notification_large_icon_height = 0x7f06006f;
        public static final int notification_large_icon_width = 0x7f060070;
        public static final int notification_main_column_padding_top = 0x7f060071;
        public static final int notification_media_narrow_margin = 0x7f060072;
        public static final int notification_right_icon_size = 0x7f060073;
        public static final int notification_right_side_padding_top = 0x7f060074;
        public static final int notification_small_icon_background_padding = 0x7f060075;
        public static final int notification_small_icon_size_as_large = 0x7f060076;
        public static final int notification_subtext_size = 0x7f060077;
        public static final int notification_top_pad = 0x7f060078;
        public static final int notification_top_pad_large_text = 0x7f060079;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0700fa;
        public static final int notification_bg = 0x7f0700fb;
        public static final int notification_bg_low = 0x7f0700fc;
        public static final int notification_bg_low_normal = 0x7f0700fd;
        public static final int notification_bg_low_pressed = 0x7f0700fe;
        public static final int notification_bg_normal = 0x7f0700ff;
        public static final int notification_bg_normal_pressed = 0x7f070100;
        public static final int notification_icon_background = 0x7f070101;
        public static final int notification_template_icon_bg = 0x7f070102;
        public static final int notification_template_icon_low_bg = 0x7f070103;
        public static final int notification_tile_bg = 0x7f070104;
        public static final int notify_panel_notification_icon_bg = 0x7f070105;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 0x7f08000d;
        public static final int action_divider = 0x7f08000f;
        public static final int action_image = 0x7f080010;
        public static final int action_text = 0x7f080017;
        public static final int actions = 0x7f080018;
        public static final int async = 0x7f08003b;
        public static final int blocking = 0x7f08003d;
        public static final int chronometer = 0x7f080048;
        public static final int forever = 0x7f0800cc;
        public static final int icon = 0x7f080113;
        public static final int icon_group = 0x7f080114;
        public static final int info = 0x7f080118;
        public static final int italic = 0x7f08011a;
        public static final int line1 = 0x7f08012b;
        public static final int line3 = 0x7f08012c;
        public static final int normal = 0x7f080174;
        public static final int notification_background = 0x7f080175;
        public static final int notification_main_column = 0x7f080176;
        public static final int notification_main_column_container = 0x7f080177;
        public static final int right_icon = 0x7f0801c9;
        public static final int right_side = 0x7f0801ca;
        public static final int tag_transition_group = 0x7f080229;
        public static final int tag_unhandled_key_event_manager = 0x7f08022a;
        public static final int tag_unhandled_key_listeners = 0x7f08022b;
        public static final int text = 0x7f08022c;
        public static final int text2 = 0x7f08022d;
        public static final int time = 0x7f080230;
        public static final int title = 0x7f080231;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f090004;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 0x7f0a005e;
        public static final int notification_action_tombstone = 0x7f0a005f;
        public static final int notification_template_custom_big = 0x7f0a0060;
        public static final int notification_template_icon_group = 0x7f0a0061;
        public static final int notification_template_part_chronometer = 0x7f0a0062;
        public static final int notification_template_part_time = 0x7f0a0063;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0e0163;

        private string() {
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 0x7f0f00f1;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0f00f2;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f00f3;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0f00f4;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0f00f5;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0f0160;
        public static final int Widget_Compat_NotificationActionText = 0x7f0f0161;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] ColorStateListItem = {0x010101a5, 0x0101031f, 0x7f030027};

        public static final int ColorStateListItem_alpha = 0x00000002;
        public static final int ColorStateListItem_android_alpha = 0x00000001;
        public static final int ColorStateListItem_android_color = 0x00000000;

        public static final int[] FontFamily = {0x7f030076, 0x7f030077, 0x7f030078, 0x7f030079, 0x7f03007a,
                0x7f03007b};

        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;

        public static final int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
                0x7f030074, 0x7f03007c, 0x7f03007d, 0x7f03007e, 0x7f03010c};

        public static final int FontFamilyFont_android_font = 0x00000000;
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static final int FontFamilyFont_font = 0x00000005;
        public static final int FontFamilyFont_fontStyle = 0x00000006;
        public static final int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static final int FontFamilyFont_fontWeight = 0x00000008;
        public static final int FontFamilyFont_ttcIndex = 0x00000009;

        public static final int[] GradientColor = {0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3,
                0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
        public static final int[] GradientColorItem = {0x010101a5, 0x01010514};

        public static final int GradientColor_android_centerColor = 0x00000007;
        public static final int GradientColor_android_centerX = 0x00000003;
        public static final int GradientColor_android_centerY = 0x00000004;
        public static final int GradientColor_android_endColor = 0x00000001;
        public static final int GradientColor_android_endX = 0x0000000a;
        public static final int GradientColor_android_endY = 0x0000000b;
        public static final int GradientColor_android_gradientRadius = 0x00000005;
        public static final int GradientColor_android_startColor = 0x00000000;
        public static final int GradientColor_android_startX = 0x00000008;
        public static final int GradientColor_android_startY = 0x00000009;
        public static final int GradientColor_android_tileMode = 0x00000006;
        public static final int GradientColor_android_type = 0x00000002;
        public static final int GradientColorItem_android_color = 0x00000000;
        public static final int GradientColorItem_android_offset = 0x00000001;

        private styleable() {
        }
    }
}
