/*
 * Shows a summary card for one CRM record: a type icon or photo, a tinted type title, the record
 * name, and up to five label/value rows chosen by the record type's summary layout columns. The
 * host must implement Listener, which onAttach checks, and onCreateView binds the five rows and
 * keeps the card hidden until showRecord fills it. loadSnapshot may start an async circular
 * thumbnail load, caches the summary columns and keeps the snapshot. showRecord then packs visible
 * columns into the rows. Location rows also show the current time in the snapshot's timezone, so
 * the snapshot has to arrive before showRecord for that time to appear. Taps on tagged values go
 * to the listener according to their tag.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Column;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.DateUtils;
import unnamed.NumberFormatter;
import unnamed.ObjectNameResolver;
import unnamed.PhoneCallHelper;
import unnamed.ThumbnailUtils;

/**
 * General purpose record summary.
 *
 *  This class uses a common layout that is adjusted according to
 *  the specified record type.
 */
public class RecordSummaryFragment extends CrmErrorFragment implements View.OnClickListener {

    private static final String logTag = RecordSummaryFragment.class.getSimpleName();

    /**
     * Assigned in onAttach from the host; onClick calls it without a null check, so clicks rely on
     * the fragment being attached.
     */
    protected Listener listener;

    private View rootView;
    private ImageView recordImageView;
    private TextView titleView;
    private TextView nameView;
    /**
     * Parallel arrays indexed by row slot 0 to 4, allocated and bound in onCreateView; their
     * shared length caps how many rows showRecord can fill.
     */
    private View[] fieldRows;
    private TextView[] fieldLabels;
    private TextView[] fieldValues;
    /**
     * Resolved in onAttach, which runs before onCreateView and showRecord use them.
     */
    private int contactColor;
    private int leadColor;
    private int textColor;
    /**
     * Captured before any tinting so that types other than contact and lead can get the layout's
     * own title colors back after an earlier record tinted the view.
     */
    private ColorStateList titleColors;
    /**
     * Looked up once and then reused, so the record type of the first lookup decides the columns
     * for every later record shown by this instance.
     */
    private List<Column> summaryColumns;
    private String imageUrl;
    /**
     * Kept only so showRecord can read its timezone for location rows.
     */
    private Snapshot snapshot;

    public static RecordSummaryFragment newInstance() {
        return new RecordSummaryFragment();
    }

    @Deprecated
    public static RecordSummaryFragment newInstanceForType(String recordType) {
        RecordSummaryFragment fragment = new RecordSummaryFragment();
        Bundle args = new Bundle();
        args.putString("recordType", recordType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * City and state field names depend on the type: Mailing* for contacts, unprefixed for leads,
     * Billing* for accounts, and other types get neither. A missing state falls back to the state
     * code field. For example city "Austin" with State null and StateCode "TX" gives "Austin, TX";
     * only a state gives "TX"; neither gives null, not an empty string.
     */
    protected String getLocation(Record record) {
        String city = null;
        String state = null;

        if ("contact".equalsIgnoreCase(record.getType())) {
            city = record.getFieldValue("MailingCity");
            state = record.getFieldValue("MailingState");
            if (state == null) {
                state = record.getFieldValue("MailingStateCode");
            }
        } else if ("lead".equalsIgnoreCase(record.getType())) {
            city = record.getFieldValue("City");
            state = record.getFieldValue("State");
            if (state == null) {
                state = record.getFieldValue("StateCode");
            }

        } else if ("account".equalsIgnoreCase(record.getType())) {
            city = record.getFieldValue("BillingCity");
            state = record.getFieldValue("BillingState");
            if (state == null) {
                state = record.getFieldValue("BillingStateCode");
            }
        }

        String location = null;
        StringBuilder builder = new StringBuilder();
        if (city != null) {
            builder.append(city);
        }
        if (state != null) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(state);
        }
        if (builder.length() > 0) {
            location = builder.toString();
        }

        return location;
    }

    /**
     * Formats the current instant in the given zone, for example "3:05 PM CST".
     * TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad ID still gives a
     * GMT time rather than null. Only a null timezone yields null.
     */
    protected String formatTimeOfDay(String timezone) {
        String timeOfDay = null;
        if (timezone != null) {
            SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a z");
            TimeZone timeZone = TimeZone.getTimeZone(timezone);
            log("snapshot: " + timezone + " timezone = " + timeZone.getDisplayName());
            outputFormat.setTimeZone(timeZone);
            timeOfDay = outputFormat.format(new Date());
            log("timeOfDay = " + timeOfDay);
        }

        return timeOfDay;
    }

    /**
     * Timezone columns show the record's location instead of a field value. Other columns are read
     * through getFieldValue and formatted by type, and unknown types pass through unchanged. A
     * null value is never formatted. The column type must be non-null because equalsIgnoreCase is
     * called on it.
     */
    protected String getDisplayValue(Column column, Record record, Locale currLocale) {
        String value = null;
        String type = column.getType();
        if (type.equalsIgnoreCase("timezone")) {
            value = getLocation(record);
        } else {
            value = getFieldValue(column, record);
            if (value != null) {
                if (type.equalsIgnoreCase("currency")) {
                    value = NumberFormatter.formatCurrency(currLocale, value, true);
                } else if (type.equalsIgnoreCase("date")) {
                    value = DateUtils.localizeDate(currLocale, value);
                } else if (type.equalsIgnoreCase("datetime")) {
                    value = DateUtils.localizeDateTime(currLocale, value);
                } else if (type.equalsIgnoreCase("phone")) {
                    value = NumberFormatter.formatPhone(currLocale, value);
                }
            }
        }

        return value;
    }

    /**
     * Returns null when the database has no config for the type, and showRecord then logs and
     * leaves the rows as they are.
     */
    protected List<Column> getSummaryColumns(String recordType) {
        CrmDatabaseManager manager = CrmDatabaseManager.getInstance(getContext());
        ConfigItem config = manager.getConfig(recordType);

        List<Column> columns = null;
        if (config != null) {
            columns = config.getSummaryLayoutColumns();
        }

        return columns;
    }

    /**
     * A dotted name such as "Account.Name" gives a tag of the referenced record's type and id
     * joined by a colon, which onClick turns into onRecordClicked. A plain name gives the column
     * type, for example "phone" or "email", which onClick routes directly. A dotted name whose
     * reference is missing gives null, so the value is shown but cannot be tapped.
     */
    protected String getFieldTag(Column column, Record record) {
        String tag = null;

        if (column != null && record != null) {
            String columnName = column.getName();
            log("getFieldTag: columnName = " + columnName);

            // The dot is escaped because split takes a regular expression, and an unescaped dot
            // would match every character.
            String[] parts = columnName.split("\\.");
            if (parts.length > 1) {
                Record.Reference ref = record.getFieldReference(parts[0]);
                if (ref != null) {
                    tag = ref.getType() + ":" + ref.getId();
                    log("fieldTag = " + tag);
                }
            } else {
                tag = column.getType();
            }
        }

        return tag;
    }

    /**
     * A dotted name reads through a reference: "Account.Name" takes the record's Account reference
     * and returns that reference's Name field. Only the first two segments are used. A missing
     * reference gives null, and the row is then hidden.
     */
    protected String getFieldValue(Column column, Record record) {
        String value = null;

        if (column != null && record != null) {
            String columnName = column.getName();
            log("getFieldValue: columnName = " + columnName);
            String[] parts = columnName.split("\\.");
            if (parts.length > 1) {
                Record.Reference ref = record.getFieldReference(parts[0]);
                if (ref != null) {
                    value = ref.getFieldValue(parts[1]);
                    log("fieldName = " + parts[1] + ", fieldValue = " + value);
                }

            } else {
                value = record.getFieldValue(columnName);
            }
        }

        return value;
    }

    /**
     * Each row layout holds its own label and text view under the same ids, so the lookups must be
     * scoped to the row and not to the whole card.
     */
    protected void bindFieldRow(View rootView, int id, int index) {
        // bind the views once so we don't have to search for them each time
        fieldRows[index] = rootView.findViewById(id);
        fieldLabels[index] = (TextView) fieldRows[index].findViewById(R.id.crmRecordFieldLabel);
        fieldValues[index] = (TextView) fieldRows[index].findViewById(R.id.crmRecordFieldText);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                String tag = (String) view.getTag();
                if ("url".equalsIgnoreCase(tag)) {
                    listener.onUrlClicked(text);
                } else if ("email".equalsIgnoreCase(tag)) {
                    listener.onEmailClicked(text);
                } else if ("phone".equalsIgnoreCase(tag)) {
                    final String name = nameView.getText().toString();
                    listener.onPhoneSelected(name, text);
                } else {
                    if (tag != null) {
                        String[] parts = tag.split(":");
                        if (parts.length == 2) {
                            listener.onRecordClicked(parts[0], parts[1], text);
                        }
                    }
                }
            }
        }
    }

    protected boolean setField(int index, String label, String value) {
        return setFieldWithTag(index, label, value, null);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            listener = (Listener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + Listener.class.getSimpleName());
        }

        contactColor = ContextCompat.getColor(activity, R.color.crm_record_contact);
        leadColor = ContextCompat.getColor(activity, R.color.crm_record_lead);
        textColor = ContextCompat.getColor(activity, R.color.crm_text);
    }

    protected boolean setFieldWithTag(int index, String label, String value, String tag) {
        return setFieldText(index, label, value, tag, false);
    }

    /**
     * Returns true only when the slot exists and the value is non-empty. An empty or null value
     * hides the row and returns false, and an index past the last slot changes nothing. Passing
     * multiline only turns single-line mode off, so a later call with false leaves the row as it
     * was. A null tag clears the click listener and tag so that a reused row does not keep the
     * previous record's action.
     */
    protected boolean setFieldText(int index, String label, String value, String tag, boolean multiline) {
        boolean result = false;

        if (index >= fieldRows.length) {
            // no more available slots
        } else if (value == null || value.isEmpty()) {
            fieldRows[index].setVisibility(View.GONE);
        } else {
            fieldLabels[index].setText(label);
            fieldValues[index].setText(value);
            if (multiline) {
                fieldValues[index].setSingleLine(false);
                float lineSpacing = getContext().getResources().getDimension(R.dimen.line_spacing);
                fieldValues[index].setLineSpacing(lineSpacing, 1);
            }

            if (tag != null) {
                fieldValues[index].setTextColor(textColor);
                fieldValues[index].setOnClickListener(this);
                fieldValues[index].setTag(tag);
            } else {
                fieldValues[index].setOnClickListener(null);
                fieldValues[index].setTag(null);
            }
            result = true;
        }

        return result;
    }

    /**
     * A malformed URL prints the stack trace and returns, leaving the current icon. A square
     * thumbnail of the profile image size is requested asynchronously.
     */
    protected void loadImage(String url) {
        if (url != null) {
            imageUrl = url;
            log("loadImage: " + imageUrl);
            URL imageUrl;
            try {
                imageUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }

            // use the same size for both dimensions
            int imageSize = getResources().
                    getDimensionPixelSize(R.dimen.profile_image_size);
            ThumbnailUtils.startUrlTask(getContext(), imageUrl, imageSize, imageSize, new ThumbnailUtils.OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailLoaded(ThumbnailUtils.ThumbnailTask task, Bitmap result) {
                    // The callback can arrive after the fragment is detached or its view is gone,
                    // so it checks both before touching resources or the ImageView.
                    if (isAdded() && result != null && recordImageView != null) {
                        RoundedBitmapDrawable roundedDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), result);
                        roundedDrawable.setCircular(true);
                        recordImageView.setImageDrawable(roundedDrawable);
                    }
                }
            });
        } else {
            log("no photo url");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate");
    }

    /**
     * Keeps any time already shown after " - " in the row: if the value reads "Austin, TX - 2:00
     * PM CST", a new location "Dallas, TX" becomes "Dallas, TX - 2:00 PM CST". A null location
     * clears the text, and setField then hides the row and returns false.
     */
    protected boolean setLocationField(int index, String label, String location) {
        boolean result = false;

        if (index < fieldRows.length) {
            if (location != null) {
                // see if we have timeOfDay
                CharSequence timeOfDay = null;
                timeOfDay = fieldValues[index].getText();
                if (timeOfDay != null && timeOfDay.length() > 0) {
                    String[] parts = timeOfDay.toString().split(" - ");
                    if (parts.length > 1) {
                        String time = parts[1];
                        log("parts = " + parts.length + ", timeOfDay = " + time);
                        if (!time.isEmpty()) {
                            location = String.format("%s - %s", location, time);
                        }
                    }
                } else {
                    log("no timeOfDay");
                }
            } else {
                fieldValues[index].setText("");
            }

            result = setField(index, label, location);
        }

        return result;
    }

    /**
     * A null name leaves whatever name was shown before.
     */
    protected void setName(String name) {
        if (name != null) {
            nameView.setText(name);
        }
    }

    /**
     * Sets the placeholder icon for the type, with a generic one for unknown types. A thumbnail
     * delivered later by loadImage replaces it, but a later call here overwrites that thumbnail
     * again.
     */
    protected void setTypeImage(String recordType) {
        if ("lead".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_lead_75dp);
        } else if ("contact".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_contact_75dp);
        } else if ("account".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_account_75dp);
        } else if ("opportunity".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_opportunity_75dp);
        } else if ("case".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_case_75dp);
        } else if ("task".equalsIgnoreCase(recordType)) {
            recordImageView.setImageResource(R.drawable.ic_crm_task_75dp);
        } else {
            // unknown
            recordImageView.setImageResource(R.drawable.ic_crm_record_75dp);
        }
    }

    /**
     * Null data keeps the previous snapshot. Types that ObjectNameResolver reports as having a
     * profile image load the profile URL, while accounts and opportunities load the logo URL, and
     * other types load no image.
     */
    protected void loadSnapshot(String recordType, Snapshot data) {
        if (data != null) {
            snapshot = data;
            log("loadRecordSummary: snapshot = " + snapshot.toString());

            if (ObjectNameResolver.hasProfileImage(recordType)) {
                loadImage(snapshot.getProfileImageUrl());
            } else if ("account".equalsIgnoreCase(recordType)) {
                loadImage(snapshot.getLogoImageUrl());
            } else if ("opportunity".equalsIgnoreCase(recordType)) {
                loadImage(snapshot.getLogoImageUrl());
            }

            if (summaryColumns == null) {
                summaryColumns = getSummaryColumns(recordType);
            }

        } else {
            log("no snapshot data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.crm_record_summary, null);
        view.setVisibility(View.GONE);

        recordImageView = (ImageView) view.findViewById(R.id.recordImage);
        titleView = (TextView) view.findViewById(R.id.recordType);
        titleColors = titleView.getTextColors();
        nameView = (TextView) view.findViewById(R.id.name);

        // we have a fixed number of fields
        fieldRows = new View[5];
        fieldLabels = new TextView[5];
        fieldValues = new TextView[5];

        View recordFields = view.findViewById(R.id.recordFields);
        bindFieldRow(recordFields, R.id.field1, 0);
        bindFieldRow(recordFields, R.id.field2, 1);
        bindFieldRow(recordFields, R.id.field3, 2);
        bindFieldRow(recordFields, R.id.field4, 3);
        bindFieldRow(recordFields, R.id.field5, 4);

        rootView = view;

        return view;
    }

    /**
     * Columns are walked in order and each shown value takes the next free slot, and index
     * advances only when a row is made visible, so the slots stay packed. For example, columns
     * Name, Phone (empty), Email and Timezone put the name in nameView, hide slot 0 for Phone,
     * reuse slot 0 for Email and slot 1 for the location, and then hide slots 2 to 4. Hidden
     * columns are skipped, and the loop stops once five slots are filled.
     */
    protected void showRecord(Locale currLocale, Record record) {
        if (record != null) {
            log("loadRecordSummary: record = " + record.toString());
            rootView.setVisibility(View.VISIBLE);

            String recordType = record.getType();
            setTypeImage(recordType);

            titleView.setText(record.getLabel());
            if ("contact".equalsIgnoreCase(recordType)) {
                titleView.setTextColor(contactColor);
            } else if ("lead".equalsIgnoreCase(recordType)) {
                titleView.setTextColor(leadColor);
            } else if (titleColors != null) {
                titleView.setTextColor(titleColors);
            }

            if (summaryColumns == null) {
                summaryColumns = getSummaryColumns(recordType);
            }

            if (summaryColumns != null) {
                int index = 0;
                for (int ii = 0; ii < summaryColumns.size() && index < fieldRows.length; ii++) {
                    Column column = summaryColumns.get(ii);
                    if (!column.isHidden()) {
                        String value = getDisplayValue(column, record, currLocale);
                        log("loadRecordSummary: value = " + value + ", label = " + column.getLabel());
                        boolean set = false;
                        if (column.isNameField()) {
                            setName(value);
                        } else if ("timezone".equalsIgnoreCase(column.getType())) {
                            // The location is written first, keeping any older time, and then
                            // appendTimeOfDay replaces the time with a fresh one. The row is shown
                            // if either step produced text, so a row with no location can still
                            // show just the time.
                            boolean shouldSet = setLocationField(index, column.getLabel(), value);
                            boolean appended = false;
                            String timeOfDay = null;
                            if (snapshot != null) {
                                timeOfDay = formatTimeOfDay(snapshot.getTimezone());
                                appended = appendTimeOfDay(fieldLabels[index], fieldValues[index], column.getLabel(), timeOfDay, index);
                            }
                            if (appended || shouldSet) {
                                fieldRows[index].setVisibility(View.VISIBLE);
                                index++;
                            }
                        } else {
                            // Only actionable columns get a tag, which makes their value
                            // clickable.
                            String tag = (column.isActionable() ? getFieldTag(column, record) : null);
                            set = setFieldWithTag(index, column.getLabel(), value, tag);
                            if (set) {
                                fieldRows[index].setVisibility(View.VISIBLE);
                                index++;
                            }
                        }
                    }
                }

                // Hides the slots left unused so that rows from a previously shown record do not
                // stay visible.
                for (int ii = index; ii < fieldRows.length; ii++) {
                    fieldRows[ii].setVisibility(View.GONE);
                }
            } else {
                log("no summary columns");
            }
        } else {
            log("no record data");
        }
    }

    /**
     * Returns false and changes nothing when timeOfDay is null. An empty value or "n/a" becomes
     * the time alone, with the label set. Otherwise the location part before " - " is kept only
     * when it contains a comma: "Austin, TX - 2:00 PM CST" with "3:05 PM CST" gives "Austin, TX -
     * 3:05 PM CST", while "Texas" gives just "3:05 PM CST".
     */
    protected boolean appendTimeOfDay(TextView label, TextView value, String labelText, String timeOfDay, int index) {
        boolean result = false;
        CharSequence location = value.getText();
        if (location == null || location.length() == 0 || location.toString().equalsIgnoreCase("n/a")) {
            if (timeOfDay != null) {
                label.setText(labelText);
                value.setText(timeOfDay);
                result = true;
            }
        } else if (timeOfDay != null) {
            // split value into location & time
            String[] parts = location.toString().split(" - ");
            String locationText = parts[0];
            log("parts = " + parts.length + ", location = " + locationText);
            if (!locationText.isEmpty() && locationText.contains(",")) {
                value.setText(String.format("%s - %s", locationText, timeOfDay));
            } else {
                value.setText(timeOfDay);
            }
            result = true;
        } else {
            log("no timeOfDay");
        }

        return result;
    }

    protected void log(String text) {
        Log.d(logTag, text);
    }

    /**
     * The host receives these callbacks from onClick. For record taps, type and id come from the
     * tag and name is the tapped text.
     */
    public interface Listener {
        public void onRecordClicked(String type, String id, String name);
        public void onPhoneSelected(String name, String phoneNumber);
        public void onUrlClicked(String url);
        public void onEmailClicked(String email);
    }
}
