/*
 * Builds a flat list of Item rows that RecyclerView shows by position: addHeaderItem puts a header
 * first, each addResults call appends a heading followed by its records, and a loading row follows
 * while loading is true. The caller drives paging: it checks isNearEnd as rows are bound, sets
 * loading, fetches the next page and passes it to addResults, which ORs in that page's hasMore.
 * Each tap goes to the ResultListener method that matches the row's type.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.crm.database.Column;
import com.garnelin.cirrusinsight.crm.database.Search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a CRM search: an optional header with the current selection, then per record type
 * a heading (tap: search that type only) and its records (tap: choose the record), and a loading
 * row while the next page is on its way.
 */
public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    public interface ResultListener {
        /** The header of the current selection was tapped: a new record is asked for. */
        void onNewRecordRequested();

        /**
         * Called with the category of the heading row that was tapped.
         */
        void onRecordTypeSelected(String category);

        /**
         * Called for a tapped record row with its category, record id and name; the label is the
         * heading title of its group.
         */
        void onPersonSelected(String category, String id, String name, String label);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CATEGORY = 1;
    private static final int TYPE_RECORD = 2;
    private static final int TYPE_LOADING = 3;

    /** Rows closer than this to the end ask for the next page. */
    private static final int NEAR_END = 3;

    /**
     * A single row; its type decides which fields are read: a header uses title and name, a
     * heading uses category and title, and a record uses every field.
     */
    private static class Item {
        int type;
        String category;
        String title;
        String id;
        String name;
        String detail;
        boolean selected;
    }

    private final Context context;
    private final Locale locale;
    private final List<Item> items = new ArrayList<>();
    private ResultListener listener;
    /**
     * While true, one extra row follows items, so any position at items.size() or beyond is that
     * loading row.
     */
    private boolean loading;
    private boolean hasMoreResults;

    public SearchResultsAdapter(Context context, Locale locale) {
        this.context = context;
        this.locale = locale;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void addHeaderItem(String title, String name) {
        Item item = new Item();
        item.type = TYPE_HEADER;
        item.title = title;
        item.name = name;
        // Inserted at index 0, so a header added after the results still comes first.
        items.add(0, item);
        notifyDataSetChanged();
    }

    /**
     * Searches the record's fields one by one for a matching name or path. It gives null when the
     * fields, the name or a match are missing, and addResults relies on that when there is no
     * detail column.
     */
    private static String valueOf(Search.Result.SearchRecord record, String fieldName) {
        if (record.getFields() == null || fieldName == null) {
            return null;
        }
        for (Search.Result.SearchRecord.Field field : record.getFields()) {
            if (fieldName.equals(field.getFieldNameOrPath())) {
                return field.getValue();
            }
        }
        return null;
    }

    /**
     * The field path is preferred over the column name.
     */
    private static String columnField(Column column) {
        return column.getFieldNameOrPath() != null ? column.getFieldNameOrPath() : column.getName();
    }

    /**
     * Adds one record type's results under its heading; the record selectedId is marked.
     */
    public void addResults(String title, String category, Search.Result result, String selectedId,
            boolean isCustom) {
        Item heading = new Item();
        heading.type = TYPE_CATEGORY;
        heading.category = category;
        heading.title = title;
        items.add(heading);

        String nameField = "Name";
        String detailField = null;
        // Each column marked as the name field overwrites nameField, so the last such column wins;
        // the first visible non-name column becomes the detail line. Without any name column, the
        // "Name" field is used.
        if (result.getColumns() != null) {
            for (Column column : result.getColumns()) {
                if (column.isNameField()) {
                    nameField = columnField(column);
                } else if (!column.isHidden() && detailField == null) {
                    detailField = columnField(column);
                }
            }
        }
        if (result.getRecords() != null) {
            for (Search.Result.SearchRecord record : result.getRecords()) {
                Item item = new Item();
                item.type = TYPE_RECORD;
                item.category = category;
                item.title = title;
                item.id = valueOf(record, "Id");
                item.name = valueOf(record, nameField);
                item.detail = valueOf(record, detailField);
                // Only a record whose id is non-null and equals selectedId is marked, so a null
                // selectedId marks none.
                item.selected = item.id != null && item.id.equals(selectedId);
                items.add(item);
            }
        }
        // Because of the OR, one page with more results keeps hasMoreResults true until
        // setHasMoreResults clears it.
        hasMoreResults |= result.hasMore();
        notifyDataSetChanged();
    }

    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    public void setHasMoreResults(boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }

    public boolean isNearEnd(int position) {
        // Example: with 20 rows and nothing loading, positions 17 to 19 count as near the end. The
        // loading check keeps a second page from being asked for while one is still on its way.
        return hasMoreResults && !loading && position >= getItemCount() - NEAR_END;
    }

    public void setLoading(boolean loading) {
        // Only a real change notifies, so repeated calls with the same value don't rebind the
        // whole list.
        if (this.loading != loading) {
            this.loading = loading;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past items belong to the loading row.
        return position < items.size() ? items.get(position).type : TYPE_LOADING;
    }

    @Override
    public int getItemCount() {
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and record rows show two lines; headings and the loading row show one.
        int layout = viewType == TYPE_RECORD || viewType == TYPE_HEADER
                ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position >= items.size()) {
            // The loading row shows only an ellipsis.
            holder.text1.setText("\u2026");
            return;
        }
        Item item = items.get(position);
        switch (item.type) {
            case TYPE_HEADER:
                holder.text1.setText(item.title);
                holder.text2.setText(item.name);
                break;
            case TYPE_CATEGORY:
                // Headings are upper-cased with the adapter's locale, so that locale's case rules
                // apply.
                holder.text1.setText(item.title != null ? item.title.toUpperCase(locale) : null);
                holder.text1.setTypeface(Typeface.DEFAULT_BOLD);
                break;
            default:
                holder.text1.setText(item.name);
                // The typeface is set on every record bind because views are recycled; a holder
                // that last showed the selected record would otherwise stay bold.
                holder.text1.setTypeface(item.selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                holder.text2.setText(item.detail);
                break;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text1;
        final TextView text2;

        ViewHolder(View itemView) {
            super(itemView);
            text1 = (TextView) itemView.findViewById(android.R.id.text1);
            text2 = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Taps are ignored on the loading row, on a row whose position is gone, and whenever
            // no listener is set.
            if (listener == null || position == RecyclerView.NO_POSITION || position >= items.size()) {
                return;
            }
            Item item = items.get(position);
            switch (item.type) {
                case TYPE_HEADER:
                    listener.onNewRecordRequested();
                    break;
                case TYPE_CATEGORY:
                    listener.onRecordTypeSelected(item.category);
                    break;
                default:
                    // The heading title goes to the listener as the label.
                    listener.onPersonSelected(item.category, item.id, item.name, item.title);
                    break;
            }
        }
    }
}
