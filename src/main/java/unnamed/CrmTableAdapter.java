/*
 * Sizes and aligns the columns of a CRM table view. The constructor measures each visible,
 * labelled column once, stores its width in a per-column map and spreads any unused table width
 * evenly as extra padding. getColumnWidth reads that map, falls back to the base adapter for
 * columns not stored, and adds the padding to every column. The two view-holder factories
 * left-align the text of a few named fields, and use a clickable label holder for sortable columns
 * when that is enabled.
 */
package unnamed;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TableColumn;
import com.garnelin.cirrusinsight.ui.widget.table.TableItemAdapter;
import com.garnelin.cirrusinsight.ui.widget.table.TableViewHolder;

public class CrmTableAdapter extends TableItemAdapter {

    /**
     * Widths keyed by column index, stored only for columns that are not hidden and have a label;
     * absent entries read as -1 in getColumnWidth.
     */
    private final SparseIntArray columnWidths;
    /**
     * Equal share of unused table width added to every column's width; zero when the measured
     * columns already fill or exceed the table.
     */
    private final int extraPadding;
    private final boolean clickableColumns;

    public CrmTableAdapter(Context context, Table table,
                           int tableWidth, boolean clickableColumns) {
        super(context, table);
		columnWidths = new SparseIntArray(table.getColumnCount());
        this.clickableColumns = clickableColumns;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent only to read the label's horizontal padding and text paint for
        // measuring; it is never shown.
        TextView test = (TextView) inflater.
                inflate(R.layout.crm_table_label, null);
        int padding = test.getPaddingLeft() + test.getPaddingRight();
        TextPaint textPaint = test.getPaint();
        int measuredWidth = 0;
        int count = 0;
        for (int i = 0, size = table.getColumnCount(); i < size; i++) {
            TableColumn column = table.getColumn(i);
            String label = column.getLabel();
            if (!column.isHidden() && label != null) {
                int textWidth;
                switch(column.getFieldNameOrPath()) {
                    case "rank":
                        // Rank width fits its label text, rounded up to whole pixels, plus the
                        // label padding.
                        textWidth = (int) Math.ceil(
                            Layout.getDesiredWidth(label, textPaint)) + padding;
                        columnWidths.put(i, textWidth);
                        measuredWidth += textWidth;
                        count++;
                        break;
                    case "name":
                        textWidth = context.getResources().getDimensionPixelSize(R.dimen.fp_table_width_name);
                        columnWidths.put(i, textWidth);
                        measuredWidth += textWidth;
                        count++;
                        break;
                    case "recipient":
                        textWidth = context.getResources().getDimensionPixelSize(R.dimen.fp_table_width_recipient);
                        columnWidths.put(i, textWidth);
                        measuredWidth += textWidth;
                        count++;
                        break;
                    case "flight_plan_name":
                    case "stop_date":
                        textWidth = context.getResources().getDimensionPixelSize(R.dimen.fp_table_width_wide);
                        columnWidths.put(i, textWidth);
                        measuredWidth += textWidth;
                        count++;
                        break;
                    default:
                        textWidth = (int) Math.ceil(
                                Layout.getDesiredWidth(label, textPaint)) + padding;
                        // Other columns get at least the base adapter's width, widening only when
                        // the label text needs more room.
                        textWidth = Math.max(textWidth, super.getColumnWidth(i));
                        columnWidths.put(i, textWidth);
                        measuredWidth += textWidth;
                        count++;
                }
            }
        }
        // For example, a 1000 px table with 700 px measured over 3 columns gives 100 px each; the
        // division truncates, so 299 px left over gives 99 px. The count check avoids dividing by
        // zero when no column was measured.
        if (measuredWidth < tableWidth && count > 0) {
            extraPadding = (tableWidth - measuredWidth) / count;
        } else {
            extraPadding = 0;
        }
    }

    @Override
	public TableViewHolder onCreateLabelViewHolder(ViewGroup parent, int column) {
		TableColumn tableColumn = getTable().getColumn(column);
        TableViewHolder holder;
        // Sortable columns get a ColumnClickHolder only when the adapter was built with
        // clickableColumns; otherwise the base label holder is used.
        if (clickableColumns && tableColumn.isSortable()) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.crm_table_label, parent, false);
            holder = new ColumnClickHolder(view);
        } else {
		    holder = super.onCreateLabelViewHolder(parent, column);
        }
		switch (tableColumn.getFieldNameOrPath()) {
            case "flight_plan_name":
            case "recipient":
		    case "stop_date":
				TextView labelView = holder.getTextView();
                labelView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;
            case "name":
                labelView = holder.getTextView();
                // Zeroes only the left padding, keeping the other three sides as inflated.
                labelView.setPadding(0, labelView.getPaddingTop(),
                        labelView.getPaddingRight(), labelView.getPaddingBottom());
                labelView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;
        }
		return holder;
	}
	
	@Override
	public TableViewHolder onCreateViewHolder(ViewGroup parent, int column) {
		TableViewHolder holder = super.onCreateViewHolder(parent, column);
		TableColumn tableColumn = getTable().getColumn(column);
		switch (tableColumn.getFieldNameOrPath()) {
            case "flight_plan_name":
            case "recipient":
		    case "stop_date":
				TextView view = holder.getTextView();
				view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				// Data cells in these columns also have a secondary text line, aligned the same
				// way as the main text.
				TextView subView = holder.getSubTextView();
				subView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;
            case "name":
                view = holder.getTextView();
                view.setPadding(0, view.getPaddingTop(),
                        view.getPaddingRight(), view.getPaddingBottom());
                view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;
		}
		return holder;
	}

    @Override
    public int getColumnWidth(int column) {
		// Columns skipped in the constructor have no stored width and fall back to the base
		// adapter's width, but still receive the extra padding.
		int width = columnWidths.get(column, -1);
		if (width == -1) {
			width = super.getColumnWidth(column);
		}
        return width + extraPadding;
    }
	
	/**
	 * Reports that column widths differ, matching the per-column values from getColumnWidth.
	 */
	@Override
	public boolean hasFixedColumnWidth() {
		return false;
	}

}
