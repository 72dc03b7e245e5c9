package id.entity.app;

/**
 * R class for id.entity.app
 */
public final class R {
    private R() {}

    public static final class color {
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int iconBackground = 2131099778;
        public static int splashscreen_background = 2131100450;
        public static int status_text = 2131100451;

        private color() {}
    }

    public static final class drawable {
        public static int assets_images_icons_alerttriangle = 2131230896;
        public static int assets_images_icons_facematchcomplete = 2131230897;
        public static int assets_images_icons_nfcicon = 2131230898;
        public static int assets_images_icons_redcross = 2131230899;
        public static int assets_images_idcard_idcardicao = 2131230900;
        public static int assets_images_idcard_idcardskeleton = 2131230901;
        public static int assets_images_idnotsupported = 2131230902;
        public static int assets_images_logomark = 2131230903;
        public static int assets_images_nowifi = 2131230904;
        public static int assets_images_passport_passporticao = 2131230905;
        public static int assets_images_passport_passportskeleton = 2131230906;
        public static int assets_images_scan = 2131230907;
        public static int assets_images_scansuccess = 2131230908;
        public static int assets_images_somethingwrong = 2131230909;
        public static int confirm_button_background = 2131230942;
        public static int ic_close = 2131231366;
        public static int ic_flash_off = 2131231367;
        public static int ic_flash_on = 2131231368;
        public static int ic_launcher_background = 2131231370;
        public static int ic_status_error = 2131231383;
        public static int ic_status_info = 2131231384;
        public static int ic_status_success = 2131231385;
        public static int ic_status_warning = 2131231386;
        public static int mrz_guide_default = 2131231486;
        public static int mrz_guide_success = 2131231487;
        public static int mrz_id_wireframe = 2131231488;
        public static int mrz_passport_wireframe = 2131231489;
        public static int mrz_scan_line = 2131231490;
        public static int mrz_scanner_overlay = 2131231491;
        public static int node_modules_exporouter_assets_arrow_down = 2131231530;
        public static int node_modules_exporouter_assets_error = 2131231531;
        public static int node_modules_exporouter_assets_file = 2131231532;
        public static int node_modules_exporouter_assets_forward = 2131231533;
        public static int node_modules_exporouter_assets_pkg = 2131231534;
        public static int node_modules_exporouter_assets_sitemap = 2131231535;
        public static int node_modules_exporouter_assets_unmatched = 2131231536;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231537;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231538;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231539;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231540;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231541;
        public static int progress_fill_gold_gradient = 2131231557;
        public static int rn_edit_text_material = 2131231560;
        public static int round_button_background = 2131231562;
        public static int round_icon_button_background = 2131231563;
        public static int splashscreen = 2131231570;
        public static int splashscreen_logo = 2131231571;
        public static int try_again_button_background = 2131231575;

        private drawable() {}
    }

    public static final class id {
        public static int camera_preview_x = 2131361913;
        public static int cancel_button = 2131361915;
        public static int confirm_button = 2131361937;
        public static int confirmation_buttons = 2131361938;
        public static int confirmation_question = 2131361939;
        public static int confirmation_subtitle = 2131361940;
        public static int container = 2131361944;
        public static int debug_image_card = 2131361957;
        public static int debug_image_view = 2131361958;
        public static int debug_toggle_fab = 2131361959;
        public static int fragment_decoder_layout = 2131362094;
        public static int instruction_primary = 2131362125;
        public static int instruction_secondary = 2131362126;
        public static int instruction_supporting = 2131362127;
        public static int instruction_text_container = 2131362128;
        public static int mrz_corner_brackets = 2131362190;
        public static int mrz_default_border = 2131362191;
        public static int mrz_guide = 2131362192;
        public static int mrz_instruction_label = 2131362193;
        public static int mrz_scan_line = 2131362194;
        public static int mrz_success_border = 2131362195;
        public static int mrz_text_overlay = 2131362196;
        public static int overlay_bottom = 2131362254;
        public static int overlay_left = 2131362255;
        public static int overlay_right = 2131362256;
        public static int overlay_top = 2131362257;
        public static int progress_container = 2131362278;
        public static int progress_fill = 2131362279;
        public static int progress_track = 2131362281;
        public static int status_icon = 2131362362;
        public static int status_indicator = 2131362363;
        public static int status_text = 2131362364;
        public static int torch_button = 2131362411;
        public static int torch_warning_label = 2131362412;
        public static int try_again_button = 2131362427;
        public static int wireframe_container = 2131362447;
        public static int wireframe_image = 2131362448;

        private id() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427399;

        private integer() {}
    }

    public static final class layout {
        public static int activity_camera = 2131558428;
        public static int fragment_camera_mrz = 2131558468;
        public static int fragment_camera_mrz_debug = 2131558469;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int assets_videos_nfc_anim_id_card = 2131820544;
        public static int assets_videos_nfc_anim_passport = 2131820545;
        public static int keep = 2131820568;
        public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 2131820569;
        public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 2131820570;
        public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 2131820571;
        public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 2131820572;
        public static int node_modules_expogooglefonts_inter_300light_inter_300light = 2131820573;
        public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 2131820574;
        public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131820575;
        public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 2131820576;
        public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131820577;
        public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 2131820578;
        public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131820579;
        public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 2131820580;
        public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131820581;
        public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 2131820582;
        public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131820583;
        public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 2131820584;
        public static int node_modules_expogooglefonts_inter_900black_inter_900black = 2131820585;
        public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 2131820586;
        public static int node_modules_expogooglefonts_robotomono_100thin_italic_robotomono_100thin_italic = 2131820587;
        public static int node_modules_expogooglefonts_robotomono_100thin_robotomono_100thin = 2131820588;
        public static int node_modules_expogooglefonts_robotomono_200extralight_italic_robotomono_200extralight_italic = 2131820589;
        public static int node_modules_expogooglefonts_robotomono_200extralight_robotomono_200extralight = 2131820590;
        public static int node_modules_expogooglefonts_robotomono_300light_italic_robotomono_300light_italic = 2131820591;
        public static int node_modules_expogooglefonts_robotomono_300light_robotomono_300light = 2131820592;
        public static int node_modules_expogooglefonts_robotomono_400regular_italic_robotomono_400regular_italic = 2131820593;
        public static int node_modules_expogooglefonts_robotomono_400regular_robotomono_400regular = 2131820594;
        public static int node_modules_expogooglefonts_robotomono_500medium_italic_robotomono_500medium_italic = 2131820595;
        public static int node_modules_expogooglefonts_robotomono_500medium_robotomono_500medium = 2131820596;
        public static int node_modules_expogooglefonts_robotomono_600semibold_italic_robotomono_600semibold_italic = 2131820597;
        public static int node_modules_expogooglefonts_robotomono_600semibold_robotomono_600semibold = 2131820598;
        public static int node_modules_expogooglefonts_robotomono_700bold_italic_robotomono_700bold_italic = 2131820599;
        public static int node_modules_expogooglefonts_robotomono_700bold_robotomono_700bold = 2131820600;
        public static int srs_21 = 2131820601;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886113;
        public static int expo_splash_screen_resize_mode = 2131889556;
        public static int expo_splash_screen_status_bar_translucent = 2131889557;
        public static int expo_system_ui_user_interface_style = 2131889558;
        public static int mrz_button_close = 2131889693;
        public static int mrz_button_confirm = 2131889694;
        public static int mrz_button_try_again = 2131889695;
        public static int mrz_confirmation_question = 2131889696;
        public static int mrz_confirmation_subtitle = 2131889697;
        public static int mrz_headline_id_primary = 2131889698;
        public static int mrz_headline_id_secondary = 2131889699;
        public static int mrz_headline_passport_primary = 2131889700;
        public static int mrz_headline_passport_secondary = 2131889701;
        public static int mrz_headline_residence_primary = 2131889702;
        public static int mrz_headline_residence_secondary = 2131889703;
        public static int mrz_instruction_finished = 2131889704;
        public static int mrz_instruction_hold_still = 2131889705;
        public static int mrz_instruction_initial = 2131889706;
        public static int mrz_instruction_nearly_there = 2131889707;
        public static int mrz_instruction_progress = 2131889708;
        public static int mrz_instruction_stuck = 2131889709;
        public static int mrz_status_cropped_indicator = 2131889710;
        public static int mrz_status_cropped_subtitle = 2131889711;
        public static int mrz_status_cropped_title = 2131889712;
        public static int mrz_status_detecting = 2131889713;
        public static int mrz_status_duplicate = 2131889714;
        public static int mrz_status_duplicate_indicator = 2131889715;
        public static int mrz_status_error = 2131889716;
        public static int mrz_status_error_indicator = 2131889717;
        public static int mrz_status_hold_still = 2131889718;
        public static int mrz_status_scanning = 2131889719;
        public static int mrz_status_success = 2131889720;
        public static int mrz_status_success_indicator = 2131889721;
        public static int mrz_status_timeout = 2131889722;
        public static int mrz_status_timeout_indicator = 2131889723;
        public static int mrz_success_headline_primary = 2131889724;
        public static int mrz_success_headline_secondary = 2131889725;
        public static int mrz_torch_warning = 2131889726;
        public static int permission_camera_rationale = 2131889796;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131951629;
        public static int ResetEditText = 2131951994;
        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131952224;
        public static int Theme_App_SplashScreen = 2131952202;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2132082689;
        public static int nfc_tech_filter = 2132082694;

        private xml() {}
    }
}
