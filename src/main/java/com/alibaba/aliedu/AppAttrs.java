package com.alibaba.aliedu;

/**
 * The attribute arrays the custom views read through obtainStyledAttributes, in place of the
 * R.styleable arrays. Each array lists its attributes (declared in res/values/attrs_base.xml) in
 * the order of the indices its view reads, which is also their ascending id order: aapt numbers
 * attributes in the order they are declared, and the framework expects a sorted array.
 */
public final class AppAttrs {

    private AppAttrs() {
    }

    public static final class Styleable {

        /** 0 slideEnabled, 1 slideEdgeRegion, 2 slideMode */
        public static final int[] SlideView = {
                R.attr.slideEnabled, R.attr.slideEdgeRegion, R.attr.slideMode
        };

        /** 0 the label text, 1 the default hint */
        public static final int[] EduSetupEditView = {
                R.attr.labelHint, R.attr.defaultHint
        };

        /** 0 first, 1 middle, 2 last, 3 single item background */
        public static final int[] RoundLinearLayout = {
                R.attr.firstItemBackground, R.attr.middleItemBackground,
                R.attr.lastItemBackground, R.attr.singleItemBackground
        };

        /** 0 divider, 1-4 left, top, right and bottom insets, 5 thickness */
        public static final int[] PopupLinearLayout = {
                R.attr.popupDivider, R.attr.popupDividerInsetLeft, R.attr.popupDividerInsetTop,
                R.attr.popupDividerInsetRight, R.attr.popupDividerInsetBottom,
                R.attr.popupDividerThickness
        };

        /**
         * 0 progress, 1 max, 2 animation duration, 3 color, 4 thickness, 5 indeterminate,
         * 6 auto start, 7 steps
         */
        public static final int[] CircularProgressView = {
                R.attr.cpv_progress, R.attr.cpv_maxProgress, R.attr.cpv_animDuration,
                R.attr.cpv_color, R.attr.cpv_thickness, R.attr.cpv_indeterminate,
                R.attr.cpv_animAutostart, R.attr.cpv_animSteps
        };

        private Styleable() {
        }
    }
}
