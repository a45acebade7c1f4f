/*
 * Describes one menu option read from a JSON object: its name, label, key prefix and type, plus
 * createable, updateable and excluded flags. fromJson parses the text through the inherited JSON
 * constructor and returns an empty option, with false flags and null strings, when parsing fails.
 * toString writes the current values back under the same keys through put and then returns the
 * inherited toString. This keeps setter changes in the output.
 */
package com.garnelin.cirrusinsight.crm.database;

import org.json.JSONException;

public class RecordOption extends CrmObject {
    private static final String NAME = "name";
    private static final String LABEL = "label";
    private static final String IS_CREATEABLE = "createable";
    private static final String IS_UPDATEABLE = "updateable";
    private static final String KEY_PREFIX = "keyPrefix";
    private static final String TYPE = "type";
    private static final String EXCLUDE = "exclude";

    private boolean isCreateable;
    private boolean isExcluded;
    private boolean isUpdateable;
    private String keyPrefix;
    private String label;
    private String name;
    private String type;

    public RecordOption() {
    }
    /**
     * Never returns null, so callers such as getOptions can add the result without checking.
     */
    public static RecordOption fromJson(String jsonString) {
        try {
            return new RecordOption(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return new RecordOption();
        }
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isCreateable() {
        return isCreateable;
    }

    public boolean isExcluded() {
        return isExcluded;
    }

    public boolean isUpdateable() {
        return isUpdateable;
    }

    public void setCreateable(boolean createable) {
        isCreateable = createable;
    }

    public void setExcluded(boolean excluded) {
        isExcluded = excluded;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdateable(boolean updateable) {
        isUpdateable = updateable;
    }

    /**
     * Values are put again on each call, so changes made through the setters appear in the
     * returned text.
     */
    @Override
    public String toString() {
        put(NAME, name);
        put(LABEL, label);
        put(IS_CREATEABLE, isCreateable);
        put(IS_UPDATEABLE, isUpdateable);
        put(KEY_PREFIX, keyPrefix);
        put(TYPE, type);
        put(EXCLUDE, isExcluded);
        return super.toString();
    }

    /**
     * Each flag defaults to false when its key is absent.
     */
    private RecordOption(String jsonString) throws JSONException {
        super(jsonString);
        name = getString(NAME);
        label = getString(LABEL);
        isCreateable = getBoolean(IS_CREATEABLE, false);
        isUpdateable = getBoolean(IS_UPDATEABLE, false);
        keyPrefix = getString(KEY_PREFIX);
        type = getString(TYPE);
        isExcluded = getBoolean(EXCLUDE, false);
    }

}
