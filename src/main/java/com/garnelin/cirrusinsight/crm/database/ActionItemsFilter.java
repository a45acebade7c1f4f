/*
 * Represents one node in a tree of action item filters, with an id, label, type, selection, multi
 * and deleted flags, child nodes and a map of extra string properties. read parses a JSON object
 * and recurses through readNodes, building a child filter for each array element, while any key it
 * does not recognise lands in the property map. The whole tree can be passed through a Parcel,
 * children included, and DiffCallback compares two filter lists for a RecyclerView update.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.recyclerview.widget.DiffUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionItemsFilter extends CrmStreamObject implements Parcelable {

    public static final String ID_FLIGHT_PLAN = "flightplan";

    public static final String TYPE_CALL = "call";
    public static final String TYPE_DIVIDER = "divider";
    public static final String TYPE_EMAIL = "email";
    public static final String TYPE_TODO = "todo";
    public static final String TYPE_REMOVE = "remove";

    public static final String PROPERTY_STEP_NUMBER = "stepNumber";

    private static final String ID = "id";
    private static final String IS_DELETED = "isDeleted";
    private static final String LABEL = "label";
    private static final String MULTI = "multi";
    private static final String NODES = "nodes";
    private static final String SELECTED = "selected";
    private static final String TYPE = "type";

    private String id;
    private String label;
    private String type;

    private boolean isDeleted;
    private boolean multi;
    private boolean selected;

    private List<ActionItemsFilter> nodes;
    /**
     * Holds JSON keys that read does not map to fields, each value kept as a string, with booleans
     * stored as "true" or "false".
     */
    private Map<String, String> properties;

    /**
     * Starts with empty children and properties so getNodes and getProperty work before read is
     * called.
     */
    public ActionItemsFilter() {
        nodes = new ArrayList<>();
        properties = new HashMap<>();
    }

    /**
     * Builds one child per array element by recursing into read, so nesting depth follows the
     * JSON; an empty array gives an empty list.
     */
    private static List<ActionItemsFilter> readNodes(JsonReader reader) throws IOException {
        List<ActionItemsFilter> filterNodes = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            ActionItemsFilter filter = new ActionItemsFilter();
            filter.read(reader);
            filterNodes.add(filter);
        }
        reader.endArray();
        return filterNodes;
    }

    /**
     * Clears this node and then each descendant depth first; a null or empty child list ends the
     * recursion at that node.
     */
    public void clearSelections() {
        setSelected(false);
        if (null != nodes && !nodes.isEmpty()) {
            for (ActionItemsFilter node : nodes) {
                node.clearSelections();
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public List<ActionItemsFilter> getNodes() {
        return nodes;
    }

    /**
     * Returns null when neither read nor setProperty supplied the key.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getType() {
        return type;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isMulti() {
        return multi;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Fills this node from one JSON object; when a nodes key appears, the child list is replaced,
     * not appended to.
     */
    @Override
    public boolean read(JsonReader reader) throws IOException {
        reader.beginObject();

        while (reader.hasNext()) {
            String jsonName = reader.nextName();
            switch (jsonName) {
                case ID:
                    id = reader.nextString();
                    break;
                case LABEL:
                    label = reader.nextString();
                    break;
                case TYPE:
                    type = reader.nextString();
                    break;
                case MULTI:
                    multi = readBoolean(reader);
                    break;
                case IS_DELETED:
                    isDeleted = readBoolean(reader);
                    break;
                case SELECTED:
                    selected = readBoolean(reader);
                    break;
                case NODES:
                    nodes = readNodes(reader);
                    break;
                // Extra keys are stored as strings: booleans via readBoolean and Boolean.toString,
                // anything else via nextString, which also returns numbers as their text, so 3
                // becomes "3".
                default:
                    if (reader.peek() == JsonToken.BOOLEAN) {
                        properties.put(jsonName, Boolean.toString(readBoolean(reader)));
                    } else {
                        properties.put(jsonName, reader.nextString());
                    }
            }
        }

        reader.endObject();

        return true;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setNodes(List<ActionItemsFilter> nodes) {
        this.nodes = nodes;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }

    //===============================================================================
    // Implementation of the Parcelable interface
    //===============================================================================

    public static final Parcelable.Creator<ActionItemsFilter> CREATOR = new Parcelable.Creator<ActionItemsFilter>() {
        public ActionItemsFilter createFromParcel(Parcel in) {
            return new ActionItemsFilter(in);
        }

        public ActionItemsFilter[] newArray(int size) {
            return new ActionItemsFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes label, id and type, then children, then the three flags, then the property count
     * followed by key and value pairs; the Parcel constructor reads in the same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(label);
        parcel.writeString(id);
        parcel.writeString(type);
        // Children are written through this class's own writeToParcel, so the whole subtree goes
        // into the parcel.
        parcel.writeTypedList(nodes);
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeByte((byte) (multi ? 1 : 0));
        parcel.writeByte((byte) (isDeleted ? 1 : 0));
        // The count comes first so the reader knows how many pairs follow; map iteration order
        // does not matter because the pairs are read back into a map.
        parcel.writeInt(properties.size());
        Set<Map.Entry<String, String>> propertySet = properties.entrySet();
        for (Map.Entry<String, String> entry : propertySet) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    /**
     * Mirrors writeToParcel; createTypedArrayList rebuilds children with CREATOR, recursing
     * through this constructor, and gives null if nodes was written as null.
     */
    protected ActionItemsFilter(Parcel in) {
        label = in.readString();
        id = in.readString();
        type = in.readString();
        nodes = in.createTypedArrayList(CREATOR);
        selected = in.readByte() != 0;
        multi = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        int size = in.readInt();
        properties = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            properties.put(in.readString(), in.readString());
        }
    }

    /**
     * Supplies DiffUtil with the sizes and item comparisons it needs to compute changes between an
     * old and a new filter list.
     */
    public static class DiffCallback extends DiffUtil.Callback {

        private List<ActionItemsFilter> oldList, newList;

        public DiffCallback(List<ActionItemsFilter> oldList, List<ActionItemsFilter> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        /**
         * Pairs old and new positions with equals; DiffUtil uses this to decide which entries are
         * the same filter, moved or kept.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        /**
         * Always true, so filters paired by areItemsTheSame are never reported as changed, only
         * inserted, removed or moved.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return true;
        }
    }

}
