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
    }
}
