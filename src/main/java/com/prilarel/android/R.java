package com.prilarel.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int transparent = 0x7f08001e;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020042;
    }
    public static final class id {
        public static final int fv_webview = 0x7f0b0033;
    }
    public static final class layout {
        public static final int fv_webview = 0x7f03000f;
    }
    public static final class string {
        public static final int app_name = 0x7f07003d;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060008;
        public static final int AppTheme = 0x7f060009;
        public static final int CustomAlertDialogStyle = 0x7f06000b;
        public static final int TransparentTheme = 0x7f06000a;
    }
}
