/*
 * Saves an alpha layer over the given rectangle, choosing the saveLayerAlpha overload by API
 * level, and returns the save count.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat
{
    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha)
    {
        // Strictly greater, so Lollipop itself still takes the overload with ALL_SAVE_FLAG.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        }
        else
        {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
