/*
 * Feeds a RecyclerView with a flattened, indented folder tree, plus an optional header row, an
 * optional footer row and an empty-state row when there are no folders. setFolders builds an
 * EmailFolderTree and caches its row count. Each bind maps the adapter position back to a tree
 * node by walking the tree in order. Clicks report the folder to the Listener and, when selection
 * is enabled, move the highlight; selectFolder moves it from outside. The tree, the row count and
 * the selected and active nodes are read by every bind, so each change to them is followed by a
 * notify call.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.List;

public class FolderDropdownAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String TAG = "o8";

  public interface Listener {
    void onFolderSelected(EmailFolder folder);
  }

  /**
   * Optional view hosted in row 0. While it is set, every folder position is shifted down by one
   * (see toNodePosition).
   */
  private View headerView;

  /**
   * Optional view hosted in the last row.
   */
  private View footerView;

  /**
   * Per-level indent in pixels for folder icons, read once from the default_margin dimension.
   */
  private final int margin;

  private EmailFolderTree rootNode;

  /**
   * Node picked by the user or by selectFolder. It may differ from activeNode, which is the row
   * actually drawn as activated.
   */
  private EmailFolderTree selectedNode;

  private EmailFolderTree activeNode;

  private boolean showEmptyState = true;

  private Listener listener;

  /**
   * Cached number of folder rows in the tree, 0 when there is no tree. updateItemCount keeps it in
   * sync so getItemCount does not walk the tree.
   */
  private int itemCount = 0;

  /**
   * Gates all selection and highlight handling. While false, clicks only notify the listener.
   */
  private boolean selectionEnabled = false;

  public FolderDropdownAdapter(Context context) {
    final Resources resources = context.getResources();
    this.margin = resources.getDimensionPixelSize(R.dimen.default_margin);
  }

  private void setRootFolders(List<EmailFolder> emailFolderEntities) {
    this.rootNode = EmailFolderTree.buildTree(emailFolderEntities);
    updateItemCount();
  }

  /**
   * The position is a folder-row index starting at 0, after the header offset is removed. The walk
   * starts from -1 so the first child lands on row 0.
   */
  private EmailFolderTree getNodeAt(int position) {
    return findNodeAt(-1, position, this.rootNode);
  }

  /**
   * With a header, adapter position 3 becomes folder row 2; without one it stays 3.
   */
  private int toNodePosition(int position) {
    return (this.headerView != null) ? position - 1 : position;
  }

  // Walks the tree depth-first, counting visible folders until the position is reached.
  private EmailFolderTree findNodeAt(int prevPosition, int position, EmailFolderTree parent) {
    // Each child takes one row, and its subtree takes countRealFolders() more. Example: children A
    // (subtree of 2 rows) and B, looking for position 3. A gets row 0 and its subtree ends at row
    // 2, which is below 3, so the walk jumps to 2 and B lands on 3. Looking for position 2 instead
    // recurses into A, counting on from row 0. The result is null if no row matches.
    EmailFolderTree result = null;
    int newPosition = prevPosition;
    for (EmailFolderTree child : parent.getChildren()) {
      newPosition += 1;
      if (newPosition == position) {
        result = child;
        break;
      } else {
        int nextPosition = newPosition + child.countRealFolders();
        if (nextPosition >= position) {
          result = findNodeAt(newPosition, position, child);
          break;
        }
        newPosition = nextPosition;
      }
    }
    return result;
  }

  private void updateItemCount() {
    this.itemCount = (this.rootNode == null) ? 0 : this.rootNode.countRealFolders();
  }

  /**
   * The selected node itself is highlighted when its direct parent is its real ancestor and that
   * ancestor is virtual; otherwise the highlight goes to the real ancestor. The first itemCount
   * positions are then rebound so the activated state is redrawn.
   */
  private void updateActiveNode() {
    if (this.selectionEnabled && this.selectedNode != null) {
      final EmailFolderTree realAncestor =
          this.selectedNode.getRealAncestor();
      if (realAncestor == this.selectedNode.getParent() && realAncestor.isVirtual()) {
        this.activeNode = this.selectedNode;
      } else {
        this.activeNode = realAncestor;
      }
      notifyItemRangeChanged(0, this.itemCount);
    }
  }

  /**
   * Drops the tree and the count. With showEmptyState still set, the list falls back to the empty
   * row.
   */
  public void clear() {
    this.rootNode = null;
    updateItemCount();
    notifyDataSetChanged();
  }

  /**
   * Rebuilds the whole tree from the list and redraws everything. rootFolders must not be null,
   * since its size is read for the log call first.
   */
  public void setFolders(List<EmailFolder> rootFolders) {
    log("setFolders: folders.size=" + rootFolders.size());
    setRootFolders(rootFolders);
    notifyDataSetChanged();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Ignored before setFolders, for a null folder, or while selection is disabled. The highlight is
   * only recomputed when the found node differs from the current selection.
   */
  public void selectFolder(EmailFolder emailFolder) {
    if (this.selectionEnabled && this.rootNode != null && emailFolder != null) {
      final EmailFolderTree selectedNode = this.rootNode.findNode(emailFolder);
      if (selectedNode != this.selectedNode) {
        this.selectedNode = selectedNode;
        updateActiveNode();
      }
    }
  }

  @Override
  public int getItemCount() {
    // Example: 5 folders with a header and a footer give 7 rows. No folders, with a header and the
    // empty state, give 2 rows: the header plus the empty row.
    int count = this.itemCount;
    if (this.headerView != null) {
      ++count;
    }
    if (this.footerView != null) {
      ++count;
    }
    if (this.itemCount == 0 && this.showEmptyState) {
      ++count;
    }
    return count;
  }

  private static final int HEADER_VIEW_TYPE = 0;

  private static final int FOLDER_VIEW_TYPE = 1;

  private static final int FOOTER_VIEW_TYPE = 2;

  private static final int EMPTY_VIEW_TYPE = 3;

  /**
   * The header is checked first, then the footer on the last row, so with no folders the empty row
   * falls between them. Every other position is a folder row.
   */
  @Override
  public int getItemViewType(int position) {
    int viewType = FOLDER_VIEW_TYPE;
    if (position == 0 && this.headerView != null) {
      viewType = HEADER_VIEW_TYPE;
    } else if (position == getItemCount() - 1 && this.footerView != null) {
      viewType = FOOTER_VIEW_TYPE;
    } else if (this.itemCount == 0 && this.showEmptyState) {
      viewType = EMPTY_VIEW_TYPE;
    }
    return viewType;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case HEADER_VIEW_TYPE:
      case FOOTER_VIEW_TYPE:
        final EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
        emptyViewHolder.setContent(this.footerView);
        break;
      case FOLDER_VIEW_TYPE:
        final FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
        final EmailFolderTree node = getNodeAt(toNodePosition(position));
        final EmailFolder folder = node.getFolder();
        // Text, icon, unread badge and indent are only rewritten when this holder gets a different
        // node object. The activated state below is refreshed on every bind.
        if (folderViewHolder.node != node) {
          folderViewHolder.node = node;
          folderViewHolder.nameView.setText(folder.getDisplayName());
          folderViewHolder.iconView.setImageResource(
              iconForFolderType(folder.getType()));
          // A zero unread count hides the badge completely rather than showing 0.
          if (folder.getUnreadMessageCount() == 0) {
            folderViewHolder.countView.setVisibility(View.GONE);
          } else {
            folderViewHolder.countView.setVisibility(View.VISIBLE);
            folderViewHolder.countView.setText(
                String.valueOf(folder.getUnreadMessageCount()));
          }
          final LinearLayout.LayoutParams layoutParams =
              (LinearLayout.LayoutParams) folderViewHolder.iconView.getLayoutParams();
          // Depth 1 gets no indent; depth 3 gets two margins.
          layoutParams.leftMargin = (margin * (node.getDepth() - 1));
          folderViewHolder.iconView.setLayoutParams(layoutParams);
        }
        if (this.selectionEnabled) {
          folderViewHolder.itemView.setActivated(
              node == this.activeNode);
        }
        break;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
    switch (viewType) {
      case HEADER_VIEW_TYPE:
      case FOOTER_VIEW_TYPE:
        final View headerFooter = inflater.inflate(R.layout.dropdown_item_header_footer, viewGroup, false);
        return new EmptyViewHolder(headerFooter);
      case FOLDER_VIEW_TYPE:
        final View itemView = inflater.inflate(R.layout.dropdown_item_folder, viewGroup, false);
        return new FolderViewHolder(itemView);
      case EMPTY_VIEW_TYPE:
        final View emptyView = inflater.inflate(R.layout.dropdown_item_empty, viewGroup, false);
        return new EmptyViewHolder(emptyView);
    }
    Log.e(TAG, "Invalid view type: " + viewType);
    return null;
  }

  /**
   * Several universal types reuse the regular icons, and any type not listed gets the plain folder
   * icon.
   */
  private int iconForFolderType(int folderType) {
    switch (folderType) {
      case EmailFolder.FOLDER_TYPE_INBOX:
        return R.drawable.ic_inbox_20dp;
      case EmailFolder.FOLDER_TYPE_DRAFTS:
        return R.drawable.ic_drafts_20dp;
      case EmailFolder.FOLDER_TYPE_TRASH:
        return R.drawable.ic_trash_20dp;
      case EmailFolder.FOLDER_TYPE_SENT_MAIL:
        return R.drawable.ic_send_20dp;
      case EmailFolder.FOLDER_TYPE_ALL_MAIL:
        return R.drawable.ic_all_mail_20dp;
      case EmailFolder.FOLDER_TYPE_IMPORTANT_ITEMS:
        return R.drawable.ic_important_20dp;
      case EmailFolder.FOLDER_TYPE_STARRED:
        return R.drawable.ic_flag_20dp;
      case EmailFolder.FOLDER_TYPE_SPAM:
        return R.drawable.ic_spam_20dp;
      case EmailFolder.FOLDER_TYPE_OUTBOX:
        return R.drawable.ic_outbox_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_INBOXES:
        return R.drawable.ic_mailbox_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_TODAY:
        return R.drawable.ic_today_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_UNREAD:
        return R.drawable.ic_unread_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_DRAFTS:
        return R.drawable.ic_drafts_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_SENT:
        return R.drawable.ic_send_20dp;
      case EmailFolder.FOLDER_TYPE_UNIVERSAL_IMPORTANT_AND_UNREAD:
        return R.drawable.ic_important_20dp;
    }
    return R.drawable.ic_folder_20dp;
  }

  /**
   * Row holder that remembers the node it shows; both the rebind shortcut and click handling rely
   * on that node.
   */
  private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView nameView;

    ImageView iconView;

    TextView countView;

    EmailFolderTree node;

    public FolderViewHolder(View itemView) {
      super(itemView);
      this.iconView = itemView.findViewById(R.id.folderIconView);
      this.nameView = itemView.findViewById(R.id.folderNameTextView);
      this.countView = itemView.findViewById(R.id.unreadCountTextView);
      itemView.setOnClickListener(this);
    }

    /**
     * Without a listener nothing happens, including selection. A click makes the clicked node both
     * selected and active directly, bypassing the ancestor rule in updateActiveNode.
     */
    @Override
    public void onClick(View v) {
      if (listener != null) {
        if (selectionEnabled && node != selectedNode) {
          selectedNode = this.node;
          activeNode = this.node;
          FolderDropdownAdapter.this.notifyItemRangeChanged(0, itemCount);
        }
        listener.onFolderSelected(
            this.node.getFolder());
      }
    }
  }

  /**
   * Holder for header, footer and empty rows; it hosts an external view inside its container.
   */
  private static class EmptyViewHolder extends RecyclerView.ViewHolder {

    ViewGroup container;

    public EmptyViewHolder(View itemView) {
      super(itemView);
      this.container = itemView.findViewById(R.id.container);
    }

    /**
     * A view can have only one parent, so a hosted view is detached from any earlier parent before
     * it is added. Null empties the container, and setting the view already shown changes nothing.
     */
    public void setContent(View view) {
      if (view == null) {
        if (this.container.getChildCount() != 0) {
          this.container.removeAllViews();
        }
      } else if (this.container.getChildCount() == 0) {
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
          parent.removeView(view);
        }
        this.container.addView(view);
      } else if (this.container.getChildAt(0) != view) {
        this.container.removeAllViews();
        this.container.addView(view);
      }
    }
  }

  // Logging is disabled.
  private static void log(String message) {
  }
}
