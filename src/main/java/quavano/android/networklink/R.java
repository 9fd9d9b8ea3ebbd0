package quavano.android.networklink;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int bluetooth_device_name=0x7f060001;
        public static final int bluetooth_list_entry=0x7f060000;
        public static final int connect_button=0x7f060006;
        public static final int entry=0x7f060002;
        public static final int icon=0x7f060003;
        public static final int invite_button=0x7f060008;
        public static final int name=0x7f060004;
        public static final int post_button=0x7f060007;
        public static final int service_name=0x7f060005;
        public static final int user_list=0x7f060009;
    }
    public static final class layout {
        public static final int bluetooth_list_entry=0x7f030000;
        public static final int list_entry=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class array {
        public static final int services=0x7f040000;
    }
}
