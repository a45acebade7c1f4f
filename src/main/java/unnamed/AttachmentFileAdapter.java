/*
 * Shows cloud files in a RecyclerView list, folders first and then by locale-aware name, with
 * optional multi-select of non-folder files. setItems replaces the whole list, clearing selections
 * and sorting it. Binding takes image thumbnails from a memory cache keyed by file id; on a miss
 * it asks an outside listener, which answers through setThumbnail to scale, cache and rebind the
 * row. A data observer registered in the constructor keeps an optional empty view in step with the
 * item count. Selection mode starts off, is entered by a long press and ends once the selected
 * count drops to zero.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.csk.CloudFile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AttachmentFileAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private static final String TAG = AttachmentAccountAdapter.class.getSimpleName();

    private final List<CloudFile> items = new ArrayList<>();
    private final int thumbnailSize;
    private final ThumbnailUtils.MemoryCache thumbnailCache = ThumbnailUtils.createMemoryCache(4096);
    private OnItemClickListener itemClickListener;
    private OnThumbnailRequestListener thumbnailRequestListener;
    private View emptyView;

    /**
     * Selection starts disabled. The observer re-runs updateEmptyView after full refreshes,
     * inserts and removals, which are the notifications that can change whether the list is empty.
     */
    public AttachmentFileAdapter(Context context) {
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        setSelectionEnabled(false);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
    }

    /**
     * Scales so the shorter side equals thumbnailSize and keeps the aspect ratio: with
     * thumbnailSize 100, a 400x200 bitmap becomes 200x100 and a 150x300 one becomes 100x200; a
     * square image takes the else branch and becomes 100x100.
     */
    private Bitmap scaleToThumbnail(Bitmap bitmap) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        int newWidth;
        int newHeight;
        if (w > h) {
            newHeight = thumbnailSize;
            newWidth = (int) (1.f * w * newHeight / h);
        } else {
            newWidth = thumbnailSize;
            newHeight = (int) (1.f * h * newWidth / w);
        }

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public CloudFile getItem(int position) {
        return items.get(position);
    }

    public Bitmap getThumbnail(String fileId) {
        return thumbnailCache.get(fileId);
    }

    /**
     * Selections are clearly positional (setSelected, toggleSelection and isSelected all take
     * positions), so they are cleared before the new, sorted list gives positions new meaning.
     * notifyDataSetChanged then reaches the observer, which updates the empty view.
     */
    public void setItems(List<CloudFile> items) {
        clearSelections();
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, new FileComparator());
        notifyDataSetChanged();
    }

    /**
     * Applies the current item count at once, so an empty view set before any items arrive is
     * shown immediately.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnThumbnailRequestListener(OnThumbnailRequestListener thumbnailRestestListener) {
        this.thumbnailRequestListener = thumbnailRestestListener;
    }

    /**
     * Compares ids across the whole list, so every item sharing the id is updated, and an id that
     * is not present is ignored.
     */
    public void setItemSelected(String fileId, boolean selected) {
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getId().equals(fileId)) {
                setSelected(i, selected);
            }
        }
    }

    /**
     * A non-null bitmap is scaled and cached under the id; null drops the cached entry so the row
     * falls back to its type icon. Caching and the rebind happen only for ids found in the list,
     * so nothing is stored for an absent id.
     */
    public void setThumbnail(String fileId, Bitmap fileThumbnail) {
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getId().equals(fileId)) {
                if (fileThumbnail != null) {
                    Bitmap thumbnail = scaleToThumbnail(fileThumbnail);
                    thumbnailCache.put(fileId, thumbnail);
                } else {
                    thumbnailCache.remove(fileId);
                }
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        CloudFile file = items.get(position);

        FileType type = FileType.fromCloudType(file.getType());
        // Only image files use thumbnails. On a cache miss the type icon is shown and a thumbnail
        // is requested, and this request repeats on every bind until setThumbnail supplies one.
        if (type == FileType.IMAGE) {
            Bitmap thumbnail = thumbnailCache.get(file.getId());
            if (thumbnail != null) {
                fileViewHolder.icon.setVisibility(View.GONE);
                fileViewHolder.thumbnail.setVisibility(View.VISIBLE);
                fileViewHolder.thumbnail.setImageBitmap(thumbnail);
            } else {
                fileViewHolder.icon.setVisibility(View.VISIBLE);
                fileViewHolder.thumbnail.setVisibility(View.GONE);
                fileViewHolder.icon.setImageResource(type.getIconResId());
                if (thumbnailRequestListener != null) {
                    thumbnailRequestListener.onThumbnailRequested(file);
                }
            }
        } else {
            fileViewHolder.icon.setVisibility(View.VISIBLE);
            fileViewHolder.thumbnail.setVisibility(View.GONE);
            fileViewHolder.icon.setImageResource(type.getIconResId());
        }

        fileViewHolder.name.setText(file.getName());

        // Selection is shown through the row's activated state, which the item layout can style.
        fileViewHolder.itemView.setActivated(isSelected(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.attachment_file_list_item, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Routes taps by mode: in selection mode a tap toggles a non-folder row, otherwise it goes to
     * the item click listener.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView icon;
        private final ImageView thumbnail;
        private final TextView name;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(com.android.ex.chips.R.id.icon);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            name = (TextView) itemView.findViewById(R.id.name);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            CloudFile file = items.get(getAdapterPosition());
            if (isSelectionEnabled()) {
                if (file.getType() != CloudFile.FileType.FOLDER) {
                    toggleSelection(getAdapterPosition());
                }

                // Tapping a folder in selection mode toggles nothing, but once no rows are
                // selected the mode ends and later taps reach the click listener again.
                if (getSelectedCount() == 0) {
                    setSelectionEnabled(false);
                }
            } else if (itemClickListener != null) {
                itemClickListener.onItemClick(file);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A first long press enters selection mode. On a folder nothing is toggled, so the
            // check below turns the mode straight back off.
            if (getSelectedCount() == 0) {
                setSelectionEnabled(true);
            }

            CloudFile file = items.get(getAdapterPosition());
            if (file.getType() != CloudFile.FileType.FOLDER) {
                toggleSelection(getAdapterPosition());
            }

            if (getSelectedCount() == 0) {
                setSelectionEnabled(false);
            }

            // Returning true consumes the long press so the same gesture does not also fire
            // onClick.
            return true;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(CloudFile file);
    }

    public interface OnThumbnailRequestListener {
        void onThumbnailRequested(CloudFile file);
    }

    /**
     * Orders folders before every other type and otherwise sorts by name with the default-locale
     * Collator. Non-folder types count as equal, so a file named a precedes one named b whatever
     * their types, while a folder named z precedes both.
     */
    private static class FileComparator implements Comparator<CloudFile> {
        private int compareTypes(CloudFile.FileType lhs, CloudFile.FileType rhs) {
            if (lhs == CloudFile.FileType.FOLDER || rhs == CloudFile.FileType.FOLDER) {
                if (lhs != rhs) {
                    return lhs == CloudFile.FileType.FOLDER ? -1 : 1;
                }
            }

            return 0;
        }

        @Override
        public int compare(CloudFile lhs, CloudFile rhs) {
            int typeCompare = compareTypes(lhs.getType(), rhs.getType());
            return (typeCompare == 0) ? Collator.getInstance().compare(lhs.getName(), rhs.getName()) :
                    typeCompare;
        }
    }
}
