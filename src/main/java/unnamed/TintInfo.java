package unnamed;

import android.content.Context;

/** A resource reference read from a styled attribute, with the context to load it in. */
public final class TintInfo {
    private final Context context;
    private final int resourceId;

    public TintInfo(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
    }

    public Context getContext() {
        return context;
    }

    public int getResourceId() {
        return resourceId;
    }
}
