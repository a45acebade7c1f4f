package unnamed;

/**
 * Holds a background color and a text color.
 */
public final class ThemeOptions extends DelegatingElement {

  /**
   * Colors are kept as plain strings; no format is checked in this class.
   */
  @ColumnName private String backgroundColor;
  @ColumnName private String textColor;

  // Overridden only to narrow the return type.

  @Override
  public ThemeOptions clone() {
    return (ThemeOptions) super.clone();
  }

  @Override
  public ThemeOptions set(String name, Object value) {
    return (ThemeOptions) super.set(name, value);
  }
}
