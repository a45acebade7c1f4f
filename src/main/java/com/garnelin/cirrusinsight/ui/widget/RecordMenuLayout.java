/*
 * Builds a vertical floating menu of colored-dot options stacked upward from the bottom, plus one
 * extra button that shows either a hidden-option count or an edit label. The extra button is
 * created in init and is child 0, so options added through addOption sit at indices 1 and up and
 * are reported to the listener as index minus one. onLayout replaces LinearLayout's placement with
 * a read-only or an editable pass. Both passes set hasOverflow, which the click handler reads to
 * decide what the extra button does, so its meaning follows the last layout.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

public class RecordMenuLayout extends LinearLayout {

    private static final String TAG = RecordMenuLayout.class.getSimpleName();

    public interface OnOptionClickListener {
        public void onRecordSelected(RecordMenuLayout menu, int index);
        public void onEditRecordMenu(RecordMenuLayout menu);
        public void onViewMoreRecords(RecordMenuLayout menu);
	}

    /**
     * Vertical gap in pixels between stacked items; the first option (child 1) gets none.
     */
    private int actionOffset;
    private boolean editEnabled;
    private TextView moreButton;
    private boolean hasOverflow;
    public OnOptionClickListener optionClickListener;

	public RecordMenuLayout(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public RecordMenuLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public RecordMenuLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	/**
	 * Shared by the extra button and every option; the loop starts at 1 to skip the extra button
	 * at child 0, so child 3, for example, is reported as option 2.
	 */
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (optionClickListener == null) {
				return;
			} else if (v == moreButton) {
                if (hasOverflow) {
                    optionClickListener.onViewMoreRecords(RecordMenuLayout.this);
                } else {
                    optionClickListener.onEditRecordMenu(RecordMenuLayout.this);
                }
			} else {
				for (int i = 1, childCount = getChildCount(); i < childCount; i++) {
					if (v == getChildAt(i)) {
                        optionClickListener.onRecordSelected(RecordMenuLayout.this, i - 1);
					}
				}
			}
		}
	};

	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        setOrientation(VERTICAL);
		actionOffset = getResources().getDimensionPixelSize(R.dimen.fab_action_offset);

        moreButton = createMoreButton();
        moreButton.setOnClickListener(itemClickListener);
        addView(moreButton);
	}

    private TextView createItemView(int dotColor, String label) {
        TextView action = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.fab_action, this, false);
        action.setText(label);

        int size = getResources().getDimensionPixelSize(R.dimen.fab_crm_dot_size);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicHeight(size);
        dot.setIntrinsicWidth(size);
        dot.setBounds(0, 0, size, size);
        dot.getPaint().setColor(dotColor);

        action.setCompoundDrawables(dot, null, null, null);
        return action;
    }

    private TextView createMoreButton() {
        // Same inflated view as an option, but with a transparent dot and no text; the label is
        // set during layout.
        TextView action = createItemView(Color.TRANSPARENT, null);
        action.setBackgroundResource(R.drawable.background_fab_more_records);
        action.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.white));
        return action;
    }

    public void addOption(int dotColor, String label) {
        TextView action = createItemView(dotColor, label);
        action.setOnClickListener(itemClickListener);
        addView(action);
    }

    private void layoutReadOnlyChildren(int l, int t, int r, int b) {
        final int menuHeight = b - t;

        // Layout children from the bottom up; on overflow the more button takes the place of the
        // last option that would have been laid out
        int used = 0;
        final int x = getPaddingLeft();
        final int childCount = getChildCount();
        // Each option is placed only once the next one is known to fit, so on overflow the held
        // option can be skipped.
        View pendingAction = null;
        hasOverflow = false;

        for (int i = 0; i < childCount; i++) {
            View action = getChildAt(i);

            if (action == moreButton || action.getVisibility() == GONE) {
                continue;
            }

            // Running height from the menu bottom up to this option's top; e.g. with 40 px items
            // and a 10 px gap, child 1 reaches 40 and child 2 reaches 90.
            int heightUsed = action.getMeasuredHeight() + used + (i > 1 ? actionOffset : 0);
            if (heightUsed > menuHeight) {
                hasOverflow = true;
                // Counts children from i onward plus the option whose slot the extra button takes:
                // with 6 children (extra + 5 options) overflowing at i = 4, the label shows 3.
                int moreHiddenOptions = childCount - i + 1;
                String moreOptionsLabel =
                        getContext().getString(R.string.fab_view_more_records, moreHiddenOptions);
                moreButton.setText(moreOptionsLabel);
                layoutChild(moreButton, x, menuHeight - used);
                pendingAction = null;
                break;
            }

            if (pendingAction != null) {
                layoutChild(pendingAction, x, menuHeight - used);
            }

            pendingAction = action;
            used = heightUsed;
        }

        if (pendingAction != null) {
            layoutChild(pendingAction, x, menuHeight - used);
        }

        if (!hasOverflow) {
            // A zero-size rectangle keeps the extra button from showing when everything fits.
            moreButton.layout(0, 0, 0, 0);
        }
    }

    /**
     * The bottom argument becomes the child's top edge, plus its top margin; callers pass
     * menuHeight minus the running total, so each item ends just above those below it.
     */
    private static void layoutChild(View child, int x, int bottom) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();

        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int childLeft = x + params.leftMargin;
        int childBottom = bottom + params.topMargin;

        child.layout(childLeft, childBottom, childLeft + width, childBottom + height);
    }

    private void layoutEditableChildren(int l, int t, int r, int b) {
        final int menuHeight = b - t;

        // Space reserved at the top for the extra button and its gap; options must fit in what
        // remains, e.g. a 500 px menu with a 60 px reservation takes options up to 440 px.
        final int moreHeight = moreButton.getMeasuredHeight() + actionOffset;
        int used = 0;
        final int x = getPaddingLeft();
        final int childCount = getChildCount();
        int hiddenOptions = 0;

        for (int i = 0; i < childCount; i++) {
            View action = getChildAt(i);

            if (action == moreButton || action.getVisibility() == GONE) {
                continue;
            }

            int heightUsed = action.getMeasuredHeight() + used + (i > 1 ? actionOffset : 0);
            if (heightUsed > menuHeight - moreHeight) {
                // Unlike the read-only pass, no placed option is given up, so this counts only
                // children from i onward.
                hiddenOptions = childCount - i;
                break;
            }

            layoutChild(action, x, menuHeight - heightUsed);
            used = heightUsed;
        }

        hasOverflow = hiddenOptions > 0;
        if (hiddenOptions > 0) {
            String moreOptionsLabel =
                    getContext().getString(R.string.fab_view_more_records, hiddenOptions);
            moreButton.setText(moreOptionsLabel);
        } else {
            moreButton.setText(R.string.fab_edit_record_menu);
        }
        // In edit mode the extra button always shows, one gap above the topmost placed option.
        layoutChild(moreButton, x, menuHeight - used - moreHeight);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (editEnabled) {
            layoutEditableChildren(l, t, r, b);
        } else {
            layoutReadOnlyChildren(l, t, r, b);
        }
	}

    /**
     * Only stored; the new mode applies at the next layout pass, since no relayout is requested
     * here.
     */
    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
    }

	public void setOnOptionClickListener(OnOptionClickListener listener) {
		optionClickListener = listener;
	}

}
