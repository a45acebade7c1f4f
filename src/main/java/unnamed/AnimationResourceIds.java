/*
 * Integer constants named for fragment open, close and fade enter and exit animations, plus one
 * more entry. The values are fixed literals, one written in hex.
 */
package unnamed;

public final class AnimationResourceIds {
  public static final int fragment_close_enter = 2130771997;
  public static final int fragment_close_exit = 2130771998;
  public static final int fragment_fade_enter = 2130771999;
  public static final int fragment_fade_exit = 2130772000;
  public static final int fragment_open_enter = 2130772002;
  public static final int fragment_open_exit = 2130772003;

  public static final int fragment_fast_out_extra_slow_in = 0x7f010021;
}
