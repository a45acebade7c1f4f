/*
 * Integer constants for color resources, one per name, sorted by name. Every constant except
 * status_bar is initialized in its declaration.
 */
package com.garnelin.csk;

/**
 * Color resource identifiers.
 */
public final class ColorResources {
  /**
   * Each initialized static final int is a compile-time constant, so classes that read it get the
   * value compiled into their own code.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
  public static final int abc_background_cache_hint_selector_material_light = 2131099649;
  public static final int abc_btn_colored_borderless_text_material = 2131099650;
  public static final int abc_btn_colored_text_material = 2131099651;
  public static final int abc_color_highlight_material = 2131099652;
  public static final int abc_hint_foreground_material_dark = 2131099653;
  public static final int abc_hint_foreground_material_light = 2131099654;
  public static final int abc_input_method_navigation_guard = 2131099655;
  public static final int abc_primary_text_disable_only_material_dark = 2131099656;
  public static final int abc_primary_text_disable_only_material_light = 2131099657;
  public static final int abc_primary_text_material_dark = 2131099658;
  public static final int abc_primary_text_material_light = 2131099659;
  public static final int abc_search_url_text = 2131099660;
  public static final int abc_search_url_text_normal = 2131099661;
  public static final int abc_search_url_text_pressed = 2131099662;
  public static final int abc_search_url_text_selected = 2131099663;
  public static final int abc_secondary_text_material_dark = 2131099664;
  public static final int abc_secondary_text_material_light = 2131099665;
  public static final int abc_tint_btn_checkable = 2131099666;
  public static final int abc_tint_default = 2131099667;
  public static final int abc_tint_edittext = 2131099668;
  public static final int abc_tint_seek_thumb = 2131099669;
  public static final int abc_tint_spinner = 2131099670;
  public static final int abc_tint_switch_track = 2131099671;
  /**
   * Values rise with the names; gaps between neighboring values mean nothing here is declared for
   * those values.
   */
  public static final int accent_material_dark = 2131099674;
  public static final int accent_material_light = 2131099675;
  public static final int background_floating_material_dark = 2131099689;
  public static final int background_floating_material_light = 2131099690;
  public static final int background_material_dark = 2131099691;
  public static final int background_material_light = 2131099692;
  public static final int bright_foreground_disabled_material_dark = 2131099701;
  public static final int bright_foreground_disabled_material_light = 2131099702;
  public static final int bright_foreground_inverse_material_dark = 2131099703;
  public static final int bright_foreground_inverse_material_light = 2131099704;
  public static final int bright_foreground_material_dark = 2131099705;
  public static final int bright_foreground_material_light = 2131099706;
  public static final int browser_actions_bg_grey = 2131099707;
  public static final int browser_actions_divider_color = 2131099708;
  public static final int browser_actions_text_color = 2131099709;
  public static final int browser_actions_title_color = 2131099710;
  public static final int button_material_dark = 2131099715;
  public static final int button_material_light = 2131099716;
  public static final int dim_foreground_disabled_material_dark = 2131099801;
  public static final int dim_foreground_disabled_material_light = 2131099802;
  public static final int dim_foreground_material_dark = 2131099803;
  public static final int dim_foreground_material_light = 2131099804;
  public static final int error_color_material_dark = 2131099815;
  public static final int error_color_material_light = 2131099816;
  public static final int foreground_material_dark = 2131099822;
  public static final int foreground_material_light = 2131099823;
  public static final int highlighted_text_material_dark = 2131099830;
  public static final int highlighted_text_material_light = 2131099831;
  public static final int material_blue_grey_800 = 2131099853;
  public static final int material_blue_grey_900 = 2131099854;
  public static final int material_blue_grey_950 = 2131099855;
  public static final int material_deep_teal_200 = 2131099856;
  public static final int material_deep_teal_500 = 2131099857;
  public static final int material_grey_100 = 2131099858;
  public static final int material_grey_300 = 2131099859;
  public static final int material_grey_50 = 2131099860;
  public static final int material_grey_600 = 2131099861;
  public static final int material_grey_800 = 2131099862;
  public static final int material_grey_850 = 2131099863;
  public static final int material_grey_900 = 2131099864;
  public static final int notification_action_color_filter = 2131099908;
  public static final int notification_icon_bg_color = 2131099909;
  public static final int primary_dark_material_dark = 2131099921;
  public static final int primary_dark_material_light = 2131099922;
  public static final int primary_material_dark = 2131099923;
  public static final int primary_material_light = 2131099924;
  public static final int primary_text_default_material_dark = 2131099926;
  public static final int primary_text_default_material_light = 2131099927;
  public static final int primary_text_disabled_material_dark = 2131099929;
  public static final int primary_text_disabled_material_light = 2131099930;
  public static final int ripple_material_dark = 2131099938;
  public static final int ripple_material_light = 2131099939;
  public static final int secondary_text_default_material_dark = 2131099944;
  public static final int secondary_text_default_material_light = 2131099945;
  public static final int secondary_text_disabled_material_dark = 2131099946;
  public static final int secondary_text_disabled_material_light = 2131099947;
  /**
   * A blank final with no initializer must be assigned exactly once in a static initializer, or
   * the class does not compile.
   */
  public static final int status_bar;
  public static final int switch_thumb_disabled_material_dark = 2131099980;
  public static final int switch_thumb_disabled_material_light = 2131099981;
  public static final int switch_thumb_material_dark = 2131099982;
  public static final int switch_thumb_material_light = 2131099983;
  public static final int switch_thumb_normal_material_dark = 2131099984;
  public static final int switch_thumb_normal_material_light = 2131099985;
  public static final int tooltip_background_dark = 2131099992;
  public static final int tooltip_background_light = 2131099993;

  static {
    // Assigned here, status_bar is not a compile-time constant, so it cannot be a switch case
    // label and is read from this class at run time.
    status_bar = 2131099958;
  }
}
