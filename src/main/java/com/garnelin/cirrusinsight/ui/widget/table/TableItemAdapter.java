/*
 * Binds a table's columns and rows to cells and labels in a CirrusTableView. The view asks for
 * label or cell holders, and each holder is filled from the table. Labels get their text and color
 * from a column. Cells get their value from the row item matching the column's field name or path,
 * with an optional subvalue, a style color and a tinted icon. The locale used for datetime cells
 * is resolved once in the constructor. Every column reports the same width. Click listeners are
 * stored on the adapter and read by the inner holder classes when a click happens.
 */
package com.garnelin.cirrusinsight.ui.widget.table;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TableColumn;
import com.garnelin.cirrusinsight.crm.database.TableItem;
import com.garnelin.cirrusinsight.crm.database.TableRow;

import java.util.Locale;

import unnamed.DateUtils;
import unnamed.LocaleResolver;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * The adapter for populating a {@link CirrusTableView}.
 */
public class TableItemAdapter extends CirrusTableView.Adapter<TableViewHolder, TableViewHolder> {
    private final Table table;
    /**
     * One pixel width shared by every column, read once from a dimension resource;
     * getDimensionPixelSize rounds it to whole pixels.
     */
    private final int columnWidth;
    private final Locale locale;
    private ItemClickListener itemClickListener;
    private LabelClickListener labelClickListener;

    public TableItemAdapter(Context context, Table table) {
        this.table = table;
        this.columnWidth = context.getResources().getDimensionPixelSize(R.dimen.fp_table_width);

        AccountInfo accountInfo = CrmDatabaseManager.getInstance(context).getAccountInfo();
        // The locale is captured once. Without account info the device default is used, and later
        // changes to either locale are not picked up by this adapter.
        this.locale = accountInfo != null ? LocaleResolver.resolveLocale(accountInfo.getLocale())
                : Locale.getDefault();
    }

    @Override
    public void onBindLabelViewHolder(TableViewHolder holder, int columnIndex) {
        TableColumn column = table.getColumn(columnIndex);
        Context context = holder.itemView.getContext();

        // A row index of -1 marks the holder as a column label rather than a cell.
        holder.setPosition(-1, columnIndex);

        holder.getTextView().setText(column.getLabel());
        holder.getTextView().setTextColor(Table.getColor(context, column.getStyleClass()));
    }

    @Override
    public void onBindViewHolder(TableViewHolder holder, int columnIndex, int rowIndex) {
        TableColumn column = table.getColumn(columnIndex);
        TableRow row = table.getRow(rowIndex);
        Context context = holder.itemView.getContext();
        // The row must hold an item for every column it is bound to, because item is used below
        // without a null check.
        TableItem item = row.getItem(column.getFieldNameOrPath());

        // Holders are recycled, so the position is rewritten on every bind; the click holders
        // report these indices.
        holder.setPosition(rowIndex, columnIndex);

        // Datetime values are parsed with a pattern that has a literal T, milliseconds and a
        // literal Z, then formatted in the adapter's locale.
        if ("datetime".equals(item.getType())) {
            String dateString = item.getValue();
            String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

            holder.getTextView().setText(DateUtils.formatDateTime(locale,
                    DateUtils.parseDate(dateString, format)));
        } else {
            holder.getTextView().setText(item.getValue());
        }

        if (item.getSubvalue() != null) {
            holder.getSubTextView().setText(item.getSubvalue());
            holder.getSubTextView().setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a cell without a subvalue takes no space; a recycled
            // holder would otherwise keep showing an old subvalue.
            holder.getSubTextView().setVisibility(View.GONE);
        }

        String styleClass = item.getStyleClass();

        // An item's own style class wins, and the column's style is only the fallback.
        if (styleClass == null) {
            styleClass = column.getStyleClass();
        }

        int color = Table.getColor(context, styleClass);
        holder.getTextView().setTextColor(color);

        String icon = item.getIcon();

        if (icon != null) {
            // Tint the icon with the item's text color.
            Drawable drawable = AppCompatResources.getDrawable(context,
                    Table.getIconResId(icon));

            if (drawable != null) {
                // mutate() gives this cell its own drawable state, so tinting does not change the
                // same icon shown elsewhere.
                drawable = drawable.mutate();
                androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
                holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(drawable,
                        null, null, null);
            }
        } else {
            // Clears any icon left over from the holder's previous binding.
            holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public TableViewHolder onCreateLabelViewHolder(ViewGroup parent, int columnIndex) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflating against the parent without attaching it still gives the view layout params;
        // TableLabelDecoration reads their height when measuring labels.
        return new TableViewHolder(inflater.inflate(R.layout.crm_table_label, parent, false));
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int columnIndex) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new TableViewHolder(inflater.inflate(R.layout.crm_table_item, parent, false));
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLabelClickListener(LabelClickListener listener) {
        labelClickListener = listener;
    }

    @Override
    public int getColumnWidth(int columnIndex) {
        // The index is ignored, so all columns have equal width.
        return columnWidth;
    }

    @Override
    public Table getTable() {
        return table;
    }

    public interface ItemClickListener {
        /**
         * position is the row index taken from the clicked holder.
         */
        void onItemClick(TableItemAdapter adapter, int position);
    }

    public interface LabelClickListener {
        /**
         * position is the column index of the clicked label.
         */
        void onLabelClick(TableItemAdapter adapter, int position);
    }

    /**
     * Being an inner class, the holder reads the adapter's listener at click time, so a listener
     * set after the holder is created still receives clicks.
     */
    public class RowClickHolder extends TableViewHolder implements View.OnClickListener {

        public RowClickHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, the click is ignored.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(TableItemAdapter.this, getRowIndex());
            }
        }
    }

    public class ColumnClickHolder extends TableViewHolder implements View.OnClickListener {

        public ColumnClickHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (labelClickListener != null) {
                labelClickListener.onLabelClick(TableItemAdapter.this, getColumnIndex());
            }
        }
    }
}
