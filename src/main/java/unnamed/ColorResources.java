/*
 * Holds a fixed table of public static final int fields and nothing else: no methods, no instance
 * state, and the class is final so it cannot be subclassed. Most fields are compile-time
 * constants, which javac copies into every class that reads them, so a changed value reaches those
 * classes only after they are recompiled. Five fields are blank finals set in the static block;
 * they are read at run time, and the first access to one triggers this class's initialization.
 * Names are sorted in ASCII order, values rise with them, and every value is distinct, from
 * 0x7f060000 to 0x7f060166.
 */
package unnamed;

public final class ColorResources {

	/**
	 * This is the smallest value in the table, and each later field holds a larger value than the
	 * one before it, so name order and value order agree. Every value has 7 as its top hex digit,
	 * so all of them are positive ints.
	 */
	public static final int abc_background_cache_hint_selector_material_dark = 0x7f060000;

	public static final int abc_background_cache_hint_selector_material_light = 0x7f060001;

	public static final int abc_btn_colored_borderless_text_material = 0x7f060002;

	public static final int abc_btn_colored_text_material = 0x7f060003;

	public static final int abc_color_highlight_material = 0x7f060004;

	public static final int abc_hint_foreground_material_dark = 0x7f060005;

	public static final int abc_hint_foreground_material_light = 0x7f060006;

	public static final int abc_input_method_navigation_guard = 0x7f060007;

	public static final int abc_primary_text_disable_only_material_dark = 0x7f060008;

	public static final int abc_primary_text_disable_only_material_light = 0x7f060009;

	public static final int abc_primary_text_material_dark = 0x7f06000a;

	public static final int abc_primary_text_material_light = 0x7f06000b;

	public static final int abc_search_url_text = 0x7f06000c;

	public static final int abc_search_url_text_normal = 0x7f06000d;

	public static final int abc_search_url_text_pressed = 0x7f06000e;

	public static final int abc_search_url_text_selected = 0x7f06000f;

	public static final int abc_secondary_text_material_dark = 0x7f060010;

	public static final int abc_secondary_text_material_light = 0x7f060011;

	public static final int abc_tint_btn_checkable = 0x7f060012;

	public static final int abc_tint_default = 0x7f060013;

	public static final int abc_tint_edittext = 0x7f060014;

	public static final int abc_tint_seek_thumb = 0x7f060015;

	public static final int abc_tint_spinner = 0x7f060016;

	public static final int abc_tint_switch_track = 0x7f060017;

	/**
	 * Values are not consecutive: this field is 0x7f06001a while the previous one is 0x7f060017.
	 * No constant can be derived from another by adding an offset, and 0x7f060018 and 0x7f060019
	 * match no field in this class.
	 */
	public static final int accent_material_dark = 0x7f06001a;

	public static final int accent_material_light = 0x7f06001b;

	public static final int action_bar_background = 0x7f06001c;

	public static final int available = 0x7f060028;

	public static final int background_floating_material_dark = 0x7f060029;

	public static final int background_floating_material_light = 0x7f06002a;

	public static final int background_material_dark = 0x7f06002b;

	public static final int background_material_light = 0x7f06002c;

	public static final int bg_gray = 0x7f06002e;

	public static final int bg_white = 0x7f060030;

	public static final int black = 0x7f060031;

	public static final int body_30 = 0x7f060033;

	public static final int bright_foreground_disabled_material_dark = 0x7f060035;

	public static final int bright_foreground_disabled_material_light = 0x7f060036;

	public static final int bright_foreground_inverse_material_dark = 0x7f060037;

	public static final int bright_foreground_inverse_material_light = 0x7f060038;

	public static final int bright_foreground_material_dark = 0x7f060039;

	public static final int bright_foreground_material_light = 0x7f06003a;

	public static final int button_material_dark = 0x7f060043;

	public static final int button_material_light = 0x7f060044;

	public static final int button_text_blue = 0x7f06004e;

	public static final int calendar_available_background = 0x7f060053;

	public static final int calendar_available_text = 0x7f060054;

	public static final int calendar_background = 0x7f060055;

	public static final int calendar_border = 0x7f060056;

	/**
	 * This is a blank final with no initializer, so Java requires the static block to assign it
	 * exactly once; leaving out or repeating that assignment fails compilation. Because it is not
	 * a compile-time constant, it cannot label a case in a switch. Its value, 0x7f060057, still
	 * sits between calendar_border at 0x7f060056 and calendar_disabled at 0x7f060058.
	 */
	public static final int calendar_current_day;

	public static final int calendar_disabled = 0x7f060058;

	public static final int calendar_event = 0x7f060059;

	public static final int calendar_event_background = 0x7f06005a;

	public static final int calendar_event_border = 0x7f06005b;

	public static final int calendar_event_text = 0x7f06005c;

	public static final int calendar_label_background = 0x7f06005d;

	public static final int calendar_label_text = 0x7f06005e;

	public static final int cardview_dark_background = 0x7f06005f;

	public static final int cardview_light_background = 0x7f060060;

	public static final int cardview_shadow_end_color = 0x7f060061;

	public static final int cardview_shadow_start_color = 0x7f060062;

	public static final int cirrus_blue = 0x7f06006c;

	/**
	 * The widest step between neighbouring values is here: cirrus_blue is 0x7f06006c and this
	 * field is 0x7f060089, 29 apart.
	 */
	public static final int dark_gray = 0x7f060089;

	public static final int design_bottom_navigation_shadow_color = 0x7f06008b;

	public static final int design_default_color_primary = 0x7f06008c;

	/**
	 * A name that is a prefix of another sorts first, so design_default_color_primary holds
	 * 0x7f06008c and this longer name takes the next value, 0x7f06008d.
	 */
	public static final int design_default_color_primary_dark = 0x7f06008d;

	public static final int design_error = 0x7f06008e;

	public static final int design_fab_shadow_end_color = 0x7f06008f;

	public static final int design_fab_shadow_mid_color = 0x7f060090;

	public static final int design_fab_shadow_start_color = 0x7f060091;

	public static final int design_fab_stroke_end_inner_color = 0x7f060092;

	public static final int design_fab_stroke_end_outer_color = 0x7f060093;

	public static final int design_fab_stroke_top_inner_color = 0x7f060094;

	public static final int design_fab_stroke_top_outer_color = 0x7f060095;

	public static final int design_snackbar_background_color = 0x7f060096;

	public static final int design_tint_password_toggle = 0x7f060097;

	public static final int dim_foreground_disabled_material_dark = 0x7f060099;

	public static final int dim_foreground_disabled_material_light = 0x7f06009a;

	public static final int dim_foreground_material_dark = 0x7f06009b;

	public static final int dim_foreground_material_light = 0x7f06009c;

	public static final int divider = 0x7f06009d;

	public static final int error_color_material_dark = 0x7f0600a7;

	public static final int error_color_material_light = 0x7f0600a8;

	public static final int foreground_material_dark = 0x7f0600ae;

	public static final int foreground_material_light = 0x7f0600af;

	public static final int gray = 0x7f0600b2;

	public static final int header_background = 0x7f0600b4;

	public static final int headings = 0x7f0600b5;

	public static final int highlighted_text_material_dark = 0x7f0600b6;

	public static final int highlighted_text_material_light = 0x7f0600b7;

	public static final int hint_text = 0x7f0600b8;

	/**
	 * Classes that read this field fetch it at run time rather than having the value copied in
	 * when they compile, so a change to it here takes effect without recompiling them.
	 */
	public static final int icon;

	public static final int icon_dark = 0x7f0600ba;

	public static final int item_background_normal_transparent = 0x7f0600c3;

	public static final int item_background_pressed_transparent = 0x7f0600c6;

	public static final int light_gray = 0x7f0600c9;

	public static final int location_header_background = 0x7f0600ca;

	public static final int material_blue_grey_800 = 0x7f0600cd;

	public static final int material_blue_grey_900 = 0x7f0600ce;

	public static final int material_blue_grey_950 = 0x7f0600cf;

	public static final int material_deep_teal_200 = 0x7f0600d0;

	public static final int material_deep_teal_500 = 0x7f0600d1;

	public static final int material_grey_100 = 0x7f0600d2;

	public static final int material_grey_300 = 0x7f0600d3;

	/**
	 * Names compare as strings, not as numbers: grey_50 comes after grey_300 because the character
	 * 5 sorts above 3. That is why it holds 0x7f0600d4 and not a value below grey_100's
	 * 0x7f0600d2.
	 */
	public static final int material_grey_50 = 0x7f0600d4;

	public static final int material_grey_600 = 0x7f0600d5;

	public static final int material_grey_800 = 0x7f0600d6;

	public static final int material_grey_850 = 0x7f0600d7;

	public static final int material_grey_900 = 0x7f0600d8;

	public static final int mtrl_bottom_nav_colored_item_tint = 0x7f0600db;

	public static final int mtrl_bottom_nav_item_tint = 0x7f0600dc;

	public static final int mtrl_btn_bg_color_disabled = 0x7f0600dd;

	public static final int mtrl_btn_bg_color_selector = 0x7f0600de;

	public static final int mtrl_btn_ripple_color = 0x7f0600df;

	public static final int mtrl_btn_stroke_color_selector = 0x7f0600e0;

	public static final int mtrl_btn_text_btn_ripple_color = 0x7f0600e1;

	public static final int mtrl_btn_text_color_disabled = 0x7f0600e2;

	public static final int mtrl_btn_text_color_selector = 0x7f0600e3;

	public static final int mtrl_btn_transparent_bg_color = 0x7f0600e4;

	public static final int mtrl_chip_background_color = 0x7f0600e5;

	public static final int mtrl_chip_close_icon_tint = 0x7f0600e6;

	public static final int mtrl_chip_ripple_color = 0x7f0600e7;

	public static final int mtrl_chip_text_color = 0x7f0600e8;

	public static final int mtrl_fab_ripple_color = 0x7f0600e9;

	public static final int mtrl_scrim_color = 0x7f0600ea;

	public static final int mtrl_tabs_colored_ripple_color = 0x7f0600eb;

	public static final int mtrl_tabs_icon_color_selector = 0x7f0600ec;

	public static final int mtrl_tabs_icon_color_selector_colored = 0x7f0600ed;

	public static final int mtrl_tabs_legacy_text_color_selector = 0x7f0600ee;

	public static final int mtrl_tabs_ripple_color = 0x7f0600ef;

	public static final int mtrl_text_btn_text_color_selector = 0x7f0600f0;

	/**
	 * The underscore sorts below lowercase letters, so mtrl_text_btn_text_color_selector at
	 * 0x7f0600f0 comes before the mtrl_textinput names that start here.
	 */
	public static final int mtrl_textinput_default_box_stroke_color = 0x7f0600f1;

	public static final int mtrl_textinput_disabled_color = 0x7f0600f2;

	public static final int mtrl_textinput_filled_box_default_background_color = 0x7f0600f3;

	public static final int mtrl_textinput_hovered_box_stroke_color = 0x7f0600f4;

	public static final int notification_action_color_filter = 0x7f060104;

	public static final int notification_icon_bg_color = 0x7f060105;

	public static final int outlined_button_disabled = 0x7f06010d;

	public static final int primary_dark_material_dark = 0x7f060111;

	public static final int primary_dark_material_light = 0x7f060112;

	public static final int primary_material_dark = 0x7f060113;

	public static final int primary_material_light = 0x7f060114;

	public static final int primary_text = 0x7f060115;

	public static final int primary_text_default_material_dark = 0x7f060116;

	public static final int primary_text_default_material_light = 0x7f060117;

	public static final int primary_text_disabled_material_dark = 0x7f060119;

	public static final int primary_text_disabled_material_light = 0x7f06011a;

	public static final int primary_text_inverse = 0x7f06011b;

	/**
	 * Like the other blank finals, it keeps the rising order once assigned: 0x7f060120 sits above
	 * primary_text_inverse at 0x7f06011b and below ripple_material_dark at 0x7f060122.
	 */
	public static final int required_text;

	public static final int ripple_material_dark = 0x7f060122;

	public static final int ripple_material_light = 0x7f060123;

	public static final int secondary_text = 0x7f060126;

	public static final int secondary_text_dark = 0x7f060127;

	public static final int secondary_text_default_material_dark = 0x7f060128;

	public static final int secondary_text_default_material_light = 0x7f060129;

	public static final int secondary_text_disabled_material_dark = 0x7f06012a;

	public static final int secondary_text_disabled_material_light = 0x7f06012b;

	public static final int setting_background_activated = 0x7f06012d;

	public static final int setting_background_normal = 0x7f06012e;

	public static final int setting_background_pressed = 0x7f06012f;

	/**
	 * Reading this field from another class triggers initialization of this class, which runs the
	 * whole static block and so sets all five blank finals at once.
	 */
	public static final int status_bar_background;

	public static final int switch_thumb_disabled_material_dark = 0x7f06014c;

	public static final int switch_thumb_disabled_material_light = 0x7f06014d;

	public static final int switch_thumb_material_dark = 0x7f06014e;

	public static final int switch_thumb_material_light = 0x7f06014f;

	public static final int switch_thumb_normal_material_dark = 0x7f060150;

	public static final int switch_thumb_normal_material_light = 0x7f060151;

	public static final int tooltip_background_dark = 0x7f060158;

	public static final int tooltip_background_light = 0x7f060159;

	public static final int transparent = 0x7f06015f;

	/**
	 * This is the last name in sort order and also the largest value, 0x7f060166, assigned in the
	 * static block.
	 */
	public static final int white;

	// These are assigned at class initialization rather than as compile-time constants.
	static {
		// The five assignments write independent fields, so their order here does not matter. Each
		// is the only write its field ever receives, since a final cannot be reassigned.
		calendar_current_day = 0x7f060057;
		icon = 0x7f0600b9;
		required_text = 0x7f060120;
		status_bar_background = 0x7f060137;
		white = 0x7f060166;
	}
}
