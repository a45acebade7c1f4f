/*
 * Builds a scrolling multi-day calendar in which each RecyclerView item is one day column: a
 * FrameLayout holding absolutely positioned child views. Those views are a shaded box for the time
 * before the start on day 0, available blocks the user selects, measured in 900-second slots, and
 * calendar events. Day data lives in per-day lists of BlockRange and EventItem, indexed by whole
 * days from startDayEpoch. refreshDay turns one day's lists into child views, matching existing
 * views by id so that unchanged ones are kept. Taps pass through the holder's GestureDetector to
 * pixelToSlotIndex and toggleAvailableBlock, which reports to the CalendarCallback. setStartDate
 * must run before events can be placed, since day positions and pixel offsets are measured from
 * startDayEpoch; setTimezone later moves that base and re-buckets events and blocks.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.CalendarEvent;
import com.garnelin.assistantto.api.TimeZoneOption;
import com.garnelin.cirrusinsight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarDayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "z6";

    /**
     * The pre-start shading uses BLOCK_VIEW_ID itself. Available blocks get ids below it and
     * events get ids above EVENT_VIEW_ID, so views are told apart by id.
     */
    private static final int BLOCK_VIEW_ID = 0x8000;
    private static final int EVENT_VIEW_ID = 0x8200;

    /**
     * When true, log() writes debug messages; otherwise they are dropped.
     */
    private boolean debug = false;

    /**
     * Events per day position, kept sorted by start then end; an entry stays null until something
     * is first added to that day.
     */
    private ArrayList<EventItem>[] eventsByDay;
    /**
     * Latest holder created for each day, or null before RecyclerView has created one; the drawing
     * paths check for null before using an entry.
     */
    private DayViewHolder[] holders;
    /**
     * Selected blocks per day, in start order, with start and count in slots counted from that
     * day's midnight.
     */
    private ArrayList<BlockRange>[] blocksByDay;

    /**
     * Midnight of the start day in the current zone, in epoch seconds; 0 means no start date has
     * been set, which several methods test.
     */
    private long startDayEpoch;
    /**
     * Exact start time in epoch seconds; on day 0 the shading covers the time above it and taps
     * there are refused.
     */
    private long startEpoch;

    private float density;
    /**
     * Pixel height of one slot; a grid line of borderSize pixels follows every slotsPerLine slots.
     */
    private float cellHeight;
    private float cellWidth;
    private float borderSize;
    private int slotsPerDay;
    private int slotsPerLine;
    private int meetingSlots; // default duration of meeting in slots
    private int maxDays; // maximum number of days that meetings can be scheduled
    private int maxBlocksPerDay; // maximum number of blocks for each day
    private TimeZoneOption timezone;
    private CalendarCallback listener;
    private Drawable backgroundDrawable; // drawable for background
    private String noTitle; // text when no title is defined
    private boolean use24Hour;
    /**
     * Block ids count down and event ids count up from their bases, and every allocation takes a
     * fresh id.
     */
    private int  nextBlockId = BLOCK_VIEW_ID;
    private int nextEventId = EVENT_VIEW_ID;

    /**
     * totalDays fixes the item count and the size of all three per-day arrays, whose entries start
     * as null. Cell sizes and the 24-hour setting are read once here, and one grid background is
     * built for reuse by every day.
     */
    public CalendarDayAdapter(Context context, int totalDays, int timeSlotsPerHour, int timesSlotsPerGridLine, int maxSelectedDays, int maxSelectedTimesPerDay) {
        this.eventsByDay = new ArrayList[totalDays];
        this.blocksByDay = new ArrayList[totalDays];
        this.holders = new DayViewHolder[totalDays];

        // More than 12 slots per hour caps the day at 96 slots; otherwise 4 per hour gives 96 and
        // 2 per hour gives 48.
        if (timeSlotsPerHour > 12) {
            this.slotsPerDay = 96;
        } else {
            this.slotsPerDay = timeSlotsPerHour * 24;
        }

        this.slotsPerLine = timesSlotsPerGridLine;
        this.maxDays = maxSelectedDays;
        this.maxBlocksPerDay = maxSelectedTimesPerDay;

        Resources resources = context.getResources();
        this.use24Hour  = DateFormat.is24HourFormat(context.getApplicationContext());
        this.density = resources.getDisplayMetrics().density;
        this.cellWidth = resources.getDimension(R.dimen.cell_width);
        this.cellHeight = resources.getDimension(R.dimen.cell_height);
        this.borderSize = resources.getDimension(R.dimen.thin_border_size);
        this.noTitle = resources.getString(R.string.no_title);

        log("scale = " + this.density + ", ht = " + this.cellHeight + ", wd = " + this.cellWidth);

        // Built after the dimensions above are read, since the line spacing depends on cellHeight
        // and borderSize.
        this.backgroundDrawable = createGridDrawable(resources);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        log("onCreateViewHolder, itemViewType = " + itemViewType);

        int position = positionFromViewType(itemViewType);

        if (isValidPosition(position)) {
            parent.setBackground(backgroundDrawable);
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(LayoutRes.calendar_day, parent, false);

            holders[position] = new DayViewHolder(view, parent.getContext(), itemViewType);

            return holders[position];
        } else {
            Log.e(TAG, "Invalid view type: " + itemViewType);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        log("onBindViewHolder: position = " + position + ", itemViewType = " + getItemViewType(position));
    }

    // view type is based on position
    @Override
    public int getItemViewType(int position) {
        return position + 1000;
    }

    // retrieve position from view type
    private int positionFromViewType(int viewType) {
        return viewType - 1000;
    }

    @Override
    public int getItemCount() {
        return eventsByDay.length;
    }

    // true if any day has an available block
    public boolean hasAvailableBlocks() {
        // Days whose list was never created and days with an empty list both count as having no
        // blocks.
        for (int i = 0; i < blocksByDay.length; i++) {
            List<BlockRange> daysTimes = blocksByDay[i];
            if (daysTimes != null) {
                if (!daysTimes.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stacks one time_slot drawable per grid line, with numLines = slotsPerDay / slotsPerLine.
     * Layer i is inset i line spacings from the bottom and stretched one border width past the
     * other three edges. Example: cellHeight 10, borderSize 1 and 4 slots per line give a spacing
     * of 41 px, so layer 2 stops 82 px above the bottom.
     */
    private Drawable createGridDrawable(Resources resources) {
        int numLines = slotsPerDay / slotsPerLine;
        Drawable layers[] = new Drawable[numLines];

        for (int i = 0; i < numLines; i++) {
            layers[i] = resources.getDrawable(DrawableIds.time_slot);
        }

        float timeSlotSize = borderSize + (slotsPerLine * cellHeight);
        int border = (int) borderSize;
        LayerDrawable backgrounds = new LayerDrawable(layers);

        // one grid line per layer, offset from the bottom
        for (int i = 0; i < numLines; i++) {
            backgrounds.setLayerInset(i, -border, -border, -border, (int) (i * timeSlotSize));
        }

        return backgrounds;
    }

    /**
     * Converts the length to slots by dividing by 15, so 60 gives 4 slots and 20 gives 1; this
     * count sets the length of blocks created by a tap.
     */
    public void setMeetingLength(int meetingLength) {
        this.meetingSlots = meetingLength / 15;
    }

    /**
     * A null startTime leaves all state unchanged. Otherwise the day base is snapped to midnight
     * in the given zone, and the shading is drawn on day 0 if its holder exists. Events added
     * before this call were dropped, since no day position could be found without a base.
     */
    public void setStartDate(Date startTime, TimeZoneOption timezone) {
        if (startTime != null) {
            this.startEpoch = startTime.getTime() / 1000;
            // want events to align to day boundaries
            this.startDayEpoch = startOfDay(startEpoch, timezone);
            this.timezone = timezone;

            log("mStartDate = " + startDayEpoch + ", mStartTime = " + startEpoch + ", mTimezoneOffset = " + this.timezone.getOffsetMinutes());

            // draw box for initial pre-start time
            showUnavailableBlock(holders[0]);
        } else {
            log("no startTime");
        }
    }

    /**
     * Holder for one day column; its root view must be a FrameLayout, which receives every child
     * view the adapter places. Touch events feed a GestureDetector, so only confirmed single taps
     * change blocks.
     */
    protected class DayViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        protected class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
            /**
             * Claiming onDown makes the detector's onTouchEvent return true, so the view keeps
             * receiving the rest of the gesture and a tap can be reported.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            /**
             * Fires only once the detector has ruled out a double tap. The touch y becomes a slot,
             * and a tap on a selectable slot toggles a block of meetingSlots slots starting there.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int timeSlotIndex = pixelToSlotIndex(e.getY());

                if (timeSlotIndex >= 0) {
                    // getAdapterPosition can report no position; isSlotSelectable then rejects it
                    // as invalid.
                    int position = getAdapterPosition();

                    if (isSlotSelectable(timeSlotIndex, position)) {
                        toggleAvailableBlock(position, timeSlotIndex, meetingSlots);
                    }
                }

                return true;
            }
        }

        FrameLayout container;
        GestureDetector gestureDetector;
        LayoutInflater inflater;

        /**
         * The day's FrameLayout root serves as the container. Content is drawn here because the
         * adapter's bind step does nothing; refreshDay gets this holder directly, since
         * holders[position] is assigned only after construction returns.
         */
        public DayViewHolder(View v, Context context, int viewType) {
            super(v);
            v.setOnTouchListener(this);
            this.inflater = LayoutInflater.from(context);
            this.gestureDetector = new GestureDetector(context, new TapGestureListener());
            this.container = (FrameLayout) v;

            int position = positionFromViewType(viewType);

            if (position == 0) {
                showUnavailableBlock(this);
            }

            refreshDay(this, position);
        }

        // get inflater for this view
        public LayoutInflater getInflater() {
            return this.inflater;
        }

        // required for setOnTouchListener
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector.onTouchEvent(event)) {
               return true;
            } else {
               return false;
            }
        }
     }

    /**
     * Inverts timeOfDayToPixels: a group of slotsPerLine cells plus one border forms a unit of sz
     * pixels. Example with 4 slots per line, cellHeight 10 and borderSize 1: sz is 41, and y = 95
     * gives 2 full units (8 slots) plus (95 - 82) / 10 = 1, so slot 9. A touch on a grid line,
     * such as y = 40.5, maps to the first slot of the next unit.
     */
    private int pixelToSlotIndex(float yPos) {
        float sz = slotsPerLine * cellHeight + borderSize;
        int numSlots = (int) (yPos / sz);

        int slotIndex = numSlots * slotsPerLine + (int) ((yPos - numSlots * sz) / cellHeight);

        log("getSlotIndex: timeSlots = " + numSlots + ", timeSlotSize = " + sz + ", index = " + slotIndex);
        return slotIndex;
    }

    // return if the position is valid and the slot is not before the start time
    private boolean isSlotSelectable(int slotIndex, int position) {
        if (!isValidPosition(position)) {
            return false;
        }

        // should not be able to modify time slots before the start time
        if (position == 0) {
            // Only day 0 has this limit. A slot whose top pixel lies above the start time's pixel
            // is refused, so a slot that begins before the start and ends after it is refused too.
            int startPixel = timeToPixels(position, this.startEpoch);
            int tapPixel = slotToPixels(slotIndex);

            if (tapPixel < startPixel) {
                return false;
            }
        }

        return true;
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    // add an event unless a matching one is already present, sorted by start and end time
    public void addEvent(CalendarEvent event) {
        // Places the event on the day of its start, measured from startDayEpoch; events before day
        // 0, past the last day, or added with no start date are logged and dropped. A new view id
        // is taken only when the event is actually stored.
        int position = getEventDayPosition(event);

        if (isValidPosition(position)) {
            if (this.eventsByDay[position] == null) {
                this.eventsByDay[position] = new ArrayList<EventItem>();
            }

            List<EventItem> eventsList = this.eventsByDay[position];
            boolean dupeEvent = false;

            // look for duplicate
            for (EventItem item : eventsList) {
                // A match is decided by CalendarEvent.matchesEvent; the stored event is kept and
                // the new one ignored.
                if (event.matchesEvent(item.getEvent())) {
                    dupeEvent = true;
                    break;
                }
            }

            if (!dupeEvent) {
                boolean inserted = false;

                // earliest event first
                int listSize = eventsList.size();
                if (listSize != 0) {
                    // Inserts before the first stored event that starts later, or that starts at
                    // the same time and ends later; an event equal in both goes after the ones
                    // already there. Example: with stored (10,20) and (10,30), a new (10,25) lands
                    // between them.
                    for (int index = 0; index < listSize; index++) {
                        CalendarEvent item = eventsList.get(index).getEvent();

                        // insert new item if date/time before current item date/time
                        if (event.getStart() < item.getStart() ||
                                event.getStart() == item.getStart() && event.getEnd() < item.getEnd()) {
                            eventsList.add(index, new EventItem(allocateEventId(), event));
                            inserted = true;
                            break;
                        }
                    }
                }

                if (inserted == false) {
                    eventsList.add(new EventItem(allocateEventId(), event));
                }

                // Redraws only this day; refreshDay skips a null holder.
                refreshDay(this.holders[position], position);
            }
        } else {
            log("invalid position = " + position);
        }
    }

    // reset any views that were added
    public void clearEvents() {

        for (int i = 0; i < this.eventsByDay.length; i++) {
            if (this.eventsByDay[i] != null) {
                this.eventsByDay[i].clear();
            }
        }

        for (int i = 0; i < this.blocksByDay.length; i++) {
            if (this.blocksByDay[i] != null) {
                this.blocksByDay[i].clear();
            }
        }

        // The lists are emptied, not dropped. removeAllViews also removes the pre-start shading,
        // which is drawn again afterwards, and the listener is not notified.
        for (int i = 0; i < this.holders.length; i++) {
            if (this.holders[i] != null) {
                this.holders[i].container.removeAllViews();
            }
        }
        showUnavailableBlock(this.holders[0]);
    }

    /**
     * Maps seconds after midnight to a y offset: seconds * cellHeight / 900, plus one borderSize
     * for every full group of slotsPerLine slots passed, rounded to the nearest pixel. Example
     * with cellHeight 10, borderSize 1 and 4 slots per line: 3600 s passes one group and gives 40
     * + 1 = 41. Values out of range give -1; 86400 itself is accepted, so a day can be drawn to
     * its bottom edge.
     */
    public int timeOfDayToPixels(int timeOfDaySeconds) {
        // check if valid time, 24 hrs in seconds
        if (timeOfDaySeconds < 0 || timeOfDaySeconds > 24 *60 *60) {
            return -1;
        } else {
             int timeSlots = (timeOfDaySeconds / 900) / slotsPerLine;
             return (int) (timeOfDaySeconds * cellHeight / 900.0f + timeSlots * borderSize + 0.5f);
        }
    }

    // return time in pixels
    private int timeToPixels(int position, long time) {
        // Measures time from the midnight of day position, adding 86400 s per day to
        // startDayEpoch. A time earlier than that midnight, or more than a day after it, gives -1.
        long dayOffset = startDayEpoch + (((long)position) * 86400L);
        int timeOfDaySecs = (int)(time - dayOffset);
        log("getEventY: time = " + time + ", startTime = " + dayOffset + ", timeOfDay = " + timeOfDaySecs);
        return timeOfDayToPixels(timeOfDaySecs);
    }

    // day position (0-n) of event
    private int getEventDayPosition(CalendarEvent event) {
        // Only the start is used, so an event spanning midnight belongs to the day it starts on.
        return dayIndexOf(new Date(event.getStart() * 1000L));
    }

    /**
     * Returns -1 for a null date, when no start date is set, or for a time before startDayEpoch;
     * otherwise it returns whole days since that base, so startDayEpoch + 90000 gives 1. The upper
     * end is not checked here; the callers test isValidPosition.
     */
    private int dayIndexOf(Date date) {
        int pos = -1;

        if (date != null) {
            // convert date from milliseconds to seconds
            long timeInSeconds = date.getTime() / 1000L;

            if (startDayEpoch != 0 && startDayEpoch <= timeInSeconds) {

                // convert to number of days
                pos = (int) ((timeInSeconds - startDayEpoch) / 86400L);
            }
        }
        return pos;
    }

    // start of the day in the given timezone, in epoch seconds
    private long startOfDay(long epochTimeInSecs, TimeZoneOption timezone) {
        // The input is whole seconds, so the millisecond field is already zero once hour, minute
        // and second are cleared in the given zone.
        Calendar calendar = Calendar.getInstance(timezone.getTimeZone(), Locale.getDefault());

        calendar.setTimeInMillis(epochTimeInSecs * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Moves every stored event to the day it belongs to under the current startDayEpoch. Draining
     * goes day by day in list order, and each day's events start within that day, so the combined
     * list is in start order and every rebuilt day list stays sorted. Events keep their ids, so
     * their views can be matched; events that no longer fit any day are dropped.
     */
    private void reindexEvents() {
        List<EventItem> eventsList = new ArrayList<>();

        for (int i = 0; i < this.eventsByDay.length; i++) {
            if (this.eventsByDay[i] != null) {

                while (!eventsByDay[i].isEmpty()) {
                    EventItem ei = eventsByDay[i].remove(0);
                    eventsList.add(ei);
                }
            }
        }

        // now re-add events with updated time range
        while (!eventsList.isEmpty()) {
            EventItem srcItem = eventsList.remove(0);

            int position = getEventDayPosition(srcItem.getEvent());

            if (isValidPosition(position)) {
                if (this.eventsByDay[position] == null) {
                    this.eventsByDay[position] = new ArrayList<EventItem>();
                }

                // Consecutive events for the same day share one refresh, made when the run for
                // that day ends.
                this.eventsByDay[position].add(srcItem);

                // optimization to reduce number of updates
                if (!eventsList.isEmpty() && getEventDayPosition(eventsList.get(0).getEvent()) == position) {
                    // optimize with single update
                    continue;
                }

                // update list
                refreshDay(this.holders[position], position);
            } else {
                log("no longer valid position = " + position);
            }
        }
    }

    /**
     * Call only after setStartDate, which sets the zone this method compares against.
     * startDayEpoch moves by the change in offset, converted to seconds: a change from 0 to +60
     * minutes moves it 3600 s later. If startEpoch then falls outside the new first day, the base
     * steps by one day so the start stays on day 0.
     */
    public void setTimezone(TimeZoneOption timezone) {
        int offsetMin = timezone.getOffsetMinutes() - this.timezone.getOffsetMinutes();
        log("delta = " + offsetMin + ", old = " + this.timezone.getOffsetMinutes() + ", new = " + timezone.getOffsetMinutes());

        long offsetSec = offsetMin * 60;
        long oldStartDate = this.startDayEpoch;

        // adjust by timezone change
        this.startDayEpoch += offsetSec;

        // now check if start date needs to be backward/forward one day to account for timezone change
        long daysOff = (startEpoch - startDayEpoch);

        // Example: if startEpoch is now 90000 s after the base, the base moves one day later; if
        // the base has passed startEpoch, it moves one day earlier.
        if (daysOff >= 86400L) {
            this.startDayEpoch += 86400L;
        } else if (daysOff < 0) {
            this.startDayEpoch -= 86400L;
        }

        reindexEvents();

        // Blocks keep their absolute times by moving the other way in slots: a base 3600 s later
        // gives deltaPos -4. With a day step the same holds: a base moved by 3600 - 86400 = -82800
        // s gives +92, and shiftBlocks wraps a block at slot 10 to slot 6 of the next day.
        int deltaPos = (int) ((oldStartDate - this.startDayEpoch) / 900L);
        shiftBlocks(deltaPos);

        // Assigned before the redraw below so formatTime writes labels in the new zone; the
        // refreshes made inside reindexEvents and shiftBlocks still used the old one.
        this.timezone = timezone;

        // redraw every day, since kept views are matched by id and size only
        for (int i = 0; i < this.holders.length; i++) {
            if (this.holders[i] != null) {
                this.holders[i].container.removeAllViews();
                refreshDay(this.holders[i], i);
            }
        }
        showUnavailableBlock(this.holders[0]);

        // update view
        notifyDataSetChanged();
    }

    /**
     * Adds deltaPos to every block's start and re-buckets the block, wrapping at 96 slots into the
     * previous or next day; a block that would leave the first or last day is dropped. Only the
     * start is wrapped, and the count is carried over unchanged. Blocks are collected day by day,
     * so a block wrapped in from the previous day precedes that day's own blocks, and one wrapped
     * in from the next day follows them.
     */
    private void shiftBlocks(int deltaPos) {
        List<Pair> itemsList = new ArrayList<>();

        for (int i = 0; i < this.blocksByDay.length; i++) {
            List<BlockRange> daysTimes = this.blocksByDay[i];

            if (daysTimes != null) {
                while (!daysTimes.isEmpty()) {
                    BlockRange item = daysTimes.remove(0);

                    int newStart = item.getStart() + deltaPos;

                    if (newStart < 0) {
                        item.setStart(newStart + 96);
                        itemsList.add(new Pair(Integer.valueOf(i-1), item));
                    } else if (newStart >= 96) {
                        item.setStart(newStart - 96);
                        itemsList.add(new Pair(Integer.valueOf(i+1), item));
                    } else {
                        item.setStart(newStart);
                        itemsList.add(new Pair(Integer.valueOf(i), item));
                    }
                    log("delta = " + deltaPos + ", slotStart = " + newStart + ", start = " + item.getStart());
                }
            }
        }

        while (!itemsList.isEmpty()) {
            Pair pair = itemsList.remove(0);

            Integer position = (Integer) pair.first;
            BlockRange item = (BlockRange) pair.second;

            if (position >= 0 && position < this.eventsByDay.length) {
                if (this.blocksByDay[position] == null) {
                    this.blocksByDay[position] = new ArrayList<BlockRange>();
                }

                // One refresh per run of consecutive pairs for the same day, made at the run's
                // last pair.
                this.blocksByDay[position].add(item);

                // update view if next pair not in same position
                if (itemsList.isEmpty() || ((Integer) itemsList.get(0).first).intValue() != position) {
                    // refresh view
                    refreshDay(this.holders[position], position);
                }
            } else {
                log("no longer valid position = " + position);
            }
        }
    }

    // timezone is required to convert seconds to date
    private SpannableString buildEventText(CalendarEvent event) {
        // Produces "start-end" in bold, then a line with the summary; a null summary uses the
        // no-title string, and an empty one adds no second line. Example in 24-hour mode:
        // "09:00-10:30" followed by the summary on the next line.
        StringBuilder builder = new StringBuilder();
        String summary = (event.getSummary() != null ? event.getSummary() : noTitle);

        builder.append(formatTime(event.getStart()));
        builder.append("-");
        builder.append(formatTime(event.getEnd()));

        int boldLength = builder.length();

        if (!summary.isEmpty()) {
            builder.append("\n");
            builder.append(summary);
        }

        SpannableString spannableText = new SpannableString(builder.toString());

        if (boldLength > 0) {
            spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableText;
    }

    /**
     * Times come from day 0's midnight plus 900 s per slot, and only hour and minute are printed.
     * Example: start 36 and count 4 give 32400 s to 36000 s after that midnight, 09:00-10:00 in
     * 24-hour mode. labelText, which is the layout's own text, becomes the second line.
     */
    private SpannableString blockLabel(BlockRange blockRange, String labelText) {
        StringBuilder builder = new StringBuilder();
        long startTime = startDayEpoch + blockRange.getStart() * 900;
        long endTime = startTime + blockRange.getCount() * 900;

        builder.append(formatTime(startTime));
        builder.append("-");
        builder.append(formatTime(endTime));

        int boldLength = builder.length();

        builder.append("\n");
        builder.append(labelText);

        SpannableString spannableText = new SpannableString(builder.toString());

        if (boldLength > 0) {
            spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableText;
    }

    // format epoch time as HH:mm or h:mma/p
    private String formatTime(long timestampSecs) {
        // Formats in the current timezone, so timezone must already be set. In 12-hour mode an
        // "AM" or "PM" marker is shortened, so "3:30PM" becomes "3:30p".
        String dateFormatTime = (use24Hour ? "HH:mm" : "h:mma");
        String time = DateFormatter.formatDate(new Date(timestampSecs * 1000L), dateFormatTime, timezone.getTimeZone());

        // format as HH:mm if 24 hour, otherwise h:mma or h:mmp
        return (use24Hour ? time : time.replace("AM", "a").replace("PM", "p"));
    }

    /**
     * Replaces any earlier shading in the holder and sizes the new one from the top of day 0 down
     * to the start time's pixel, so a start exactly at midnight gives zero height. It is appended
     * as the last child, outside addChildView's ordering, and refreshDay never removes it because
     * that method skips this id. Nothing is drawn without a start date or a holder.
     */
    private void showUnavailableBlock(DayViewHolder holder) {
        log("showUnavailableBlock");

        if (startDayEpoch != 0) {
            if (holder != null) {
                int viewId = BLOCK_VIEW_ID;
                View openTimeView = holder.container.findViewById(viewId);

                if (openTimeView != null) {
                    holder.container.removeView(openTimeView);
                }

                LayoutInflater inflater = holder.getInflater();
                View unavailableView = inflater.inflate(LayoutRes.unavailable_block, holder.container, false);
                unavailableView.setId(viewId);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) unavailableView.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                layoutParams.height = timeToPixels(0, startEpoch);

                holder.container.addView(unavailableView, layoutParams);
                log("add unavailableView id = " + unavailableView.getId());
            } else {
                log("no view holder");
            }
        } else {
            log("start date not defined");
        }
    }

    // start = slotIndex * 15 * 60
    private int slotToPixels(int slotIndex) {
        return timeOfDayToPixels(slotIndex * 900);
    }

    // remove the block that contains the tapped slot, merge with overlapping blocks or add a new block
    private void toggleAvailableBlock(int position, int start, int count) {
        // Builds a block of count slots at start, cut at the end of the day, and compares it
        // against the day's sorted list. A fresh block id is taken on every call, even when
        // nothing ends up added. Merging with overlapping blocks is handled before the cover check
        // and the limits, and the listener hears of each change or refusal.
        if (this.blocksByDay[position] == null) {
            this.blocksByDay[position] = new ArrayList<BlockRange>();
        }

        int end = start + count;
        // Example with 96 slots: start 94 and count 4 give end 98, so the block is cut to 2 slots.
        // Such a block can only join a merge, because the day-full check below still sees end 98
        // and refuses to add it.
        int newCount = end > this.slotsPerDay ? this.slotsPerDay - start : count;

        log("onClick: start = " + start + ", count = " + newCount + ", moreSlots = 0");

        // create block
        BlockRange newItem = new BlockRange(allocateBlockId(), start, newCount, 0);

        List<BlockRange> timesList = this.blocksByDay[position];
        int listLength = timesList.size();

        // iterate to find covering item, overlap or position where slot fits
        int coverIndex = -1;
        int overlapIndex = -1;
        int insertIndex = -1;

        for (int i = 0; i < listLength; i++) {
            BlockRange item = timesList.get(i);

            // covers tests only the new block's first slot, so a tap anywhere inside an existing
            // block selects that block for removal.
            if (newItem.covers(item)) {
                coverIndex = i;
                break;
            } else if (newItem.overlaps(item)) {
                // Touching blocks also overlap, so a new block ending exactly where another starts
                // is merged into it.
                log("merge newItem: start = " + newItem.getStart() + ", end = " + newItem.getEnd());
                // The existing block grows to the union and then stands in for the new block.
                // Removing newItem does something only on a second merge, when newItem is a listed
                // block being absorbed into the next one.
                mergeBlocks(newItem, item);
                timesList.remove(newItem);

                if (overlapIndex >= 0) {
                    // overlap with two items
                    overlapIndex = 0;
                    // A second overlap ends the scan; setting 0 skips the backward pass below.
                    break;
                }

                overlapIndex = i;
                newItem = item;
            } else {
                // start before block start
                if (newItem.getStart() < item.getStart() && insertIndex < 0) {
                    // Records the first block that starts after the new one, as the place to
                    // insert it so the list stays in start order.
                    insertIndex = i;
                }
            }
        }

        // After a single merge the grown block may reach an earlier block, and the first earlier
        // one it overlaps absorbs it. Merges return here without the limit checks.
        if (overlapIndex >= 0) {
            // merge with an earlier overlapping item
            for (int i = 0; i < overlapIndex; i++) {
                BlockRange item = timesList.get(i);

                if (newItem.overlaps(item)) {
                    log("merge newItem: start = " + newItem.getStart() + ", end = " + newItem.getEnd());
                    mergeBlocks(newItem, item);
                    timesList.remove(newItem);
                    break;
                }
            }

            // refresh view
            refreshDay(holders[position], position);

            if (listener != null) {
                listener.onBlocksChanged();
            }
            return;
        }

        // Without a merge, the first applicable case wins. A covering block is removed. An add is
        // refused when the uncut end reaches slotsPerDay, so with 96 slots and a 4-slot length a
        // tap on slot 92 reports the day full. It is refused when the day already holds
        // maxBlocksPerDay blocks, or when maxDays other days already have blocks. Adding to a day
        // that already has blocks never trips the day limit.
        if (coverIndex >= 0) {
            // tapped inside an existing block - remove it
            log("remove existing available item: position = " + position);
            timesList.remove(coverIndex);

            refreshDay(holders[position], position);

            if (listener != null) {
                listener.onBlocksChanged();
            }
        } else if (end >= slotsPerDay) {
            // if last slot of day
            if (listener != null) {
                listener.onDayFull();
            }
        } else if (timesList.size() >= this.maxBlocksPerDay) {
            // if exceed maximum blocks per day, nothing changed
            if (listener != null) {
                listener.onMaxBlocksExceeded();
            }
        } else if (countOtherDaysWithBlocks(position) >= maxDays) {
            // if exceed maximum number of days
            if (listener != null) {
                listener.onMaxDaysExceeded();
            }
        } else {
            // we are adding a new time range
            log("add available item: position = " + position);

            // insertIndex -1 means every listed block starts at or before the new one, so the new
            // block goes last.
            if (insertIndex != -1) {
                timesList.add(insertIndex, newItem);
            } else {
                timesList.add(newItem);
            }

            refreshDay(holders[position], position);

            if (listener != null) {
                listener.onBlocksChanged();
            }
        }
    }

    /**
     * Stretches overlapItem to span both ranges and returns it; newItem is left as it was.
     * Example: slots 4 to 8 and 6 to 10 give start 4 and count 6.
     */
    private BlockRange mergeBlocks(BlockRange newItem, BlockRange overlapItem) {
        int newStart = newItem.getStart() < overlapItem.getStart() ? newItem.getStart() : overlapItem.getStart();
        int newEnd = newItem.getEnd() > overlapItem.getEnd() ? newItem.getEnd() : overlapItem.getEnd();
        int newCount = newEnd - newStart;

        overlapItem.setStart(newStart);
        overlapItem.setCount(newCount);
        return overlapItem;
    }

    /**
     * Counts the days other than position that hold at least one block, so the maxDays limit
     * counts distinct days, not blocks.
     */
    private int countOtherDaysWithBlocks(int position) {
        int count = 0;

        for (int i = 0; i < blocksByDay.length; i++) {
            if (i != position) {
                List<BlockRange> daysItem = blocksByDay[i];

                if (daysItem != null) {
                    if (daysItem.size() > 0) {
                        count++;
                    }
                }
            }

        }

        return count;
    }

    // get a list of available ranges in epoch seconds
    public List<TimeRange> getAvailableRanges() {
        // Each block becomes a range from its day's midnight plus start * 900 s, running count *
        // 900 s. The day's midnight steps 86400 s per position from startDayEpoch. Example: slot
        // 36 with count 4 on day 1 starts at startDayEpoch + 86400 + 32400 and ends 3600 s later.
        // Ranges come out by day, then in each day's list order, and the list is empty when no
        // start date is set.
        List<TimeRange> resultList = new ArrayList<>();

        if (startDayEpoch != 0) {
            long dayEpoch = startDayEpoch;

            for (int i = 0; i < blocksByDay.length; i++) {
                List<BlockRange> daysTimes = blocksByDay[i];

                if (daysTimes != null) {
                    for (BlockRange block : daysTimes) {
                        long startTime = dayEpoch + (block.getStart() * 900);
                        long endTime = startTime + (block.getCount() * 900);
                        log("startTime = " + startTime + ", endTime = " + endTime);
                        resultList.add(new TimeRange(startTime, endTime));
                    }
                }

                dayEpoch += 86400L;
            }
        }

        return resultList;
    }

    /**
     * offsetLeft 0 keeps the layout's own left margin; otherwise the block starts at offsetLeft,
     * as for the right-half blocks next to an event. The top margin places the block at startPx,
     * and the width runs from the left edge to widthPx less the right margin. The view gets the
     * block's id so addChildView and refreshDay can match it.
     */
    private void inflateAvailableBlock(DayViewHolder holder, int viewId, int offsetLeft, int startPx, int widthPx, int endPx, BlockRange timeRange) {
        LayoutInflater inflater = holder.getInflater();
        View availableView = inflater.inflate(LayoutRes.available_block, holder.container, false);
        availableView.setId(viewId);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) availableView.getLayoutParams();

        if (offsetLeft == 0) {
            offsetLeft = layoutParams.leftMargin;
        }

        layoutParams.setMargins(offsetLeft, startPx, layoutParams.rightMargin, 0);
        layoutParams.height = endPx - startPx;
        layoutParams.width = (widthPx - offsetLeft) - layoutParams.rightMargin;

        TextView timesText = (TextView) availableView.findViewById(ViewIds.availableText);
        // The layout's own text is read and reused as the label's second line under the times.
        timesText.setText(blockLabel(timeRange, timesText.getText().toString()));

        addChildView(holder, availableView, layoutParams);
    }

    // find other event views with the same top and height
    private List<View> findOverlappingViews(DayViewHolder holder, int eventViewId, int startPx, int endPx) {
        // Scans the container's current children, so the result depends on which events of this
        // day were already drawn in this refresh or kept from an earlier one.
        List<View> viewsList = new ArrayList<>();
        int childCount = holder.container.getChildCount();
        int heightPx = endPx - startPx;

        for (int i = 0; i < childCount; i++) {
            View childView = holder.container.getChildAt(i);

            // Ids from EVENT_VIEW_ID upward are taken as events. Block ids count down from
            // BLOCK_VIEW_ID - 1, so they stay below EVENT_VIEW_ID. Only views with
            // exactly the same top and height match; partial overlaps are not split.
            if (childView != null && childView.getId() >= EVENT_VIEW_ID && childView.getId() != eventViewId) {
                ViewGroup.MarginLayoutParams prevLayoutParms = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();

                if (prevLayoutParms.topMargin == startPx && prevLayoutParms.height == heightPx) {
                    viewsList.add(childView);
                }
            }
        }

        return viewsList;
    }

    // reuse the previous indent if the event starts at the same top
    private int chooseIndent(int startMarginPx, int startIndentPx, int prevStartMarginPx, int prevStartIndentPx) {
        // Example: an event at the same top as the previous event, whose right edge was 100, gets
        // 100 again instead of startIndentPx; a different top gets startIndentPx.
        return (startMarginPx == prevStartMarginPx ? prevStartIndentPx : startIndentPx);
    }

    /**
     * Keeps children in top-to-bottom order, which also sets drawing order in the FrameLayout,
     * where later children are drawn above earlier ones. A child with the same id ends the scan.
     * If its left margin, height or width differ, it is removed and the new view goes in at the
     * index found so far. If all three match, the old view stays with its old text and top margin,
     * and the new view is not added.
     */
    private void addChildView(DayViewHolder holder, View newChildView, ViewGroup.MarginLayoutParams newLayoutParms) {
        int insertIndex = 0;
        int childCount = holder.container.getChildCount();
        log("addView: childCount = " + childCount);

        for (int i = 0; i < childCount; i++) {
            // insert after views that start above the new view, or that start at the same top
            // and have a larger bottom margin
            View prevChildView = holder.container.getChildAt(i);
            if (prevChildView == null) {
                continue;
            }

            ViewGroup.MarginLayoutParams prevLayoutParms = (ViewGroup.MarginLayoutParams) prevChildView.getLayoutParams();

            if (prevChildView.getId() == newChildView.getId()) {
                log("found child: id = " + prevChildView.getId());

                // replace existing view if its size changed
                if (prevLayoutParms.leftMargin != newLayoutParms.leftMargin || prevLayoutParms.height != newLayoutParms.height || prevLayoutParms.width != newLayoutParms.width) {
                    log("viewId = " + prevChildView.getId() + " has changed - remove");
                    holder.container.removeView(prevChildView);
                } else {
                    log("viewId = " + prevChildView.getId() + " already exists");
                    // do nothing; the view is already present and same size
                    insertIndex = -1;
                }
                break;
            } else if (newLayoutParms.topMargin > prevLayoutParms.topMargin) {
                // new item starts after previous item
                insertIndex = i + 1;
                log("viewId = " + prevChildView.getId() + " below child, index = " + insertIndex);

                // no break, to find if blocks appear in later view
            } else if (newLayoutParms.topMargin == prevLayoutParms.topMargin) {
                // render event on top the previous block
                if (newLayoutParms.bottomMargin < prevLayoutParms.bottomMargin) {
                    insertIndex = i + 1;
                    log("viewId = " + prevChildView.getId() + " on top of child, index = " + insertIndex);

                    // no break, to find if blocks appear in later view
                }
            }
        }

        if (insertIndex >= 0) {
            log("viewId = " + newChildView.getId() + " added at index = " + insertIndex);
            holder.container.addView(newChildView, insertIndex, newLayoutParms);
        }
    }

    // show the blocks and events of a day and remove views that are no longer present
    private void refreshDay(DayViewHolder holder, int position) {
        // Walks the day's blocks (i) and events (j) together like a merge of two sorted lists,
        // drawing each item once and laying out pairs that share time. lastBlockIndex and
        // lastEventIndex remember what is already drawn, since an overlapping pair can stay on one
        // index for several passes. Every pass advances i or j, so the loop ends. Afterwards, any
        // collected child whose id was not drawn is removed, which is how deleted blocks and
        // events disappear.
        if (holder == null) {
            return;
        }

        BlockRange block;
        List<View> viewsList = new ArrayList<>();
        List<Integer> newViewsList = new ArrayList<>();
        int childCount = holder.container.getChildCount();

        log("showCalendarItems: childCount = " + childCount + ", position = " + position);

        // collect all views except for the unavailable block (blockId == BLOCK_VIEW_ID)
        for (int i = 0; i < childCount; i++) {
            View view = holder.container.getChildAt(i);
            if (view != null && view.getId() != BLOCK_VIEW_ID) {
                // remove from view, below
                viewsList.add(view);
                log("viewId = " + view.getId() + " is present");
            }
        }

        // open list
        List<BlockRange> blocksList = this.blocksByDay[position];
        int numBlocks = blocksList != null ? blocksList.size() : 0;
        int blockId = 0;
        int blockStartPx = 0;
        int blockEndPx = 0;

        // events list
        ArrayList<EventItem> eventList = this.eventsByDay[position];
        int numEvents = (eventList != null ? eventList.size() : 0);
        int eventId = 0;
        int eventStartPx = 0;
        int eventEndPx = 0;

        // Width fractions for side-by-side layout: blocks next to events take the right half, and
        // events starting inside a block are indented by a fifth.
        int widthPx = (int)cellWidth;
        int halfWidthPx = widthPx / 2;
        int fifthWidthPx = widthPx / 5;

        // current event indents
        int eventLeftPx = 0;
        int eventRightPx = widthPx;
        // prev items
        int prevStartMarginPixels = -1;
        int prevStartIndentPixels = -1;
        int prevEndIndentPixels = -1;
        // remember last indexes
        int lastBlockIndex = -1;
        int lastEventIndex = -1;

        for (int i = 0, j = 0; i < numBlocks || j < numEvents; ) {

            // open item
            block = null;

            if (i < numBlocks) {
                block = blocksList.get(i);
            }

            // event item
            CalendarEvent event = null;
            EventItem item = null;

            if (j < numEvents) {
                event = eventList.get(j).getEvent();
            }

            if (event != null) {
                item = eventList.get(j);
                eventId = item.getId();
                eventStartPx = timeToPixels(position, event.getStart());
                // The end is clamped to the next day's midnight, so an event running past midnight
                // stops at this day's bottom; 86400 s is still a valid pixel time.
                eventEndPx = timeToPixels(position, Math.min(event.getEnd(), startDayEpoch + (position + 1) * 86400L));

                if (block != null) {
                    blockId = block.getId();
                    blockStartPx = slotToPixels(block.getStart());
                    blockEndPx = slotToPixels(block.getEnd());

                    // before event
                    if (blockEndPx <= eventStartPx) {
                        // The block ends at or above the event's top, so it is drawn full width on
                        // its own and only the block index advances.
                        if (i > lastBlockIndex) {
                            log("1:show blockId = " + blockId + ", blockTop = " + blockStartPx + ", i = " + i);
                            inflateAvailableBlock(holder, blockId, 0, blockStartPx, widthPx, blockEndPx, block);
                            newViewsList.add(Integer.valueOf(blockId));
                            lastBlockIndex = i;
                        }
                        i++;

                    } else if (blockStartPx >= eventEndPx) { // after event

                        // The block starts at or below the event's bottom, so the event is drawn
                        // alone, taking the previous event's edges if it starts at the same pixel,
                        // and only the event index advances.
                        if (j > lastEventIndex) {
                            eventRightPx = chooseIndent(eventStartPx, widthPx, prevStartMarginPixels, prevStartIndentPixels);
                            eventLeftPx  = chooseIndent(eventStartPx, 0, prevStartMarginPixels, prevEndIndentPixels);
                            log("2:show eventId = " + eventId + ", eventTop = " + eventStartPx + ", j = " + j);
                            showEventView(holder, eventId, eventLeftPx, eventStartPx, eventRightPx, eventEndPx, event);
                            newViewsList.add(Integer.valueOf(eventId));
                            lastEventIndex = j;
                        }
                        j++;
                    } else {
                        // The two overlap. When the block starts at or inside the event, the event
                        // keeps the left side and is cut to half width only if both start at the
                        // same pixel. The block takes the right half, lying over the event's lower
                        // part when it starts later.
                        if (blockStartPx >= eventStartPx) { // block starts within the event - show both

                            if (j > lastEventIndex) {
                                // event
                                eventRightPx = (blockStartPx == eventStartPx ? halfWidthPx : widthPx);
                                eventLeftPx  = chooseIndent(eventStartPx, 0, prevStartMarginPixels, prevEndIndentPixels);
                                log("3:show eventId = " + eventId + ", eventTop = " + eventStartPx + ", j = " + j);
                                showEventView(holder, eventId, eventLeftPx, eventStartPx, eventRightPx, eventEndPx, event);
                                newViewsList.add(Integer.valueOf(eventId));
                                lastEventIndex = j;
                            }

                            // block
                            if (i > lastBlockIndex) {
                                log("4:show blockId = " + blockId + ", blockTop = " + blockStartPx + ", i = " + i);
                                inflateAvailableBlock(holder, blockId, halfWidthPx, blockStartPx, widthPx,  blockEndPx, block);
                                newViewsList.add(Integer.valueOf(blockId));
                                lastBlockIndex = i;
                            }
                        } else {
                            // block starts before event

                            // add block
                            if (i > lastBlockIndex) {
                                log("5:show blockId = " + blockId + ", blockTop = " + blockStartPx + ", i = " + i);
                                inflateAvailableBlock(holder, blockId, 0, blockStartPx, widthPx,  blockEndPx, block);
                                newViewsList.add(Integer.valueOf(blockId));
                                lastBlockIndex = i;
                            }

                            // add event
                            if (j > lastEventIndex) {
                                log("6:show eventId = " + eventId + ", eventTop = " + eventStartPx + ", j = " +j);
                                // The event spans from a fifth of the width to the right edge; its
                                // larger top margin gives it a later child index, so it is drawn
                                // over the block.
                                eventRightPx = widthPx;
                                showEventView(holder, eventId, fifthWidthPx, eventStartPx, eventRightPx, eventEndPx, event);
                                newViewsList.add(Integer.valueOf(eventId));
                                lastEventIndex = j;
                                // Recorded as the left edge for the saved values below, so a
                                // following event at the same top lines up with this one.
                                eventLeftPx = fifthWidthPx;
                            }
                        }

                        // if block ends within the event, move to the next block
                        if (blockEndPx <= eventEndPx) {
                            // With equal ends both this check and the next pass, so both indexes
                            // move on.
                            i++;
                        }

                        // if event ends within the block, move to the next event
                        if (blockEndPx >= eventEndPx) {
                            j++;
                        }
                    }
                } else { // only event
                    if (j > lastEventIndex) {
                        log("7:show eventId = " + eventId + ", eventTop = " + eventStartPx + ", j = " + j);
                        // blockStartPx still holds the last block handled in this pass. An event
                        // starting at that pixel is limited to half width; with no blocks it is not.
                        int startIndent = (numBlocks > 0 && blockStartPx == eventStartPx ? halfWidthPx : widthPx);
                        eventRightPx = chooseIndent(eventStartPx, startIndent, prevStartMarginPixels, prevStartIndentPixels);
                        eventLeftPx  = chooseIndent(eventStartPx, 0,  prevStartMarginPixels, prevEndIndentPixels);
                        showEventView(holder, eventId, eventLeftPx, eventStartPx, eventRightPx, eventEndPx, event);
                        newViewsList.add(Integer.valueOf(eventId));
                        lastEventIndex = j;
                    }
                    j++;
                }

                // set previous values
                if (lastEventIndex >= 0 && j > lastEventIndex) {
                    // Saved only once the walk has moved past the last drawn event, so the values
                    // describe a finished event; the next event compares its top against
                    // eventStartPx.
                    prevStartIndentPixels = eventRightPx;
                    prevStartMarginPixels = eventStartPx;
                    prevEndIndentPixels = eventLeftPx;
                }
            } else if (block != null) {

                // only continue if block not already added
                if (i > lastBlockIndex) {
                    // Only blocks remain, and each is drawn full width.
                    blockId = block.getId();
                    blockStartPx = slotToPixels(block.getStart());
                    blockEndPx = slotToPixels(block.getEnd());

                    log("8:show blockId = " + blockId + ", blockTop = " + blockStartPx + ", i = " + i);
                    inflateAvailableBlock(holder, blockId, 0, blockStartPx, widthPx, blockEndPx, block);
                    newViewsList.add(Integer.valueOf(blockId));
                    lastBlockIndex = i;
                }
                i++;
            }
        }

        // now remove previous items that are no longer present
        for (View viewItem : viewsList) {
            // Views kept or replaced by addChildView have ids in newViewsList and stay; the
            // shading was never collected, so it is never removed here.
            if (newViewsList.contains(viewItem.getId()) == false) {
                log("viewId = " + viewItem.getId() + " removed");
                holder.container.removeView(viewItem);
            }
        }
    }

    /**
     * Places an event view at startPx with height endPx - startPx, spanning offsetLeft to widthPx.
     * Event views already in the container with the same top and height share that span equally,
     * left to right, with the new view last. Example: a span of 200 and one such view give widths
     * of 100: the existing view at left 0 with right margin 100, and the new one at left 100 with
     * right margin 0.
     */
    private void showEventView(DayViewHolder holder, int eventViewId, int offsetLeft, int startPx, int widthPx, int endPx, CalendarEvent item) {
        int heightPx = endPx - startPx;
        List<View> overlapsList = findOverlappingViews(holder, eventViewId, startPx, endPx);

        LayoutInflater inflater = holder.getInflater();
        View eventView = inflater.inflate(LayoutRes.calendar_event, holder.container, false);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) eventView.getLayoutParams();
        int startMarginPx = offsetLeft;
        int endMarginPx = 0;
        int itemWidthPx = widthPx - startMarginPx;
        int overlaps = overlapsList.size();
        log("showEvent: concurrent = " + overlaps);

        if (overlaps > 0) {
            // share the width equally between concurrent events
            itemWidthPx = itemWidthPx / (overlaps + 1);

            // Right margin of the first neighbour, leaving room for the views placed after it.
            endMarginPx = overlaps * itemWidthPx;

            // adjust the other views
            for (View overlapView : overlapsList) {
                ViewGroup.MarginLayoutParams eventLayoutParams = (ViewGroup.MarginLayoutParams) overlapView.getLayoutParams();
                eventLayoutParams.width = itemWidthPx;
                eventLayoutParams.leftMargin  = startMarginPx;
                eventLayoutParams.rightMargin = endMarginPx;

                // Each neighbour shifts the next one share to the right, ending with the margins
                // the new view uses.
                startMarginPx += itemWidthPx;
                endMarginPx -= itemWidthPx;
            }
        }

        layoutParams.setMargins(startMarginPx, startPx, endMarginPx, 0);
        layoutParams.height = heightPx;
        layoutParams.width = itemWidthPx;

        // NOTE: id is stored to reference view for removal
        eventView.setId(eventViewId);

        TextView timesText = (TextView) eventView.findViewById(ViewIds.eventText);
        timesText.setText(buildEventText(item));

        addChildView(holder, eventView, layoutParams);
    }

    /**
     * Calendar event with the id of its view
     */
    protected class EventItem {
        /**
         * View id, taken once in addEvent and kept when events move between days, so refreshDay
         * can match the event's view.
         */
        private int id;
        private CalendarEvent event;

        public EventItem(int id, CalendarEvent event) {
            this.id = id;
            this.event = event;
        }

        public CalendarEvent getEvent() {
            return this.event;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Selected range on one day: start is a slot index from that day's midnight and count the
     * number of slots, so getEnd is one past the last slot. moreSlots is stored and compared by
     * covers, and toggleAvailableBlock passes 0 for it. The id is the block's view id.
     */
    protected class BlockRange {
        private int id;
        private int start;
        private int count;
        private int moreSlots;

        public BlockRange(int id, int start, int count, int moreSlots) {
            this.id = id;
            this.start = start;
            this.count = count;
            this.moreSlots = moreSlots;
        }

        public int getId() { return this.id; }

        public int getMoreSlots() { return this.moreSlots; }

        public int getCount() { return this.count; }

        public int getEnd() { return this.start + this.count; }

        public int getStart() { return this.start; }

        // true if the first slot lies inside the item
        public boolean covers(BlockRange item) {
            // Example: a block starting at slot 6 is covered by an item spanning slots 4 to 8,
            // whatever its own count.
            int slotRangeStart = this.start;
            int slotRangeEnd = this.start + 1;

            if (slotRangeStart >= item.getStart() && slotRangeEnd <= item.getEnd() && this.moreSlots <= item.getMoreSlots()) {
                return true;
            }

            return false;
        }

        /**
         * Touching ranges count: slots 4 to 8 and 8 to 12 overlap because 8 < 8 fails, while 4 to
         * 8 and 9 to 12 do not.
         */
        public boolean overlaps(BlockRange item) {
            if (this.getEnd() < item.getStart()) {
                return false;
            } else if (this.start > item.getEnd()) {
                return false;
            } else {
                return true;
            }
        }

        public void setCount(int count) { this.count = count; }

        public void setStart(int start) { this.start = start; }
    }

    /**
     * Pre-increment, so the first event id is EVENT_VIEW_ID + 1.
     */
    private int allocateEventId() {
        return ++nextEventId;
    }

    /**
     * The first block id is BLOCK_VIEW_ID - 1, and ids only go down, so a removed block's id is
     * not reused.
     */
    private int allocateBlockId() {
        return --nextBlockId;
    }

    private void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    // /////////////////////////////////
    // listener
    // /////////////////////////////////

    public void setListener(CalendarCallback callback) {
        listener = callback;
    }

    /**
     * Called only from toggleAvailableBlock, so from taps and selectMeetingSlot. onBlocksChanged
     * follows a block being added, removed or merged, and the other three follow a refused add.
     * Clearing and timezone changes do not call it.
     */
    public interface CalendarCallback {
        void onBlocksChanged();
        void onMaxBlocksExceeded();
        void onMaxDaysExceeded();
        void onDayFull();
    }

    /**
     * Tells whether setStartDate has set a day base, which placing events and blocks needs.
     */
    public boolean hasStartDate() {
        return startDayEpoch != 0;
    }

    /**
     * Acts like a tap on startTime's slot with a length of meetingLengthSecs / 900 slots, so 3600
     * gives 4; selecting inside an existing block removes that block. startTime must be non-null.
     * A time before day 0, past the last day, or before the start on day 0 is ignored by
     * isSlotSelectable.
     */
    public void selectMeetingSlot(Date startTime, int meetingLengthSecs) {
        int position = dayIndexOf(startTime);
        // Slots are counted at 900 s from that day's midnight, so a start at 09:10 falls into slot
        // 36.
        long slotStart = (startTime.getTime() / 1000L - (startDayEpoch + position * 86400L)) / 900L;

        if (isSlotSelectable((int) slotStart, position)) {
            toggleAvailableBlock(position, (int)(slotStart), meetingLengthSecs / 900);
        }
    }

    /**
     * Empties every day's blocks and redraws only the days that had some; the listener is not
     * called.
     */
    public void clearAvailableBlocks() {

        for (int i = 0; i < blocksByDay.length; i++) {
            List<BlockRange> ranges = blocksByDay[i];

            if (ranges != null && ranges.size() > 0) {
                ranges.clear();
                refreshDay(holders[i], i);
            }
        }
    }
}
