/*
 * Resolves a theme attribute to a color, falling back to a color resource.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class ThemeColors {

    public static int resolveThemeColor(Context context,
                                        int attributeId, int defaultColorId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, outValue, true);
        // Only literal color values are returned directly; an unresolved attribute or any other
        // value type falls back to defaultColorId.
        if (outValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && outValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return outValue.data;
        } else {
            return ContextCompat.getColor(context, defaultColorId);
        }
    }
}
