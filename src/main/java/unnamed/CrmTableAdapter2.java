/*
 * Sizes table columns to fit their header labels and left-aligns the first visible column. The
 * constructor measures each visible, labelled column once, using the paint and padding of an
 * inflated label layout. It stores those widths in a sparse map and gives the first such column
 * whatever remains of maxWidth. getColumnWidth reads that map, and view holder creation swaps in
 * row-click cells when clickableRows is set.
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

public class CrmTableAdapter2 extends TableItemAdapter {

    private final SparseIntArray columnWidths;
    private boolean clickableRows;
    private int firstColumn;

    public CrmTableAdapter2(Context context, Table table, int maxWidth, boolean clickableRows) {
        super(context, table);

        columnWidths = new SparseIntArray(table.getColumnCount());

        this.clickableRows = clickableRows;

        TextView labelView = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.crm_table_label, null);
        int labelSpacing = labelView.getPaddingLeft() + labelView.getPaddingRight();
        TextPaint paint = labelView.getPaint();

        // Stays -1 until the loop meets the first column that is not hidden and has a label; that
        // column is sized last, from the leftover width.
        this.firstColumn = -1;
        int columnCount = table.getColumnCount();
        int totalWidth = 0;
        for (int i = 0; i < columnCount; ++i) {
            TableColumn column = table.getColumn(i);
            String label = column.getLabel();
            if (!column.isHidden() && label != null) {
                if (firstColumn == -1) {
                    firstColumn = i;
                } else {
                    int defaultWidth = super.getColumnWidth(i);
                    // Example: a label measuring 80.3 px rounds up to 81, and 16 px of padding
                    // makes 97; with a default of 120 the column keeps 120, so a column never gets
                    // narrower than the base width.
                    int width = (int) Math.ceil(Layout.getDesiredWidth(label, paint));
                    width += labelSpacing;
                    width = Math.max(width, defaultWidth);
                    columnWidths.put(i, width);
                    totalWidth += width;
                }
            }
        }

        // The first visible column takes whatever width the other columns leave over
        int firstWidth = maxWidth - totalWidth;
        // Example: a maxWidth of 1000 with other columns of 300 and 250 leaves 450 for the first
        // column.
        columnWidths.put(firstColumn, firstWidth);
    }

    @Override
    public TableViewHolder onCreateLabelViewHolder(ViewGroup parent, int columnIndex) {
        TableViewHolder holder = super.onCreateLabelViewHolder(parent, columnIndex);

        if (columnIndex == firstColumn) {
            holder.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        return holder;
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int columnIndex) {
        TableViewHolder holder;

        if (clickableRows) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.crm_table_item, parent, false);
            holder = new RowClickHolder(view);
        } else {
            holder = super.onCreateViewHolder(parent, columnIndex);
        }

        if (columnIndex == firstColumn) {
            holder.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        return holder;
    }

    @Override
    public int getColumnWidth(int column) {
        // Hidden and unlabelled columns were never put in the map, so they get the base adapter's
        // width.
        return columnWidths.get(column, super.getColumnWidth(column));
    }

    @Override
    public boolean hasFixedColumnWidth() {
        return false;
    }
}
