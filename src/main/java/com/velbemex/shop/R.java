package com.velbemex.shop;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int dsc_favicon = 0x7f040000;
        public static int dsc_wordmark = 0x7f040001;
        public static int ic_cart = 0x7f040008;
        public static int ic_home = 0x7f040009;
        public static int ic_order_updates = 0x7f04000a;
        public static int ic_profile = 0x7f04000b;
        public static int ic_search = 0x7f04000c;
        public static int ic_shop = 0x7f04000d;
        public static int ic_storefront = 0x7f04000e;
        public static int shop_hero = 0x7f04001c;
    }
}
