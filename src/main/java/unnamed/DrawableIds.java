/*
 * Holds a flat table of named int constants, one per line, with no methods and no state that
 * changes. Every value is a static final int with a literal initializer, so each is a compile-time
 * constant: the compiler copies the number into every class that uses it, and the constants may
 * appear as switch case labels. The values rise strictly in declaration order, so no two names
 * share a number. They are not contiguous, though, so no code may derive one constant from another
 * by adding an offset.
 */
package unnamed;

/**
 * Declared final so it cannot be subclassed. No constructor is declared, so Java supplies a public
 * no-argument one, but every member is static and reading them needs no instance.
 */
public final class DrawableIds {
  /**
   * First of the abc_ run, which has no gaps: each value is one above the one before, down to
   * abc_vector_test. A changed literal reaches callers only after they are recompiled, because the
   * number is inlined at each use.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
  
  public static final int abc_action_bar_item_background_material = 2131230727;
  
  public static final int abc_btn_borderless_material = 2131230728;
  
  public static final int abc_btn_check_material = 2131230729;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
  
  public static final int abc_btn_colored_material = 2131230732;
  
  public static final int abc_btn_default_mtrl_shape = 2131230733;
  
  public static final int abc_btn_radio_material = 2131230734;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
  
  /**
   * Inside the abc_ run, neighbours differ by exactly one: 2131230736 on the line above, then
   * 2131230737 here, then 2131230738 below.
   */
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
  
  public static final int abc_cab_background_internal_bg = 2131230739;
  
  public static final int abc_cab_background_top_material = 2131230740;
  
  public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
  
  public static final int abc_control_background_material = 2131230742;
  
  public static final int abc_dialog_material_background = 2131230743;
  
  public static final int abc_edit_text_material = 2131230744;
  
  public static final int abc_ic_ab_back_material = 2131230745;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
  
  public static final int abc_ic_clear_material = 2131230747;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
  
  public static final int abc_ic_go_search_api_material = 2131230749;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
  
  public static final int abc_ic_menu_overflow_material = 2131230752;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
  
  public static final int abc_ic_search_api_material = 2131230756;
  
  public static final int abc_ic_star_black_16dp = 2131230757;
  
  public static final int abc_ic_star_black_36dp = 2131230758;
  
  public static final int abc_ic_star_black_48dp = 2131230759;
  
  public static final int abc_ic_star_half_black_16dp = 2131230760;
  
  public static final int abc_ic_star_half_black_36dp = 2131230761;
  
  public static final int abc_ic_star_half_black_48dp = 2131230762;
  
  public static final int abc_ic_voice_search_api_material = 2131230763;
  
  public static final int abc_item_background_holo_dark = 2131230764;
  
  public static final int abc_item_background_holo_light = 2131230765;
  
  public static final int abc_list_divider_material = 2131230766;
  
  public static final int abc_list_divider_mtrl_alpha = 2131230767;
  
  public static final int abc_list_focused_holo = 2131230768;
  
  public static final int abc_list_longpressed_holo = 2131230769;
  
  public static final int abc_list_pressed_holo_dark = 2131230770;
  
  public static final int abc_list_pressed_holo_light = 2131230771;
  
  public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
  
  public static final int abc_list_selector_background_transition_holo_light = 2131230773;
  
  public static final int abc_list_selector_disabled_holo_dark = 2131230774;
  
  public static final int abc_list_selector_disabled_holo_light = 2131230775;
  
  public static final int abc_list_selector_holo_dark = 2131230776;
  
  public static final int abc_list_selector_holo_light = 2131230777;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
  
  public static final int abc_popup_background_mtrl_mult = 2131230779;
  
  public static final int abc_ratingbar_indicator_material = 2131230780;
  
  public static final int abc_ratingbar_material = 2131230781;
  
  public static final int abc_ratingbar_small_material = 2131230782;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
  
  public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
  
  public static final int abc_seekbar_thumb_material = 2131230788;
  
  public static final int abc_seekbar_tick_mark_material = 2131230789;
  
  public static final int abc_seekbar_track_material = 2131230790;
  
  public static final int abc_spinner_mtrl_am_alpha = 2131230791;
  
  public static final int abc_spinner_textfield_background_material = 2131230792;
  
  public static final int abc_switch_thumb_material = 2131230793;
  
  public static final int abc_switch_track_mtrl_alpha = 2131230794;
  
  public static final int abc_tab_indicator_material = 2131230795;
  
  public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
  
  public static final int abc_text_cursor_material = 2131230797;
  
  public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
  
  public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
  
  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
  
  public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
  
  public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
  
  public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
  
  public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
  
  public static final int abc_textfield_default_mtrl_alpha = 2131230805;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
  
  public static final int abc_textfield_search_material = 2131230808;
  
  /**
   * Last of the contiguous abc_ run. 2131230809 minus 2131230726 is 83, which matches the 84
   * constants from abc_ab_share_pack_mtrl_alpha through this one.
   */
  public static final int abc_vector_test = 2131230809;
  
  /**
   * The sequence jumps here from 2131230809 to 2131230817, the first of several gaps. Code that
   * steps from one constant to the next by incrementing would reach numbers that have no name in
   * this class.
   */
  public static final int available_background = 2131230817;
  
  public static final int avd_hide_password = 2131230818;
  
  public static final int avd_show_password = 2131230819;
  
  /**
   * The design_ run is contiguous again, 2131230871 through 2131230876 over six constants, after a
   * gap of 52 following avd_show_password.
   */
  public static final int design_bottom_navigation_item_background = 2131230871;
  
  public static final int design_fab_background = 2131230872;
  
  public static final int design_ic_visibility = 2131230873;
  
  public static final int design_ic_visibility_off = 2131230874;
  
  public static final int design_password_eye = 2131230875;
  
  public static final int design_snackbar_background = 2131230876;
  
  /**
   * From here on, the values climb by uneven steps: 2131230876 to 2131230882 here, then 2131230882
   * to 2131230906 at the next constant. Adjacent names are not guaranteed to differ by one.
   */
  public static final int event_background = 2131230882;
  
  /**
   * This constant and its _wrapped variant hold the adjacent values 2131230906 and 2131230907. The
   * constant after them skips 2131230908.
   */
  public static final int ic_arrow_down_12dp_white = 2131230906;
  
  public static final int ic_arrow_down_12dp_white_wrapped = 2131230907;
  
  public static final int ic_arrow_left_20dp = 2131230909;
  
  public static final int ic_arrow_right_20dp = 2131230910;
  
  public static final int ic_check_mark = 2131230924;
  
  public static final int ic_clock_grey = 2131230926;
  
  public static final int ic_clock_grey_24dp = 2131230927;
  
  public static final int ic_close_20dp = 2131230928;
  
  public static final int ic_close_white = 2131230930;
  
  public static final int ic_close_white_24dp = 2131230931;
  
  public static final int ic_done_black_24dp = 2131230953;
  
  public static final int ic_done_white_24dp = 2131230954;
  
  public static final int ic_globe_grey = 2131230987;
  
  public static final int ic_globe_grey_24dp = 2131230988;
  
  /**
   * The three ic_mtrl_chip constants form a short contiguous run, 2131231002 to 2131231004, and
   * the next constant jumps to 2131231023.
   */
  public static final int ic_mtrl_chip_checked_black = 2131231002;
  
  public static final int ic_mtrl_chip_checked_circle = 2131231003;
  
  public static final int ic_mtrl_chip_close_circle = 2131231004;
  
  public static final int ic_recent_25dp = 2131231023;
  
  public static final int ic_save_20dp = 2131231026;
  
  public static final int ic_search_20dp = 2131231027;
  
  public static final int ic_search_white = 2131231030;
  
  public static final int ic_search_white_24dp = 2131231031;
  
  public static final int ic_star_background = 2131231039;
  
  public static final int ic_star_outline_grey600_24dp = 2131231040;
  
  public static final int ic_star_yellow_24dp = 2131231041;
  
  public static final int mtrl_snackbar_background = 2131231077;
  
  public static final int mtrl_tabs_default_indicator = 2131231078;
  
  /**
   * navigation_empty_icon through notify_panel_notification_icon_bg form one unbroken run,
   * 2131231081 to 2131231093: thirteen constants, each one apart.
   */
  public static final int navigation_empty_icon = 2131231081;
  
  public static final int notification_action_background = 2131231082;
  
  public static final int notification_bg = 2131231083;
  
  public static final int notification_bg_low = 2131231084;
  
  public static final int notification_bg_low_normal = 2131231085;
  
  public static final int notification_bg_low_pressed = 2131231086;
  
  public static final int notification_bg_normal = 2131231087;
  
  public static final int notification_bg_normal_pressed = 2131231088;
  
  public static final int notification_icon_background = 2131231089;
  
  public static final int notification_template_icon_bg = 2131231090;
  
  public static final int notification_template_icon_low_bg = 2131231091;
  
  public static final int notification_tile_bg = 2131231092;
  
  public static final int notify_panel_notification_icon_bg = 2131231093;
  
  /**
   * The two outlined_button constants are adjacent, 2131231101 and 2131231102. They sit between
   * gaps of 8 before and 12 after.
   */
  public static final int outlined_button_background_blue = 2131231101;
  
  public static final int outlined_button_background_disabled = 2131231102;
  
  public static final int setting_background = 2131231114;
  
  public static final int spinner_item_view = 2131231121;
  
  public static final int time_slot = 2131231132;
  
  public static final int tooltip_frame_dark = 2131231133;
  
  /**
   * Largest value in the table, 2131231134. It is still below Integer.MAX_VALUE of 2147483647, so
   * every value fits in an int and comparing any two cannot overflow.
   */
  public static final int tooltip_frame_light = 2131231134;
}
