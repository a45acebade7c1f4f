/*
 * Adds multi-select state to a RecyclerView adapter. Selected positions are kept as keys of a
 * SparseBooleanArray, and toggles are ignored until selection is enabled. Each change both calls
 * the listener and asks for that row to be redrawn. Disabling selection first clears every
 * selected position.
 */
package unnamed;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
  private OnSelectionChangedListener listener;
  
  private final SparseBooleanArray selectedPositions = new SparseBooleanArray();
  
  private boolean selectionEnabled = false;
  
  public void clearSelections() {
    // Walks the keys from the last index down, so deleting the current key never shifts a key
    // still to be visited. Each removed position gets a redraw and a false callback.
    for (int i = this.selectedPositions.size(); i > 0; i--) {
      int j = this.selectedPositions.keyAt(i - 1);
      this.selectedPositions.delete(j);
      notifyItemChanged(j);
      OnSelectionChangedListener onSelectionChangedListener = this.listener;
      if (onSelectionChangedListener != null)
        onSelectionChangedListener.onSelectionChanged(j, false); 
    } 
  }
  
  public List<Integer> getSelectedPositions() {
    int i = this.selectedPositions.size();
    ArrayList<Integer> arrayList = new ArrayList<Integer>(i);
    for (int j = 0; j < i; j++)
      arrayList.add(Integer.valueOf(this.selectedPositions.keyAt(j))); 
    return arrayList;
  }
  
  public int getSelectedCount() {
    return this.selectedPositions.size();
  }
  
  public boolean isSelected(int position) {
    return this.selectedPositions.get(position, false);
  }
  
  public boolean isSelectionEnabled() {
    return this.selectionEnabled;
  }
  
  public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
    this.listener = listener;
  }
  
  /**
   * Acts only when the requested state differs, then goes through toggleSelection; while selection
   * is disabled it therefore changes nothing.
   */
  public void setSelected(int position, boolean selected) {
    if (selected != this.selectedPositions.get(position, false))
      toggleSelection(position); 
  }
  
  public void setSelectionEnabled(boolean enabled) {
    if (this.selectionEnabled == enabled)
      return; 
    if (!enabled)
      clearSelections(); 
    this.selectionEnabled = enabled;
  }
  
  public void toggleSelection(int position) {
    if (!this.selectionEnabled)
      return; 
    boolean wasSelected = this.selectedPositions.get(position, false);
    if (wasSelected) {
      this.selectedPositions.delete(position);
    } else {
      this.selectedPositions.put(position, true);
    } 
    OnSelectionChangedListener onSelectionChangedListener = this.listener;
    if (onSelectionChangedListener != null)
      onSelectionChangedListener.onSelectionChanged(position, wasSelected ^ true); 
    notifyItemChanged(position);
  }
  
  public static interface OnSelectionChangedListener {
    void onSelectionChanged(int position, boolean selected);
  }
}
