/*
 * Shows the option groups passed in its arguments in a RecyclerView, and asks through a yes/no
 * dialog whether to delete an option the adapter reports as chosen. Choosing an option stores its
 * text in selectedOption and opens the dialog. The yes button removes the option from the adapter
 * and from the partner portal store, and the no button gives it back to the adapter. addItem adds
 * an option to the adapter and the store together. selectedOption is saved with instance state,
 * and onCreate reattaches a dialog that is still showing, so an answer given after recreation
 * still applies to the right option.
 */
package com.garnelin.cirrusinsight.ui;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.PartnerPortalStore;
import com.garnelin.cirrusinsight.ui.widget.SwipeableViewHolder;

import unnamed.DeletableOptionsAdapter;
import unnamed.MessageDialogFragment;
import unnamed.OptionGroup;
import unnamed.OptionsAdapter;

/**
 * This class is used to present a list of options in the form of a RecyclerView.
 * Items after the initial group can be swiped to delete them.
 *
 */
public class OptionListFragment extends OptionsListFragment
        implements DeletableOptionsAdapter.OnOptionChosenListener, MessageDialogFragment.DialogButtonListener {

    public static final String TAG = OptionListFragment.class.getSimpleName();

    /**
     * Text of the option the delete dialog is asking about. It is set before the dialog opens and
     * read when a button is clicked, because the dialog callback only carries a button index.
     */
    private String selectedOption;
    private boolean showBlankHeader;
    /**
     * Number of rows that form the initial content: the first group's options, plus one when the
     * blank header is shown, or 0 when no groups were given. Swipes only act on rows after this
     * count, and addItem compares the item count against it.
     */
    private int headerCount;

    /**
     * Stores the groups, the selection index and the header flag as arguments, so they are
     * restored with the fragment. onCreate reads the array and the header flag back under these
     * keys.
     */
    public static OptionListFragment newInstance(OptionGroup[] groups, int selectedOption,
                                                 boolean showBlankHeader) {
        OptionListFragment fragment = new OptionListFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("argArray", groups);
        args.putInt("argSelection", selectedOption);
        args.putBoolean("argShowBlankHeader", showBlankHeader);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by the deletable adapter. It records the option before the dialog opens, because the
     * dialog's answer arrives later with only a button index.
     */
    @Override
    public void onOptionChosen(String optionText) {
        selectedOption = optionText;
        showDeleteDialog();
    }

    /**
     * The tag deleteOptionDialog is also what onCreate looks up to reattach the listener, so both
     * places must use the same string.
     */
    private void showDeleteDialog() {
        MessageDialogFragment fragment = MessageDialogFragment.newButtonDialog(null,
                getString(R.string.dialog_delete_partner_login),
                getString(R.string.button_yes), null, getString(R.string.button_no));
        fragment.setOnButtonListener(this);
        fragment.show(getFragmentManager(), "deleteOptionDialog");
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialog, int whichButton) {
        // 0 is the "yes" button, 2 the "no" button
        switch (whichButton) {
            // Yes removes the option from the list and also removes the stored URL kept under the
            // same option text.
            case 0:
                ((DeletableOptionsAdapter) optionsAdapter).removeOption(selectedOption);
                PartnerPortalStore.getInstance(getContext()).removeUrl(selectedOption);
                break;
            // No hands the option back to the adapter through restoreOption and leaves the store
            // unchanged. Any other button index does nothing.
            case 2:
                ((DeletableOptionsAdapter) optionsAdapter).restoreOption(selectedOption);
                break;
        }
    }

    /**
     * Keeps the pending option across recreation, so a dialog answered afterwards still knows
     * which option it refers to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("savedOption", selectedOption);
    }

    /**
     * The casts to DeletableOptionsAdapter elsewhere in this class depend on this return type. Any
     * other adapter would make them throw ClassCastException.
     */
    @Override
    protected OptionsAdapter createAdapter() {
        return new DeletableOptionsAdapter(this);
    }

    /**
     * When a blank header is shown and the list holds exactly the initial rows, the option starts
     * a new untitled group. Otherwise it is appended through the adapter. Example: with a blank
     * header and a first group of 3 options, headerCount is 4, so an item added while the count is
     * 4 becomes a new group. In both cases the option text is then stored with its code.
     */
    public void addItem(String optionText, String code) {
        if (showBlankHeader && optionsAdapter.getItemCount() == headerCount) {
            OptionGroup group = new OptionGroup(null, new String[] {optionText});
            optionsAdapter.addOptionGroup(group);
        } else {
            ((DeletableOptionsAdapter) optionsAdapter).addOption(optionText);
        }
        PartnerPortalStore.getInstance(getContext()).putUrl(optionText, code);
    }

    /**
     * Delegates to the adapter, so pos uses the adapter's row numbering, which includes header
     * rows.
     */
    public String getItemLabel(int pos) {
        return ((DeletableOptionsAdapter) optionsAdapter).getOptionLabel(pos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        showBlankHeader = args.getBoolean("argShowBlankHeader");
        int initialGroupCount = (showBlankHeader ? 1 : 0);
        OptionGroup groups[] = (OptionGroup[]) args.getParcelableArray("argArray");
        // Example: a blank header and a first group of 2 options give 1 + 2 = 3. A null or empty
        // array gives 0, whatever the header flag is.
        headerCount = (groups != null && groups.length > 0 ?
            initialGroupCount + groups[0].getOptions().length : 0);
        if (savedInstanceState != null) {
            selectedOption = savedInstanceState.getString("savedOption");
        }

        // Finds a delete dialog that is still showing after recreation and makes this instance its
        // button listener, so the answer reaches the current fragment.
        Fragment fragment = getFragmentManager().findFragmentByTag("deleteOptionDialog");
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).setOnButtonListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.setAdapter(optionsAdapter);

        // No drag directions and left swipe only. isLongPressDragEnabled returns false, so rows
        // never move by dragging.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only rows whose getAdapterPosition() exceeds headerCount and whose holder is a
                // SwipeableViewHolder react. A swipe sets swipe state 1 and does not remove the
                // item.
                if (viewHolder.getAdapterPosition() > headerCount &&
                        viewHolder instanceof SwipeableViewHolder) {
                    if (direction == ItemTouchHelper.LEFT) {
                        ((SwipeableViewHolder) viewHolder).setSwipeState(1);
                    }
                }
            }
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipeable rows after the initial content are drawn by the default UI util,
                // so other rows are not translated. The offset is recorded only while the finger
                // is down and moving left, which means dX is negative.
                if (viewHolder.getAdapterPosition() > headerCount &&
                        viewHolder instanceof SwipeableViewHolder) {
                    if (isCurrentlyActive && Float.compare(dX, 0) < 0) {
                        ((SwipeableViewHolder) viewHolder).setSwipeOffset(1, dX);
                    }
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView,
                            ((SwipeableViewHolder) viewHolder).getItemView(),
                            dX, dY, actionState, isCurrentlyActive);
                }
            }
        };
        // Attaching the helper connects the callback to the list's touches. Without this step no
        // swipe reaches onSwiped or onChildDraw.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        return view;
    }
}
