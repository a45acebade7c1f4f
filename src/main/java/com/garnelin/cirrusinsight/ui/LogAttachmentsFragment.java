/*
 * Lets the user choose attachments from a given set of part ids. newInstance stores the available
 * ids and any preselected ids. onCreate loads the matching parts from DatabaseManager into an
 * AttachmentListAdapter and marks the preselected ones by position. Saving maps the selected
 * positions back to ids and passes them to the host's LogAttachmentsCallback.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;
import com.garnelin.cirrusinsight.ui.widget.LinearDividerDecoration;

import java.util.List;

import unnamed.AttachmentListAdapter;
import unnamed.KeyboardHelper;

public class LogAttachmentsFragment extends BaseFragment {

  private static final String ARG_AVAILABLE_IDS = "argAvailableIds";
  private static final String ARG_SELECTED_IDS = "argSelectedIds";

  /**
   * Adapter position i stands for availableIds[i], so the mapping depends on getParts returning
   * the parts in the same order as the ids.
   */
  private long[] availableIds;
  private AttachmentListAdapter adapter;
  private LogAttachmentsCallback callback;

  public static LogAttachmentsFragment newInstance(
      long[] availableIds,
      long[] selectedIds
  ) {
    LogAttachmentsFragment fragment = new LogAttachmentsFragment();
    Bundle bundle = new Bundle();

    bundle.putLongArray(ARG_AVAILABLE_IDS, availableIds);
    bundle.putLongArray(ARG_SELECTED_IDS, selectedIds);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_save_selected:
        // For example, with availableIds {11, 22, 33} and selected positions [0, 2], the host
        // receives {11, 33}.
        List<Integer> selectedIndexes = adapter.getSelectedPositions();
        final int SIZE = selectedIndexes.size();
        long[] selectedIds = new long[SIZE];

        for (int i = 0; i < SIZE; i++) {
          selectedIds[i] = availableIds[selectedIndexes.get(i)];
        }

        callback.onAttachmentsSelected(selectedIds);
        return true;
      default:
        // Any other menu item is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    setTitleResource(R.string.title_add_attachments);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      callback = (LogAttachmentsCallback) context;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement "
          + LogAttachmentsCallback.class.getSimpleName());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    // This array is indexed directly both when marking preselected ids and on save.
    availableIds = bundle.getLongArray(ARG_AVAILABLE_IDS);

    long[] selectedIds = bundle.getLongArray(ARG_SELECTED_IDS);

    DatabaseManager dbManager = DatabaseManager.getInstance(getContext());
    List<MessageSinglePart> attachmentList = dbManager.getParts(availableIds);
    adapter = new AttachmentListAdapter(attachmentList);

    // A null selection marks nothing. Ids missing from availableIds are skipped, and if an id
    // appears twice only its first position is marked.
    if (selectedIds != null) {
      for (long attachId : selectedIds) {
        for (int i = 0; i < availableIds.length; ++i) {
          if (attachId == availableIds[i]) {
            adapter.setSelected(i, true);
            break;
          }
        }
      }
    }

    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.log_attachments, menu);
    tintMenuIcons(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_recyclerview, container, false);

    // The keyboard is hidden whenever the view is created, so it does not cover the list.
    KeyboardHelper.hideKeyboard(getContext(), root);

    RecyclerView attachmentView = (RecyclerView) root.findViewById(R.id.recyclerView);
    attachmentView.setLayoutManager(new LinearLayoutManager(getActivity()));
    attachmentView.addItemDecoration(new LinearDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, 2));
    attachmentView.setAdapter(adapter);

    return root;
  }

  /**
   * The host activity must implement this interface, which onAttach checks; it receives the chosen
   * ids in adapter order.
   */
  public interface LogAttachmentsCallback {

    void onAttachmentsSelected(long[] selectedAttachmentIds);

  }
}
