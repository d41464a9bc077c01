package com.bytedance.morpheus;

public final class R {
    public static final class id {
        public static final int back = 2131165263;
        public static final int plugin_lifecycle = 2131165340;
        public static final int plugin_list = 2131165341;
        public static final int plugin_package_name = 2131165342;
        public static final int plugin_type = 2131165343;
        public static final int plugin_version_code = 2131165344;
        public static final int refresh = 2131165348;
    }

    public static final class string {
        public static final int app_name = 2131492891;
        public static final int hours_ago = 2131492943;
        public static final int just_now = 2131492945;
        public static final int minutes_ago = 2131492947;
        public static final int stub_provider_description = 2131492952;
        public static final int stub_service_name = 2131492953;
    }

    public static final class style {
        public static final int Theme_PluginSplash = 2131558678;
    }

    public static final class layout {
        public static final int activity_plugin_list = 2131361820;
        public static final int adapter_plugin_item = 2131361822;
    }

    public static final class drawable {
        public static final int plugin_loading_text = 2131099764;
        public static final int plugin_splash = 2131099765;
    }

    public static final class anim {
        public static final int half_fade_in = 2130771992;
        public static final int half_fade_out = 2130771993;
    }
}
