package android.support.compat;

public final class R {
    public static final class styleable {
        /**
         * These indices are positions in the FontFamilyFont array below, not attribute ids.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * These indices are positions in the FontFamily array below and must stay in step with it.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        /**
         * Each FontFamily_* index names a position in this array, so reordering the array without
         * renumbering those indices reads the wrong attribute.
         */
        public static final int[] FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
        /**
         * The first three ids are framework attributes and the last three app attributes;
         * FontFamilyFont_* indices point into this order, e.g. fontStyle 3 selects the fourth
         * entry.
         */
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
    }

    public static final class string {
        /**
         * Resource ids are fixed integers; the high byte groups them by resource type, so ids in
         * one nested class share a prefix.
         */
        public static final int status_bar_notification_info_overflow = 2131230761;
    }

    public static final class layout {
        public static final int notification_action = 2130903104;
        public static final int notification_action_tombstone = 2130903105;
        public static final int notification_template_custom_big = 2130903112;
        public static final int notification_template_icon_group = 2130903113;
        public static final int notification_template_part_chronometer = 2130903117;
        public static final int notification_template_part_time = 2130903118;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    public static final class id {
        public static final int action_container = 2131689777;
        public static final int action_divider = 2131689784;
        public static final int action_image = 2131689778;
        public static final int action_text = 2131689779;
        public static final int actions = 2131689793;
        public static final int async = 2131689624;
        public static final int blocking = 2131689625;
        public static final int chronometer = 2131689789;
        public static final int forever = 2131689626;
        public static final int icon = 2131689662;
        public static final int icon_group = 2131689794;
        public static final int info = 2131689790;
        public static final int italic = 2131689627;
        public static final int line1 = 2131689508;
        public static final int line3 = 2131689509;
        public static final int normal = 2131689596;
        public static final int notification_background = 2131689792;
        public static final int notification_main_column = 2131689786;
        public static final int notification_main_column_container = 2131689785;
        public static final int right_icon = 2131689791;
        public static final int right_side = 2131689787;
        public static final int tag_transition_group = 2131689532;
        public static final int text = 2131689533;
        public static final int text2 = 2131689534;
        public static final int time = 2131689788;
        public static final int title = 2131689541;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837687;
        public static final int notification_bg = 2130837688;
        public static final int notification_bg_low = 2130837689;
        public static final int notification_bg_low_normal = 2130837690;
        public static final int notification_bg_low_pressed = 2130837691;
        public static final int notification_bg_normal = 2130837692;
        public static final int notification_bg_normal_pressed = 2130837693;
        public static final int notification_icon_background = 2130837694;
        public static final int notification_template_icon_bg = 2130837714;
        public static final int notification_template_icon_low_bg = 2130837715;
        public static final int notification_tile_bg = 2130837695;
        public static final int notify_panel_notification_icon_bg = 2130837696;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624172;
        public static final int ripple_material_light = 2131624241;
        public static final int secondary_text_default_material_light = 2131624243;
    }
}
