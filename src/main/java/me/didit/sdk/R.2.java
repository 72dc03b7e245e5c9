package me.didit.sdk;

// Generated resource-id holder for the me.didit.sdk package.
public final class R {

  public static final class string {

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
  }
}
