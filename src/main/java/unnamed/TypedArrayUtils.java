/*
 * Reads attributes from a TypedArray, resolving color state lists and drawables from their
 * resource ids through AppCompatResources. When an attribute has no value, no resource id, or
 * AppCompat returns null, the TypedArray's own getter is used. Two further helpers either wrap an
 * attribute's resource id in a TintInfo or pick between two attribute indexes depending on whether
 * the first has a value.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class TypedArrayUtils {

    /**
     * Retrieves a color tint.
     */
    public static ColorStateList resolveColorStateList(final Context context,
                                                       final TypedArray a, final int attr) {
        if (!a.hasValue(attr)) {
            return a.getColorStateList(attr);
        }
        // A 0 id means the value is not a resource reference, for example an inline color, so only
        // the TypedArray can resolve it.
        final int colorValue = a.getResourceId(attr, 0);

        if (colorValue != 0) {
            final ColorStateList value = AppCompatResources.getColorStateList(context, colorValue);
            if (value != null) {
                return value;
            }
        }
        return a.getColorStateList(attr);
    }

    public static Drawable resolveDrawable(final Context context,
                                           final TypedArray a, final int attr) {
        if (!a.hasValue(attr)) {
            return a.getDrawable(attr);
        }
        final int resourceId = a.getResourceId(attr, 0);

        if (resourceId != 0) {
            final Drawable value = AppCompatResources.getDrawable(context, resourceId);
            if (value != null) {
                return value;
            }
        }
        return a.getDrawable(attr);
    }

    /**
     * Returns null when the attribute is missing or is not a resource reference, so callers must
     * check the result.
     */
    public static TintInfo resolveResourceObject(final Context context,
      final TypedArray a, final int dropdown) {
        if (a.hasValue(dropdown)) {
            final int id = a.getResourceId(dropdown, 0);
            if (id != 0) {
                return new TintInfo(context, id);
            }
        }
        return null;
    }

    /**
     * Returns dropdown when that attribute has a value and paddingVertical otherwise, so the first
     * index takes precedence.
     */
    static int getIndexIfPresent(final TypedArray a, final int dropdown,
                                 final int paddingVertical) {
        if (a.hasValue(dropdown)) {
            return dropdown;
        }
        return paddingVertical;
    }
}
