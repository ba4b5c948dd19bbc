package com.dalmenix.contactssync;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int default_text_color=0x7f050000;
    }
    public static final class dimen {
        public static final int main_btn_height=0x7f060001;
        public static final int main_btn_width=0x7f060000;
    }
    public static final class drawable {
        public static final int btn=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int main_bg=0x7f020002;
        public static final int stop=0x7f020003;
    }
    public static final class id {
        public static final int btnBackup=0x7f070002;
        public static final int btnExit=0x7f070005;
        public static final int btnHomepage=0x7f070004;
        public static final int btnOK=0x7f07000a;
        public static final int btnRestore=0x7f070003;
        public static final int btnStop=0x7f07000c;
        public static final int btnSync=0x7f070001;
        public static final int contentView=0x7f070000;
        public static final int lbProgress=0x7f070008;
        public static final int lbTitle=0x7f070006;
        public static final int proProgress=0x7f070007;
        public static final int txtFileName=0x7f070009;
        public static final int lbWifiInfo=0x7f07000b;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int view_home=0x7f030001;
        public static final int view_progress=0x7f030002;
        public static final int view_save=0x7f030003;
        public static final int view_sync=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int btn_cancel=0x7f04000d;
        public static final int btn_ok=0x7f04000c;
        public static final int btn_stop=0x7f04001d;
        public static final int confirm_exit_app=0x7f040007;
        public static final int lbHomepage=0x7f040005;
        public static final int lb_desc_pc_sync=0x7f04001a;
        public static final int lb_input_file_info=0x7f040009;
        public static final int lb_input_file_name=0x7f04000b;
        public static final int lb_input_file_type=0x7f04000a;
        public static final int lb_sync_no_wifi_info=0x7f04001b;
        public static final int lb_sync_wifi_info_s=0x7f04001c;
        public static final int lb_title_pc_sync=0x7f040019;
        public static final int lbbackup=0x7f040002;
        public static final int lbexit=0x7f040006;
        public static final int lbrestore=0x7f040003;
        public static final int lbsync=0x7f040004;
        public static final int local_notification_operation_desc=0x7f040015;
        public static final int sync_service_running=0x7f040008;
        public static final int tips_backup_suc_d_to_s=0x7f040013;
        public static final int tips_confirm_stop_cur_op=0x7f040011;
        public static final int tips_error_occur_s=0x7f040012;
        public static final int tips_no_external_sdcard=0x7f040014;
        public static final int tips_no_file_name=0x7f04000e;
        public static final int tips_no_support_file_to_restore_s=0x7f040017;
        public static final int tips_restore_suc_d=0x7f040018;
        public static final int title_backuping=0x7f04000f;
        public static final int title_restoring=0x7f040010;
        public static final int title_select_one_file_to_restore=0x7f040016;
        public static final int website=0x7f040001;
    }
}
