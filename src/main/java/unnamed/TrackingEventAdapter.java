package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.EmailTrackingEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the tracking events of one email, with an optional footer row after the last event. Event
 * positions in the list equal adapter positions, because the footer only ever follows them.
 */
public class TrackingEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = EmailTrackingAdapter.class.getSimpleName();

  private List<EmailTrackingEvent> events = new ArrayList<>();

  private boolean footerVisible;

  private EmailTracking tracking;

  public TrackingEventAdapter(EmailTracking tracking) {
    this.tracking = tracking;
  }

  private static class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(View v) {
      super(v);
    }
  }

  private static class EventViewHolder extends RecyclerView.ViewHolder {
    private TextView typeView;
    private TextView dateView;
    private TextView detailsView;
    private TextView deviceView;
    private TextView locationView;

    public EventViewHolder(View v) {
      super(v);
      typeView = (TextView) v.findViewById(R.id.type);
      dateView = (TextView) v.findViewById(R.id.date);
      locationView = (TextView) v.findViewById(R.id.location);
      detailsView = (TextView) v.findViewById(R.id.details);
      deviceView = (TextView) v.findViewById(R.id.device);
    }
  }

  /**
   * The footer can only be the last position, and only while it is visible. Every other position
   * is an event.
   */
  @Override public int getItemViewType(int position) {
    if (position == getItemCount() - 1 && footerVisible) {
      return VIEW_TYPE_FOOTER;
    }
    return VIEW_TYPE_ITEM;
  }

  /**
   * Events match only when their create times and types are equal. IP address and reply sender are
   * compared only when the first event has them, so a null on the first side matches any value.
   */
  private boolean isSameEvent(EmailTrackingEvent firstEvent, EmailTrackingEvent secondEvent) {
    if (firstEvent.getCreateTime() != secondEvent.getCreateTime()) {
      return false;
    }

    if (!firstEvent.getType().equals(secondEvent.getType())) {
      return false;
    }

    if (firstEvent.getIpAddress() != null &&
        !firstEvent.getIpAddress().equals(secondEvent.getIpAddress())) {
      return false;
    }

    if (firstEvent.getReplyFrom() != null &&
        !firstEvent.getReplyFrom().equals(secondEvent.getReplyFrom())) {
      return false;
    }

    return true;
  }

  /**
   * Replaces the existing item in the list at the given position.
   */
  public void replaceEvent(EmailTrackingEvent newEvent, int position) {
    events.set(position, newEvent);
    notifyItemChanged(position);
  }

  /**
   * The footer, if shown, comes after the events, so the new event's index is also its adapter
   * position.
   */
  public void addEvent(EmailTrackingEvent newEvent) {
    events.add(newEvent);
    notifyItemInserted(events.size() - 1);
  }

  /**
   * Inserts the new item into the list at the given position.
   */
  public void insertEvent(EmailTrackingEvent newEvent, int position) {
    events.add(position, newEvent);
    notifyItemInserted(position);
  }

  /**
   * Inserts the sorted list of new events into the view.
   */
  public void addEvents(List<EmailTrackingEvent> newEvents) {
    // Merge every new event into the existing events, finding its position based on time.
    // When there are no existing events, all of them are added at once.
    Collections.sort(newEvents);
    if (events.isEmpty()) {
      events.addAll(newEvents);
      notifyItemRangeInserted(0, newEvents.size());
      return;
    }

    // Despite its name, this is a cursor into the existing events. It does not move after an
    // insert or replace, so the next new event starts scanning from the same place.
    int newEventsIndex = 0;
    for (EmailTrackingEvent newEvent : newEvents) {
      boolean inserted = false;
      int existingEventsSize = events.size();
      // The cursor is already past the existing events, so the new event is appended.
      if (newEventsIndex >= existingEventsSize) {
        // Past the end of the existing events, so the event goes to the end of the list.
        addEvent(newEvent);
        continue;
      }
      for (; newEventsIndex < existingEventsSize; newEventsIndex++) {
        EmailTrackingEvent existingEvent = events.get(newEventsIndex);
        // Example: existing times [50, 30] and a new event at 40. Index 0 fails (40 < 50) and
        // index 1 matches, giving [50, 40, 30]. At an equal time another event is passed over, so
        // the scan reaches a listed copy of the new event among the events of that time.
        if (newEvent.getCreateTime() > existingEvent.getCreateTime()
            || this.isSameEvent(newEvent, existingEvent)) {
          // A matching event replaces the existing row instead of adding a duplicate.
          if (this.isSameEvent(newEvent, existingEvent)) {
            replaceEvent(newEvent, newEventsIndex);
          } else {
            insertEvent(newEvent, newEventsIndex);
          }
          inserted = true;
          break;
        }
      }
      if (!inserted) {
        addEvent(newEvent);
        // After an append, the cursor moves past the new end, so later events in this batch are
        // appended too.
        newEventsIndex++;
      }
    }
  }

  public boolean isEmpty() {
    return events.isEmpty();
  }

  public void setFooterVisible(boolean visible) {
    // An unchanged flag returns early, so no redundant change notification is sent.
    if (visible == this.footerVisible) {
      return;
    }
    this.footerVisible = visible;
    // The footer row sits right after the events, so it comes or goes at events.size().
    if (visible) {
      notifyItemInserted(events.size());
    } else {
      notifyItemRemoved(events.size());
    }
  }

  /**
   * @return true if the footer is shown at the bottom of the list.
   */
  public boolean isFooterEnabled() {
    return footerVisible;
  }

  @Override public int getItemCount() {
    return events.size() + (footerVisible ? 1 : 0);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // getItemViewType only produces these two types.
    switch (viewType) {
      case VIEW_TYPE_ITEM:
        return new EventViewHolder(
            inflater.inflate(R.layout.email_tracking_event_list_item, parent, false));
      case VIEW_TYPE_FOOTER:
        return new FooterViewHolder(inflater.inflate(R.layout.message_list_footer, parent, false));
      default:
        Log.e(TAG, "Invalid view type: " + viewType);
        return null;
    }
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    int type = getItemViewType(position);
    if (type == VIEW_TYPE_FOOTER) {
      // If the footer is disabled and we're on the last view, hide it.
      holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.INVISIBLE);
      return;
    }

    EventViewHolder eventViewHolder = (EventViewHolder) holder;
    EmailTrackingEvent event = events.get(position);

    // The relative time is computed against now, so it is only refreshed when the row is rebound.
    eventViewHolder.dateView.setText(
        DateUtils.formatRelativeTime(event.getCreateTime(), System.currentTimeMillis()));

    eventViewHolder.locationView.setText(event.getLocation());
    eventViewHolder.deviceView.setText(event.getDevice());

    // A null type throws here, because switching on a String dereferences it.
    switch (event.getType()) {
      case "email_open":
        eventViewHolder.typeView.setBackgroundResource(R.drawable.tracking_type_background_open);
        eventViewHolder.typeView.setTextColor(
            ContextCompat.getColor(eventViewHolder.typeView.getContext(), R.color.tracking_opens));
        eventViewHolder.typeView.setText(R.string.open);

        eventViewHolder.detailsView.setVisibility(View.GONE);
        break;
      case "link_open":
        eventViewHolder.typeView.setBackgroundResource(R.drawable.tracking_type_background_click);
        eventViewHolder.typeView.setTextColor(
            ContextCompat.getColor(eventViewHolder.typeView.getContext(), R.color.tracking_clicks));
        eventViewHolder.typeView.setText(R.string.click);

        eventViewHolder.detailsView.setVisibility(View.VISIBLE);
        String link = event.getLink();

        if (link != null) {
          // Show the original URL for the link id if it is known, otherwise the link itself.
          String sourceLink = tracking.getUrlByLinkId(link);
          String displayedLink = sourceLink != null ? sourceLink : link;
          SpannableString content = new SpannableString(displayedLink);
          // The underline spans the whole displayed text.
          content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          eventViewHolder.detailsView.setText(content);
        } else {
          eventViewHolder.detailsView.setText(R.string.link_unknown);
        }
        break;
      case "reply":
        eventViewHolder.typeView.setBackgroundResource(R.drawable.tracking_type_background_reply);
        eventViewHolder.typeView.setTextColor(
            ContextCompat.getColor(eventViewHolder.typeView.getContext(), R.color.tracking_replies));
        eventViewHolder.typeView.setText(R.string.reply);

        eventViewHolder.detailsView.setVisibility(View.GONE);
        break;
      default:
        // Ignore unknown type.
        break;
    }
  }

  /**
   * These values must stay distinct, because they tell the two row layouts apart.
   */
  private static final int VIEW_TYPE_ITEM = 1;
  private static final int VIEW_TYPE_FOOTER = 2;
}
