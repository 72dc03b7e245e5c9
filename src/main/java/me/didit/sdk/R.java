package me.didit.sdk;

public final class R {

    public static final class plurals {

        private plurals() {}

        public static int didit_bank_link_accounts_lede = 2131755008;

        public static int didit_bank_link_accounts_lede_generic = 2131755009;

        public static int didit_bank_link_picker_banks_count = 2131755010;

        public static int didit_bank_link_picker_banks_count_more = 2131755011;

        public static int didit_bank_link_picker_more_loaded = 2131755012;

        public static int didit_bank_link_reuse_accounts = 2131755013;

        public static int didit_bank_link_success_accounts = 2131755014;

        public static int didit_bank_link_success_lede = 2131755015;

        public static int didit_bank_link_success_lede_generic = 2131755016;

        public static int didit_bank_link_success_renew_lede = 2131755017;

        public static int didit_bank_link_success_renew_lede_generic = 2131755018;

        public static int didit_biometric_consent_months = 2131755019;

        public static int didit_biometric_consent_years = 2131755020;

        public static int didit_document_ai_desc = 2131755021;

        public static int didit_document_ai_rej_fields_desc = 2131755022;

        public static int didit_flow_back_left = 2131755023;

        public static int didit_flow_blocked_days = 2131755024;

        public static int didit_flow_blocked_hours = 2131755025;

        public static int didit_flow_welcome_minutes = 2131755026;

        public static int didit_investigator_photo_limit = 2131755027;

        public static int didit_jpki_wrong_pin = 2131755028;

        public static int didit_jpki_wrong_signature = 2131755029;

        public static int didit_kyb_answer_uploads_left = 2131755030;

        public static int didit_kyb_overview_days = 2131755031;

        public static int didit_kyb_overview_description = 2131755032;

        public static int didit_kyb_overview_months = 2131755033;

        public static int didit_kyb_overview_years = 2131755034;

        public static int didit_poa_window_months = 2131755035;

        public static int didit_questionnaire_missing_count = 2131755036;

        public static int didit_questionnaire_missing_marked = 2131755037;

        public static int didit_signature_code_expired = 2131755038;

        public static int didit_signature_code_invalid = 2131755039;

        public static int didit_signature_code_submit = 2131755040;

        public static int didit_signature_code_validity = 2131755041;

        public static int didit_signature_document_fields = 2131755042;

        public static int didit_signature_document_meta = 2131755043;

        public static int didit_signature_document_meta_word = 2131755044;

        public static int didit_signature_expired_validity = 2131755045;

        public static int didit_signature_fields_error_too_long = 2131755046;

        public static int didit_signature_fields_error_too_short = 2131755047;

        public static int didit_signature_fields_left = 2131755048;

        public static int didit_signature_intro_description_advanced = 2131755049;

        public static int didit_signature_intro_description_advanced_generic = 2131755050;

        public static int didit_signature_intro_description_qualified = 2131755051;

        public static int didit_signature_intro_description_qualified_generic = 2131755052;

        public static int didit_signature_intro_description_simple = 2131755053;

        public static int didit_signature_intro_description_simple_generic = 2131755054;

        public static int didit_signature_pages = 2131755055;

        public static int didit_signature_signing_caption = 2131755056;

        public static int didit_signature_summary_description = 2131755057;

        public static int didit_signature_summary_description_simple = 2131755058;

        public static int didit_signature_summary_fields_done = 2131755059;

        public static int didit_tries_left = 2131755060;

        public static int didit_vf_page_of = 2131755061;

        public static int didit_vf_pages = 2131755062;

        public static int didit_vf_tries_left = 2131755063;
    }

    public static final class raw {

        private raw() {}

        public static int didit_age_selfie_dark = 2131820546;

        public static int didit_age_selfie_light = 2131820547;

        public static int didit_bank_font_license = 2131820548;

        public static int didit_dm_sans_font_license = 2131820549;

        public static int didit_e3_weights = 2131820550;

        public static int didit_face_match_dark = 2131820551;

        public static int didit_face_match_light = 2131820552;

        public static int didit_id_flip_dark = 2131820553;

        public static int didit_id_flip_light = 2131820554;

        public static int didit_id_photo_dark = 2131820555;

        public static int didit_id_photo_light = 2131820556;

        public static int didit_liveness_flash_dark = 2131820557;

        public static int didit_liveness_flash_light = 2131820558;

        public static int didit_nfc_android_card_dark = 2131820559;

        public static int didit_nfc_android_card_light = 2131820560;

        public static int didit_nfc_android_passport_dark = 2131820561;

        public static int didit_nfc_android_passport_light = 2131820562;

        public static int didit_repeat_second_dark = 2131820563;

        public static int didit_repeat_second_light = 2131820564;

        public static int didit_selfie_howto_dark = 2131820565;

        public static int didit_selfie_howto_light = 2131820566;

        public static int didit_signature_font_license = 2131820567;
    }

    public static final class string {

        public static int didit_bank_account_cancel = 2131886191;

        public static int didit_bank_account_confirm_check_label = 2131886192;

        public static int didit_bank_account_confirm_description = 2131886193;

        public static int didit_bank_account_confirm_label = 2131886194;

        public static int didit_bank_account_confirm_note = 2131886195;

        public static int didit_bank_account_confirm_title = 2131886196;

        public static int didit_bank_account_description = 2131886197;

        public static int didit_bank_account_edit = 2131886198;

        public static int didit_bank_account_error_alphanumeric = 2131886199;

        public static int didit_bank_account_error_checksum = 2131886200;

        public static int didit_bank_account_error_country = 2131886201;

        public static int didit_bank_account_error_digits = 2131886202;

        public static int didit_bank_account_error_length_exact = 2131886203;

        public static int didit_bank_account_error_length_range = 2131886204;

        public static int didit_bank_account_error_letters = 2131886205;

        public static int didit_bank_account_error_prefix = 2131886206;

        public static int didit_bank_account_error_required = 2131886207;

        public static int didit_bank_account_error_too_long = 2131886208;

        public static int didit_bank_account_error_too_short = 2131886209;

        public static int didit_bank_account_failed = 2131886210;

        public static int didit_bank_account_field_account_number_help = 2131886211;

        public static int didit_bank_account_field_account_number_label = 2131886212;

        public static int didit_bank_account_field_bank_code_help = 2131886213;

        public static int didit_bank_account_field_bank_code_label = 2131886214;

        public static int didit_bank_account_field_bic_help = 2131886215;

        public static int didit_bank_account_field_bic_label = 2131886216;

        public static int didit_bank_account_field_bsb_help = 2131886217;

        public static int didit_bank_account_field_bsb_label = 2131886218;

        public static int didit_bank_account_field_cbu_cvu_help = 2131886219;

        public static int didit_bank_account_field_cbu_cvu_label = 2131886220;

        public static int didit_bank_account_field_clabe_help = 2131886221;

        public static int didit_bank_account_field_clabe_label = 2131886222;

        public static int didit_bank_account_field_iban_help = 2131886223;

        public static int didit_bank_account_field_iban_label = 2131886224;

        public static int didit_bank_account_field_ifsc_help = 2131886225;

        public static int didit_bank_account_field_ifsc_label = 2131886226;

        public static int didit_bank_account_field_nuban_help = 2131886227;

        public static int didit_bank_account_field_nuban_label = 2131886228;

        public static int didit_bank_account_field_registration_id_help = 2131886229;

        public static int didit_bank_account_field_registration_id_label = 2131886230;

        public static int didit_bank_account_field_routing_number_help = 2131886231;

        public static int didit_bank_account_field_routing_number_label = 2131886232;

        public static int didit_bank_account_field_sort_code_help = 2131886233;

        public static int didit_bank_account_field_sort_code_label = 2131886234;

        public static int didit_bank_account_field_transit_institution_help = 2131886235;

        public static int didit_bank_account_field_transit_institution_label = 2131886236;

        public static int didit_bank_account_form_note = 2131886237;

        public static int didit_bank_account_invalid = 2131886238;

        public static int didit_bank_account_number = 2131886239;

        public static int didit_bank_account_seconds_note = 2131886240;

        public static int didit_bank_account_sign_in_instead = 2131886241;

        public static int didit_bank_account_submit = 2131886242;

        public static int didit_bank_account_title = 2131886243;

        public static int didit_bank_account_unusable_description = 2131886244;

        public static int didit_bank_account_unusable_title = 2131886245;

        public static int didit_bank_accounts_description = 2131886246;

        public static int didit_bank_accounts_note = 2131886247;

        public static int didit_bank_accounts_other_label = 2131886248;

        public static int didit_bank_accounts_selected_label = 2131886249;

        public static int didit_bank_accounts_title = 2131886250;

        public static int didit_bank_amounts_attempts = 2131886251;

        public static int didit_bank_amounts_description = 2131886252;

        public static int didit_bank_amounts_title = 2131886253;

        public static int didit_bank_attempt = 2131886254;

        public static int didit_bank_attempts_exhausted_description = 2131886255;

        public static int didit_bank_attempts_exhausted_title = 2131886256;

        public static int didit_bank_before_upload = 2131886257;

        public static int didit_bank_cancelled_description = 2131886258;

        public static int didit_bank_cancelled_title = 2131886259;

        public static int didit_bank_cancelled_typed_description = 2131886260;

        public static int didit_bank_cancelled_typed_title = 2131886261;

        public static int didit_bank_choose_another_account = 2131886262;

        public static int didit_bank_choose_another_bank = 2131886263;

        public static int didit_bank_choose_another_way = 2131886264;

        public static int didit_bank_close_description = 2131886265;

        public static int didit_bank_close_holder_label = 2131886266;

        public static int didit_bank_close_note = 2131886267;

        public static int didit_bank_close_title = 2131886268;

        public static int didit_bank_confirm_amounts = 2131886269;

        public static int didit_bank_confirm_holder = 2131886270;

        public static int didit_bank_consent_approve_label = 2131886271;

        public static int didit_bank_consent_bank_label = 2131886272;

        public static int didit_bank_consent_continue = 2131886273;

        public static int didit_bank_consent_credential_description = 2131886274;

        public static int didit_bank_consent_description = 2131886275;

        public static int didit_bank_consent_title = 2131886276;

        public static int didit_bank_consent_typed_description = 2131886277;

        public static int didit_bank_continue_without_bank = 2131886278;

        public static int didit_bank_continued_description = 2131886279;

        public static int didit_bank_continued_description_generic = 2131886280;

        public static int didit_bank_continued_title = 2131886281;

        public static int didit_bank_country_description = 2131886282;

        public static int didit_bank_country_search_placeholder = 2131886283;

        public static int didit_bank_country_title = 2131886284;

        public static int didit_bank_credential_note = 2131886285;

        public static int didit_bank_credential_note_generic = 2131886286;

        public static int didit_bank_credentials_challenge_description = 2131886287;

        public static int didit_bank_credentials_challenge_description_generic = 2131886288;

        public static int didit_bank_credentials_challenge_title = 2131886289;

        public static int didit_bank_credentials_description = 2131886290;

        public static int didit_bank_credentials_error_answer_rejected = 2131886291;

        public static int didit_bank_credentials_error_challenge_rejected = 2131886292;

        public static int didit_bank_credentials_error_rejected = 2131886293;

        public static int didit_bank_credentials_failed = 2131886294;

        public static int didit_bank_credentials_field_answer = 2131886295;

        public static int didit_bank_credentials_field_client = 2131886296;

        public static int didit_bank_credentials_field_otp = 2131886297;

        public static int didit_bank_credentials_field_password = 2131886298;

        public static int didit_bank_credentials_field_username = 2131886299;

        public static int didit_bank_credentials_hide_password = 2131886300;

        public static int didit_bank_credentials_note = 2131886301;

        public static int didit_bank_credentials_show_password = 2131886302;

        public static int didit_bank_credentials_submit = 2131886303;

        public static int didit_bank_credentials_title = 2131886304;

        public static int didit_bank_credentials_title_generic = 2131886305;

        public static int didit_bank_deposits_description = 2131886306;

        public static int didit_bank_deposits_guidance = 2131886307;

        public static int didit_bank_deposits_label = 2131886308;

        public static int didit_bank_deposits_pending = 2131886309;

        public static int didit_bank_deposits_title = 2131886310;

        public static int didit_bank_download_pdf = 2131886311;

        public static int didit_bank_error_description = 2131886312;

        public static int didit_bank_error_title = 2131886313;

        public static int didit_bank_first_amount = 2131886314;

        public static int didit_bank_holder_count = 2131886315;

        public static int didit_bank_include_pages = 2131886316;

        public static int didit_bank_incorrect_amounts = 2131886317;

        public static int didit_bank_intro_credential_description = 2131886318;

        public static int didit_bank_intro_description = 2131886319;

        public static int didit_bank_intro_share_label = 2131886320;

        public static int didit_bank_intro_skip = 2131886321;

        public static int didit_bank_intro_title = 2131886322;

        public static int didit_bank_intro_typed_note = 2131886323;

        public static int didit_bank_intro_typed_title = 2131886324;

        public static int didit_bank_intro_why_description = 2131886325;

        public static int didit_bank_intro_why_description_generic = 2131886326;

        public static int didit_bank_intro_why_label = 2131886327;

        public static int didit_bank_intro_why_title = 2131886328;

        public static int didit_bank_link_accounts_group = 2131886329;

        public static int didit_bank_link_accounts_group_generic = 2131886330;

        public static int didit_bank_link_accounts_load_error = 2131886331;

        public static int didit_bank_link_accounts_note = 2131886332;

        public static int didit_bank_link_accounts_note_once = 2131886333;

        public static int didit_bank_link_accounts_reduced = 2131886334;

        public static int didit_bank_link_accounts_share = 2131886335;

        public static int didit_bank_link_accounts_title = 2131886336;

        public static int didit_bank_link_accounts_type_card = 2131886337;

        public static int didit_bank_link_accounts_type_current = 2131886338;

        public static int didit_bank_link_accounts_type_investment = 2131886339;

        public static int didit_bank_link_accounts_type_loan = 2131886340;

        public static int didit_bank_link_accounts_type_other = 2131886341;

        public static int didit_bank_link_accounts_type_savings = 2131886342;

        public static int didit_bank_link_collecting_lede = 2131886343;

        public static int didit_bank_link_collecting_title = 2131886344;

        public static int didit_bank_link_common_the_company = 2131886345;

        public static int didit_bank_link_consent_agree = 2131886346;

        public static int didit_bank_link_consent_continue = 2131886347;

        public static int didit_bank_link_consent_decline = 2131886348;

        public static int didit_bank_link_consent_lede = 2131886349;

        public static int didit_bank_link_consent_title = 2131886350;

        public static int didit_bank_link_email_code_continue = 2131886351;

        public static int didit_bank_link_email_code_invalid = 2131886352;

        public static int didit_bank_link_email_code_label = 2131886353;

        public static int didit_bank_link_email_code_lede = 2131886354;

        public static int didit_bank_link_email_code_locked = 2131886355;

        public static int didit_bank_link_email_code_resend = 2131886356;

        public static int didit_bank_link_email_code_title = 2131886357;

        public static int didit_bank_link_email_continue = 2131886358;

        public static int didit_bank_link_email_hint = 2131886359;

        public static int didit_bank_link_email_invalid = 2131886360;

        public static int didit_bank_link_email_label = 2131886361;

        public static int didit_bank_link_email_lede = 2131886362;

        public static int didit_bank_link_email_title = 2131886363;

        public static int didit_bank_link_ended_bank_cancelled_lede = 2131886364;

        public static int didit_bank_link_ended_bank_cancelled_title = 2131886365;

        public static int didit_bank_link_ended_bank_down_lede = 2131886366;

        public static int didit_bank_link_ended_bank_down_title = 2131886367;

        public static int didit_bank_link_ended_bank_down_title_generic = 2131886368;

        public static int didit_bank_link_ended_cancelled_lede = 2131886369;

        public static int didit_bank_link_ended_cancelled_lede_no_app = 2131886370;

        public static int didit_bank_link_ended_cancelled_title = 2131886371;

        public static int didit_bank_link_ended_completed_lede = 2131886372;

        public static int didit_bank_link_ended_consent_declined_lede = 2131886373;

        public static int didit_bank_link_ended_consent_declined_title = 2131886374;

        public static int didit_bank_link_ended_corporate_lede = 2131886375;

        public static int didit_bank_link_ended_corporate_title = 2131886376;

        public static int didit_bank_link_ended_declined_lede = 2131886377;

        public static int didit_bank_link_ended_declined_title = 2131886378;

        public static int didit_bank_link_ended_failed_lede = 2131886379;

        public static int didit_bank_link_ended_failed_retry_lede = 2131886380;

        public static int didit_bank_link_ended_failed_title = 2131886381;

        public static int didit_bank_link_ended_link_used_lede = 2131886382;

        public static int didit_bank_link_ended_link_used_title = 2131886383;

        public static int didit_bank_link_ended_ongoing_unavailable_lede = 2131886384;

        public static int didit_bank_link_ended_ongoing_unavailable_title = 2131886385;

        public static int didit_bank_link_ended_read_limit_lede = 2131886386;

        public static int didit_bank_link_ended_read_limit_title = 2131886387;

        public static int didit_bank_link_ended_renew_expired_lede = 2131886388;

        public static int didit_bank_link_ended_renew_expired_lede_no_app = 2131886389;

        public static int didit_bank_link_ended_renew_expired_title = 2131886390;

        public static int didit_bank_link_ended_renew_mismatch_lede = 2131886391;

        public static int didit_bank_link_ended_renew_mismatch_lede_generic = 2131886392;

        public static int didit_bank_link_ended_renew_mismatch_title = 2131886393;

        public static int didit_bank_link_ended_renew_not_needed_lede = 2131886394;

        public static int didit_bank_link_ended_renew_not_needed_lede_generic = 2131886395;

        public static int didit_bank_link_ended_renew_not_needed_title = 2131886396;

        public static int didit_bank_link_entry_caption = 2131886397;

        public static int didit_bank_link_entry_lede = 2131886398;

        public static int didit_bank_link_entry_lede_once = 2131886399;

        public static int didit_bank_link_entry_legal = 2131886400;

        public static int didit_bank_link_entry_no_password = 2131886401;

        public static int didit_bank_link_entry_privacy_link = 2131886402;

        public static int didit_bank_link_entry_start = 2131886403;

        public static int didit_bank_link_entry_step_accounts = 2131886404;

        public static int didit_bank_link_entry_step_accounts_desc = 2131886405;

        public static int didit_bank_link_entry_step_bank = 2131886406;

        public static int didit_bank_link_entry_step_bank_desc = 2131886407;

        public static int didit_bank_link_entry_step_end = 2131886408;

        public static int didit_bank_link_entry_step_end_desc = 2131886409;

        public static int didit_bank_link_entry_step_once = 2131886410;

        public static int didit_bank_link_entry_step_once_desc = 2131886411;

        public static int didit_bank_link_entry_title = 2131886412;

        public static int didit_bank_link_entry_title_once = 2131886413;

        public static int didit_bank_link_error_generic = 2131886414;

        public static int didit_bank_link_error_network = 2131886415;

        public static int didit_bank_link_error_rate_limited = 2131886416;

        public static int didit_bank_link_finishing_lede = 2131886417;

        public static int didit_bank_link_finishing_title = 2131886418;

        public static int didit_bank_link_once_continue = 2131886419;

        public static int didit_bank_link_once_lede = 2131886420;

        public static int didit_bank_link_once_lede_generic = 2131886421;

        public static int didit_bank_link_once_p1 = 2131886422;

        public static int didit_bank_link_once_p1_desc = 2131886423;

        public static int didit_bank_link_once_p2 = 2131886424;

        public static int didit_bank_link_once_p2_desc = 2131886425;

        public static int didit_bank_link_once_p3 = 2131886426;

        public static int didit_bank_link_once_p3_desc = 2131886427;

        public static int didit_bank_link_once_title = 2131886428;

        public static int didit_bank_link_picker_change_country = 2131886429;

        public static int didit_bank_link_picker_country_choose = 2131886430;

        public static int didit_bank_link_picker_country_hint = 2131886431;

        public static int didit_bank_link_picker_end_of_list = 2131886432;

        public static int didit_bank_link_picker_loading_more = 2131886433;

        public static int didit_bank_link_picker_notice_cancelled = 2131886434;

        public static int didit_bank_link_picker_notice_cancelled_generic = 2131886435;

        public static int didit_bank_link_picker_notice_choose_another = 2131886436;

        public static int didit_bank_link_picker_notice_unavailable = 2131886437;

        public static int didit_bank_link_picker_notice_unavailable_generic = 2131886438;

        public static int didit_bank_link_picker_one_time_only = 2131886439;

        public static int didit_bank_link_picker_show_more = 2131886440;

        public static int didit_bank_link_picker_unavailable = 2131886441;

        public static int didit_bank_link_progress_accounts = 2131886442;

        public static int didit_bank_link_progress_confirm = 2131886443;

        public static int didit_bank_link_progress_consent = 2131886444;

        public static int didit_bank_link_progress_done = 2131886445;

        public static int didit_bank_link_progress_renew = 2131886446;

        public static int didit_bank_link_renew_confirm_lede = 2131886447;

        public static int didit_bank_link_renew_continue = 2131886448;

        public static int didit_bank_link_renew_continue_generic = 2131886449;

        public static int didit_bank_link_renew_entry_lede = 2131886450;

        public static int didit_bank_link_renew_entry_lede_generic = 2131886451;

        public static int didit_bank_link_renew_entry_title = 2131886452;

        public static int didit_bank_link_renew_keep = 2131886453;

        public static int didit_bank_link_renew_note_bank = 2131886454;

        public static int didit_bank_link_renew_note_bank_generic = 2131886455;

        public static int didit_bank_link_renew_note_confirm = 2131886456;

        public static int didit_bank_link_renew_reads = 2131886457;

        public static int didit_bank_link_renew_stop = 2131886458;

        public static int didit_bank_link_returning_check_again = 2131886459;

        public static int didit_bank_link_returning_stuck_lede = 2131886460;

        public static int didit_bank_link_returning_stuck_title = 2131886461;

        public static int didit_bank_link_reuse_keep = 2131886462;

        public static int didit_bank_link_reuse_keep_generic = 2131886463;

        public static int didit_bank_link_reuse_lede = 2131886464;

        public static int didit_bank_link_reuse_new_end = 2131886465;

        public static int didit_flow_blocked_mistake=0x7f12046e;

        public static int didit_flow_blocked_text=0x7f12046f;

        public static int didit_flow_counter=0x7f120470;

        public static int didit_flow_data_choices=0x7f120471;

        public static int didit_flow_data_choices_branded=0x7f120472;

        public static int didit_flow_data_choices_title=0x7f120473;

        public static int didit_flow_data_full_notice=0x7f120474;

        public static int didit_flow_data_item_address=0x7f120475;

        public static int didit_flow_data_item_answers=0x7f120476;

        public static int didit_flow_data_item_bank=0x7f120477;

        public static int didit_flow_data_item_company=0x7f120478;

        public static int didit_flow_data_item_documents=0x7f120479;

        public static int didit_flow_data_item_email=0x7f12047a;

        public static int didit_flow_data_item_id=0x7f12047b;

        public static int didit_flow_data_item_location=0x7f12047c;

        public static int didit_flow_data_item_phone=0x7f12047d;

        public static int didit_flow_data_item_selfie=0x7f12047e;

        public static int didit_flow_data_item_signature=0x7f12047f;

        public static int didit_flow_data_list_pair=0x7f120480;

        public static int didit_flow_data_list_separator=0x7f120481;

        public static int didit_flow_data_long=0x7f120482;

        public static int didit_flow_data_long_title=0x7f120483;

        public static int didit_flow_data_title=0x7f120484;

        public static int didit_flow_data_training=0x7f120485;

        public static int didit_flow_data_training_title=0x7f120486;

        public static int didit_flow_data_uses=0x7f120487;

        public static int didit_flow_data_uses_title=0x7f120488;

        public static int didit_flow_data_who=0x7f120489;

        public static int didit_flow_data_who_branded=0x7f12048a;

        public static int didit_flow_data_who_title=0x7f12048b;

        public static int didit_flow_error_load_text=0x7f12048c;

        public static int didit_flow_error_load_title=0x7f12048d;

        public static int didit_flow_error_ours_text=0x7f12048e;

        public static int didit_flow_error_ours_title=0x7f12048f;

        public static int didit_flow_exit=0x7f120490;

        public static int didit_flow_got_it=0x7f120491;

        public static int didit_flow_language_search=0x7f120492;

        public static int didit_flow_language_title=0x7f120493;

        public static int didit_flow_legal_accept=0x7f120494;

        public static int didit_flow_legal_face=0x7f120495;

        public static int didit_flow_legal_privacy=0x7f120496;

        public static int didit_flow_legal_terms=0x7f120497;

        public static int didit_flow_legal_video=0x7f120498;

        public static int didit_flow_offline_toast_text=0x7f120499;

        public static int didit_flow_offline_toast_title=0x7f12049a;

        public static int didit_flow_privacy_link=0x7f12049b;

        public static int didit_flow_privacy_link_branded=0x7f12049c;

        public static int didit_flow_privacy_note=0x7f12049d;

        public static int didit_flow_processing_received=0x7f12049e;

        public static int didit_flow_processing_text=0x7f12049f;

        public static int didit_flow_processing_title=0x7f1204a0;

        public static int didit_flow_progress=0x7f1204a1;

        public static int didit_flow_progress_numbers=0x7f1204a2;

        public static int didit_flow_redo_button_one=0x7f1204a3;

        public static int didit_flow_redo_button_other=0x7f1204a4;

        public static int didit_flow_redo_kept=0x7f1204a5;

        public static int didit_flow_redo_reason=0x7f1204a6;

        public static int didit_flow_redo_text_one=0x7f1204a7;

        public static int didit_flow_redo_text_other=0x7f1204a8;

        public static int didit_flow_redo_title_one=0x7f1204a9;

        public static int didit_flow_redo_title_other=0x7f1204aa;

        public static int didit_flow_reference=0x7f1204ab;

        public static int didit_flow_reference_copy=0x7f1204ac;

        public static int didit_flow_repeat_added=0x7f1204ad;

        public static int didit_flow_repeat_address_text=0x7f1204ae;

        public static int didit_flow_repeat_address_title=0x7f1204af;

        public static int didit_flow_repeat_bank_text=0x7f1204b0;

        public static int didit_flow_repeat_bank_title=0x7f1204b1;

        public static int didit_flow_repeat_choose_id_title=0x7f1204b2;

        public static int didit_flow_repeat_company_text=0x7f1204b3;

        public static int didit_flow_repeat_company_title=0x7f1204b4;

        public static int didit_flow_repeat_documents_text=0x7f1204b5;

        public static int didit_flow_repeat_documents_title=0x7f1204b6;

        public static int didit_flow_repeat_email_text=0x7f1204b7;

        public static int didit_flow_repeat_email_title=0x7f1204b8;

        public static int didit_flow_repeat_form_text=0x7f1204b9;

        public static int didit_flow_repeat_form_title=0x7f1204ba;

        public static int didit_flow_repeat_form_title_generic=0x7f1204bb;

        public static int didit_flow_repeat_id_text=0x7f1204bc;

        public static int didit_flow_repeat_id_title=0x7f1204bd;

        public static int didit_flow_repeat_id_video_label=0x7f1204be;

        public static int didit_flow_repeat_location_text=0x7f1204bf;

        public static int didit_flow_repeat_location_title=0x7f1204c0;

        public static int didit_flow_repeat_other_text=0x7f1204c1;

        public static int didit_flow_repeat_phone_text=0x7f1204c2;

        public static int didit_flow_repeat_phone_title=0x7f1204c3;

        public static int didit_flow_repeat_selfie_text=0x7f1204c4;

        public static int didit_flow_repeat_selfie_title=0x7f1204c5;

        public static int didit_flow_repeat_signature_text=0x7f1204c6;

        public static int didit_flow_repeat_signature_title=0x7f1204c7;

        public static int didit_flow_result_approved_text=0x7f1204c8;

        public static int didit_flow_result_approved_title=0x7f1204c9;

        public static int didit_flow_result_back=0x7f1204ca;

        public static int didit_flow_result_declined_text=0x7f1204cb;

        public static int didit_flow_result_declined_text_no_reference=0x7f1204cc;

        public static int didit_flow_result_declined_title=0x7f1204cd;

        public static int didit_flow_result_expired_text=0x7f1204ce;

        public static int didit_flow_result_expired_title=0x7f1204cf;

        public static int didit_flow_result_id_expired_text=0x7f1204d0;

        public static int didit_flow_result_review_text=0x7f1204d1;

        public static int didit_flow_result_review_text_no_reference=0x7f1204d2;

        public static int didit_flow_result_review_title=0x7f1204d3;

        public static int didit_flow_result_submitted_text=0x7f1204d4;

        public static int didit_flow_result_submitted_title=0x7f1204d5;

        public static int didit_flow_row_address_text=0x7f1204d6;

        public static int didit_flow_row_address_title=0x7f1204d7;

        public static int didit_flow_row_another_id_title=0x7f1204d8;

        public static int didit_flow_row_bank_text=0x7f1204d9;

        public static int didit_flow_row_bank_title=0x7f1204da;

        public static int didit_flow_row_company_documents_text=0x7f1204db;

        public static int didit_flow_row_company_documents_title=0x7f1204dc;

        public static int didit_flow_row_company_text=0x7f1204dd;

        public static int didit_flow_row_company_title=0x7f1204de;

        public static int didit_flow_row_done=0x7f1204df;

        public static int didit_flow_row_email_text=0x7f1204e0;

        public static int didit_flow_row_email_title=0x7f1204e1;

        public static int didit_flow_row_id_text=0x7f1204e2;

        public static int didit_flow_row_id_title=0x7f1204e3;

        public static int didit_flow_row_key_people_text=0x7f1204e4;

        public static int didit_flow_row_key_people_title=0x7f1204e5;

        public static int didit_flow_row_next=0x7f1204e6;

        public static int didit_flow_row_phone_text=0x7f1204e7;

        public static int didit_flow_row_phone_title=0x7f1204e8;

        public static int didit_flow_row_questions_text=0x7f1204e9;

        public static int didit_flow_row_questions_title=0x7f1204ea;

        public static int didit_flow_row_selfie_only_text=0x7f1204eb;

        public static int didit_flow_row_selfie_only_title=0x7f1204ec;

        public static int didit_flow_row_selfie_text=0x7f1204ed;

        public static int didit_flow_row_selfie_title=0x7f1204ee;

        public static int didit_flow_scroll_more=0x7f1204ef;

        public static int didit_flow_start=0x7f1204f0;

        public static int didit_flow_start_failed_text=0x7f1204f1;

        public static int didit_flow_start_failed_title=0x7f1204f2;

        public static int didit_flow_starting_text=0x7f1204f3;

        public static int didit_flow_starting_title=0x7f1204f4;

        public static int didit_flow_step_address=0x7f1204f5;

        public static int didit_flow_step_age=0x7f1204f6;

        public static int didit_flow_step_bank=0x7f1204f7;

        public static int didit_flow_step_chip=0x7f1204f8;

        public static int didit_flow_step_company=0x7f1204f9;

        public static int didit_flow_step_company_documents=0x7f1204fa;

        public static int didit_flow_step_document=0x7f1204fb;

        public static int didit_flow_step_documents=0x7f1204fc;

        public static int didit_flow_step_email=0x7f1204fd;

        public static int didit_flow_step_form=0x7f1204fe;

        public static int didit_flow_step_id=0x7f1204ff;

        public static int didit_flow_step_key_people=0x7f120500;

        public static int didit_flow_step_location=0x7f120501;

        public static int didit_flow_step_phone=0x7f120502;

        public static int didit_flow_step_selfie=0x7f120503;

        public static int didit_flow_step_signature=0x7f120504;

        public static int didit_flow_step_signature_node=0x7f120505;

        public static int didit_flow_unavailable_text=0x7f120506;

        public static int didit_flow_unavailable_title=0x7f120507;

        public static int didit_flow_unsupported_text=0x7f120508;

        public static int didit_flow_unsupported_title=0x7f120509;

        public static int didit_flow_welcome_bring_company=0x7f12050a;

        public static int didit_flow_welcome_bring_id=0x7f12050b;

        public static int didit_flow_welcome_by=0x7f12050c;

        public static int didit_flow_welcome_selfie_only=0x7f12050d;

        public static int didit_flow_welcome_title_brand=0x7f12050e;

        public static int didit_flow_welcome_title_selfie=0x7f12050f;

        public static int didit_general_camera_zoom=0x7f120510;

        public static int didit_id_methods_entry_documents_label_alt=0x7f120511;

        public static int didit_id_methods_entry_lookup_label_alt=0x7f120512;

        public static int didit_id_methods_entry_wallets_label=0x7f120513;

        public static int didit_id_methods_error_checksum=0x7f120514;

        public static int didit_id_methods_error_digits_only=0x7f120515;

        public static int didit_id_methods_error_exact_length=0x7f120516;

        public static int didit_id_methods_error_exact_length_digits=0x7f120517;

        public static int didit_id_methods_error_invalid_format=0x7f120518;

        public static int didit_id_methods_error_invalid_option=0x7f120519;

        public static int didit_id_methods_error_max_length=0x7f12051a;

        public static int didit_id_methods_error_min_length=0x7f12051b;

        public static int didit_id_methods_error_required=0x7f12051c;

        public static int didit_id_methods_field_arg_document_number=0x7f12051d;

        public static int didit_id_methods_field_arg_gender=0x7f12051e;

        public static int didit_id_methods_field_date_of_birth=0x7f12051f;

        public static int didit_id_methods_field_driving_licence_number=0x7f120520;

        public static int didit_id_methods_field_first_name=0x7f120521;

        public static int didit_id_methods_field_full_name=0x7f120522;

        public static int didit_id_methods_field_identifier=0x7f120523;

        public static int didit_id_methods_field_identifier_type=0x7f120524;

        public static int didit_id_methods_field_last_name=0x7f120525;

        public static int didit_id_methods_field_national_id=0x7f120526;

        public static int didit_id_methods_field_pan=0x7f120527;

        public static int didit_id_methods_field_ssn=0x7f120528;

        public static int didit_id_methods_field_ssn_last4=0x7f120529;

        public static int didit_id_methods_field_tax_number=0x7f12052a;

        public static int didit_id_methods_field_voter_id=0x7f12052b;

        public static int didit_id_methods_hint_address=0x7f12052c;

        public static int didit_id_methods_hint_arg_document_number=0x7f12052d;

        public static int didit_id_methods_hint_exact_length=0x7f12052e;

        public static int didit_id_methods_hint_exact_length_digits=0x7f12052f;

        public static int didit_id_methods_hint_max_length=0x7f120530;

        public static int didit_id_methods_hint_min_length=0x7f120531;

        public static int didit_id_methods_hint_range=0x7f120532;

        public static int didit_id_methods_hint_range_digits=0x7f120533;

        public static int didit_id_methods_lookup_consent=0x7f120534;

        public static int didit_id_methods_no_match_retry=0x7f120535;

        public static int didit_id_methods_option_gender_x=0x7f120536;

        public static int didit_id_methods_selfie_back=0x7f120537;

        public static int didit_id_methods_selfie_capture=0x7f120538;

        public static int didit_id_methods_selfie_description=0x7f120539;

        public static int didit_id_methods_selfie_error_description=0x7f12053a;

        public static int didit_id_methods_selfie_error_title=0x7f12053b;

        public static int didit_id_methods_selfie_retake=0x7f12053c;

        public static int didit_id_methods_selfie_starting=0x7f12053d;

        public static int didit_id_methods_selfie_title=0x7f12053e;

        public static int didit_id_methods_selfie_try_again=0x7f12053f;

        public static int didit_id_methods_selfie_use=0x7f120540;

        public static int didit_id_methods_use_another_method=0x7f120541;

        public static int didit_id_methods_wallet_coming_soon=0x7f120542;

        public static int didit_id_methods_wallet_open=0x7f120543;

        public static int didit_id_methods_wallet_picker_title=0x7f120544;

        public static int didit_id_methods_wallet_retry=0x7f120545;

        public static int didit_idm_bank_failed_body=0x7f120546;

        public static int didit_idm_bank_failed_title=0x7f120547;

        public static int didit_idm_bank_none_body=0x7f120548;

        public static int didit_idm_bank_none_title=0x7f120549;

        public static int didit_idm_cancelling=0x7f12054a;

        public static int didit_idm_check_try_again=0x7f12054b;

        public static int didit_idm_cid_available_on=0x7f12054c;

        public static int didit_idm_cid_available_on_banks=0x7f12054d;

        public static int didit_idm_cid_beneficiary_name_generic=0x7f12054e;

        public static int didit_idm_cid_body=0x7f12054f;

        public static int didit_idm_cid_cancelled_title=0x7f120550;

        public static int didit_idm_cid_checking_body=0x7f120551;

        public static int didit_idm_cid_checking_title=0x7f120552;

        public static int didit_idm_cid_choose_another_bank=0x7f120553;

        public static int didit_idm_cid_consent_inferred=0x7f120554;

        public static int didit_idm_cid_consent_inferred_sign_up=0x7f120555;

        public static int didit_idm_cid_detail_address=0x7f120556;

        public static int didit_idm_cid_detail_bank=0x7f120557;

        public static int didit_idm_cid_detail_birth=0x7f120558;

        public static int didit_idm_cid_detail_email=0x7f120559;

        public static int didit_idm_cid_detail_name=0x7f12055a;

        public static int didit_idm_cid_detail_phone=0x7f12055b;

        public static int didit_idm_cid_expired_body=0x7f12055c;

        public static int didit_idm_cid_expired_title=0x7f12055d;

        public static int didit_idm_cid_failed_body=0x7f12055e;

        public static int didit_idm_cid_failed_title=0x7f12055f;

        public static int didit_idm_cid_intro_bank_details=0x7f120560;

        public static int didit_idm_cid_intro_sign_up=0x7f120561;

        public static int didit_idm_cid_intro_verify_account=0x7f120562;

        public static int didit_idm_cid_no_banking_info=0x7f120563;

        public static int didit_idm_cid_opening_body=0x7f120564;

        public static int didit_idm_cid_opening_title=0x7f120565;

        public static int didit_idm_cid_purpose_value=0x7f120566;

        public static int didit_idm_cid_purpose_value_generic=0x7f120567;

        public static int didit_idm_cid_row_detail=0x7f120568;

        public static int didit_idm_cid_sign_up=0x7f120569;

        public static int didit_idm_cid_step_approve=0x7f12056a;

        public static int didit_idm_cid_step_choose=0x7f12056b;

        public static int didit_idm_cid_step_return=0x7f12056c;

        public static int didit_idm_cid_unavailable_body=0x7f12056d;

        public static int didit_idm_cid_unavailable_title=0x7f12056e;

        public static int didit_idm_cid_verified_badge=0x7f12056f;

        public static int didit_idm_cid_verified_body=0x7f120570;

        public static int didit_idm_cid_verified_shared_with=0x7f120571;

        public static int didit_idm_cid_verified_shared_with_generic=0x7f120572;

        public static int didit_idm_cid_verified_title=0x7f120573;

        public static int didit_idm_cid_verify=0x7f120574;

        public static int didit_idm_codes_dont_match=0x7f120575;

        public static int didit_idm_compare_body=0x7f120576;

        public static int didit_idm_compare_title=0x7f120577;

        public static int didit_idm_compare_waiting=0x7f120578;

        public static int didit_idm_dc_failed_body=0x7f120579;

        public static int didit_idm_dc_failed_title=0x7f12057a;

        public static int didit_idm_dc_launch_body=0x7f12057b;

        public static int didit_idm_dc_no_way_body=0x7f12057c;

        public static int didit_idm_dc_note=0x7f12057d;

        public static int didit_idm_dc_note_generic=0x7f12057e;

        public static int didit_idm_dc_retry=0x7f12057f;

        public static int didit_idm_dc_row_detail=0x7f120580;

        public static int didit_idm_dc_title=0x7f120581;

        public static int didit_idm_direct_error=0x7f120582;

        public static int didit_idm_entry_body=0x7f120583;

        public static int didit_idm_entry_title=0x7f120584;

        public static int didit_idm_launch_body=0x7f120585;

        public static int didit_idm_launch_note=0x7f120586;

        public static int didit_idm_launch_note_generic=0x7f120587;

        public static int didit_idm_launch_title=0x7f120588;

        public static int didit_idm_lookup_body=0x7f120589;

        public static int didit_idm_lookup_body_selfie=0x7f12058a;

        public static int didit_idm_lookup_detail=0x7f12058b;

        public static int didit_idm_lookup_row=0x7f12058c;

        public static int didit_idm_lookup_sent_encrypted=0x7f12058d;

        public static int didit_idm_lookup_title=0x7f12058e;

        public static int didit_idm_no_match_body=0x7f12058f;

        public static int didit_idm_no_match_title=0x7f120590;

        public static int didit_idm_no_photos=0x7f120591;

        public static int didit_idm_no_tries_body=0x7f120592;

        public static int didit_idm_no_tries_title=0x7f120593;

        public static int didit_idm_no_way_body_generic=0x7f120594;

        public static int didit_idm_no_way_body_other=0x7f120595;

        public static int didit_idm_no_way_body_wallet=0x7f120596;

        public static int didit_idm_no_way_title=0x7f120597;

        public static int didit_idm_not_available_yet=0x7f120598;

        public static int didit_idm_open_again=0x7f120599;

        public static int didit_idm_personal_code=0x7f12059a;

        public static int didit_idm_register_down_body=0x7f12059b;

        public static int didit_idm_register_down_body_retry=0x7f12059c;

        public static int didit_idm_register_down_title=0x7f12059d;

        public static int didit_idm_retry_or_other_body=0x7f12059e;

        public static int didit_idm_scan_document_instead=0x7f12059f;

        public static int didit_idm_scan_id_instead=0x7f1205a0;

        public static int didit_idm_selfie_next_body=0x7f1205a1;

        public static int didit_idm_selfie_next_title=0x7f1205a2;

        public static int didit_idm_sid_body=0x7f1205a3;

        public static int didit_idm_sid_cancelled_title=0x7f1205a4;

        public static int didit_idm_sid_check_code=0x7f1205a5;

        public static int didit_idm_sid_code_error=0x7f1205a6;

        public static int didit_idm_sid_code_hint=0x7f1205a7;

        public static int didit_idm_sid_code_label=0x7f1205a8;

        public static int didit_idm_sid_confirmed_body=0x7f1205a9;

        public static int didit_idm_sid_confirmed_title=0x7f1205aa;

        public static int didit_idm_sid_expired_body=0x7f1205ab;

        public static int didit_idm_sid_expired_title=0x7f1205ac;

        public static int didit_idm_sid_nearby=0x7f1205ad;

        public static int didit_idm_sid_not_started_body=0x7f1205ae;

        public static int didit_idm_sid_not_started_title=0x7f1205af;

        public static int didit_idm_sid_not_verified_body=0x7f1205b0;

        public static int didit_idm_sid_not_verified_title=0x7f1205b1;

        public static int didit_idm_sid_pick_title=0x7f1205b2;

        public static int didit_idm_sid_send=0x7f1205b3;

        public static int didit_idm_sid_send_new=0x7f1205b4;

        public static int didit_idm_sid_step_open=0x7f1205b5;

        public static int didit_idm_sid_step_open_detail=0x7f1205b6;

        public static int didit_idm_sid_step_pick=0x7f1205b7;

        public static int didit_idm_sid_step_pick_detail=0x7f1205b8;

        public static int didit_idm_sid_step_pin=0x7f1205b9;

        public static int didit_idm_sid_step_pin_detail=0x7f1205ba;

        public static int didit_idm_sid_title=0x7f1205bb;

        public static int didit_idm_take_selfie=0x7f1205bc;

        public static int didit_idm_uae_pass_business_fallback=0x7f1205bd;

        public static int didit_idm_uae_pass_checking_title=0x7f1205be;

        public static int didit_idm_uae_pass_confirmed_body=0x7f1205bf;

        public static int didit_idm_uae_pass_confirmed_title=0x7f1205c0;

        public static int didit_idm_uae_pass_error_cancelled=0x7f1205c1;

        public static int didit_idm_uae_pass_error_failed=0x7f1205c2;

        public static int didit_idm_uae_pass_error_unverified=0x7f1205c3;

        public static int didit_idm_uae_pass_not_opened=0x7f1205c4;

        public static int didit_idm_uae_pass_open_again=0x7f1205c5;

        public static int didit_idm_uae_pass_opening_body=0x7f1205c6;

        public static int didit_idm_uae_pass_opening_note=0x7f1205c7;

        public static int didit_idm_uae_pass_opening_title=0x7f1205c8;

        public static int didit_idm_uae_pass_sign_in=0x7f1205c9;

        public static int didit_idm_uae_pass_slogan=0x7f1205ca;

        public static int didit_idm_uae_pass_what_is=0x7f1205cb;

        public static int didit_idm_waiting_body=0x7f1205cc;

        public static int didit_idm_waiting_body_credential=0x7f1205cd;

        public static int didit_idm_waiting_not_opened=0x7f1205ce;

        public static int didit_idm_waiting_title=0x7f1205cf;

        public static int didit_idm_wallet_failed_body=0x7f1205d0;

        public static int didit_idm_wallet_failed_body_open=0x7f1205d1;

        public static int didit_idm_wallet_failed_title=0x7f1205d2;

        public static int didit_instruction_blurry=0x7f1205d3;

        public static int didit_instruction_captured=0x7f1205d4;

        public static int didit_instruction_glare=0x7f1205d5;

        public static int didit_instruction_hold_still=0x7f1205d6;

        public static int didit_instruction_move_away=0x7f1205d7;

        public static int didit_instruction_move_closer=0x7f1205d8;

        public static int didit_instruction_move_down=0x7f1205d9;

        public static int didit_instruction_move_left=0x7f1205da;

        public static int didit_instruction_move_right=0x7f1205db;

        public static int didit_instruction_move_up=0x7f1205dc;

        public static int didit_instruction_place_document=0x7f1205dd;

        public static int didit_instruction_place_document_back=0x7f1205de;

        public static int didit_signature_review_consent = 2131889166;

        public static int didit_signature_review_decline = 2131889167;

        public static int didit_signature_review_description = 2131889168;

        public static int didit_signature_review_description_agree = 2131889169;

        public static int didit_signature_review_description_no_fields = 2131889170;

        public static int didit_signature_review_description_no_read_rule = 2131889171;

        public static int didit_signature_review_failed = 2131889172;

        public static int didit_signature_review_loading = 2131889173;

        public static int didit_signature_review_page = 2131889174;

        public static int didit_signature_review_page_field = 2131889175;

        public static int didit_signature_review_retry = 2131889176;

        public static int didit_signature_review_sign = 2131889177;

        public static int didit_signature_review_viewer = 2131889178;

        public static int didit_signature_signature = 2131889179;

        public static int didit_signature_signed_certificate_advanced = 2131889180;

        public static int didit_signature_signed_certificate_qualified = 2131889181;

        public static int didit_signature_signed_description_advanced = 2131889182;

        public static int didit_signature_signed_description_qualified = 2131889183;

        public static int didit_signature_signed_description_sandbox = 2131889184;

        public static int didit_signature_signed_description_simple = 2131889185;

        public static int didit_signature_signed_email_note = 2131889186;

        public static int didit_signature_signed_label = 2131889187;

        public static int didit_signature_signed_title = 2131889188;

        public static int didit_signature_signed_today = 2131889189;

        public static int didit_signature_signing_description_advanced = 2131889190;

        public static int didit_signature_signing_description_qualified = 2131889191;

        public static int didit_signature_signing_description_simple = 2131889192;

        public static int didit_signature_signing_title = 2131889193;

        public static int didit_signature_summary_agreed = 2131889194;

        public static int didit_signature_summary_consent_advanced = 2131889195;

        public static int didit_signature_summary_consent_qualified = 2131889196;

        public static int didit_signature_summary_consent_simple = 2131889197;

        public static int didit_signature_summary_cta = 2131889198;

        public static int didit_signature_summary_cta_simple = 2131889199;

        public static int didit_signature_summary_done = 2131889200;

        public static int didit_signature_summary_issue_offline = 2131889201;

        public static int didit_signature_summary_issue_unavailable = 2131889202;

        public static int didit_signature_summary_marks = 2131889203;

        public static int didit_signature_summary_marks_initials = 2131889204;

        public static int didit_signature_summary_marks_signature = 2131889205;

        public static int didit_signature_summary_name_error = 2131889206;

        public static int didit_signature_summary_name_label = 2131889207;

        public static int didit_signature_summary_name_placeholder = 2131889208;

        public static int didit_signature_summary_note_simple = 2131889209;

        public static int didit_signature_summary_note_simple_verified = 2131889210;

        public static int didit_signature_summary_read_agreed = 2131889211;

        public static int didit_signature_summary_title = 2131889212;

        public static int didit_signature_too_large_description = 2131889213;

        public static int didit_signature_too_large_description_generic = 2131889214;

        public static int didit_signature_too_large_title = 2131889215;

        public static int didit_start_continue = 2131889216;

        public static int didit_start_legal_face_recognition = 2131889217;

        public static int didit_start_legal_intro = 2131889218;

        public static int didit_start_legal_outro = 2131889219;

        public static int didit_start_legal_session_video = 2131889220;

        public static int didit_start_subtitle = 2131889221;

        public static int didit_start_title = 2131889222;

        public static int didit_start_title_kyb = 2131889223;

        public static int didit_upload_error_bad_request = 2131889224;

        public static int didit_upload_error_connection_failed = 2131889225;

        public static int didit_upload_error_file_too_large = 2131889226;

        public static int didit_upload_error_file_too_large_with_size = 2131889227;

        public static int didit_upload_error_image_too_small = 2131889228;

        public static int didit_upload_error_invalid_file_type = 2131889229;

        public static int didit_upload_error_invalid_response = 2131889230;

        public static int didit_upload_error_no_session = 2131889231;

        public static int didit_upload_error_processing_image = 2131889232;

        public static int didit_upload_error_processing_timeout = 2131889233;

        public static int didit_upload_error_server = 2131889234;

        public static int didit_upload_error_unauthorized = 2131889235;

        public static int didit_upload_error_unknown = 2131889236;

        public static int didit_upload_error_validation_failed = 2131889237;

        public static int didit_upload_processing = 2131889238;

        public static int didit_upload_uploading = 2131889239;

        public static int didit_upload_wrong_side_detected = 2131889240;

        public static int didit_verification_error_session_expired = 2131889241;

        public static int didit_verification_error_title = 2131889242;

        public static int didit_verification_ok = 2131889243;

        public static int didit_vf_change = 2131889244;

        public static int didit_vf_check_file = 2131889245;

        public static int didit_vf_checking_document = 2131889246;

        public static int didit_vf_choose_another_file = 2131889247;

        public static int didit_vf_choose_file = 2131889248;

        public static int didit_vf_document_received = 2131889249;

        public static int didit_vf_formats_hint = 2131889250;

        public static int didit_vf_hide_value = 2131889251;

        public static int didit_vf_keep_open = 2131889252;

        public static int didit_vf_load_failed_desc = 2131889253;

        public static int didit_vf_load_failed_title = 2131889254;

        public static int didit_vf_or = 2131889255;

        public static int didit_vf_photo_name = 2131889256;

        public static int didit_vf_send = 2131889257;

        public static int didit_vf_show_value = 2131889258;

        public static int didit_vf_take_photo = 2131889259;

        public static int didit_vf_try_again = 2131889260;

        public static int didit_vf_upload_file = 2131889261;

        public static int didit_vf_upload_not_finished_desc = 2131889262;

        public static int didit_vf_upload_not_finished_title = 2131889263;

        public static int didit_wallet_ownership_already_description_generic = 2131889264;

        public static int didit_wallet_ownership_already_description_message_signing = 2131889265;

        public static int didit_wallet_ownership_already_description_satoshi_test = 2131889266;

        public static int didit_wallet_ownership_already_description_screenshot = 2131889267;

        public static int didit_wallet_ownership_already_description_self_declaration = 2131889268;

        public static int didit_wallet_ownership_already_title = 2131889269;

        public static int didit_wallet_ownership_app_fallback = 2131889270;

        public static int didit_wallet_ownership_back = 2131889271;

        public static int didit_wallet_ownership_back_to_app = 2131889272;

        public static int didit_wallet_ownership_close_note = 2131889273;

        public static int didit_wallet_ownership_connect_button = 2131889274;

        public static int didit_wallet_ownership_connect_description = 2131889275;

        public static int didit_wallet_ownership_connect_safe_note = 2131889276;

        public static int didit_wallet_ownership_connect_title = 2131889277;

        public static int didit_wallet_ownership_consent_collect = 2131889278;

        public static int didit_wallet_ownership_consent_collect_title = 2131889279;

        public static int didit_wallet_ownership_consent_description = 2131889280;

        public static int didit_wallet_ownership_consent_title = 2131889281;

        public static int didit_wallet_ownership_consent_warning = 2131889282;

        public static int didit_wallet_ownership_consent_warning_title = 2131889283;

        public static int didit_wallet_ownership_consent_who = 2131889284;

        public static int didit_wallet_ownership_consent_who_title = 2131889285;

        public static int didit_wallet_ownership_consent_why = 2131889286;

        public static int didit_wallet_ownership_consent_why_title = 2131889287;

        public static int didit_wallet_ownership_continue = 2131889288;

        public static int didit_wallet_ownership_declare_agree_meta = 2131889289;

        public static int didit_wallet_ownership_declare_agree_meta_named = 2131889290;

        public static int didit_wallet_ownership_declare_agree_title = 2131889291;

        public static int didit_wallet_ownership_declare_description = 2131889292;

        public static int didit_wallet_ownership_declare_holder = 2131889293;

        public static int didit_wallet_ownership_declare_save = 2131889294;

        public static int didit_wallet_ownership_declare_saving_description = 2131889295;

        public static int didit_wallet_ownership_declare_saving_title = 2131889296;

        public static int didit_wallet_ownership_declare_title = 2131889297;

        public static int didit_wallet_ownership_declare_wallet = 2131889298;

        public static int didit_wallet_ownership_declared_description = 2131889299;

        public static int didit_wallet_ownership_declared_title = 2131889300;

        public static int didit_wallet_ownership_deposit_address = 2131889301;

        public static int didit_wallet_ownership_deposit_amount = 2131889302;

        public static int didit_wallet_ownership_deposit_checking_description = 2131889303;

        public static int didit_wallet_ownership_deposit_checking_title = 2131889304;

        public static int didit_wallet_ownership_deposit_code_label = 2131889305;

        public static int didit_wallet_ownership_deposit_copy_address = 2131889306;

        public static int didit_wallet_ownership_deposit_copy_amount = 2131889307;

        public static int didit_wallet_ownership_deposit_copy_txid = 2131889308;

        public static int didit_wallet_ownership_deposit_description = 2131889309;

        public static int didit_wallet_ownership_deposit_expired_description = 2131889310;

        public static int didit_wallet_ownership_deposit_expired_note = 2131889311;

        public static int didit_wallet_ownership_deposit_expired_title = 2131889312;

        public static int didit_wallet_ownership_deposit_hint_empty_hex = 2131889313;

        public static int didit_wallet_ownership_deposit_hint_empty_hex0x = 2131889314;

        public static int didit_wallet_ownership_deposit_hint_empty_other = 2131889315;

        public static int didit_wallet_ownership_deposit_hint_invalid_hex = 2131889316;

        public static int didit_wallet_ownership_deposit_hint_invalid_hex0x = 2131889317;

        public static int didit_wallet_ownership_deposit_hint_invalid_other = 2131889318;

        public static int didit_wallet_ownership_deposit_hint_lookup = 2131889319;

        public static int didit_wallet_ownership_deposit_hint_ok = 2131889320;

        public static int didit_wallet_ownership_deposit_paste = 2131889321;

        public static int didit_wallet_ownership_deposit_start_again = 2131889322;

        public static int didit_wallet_ownership_deposit_timer_late = 2131889323;

        public static int didit_wallet_ownership_deposit_timer_note = 2131889324;

        public static int didit_wallet_ownership_deposit_title = 2131889325;

        public static int didit_wallet_ownership_deposit_txid = 2131889326;

        public static int didit_wallet_ownership_deposit_waiting_description = 2131889327;

        public static int didit_wallet_ownership_deposit_waiting_note = 2131889328;

        public static int didit_wallet_ownership_deposit_waiting_title = 2131889329;

        public static int didit_wallet_ownership_error_description = 2131889330;

        public static int didit_wallet_ownership_link_expired_description = 2131889331;

        public static int didit_wallet_ownership_link_expired_title = 2131889332;

        public static int didit_wallet_ownership_load_error_description = 2131889333;

        public static int didit_wallet_ownership_load_error_title = 2131889334;

        public static int didit_wallet_ownership_loading_description = 2131889335;

        public static int didit_wallet_ownership_loading_title = 2131889336;

        public static int didit_wallet_ownership_methods_message_signing_description = 2131889337;

        public static int didit_wallet_ownership_methods_message_signing_name = 2131889338;

        public static int didit_wallet_ownership_methods_message_signing_strength = 2131889339;

        public static int didit_wallet_ownership_methods_satoshi_test_description = 2131889340;

        public static int didit_wallet_ownership_methods_satoshi_test_description_none = 2131889341;

        public static int didit_wallet_ownership_methods_satoshi_test_name = 2131889342;

        public static int didit_wallet_ownership_methods_satoshi_test_strength = 2131889343;

        public static int didit_wallet_ownership_methods_screenshot_description = 2131889344;

        public static int didit_wallet_ownership_methods_screenshot_name = 2131889345;

        public static int didit_wallet_ownership_methods_screenshot_strength = 2131889346;

        public static int didit_wallet_ownership_methods_self_declaration_description = 2131889347;

        public static int didit_wallet_ownership_methods_self_declaration_name = 2131889348;

        public static int didit_wallet_ownership_methods_self_declaration_strength = 2131889349;

        public static int didit_wallet_ownership_no_attempts = 2131889350;

        public static int didit_wallet_ownership_pick_description = 2131889351;

        public static int didit_wallet_ownership_pick_description_single = 2131889352;

        public static int didit_wallet_ownership_pick_no_methods = 2131889353;

        public static int didit_wallet_ownership_pick_title = 2131889354;

        public static int didit_wallet_ownership_privacy_description = 2131889355;

        public static int didit_wallet_ownership_privacy_receives = 2131889356;

        public static int didit_wallet_ownership_privacy_receives_title = 2131889357;

        public static int didit_wallet_ownership_privacy_responsible = 2131889358;

        public static int didit_wallet_ownership_privacy_responsible_title = 2131889359;

        public static int didit_wallet_ownership_privacy_title = 2131889360;

        public static int didit_wallet_ownership_privacy_understand = 2131889361;

        public static int didit_wallet_ownership_privacy_used = 2131889362;

        public static int didit_wallet_ownership_privacy_used_title = 2131889363;

        public static int didit_wallet_ownership_privacy_why = 2131889364;

        public static int didit_wallet_ownership_privacy_why_title = 2131889365;

        public static int didit_wallet_ownership_progress = 2131889366;

        public static int didit_wallet_ownership_proof_names_message_signing = 2131889367;

        public static int didit_wallet_ownership_proof_names_satoshi_test = 2131889368;

        public static int didit_wallet_ownership_proof_names_screenshot = 2131889369;

        public static int didit_wallet_ownership_proof_names_self_declaration = 2131889370;

        public static int didit_wallet_ownership_rejected_declare_description = 2131889371;

        public static int didit_wallet_ownership_rejected_declare_title = 2131889372;

        public static int didit_wallet_ownership_rejected_deposit_description = 2131889373;

        public static int didit_wallet_ownership_rejected_deposit_title = 2131889374;

        public static int didit_wallet_ownership_rejected_screenshot_description = 2131889375;

        public static int didit_wallet_ownership_rejected_screenshot_title = 2131889376;

        public static int didit_wallet_ownership_rejected_sign_description = 2131889377;

        public static int didit_wallet_ownership_rejected_sign_title = 2131889378;

        public static int didit_wallet_ownership_retry_use_another = 2131889379;

        public static int didit_wallet_ownership_rows_amount = 2131889380;

        public static int didit_wallet_ownership_rows_didit_address = 2131889381;

        public static int didit_wallet_ownership_rows_file = 2131889382;

        public static int didit_wallet_ownership_rows_from = 2131889383;

        public static int didit_wallet_ownership_rows_network = 2131889384;

        public static int didit_wallet_ownership_rows_proof = 2131889385;

        public static int didit_wallet_ownership_rows_request = 2131889386;

        public static int didit_wallet_ownership_rows_signing_with = 2131889387;

        public static int didit_wallet_ownership_rows_to = 2131889388;

        public static int didit_wallet_ownership_rows_txid = 2131889389;

        public static int didit_wallet_ownership_rows_valid_for = 2131889390;

        public static int didit_wallet_ownership_rows_verified = 2131889391;

        public static int didit_wallet_ownership_rows_wallet = 2131889392;

        public static int didit_wallet_ownership_screenshot_accepted_description = 2131889393;

        public static int didit_wallet_ownership_screenshot_accepted_title = 2131889394;

        public static int didit_wallet_ownership_screenshot_choose = 2131889395;

        public static int didit_wallet_ownership_screenshot_choose_meta = 2131889396;

        public static int didit_wallet_ownership_screenshot_description = 2131889397;

        public static int didit_wallet_ownership_screenshot_invalid_type = 2131889398;

        public static int didit_wallet_ownership_screenshot_ready = 2131889399;

        public static int didit_wallet_ownership_screenshot_remove = 2131889400;

        public static int didit_wallet_ownership_screenshot_review_description = 2131889401;

        public static int didit_wallet_ownership_screenshot_review_title = 2131889402;

        public static int didit_wallet_ownership_screenshot_rule_full = 2131889403;

        public static int didit_wallet_ownership_screenshot_rule_match = 2131889404;

        public static int didit_wallet_ownership_screenshot_rule_own = 2131889405;

        public static int didit_wallet_ownership_screenshot_rules_title = 2131889406;

        public static int didit_wallet_ownership_screenshot_send = 2131889407;

        public static int didit_wallet_ownership_screenshot_title = 2131889408;

        public static int didit_wallet_ownership_screenshot_too_large = 2131889409;

        public static int didit_wallet_ownership_sheet_close = 2131889410;

        public static int didit_wallet_ownership_sign_button = 2131889411;

        public static int didit_wallet_ownership_sign_checking_description = 2131889412;

        public static int didit_wallet_ownership_sign_checking_title = 2131889413;

        public static int didit_wallet_ownership_sign_copied = 2131889414;

        public static int didit_wallet_ownership_sign_copy = 2131889415;

        public static int didit_wallet_ownership_sign_description = 2131889416;

        public static int didit_wallet_ownership_sign_message_label = 2131889417;

        public static int didit_wallet_ownership_sign_title = 2131889418;

        public static int didit_wallet_ownership_signing_error_closed = 2131889419;

        public static int didit_wallet_ownership_signing_error_rejected = 2131889420;

        public static int didit_wallet_ownership_signing_error_still_valid = 2131889421;

        public static int didit_wallet_ownership_signing_error_timeout = 2131889422;

        public static int didit_wallet_ownership_signing_error_title = 2131889423;

        public static int didit_wallet_ownership_transfer_description = 2131889424;

        public static int didit_wallet_ownership_transfer_network = 2131889425;

        public static int didit_wallet_ownership_transfer_nudge = 2131889426;

        public static int didit_wallet_ownership_transfer_own_no = 2131889427;

        public static int didit_wallet_ownership_transfer_own_no_meta = 2131889428;

        public static int didit_wallet_ownership_transfer_own_question = 2131889429;

        public static int didit_wallet_ownership_transfer_own_yes = 2131889430;

        public static int didit_wallet_ownership_transfer_own_yes_meta = 2131889431;

        public static int didit_wallet_ownership_transfer_privacy_note = 2131889432;

        public static int didit_wallet_ownership_transfer_result_declined_description = 2131889433;

        public static int didit_wallet_ownership_transfer_result_declined_title = 2131889434;

        public static int didit_wallet_ownership_transfer_result_declined_title_unknown = 2131889435;

        public static int didit_wallet_ownership_transfer_result_done_description = 2131889436;

        public static int didit_wallet_ownership_transfer_result_done_description_unknown = 2131889437;

        public static int didit_wallet_ownership_transfer_result_done_title = 2131889438;

        public static int didit_wallet_ownership_transfer_result_error_description = 2131889439;

        public static int didit_wallet_ownership_transfer_result_error_request = 2131889440;

        public static int didit_wallet_ownership_transfer_result_error_title = 2131889441;

        public static int didit_wallet_ownership_transfer_result_processing_description = 2131889442;

        public static int didit_wallet_ownership_transfer_result_processing_title = 2131889443;

        public static int didit_wallet_ownership_transfer_result_waiting_checks = 2131889444;

        public static int didit_wallet_ownership_transfer_result_waiting_checks_unknown = 2131889445;

        public static int didit_wallet_ownership_transfer_result_waiting_description = 2131889446;

        public static int didit_wallet_ownership_transfer_result_waiting_note = 2131889447;

        public static int didit_wallet_ownership_transfer_result_waiting_release = 2131889448;

        public static int didit_wallet_ownership_transfer_result_waiting_sent = 2131889449;

        public static int didit_wallet_ownership_transfer_result_waiting_title = 2131889450;

        public static int didit_wallet_ownership_transfer_result_waiting_title_unknown = 2131889451;

        public static int didit_wallet_ownership_transfer_title = 2131889452;

        public static int didit_wallet_ownership_transfer_wallet = 2131889453;

        public static int didit_wallet_ownership_try_again = 2131889454;

        public static int didit_wallet_ownership_vasp_clear = 2131889455;

        public static int didit_wallet_ownership_vasp_confirm_description = 2131889456;

        public static int didit_wallet_ownership_vasp_description_not_found = 2131889457;

        public static int didit_wallet_ownership_vasp_description_other = 2131889458;

        public static int didit_wallet_ownership_vasp_load_error = 2131889459;

        public static int didit_wallet_ownership_vasp_loading = 2131889460;

        public static int didit_wallet_ownership_vasp_no_result = 2131889461;

        public static int didit_wallet_ownership_vasp_no_result_title = 2131889462;

        public static int didit_wallet_ownership_vasp_nudge = 2131889463;

        public static int didit_wallet_ownership_vasp_nudge_self_hosted = 2131889464;

        public static int didit_wallet_ownership_vasp_search = 2131889465;

        public static int didit_wallet_ownership_vasp_self_hosted = 2131889466;

        public static int didit_wallet_ownership_vasp_self_hosted_meta = 2131889467;

        public static int didit_wallet_ownership_vasp_show_more = 2131889468;

        public static int didit_wallet_ownership_vasp_title = 2131889469;

        public static int didit_wallet_ownership_verified_deposit = 2131889470;

        public static int didit_wallet_ownership_verified_sign = 2131889471;

        public static int didit_wallet_ownership_verified_title = 2131889472;

        public static int didit_wallet_ownership_wallets_not_available = 2131889473;

        public static int didit_wallet_ownership_wallets_signing_with = 2131889474;

        public static int didit_wallet_ownership_wallets_walletconnect_off = 2131889475;

        public static int didit_wallet_ownership_wallets_walletconnect_phone = 2131889476;

        public static int didit_wallet_ownership_wallets_walletconnect_title = 2131889477;

        public static int didit_wallet_ownership_weak_note = 2131889478;

        public static int didit_wallet_ownership_wrong_button = 2131889479;

        public static int didit_wallet_ownership_wrong_connected = 2131889480;

        public static int didit_wallet_ownership_wrong_description = 2131889481;

        public static int didit_wallet_ownership_wrong_title = 2131889482;

        public static int didit_wallet_ownership_wrong_to_prove = 2131889483;
    }

    public static final class xml {
        private xml() {}
        public static int didit_sdk_file_paths = 2132082690;
    }

    public static final class style {
        private style() {}
        public static int DiditSdkTheme = 2131951921;
    }
}
