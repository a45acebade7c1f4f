/*
 * Answers two ViewGroup queries on every API level, calling the platform method where it exists
 * and otherwise computing a fallback from a tag, the background and the transition name.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public final class ViewGroupCompat {

	public static int getLayoutMode(ViewGroup viewGroup) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return viewGroup.getLayoutMode();
		} else {
			return 0;
		}
	}

	public static boolean isTransitionGroup(ViewGroup viewGroup) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			return viewGroup.isTransitionGroup();
		} else {

			Boolean value = (Boolean) viewGroup.getTag(androidx.core.R.id.tag_transition_group);

			// A missing tag counts as false, and any one of the three conditions is enough to
			// return true.
			return (value != null && value) ||
				viewGroup.getBackground() != null ||
				ViewCompat.getTransitionName(viewGroup) != null;
		}
	}
}
