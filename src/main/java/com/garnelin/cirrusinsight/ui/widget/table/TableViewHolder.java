/*
 * Holds the text view, the optional subtext view and the row and column indices for one cell or
 * column label. The indices start at -1 and are set by the adapter on each bind.
 */
package com.garnelin.cirrusinsight.ui.widget.table;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

/**
 * The view holder class for items and column labels in a {@link CirrusTableView}.
 */
public class TableViewHolder extends RecyclerView.ViewHolder {
    TextView textView;
    TextView subTextView;
    private int rowIndex;
    private int columnIndex;

    public TableViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text);
        // A layout without R.id.subtext leaves this null; the adapter's label binding never
        // touches it.
        subTextView = (TextView) itemView.findViewById(R.id.subtext);
        rowIndex = -1;
        columnIndex = -1;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public TextView getSubTextView() {
        return subTextView;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Package-private; TableItemAdapter calls it on every bind, passing -1 as the row index for
     * labels.
     */
    void setPosition(int rowIndex, int columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }
}
