/*
 * Holds public int constants looked up by name, each fixed once the class initializes and never
 * changed afterwards.
 */
package unnamed;

public final class NotificationDimens {

    public static final int compat_button_inset_horizontal_material = 2131165289;
    public static final int compat_button_inset_vertical_material = 2131165290;
    public static final int compat_button_padding_horizontal_material = 2131165291;
    public static final int compat_button_padding_vertical_material = 2131165292;
    public static final int compat_control_corner_material = 2131165293;
    public static final int compat_notification_large_icon_max_height = 2131165294;
    public static final int compat_notification_large_icon_max_width = 2131165295;

    /**
     * Assigned in the static block, so it is not a compile-time constant: other classes read it at
     * run time instead of inlining the number, and unlike the constants with initializers it
     * cannot serve as a switch case label or annotation argument.
     */
    public static final int default_gap;

    public static final int notification_action_icon_size = 2131165472;
    public static final int notification_action_text_size = 2131165473;
    public static final int notification_big_circle_margin = 2131165474;
    public static final int notification_content_margin_start = 2131165475;
    public static final int notification_large_icon_height = 2131165476;
    public static final int notification_large_icon_width = 2131165477;
    public static final int notification_main_column_padding_top = 2131165478;
    public static final int notification_media_narrow_margin = 2131165479;
    public static final int notification_right_icon_size = 2131165480;
    public static final int notification_right_side_padding_top = 2131165481;
    public static final int notification_small_icon_background_padding = 2131165482;
    public static final int notification_small_icon_size_as_large = 2131165483;
    public static final int notification_subtext_size = 2131165484;
    public static final int notification_top_pad = 2131165485;
    public static final int notification_top_pad_large_text = 2131165486;

    static {
        // Runs once when the class initializes, before any read of default_gap from outside the
        // class.
        default_gap = 2131165310;
    }
}
