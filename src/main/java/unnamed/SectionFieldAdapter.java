/*
 * Builds RecyclerView rows from sections of configured record fields, showing each field read-only
 * or editable depending on the adapter mode, and keeps the values the user enters. Callers set the
 * mode, locale and click listener, then add headings and fields with addSection or addFields.
 * getItemViewType chooses a row kind from the field type and the mode, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it from the shared FieldItem list. The holders
 * write typed or toggled values back into that list and raise the dirty flag, while picker rows
 * and read-only link rows pass their data to OnFieldClickListener; setFieldValue and
 * setReferenceFieldValue update rows from outside. An optional header view takes adapter position
 * 0 and shifts every item by one, which toItemIndex and toAdapterPosition convert.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionFieldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Data for one row: either a section heading (the first constructor, field stays null) or a
	 * configured field (the second constructor, heading stays null). value holds the raw stored
	 * value: the record id for references, "true"/"false" for checkboxes, and text that
	 * getFieldValue parses as a JSON array for multipicklists. label holds the display text for
	 * picklists and references, and groupValue holds the filled-in template of a group field.
	 */
	private class FieldItem {
		private String heading;
		private boolean showHeader;
		private ConfigSectionField field;
		private String value;
		private String label;
		private String referenceType;
		private String groupValue;

		public FieldItem(String text, boolean doShowHeader) {
			// A null heading becomes "", so a heading item always has a non-null heading and
			// getItemViewType always treats it as a header row.
			heading = text != null ? text : "";
			showHeader = doShowHeader;
		}

		/**
		 * heading stays null here, so the row kind comes only from the field's type.
		 */
		public FieldItem(ConfigSectionField f) {
			field = f;
		}

		public ConfigSectionField getField() {
			return field;
		}

		public String getGroupValue() {
			return groupValue;
		}

		public String getHeading() {
			return heading;
		}

		public String getLabel() {
			return label;
		}

		public String getReferenceType() {
			return referenceType;
		}

		public String getValue() {
			return value;
		}

		public void setGroupValue(String group) {
			groupValue = group;
		}

		public void setLabel(String txt) {
			label = txt;
		}

		public void setReferenceType(String type) {
			referenceType = type;
		}

		public void setValue(String txt) {
			value = txt;
		}
	}

	/**
	 * Row for boolean fields in either mode. A tap anywhere on the row toggles the box, and the
	 * checked-change callback stores the new state in the item.
	 */
	protected class CheckBoxViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		View rootView;
		View divider;
		TextView label;
		CheckBox checkBox;

		public CheckBoxViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			rootView.setOnClickListener(this);

			divider = itemView.findViewById(R.id.sectionFieldDivider);
			label = (TextView) itemView.findViewById(R.id.sectionFieldLabelText);
			checkBox = (CheckBox) itemView.findViewById(R.id.sectionCheckBoxField);
			checkBox.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			// Reacts only when the callback comes from this row's own checkbox.
			if (checkBox.getId() != R.id.sectionCheckBoxField)
				return;

			// Values are written only in edit mode; onBindViewHolder also makes the row and the
			// box non-clickable when the field is not editable.
			if (mode == MODE_EDIT) {
				int position = getAdapterPosition();
				SectionFieldAdapter.debugLog("onCheckedChanged - position = " + position);

				// getAdapterPosition returns NO_POSITION (-1) while the row is being removed or
				// rebound, so positions outside the list are ignored.
				if (position >= 0 && position < getItemCount()) {
					FieldItem item = getItemForAdapterPosition(position);
					SectionFieldAdapter.debugLog("setCheckedValue = " + isChecked);

					// Stored as "true" or "false", the same strings onBindViewHolder compares
					// case-insensitively against "true" to restore the box.
					item.setValue(Boolean.valueOf(isChecked).toString());
					dirty = true;
				}
			}
		}

		@Override
		public void onClick(View view) {
			if (mode == MODE_EDIT) {
				SectionFieldAdapter.debugLog("scbfvh: onClick" + " - position = " + getAdapterPosition());
				// Toggling fires onCheckedChanged, which stores the value and sets dirty.
				checkBox.setChecked(!checkBox.isChecked());
			}
		}
	}

	/**
	 * Row for picker-type fields (picklists, references, dates) in edit mode. A tap passes the
	 * field, its adapter position, reference type, raw value and label to the listener instead of
	 * editing text in place.
	 */
	protected class ClickableViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		View divider;
		TextView label;
		TextView editText;

		public ClickableViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);

			divider = itemView.findViewById(R.id.sectionFieldDivider);
			label = (TextView) itemView.findViewById(R.id.sectionFieldLabelText);
			editText = (TextView) itemView.findViewById(R.id.sectionFieldEditText);
		}

		@Override
		public void onClick(View view) {
			if (mode == MODE_EDIT) {
				int position = getAdapterPosition();
				SectionFieldAdapter.debugLog("scfvh: onClick" + " - position = " + position
						+ ", focusable = " + view.isFocusable() + ", isFocusableInTouchMode = "
						+ view.isFocusableInTouchMode());

				if (position < getItemCount()) {
					FieldItem item = getItemForAdapterPosition(position);

					if (listener != null) {
						SectionFieldAdapter.debugLog("- item: recordType="
								+ item.getReferenceType() + ", value=" + item.getValue()
								+ ", label=" + item.getLabel());

						listener.onFieldClicked(item.getField(), position,
								item.getReferenceType(), item.getValue(), item.getLabel());
					} else {
						SectionFieldAdapter.debugLog("no OnFieldClickListener");
					}
				}
			}
		}
	}

	/**
	 * Holder shared by editable text rows and read-only label rows, which are inflated from
	 * different layouts. The text watcher copies typed text into the item. The touch listener lets
	 * multi-line textareas scroll inside the list, the click listener reports taps on read-only
	 * link values, and the editor and focus listeners rebind phone rows so the formatted number is
	 * shown.
	 */
	protected class EditViewHolder extends RecyclerView.ViewHolder implements
			TextWatcher,
			View.OnTouchListener,
			View.OnClickListener,
			TextView.OnEditorActionListener,
			View.OnFocusChangeListener {
		View divider;
		TextView label;
		TextView editText;
		boolean hasEditText;

		public EditViewHolder(View itemView) {
			super(itemView);
			divider = itemView.findViewById(R.id.sectionFieldDivider);
			label = (TextView) itemView.findViewById(R.id.sectionFieldLabelText);
			editText = (TextView) itemView.findViewById(R.id.sectionFieldEditText);

			// The label layout's view may be a plain TextView. Only an EditText gets the watcher
			// here, and only an EditText gets the input-type and line settings in resetState.
			if (editText instanceof EditText) {
				hasEditText = true;
				((EditText) editText).addTextChangedListener(this);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable == null)
				return;

			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
				return;

			if (position < getItemCount()) {
				FieldItem item = getItemForAdapterPosition(position);
				ConfigSectionField field = item.getField();
				if (field != null) {
					String fieldType = field.getType();

					// Picklist and reference rows show a label rather than the stored value, so
					// text changes must never overwrite that value.
					if (isPicklistType(fieldType) || fieldType.equalsIgnoreCase("reference"))
						return;

					String newValue = editable.toString();

					debugLog("sfvh: afterTextChanged"
							+ " - fieldName = " + field.getName()
							+ ", position = " + position
							+ ", new = " + newValue
							+ ", old = " + item.getValue());

					// Empty text on a field that has no value leaves it null. Binding an empty row
					// therefore neither marks the adapter dirty nor turns null into "".
					if (newValue.isEmpty() && item.getValue() == null)
						return;

					// Any difference counts as a change, including the first text typed into a
					// field that was null.
					if (item.getValue() == null || !item.getValue().equals(newValue)) {
						dirty = true;
					}

					// Only text matching Patterns.PHONE is reformatted with the adapter's locale.
					// The formatted string is stored, but the field keeps showing what was typed
					// until onEditorAction or onFocusChange rebinds the row.
					if (fieldType.equalsIgnoreCase("phone") &&
							Patterns.PHONE.matcher(newValue).matches()) {
						newValue = NumberFormatter.formatPhone(locale, newValue);
					}

					item.setValue(newValue);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		/**
		 * A recycled holder keeps the listeners, input type, line limit and filters of its
		 * previous field. This returns it to unfiltered single-line plain text before
		 * onBindViewHolder applies the settings for the current type.
		 */
		public void resetState() {
			setTouchListenerEnabled(false);
			setClickListenerEnabled(false);
			setEditorListenersEnabled(false);

			// Focus is restored because the group, picklist and link branches of onBindViewHolder
			// turn it off.
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);

			if (hasEditText) {
				((EditText) editText).setMaxLines(1);
				((EditText) editText).setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setFilters(EMPTY_FILTERS);
			}
		}

		public void setEditorListenersEnabled(boolean enabled) {
			if (enabled) {
				editText.setOnEditorActionListener(this);
				editText.setOnFocusChangeListener(this);
			} else {
				editText.setOnEditorActionListener(null);
				editText.setOnFocusChangeListener(null);
			}
		}

		public void setClickListenerEnabled(boolean enabled) {
			if (enabled) {
				editText.setOnClickListener(this);
			} else {
				editText.setOnClickListener(null);
			}
		}

		public void setTouchListenerEnabled(boolean enabled) {
			if (enabled) {
				editText.setOnTouchListener(this);
			} else {
				editText.setOnTouchListener(null);
			}
		}

		/**
		 * The constructor already adds this watcher once. onBindViewHolder removes it before
		 * calling setText and adds it back only for editable rows, so text set by the adapter
		 * never reaches afterTextChanged.
		 */
		public void setTextWatcherEnabled(boolean enabled) {
			if (enabled) {
				editText.addTextChangedListener(this);
			} else {
				editText.removeTextChangedListener(this);
			}
		}

		/**
		 * Enabled only for read-only link rows. Unlike ClickableViewHolder, it does not check the
		 * mode and passes the same five values to the listener.
		 */
		@Override
		public void onClick(View view) {
			int position = getAdapterPosition();

			SectionFieldAdapter.debugLog("stfvh: onClick" + " - position = " + position
					+ ", focusable = " + view.isFocusable() + ", isFocusableInTouchMode = "
					+ view.isFocusableInTouchMode());

			if (position < getItemCount()) {
				FieldItem item = getItemForAdapterPosition(position);

				if (listener != null) {
					ConfigSectionField field = item.getField();
					debugLog("fieldType = " + field.getType() + ", fieldName = "
							+ field.getName() + ", value = " + item.getValue());

					String type = field.getType();
					if (type.equalsIgnoreCase("reference")) {
						debugLog("relationshipName = " + field.getRelationshipName());
						debugLog("recordType = " + item.getReferenceType());
					}

					listener.onFieldClicked(item.getField(), position, item.getReferenceType(),
							item.getValue(), item.getLabel());
				} else {
					SectionFieldAdapter.debugLog("no OnFieldClickListener");
				}
			}
		}

		@Override
		public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
			// Done rebinds the row, so the stored value (a formatted phone number, for example)
			// replaces the typed text. Returning true marks the action as handled; any other
			// action returns false.
			if (id == EditorInfo.IME_ACTION_DONE) {
				int position = getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					notifyItemChanged(position);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				final int position = getAdapterPosition();

				if (position != RecyclerView.NO_POSITION) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							notifyItemChanged(position);
						}
					});
				}
			}
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// While a finger is on a textarea, the parent is told not to intercept touches so the
			// text can scroll; the request is released on ACTION_UP. Returning false leaves normal
			// touch handling to the EditText.
			if (view.getId() == R.id.sectionFieldEditText) {
				view.getParent().requestDisallowInterceptTouchEvent(true);
				if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					view.getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			return false;
		}
	}

	/**
	 * Row showing a section heading.
	 */
	protected class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView headerText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.sectionHeaderTextView);
		}
	}

	/**
	 * Row hosting headerView at adapter position 0.
	 */
	protected class SummaryViewHolder extends RecyclerView.ViewHolder {
		ViewGroup container;

		public SummaryViewHolder(View itemView) {
			super(itemView);
			container = (ViewGroup) itemView.findViewById(R.id.container);
		}
	}

	/**
	 * position is an adapter position, so it includes the header-view offset and is not an item
	 * index.
	 */
	public interface OnFieldClickListener {
		void onFieldClicked(ConfigSectionField field, int position, String referenceType,
							String value, String label);
	}

	private static final String TAG = "u7";

	// Adapter modes
	private static final int MODE_NORMAL = 0;
	/**
	 * setMode accepts any int. isEditable and getItemViewType compare against MODE_EDIT, while
	 * removeEmptyItems and currency formatting compare against MODE_NORMAL.
	 */
	private static final int MODE_EDIT = 1;

	// View types
	private static final int TYPE_SECTION_UNKNOWN = 0;
	/**
	 * Returned by getItemViewType and switched on in onCreateViewHolder; TYPE_SECTION_UNKNOWN has
	 * no layout.
	 */
	private static final int TYPE_SECTION_HEADER = 1;
	private static final int TYPE_SECTION_LABEL_FIELD = 2;
	private static final int TYPE_SECTION_CHECKBOX_FIELD = 3;
	private static final int TYPE_SECTION_CLICKABLE_FIELD = 4;
	private static final int TYPE_SECTION_HEADER_VIEW = 5;
	private static final int TYPE_SECTION_EDIT_TEXT_FIELD = 6;

	private static void debugLog(String text) {
	}

	/**
	 * Shared zero-length filter array that removes any length limit left on a recycled field.
	 */
	private static final InputFilter[] EMPTY_FILTERS = new InputFilter[0];

	/**
	 * Colours are resolved once from resources in the constructor.
	 */
	private final int primaryColor;
	private final int secondaryColor;
	private final int crmColor;
	private final int requiredColor;
	/**
	 * Flat list in display order: each heading item is followed by its field items. Indices into
	 * it are item indices, not adapter positions.
	 */
	private ArrayList<FieldItem> items;
	private OnFieldClickListener listener;
	/**
	 * Created with the no-arg constructor, so it posts to the looper of the thread that built the
	 * adapter.
	 */
	private Handler handler;
	/**
	 * Used to format dates, date-times, currency and phone numbers; null until setLocale is
	 * called.
	 */
	private Locale locale;
	/**
	 * Set by user edits and by setFieldValueAndMarkChanged; cleared by clearItems (when the list
	 * is not empty) and by setChanged(false).
	 */
	private boolean dirty;
	private SpannableString asterisk;
	private int mode;
	/**
	 * Maps a member field name to the group field whose template contains it; filled by addFields.
	 */
	private HashMap<String, String> groupedFields;
	/**
	 * Maps a member field name to the last value set for it through setFieldValue; cleared by
	 * clearItems.
	 */
	private HashMap<String, String> groupedValues;

	/**
	 * When non-null, it takes adapter position 0 and every item moves one position down.
	 */
	private View headerView;

	/**
	 * The context is used only to resolve colours. The Handler is bound to the calling thread's
	 * looper.
	 */
	public SectionFieldAdapter(Context context) {
		primaryColor = ContextCompat.getColor(context, R.color.primary_text);
		secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
		crmColor = ContextCompat.getColor(context, R.color.crm_text);
		requiredColor = ContextCompat.getColor(context, R.color.item_required);

		handler = new Handler();
		items = new ArrayList<>();
		dirty = false;

		asterisk = new SpannableString("*");
		ForegroundColorSpan coloredText = new ForegroundColorSpan(requiredColor);
		asterisk.setSpan(coloredText, 0, asterisk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		groupedFields = new HashMap<>();
		groupedValues = new HashMap<>();
	}

	/**
	 * With a header view, adapter position 3 maps to item index 2, and position 0 maps to -1.
	 */
	private int toItemIndex(int position) {
		if (headerView != null)
			return position - 1;
		else
			return position;
	}

	/**
	 * Returns null rather than throwing for indices outside the list, such as -1 for the
	 * header-view position.
	 */
	private FieldItem getItem(int index) {
		int count = dataCount();
		FieldItem item = null;

		if (index >= 0 && index < count) {
			item = items.get(index);
		}

		return item;
	}

	private FieldItem getItemForAdapterPosition(int position) {
		return getItem(toItemIndex(position));
	}

	/**
	 * Matches names case-insensitively and skips heading items; the first match wins, and -1 means
	 * no field matched.
	 */
	private int indexOfField(String fieldName) {
		int count = dataCount();
		int index = -1;

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);
			ConfigSectionField field = item.getField();
			if (field == null)
				continue;

			if (field.getName().equalsIgnoreCase(fieldName)) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Label colour: editable required fields use requiredColor, other editable fields
	 * primaryColor, and read-only fields secondaryColor.
	 */
	private int getTextColor(ConfigSectionField field) {
		if (isEditable(field)) {
			return field.isRequired() ? requiredColor : primaryColor;
		} else {
			return secondaryColor;
		}
	}

	/**
	 * Value colour: editable fields use secondaryColor, read-only link fields crmColor, and other
	 * read-only fields primaryColor.
	 */
	private int getHintColor(ConfigSectionField field) {
		if (isEditable(field)) {
			return secondaryColor;
		} else {
			if (isLinkType(field.getType())) {
				return crmColor;
			} else {
				return primaryColor;
			}
		}
	}

	/**
	 * Types whose value is chosen from a picker rather than typed; in edit mode getItemViewType
	 * gives them clickable rows.
	 */
	private boolean isPickerType(String type) {
		return isPicklistType(type) || type.equalsIgnoreCase("reference") ||
				type.equalsIgnoreCase("datetime") ||
				type.equalsIgnoreCase("date");
	}

	/**
	 * Editable requires both edit mode and a field that is not read-only.
	 */
	private boolean isEditable(ConfigSectionField field) {
		return mode == MODE_EDIT && !field.isReadOnly();
	}

	private boolean isLinkType(String type) {
		return type.equalsIgnoreCase("reference") ||
				type.equalsIgnoreCase("url") ||
				type.equalsIgnoreCase("phone") ||
				type.equalsIgnoreCase("email");
	}

	private boolean isPicklistType(String type) {
		return type.equalsIgnoreCase("picklist") ||
				type.equalsIgnoreCase("multipicklist");
	}

	/**
	 * Inverse of toItemIndex: with a header view, item index 2 maps to adapter position 3.
	 */
	private int toAdapterPosition(int index) {
		if (headerView != null)
			return index + 1;
		else
			return index;
	}

	/**
	 * The heading is inserted and announced before its fields, so its position is the last item
	 * index converted to an adapter position.
	 */
	public void addSection(String heading, boolean showHeading, List<ConfigSectionField> fields) {
		debugLog("addFields");

		FieldItem item = new FieldItem(heading, showHeading);
		items.add(item);
		int position = toAdapterPosition(items.size() - 1);
		notifyItemInserted(position);

		addFields(fields);
	}

	/**
	 * start is taken before anything is appended, so it is the adapter position of the first new
	 * field. Excluded fields are skipped, and so are read-only fields when the mode is already
	 * edit, so the mode must be set before fields are added.
	 */
	public void addFields(List<ConfigSectionField> fields) {
		int start = toAdapterPosition(items.size());
		int count = 0;
		int i, j;

		for (i = 0; i < fields.size(); i++) {
			ConfigSectionField field = fields.get(i);
			if (field.isExclude())
				continue;
            if (mode == MODE_EDIT && field.isReadOnly())
                continue;

			FieldItem item = new FieldItem(field);
			if (field.getType().equalsIgnoreCase("group")) {
				String groupValue = field.getGroupValue();

				// The template is split on whitespace and braces are removed from each token, so
				// "{FirstName} {LastName}" registers FirstName and LastName under this group. Any
				// other token is registered too: in "{A} - {B}", "-" becomes a member name.
				String[] tokens = groupValue.split("\\s+");
				for (j = 0; j < tokens.length; j++) {
					debugLog("token = " + tokens[j]);
					String fieldName = tokens[j].replaceAll("\\{|\\}", "");
					debugLog("field name = " + fieldName);
					groupedFields.put(fieldName, field.getName());
				}
			}
			debugLog("add field " + item.getField().getName());

			items.add(item);
			++count;
		}

		// Announced once, with the number of fields actually appended, which can be 0.
		notifyItemRangeInserted(start, count);
	}

	/**
	 * Does nothing on an empty list, so in that case dirty and groupedValues keep their state.
	 * offset skips the header view.
	 */
	public void clearItems() {
		int count = dataCount();

		if (count > 0) {
			int offset = (headerView != null) ? 1 : 0;
			items.clear();
			groupedValues.clear();
			dirty = false;

			notifyItemRangeRemoved(offset, count);
		}
	}

	/**
	 * Number of items, not counting the header view.
	 */
	public int dataCount() {
		return items.size();
	}

	/**
	 * Takes an item index, not an adapter position; returns null for headings and for indices
	 * outside the list.
	 */
	public String getFieldName(int index) {
		FieldItem item = getItem(index);
		if (item != null) {
			ConfigSectionField field = item.getField();
			if (field != null)
				return field.getName();
		}
		return null;
	}

	/**
	 * Builds {"type", "Id", "fields": {"Name", "RelationType"}} from a reference row, the same
	 * shape setReferenceFieldValue reads. With org.json, putting a null value removes the key, so
	 * keys for unset values are absent.
	 */
	public JSONObject toJson(int index) {
		FieldItem item = getItem(index);
		if (item != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("type", item.getReferenceType());
				jsonObject.put("Id", item.getValue());

				JSONObject nestedObject = new JSONObject();
				jsonObject.put("fields", nestedObject);

				nestedObject.put("Name", item.getLabel());
				nestedObject.put("RelationType", item.getReferenceType());

				return jsonObject;

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Only fields whose type is exactly "reference" (case-sensitive here) return a relationship
	 * name.
	 */
	public String getRelationshipName(int index) {
		FieldItem item = getItem(index);
		if (item != null) {
			ConfigSectionField field = item.getField();
			if (field != null) {
				String fieldType = field.getType();
				if (fieldType != null && fieldType.equals("reference")) {
					return field.getRelationshipName();
				}
			}
		}
		return null;
	}

	/**
	 * The first field whose name matches case-insensitively supplies the type; returns null when
	 * none matches.
	 */
	public String getFieldType(String fieldName) {
		int count = dataCount();
		String type = null;

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);
			ConfigSectionField field = item.getField();
			if (field == null)
				continue;

			if (field.getName().equalsIgnoreCase(fieldName)) {
				type = field.getType();
				break;
			}
		}

		return type;
	}

	/**
	 * A multipicklist value such as ["A","B"] is returned as a two-element JSONArray. The result
	 * is null when the value is unset or is not valid JSON. Other fields return the stored string,
	 * and headings return null.
	 */
	public Object getFieldValue(int index) {
		FieldItem item = getItem(index);
		if (item != null) {
			ConfigSectionField field = item.getField();

			if (field != null && field.getType().equalsIgnoreCase("multipicklist")) {
				if (item.getValue() != null) {
					try {
						return new JSONArray(item.getValue());
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}

			} else {
				return item.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the raw stored value of the first field whose name matches case-insensitively; null
	 * if no field matches or it has no value.
	 */
	public String getValueByName(String fieldName) {
		int count = dataCount();
		String value = null;

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);
			ConfigSectionField field = item.getField();
			if (field == null)
				continue;

			if (field.getName().equalsIgnoreCase(fieldName)) {
				value = item.getValue();
				break;
			}
		}

		return value;
	}

	/**
	 * Compares types case-insensitively and keeps display order; heading items are skipped.
	 */
	public List<ConfigSectionField> getFieldsOfType(String fieldType) {
		List<ConfigSectionField> fields = new ArrayList<>();
		int count = dataCount();

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);
			ConfigSectionField field = item.getField();
			if (field == null)
				continue;

			if (field.getType().equalsIgnoreCase(fieldType))
				fields.add(field);
		}

		return fields;
	}

	public boolean isChanged() {
		return dirty;
	}

	/**
	 * Stops at the first required field whose value is null or empty. Whitespace counts as filled,
	 * and an empty list yields true.
	 */
	public boolean allRequiredFilled() {
		int count = dataCount();
		boolean allFilled = true;

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);
			ConfigSectionField field = item.getField();

			if (field != null && field.isRequired()) {
				String fieldValue = item.getValue();
				if (fieldValue == null || fieldValue.isEmpty()) {
					allFilled = false;
					break;
				}
			}
		}

		return allFilled;
	}

    /**
     * Item count plus one when a header view is present.
     */
    @Override
	public int getItemCount() {
		int dataCount = dataCount();
		return (headerView != null) ? dataCount + 1 : dataCount;
	}

	public boolean isEditMode() {
		return mode == MODE_EDIT;
	}

	/**
	 * Boolean fields get a checkbox in either mode. Picker types get a clickable row in edit mode
	 * and a label row otherwise, so a "date" field is LABEL in normal mode and CLICKABLE in edit
	 * mode. Remaining editable fields get an edit-text row and all other fields a label row.
	 * Heading items become headers.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = TYPE_SECTION_UNKNOWN;

		// The header view takes priority at position 0, before any item lookup.
		if (position == 0 && headerView != null) {
			viewType = TYPE_SECTION_HEADER_VIEW;

		} else if (position < getItemCount()) {
			FieldItem item = getItemForAdapterPosition(position);
			if (item.getField() != null) {
				ConfigSectionField field = item.getField();
				String fieldType = field.getType();

				if (fieldType.equalsIgnoreCase("boolean")) {
					viewType = TYPE_SECTION_CHECKBOX_FIELD;

				} else if (isPickerType(fieldType)) {
					if (isEditMode()) {
						viewType = TYPE_SECTION_CLICKABLE_FIELD;
					} else {
						viewType = TYPE_SECTION_LABEL_FIELD;
					}

				} else if (isEditable(field)) {
					viewType = TYPE_SECTION_EDIT_TEXT_FIELD;

				} else {
					viewType = TYPE_SECTION_LABEL_FIELD;
				}

			} else if (item.getHeading() != null) {
				viewType = TYPE_SECTION_HEADER;
			}
		}

		return viewType;
	}

	/**
	 * Removes fields without a value (in normal mode, or read-only fields in any mode) and
	 * headings left with no fields below them. When a heading follows another heading directly,
	 * the earlier one is removed and i steps back so the current index is checked again. For
	 * example, in normal mode [H1, F(null), H2, F("x")] becomes [H2, F("x")].
	 */
	public void removeEmptyItems() {
		int previousHeader = -1;
		boolean doNotify = false;

		for (int i = 0; i < items.size(); i++) {
			int viewType = getItemViewType(toAdapterPosition(i));

			if (viewType == TYPE_SECTION_HEADER) {
				if (previousHeader >= 0 && previousHeader == i - 1) {
					debugLog("remvove header: position = " + previousHeader);
					items.remove(previousHeader);
					i--;
					doNotify = true;

				} else {
					previousHeader = i;
				}

			} else {
				FieldItem item = items.get(i);
				if (item.getValue() == null) {
					ConfigSectionField field = item.getField();
                    // In edit mode, editable fields without a value are kept so the user can fill
                    // them in.
                    if (mode == MODE_NORMAL || (field != null && field.isReadOnly())) {
                        debugLog("remvove field: position = " + i);
                        items.remove(i--);
                        doNotify = true;
                    }
                }
			}
		}

		// A heading left as the last item has no fields below it and is removed.
		if (previousHeader >= 0 && previousHeader == items.size() - 1) {
			items.remove(previousHeader);
			doNotify = true;
		}

		if (doNotify) {
			// Removals can be scattered, so the whole list is refreshed rather than announced per
			// position.
			notifyDataSetChanged();
		}
	}

	public void setChanged(boolean changed) {
		dirty = changed;
	}

	/**
	 * Changes the read-only flag on the ConfigSectionField held by the item. Nothing is announced,
	 * so colours and row kind change only when the row is next bound.
	 */
	public void setFieldEnabled(String fieldName, boolean enabled) {
		int index = indexOfField(fieldName);
		if (index >= 0) {
			FieldItem item = items.get(index);
			item.getField().setReadOnly(!enabled);
		}
	}

	/**
	 * Returns whether the stored value differed and sets dirty only in that case.
	 */
	public boolean setFieldValueAndMarkChanged(String fieldName, String value, String label) {
		boolean changed = setFieldValue(fieldName, value, label);

		if (changed) {
			dirty = true;
		}

		return changed;
	}

	/**
	 * A member of a group refreshes the group's displayed template first; then the first row whose
	 * name matches case-insensitively is updated. Returns false when no row matches, even if a
	 * group was refreshed.
	 */
	public boolean setFieldValue(String fieldName, String value, String label) {
		debugLog("setFieldValue: fieldName = " + fieldName + ", fieldValue = " + value
				+ ", fieldLabel = " + label);

		// Is this changes a grouped field?
		if (groupedFields.containsKey(fieldName)) {
			setGroupedFieldValue(groupedFields.get(fieldName), fieldName, value);
		}

		int count = dataCount();

		debugLog("mAdapter items = " + count);
		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);

			ConfigSectionField field = item.getField();
			if (field == null) {
				debugLog("no field");
				continue;
			}

			if (field.getName().equalsIgnoreCase(fieldName)) {
				boolean changed = false;
				// Null-safe comparison: null to "a" is a change, and "a" to "a" is not.
				if (item.getValue() == null ? value != null : !item.getValue().equals(value)) {
					changed = true;
				}

				debugLog("setFieldValue: value = " + value + ", fieldLabel = "
						+ label + ", position = " + i);
				item.setValue(value);

				// Picklists always take the new label, so clearing a picklist also clears its
				// text; other fields keep their label when none is passed.
				if (isPicklistType(field.getType()) || label != null) {
					item.setLabel(label);
				}

				notifyItemChanged(toAdapterPosition(i));
				return changed;
			}
		}

		return false;
	}

	public void setGroupedFieldValue(String groupFieldName, String fieldName, String value) {
		debugLog("setGroupedFieldValue: groupedFieldName = " + groupFieldName);

		int count = dataCount();
		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);

			ConfigSectionField field = item.getField();
			if (field == null || !field.getName().equalsIgnoreCase(groupFieldName))
				continue;

			String groupValue = field.getGroupValue();

			debugLog("groupValue = " + groupValue + ", fieldName = " + fieldName
					+ ", fieldValue = " + value);
			// Each {name} placeholder in the group's template is replaced with the last value set
			// for that member, which need not be a row of its own, so the values of several members
			// add up in one string. A member without a value leaves its placeholder empty.
			groupedValues.put(fieldName, value);
			// Example: with template "{FirstName} {LastName}", setting FirstName to "Ann" gives
			// "Ann " because LastName has no value yet; setting LastName to "Lee" then gives "Ann
			// Lee".
			for (String member : groupedFields.keySet()) {
				if (!groupFieldName.equalsIgnoreCase(groupedFields.get(member)))
					continue;
				String memberValue = groupedValues.get(member);
				groupValue = groupValue.replace("{" + member + "}", memberValue != null ? memberValue : "");
			}
			value = groupValue;
			debugLog("groupValue = " + value);

			item.setGroupValue(value);

			notifyItemChanged(toAdapterPosition(i));
			break;
		}
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Announces nothing: rows already bound keep their look until they are rebound, and addFields
	 * reads the mode at the time fields are added.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFieldClickListener(OnFieldClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Each branch sets every property it depends on, because holders are recycled across fields of
	 * different types.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		int viewType = getItemViewType(position);

		if (viewType == TYPE_SECTION_HEADER_VIEW) {
			SummaryViewHolder holder = (SummaryViewHolder) viewHolder;

			// A view can have only one parent, so headerView is detached from any earlier parent
			// before it is added to this container.
			if (holder.container.getChildCount() == 0) {
				ViewGroup parent = (ViewGroup) headerView.getParent();
				if (parent != null) {
					parent.removeView(headerView);
				}

				holder.container.addView(headerView);

			} else {
				holder.container.removeAllViews();
				holder.container.addView(headerView);
			}

		} else if (viewType == TYPE_SECTION_HEADER) {
			HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
			FieldItem item = getItemForAdapterPosition(position);
			holder.headerText.setText(item.getHeading());
			holder.headerText.setVisibility(View.VISIBLE);

		} else if (viewType == TYPE_SECTION_UNKNOWN) {
			// ignore...

		} else {
			// The divider is hidden on the first field under a heading; a field at position 1
			// below a heading at 0 gets GONE.
			boolean afterHeader = (position > 0 &&
					getItemViewType(position - 1) == TYPE_SECTION_HEADER);
			int divider = afterHeader ? View.GONE : View.VISIBLE;
			FieldItem item = getItemForAdapterPosition(position);

			debugLog("value = " + item.getValue() + ", label = " + item.getLabel());
			ConfigSectionField field = item.getField();
			if (field != null) {
				boolean editable = isEditable(field);
				String fieldType = field.getType();
				int textColor = getTextColor(field);
				int hintColor = getHintColor(field);

				if (viewType == TYPE_SECTION_EDIT_TEXT_FIELD ||
						viewType == TYPE_SECTION_LABEL_FIELD) {
					EditViewHolder holder = (EditViewHolder) viewHolder;

					holder.divider.setVisibility(divider);
					// The watcher is removed before the adapter sets any text, so binding neither
					// writes into the item nor marks the adapter dirty; it is re-added further
					// down only for editable rows.
					holder.setTextWatcherEnabled(false);
					holder.editText.setEnabled(editable);

					if (field.getLabel() != null && field.getLabel().length() > 0) {
						Context context = holder.editText.getContext();
						String hintText = context.getString(R.string.crm_record_hint, field.getLabel());
						holder.editText.setHint(hintText);
					}

					holder.label.setText(field.getLabel());
					holder.label.setTextColor(textColor);
					// resetState runs after setEnabled and clears all listeners; the type branches
					// below re-enable the listeners they need.
					holder.resetState();

					holder.editText.setTextColor(hintColor);

					String text;
					if (fieldType.equalsIgnoreCase("group")) {
						debugLog("pos = " + position + " -> group");
						// The filled template is preferred, then the stored value, then the
						// template with its placeholders removed. For "{City}, {State}" that
						// leaves ",", and after non-word characters are removed nothing remains,
						// so the text becomes null and no stray comma is shown.
						text = (item.getGroupValue() != null) ? item.getGroupValue() : item.getValue();
						if (text == null) {
							text = field.getGroupValue();
							if (text != null) {
								text = text.replaceAll("\\{\\w+\\}", "").trim();
								if (text.replaceAll("\\W", "").isEmpty()) {
									text = null;
								}
							}
						}
						holder.editText.setFocusable(false);

					} else if (isPicklistType(fieldType)) {
						// Picklists show the label, not the stored value.
						text = item.getLabel();
						holder.editText.setFocusable(false);

					} else if (isLinkType(fieldType) && !editable) {
						holder.setClickListenerEnabled(true);
						holder.editText.setEnabled(true);
						holder.editText.setFocusable(false);
						if (fieldType.equalsIgnoreCase("reference")) {
							text = item.getLabel();
						} else {
							text = item.getValue();
						}
						debugLog("pos = " + position + " -> linked");

					} else {
						// Dates and date-times are localized in any mode; currency is formatted
						// only in normal mode, so the user edits the plain number.
						text = item.getValue();
						if (fieldType.equalsIgnoreCase("date")) {
							text = DateUtils.localizeDate(locale, text);
						} else if (fieldType.equalsIgnoreCase("datetime")) {
							text = DateUtils.localizeDateTime(locale, text);
						} else if (fieldType.equalsIgnoreCase("currency")) {
							if (mode == MODE_NORMAL) {
								text = NumberFormatter.formatCurrency(locale, text, false);
							}
						}

						// Input types and filters apply only to editable rows; label rows keep the
						// single-line defaults from resetState.
						if (viewType == TYPE_SECTION_EDIT_TEXT_FIELD) {
							int maxLength = field.getMaxLength();
							// A positive limit such as 80 caps input at 80 characters; 0 or a
							// negative value means no limit.
							if (maxLength > 0) {
								InputFilter[] filterArray = new InputFilter[1];
								filterArray[0] = new InputFilter.LengthFilter(maxLength);
								holder.editText.setFilters(filterArray);

							} else {
								holder.editText.setFilters(new InputFilter[0]);
							}

							debugLog("setText: " + text);
							debugLog("- max length=" + maxLength);
							if (fieldType.equalsIgnoreCase("string")) {
								holder.editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
										InputType.TYPE_CLASS_TEXT);
								debugLog("pos = " + position + " -> string");

							} else if (fieldType.equalsIgnoreCase("text")) {
								holder.editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
										InputType.TYPE_CLASS_TEXT);
								debugLog("pos = " + position + " -> text");

							} else if (fieldType.equalsIgnoreCase("phone")) {
								holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
								debugLog("pos = " + position + " -> phone");
								// Phone rows need the Done and focus listeners so the number
								// formatted in afterTextChanged appears after editing.
								holder.setEditorListenersEnabled(true);

							} else if (fieldType.equalsIgnoreCase("email")) {
								holder.editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
										InputType.TYPE_CLASS_TEXT);
								debugLog("pos = " + position + " -> email");

							} else if (fieldType.equalsIgnoreCase("date")) {
								holder.editText.setInputType(InputType.TYPE_CLASS_DATETIME |
										InputType.TYPE_DATETIME_VARIATION_DATE);
								debugLog("pos = " + position + " -> date");

							} else if (fieldType.equalsIgnoreCase("datetime")) {
								holder.editText.setInputType(InputType.TYPE_CLASS_DATETIME |
										InputType.TYPE_DATETIME_VARIATION_NORMAL);
								debugLog("pos = " + position + " -> datetime");

							} else if (fieldType.equalsIgnoreCase("int")) {
								holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								debugLog("pos = " + position + " -> phone");

							} else if (fieldType.equalsIgnoreCase("url")) {
								holder.editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI |
										InputType.TYPE_CLASS_TEXT);
								debugLog("pos = " + position + " -> url");

							} else if (fieldType.equalsIgnoreCase("currency")) {
								holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER |
										InputType.TYPE_NUMBER_FLAG_DECIMAL);
								debugLog("pos = " + position + " -> currency");

							} else if (fieldType.equalsIgnoreCase("textarea")) {
								holder.editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE |
										InputType.TYPE_CLASS_TEXT);
								// Textareas allow up to 50 lines and use the touch listener so
								// they scroll inside the list.
								holder.editText.setMaxLines(50);
								holder.setTouchListenerEnabled(true);
								debugLog("pos = " + position + " -> textarea");
							}
						}
					}

					debugLog("pos = " + position + ", fieldType = " + fieldType +
							", fieldName = " + field.getLabel() + ", value = " + text);
					holder.editText.setText(text);

					if (editable) {
						holder.setTextWatcherEnabled(true);
					}

				} else if (viewType == TYPE_SECTION_CLICKABLE_FIELD) {
					debugLog("TYPE_SECTION_CLICKABLE_FIELD, value = " + item.getLabel());
					ClickableViewHolder holder = (ClickableViewHolder) viewHolder;
					// Picker rows show the label (picklist or reference name); dates and
					// date-times are instead localized from the stored value. TYPE_NULL and no
					// focus mean a tap never raises a keyboard.
					holder.itemView.setEnabled(editable);
					holder.divider.setVisibility(divider);
					holder.label.setText(field.getLabel());
					holder.label.setTextColor(textColor);

					holder.editText.setEnabled(editable);
					holder.editText.setTextColor(hintColor);
					holder.editText.setFocusable(false);
					holder.editText.setInputType(InputType.TYPE_NULL);
					holder.editText.setMaxLines(1);
					holder.editText.setFilters(EMPTY_FILTERS);

					String text = item.getLabel();
					if (fieldType.equalsIgnoreCase("date")) {
						text = DateUtils.localizeDate(locale, item.getValue());
					} else if (fieldType.equalsIgnoreCase("datetime")) {
						text = DateUtils.localizeDateTime(locale, item.getValue());
					}

					holder.editText.setText(text);

				} else if (viewType == TYPE_SECTION_CHECKBOX_FIELD) {
					debugLog("TYPE_SECTION_CHECKBOX_FIELD");

					CheckBoxViewHolder holder = (CheckBoxViewHolder) viewHolder;
					holder.divider.setVisibility(divider);
					holder.rootView.setClickable(editable);
					holder.checkBox.setClickable(editable);
					holder.label.setText(field.getLabel());
					holder.label.setTextColor(textColor);

					// Only a value equal to "true", ignoring case, checks the box; null or any
					// other value leaves it unchecked.
					boolean checked = item.getValue() != null && item.getValue().equalsIgnoreCase("true");
					debugLog("checked = " + checked);
					// The listener is detached while the box is set, so binding does not fire
					// onCheckedChanged and mark the adapter dirty.
					holder.checkBox.setOnCheckedChangeListener(null);
					holder.checkBox.setChecked(checked);
					holder.checkBox.setOnCheckedChangeListener(holder);
				}
			}
		}
	}

	/**
	 * Finds the first reference field whose relationship name (not field name) matches
	 * case-insensitively and stores Id as its value, fields.Name as its label and type as its
	 * reference type. Without a "fields" object nothing changes. The dirty flag is not touched.
	 */
	public void setReferenceFieldValue(String fieldName, JSONObject fieldObject) {
		debugLog("setReferenceFieldValue: fieldName = " + fieldName);

		int count = dataCount();

		for (int i = 0; i < count; i++) {
			FieldItem item = items.get(i);

			ConfigSectionField field = item.getField();
			if (field == null || !field.getType().equalsIgnoreCase("reference") ||
					!field.getRelationshipName().equalsIgnoreCase(fieldName))
				continue;

			String type = fieldObject.optString("type", null);
			String id = fieldObject.optString("Id", null);
			debugLog("found reference field = " + fieldName + ", type = " + type
					+ ", id = " + id + ", pos = " + i);

			JSONObject nestedObject = fieldObject.optJSONObject("fields");
			if (nestedObject != null) {
				debugLog("fields: " + nestedObject.toString());
				String label = nestedObject.optString("Name", null);
				String relationType = nestedObject.optString("RelationType", null);
				debugLog("name = " + label + ", relationType = " + relationType);

				item.setLabel(label);
				item.setValue(id);
				item.setReferenceType(type);

				notifyItemChanged(toAdapterPosition(i));
			} else {
				debugLog("fields object not available");
			}

			break;
		}
	}

	/**
	 * Edit-text rows and label rows share EditViewHolder but use different layouts; an unknown
	 * type is logged and gets no holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View itemView = null;
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

		switch (viewType) {
			case TYPE_SECTION_HEADER_VIEW:
				itemView = inflater.inflate(R.layout.crm_summary_item, viewGroup, false);
				viewHolder = new SummaryViewHolder(itemView);
				break;

			case TYPE_SECTION_HEADER:
				itemView = inflater.inflate(R.layout.setting_header, viewGroup, false);
				viewHolder = new HeaderViewHolder(itemView);
				break;

			case TYPE_SECTION_EDIT_TEXT_FIELD:
				itemView = inflater.inflate(R.layout.setting_text_field, viewGroup, false);
				viewHolder = new EditViewHolder(itemView);
				break;

			case TYPE_SECTION_CHECKBOX_FIELD:
				itemView = inflater.inflate(R.layout.setting_checkbox_field, viewGroup, false);
				viewHolder = new CheckBoxViewHolder(itemView);
				break;

			case TYPE_SECTION_LABEL_FIELD:
				itemView = inflater.inflate(R.layout.setting_label_field, viewGroup, false);
				viewHolder = new EditViewHolder(itemView);
				break;

			case TYPE_SECTION_CLICKABLE_FIELD:
				itemView = inflater.inflate(R.layout.setting_clickable_field, viewGroup, false);
				viewHolder = new ClickableViewHolder(itemView);
				break;

			default:
				Log.e(TAG, "Invalid view type: " + viewType);
				break;
		}
		return viewHolder;
	}

}
