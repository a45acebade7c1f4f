/*
 * Shows action items as RecyclerView rows, with an optional footer row after the last item. Items
 * are kept in an ordered list of entries, matched by flight id. addItem and updateItems append new
 * items or replace listed ones in place, while updateItem re-inserts an item at its due-date
 * position. At bind time, each item's flight status and its due and original due dates are reduced
 * to a state index from 0 to 3. That index selects the button label, icon, background, text color
 * and listener mode from parallel static arrays, which the constructor loads and all adapter
 * instances share. Clicks on a row go to an ActionItemListener.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ActionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private static final String TAG = ActionItemAdapter.class.getSimpleName();

	// view types:
	private static final int VIEW_TYPE_INVALID = 0;
	/**
	 * VIEW_TYPE_ITEM is used for positions inside the list, and VIEW_TYPE_FOOTER for the one
	 * position just past it when the footer is enabled.
	 */
	private static final int VIEW_TYPE_ITEM = 1;
	private static final int VIEW_TYPE_FOOTER = 2;

	// Resources

	private static String pausedStatusText;
	
	private static int flightStatusTextColor;
	
	/**
	 * Format string that receives the step number through String.format when a row is bound.
	 */
	private static String stepNumberFormat;

	/**
	 * Per-instance resources, used by formatDuration to resolve plural quantity strings.
	 */
	private Resources resources;

	private static String unsupportedLabel;

	// map for looking up action type labels:
	private static HashMap<String, String> actionTypeLabels;

	private static int primaryTextColor;

	private static int[] minutesFormats;

	private static int[] hoursFormats;

	private static int[] daysFormats;

	private static int inverseTextColor;

	/**
	 * Boxed colors indexed 0 to 3 by dueDateStatus: on time or at most 10 minutes overdue, then
	 * more than 10, more than 20 and more than 60 minutes overdue.
	 */
	private static Integer[] dueDateColors;
	
	private static String[] buttonLabels;
	// labels for button at different states:
	// 0 = normal
	// 1 = paused
	// 2 = snoozed
	// 3 = reply received

	private static Drawable buttonIcons[];

	// button backgrounds for each state:
	private static int buttonBackgrounds[];

	/**
	 * Text color per state. Entry 3 copies inverseTextColor, so loadLabels has to run before
	 * loadButtonResources.
	 */
	private static int buttonTextColors[];
	
	/**
	 * Mode passed to onFlightStatusAction for each state: 1 for normal and snoozed, 2 for paused,
	 * 0 for reply received.
	 */
	private static int buttonModes[];

	private Locale locale;
	
	// =========
	
	private static class FooterViewHolder extends RecyclerView.ViewHolder {

		public FooterViewHolder(View view) {
			super(view);
		}
	}

	/**
	 * Holds the sub-views of one item row and routes clicks on the person panel and the two
	 * buttons to the adapter's listener.
	 */
	protected class ActionItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		View rootView;
		
		TextView eventLabel;

		TextView dueDateText;
		
		View personPanel;
		
		ImageView crmIcon;
		
		TextView personText;
		
		TextView flightPlanNameText;
		
		TextView flightPlanStatusText;
		
		View stepPanel;
		
		ImageView stepIcon;
		
		TextView stepNumberText;
		
		TextView stepNameText;
		
		ViewGroup buttonsContainer;
		
		View eventActionButton;
		
		TextView eventActionText;
		
		View flightStatusButton;

		TextView flightStatusText;
		
		public ActionItemViewHolder(View view) {
			super(view);

			rootView = view;

			eventLabel = view.findViewById(R.id.actionItemEventLabel);
			
			dueDateText = view.findViewById(R.id.actionItemDueDate);
			
			personPanel = view.findViewById(R.id.personPanel);
			// Sub-views are looked up inside their own panels, so their ids only need to be unique
			// within each panel.
			crmIcon = personPanel.findViewById(R.id.crmIndicator);
			personText = personPanel.findViewById(R.id.personText);
			
			View flightPlan = view.findViewById(R.id.flightPlan);
			flightPlanNameText = flightPlan.findViewById(R.id.flightPlanName);
			flightPlanStatusText = flightPlan.findViewById(R.id.flightPlanStatus);
			
			stepPanel = view.findViewById(R.id.actionItemStep);
			stepIcon = stepPanel.findViewById(R.id.stepIcon);
			stepNumberText = stepPanel.findViewById(R.id.stepNumber);
			stepNameText = stepPanel.findViewById(R.id.stepName);
			
			buttonsContainer = view.findViewById(R.id.actionItemButtons);

			eventActionButton = buttonsContainer.findViewById(R.id.eventActionButton);
			// Both buttons contain a text view with the same iconButtonText id, so each lookup is
			// scoped to its own button.
			eventActionText = eventActionButton.findViewById(R.id.iconButtonText);

			flightStatusButton = buttonsContainer.findViewById(R.id.flightStatusButton);
			flightStatusText = flightStatusButton.findViewById(R.id.iconButtonText);

			// One listener serves all three views, and onClick tells them apart by view id.
			personPanel.setOnClickListener(this);
			eventActionButton.setOnClickListener(this);
			flightStatusButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if (listener != null) {
				// getAdapterPosition can return RecyclerView.NO_POSITION, which getItemEntry turns
				// into null.
				final int position = getAdapterPosition();
				final ActionItemEntry entry = getItemEntry(position);
				if (entry != null) {
					ActionItem actionItem = entry.getActionItem();
					// The state is derived from the item's fields the same way onBindViewHolder
					// derives it, so the buttons act on the state the row shows.
					final int buttonMode = getItemStatusType(actionItem);

					switch (view.getId()) {
						case R.id.eventActionButton:
							// In state 1 the event button reads proceed and sends a flight status
							// action with buttonModes[1], which is 2. In states 0, 2 and 3 it
							// reports an event action.
							if (buttonMode == 1) {
								// When paused, the event action button proceeds the flight:
								listener.onFlightStatusAction(actionItem, buttonModes[buttonMode],
										FlightActions.getActionItemLabel(view.getContext(), actionItem));
							}
							else {
								listener.onEventAction(actionItem);
							}
							break;

						case R.id.flightStatusButton:
							// The flight status button is only made visible in states 0 and 2, and
							// both of those map to mode 1.
							if ((buttonMode == 0) || (buttonMode == 2)) {
								listener.onFlightStatusAction(actionItem, buttonModes[buttonMode],
										FlightActions.getActionItemLabel(view.getContext(), actionItem));
							}
							break;
						
						case R.id.personPanel:
							listener.onPersonPanelClick(actionItem);
							break;
					}
				}
				else {
					logDebug("invalid adapter position = " + position);
				}
			} else {
				logDebug("no OnActionItemListener");
			}
		}
	}

	// stored entries for each displayed item:
	private ArrayList<ActionItemEntry> items;

	// show/hide footer:
	private boolean footerEnabled;
	/**
	 * Receives row clicks. While it is null, clicks only reach logDebug.
	 */
	private ActionItemListener listener;	
	
	/**
	 * Loads resources into the static fields. loadLabels must come before loadButtonResources
	 * because the latter copies inverseTextColor. Arrays built by an earlier instance are kept,
	 * while the single strings and colors are reloaded on each construction.
	 */
	public ActionItemAdapter(Context context) {
		resources = context.getResources();
		items = new ArrayList<>();

		pausedStatusText = context.getString(R.string.flight_plan_status_paused);
		flightStatusTextColor = ContextCompat.getColor(context, R.color.flight_status_text);
		
		stepNumberFormat = context.getString(R.string.step_number);
		
		loadLabels(context);
		loadButtonResources(context);
		loadDurationFormats(context);
		loadDueDateColors(context);
	}

	// Entry manipulation

	private int indexOfFlight(int flightId) {
		// Linear scan that returns the index of the first entry with a matching flight id, or -1.
		// Each stored entry must hold a non-null item, since its flight id is read.
		int size = getListSize();
		int item;
		for (item = 0; item < size; ++item) {
			ActionItem actionItem = items.get(item).getActionItem();
			if (actionItem.getFlightId() == flightId) {
				break;
			}
		}
		if (item >= size) {
			// flight not found:
			item = -1;
		}
		return item;
	}
	/**
	 * A null item maps to -1, so callers treat it as not listed.
	 */
	private int indexOfItem(ActionItem actionItem) {
		return (actionItem != null)? indexOfFlight(actionItem.getFlightId()) : -1;
	}
	
	/**
	 * Returns the position that keeps entries ordered by due date, with undated or unparsable
	 * entries last. Equal dates do not stop the scan, so ties go after existing entries. Example:
	 * for entries due at 09:00, 10:00 and undated, an item due at 09:30 gets index 1, one due at
	 * 11:00 gets index 2, and an undated one gets index 3.
	 */
	private int insertionIndex(ActionItem actionItem) {
		int size = getListSize();

		// inserted at the end when no due date is given
		int index = size;

		Date dueDate = parseDueDate(actionItem);
		if (dueDate != null) {
			// find first item with due date later than this:
			for (int item = 0; item < size; ++item) {
				ActionItemEntry entry = items.get(item);
				Date entryDueDate = parseDueDate(entry.getActionItem());
				// a null due date or later due date indicates insertion point:
				if ((entryDueDate == null) || (dueDate.before(entryDueDate))) {
					index = item;
					break;
				}
			}
		}
		return index;
	}

	// Actions
	private String formatDuration(int minutes, int formatIndex) {
		// Uses minutes below 60 minutes, rounded hours below 24 whole hours, and otherwise days
		// rounded from whole hours. The rounded count both selects the plural form and fills the
		// format. Example: 90 minutes gives round(1.5) = 2 hours, 1439 minutes is 23 whole hours
		// and shows round(23.98) = 24 hours, and 2100 minutes is 35 hours, giving round(1.46) = 1
		// day.
		String durationText;
		if (minutes < 60) {
			durationText = resources.getQuantityString(minutesFormats[formatIndex], minutes, minutes);
		}
		else {
			int hours = minutes / 60;
			if (hours < 24) {
				int hoursRounded = Math.round(minutes / 60f);
				durationText = resources.getQuantityString(hoursFormats[formatIndex], hoursRounded, hoursRounded);
			}
			else {
				int daysRounded = Math.round(hours / 24f);
				durationText = resources.getQuantityString(daysFormats[formatIndex], daysRounded, daysRounded);
			}
		}
		return durationText;
	}

	/**
	 * Returns the due-date text color and the text to show. The text is null when there is no
	 * parsable due date or when the difference is exactly zero milliseconds.
	 */
	private Pair<Integer, String> dueDateStatus(ActionItem actionItem) {
		Date dueDate = parseDueDate(actionItem);
		String dueDateText;

		int colorIndex = 0;

		if (dueDate != null) {
			// Calculate time difference between current time and due date:
			long timeDifference = dueDate.getTime() - System.currentTimeMillis();
			if (timeDifference > 0) {
				// Not yet due: show remaining time
				int deltaMins = (int)(timeDifference / 60000L);
				dueDateText = formatDuration(deltaMins, 0);
			}
			else if (timeDifference < 0) {
				// Overdue: show overdue time + indicator color
				int deltaMins = (int)(-timeDifference / 60000L);
				dueDateText = formatDuration(deltaMins, 1);
				
				// The thresholds are strict. At 10 minutes overdue the color stays at index 0,
				// while 15 minutes gives 1, 25 gives 2 and 61 gives 3.
				if (deltaMins > 60) {
					colorIndex = 3;
				}
				else if (deltaMins > 20) {
					colorIndex = 2;
				}
				else if (deltaMins > 10) {
					colorIndex = 1;
				}
			}
			else {
				dueDateText = null;	// due at this moment
			}
		}
		else {
			dueDateText = null;	// no due date specified
		}

		return new Pair<Integer, String>(dueDateColors[colorIndex], dueDateText);
	}

	/**
	 * Null when the item or its due-date string is null. Otherwise it is whatever
	 * DateUtils.parseDate returns for the pattern with a literal Z, and callers treat a null
	 * result as undated.
	 */
	private Date parseDueDate(ActionItem actionItem) {
		Date dueDate = null;
		if (actionItem != null) {
			String dueDateString = actionItem.getDueDate();
			if (dueDateString != null) {
				dueDate = DateUtils.parseDate(dueDateString, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			}
		}
		return dueDate;
	}

	/**
	 * Unsupported step types get the unsupported label. Supported ones get the mapped label for
	 * their action type, or null for a null or unmapped type, which leaves the button text empty.
	 */
	private String actionTypeLabel(ActionItem actionItem) {
		String label = null;
		if (actionItem != null) {
			if (FlightActions.isSupportedStepType(actionItem.getStepType())) {
				String actionType = actionItem.getActionType();
				if (actionType != null) {
					label = actionTypeLabels.get(actionType);
				}
			}
			else {
				label = unsupportedLabel;
			}
		}
		return label;
	}

	/**
	 * Reduces the item to the state index used by the parallel button arrays. It is 1 for flight
	 * status paused and 3 for reply_received, both matched case-insensitively. It is 2 when both
	 * dates parse and the due date is later than the original, and 0 otherwise, including for a
	 * null item, a missing date or equal dates.
	 */
	private int getItemStatusType(ActionItem actionItem) {
		int status = 0;
		if (actionItem != null) {
			String flightStatus = actionItem.getFlightStatus();
			if ("paused".equalsIgnoreCase(flightStatus)) {
				status = 1;
			}
			else if ("reply_received".equalsIgnoreCase(flightStatus)) {
				status = 3;
			}
			else {
				// for other flight statuses, present different states based on due date:
				String dueDateString = actionItem.getDueDate();
				String originalDueDateString = actionItem.getOriginalDueDate();
				if ((dueDateString != null) && (originalDueDateString != null)) {
					Date dueDate = DateUtils.parseDate(dueDateString, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					Date originalDueDate = DateUtils.parseDate(originalDueDateString, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					if ((dueDate != null) && (originalDueDate != null)) {
						// due date pushed back past the original one:
						if (dueDate.after(originalDueDate)) {
							status = 2;
						}
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Bounds-checked lookup that returns null for the footer position or a negative position.
	 */
	private ActionItemEntry getItemEntry(int position) {
		int size = getListSize();
		return ((position >= 0) && (position < size))? items.get(position) : null;
	}

	/**
	 * Time since the item was paused, formatted with the paused formats. It is null when there is
	 * no pause time, the time does not parse, or it is not in the past. Example: 150 minutes ago
	 * gives round(2.5) = 3 hours.
	 */
	private String pausedAgoText(ActionItem actionItem) {
		String text = null;
		
		if (actionItem != null) {
			String pausedAtTime = actionItem.getPausedAtTime();
			if (pausedAtTime != null) {
				Date pausedAtDate = DateUtils.parseDate(pausedAtTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				if (pausedAtDate != null) {
					long pausedAtMillis = pausedAtDate.getTime();
					
					// Calculate time difference between current time and pause time:
					long timeDifference = System.currentTimeMillis() - pausedAtMillis;
					if (timeDifference > 0) {
						int deltaMins = (int)(timeDifference / 60000L);
						text = formatDuration(deltaMins, 2);
					}
					else {
						text = null;
					}
				}
				else {
					text = null;
				}
			}
			else {
				text = null;
			}
		}
		
		return text;
	}

	/**
	 * Picks the background from the name ObjectNameResolver gives for the person id: contact,
	 * lead, or a gray outline for any other result. It returns 0 only for a null item.
	 */
	private int personBackground(ActionItem actionItem) {
		int background = 0;
		if (actionItem != null) {
			String personObjectId = actionItem.getPersonId();
			String personName = ObjectNameResolver.resolve(personObjectId);
			
			if ("contact".equalsIgnoreCase(personName)) {
				background = R.drawable.outlined_background_contact;
			}
			else if ("lead".equalsIgnoreCase(personName)) {
				background = R.drawable.outlined_background_lead;
			}
			else {
				background = R.drawable.outlined_background_gray;
			}
		}
		return background;
	}
	
	/**
	 * Returns 0 when the resolved name is neither contact nor lead, and onBindViewHolder then
	 * hides the icon.
	 */
	private int personIndicator(ActionItem actionItem) {
		int indicator = 0;
		if (actionItem != null) {
			String personObjectId = actionItem.getPersonId();
			String personName = ObjectNameResolver.resolve(personObjectId);
			if ("contact".equalsIgnoreCase(personName)) {
				indicator = R.drawable.contact_indicator;
			}
			else if ("lead".equalsIgnoreCase(personName)) {
				indicator = R.drawable.lead_indicator;
			}
		}
		return indicator;
	}
	
	/**
	 * Builds "name, company" with only the name span in bold, leaving out the company part when it
	 * is null. The result is null when there is no person or no name, which clears the text view.
	 */
	private SpannableString buildPersonLabel(ActionItem actionItem) {
		SpannableString label = null;
		if (actionItem != null) {
			User person = actionItem.getPerson();
			if (person != null) {
				StringBuilder sb = new StringBuilder();
				String name = person.getName();
				if (name != null) {
					sb.append(name);
					String company = person.getCompany();
					if (company != null) {
						sb.append(", ");
						sb.append(company);
					}
					label = new SpannableString(sb.toString());
					int nameStart = 0;
					int nameEnd = name.length();
					label.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return label;
	}
	
	// Data handling

	public void addItem(ActionItem actionItem) {
		// Appends without sorting by due date and notifies at the old size, which is the new
		// entry's position. An enabled footer is pushed down one row.
		ActionItemEntry entry = this.new ActionItemEntry(actionItem);
		
		int index = getListSize();
		items.add(entry);

		notifyItemInserted(index);
	}
	public void clearItems() {
		// Counted before clearing; the footer row stays and is not counted.
		int deletedCount = getListSize();
		items.clear();
		notifyItemRangeRemoved(0, deletedCount); 
	}
	
	public int getListSize() {
		return items.size();
	}
	
	/**
	 * Returns the items in display order in a new array. The footer contributes nothing.
	 */
	public ActionItem[] getItemsArray() {
		ActionItem[] array = new ActionItem[items.size()];
		int i = 0;
		for (ActionItemEntry entry: items) {
			array[i] = entry.getActionItem();
			i++;
		}
		return array;
	}

	/**
	 * Uses the same match as indexOfFlight but only reports whether a match exists.
	 */
	public boolean containsFlight(int flightId) {
		boolean found = false;
		for (ActionItemEntry entry: items) {
			if (entry.getActionItem().getFlightId() == flightId) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Re-inserts an already listed flight at its due-date position and ignores unlisted flights.
	 * The old entry is removed before insertionIndex runs, so the item is never compared with
	 * itself. newIndex is counted in the shortened list, which is the final position
	 * notifyItemMoved expects. Example: in four entries, moving from 0 lands at index 2 of the
	 * remaining three.
	 */
	public void updateItem(ActionItem actionItem) {
		int oldIndex = indexOfItem(actionItem);
 		if (oldIndex >= 0) {
			// remove old entry first
			items.remove(oldIndex);
			int newIndex = insertionIndex(actionItem);
			ActionItemEntry entry = this.new ActionItemEntry(actionItem);
			items.add(newIndex, entry);
			// move a view if the item indexes don't match:
			if (oldIndex != newIndex) {
				notifyItemMoved(oldIndex, newIndex);
				// A move alone does not rebind the row, so the new content is also reported at the
				// new position.
				notifyItemChanged(newIndex);
			}
			else {
				notifyItemChanged(oldIndex);
			}
		}
	}

	@Override
	public int getItemCount() {
		// When enabled, the footer is one extra row after the list entries.
		int extra = footerEnabled? 1 : 0;
		return getListSize() + extra;
	}

	/**
	 * Ignores the footer. On an empty list the target is -1, so no position matches.
	 */
	public boolean isLastItem(int position) {
		return position == (getListSize() - 1);
	}
	
	/**
	 * A position past the list is the footer only when the footer is enabled and the position
	 * equals listSize. Anything else is invalid, and onCreateViewHolder returns a null holder for
	 * it.
	 */
	@Override
	public int getItemViewType(int position) {
		final int listSize = getListSize();
		int type = VIEW_TYPE_INVALID;
		if (position < listSize) {
			type = VIEW_TYPE_ITEM;
		}
		else if ((position == listSize) && (footerEnabled)) {
			type = VIEW_TYPE_FOOTER;
		}
		return type;
	}
	
	/**
	 * Set or update the items in the list. New entries are added at the end. Existing entries are
	 * updated.
	 * @param actionItems The list to set or update.
	 */
	public void updateItems(List<ActionItem> actionItems) {
		// Unlike updateItem, a listed flight keeps its position even if its due date changed; only
		// its item is replaced and rebound. Unlisted flights are appended, so a flight id that
		// appears twice in the input is appended once and then updated.
		for (ActionItem actionItem : actionItems) {
			int index = indexOfItem(actionItem);
			// if the flight id is already listed, update its action item:
			if (index >= 0) {
				ActionItemEntry entry = getItemEntry(index);
				entry.setActionItem(actionItem);
				notifyItemChanged(index);
			} else {
				// insert new entry at end of list:
				addItem(actionItem);
			}
		}
	}
	
	/**
	 * Removes only the first matching entry and stops, so the bound taken before the removal is
	 * never overrun.
	 */
	public void removeFlight(int flightId) {
		final int listSize = items.size();
		for (int item = 0; item < listSize; ++item) {
			ActionItem actionItem = items.get(item).getActionItem();
			if (actionItem.getFlightId() == flightId) {
				items.remove(item);
				notifyItemRemoved(item);
				break;
			}
		}
	}

	/**
	 * The footer's position is always the list size. Notifying only on a real change keeps the
	 * reported rows in step with getItemCount.
	 */
	public void setFooterEnabled(boolean enabled) {
		if (enabled != footerEnabled) {
			footerEnabled = enabled;
			if (!footerEnabled) {
				// hide footer:
				notifyItemRemoved(getListSize());
			}
			else {
				// show footer:
				notifyItemInserted(getListSize());
			}
		}
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setListener(ActionItemListener listener) {
		this.listener = listener;
	}
	
	// Methods

	private void loadLabels(Context context) {
		// The action type map is built only while the static field is null, and the bookmeeting_
		// variants reuse the plain labels. The unsupported label and the two text colors are
		// reloaded on every call.
		unsupportedLabel = context.getString(R.string.button_label_unsupported);
		if (actionTypeLabels == null) {
			actionTypeLabels = new HashMap<String, String>();
			actionTypeLabels.put("draft", context.getString(R.string.button_label_draft));
			actionTypeLabels.put("reply", context.getString(R.string.button_label_reply));
			actionTypeLabels.put("auto_email", context.getString(R.string.button_label_auto_email));
			actionTypeLabels.put("manual_email", context.getString(R.string.button_label_manual_email));
			actionTypeLabels.put("call", context.getString(R.string.button_label_call));
			actionTypeLabels.put("todo", context.getString(R.string.button_label_todo));
			actionTypeLabels.put("bookmeeting_auto_email", context.getString(R.string.button_label_auto_email));
			actionTypeLabels.put("bookmeeting_manual_email", context.getString(R.string.button_label_manual_email));
			actionTypeLabels.put("bookmeeting_reply", context.getString(R.string.button_label_reply));
			actionTypeLabels.put("bookmeeting_draft", context.getString(R.string.button_label_draft));
		}
		
		primaryTextColor = ContextCompat.getColor(context, R.color.crm_primary_text);
		inverseTextColor = ContextCompat.getColor(context, R.color.primary_text_inverse);
	}

	private void loadDueDateColors(Context context) {
		// The index order matches the colorIndex chosen in dueDateStatus.
		if (dueDateColors == null) {
			dueDateColors = new Integer[] { null, null, null, null };
			dueDateColors[0] = ContextCompat.getColor(context, R.color.due_date_on_time);
			dueDateColors[1] = ContextCompat.getColor(context, R.color.due_date_10_minutes_overdue);
			dueDateColors[2] = ContextCompat.getColor(context, R.color.due_date_20_minutes_overdue);
			dueDateColors[3] = ContextCompat.getColor(context, R.color.due_date_60_minutes_overdue);
		}
	}
	
	private void loadDurationFormats(Context context) {
		// Each array is indexed by formatDuration's formatIndex: 0 for time until due, 1 for time
		// overdue, 2 for time since pausing.
		if (minutesFormats == null) {
			minutesFormats = new int[] { 0, 0, 0 };
			minutesFormats[0] = R.plurals.format_due_date_minutes;
			minutesFormats[1] =  R.plurals.format_overdue_due_date_minutes;
			minutesFormats[2] = R.plurals.format_paused_date_minutes;
		}
		
		if (hoursFormats == null) {
			hoursFormats = new int[] { 0, 0, 0 };
			hoursFormats[0] = R.plurals.format_due_date_hours;
			hoursFormats[1] =  R.plurals.format_overdue_due_date_hours;
			hoursFormats[2] = R.plurals.format_paused_date_hours;
		}
		
		if (daysFormats == null) {
			daysFormats = new int[] { 0, 0, 0 };
			daysFormats[0] = R.plurals.format_due_date_days;
			daysFormats[1] =  R.plurals.format_overdue_due_date_days;
			daysFormats[2] = R.plurals.format_paused_date_days;
		}
	}
	
	private void loadButtonResources(Context context) {
		// Each array holds one entry per state from getItemStatusType, in the order normal,
		// paused, snoozed, reply received, and is built only while null. The reply-received icon
		// is null, so any use of buttonIcons[3] has to allow for that.
		if (buttonLabels == null) {
			buttonLabels = new String[4];
			buttonLabels[0] = context.getString(R.string.button_label_snooze);
			buttonLabels[1] = context.getString(R.string.button_label_proceed);
			buttonLabels[2] = context.getString(R.string.button_label_snoozed);
			buttonLabels[3] = context.getString(R.string.button_label_reply);
		}
		if (buttonIcons == null) {
			buttonIcons = new Drawable[4];
			
			// normal (snooze)
			buttonIcons[0] = ContextCompat.getDrawable(context, R.drawable.ic_snooze_20dp);

			// paused (proceed)
			buttonIcons[1] = ContextCompat.getDrawable(context, R.drawable.ic_play_20dp);

			// snoozed
			buttonIcons[2] = ContextCompat.getDrawable(context, R.drawable.ic_snooze_activated_20dp);

			// reply received
			buttonIcons[3] = null;
		}
		if (buttonBackgrounds == null) {
			buttonBackgrounds = new int [] { 0, 0, 0, 0 };

			// normal (snooze)
			buttonBackgrounds[0] = R.drawable.outlined_button_background_gray;

			// paused (proceed)
			buttonBackgrounds[1] = R.drawable.solid_button_background_red;

			// snoozed
			buttonBackgrounds[2] = R.drawable.outlined_button_background_gray;
			
			// reply received
			buttonBackgrounds[3] = R.drawable.solid_button_background_green;
		}
		if (buttonTextColors == null) {
			buttonTextColors = new int[] { 0, 0, 0, 0 };

			buttonTextColors[0] = ContextCompat.getColor(context, R.color.setting_primary_text);
			buttonTextColors[1] = ContextCompat.getColor(context, R.color.primary_text_inverse);
			buttonTextColors[2] = ContextCompat.getColor(context, R.color.crm_text);
			buttonTextColors[3] = inverseTextColor;
		}
		if (buttonModes == null) {
			buttonModes = new int[] { 0, 0, 0, 0 };

			buttonModes[0] = 1;
			buttonModes[1] = 2;
			buttonModes[2] = 1;
			buttonModes[3] = 0;
		}
	}
	
	private static void logDebug(String msg) {
	}

	/**
	 * Mutable holder for one row's item. updateItems swaps the item in place through
	 * setActionItem.
	 */
	private class ActionItemEntry {

		private ActionItem actionItem;

		public ActionItemEntry(ActionItem actionItem) {
			this.actionItem = actionItem;
		}

		public ActionItem getActionItem() {
			return actionItem;
		}

		public void setActionItem(ActionItem actionItem) {
			this.actionItem = actionItem;
		}
	}

	/**
	 * Row click callbacks. mode is the buttonModes value for the row's state, and the label is the
	 * row's event label from FlightActions.
	 */
	public interface ActionItemListener {
		void onEventAction(ActionItem actionItem);
		void onFlightStatusAction(ActionItem actionItem, int mode, String actionItemLabel);
		void onPersonPanelClick(ActionItem actionItem);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Footer holders carry no data. An invalid view type is logged and yields a null holder.
		RecyclerView.ViewHolder holder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case VIEW_TYPE_ITEM: {
				View itemView = inflater.inflate(R.layout.action_item, parent, false);
				holder = this.new ActionItemViewHolder(itemView);
				break;
			}

			case VIEW_TYPE_FOOTER:
				View footerView = inflater.inflate(R.layout.message_list_footer, parent, false);
				holder = new FooterViewHolder(footerView);
				break;

			default:
				Log.e(TAG, "Invalid view type: " + viewType);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type is recomputed from the position, and only item rows are filled in; the footer
		// keeps its inflated layout.
		final int itemViewType = getItemViewType(position);
		logDebug("onBindViewHolder: position = " + position + ", itemViewType = " + itemViewType);

		// Only populate Action item entries
		if (itemViewType == VIEW_TYPE_ITEM) {
			ActionItemEntry entry = getItemEntry(position);
			ActionItem actionItem;

			if ((entry != null) && ((actionItem = entry.getActionItem()) != null)) {
				ActionItemViewHolder actionItemViewHolder = (ActionItemViewHolder)holder;

				actionItemViewHolder.rootView.setFocusable(true);

				// Populate list item fields

				// Business event label:
				String eventLabel = FlightActions.getActionItemLabel(actionItemViewHolder.rootView.getContext(), actionItem);
				actionItemViewHolder.eventLabel.setText(eventLabel);
				
				// person:
				int background = personBackground(actionItem);
				actionItemViewHolder.personPanel.setBackgroundResource(background);
				
				int indicator = personIndicator(actionItem);
				// 0 means there is no indicator, so the icon is hidden rather than left showing a
				// recycled row's image.
				if (indicator > 0) {
					actionItemViewHolder.crmIcon.setImageResource(indicator);
					actionItemViewHolder.crmIcon.setVisibility(View.VISIBLE);
				}
				else {
					actionItemViewHolder.crmIcon.setVisibility(View.GONE);
				}
				SpannableString label = buildPersonLabel(actionItem);
				actionItemViewHolder.personText.setText(label);

				// Flight plan name:
				actionItemViewHolder.flightPlanNameText.setText(actionItem.getFlightPlanName());

				// flight step
				String stepType = actionItem.getStepType();
				// A null step type hides the whole step panel.
				if (stepType != null) {
					Drawable drawable = FlightActions.getStepIcon(actionItemViewHolder.itemView.getContext(), stepType);
					actionItemViewHolder.stepIcon.setImageDrawable(drawable);
					
					actionItemViewHolder.stepNumberText.setText(String.format(stepNumberFormat, actionItem.getStepNumber()));
					
					actionItemViewHolder.stepNameText.setText(actionItem.getStepName());
					
					actionItemViewHolder.stepPanel.setVisibility(View.VISIBLE);
				}
				else {					
					actionItemViewHolder.stepPanel.setVisibility(View.GONE);
				}
				
				// Update flight status, due date label and event action button:

				int statusBtnMode = getItemStatusType(actionItem);
				Pair<Integer, String> dueDatePair;

				// States 1 and 3 show the paused status text, the time since pausing and a styled
				// event button, and hide the flight status button. States 0 and 2 show the
				// due-date text, an action-type event button and the flight status button. Every
				// view is set in both branches because holders are reused between rows.
				if ((statusBtnMode == 1) || (statusBtnMode == 3)) {
					actionItemViewHolder.flightPlanStatusText.setText(pausedStatusText);
					actionItemViewHolder.flightPlanStatusText.setTextColor(flightStatusTextColor);
					actionItemViewHolder.flightPlanStatusText.setVisibility(View.VISIBLE);

					String pausedAgoText = pausedAgoText(actionItem);
					actionItemViewHolder.dueDateText.setText(pausedAgoText);
					actionItemViewHolder.dueDateText.setTextColor(primaryTextColor);

					actionItemViewHolder.eventActionButton.setBackgroundResource(buttonBackgrounds[statusBtnMode]);
					
					actionItemViewHolder.eventActionText.setText(buttonLabels[statusBtnMode]);
					actionItemViewHolder.eventActionText.setTextColor(buttonTextColors[statusBtnMode]);
					Drawable drawable = buttonIcons[statusBtnMode];
					actionItemViewHolder.eventActionText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					// buttonIcons[3] is null, so the tint is only applied when the state has an
					// icon.
					if (drawable != null) {
						androidx.core.graphics.drawable.DrawableCompat.setTint(buttonIcons[statusBtnMode], buttonTextColors[statusBtnMode]);
					}

					actionItemViewHolder.flightStatusButton.setVisibility(View.GONE);
				}
				else {
					actionItemViewHolder.flightPlanStatusText.setVisibility(View.GONE);

					dueDatePair = dueDateStatus(actionItem);
					actionItemViewHolder.dueDateText.setText(dueDatePair.second);
					actionItemViewHolder.dueDateText.setTextColor(dueDatePair.first);

					// unsupported step types get a gray button
					int buttonBackground = FlightActions.isSupportedStepType(actionItem.getStepType()) ? R.drawable.solid_button_background_green : R.drawable.solid_button_background_gray;
					actionItemViewHolder.eventActionButton.setBackgroundResource(buttonBackground);

					String actionLabel = actionTypeLabel(actionItem);
					actionItemViewHolder.eventActionText.setText(actionLabel);
					actionItemViewHolder.eventActionText.setTextColor(inverseTextColor);
					actionItemViewHolder.eventActionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

					actionItemViewHolder.flightStatusButton.setBackgroundResource(buttonBackgrounds[statusBtnMode]);
					actionItemViewHolder.flightStatusText.setText(buttonLabels[statusBtnMode]);
					actionItemViewHolder.flightStatusText.setTextColor(buttonTextColors[statusBtnMode]);
					actionItemViewHolder.flightStatusText.setCompoundDrawablesWithIntrinsicBounds(buttonIcons[statusBtnMode], null, null, null);
					// statusBtnMode is 0 or 2 here, and both have a non-null icon, so no null
					// check is needed before tinting.
					androidx.core.graphics.drawable.DrawableCompat.setTint(buttonIcons[statusBtnMode], buttonTextColors[statusBtnMode]);
					actionItemViewHolder.flightStatusButton.setVisibility(View.VISIBLE);
				}
			}
			else {
				logDebug("no record");
			}
		}
	}
}
