package com.quanonix.one;

public final class R {
    public static final class drawable {
        public static final int pingpp_back = 0x7f02004e;
        public static final int tips_bg = 0x7f02007f;
    }

    public static final class id {
        /**
         * 返回按钮
         */
        public static final int pingpp_back = 0x7f0a0090;
        /**
         * 页面标题
         */
        public static final int pingpp_title = 0x7f0a008f;
        /**
         * 网页显示
         */
        public static final int pingpp_webView = 0x7f0a0091;
        /**
         * 页面加载时候的等待条
         */
        public static final int pingpp_progressbar = 0x7f0a0092;
    }

    public static final class layout {
        public static final int activity_pingpp_payment = 0x7f03001b;
    }

    public static final class string {
        public static final int app_name = 0x7f060005;
    }
}
