package com.garnelin.cirrusinsight.ui.widget;

/**
 * MenuEntry represents a menu or submenu item.
 */
public class MenuEntry {
    /**
     * MENU is a parent entry; SUBMENU is a child entry.
     */
    public enum Kind { MENU, SUBMENU }

    /**
     * Get the data passed in the MenuEntry during construction
     * @return The Object associated with this MenuEntry and null if none was set
     */
    public Object getData() {
        return data;
    }

    /**
     * Get the resource id for the icon associated with this MenuEntry
     *
     * @return The resource id of the associated icon
     */
    public int getIconResId() {
        return iconResId;
    }

    /**
     * Get the unique id for this MenuEntry
     *
     * @return The integer id associated with this MenuEntry
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * Get the MenuEntry's enum category. Returns MENU if this MenuEntry represents a parent menu or
     * SUBMENU if it represents a child submenu.
     *
     * @return The MenuEntry type. Returns MENU if this MenuEntry represents a parent menu or
     * SUBMENU if it represents a child submenu.
     */
    public Kind getKind() {
        return kind;
    }

    /**
     * Returns the String name given to the MenuEntry during construction
     *
     * @return The String name given to the MenuEntry during construction
     */
    public String getTitle() {
        return title;
    }

    /**
     * Whether this MenuEntry should be able to be clicked or not.
     *
     * @return True if this MenuEntry is clickable, false otherwise
     */
    public boolean isClickable() {
        return clickable;
    }

    /**
     * Start from menu or subMenu. Both set clickable to false, the icon to 0 and leave data null.
     * A Builder made with new Builder() directly has a null kind and a null title.
     */
    public static class Builder {
        private int itemId;
        private String title;
        private int iconResId;
        private Kind kind;
        private boolean clickable;
        private Object data;

        public static Builder menu(int itemId, String title) {
            Builder b = new Builder();
            b.itemId = itemId;
            b.title = title;
            b.kind = Kind.MENU;
            b.clickable = false;
            // Stays 0 unless setIconResId is called.
            b.iconResId = 0;
            return b;
        }

        public static Builder subMenu(int itemId, String title) {
            Builder b = new Builder();
            b.itemId = itemId;
            b.title = title;
            b.kind = Kind.SUBMENU;
            b.clickable = false;
            b.iconResId = 0;
            return b;
        }

        public Builder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public Builder setData(Object data) {
            this.data = data;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        /**
         * Copies the current values, so later setter calls on this Builder don't affect entries
         * already built. The data object is shared by reference.
         */
        public MenuEntry build() {
            return new MenuEntry(title, iconResId, kind, itemId, clickable, data);
        }
    }

    /**
     * All fields are final. Only the state inside data can change after build.
     */
    private final Object data;
    private final String title;
    private final int iconResId;
    private final Kind kind;
    private final int itemId;
    private final boolean clickable;

    private MenuEntry(String title, int iconResId, Kind kind, int itemId, boolean clickable, Object
            data) {
        this.title = title;
        this.iconResId = iconResId;
        this.kind = kind;
        this.itemId = itemId;
        this.clickable = clickable;
        this.data = data;
    }
}
