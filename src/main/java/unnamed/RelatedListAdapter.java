/*
 * Supplies a RecyclerView with a flat list of rows that callers build up. setListHeading and
 * setGrouping append a heading row, then one row per record, or a single placeholder row when a
 * grouping has no records. addListItem appends label, name and object rows, and clearItems empties
 * the list. getItemViewType classifies each row by which fields are set, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Binding takes up to three visible
 * columns per record from the map filled by setGroupingColumns and formats their values with the
 * locale from setLocale. Clicks in the holders reach the listener given to setListener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Column;
import com.garnelin.cirrusinsight.crm.database.RelatedListRecord;
import com.garnelin.cirrusinsight.ui.CrmListFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RelatedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String logTag = "s7";
  
  private Locale locale;
  
  private OnItemSelectedListener listener;
  
  public RelatedListAdapter(Context context) {}
  
  private static void log(String msg) {}
  
  /**
   * One row of the list; which constructor built it decides its view type. getItemViewType tests
   * heading, then name, then record, and a row holding none of them becomes the no-records
   * placeholder.
   */
  private class ListItem {
    private String heading = null;
    
    private RelatedListRecord record = null;
    
    private String groupingName;
    
    private String label = null;
    
    private String name = null;
    
    private String object = null;
    
    public ListItem() {
    
    }
    
    public String getGroupingName() {
      return this.groupingName;
    }
    
    public String getHeading() {
      return this.heading;
    }
    
    public String getLabel() {
      return this.label;
    }
    
    public String getName() {
      return this.name;
    }
    
    public String getObject() {
      return this.object;
    }
    
    public RelatedListRecord getRecord() {
      return this.record;
    }
    
    /**
     * Record row: heading and name stay null, so getItemViewType reports type 3 for it.
     */
    public ListItem(String groupingName, RelatedListRecord record) {
      this.groupingName = groupingName;
      this.record = record;
      this.label = null;
      this.name = null;
      this.object = null;
    }
    
    /**
     * Heading row: a non-null heading makes it type 1 whatever else is set.
     */
    public ListItem(String heading) {
      this.heading = heading;
      this.record = null;
      this.label = null;
      this.name = null;
      this.object = null;
    }
    
    /**
     * List-item row, type 2 when name is non-null. With a null name and no heading or record, the
     * row falls through to type 4, the placeholder.
     */
    public ListItem(String label, String name, String object) {
      this.label = label;
      this.name = name;
      this.object = object;
    }
  }
  
  /**
   * Rows in display order; adapter positions index straight into this list.
   */
  private ArrayList<ListItem> items = new ArrayList<ListItem>();
  
  /**
   * Column lists keyed by grouping name. A record row looks up its columns here at bind time, and
   * putting the same name again replaces the earlier list.
   */
  private Map<String, List<Column>> groupingColumns = new HashMap<String, List<Column>>();
  
  public void addListItem(String label, String name, String object) {
    log("addListItem: label = " + label + ", name = " + name + ", object = " + object);
    ListItem listItem = new ListItem(label, name, object);
    this.items.add(listItem);
  }
  
  /**
   * Returns value unchanged unless both value and type are non-null and type matches one of four
   * names, ignoring case. For datetime and date, a value for which parseDate yields null is also
   * returned as it was, so an unparseable date string shows raw.
   */
  private String formatValue(Locale locale, String value, String type) {
    String formatted = value;
    if (value != null && type != null) {
      if (type.equalsIgnoreCase("currency")) {
        formatted = NumberFormatter.formatCurrency(locale, value, true);
      } else if (type.equalsIgnoreCase("datetime")) {
        Date date = DateUtils.parseDate(value, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (date != null)
          formatted = DateUtils.formatDateTime(locale, date);
      } else if (type.equalsIgnoreCase("date")) {
        Date date = DateUtils.parseDate(value, "yyyy-MM-dd");
        if (date != null)
          formatted = DateUtils.formatDate(locale, date);
      } else if (type.equalsIgnoreCase("phone")) {
        formatted = NumberFormatter.formatPhoneNumber(locale, value);
      }
    }
    return formatted;
  }
  
  /**
   * Gives the column at index only when the index is inside the list and the column is neither
   * hidden nor untyped, else null. The bind loop treats null as "skip this index" and passes
   * indexes from 1 upward.
   */
  private Column findVisibleColumn(List<Column> columns, int index) {
    Column column;
    if (columns != null && index < columns.size()) {
      column = columns.get(index);
      if (column.isHidden() || column.getType() == null)
        column = null; 
    } else {
      log("no column");
      column = null;
    } 
    return column;
  }
  
  private String labelOf(Column column) {
    String label = null;
    if (column != null)
      label = column.getLabel(); 
    return label;
  }
  
  /**
   * Looks up the record's raw value by the column's field name or path, then formats it by the
   * column's type. Yields null when the column, the record or the raw value is missing.
   */
  private String formatColumnValue(Column column, RelatedListRecord record) {
    String formatted = null;
    if (column != null && record != null) {
      String rawValue = record.getColumnValue(column.getFieldNameOrPath());
      if (rawValue != null) {
        formatted = formatValue(this.locale, rawValue, column.getType());
      } else {
        log("no value for column = " + column.getLabel());
      } 
    } 
    return formatted;
  }
  
  public void clearItems() {
    this.items.clear();
  }
  
  @Override
  public int getItemViewType(int position) {
    // Stays 0 for a position past the end of items. onCreateViewHolder treats 0 as invalid,
    // logging it and returning null.
    byte viewType = 0;
    if (position < this.items.size()) {
      ListItem listItem = this.items.get(position);
      if (listItem.getHeading() != null) {
        viewType = 1;
      } else if (listItem.getName() != null) {
        viewType = 2;
      } else if (listItem.getRecord() != null) {
        viewType = 3;
      } else {
        viewType = 4;
      } 
    } 
    return viewType;
  }
  
  @Override
  public int getItemCount() {
    return this.items.size();
  }
  
  /**
   * True when setGroupingColumns stored this name, even if the list stored under it was null.
   */
  public boolean hasGrouping(String groupingName) {
    boolean found;
    if (groupingName != null && this.groupingColumns.containsKey(groupingName)) {
      found = true;
    } else {
      found = false;
    } 
    return found;
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int i = getItemViewType(position);
    log("onBindViewHolder: position = " + position + ", itemViewType = " + i);
    if (i == 2) {
      ListViewHolder listViewHolder = (ListViewHolder)holder;
      // List rows show their divider except at position 0; 0 and 8 here are the values of
      // View.VISIBLE and View.GONE.
      if (position != 0) {
        i = 0;
      } else {
        i = 8;
      } 
      listViewHolder.divider.setVisibility(i);
      // Reapplied on every bind because holders are reused across positions.
      listViewHolder.label.setMaxLines(1);
      listViewHolder.label.setText(this.items.get(position).getLabel());
    } else if (i == 3) {
      SearchViewHolder searchViewHolder = (SearchViewHolder)holder;
      // A record row directly below a heading hides its divider (8, GONE); any other record row
      // shows it (0).
      if (position > 0 && getItemViewType(position - 1) == 1) {
        i = 1;
      } else {
        i = 0;
      } 
      if (i != 0) {
        i = 8;
      } else {
        i = 0;
      } 
      searchViewHolder.divider.setVisibility(i);
      ListItem listItem = this.items.get(position);
      RelatedListRecord relatedListRecord = listItem.getRecord();
      searchViewHolder.label.setText(relatedListRecord.getValue());
      List<Column> columns = this.groupingColumns.get(listItem.getGroupingName());
      if (columns != null) {
        // Column scanning starts at index 1, so index 0 is never shown as a field row. j carries
        // over between the three slots, so each slot continues from where the previous one
        // stopped.
        int j = 1;
        for (i = 0; i < searchViewHolder.fieldLabels.length; ++i) {
          boolean activityList;
          Column column = null;
          String columnLabel = null;
          // The activities check depends only on the listener and its list name, so it gives the
          // same answer for all three slots.
          if (this.listener != null && this.listener instanceof CrmListFragment) {
            String listName = ((CrmListFragment)this.listener).getListName();
            if (listName != null && listName.equalsIgnoreCase("activities")) {
              activityList = true;
            } else {
              activityList = false;
            } 
          } else {
            activityList = false;
          } 
          // Take the next visible column; activity lists keep going until the ActivityDate column.
          while (j < columns.size() && (columnLabel == null || (activityList && column != null && !column.getFieldNameOrPath().equalsIgnoreCase("ActivityDate")))) {
            column = findVisibleColumn(columns, j);
            j++;
            columnLabel = labelOf(column);
          } 
          // Trace for an activities list with columns 0, Subject, Status, ActivityDate, Owner.
          // Slot 0 passes over Subject and Status and stops at ActivityDate. Slot 1 reaches Owner
          // and then runs out of columns, so it shows Owner. Slot 2 starts at the end, finds no
          // label and is hidden. If the scan ends on a hidden column, the label is null and that
          // slot is hidden too.
          if (columnLabel != null) {
            searchViewHolder.fieldLabels[i].setText(columnLabel);
            String fieldValue = formatColumnValue(column, relatedListRecord);
            if (fieldValue == null || fieldValue.isEmpty()) {
              // An empty or missing value shows emptyText, the text the layout itself put in the
              // first value view.
              searchViewHolder.fieldTexts[i].setText(searchViewHolder.emptyText);
            } else {
              searchViewHolder.fieldTexts[i].setText(fieldValue);
            } 
            searchViewHolder.rowContainers[i].setVisibility(View.VISIBLE);
            searchViewHolder.container.setClickable(true);
          } else {
            searchViewHolder.rowContainers[i].setVisibility(View.GONE);
          } 
        } 
      } else {
        // With no column list for this grouping, all three field rows are hidden, leaving only the
        // record label.
        for (i = 0; i < searchViewHolder.rowContainers.length; ++i)
          searchViewHolder.rowContainers[i].setVisibility(View.GONE);
      } 
    } else if (i == 1) {
      HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
      headerViewHolder.headerText.setText(this.items.get(position).getHeading());
      headerViewHolder.headerText.setVisibility(View.VISIBLE);
    } 
  }
  
  /**
   * Maps view types to layouts: 1 header, 2 list item, 3 record, 4 no-records. Any other type,
   * including the 0 returned for positions out of range, logs an error and returns null.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    if (viewType != 1) {
      if (viewType != 2) {
        if (viewType != 3) {
          if (viewType != 4) {
            Log.e(logTag, "Invalid view type: " + viewType);
            return null;
          } 
          View view = layoutInflater.inflate(R.layout.crm_no_records_item, parent, false);
          return new NoRecordsViewHolder(view);
        } 
        View view = layoutInflater.inflate(R.layout.crm_search_item, parent, false);
        return new SearchViewHolder(view);
      } 
      View view = layoutInflater.inflate(R.layout.crm_list_item, parent, false);
      return new ListViewHolder(view);
    } 
    View view = layoutInflater.inflate(R.layout.setting_header, parent, false);
    return new HeaderViewHolder(view);
  }
  
  /**
   * A null name is ignored; a null column list is stored under its name.
   */
  public void setGroupingColumns(String groupingName, List<Column> columns) {
    if (groupingName != null)
      this.groupingColumns.put(groupingName, columns); 
  }
  
  /**
   * Appends rows and never replaces any: calling it twice with the same name adds a second block.
   * records must be non-null, because its size is read first.
   */
  public void setGrouping(String groupingName, String heading, List<RelatedListRecord> records) {
    log("setGrouping: heading = " + heading + ", records = " + records.size());
    setListHeading(heading);
    if (records.size() > 0) {
      for (RelatedListRecord relatedListRecord : records) {
        ListItem listItem = new ListItem(groupingName, relatedListRecord);
        this.items.add(listItem);
      } 
    } else {
      // An empty grouping gets one row with every field null, which getItemViewType turns into the
      // no-records placeholder.
      ListItem listItem = new ListItem();
      this.items.add(listItem);
    } 
  }
  
  public void setListHeading(String heading) {
    log("setListHeading");
    if (heading != null) {
      ListItem listItem = new ListItem(heading);
      this.items.add(listItem);
    } 
  }
  
  public void setLocale(Locale locale) {
    this.locale = locale;
  }
  
  public void setListener(OnItemSelectedListener callback) {
    this.listener = callback;
  }
  
  /**
   * List rows call onListItemSelected and record rows call onRecordSelected; heading and
   * placeholder rows call neither.
   */
  public static interface OnItemSelectedListener {
    void onListItemSelected(String label, String name, String object);
    
    void onRecordSelected(RelatedListRecord record);
  }
  
  /**
   * Record layout: a label plus three field rows. Each field row is a container found by its own
   * id, holding a label view and a value view that share the same child ids across rows.
   */
  protected class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    View container;
    
    View divider;
    
    TextView[] fieldLabels;
    
    TextView[] fieldTexts;
    
    TextView label;
    
    String emptyText;
    
    View[] rowContainers;
    
    public SearchViewHolder(View itemView) {
      super(itemView);
      this.container = itemView;
      this.divider = itemView.findViewById(R.id.divider);
      this.label = (TextView)itemView.findViewById(R.id.crmRecordLabel);
      this.rowContainers = new View[3];
      this.fieldLabels = new TextView[3];
      this.fieldTexts = new TextView[3];
      bindRow(this.container, R.id.crmRecordText1, 0);
      bindRow(this.container, R.id.crmRecordText2, 1);
      bindRow(this.container, R.id.crmRecordText3, 2);
      // Read from the first value view as inflated, before any bind overwrites its text; this is
      // why it is captured in the constructor.
      this.emptyText = this.fieldTexts[0].getText().toString();
      this.container.setOnClickListener(this);
    }
    
    private void bindRow(View parentView, int childViewId, int row) {
      View view = parentView.findViewById(childViewId);
      this.rowContainers[row] = view;
      this.fieldLabels[row] = (TextView)view.findViewById(R.id.crmRecordFieldLabel);
      this.fieldTexts[row] = (TextView)view.findViewById(R.id.crmRecordFieldText);
    }
    
    @Override
    public void onClick(View v) {
      if (RelatedListAdapter.this.listener != null) {
        int i = getAdapterPosition();
        RelatedListAdapter.log("rivh: onClick - position = " + i);
        // Unknown positions and positions at or past the item count are ignored.
        if (i >= 0 && i < RelatedListAdapter.this.getItemCount()) {
          RelatedListAdapter.ListItem listItem = RelatedListAdapter.this.items.get(i);
          // Only rows that carry a record notify the listener; other positions are ignored
          // silently.
          if (listItem.getRecord() != null)
            RelatedListAdapter.this.listener.onRecordSelected(listItem.getRecord()); 
        } 
      } else {
        RelatedListAdapter.log("no OnListItemSelectedListener");
      } 
    }
  }
  
  protected class NoRecordsViewHolder extends RecyclerView.ViewHolder {
    public NoRecordsViewHolder(View itemView) {
      super(itemView);
    }
  }
  
  protected class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    View divider;
    
    TextView description;
    
    TextView label;
    
    View root;
    
    public ListViewHolder(View itemView) {
      super(itemView);
      this.root = itemView;
      this.divider = itemView.findViewById(R.id.listItemDivider);
      this.label = (TextView)itemView.findViewById(R.id.listItemLabel);
      this.description = (TextView)itemView.findViewById(R.id.listItemDescription);
      this.root.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
      if (RelatedListAdapter.this.listener != null) {
        int i = getAdapterPosition();
        RelatedListAdapter.log("lrvh: onClick - position = " + i);
        // Same range check as record clicks, since getAdapterPosition can be negative while the
        // list is changing.
        if (i >= 0 && i < RelatedListAdapter.this.getItemCount()) {
          RelatedListAdapter.ListItem listItem = RelatedListAdapter.this.items.get(i);
          // Fires only for rows whose name is set, passing label, name and object exactly as
          // stored by addListItem.
          if (listItem.getName() != null)
            RelatedListAdapter.this.listener.onListItemSelected(listItem.getLabel(), listItem.getName(), listItem.getObject()); 
        } 
      } else {
        RelatedListAdapter.log("no OnListItemSelectedListener");
      } 
    }
  }
  
  protected class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView headerText;
    
    public HeaderViewHolder(View itemView) {
      super(itemView);
      this.headerText = (TextView)itemView.findViewById(R.id.sectionHeaderTextView);
    }
  }
}
