/*
 * Each added option group becomes a SelectionRange over adapter positions, and selecting a
 * position replaces the selection only within that position's range. Selections are kept as
 * absolute positions, and getSelections and restoreSelections convert them to and from offsets
 * within each group.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

// Keeps one selected position within each added option group.
public class GroupedOptionsAdapter extends OptionsAdapter {
	private List<SelectionRange> groups = new ArrayList<SelectionRange>();
	
	public GroupedOptionsAdapter(OnOptionSelectedListener listener) {
		super(listener);
	}

    /**
     * Assumes super appended the group's items at the end: with 3 items already present and a
     * 4-item group, the count becomes 7 and the range covers positions 3 to 6. Null or empty
     * groups get no range and no slot in getSelections.
     */
    @Override
    public void addOptionGroup(OptionGroup group) {
        super.addOptionGroup(group);
        if (group != null) {
            String[] options = group.getItems();
            if (options != null && options.length > 0) {
                int start = getItemCount() - options.length;
                groups.add(new SelectionRange(start, options.length));
            }
        }
    }
    
	@Override
    protected boolean isSelected(int position) {
    	// A position outside every group is compared with 0, so among those positions only
    	// position 0 reads as selected.
    	return position == findSelection(position);
    }

    @Override
    public void select(int index) {
        selectPosition(toPosition(index));
    }

    // Returns the selected position of the group containing the given position, or 0 if none does.
    protected int findSelection(int position) {
    	int selected = 0;
    	for (SelectionRange range : groups) {
    		if (position >= range.getStart() && position < range.getEnd()) {
    			selected = range.getSelected();
    			break;
    		}
    	}
    	return selected;
    }
    
    // Selected offsets relative to the start of each group.
    public int[] getSelections() {
    	int[] selections = new int[groups.size()];
    	for (int i = 0; i < groups.size(); i++) {
    		SelectionRange range = groups.get(i);
    		// For example, start 3 with selected 5 gives offset 2.
    		selections[i] = range.getSelected() - range.getStart();
    	}
    	return selections;
    }
    
    protected void updateRange(int position) {
     	for (SelectionRange range : groups) {
    		if (position >= range.getStart() && position < range.getEnd()) {
    			range.setSelected(position);
    			break;
    		}
    	}
    }
    
    /**
     * Redraws the old selection before updating, then redraws the new one; reselecting the current
     * position does nothing. For a position in no group, position 0 and that position are redrawn,
     * but no range changes.
     */
    protected void selectPosition(int position) {
    	int selection = findSelection(position);
    	if (position != selection) {
    		notifyItemChanged(selection);
    		updateRange(position);
    		notifyItemChanged(position);
    	}
    }
    
    /**
     * Each offset is added to its group's start without a range check, and entries beyond the
     * number of groups are ignored.
     */
    public void restoreSelections(int[] selections) {
    	if (selections != null) {
    		for (int i = 0; i < selections.length && i < groups.size(); i++) {
    			selectPosition(groups.get(i).getStart() + selections[i]);
    		}
    	}
    }
    
	/**
	 * The end is exclusive, and the first option of each group starts out selected.
	 */
	private class SelectionRange {
		int start;
        int count;
        int selected;

        public SelectionRange(int start, int count) {
    		this.start = start;
    		this.count = count;
    		this.selected = start;
    	}
	
		public int getEnd() {
			return start + count;
		}
		
		public int getSelected() {
			return selected;
		}
		
		public int getStart() {
			return start;
		}
		
		public void setSelected(int selected) {
			this.selected = selected;
		}
	}
}
