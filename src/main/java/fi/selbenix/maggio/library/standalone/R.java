package fi.selbenix.maggio.library.standalone;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int m_fade_in = 2130837533;

    public static int m_fade_out = 2130837534;

    public static int m_slide_fade_in_up = 2130837535;

    public static int m_slide_out_down = 2130837536;
  }

  public static final class array {
    private array() {}

    public static int m_ad_view_providers = 2130903040;

    public static int m_config_accepted_locales = 2130903041;

    public static int m_config_additional_event_loggers = 2130903042;

    public static int m_config_default_event_loggers = 2130903043;
  }

  public static final class bool {
    private bool() {}

    public static int audiobooks_hide_toc_if_only_one_track = 2131034114;

    public static int audiobooks_hide_track_title_if_only_track = 2131034115;

    public static int booklibraryui_book_detail_view_transparent_action_bar = 2131034116;

    public static int booklibraryui_download_management_only_via_book_actions = 2131034117;

    public static int m_allow_dark_mode = 2131034119;

    public static int m_config_no_auth_dialog_enabled = 2131034120;

    public static int m_show_app_logo = 2131034121;

    public static int m_tab_bar_selected_title_bold = 2131034122;

    public static int m_use_compact_tab_navigator = 2131034123;

    public static int m_use_single_column_in_news_list = 2131034124;
  }

  public static final class color {
    private color() {}

    public static int delete_button = 2131099709;

    public static int edit_button = 2131099752;

    public static int ic_launcher_background = 2131099759;

    public static int m_accent_primary_background = 2131099760;

    public static int m_accent_secondary_background = 2131099761;

    public static int m_app_version_text_color = 2131099762;

    public static int m_bottom_tab_bar_item_color = 2131099763;

    public static int m_button_background = 2131099764;

    public static int m_button_text = 2131099765;

    public static int m_card_background_activated = 2131099766;

    public static int m_card_background_normal = 2131099767;

    public static int m_card_background_pressed = 2131099768;

    public static int m_card_issue_text_title = 2131099769;

    public static int m_default_color_accent = 2131099770;

    public static int m_default_color_primary = 2131099771;

    public static int m_default_color_primary_dark = 2131099772;

    public static int m_delete_issues_bar_background = 2131099773;

    public static int m_delete_issues_bar_separator = 2131099774;

    public static int m_edit_button_default = 2131099775;

    public static int m_edit_button_disabled = 2131099776;

    public static int m_edit_button_pressed = 2131099777;

    public static int m_edit_delete_button_default = 2131099778;

    public static int m_edit_delete_button_pressed = 2131099779;

    public static int m_edition_header_section_background = 2131099780;

    public static int m_edition_header_section_title = 2131099781;

    public static int m_empty_list_text_color = 2131099782;

    public static int m_image_view_background = 2131099783;

    public static int m_issue_grid_item_background = 2131099784;

    public static int m_issues_group_separator = 2131099785;

    public static int m_issues_group_title = 2131099786;

    public static int m_latest_issue_background = 2131099787;

    public static int m_latest_issues_news_title_color = 2131099788;

    public static int m_launch_window_background = 2131099789;

    public static int m_library_background = 2131099790;

    public static int m_list_item_news_big_text_only_background_color = 2131099791;

    public static int m_list_item_news_big_text_only_bottom_line_separator_color = 2131099792;

    public static int m_main_latest_issues_gradient_background_1 = 2131099793;

    public static int m_main_latest_issues_gradient_background_2 = 2131099794;

    public static int m_main_latest_issues_issue_title_color = 2131099795;

    public static int m_paywall_meter_strip_background = 2131099796;

    public static int m_paywall_meter_strip_text = 2131099797;

    public static int m_push_notification_settings_ui_background = 2131099798;

    public static int m_push_notification_settings_ui_darkening = 2131099799;

    public static int m_secondary_latest_issues_gradient_background_1 = 2131099800;

    public static int m_secondary_latest_issues_gradient_background_2 = 2131099801;

    public static int m_secondary_latest_issues_issue_title_color = 2131099802;

    public static int m_secondary_latest_issues_title_color = 2131099803;

    public static int m_special_button_background = 2131099804;

    public static int m_special_button_text = 2131099805;

    public static int m_splash_screen_background_color = 2131099806;

    public static int m_spread_selection_frame_color = 2131099807;

    public static int m_tab_bar_background = 2131099808;

    public static int m_tab_bar_indicator = 2131099809;

    public static int m_tab_bar_title = 2131099810;

    public static int m_tab_bar_title_unselected = 2131099811;

    public static int m_top_bar_separator = 2131099812;

    public static int m_window_bg_color = 2131099813;
  }

  public static final class dimen {
    private dimen() {}

    public static int booklibraryui_top_tab_bar_height = 2131165267;

    public static int button_default_text_size = 2131165270;

    public static int design_bottom_navigation_active_text_size = 2131165286;

    public static int design_bottom_navigation_text_size = 2131165294;

    public static int featured_kicker_container_horizontal_padding = 2131165334;

    public static int featured_kicker_container_vertical_padding = 2131165335;

    public static int m_activity_horizontal_margin = 2131165346;

    public static int m_activity_vertical_margin = 2131165347;

    public static int m_alert_font_size = 2131165348;

    public static int m_applogo_bottom_margin = 2131165349;

    public static int m_applogo_left_margin_when_aligned_to_the_center = 2131165350;

    public static int m_applogo_left_margin_when_aligned_to_the_left = 2131165351;

    public static int m_applogo_left_margin_when_aligned_to_the_left_with_buttons = 2131165352;

    public static int m_applogo_max_height = 2131165353;

    public static int m_applogo_top_margin = 2131165354;

    public static int m_articles_top_bar_horizontal_padding = 2131165355;

    public static int m_articles_top_bar_title_left_padding = 2131165356;

    public static int m_button_corner_radius = 2131165357;

    public static int m_button_horizontal_margin = 2131165358;

    public static int m_button_stroke_width = 2131165359;

    public static int m_button_vertical_spacing = 2131165360;

    public static int m_card_background_radius = 2131165361;

    public static int m_card_button_horizontal_margin = 2131165362;

    public static int m_card_button_vertical_margin = 2131165363;

    public static int m_card_footer_padding_horizontal = 2131165364;

    public static int m_card_footer_padding_vertical = 2131165365;

    public static int m_card_margin_bottom = 2131165366;

    public static int m_card_margin_left = 2131165367;

    public static int m_card_margin_right = 2131165368;

    public static int m_card_margin_top = 2131165369;

    public static int m_delete_items_toolbar_height = 2131165370;

    public static int m_editions_grid_cell_target_width = 2131165371;

    public static int m_editions_grid_view_spacing = 2131165372;

    public static int m_latest_issues_views_spacing = 2131165373;

    public static int m_list_news_big_text_only_bottom_padding = 2131165374;

    public static int m_list_news_big_text_only_horizontal_padding = 2131165375;

    public static int m_list_news_big_text_only_top_padding = 2131165376;

    public static int m_list_news_horizontal_margin = 2131165377;

    public static int m_list_news_left_right_image_spacing = 2131165378;

    public static int m_list_news_right_image_overlay_text_padding = 2131165379;

    public static int m_list_news_right_image_overlay_width = 2131165380;

    public static int m_list_news_right_image_overlay_width_float = 2131165381;

    public static int m_list_news_small_item_lists_header_vertical_spacing = 2131165382;

    public static int m_list_news_small_top_image_vertical_spacing = 2131165383;

    public static int m_list_news_toc_vertical_group_spacing_margin = 2131165384;

    public static int m_list_news_vertical_spacing = 2131165385;

    public static int m_list_small_items_group_bottom_spacing = 2131165386;

    public static int m_news_default_cell_top_spacing = 2131165387;

    public static int m_news_image_height = 2131165388;

    public static int m_news_image_width = 2131165389;

    public static int m_paywall_meter_strip_height = 2131165390;

    public static int m_push_notification_description_right_padding = 2131165391;

    public static int m_push_notification_settings_padding = 2131165392;

    public static int m_recycler_grid_view_full_padding = 2131165393;

    public static int m_recycler_grid_view_reduced_padding = 2131165394;

    public static int m_recycler_grid_view_spacing = 2131165395;

    public static int m_remote_data_loading_indicator_start_position = 2131165396;

    public static int m_springboard_grid_view_spacing = 2131165397;

    public static int m_tab_bar_indicator_bottom_margin = 2131165398;

    public static int m_tab_bar_indicator_height = 2131165399;

    public static int m_top_bar_buttons_spacing = 2131165400;

    public static int m_view_spacing_default = 2131165401;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2131230805;

    public static int baseline_keyboard_arrow_left_black_24 = 2131230808;

    public static int ic_archive_black_24dp = 2131230844;

    public static int ic_arrow_back_black_24dp = 2131230845;

    public static int ic_bookmark_black_24dp = 2131230846;

    public static int ic_check_circle_white_48dp = 2131230850;

    public static int ic_launcher = 2131230855;

    public static int ic_menu_black_24dp = 2131230858;

    public static int ic_podcasts_24 = 2131230864;

    public static int ic_settings_black_24dp = 2131230865;

    public static int ic_top_bar_download = 2131230868;

    public static int image_loading_error = 2131230869;

    public static int image_loading_indicator = 2131230870;

    public static int image_loading_loading = 2131230871;

    public static int issue_download_notification_small_icon = 2131230872;

    public static int m_actionbar_action_mode_background = 2131230873;

    public static int m_actionbar_background = 2131230874;

    public static int m_bottom_tab_bar_background = 2131230875;

    public static int m_bottom_tab_bar_item_background = 2131230876;

    public static int m_card_issue_background = 2131230877;

    public static int m_editions_section_header_indicator = 2131230878;

    public static int m_ic_stat_av_download = 2131230879;

    public static int m_ic_stat_navigation_cancel = 2131230880;

    public static int m_multi_toggle_separator = 2131230881;

    public static int m_news_overlay_horizontal_gradient = 2131230882;

    public static int m_news_overlay_vertical_gradient = 2131230883;

    public static int m_news_small_items_divider = 2131230884;

    public static int manage_items_background = 2131230887;
  }

  public static final class id {
    private id() {}

    public static int app_version_text_view = 2131296327;

    public static int appbar = 2131296328;

    public static int container_view = 2131296359;

    public static int delete_items_toolbar = 2131296370;

    public static int divider = 2131296380;

    public static int extra_settings_button_container = 2131296390;

    public static int extra_settings_title = 2131296391;

    public static int issue_loading_progress = 2131296419;

    public static int latest_edition_cover = 2131296424;

    public static int latest_edition_description = 2131296425;

    public static int latest_edition_download_read_button = 2131296426;

    public static int latest_edition_title = 2131296427;

    public static int launch_activity_connection_error = 2131296428;

    public static int launch_activity_progress_bar = 2131296429;

    public static int legalInformationTextView = 2131296431;

    public static int loadContentFromLinkIndicator = 2131296437;

    public static int local_news_toolbar = 2131296438;

    public static int login_web_view = 2131296439;

    public static int m_alternate_view_container = 2131296440;

    public static int m_app_logo = 2131296441;

    public static int m_appbar_back_button = 2131296442;

    public static int m_appbar_bookmark_button = 2131296443;

    public static int m_appbar_downloads_button = 2131296444;

    public static int m_appbar_notifications_button = 2131296445;

    public static int m_appbar_search_button = 2131296446;

    public static int m_appbar_settings_button = 2131296447;

    public static int m_appbar_share_button = 2131296448;

    public static int m_article_container = 2131296449;

    public static int m_articles_swiperview_container = 2131296450;

    public static int m_articles_toolbar_scrollindicator = 2131296451;

    public static int m_articles_top_bar_container = 2131296452;

    public static int m_articles_top_scroll_bar_back_button = 2131296453;

    public static int m_articles_top_scroll_bar_close_button = 2131296454;

    public static int m_articles_top_scroll_bar_share_article_button = 2131296455;

    public static int m_articles_top_scroll_bar_title = 2131296456;

    public static int m_bottom_buttons = 2131296457;

    public static int m_bottom_navigation_bar = 2131296458;

    public static int m_card_view_wrapper = 2131296459;

    public static int m_centered_app_logo = 2131296460;

    public static int m_closeable_webview_close_button = 2131296461;

    public static int m_closeable_webview_toolbar = 2131296462;

    public static int m_delete_items_toolbar = 2131296463;

    public static int m_editorial_picks_group_grid = 2131296464;

    public static int m_email = 2131296465;

    public static int m_empty = 2131296466;

    public static int m_extra_settings_card_view_container = 2131296467;

    public static int m_field3 = 2131296468;

    public static int m_field4 = 2131296469;

    public static int m_field5 = 2131296470;

    public static int m_field6 = 2131296471;

    public static int m_gallery_photo = 2131296472;

    public static int m_gallery_photo_caption = 2131296473;

    public static int m_gallery_photo_caption_container = 2131296474;

    public static int m_generic_information = 2131296475;

    public static int m_generic_information_container = 2131296476;

    public static int m_generic_information_title = 2131296477;

    public static int m_grid = 2131296478;

    public static int m_group_separator_text = 2131296479;

    public static int m_image = 2131296480;

    public static int m_info_area = 2131296481;

    public static int m_issue_loading_progress = 2131296482;

    public static int m_issue_view = 2131296483;

    public static int m_issues_refresh_container = 2131296484;

    public static int m_latest_issues_scroll_view = 2131296485;

    public static int m_library_content_view = 2131296486;

    public static int m_library_fragment_container = 2131296487;

    public static int m_local_news_content = 2131296488;

    public static int m_local_news_edit_button = 2131296489;

    public static int m_local_news_title = 2131296490;

    public static int m_login_buttons_padding_view = 2131296491;

    public static int m_login_form = 2131296492;

    public static int m_login_progress = 2131296493;

    public static int m_login_progress_text = 2131296494;

    public static int m_n3k_content_scroll_view = 2131296495;

    public static int m_n3k_content_view = 2131296496;

    public static int m_n3k_fragment_container = 2131296497;

    public static int m_name = 2131296498;

    public static int m_news_list_refresh_container = 2131296499;

    public static int m_news_loading_failed = 2131296500;

    public static int m_news_progressbar = 2131296501;

    public static int m_overlay_container = 2131296502;

    public static int m_password = 2131296503;

    public static int m_paymeter_container = 2131296504;

    public static int m_paywall_meter_separator = 2131296505;

    public static int m_paywall_meter_strip = 2131296506;

    public static int m_paywall_meter_strip_button = 2131296507;

    public static int m_paywall_meter_strip_text = 2131296508;

    public static int m_paywall_overlay_web_view = 2131296509;

    public static int m_photo_gallery_close_button = 2131296510;

    public static int m_photo_gallery_count_indicator = 2131296511;

    public static int m_photo_gallery_toolbar = 2131296512;

    public static int m_photo_gallery_view_pager = 2131296513;

    public static int m_progress = 2131296514;

    public static int m_progress_text = 2131296515;

    public static int m_purchase_flow_web_view = 2131296516;

    public static int m_push_notification_settings_close_button = 2131296517;

    public static int m_push_notification_settings_ui_dark_background = 2131296518;

    public static int m_recycler_grid = 2131296519;

    public static int m_recycler_view = 2131296520;

    public static int m_remote_data_loading_indicator = 2131296521;

    public static int m_scroll_indicator = 2131296522;

    public static int m_scroll_indicator_background = 2131296523;

    public static int m_search_close_button = 2131296524;

    public static int m_search_news_search_view = 2131296525;

    public static int m_search_toolbar = 2131296526;

    public static int m_section_indicator = 2131296527;

    public static int m_section_title = 2131296528;

    public static int m_selected_issue_overlay = 2131296529;

    public static int m_sliding_tabs = 2131296530;

    public static int m_splash_background_view = 2131296531;

    public static int m_splash_logo_image_view = 2131296532;

    public static int m_springboard_grid = 2131296533;

    public static int m_tab_entry_title_label = 2131296534;

    public static int m_tab_title_image_view = 2131296535;

    public static int m_tab_title_view = 2131296536;

    public static int m_tabbar_content = 2131296537;

    public static int m_tabs_menu_drawer = 2131296538;

    public static int m_tabs_menu_toolbar = 2131296539;

    public static int m_tabs_toc_button = 2131296540;

    public static int m_tabs_toc_list_view = 2131296541;

    public static int m_title = 2131296542;

    public static int m_toc_entry_page_number_label = 2131296543;

    public static int m_toc_entry_title_label = 2131296544;

    public static int m_toolbar_delete_items_button = 2131296545;

    public static int m_toolbar_delete_items_delete_button = 2131296546;

    public static int m_toolbar_delete_items_done_button = 2131296547;

    public static int m_toolbar_delete_items_edit_active = 2131296548;

    public static int m_toolbar_delete_items_edit_inactive = 2131296549;

    public static int m_toolbar_delete_items_select_all_button = 2131296550;

    public static int m_top_bar_container = 2131296551;

    public static int m_top_bar_miniplayer_container = 2131296552;

    public static int m_top_buttons = 2131296553;

    public static int m_top_scroll_bar = 2131296554;

    public static int m_view_detail_busy_view = 2131296555;

    public static int m_view_detail_description_text = 2131296556;

    public static int m_view_detail_purchases_description_text = 2131296557;

    public static int m_viewpager = 2131296558;

    public static int main_issues_card_view = 2131296568;

    public static int main_issues_view = 2131296569;

    public static int purchases_card_view = 2131296625;

    public static int purchases_layout = 2131296626;

    public static int purchases_title = 2131296627;

    public static int push_notification_topic_description = 2131296628;

    public static int push_notification_topic_switch = 2131296629;

    public static int push_notifications_ui_master_switch = 2131296630;

    public static int push_notifications_ui_topics_description = 2131296631;

    public static int push_notifications_ui_topics_list = 2131296632;

    public static int recycler_view = 2131296634;

    public static int secondary_date_issues_card_view = 2131296658;

    public static int secondary_date_issues_title = 2131296659;

    public static int secondary_date_issues_view = 2131296660;

    public static int secondary_issues_card_view = 2131296661;

    public static int secondary_issues_title = 2131296662;

    public static int secondary_issues_view = 2131296663;

    public static int settings_busy_view = 2131296666;

    public static int settings_close_button = 2131296667;

    public static int settings_item_toggle_description = 2131296668;

    public static int settings_item_toggle_title = 2131296669;

    public static int settings_item_toggle_toggle = 2131296670;

    public static int settings_recycler_view = 2131296671;

    public static int settings_toolbar = 2131296672;

    public static int sign_in_button = 2131296679;

    public static int sign_in_card_view = 2131296680;

    public static int sign_in_title = 2131296681;

    public static int title = 2131296735;
  }

  public static final class integer {
    private integer() {}

    public static int m_buttons_style = 2131361802;

    public static int m_fragment_transition_duration = 2131361803;

    public static int m_richie_log_level = 2131361804;
  }

  public static final class layout {
    private layout() {}

    public static int bookmark_cell = 2131492893;

    public static int editions_latest_edition_view = 2131492912;

    public static int fragment_downloaded_editions = 2131492913;

    public static int fragment_edition_bookmarks = 2131492914;

    public static int fragment_editions_springboard = 2131492915;

    public static int fragment_latest_editions = 2131492916;

    public static int m_activity_details = 2131492918;

    public static int m_activity_launch = 2131492919;

    public static int m_activity_legal_information = 2131492920;

    public static int m_activity_library = 2131492921;

    public static int m_activity_login = 2131492922;

    public static int m_activity_web_login = 2131492923;

    public static int m_articles_top_bar_content = 2131492924;

    public static int m_buttons_tabbar_content = 2131492925;

    public static int m_closeable_webview_with_toolbar = 2131492926;

    public static int m_custom_activity_launch = 2131492927;

    public static int m_delete_items_toolbar = 2131492928;

    public static int m_editions_section_header = 2131492929;

    public static int m_editorial_pick = 2131492930;

    public static int m_editorial_picks_group = 2131492931;

    public static int m_fragment_bookmarks = 2131492932;

    public static int m_fragment_books = 2131492933;

    public static int m_fragment_downloaded_issues = 2131492934;

    public static int m_fragment_editions_product = 2131492935;

    public static int m_fragment_issues_recycler_grid = 2131492936;

    public static int m_fragment_latest_issues = 2131492937;

    public static int m_fragment_n3k_list = 2131492938;

    public static int m_fragment_push_notification_settings_ui = 2131492939;

    public static int m_fragment_search_news = 2131492940;

    public static int m_fragment_settings_page = 2131492941;

    public static int m_fragment_springboard_tabs = 2131492942;

    public static int m_issue_view = 2131492943;

    public static int m_library_swiper = 2131492944;

    public static int m_library_swiper_buttons = 2131492945;

    public static int m_library_swiper_compact = 2131492946;

    public static int m_local_n3k_container = 2131492947;

    public static int m_local_news_toolbar = 2131492948;

    public static int m_news_article_reader = 2131492949;

    public static int m_news_section_fragment = 2131492950;

    public static int m_news_swiper = 2131492951;

    public static int m_paywall_meter_strip = 2131492952;

    public static int m_photo_gallery = 2131492953;

    public static int m_photo_gallery_item = 2131492954;

    public static int m_push_notification_topic_setting = 2131492955;

    public static int m_recycler_grid_group_separator = 2131492956;

    public static int m_recycler_grid_item_issue = 2131492957;

    public static int m_recycler_grid_springboard_item_issue = 2131492958;

    public static int m_scroll_indicator_view = 2131492959;

    public static int m_springboard_group_separator = 2131492960;

    public static int m_tab_entry = 2131492961;

    public static int m_toc_entry = 2131492962;

    public static int m_view_extra_settings_card = 2131492963;

    public static int news_list_progressbar_and_error = 2131492993;

    public static int settings_item_app_version = 2131493013;

    public static int settings_item_button = 2131493014;

    public static int settings_item_toggle = 2131493015;

    public static int springboard_editorial_products_header = 2131493017;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class plurals {
    private plurals() {}

    public static int ui_home_tab_title = 2131623937;
  }

  public static final class raw {
    private raw() {}

    public static int licenses = 2131689474;
  }

  public static final class string {
    private string() {}

    public static int default_notification_channel_id = 2131755063;

    public static int default_web_client_id = 2131755064;

    public static int device_size = 2131755065;

    public static int device_type = 2131755066;

    public static int downloads_notification_channel_id = 2131755067;

    public static int firebase_database_url = 2131755076;

    public static int gcm_defaultSenderId = 2131755078;

    public static int google_api_key = 2131755079;

    public static int google_app_id = 2131755080;

    public static int google_crash_reporting_api_key = 2131755081;

    public static int google_storage_bucket = 2131755082;

    public static int grid_item_issue_cover = 2131755083;

    public static int m_app_name = 2131755086;

    public static int m_authorization_identifier = 2131755087;

    public static int m_config_encryption_key = 2131755088;

    public static int m_config_no_auth_dialog_ok_uri = 2131755089;

    public static int m_config_preferred_locale = 2131755090;

    public static int m_distribution_service_endpoint = 2131755091;

    public static int m_external_cmp = 2131755092;

    public static int m_login_url_scheme = 2131755093;

    public static int m_sentry_id = 2131755094;

    public static int m_universal_links_host = 2131755095;

    public static int old_default_notification_channel_id = 2131755130;

    public static int project_id = 2131755136;

    public static int ui_action_done = 2131755141;

    public static int ui_action_next = 2131755142;

    public static int ui_action_sign_in = 2131755143;

    public static int ui_alpha_build_settings = 2131755144;

    public static int ui_article_news_updated_data_placeholder = 2131755145;

    public static int ui_article_not_available_in_offline_mode = 2131755146;

    public static int ui_bookmark_description_template = 2131755147;

    public static int ui_bookmarks_empty_msg = 2131755148;

    public static int ui_button_title_forgot_password = 2131755149;

    public static int ui_button_title_register = 2131755150;

    public static int ui_button_title_sign_in = 2131755151;

    public static int ui_close_button = 2131755152;

    public static int ui_data_storage_alert_message = 2131755153;

    public static int ui_data_storage_alert_negative = 2131755154;

    public static int ui_data_storage_alert_positive = 2131755155;

    public static int ui_data_storage_alert_title = 2131755156;

    public static int ui_data_storage_description = 2131755157;

    public static int ui_data_storage_external = 2131755158;

    public static int ui_data_storage_internal = 2131755159;

    public static int ui_data_storage_missing_sd_alert_message = 2131755160;

    public static int ui_data_storage_missing_sd_alert_title = 2131755161;

    public static int ui_data_storage_title = 2131755162;

    public static int ui_date_format_date_only = 2131755163;

    public static int ui_date_format_this_year = 2131755164;

    public static int ui_date_format_today_12h = 2131755165;

    public static int ui_date_format_today_24h = 2131755166;

    public static int ui_default_news_section_title = 2131755167;

    public static int ui_default_notification_channel_name = 2131755168;

    public static int ui_delete = 2131755169;

    public static int ui_delete_account_button_title = 2131755170;

    public static int ui_delete_bookmarks = 2131755171;

    public static int ui_delete_issues = 2131755172;

    public static int ui_detail_error_processing = 2131755173;

    public static int ui_detail_error_purchase = 2131755174;

    public static int ui_detail_error_restore = 2131755175;

    public static int ui_detail_error_single_update = 2131755176;

    public static int ui_detail_error_subscription_products = 2131755177;

    public static int ui_done = 2131755178;

    public static int ui_download_issue_button_title = 2131755179;

    public static int ui_download_new_issues_automatically = 2131755180;

    public static int ui_downloaded_issue_notification = 2131755181;

    public static int ui_downloads_notification_channel_name = 2131755182;

    public static int ui_enable_push_notifications = 2131755183;

    public static int ui_error_adding_bookmark = 2131755184;

    public static int ui_error_code = 2131755185;

    public static int ui_error_connection_error = 2131755186;

    public static int ui_error_downloading_edition = 2131755187;

    public static int ui_error_field_required = 2131755188;

    public static int ui_error_generic_issue_open_error = 2131755189;

    public static int ui_error_incorrect_password = 2131755190;

    public static int ui_error_loading_app_data = 2131755191;

    public static int ui_error_removing_bookmark = 2131755192;

    public static int ui_external_auth_user_not_found = 2131755193;

    public static int ui_forgot_email_success = 2131755194;

    public static int ui_iap_buy_single_book = 2131755195;

    public static int ui_iap_buy_single_magazine = 2131755196;

    public static int ui_iap_buy_single_unknown = 2131755197;

    public static int ui_iap_buy_subscription = 2131755198;

    public static int ui_issues_empty_text = 2131755199;

    public static int ui_jwt_received_alert_button = 2131755200;

    public static int ui_jwt_received_alert_message = 2131755201;

    public static int ui_latest_issues_news_title = 2131755202;

    public static int ui_latest_issues_supplements_title = 2131755203;

    public static int ui_latest_issues_today_supplements_title = 2131755204;

    public static int ui_legal_notices = 2131755205;

    public static int ui_library_menu_sign_in = 2131755206;

    public static int ui_local_news_edit_button = 2131755207;

    public static int ui_login_activate = 2131755208;

    public static int ui_login_activate_account = 2131755209;

    public static int ui_login_continue = 2131755210;

    public static int ui_login_download_issue = 2131755211;

    public static int ui_login_email = 2131755212;

    public static int ui_login_failed_try_again = 2131755213;

    public static int ui_login_fill_in_email = 2131755214;

    public static int ui_login_forget_password = 2131755215;

    public static int ui_login_forgot_email = 2131755216;

    public static int ui_login_issue_sync = 2131755217;

    public static int ui_login_password = 2131755218;

    public static int ui_login_postal_code = 2131755219;

    public static int ui_login_prompt_email = 2131755220;

    public static int ui_login_prompt_password = 2131755221;

    public static int ui_login_reset_password = 2131755222;

    public static int ui_login_sign_in = 2131755223;

    public static int ui_login_subscriber_details = 2131755224;

    public static int ui_login_subscriber_number = 2131755225;

    public static int ui_login_username = 2131755226;

    public static int ui_manage_push_notifications = 2131755227;

    public static int ui_menu_title_settings = 2131755228;

    public static int ui_more_subscriber_options = 2131755229;

    public static int ui_my_library_empty_cloud_msg = 2131755230;

    public static int ui_my_library_empty_msg = 2131755231;

    public static int ui_network_error = 2131755232;

    public static int ui_neutral_button_title = 2131755233;

    public static int ui_news_loading_failed_text = 2131755234;

    public static int ui_news_no_access_message = 2131755235;

    public static int ui_news_no_access_title = 2131755236;

    public static int ui_news_saved_articles_reason_busy = 2131755237;

    public static int ui_news_saved_articles_reason_internal_error = 2131755238;

    public static int ui_news_saved_articles_reason_network_error = 2131755239;

    public static int ui_news_saved_articles_removal_failed = 2131755240;

    public static int ui_news_saved_articles_retrieval_failed = 2131755241;

    public static int ui_news_saved_articles_save_failed = 2131755242;

    public static int ui_news_search_empty_result = 2131755243;

    public static int ui_news_search_hint = 2131755244;

    public static int ui_no_access_to_issue = 2131755245;

    public static int ui_no_bookmarks_message = 2131755246;

    public static int ui_no_downloads_message = 2131755247;

    public static int ui_no_issue_auth_dialog_close_button = 2131755248;

    public static int ui_no_issue_auth_dialog_message = 2131755249;

    public static int ui_no_issue_auth_dialog_ok_button = 2131755250;

    public static int ui_no_issue_auth_dialog_title = 2131755251;

    public static int ui_no_subscription_to_restore = 2131755252;

    public static int ui_notif_download_action_cancel = 2131755253;

    public static int ui_notif_download_progress_content_text = 2131755254;

    public static int ui_notif_download_progress_content_title = 2131755255;

    public static int ui_offline_download_mode = 2131755256;

    public static int ui_offline_download_mode_always = 2131755257;

    public static int ui_offline_download_mode_description = 2131755258;

    public static int ui_offline_download_mode_never = 2131755259;

    public static int ui_offline_download_mode_wifi = 2131755260;

    public static int ui_paymeter_get_access_button_title = 2131755261;

    public static int ui_previous_issues_title = 2131755262;

    public static int ui_purchase_option_button_title = 2131755263;

    public static int ui_purchase_successful = 2131755264;

    public static int ui_purchases_card_title = 2131755265;

    public static int ui_push_notifications_title = 2131755266;

    public static int ui_read_issue_button_title = 2131755267;

    public static int ui_restore_button_title = 2131755268;

    public static int ui_restore_successful = 2131755269;

    public static int ui_select_all = 2131755271;

    public static int ui_select_none = 2131755272;

    public static int ui_send_debug_info_button = 2131755273;

    public static int ui_sign_in_button_title = 2131755274;

    public static int ui_sign_in_card_title = 2131755275;

    public static int ui_sign_out_button_title = 2131755276;

    public static int ui_subscription_restored = 2131755277;

    public static int ui_tab_title_bookmarks = 2131755278;

    public static int ui_tab_title_downloads = 2131755279;

    public static int ui_title_activity_login = 2131755280;

    public static int ui_title_activity_store = 2131755281;

    public static int ui_toggle_in_the_cloud = 2131755282;

    public static int ui_toggle_on_device = 2131755283;

    public static int ui_unable_to_load_article = 2131755284;

    public static int ui_web_view_media_upload = 2131755285;

    public static int ui_zoom_level = 2131755286;

    public static int ui_zoom_level_default = 2131755287;

    public static int ui_zoom_level_description = 2131755288;

    public static int ui_zoom_level_double = 2131755289;

    public static int ui_zoom_level_large = 2131755290;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820551;

    public static int BottomNavigationView = 2131820761;

    public static int LibraryActionBar = 2131820766;

    public static int LibraryActionBarTab = 2131820767;

    public static int Maggio_Button = 2131820768;

    public static int Maggio_Detail_MaxWidth = 2131820769;

    public static int Maggio_EditButton = 2131820770;

    public static int Maggio_EditDeleteButton = 2131820771;

    public static int Maggio_EditDoneButton = 2131820772;

    public static int Maggio_GroupCard = 2131820773;

    public static int Maggio_GroupCardLayout = 2131820774;

    public static int Maggio_News_TitleTextSize = 2131820775;

    public static int Maggio_Search = 2131820776;

    public static int Maggio_Settings_DescriptionText = 2131820777;

    public static int Maggio_Settings_MaxWidth = 2131820778;

    public static int Maggio_Switch = 2131820779;

    public static int Maggio_TitleGroupCard = 2131820780;

    public static int Theme_Maggio = 2131820965;

    public static int Theme_Maggio_Launch = 2131820966;

    public static int Theme_Maggio_NoActionBar = 2131820967;

    public static int Widget_Maggio_Card = 2131821148;

    public static int Widget_Maggio_Text = 2131821149;

    public static int Widget_Maggio_Text_CardTitle = 2131821150;

    public static int Widget_Maggio_Text_EditionSectionHeaderTitle = 2131821151;
  }

  public static final class xml {
    private xml() {}

    public static int maggiolibrary_network_security_config = 2131951617;

    public static int richie_data_extraction_rules = 2131951618;

    public static int richie_full_backup_content = 2131951619;
  }
}
