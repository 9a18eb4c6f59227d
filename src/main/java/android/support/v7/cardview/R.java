package android.support.v7.cardview;

public final class R {
    public static final class styleable {
        /**
         * minWidth is index 0 and minHeight index 1 because the framework attributes come first in
         * the array below.
         */
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 7;
        public static final int CardView_cardUseCompatPadding = 6;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 12;
        public static final int CardView_contentPaddingLeft = 9;
        public static final int CardView_contentPaddingRight = 10;
        public static final int CardView_contentPaddingTop = 11;
        /**
         * CardView_* indices above are positions in this array, e.g. contentPaddingBottom 12 is
         * its last entry; both must change together.
         */
        public static final int[] CardView = new int[]{16843071, 16843072, 2130772250, 2130772251, 2130772252, 2130772253, 2130772254, 2130772255, 2130772256, 2130772257, 2130772258, 2130772259, 2130772260};
    }

    public static final class style {
        /**
         * Style ids, matched against the prefix shared by the other style entries.
         */
        public static final int Base_CardView = 2131427547;
        public static final int CardView = 2131427486;
        public static final int CardView_Dark = 2131427600;
        public static final int CardView_Light = 2131427601;
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131361896;
        public static final int cardview_default_elevation = 2131361897;
        public static final int cardview_default_radius = 2131361898;
    }

    public static final class color {
        public static final int cardview_dark_background = 2131624005;
        public static final int cardview_light_background = 2131624006;
        public static final int cardview_shadow_end_color = 2131624007;
        public static final int cardview_shadow_start_color = 2131624008;
    }
}
