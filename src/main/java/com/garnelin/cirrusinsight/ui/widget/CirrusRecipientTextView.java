/*
 * Shows a list of recipients as one text. Each recipient is stored as the address's toString text,
 * covered by a RecipientSpan that draws a display name and a coloured dot in its place.
 * addRecipient, addEmailRecipient and setRecipients append recipients, then post truncateSpans to
 * the handler, which does nothing while the view has no width. truncateSpans first cuts every name
 * at its first space or '@'. If the line is still too wide, it ellipsizes two names, or it swaps
 * middle recipients for one shared EllipsisSpan and records them in hiddenSpans. onMeasure
 * restores those when max lines is not 1, and a gesture detector turns a tap on a span into a
 * recipient click.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.core.view.GestureDetectorCompat;

/**
 * A TextView that shows zero or more recipients. Each recipient is an email address with an
 * optional person and is drawn with a CRM indicator dot in front of its display name. When the
 * recipients don't fit, names are shortened and recipients in the middle are hidden behind a
 * " .. " span. Hidden recipients are restored when the view may use more than one line.
 */
public class CirrusRecipientTextView extends AppCompatTextView {
    private static final String TAG = CirrusRecipientTextView.class.getSimpleName();

    /**
     * Padding before the recipient text.
     */
    private int dotPadding;

    /**
     * The radius of the crm indicator dot.
     */
    private int dotRadius;

    /**
     * The stroke width of the dot.
     */
    private int dotStrokeWidth;


    /**
     * Set after the first-space pass has cut every display name, so later truncateSpans calls skip
     * that pass. addRecipient and setRecipients reset it, so the next pass cuts all names again.
     */
    private boolean namesTruncated = false;

    /**
     * Compared case-insensitively by isAccountEmail, and a match is shown as selfLabel. Null means
     * no address matches.
     */
    private String[] accountEmails;

    /**
     * When false, every new recipient gets disabledDotStyle. It is read only when a span is
     * created, so changing it does not restyle recipients already appended.
     */
    private boolean crmIndicatorEnabled;

    /**
     * Used to place items on main thread message queue
     */
    private Handler handler;

    /**
     * Display name for any recipient whose email is one of accountEmails. It is read from the
     * recipient_self string resource in init.
     */
    private String selfLabel;

    /**
     * Receives the address and person of a tapped recipient. While it is null, onDown returns
     * false and the down event falls through to the TextView's own handling.
     */
    private OnRecipientClickListener recipientClickListener;

    /**
     * Told the new hidden count after truncation hides recipients, after restoreHiddenSpans, and
     * when setText clears the text.
     */
    private OnHiddenCountChangeListener hiddenCountListener;

    private GestureDetectorCompat gestureDetector;

    private final ScrollGestureListener tapListener = new ScrollGestureListener();

    /**
     * Span that draws a recipient's display name with its CRM indicator dot.
     */
    private static class RecipientSpan extends ReplacementSpan {
        /**
         * Passed to the click listener along with person. Its toString text is the span's
         * underlying characters, and restoreHiddenSpans searches for it.
         */
        private final MessageAddress address;

        private final Person person;

        /**
         * Fixed at construction by dotStyleFor. Its padding is the room reserved before the name,
         * and the dot is drawn inside that room.
         */
        private final DotStyle dotStyle;

        /**
         * Half the height of a capital "A", used to place the dot next to the text.
         */
        private int halfHeight;

        /**
         * The name to display instead of the span's text, or null to draw the text itself.
         */
        private String displayText;

        RecipientSpan(DotStyle dotStyle, MessageAddress address, Person person) {
            this.address = address;
            this.person = person;
            this.dotStyle = dotStyle;
        }

        /**
         * Draws the name shifted right by the style padding, with the dot centred radius +
         * strokeWidth from the span's left edge and halfHeight above the baseline. Example:
         * padding 12, radius 4 and stroke 2 put the dot centre at x + 6 and the text at x + 12.
         * halfHeight is set only in getSize, so draw relies on getSize having run first.
         */
        @Override
        public void draw(
                Canvas canvas,
                CharSequence text,
                int start,
                int end,
                float x, int top,
                int y,
                int bottom,
                Paint paint) {
            // With no display text, the span's own characters, the address toString text, are
            // drawn in place of a name.
            if (displayText == null) {
                canvas.drawText(text, start, end, x + dotStyle.padding, y, paint);
                canvas.drawCircle(x + dotStyle.radius + dotStyle.strokeWidth,
                        y - halfHeight, dotStyle.radius, dotStyle.paint);

            } else {
                canvas.drawText(displayText,
                        0,
                        displayText.length(),
                        x + dotStyle.padding, y, paint);

                float startX = x + dotStyle.radius + dotStyle.strokeWidth;

                canvas.drawCircle(startX, y - halfHeight, dotStyle.radius, dotStyle.paint);
            }
        }

        /**
         * Returns the width of the shown text, truncated to int, plus the style padding. A 80.6 px
         * name with padding 12 gives 92. It also records halfHeight from the bounds of a capital A
         * in the current paint. fm is not written.
         */
        @Override
        public int getSize(
                Paint paint,
                CharSequence text,
                int start,
                int end,
                Paint.FontMetricsInt fm) {

            Rect bounds = new Rect();
            paint.getTextBounds("A", 0, 1, bounds);
            halfHeight = bounds.height() / 2;

            if (displayText == null) {
                return (int) paint.measureText(text, start, end) + dotStyle.padding;
            } else {
                return ((int) paint.measureText(displayText, 0, displayText.length())) + dotStyle.padding;
            }
        }
    }

    /**
     * Displays ' .. ' in its place.
     */
    private static class EllipsisSpan extends ReplacementSpan {
        /**
         * Length of the literal, so draw and getSize both cover the whole ' .. ' string.
         */
        private static final int ELLIPSIS_LENGTH = " .. ".length();

        /**
         * Ignores the characters it covers, which may be several hidden recipients with their
         * separators, and draws only the literal at x.
         */
        @Override
        public void draw(
                Canvas canvas,
                CharSequence text,
                int start,
                int end,
                float x,
                int top,
                int y,
                int bottom,
                Paint paint) {
            canvas.drawText(" .. ", 0, ELLIPSIS_LENGTH, x, y, paint);
        }

        /**
         * The width is that of the literal alone, so the span takes the same room however many
         * recipients it covers.
         */
        @Override
        public int getSize(Paint paint,
                           CharSequence text,
                           int start,
                           int end,
                           Paint.FontMetricsInt fm) {
            return (int) paint.measureText(" .. ", 0, ELLIPSIS_LENGTH);
        }
    }

    /**
     * Address and person pair passed in bulk to setRecipients. equals and hashCode use both
     * fields, so two distinct entries with equal address and person count as equal.
     */
    public static class RecipientEntry {
        public MessageAddress address;
        public Person person;

        public RecipientEntry(MessageAddress address, Person person) {
            this.address = address;
            this.person = person;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || RecipientEntry.class != o.getClass()) return false;
            RecipientEntry that = (RecipientEntry) o;
            return Objects.equals(person, that.person) &&
                    Objects.equals(address, that.address);
        }

        @Override
        public int hashCode() {
            return Objects.hash(person, address);
        }
    }

    /**
     * Recipient spans removed from the text by truncateSpans, added from the second-to-last
     * recipient backwards. restoreHiddenSpans re-attaches them, and getHiddenCount reports the
     * size.
     */
    private List<RecipientSpan> hiddenSpans;

    /**
     * One instance for every view of this class. It has no state, and restoreHiddenSpans removes
     * it only from this view's text.
     */
    private static final EllipsisSpan ellipsisSpan = new EllipsisSpan();

    /**
     * Kept as one instance so scheduleTruncate can remove a pending post before posting again.
     */
    private final Runnable truncateRunnable = new Runnable() {
        @Override
        public void run() {
            truncateSpans();
        }
    };
    private DotStyle contactDotStyle;
    private DotStyle leadDotStyle;
    private DotStyle noneDotStyle;
    /**
     * Only its paint is set, so its radius, stroke and padding are zero. The dot has no size, and
     * the name starts at the span's left edge.
     */
    private DotStyle disabledDotStyle;

    /**
     * Paint and pixel sizes for one kind of dot. The sizes come from the three dimensions read in
     * init.
     */
    private static class DotStyle {
        private Paint paint;
        private int strokeWidth;
        private int radius;
        private int padding;
    }

    /**
     * Receives hiddenSpans.size() after each change, including 0 after a restore or when the text
     * is cleared.
     */
    public interface OnHiddenCountChangeListener {
        void onHiddenCountChanged(CirrusRecipientTextView view, int hiddenCount);
    }

    public interface OnRecipientClickListener {

        void onRecipientClick(MessageAddress address, Person person);
    }

    public CirrusRecipientTextView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public CirrusRecipientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public CirrusRecipientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each constructor calls this with defStyleRes 0. It creates the handler, the hidden list and
     * the gesture detector, then reads three dimensions, each falling back to a dimension resource
     * when unset, and builds the four dot styles from them.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        selfLabel = context.getString(R.string.recipient_self);
        handler = new Handler();
        hiddenSpans = new ArrayList<>();
        gestureDetector = new GestureDetectorCompat(context, tapListener);
        personEntries = new ArrayList<>();

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CirrusRecipientTextView, defStyleAttr, defStyleRes);

        Resources resources = getContext().getResources();

        try {
            // A default of -1 marks an attribute that was not set, and the matching dimension
            // resource is used instead.
            dotPadding = array.getDimensionPixelSize(0, -1);
            if (dotPadding == -1) {
                dotPadding = (int) resources.getDimension(R.dimen.crm_dot_padding);
            }

            dotRadius = array.getDimensionPixelSize(1, -1);
            if (dotRadius == -1) {
                dotRadius = (int) resources.getDimension(R.dimen.crm_dot_radius);
            }

            dotStrokeWidth = array.getDimensionPixelSize(2, -1);
            if (dotStrokeWidth == -1) {
                dotStrokeWidth = (int) resources.getDimension(R.dimen.crm_dot_stroke_width);
            }
        } finally {
            array.recycle();
        }

        // Disabled dot style
        Paint disabledPaint = new Paint();
        // A stroke-only outline in the none colour. noneDotStyle shares this same Paint object,
        // while the contact and lead paints are copies switched to fill with their own colours.
        disabledPaint.setStyle(Paint.Style.STROKE);
        disabledPaint.setStrokeWidth(dotStrokeWidth);
        int noneColor = ContextCompat.getColor(context, R.color.crm_record_none);
        disabledPaint.setColor(noneColor);
        disabledPaint.setAntiAlias(true);
        disabledDotStyle = new DotStyle();
        disabledDotStyle.paint = disabledPaint;

        // None dot style
        noneDotStyle = new DotStyle();
        noneDotStyle.padding = dotPadding;
        noneDotStyle.radius = dotRadius;
        // Same paint as disabledDotStyle but with real sizes, so recipients with no known record
        // type get a visible hollow circle.
        noneDotStyle.paint = disabledPaint;
        noneDotStyle.strokeWidth = dotStrokeWidth;

        // Contact dot style
        Paint contactPaint = new Paint(disabledPaint);
        contactPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int contactColor = ContextCompat.getColor(context, R.color.crm_record_contact);
        contactPaint.setColor(contactColor);
        contactDotStyle = new DotStyle();
        contactDotStyle.padding = dotPadding;
        contactDotStyle.radius = dotRadius;
        contactDotStyle.paint = contactPaint;
        contactDotStyle.strokeWidth = dotStrokeWidth;

        // Lead style
        Paint leadPaint = new Paint(disabledPaint);
        leadPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        int leadColor = ContextCompat.getColor(context, R.color.crm_record_lead);
        leadPaint.setColor(leadColor);
        leadDotStyle = new DotStyle();
        leadDotStyle.padding = dotPadding;
        leadDotStyle.radius = dotRadius;
        leadDotStyle.paint = leadPaint;
        leadDotStyle.strokeWidth = dotStrokeWidth;
    }

    /**
     * Turns a single tap into a recipient click. The tap's coordinates become a character offset,
     * and the RecipientSpan covering that offset, if there is one, is reported.
     */
    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return recipientClickListener != null;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            int position = getOffsetForPosition(x, y);
            RecipientSpan recipientSpan = spanAt(position);

            if (recipientSpan != null && recipientClickListener != null) {
                recipientClickListener.onRecipientClick(recipientSpan.address, recipientSpan.person);
                return true;
            }

            return false;
        }
    };

    /**
     * Finds the span in the text that surrounds charIndex or null if there is none.
     */
    private RecipientSpan spanAt(int charIndex) {
        CharSequence text = getText();

        if (!(text instanceof Spannable)) {
            return null;
        }

        Spannable spannable = (Spannable) text;
        RecipientSpan[] spans = spannable.getSpans(0, spannable.length(), RecipientSpan.class);

        for (RecipientSpan recipientSpan : spans) {
            int start = spannable.getSpanStart(recipientSpan);
            int end = spannable.getSpanEnd(recipientSpan);

            // Both ends are inclusive. For a span on [0,10) followed by ', ', offset 10 at the
            // separator still returns that span.
            if (charIndex >= start && charIndex <= end) {
                return recipientSpan;
            }
        }

        return null;
    }

    /**
     * An account address wins over any personal name. Otherwise the personal name is used, falling
     * back to the bare email.
     */
    private String displayNameFor(MessageAddress address) {
        if (isAccountEmail(address.getEmailAddress())) {
            return selfLabel;
        }

        if (address.getPersonalName() != null) {
            return address.getPersonalName();
        } else {
            return address.getEmailAddress();
        }
    }

    /**
     * Record types are matched exactly, including case. Any other value, such as 'Contact', gets
     * the hollow none style.
     */
    private DotStyle dotStyleFor(Person person) {
        if (!crmIndicatorEnabled) {
            return disabledDotStyle;
        }

        if (person == null || person.getRecordType() == null) {
            return noneDotStyle;
        }

        switch (person.getRecordType()) {
            case "contact":
                return contactDotStyle;
            case "lead":
                return leadDotStyle;
        }

        return noneDotStyle;
    }

    /**
     * The underlying text is address.toString(), wholly covered by one span that shows the display
     * name. restoreHiddenSpans later finds a recipient by searching for that same text.
     */
    private void appendRecipient(MessageAddress address, Person person) {
        // The separator is added only when text already exists, so the first recipient in empty
        // text gets none.
        if (length() > 0) {
            super.append(", ");
        }

        RecipientSpan span = new RecipientSpan(dotStyleFor(person), address, person);
        span.displayText = displayNameFor(address);
        SpannableString spannableString = new SpannableString(address.toString());
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.append(spannableString);
    }

    /**
     * Compares the unwrapped width of the whole text, rounded up, with the measured width. A
     * desired width of 300.2 becomes 301 and fails against a width of 300.
     */
    private boolean fitsWidth(CharSequence text, TextPaint paint) {
        int desiredWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        return desiredWidth <= getMeasuredWidth();
    }

    /**
     * Re-attaches the spans so their new display text is measured again.
     */
    private void reattachSpans(Spannable spannable, RecipientSpan[] spans) {
        for (RecipientSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Truncate spans down to their first space character, then ellipsize or hide spans
     * if the text still doesn't fit.
     */
    private void truncateSpans() {
        // There is nothing to measure against before the view has a width. refresh or a later add
        // schedules another pass.
        if (getWidth() <= 0) {
            return;
        }

        CharSequence text = super.getText();

        if (!(text instanceof Spannable)) {
            return;
        }

        Spannable spannable = (Spannable)text;
        TextPaint paint = getPaint();
        RecipientSpan[] spans = spannable.getSpans(0, spannable.length(), RecipientSpan.class);

        if (spans.length == 0) {
            return;
        }

        // There is a single recipient. Just truncate
        if (spans.length == 1) {
            RecipientSpan span = spans[0];
            if (!fitsWidth(spannable, paint)) {
                span.displayText =
                        TextUtils.ellipsize(
                                span.displayText,
                                paint,
                                getMeasuredWidth() - dotPadding, TextUtils.TruncateAt.END).toString();
            }
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // Re-attach the span so the new display text is measured again
            spannable.removeSpan(span);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }

        // First pass truncate all the spans
        if (!namesTruncated) {
            // Cuts at the first space, or else at the first '@', and drops a comma just before the
            // cut, so 'Smith, Jane' becomes 'Smith'. A name with neither character stays whole.
            for (RecipientSpan span : spans) {
                int index = span.displayText.indexOf(' ');

                if (index == -1) {
                    index = span.displayText.indexOf('@');
                }

                if (index != -1) {
                    // Index 0 skips the comma check, which would read before the start of the
                    // string. The name then becomes empty.
                    if (index > 0) {
                        // Check to see if a comma comes before the index
                        if (span.displayText.charAt(index - 1) == ',') {
                            index--;
                        }
                    }

                    span.displayText = span.displayText.substring(0, index);
                }
            }

            reattachSpans(spannable, spans);
            namesTruncated = true;
        }

        // If the shortened names fit, nothing is ellipsized or hidden.
        if (fitsWidth(spannable, paint)) {
            return;
        }

        // Two recipients: each gets half of the width
        if (spans.length == 2) {
            // Example: a measured width of 400 with dotPadding 12 gives 200 - 24 = 176 px per
            // name. The halving is integer division, done before the float cast, so a width of 401
            // also gives 200.
            float maxWidth = (float) (getMeasuredWidth() / 2) - (dotPadding * 2);

            for (RecipientSpan span : spans) {
                span.displayText  = TextUtils.ellipsize(
                        span.displayText, paint, maxWidth, TextUtils.TruncateAt.END).toString();
            }

            reattachSpans(spannable, spans);

        } else if (spans.length > 2) {
            // The ellipsis runs from the end of the last recipient kept before the hidden ones
            // to the start of the last recipient.
            int rangeStart = spannable.getSpanEnd(spans[0]);
            int rangeEnd = spannable.getSpanStart(spans[spans.length - 1]);

            /*
             * Start first index at second to last item. Always keep last fully intact.
             */
            int first;
            // Hides recipients from the second-to-last back towards the second, moving the one
            // EllipsisSpan each step. It starts right after the previous kept recipient and ends
            // at the start of the last one, so it also covers the separators. The first and last
            // recipients are never hidden. With A to E, the loop hides D first, then C, then B,
            // stopping as soon as the text fits.
            for (first = spans.length - 2; first > 0; first--) {
                spannable.removeSpan(spans[first]);
                hiddenSpans.add(spans[first]);
                rangeStart = spannable.getSpanEnd(spans[first - 1]);
                spannable.setSpan(ellipsisSpan, rangeStart, rangeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Once there is space break out
                if (fitsWidth(spannable, paint)) {
                    break;
                }
            }

            // Reported once after the loop, with the total size of hiddenSpans.
            if (hiddenCountListener != null) {
                hiddenCountListener.onHiddenCountChanged(this, hiddenSpans.size());
            }
        }
    }

    /**
     * Drops any pending pass before posting, so several adds in a row lead to one truncateSpans
     * run on the looper of the thread that built the view.
     */
    private void scheduleTruncate() {
        handler.removeCallbacks(truncateRunnable);
        handler.post(truncateRunnable);
    }

    /**
     * Re-attaches spans from the last hidden to the first, each over the first place its address
     * text occurs in the whole text. Names keep their shortened displayText, and namesTruncated
     * stays set.
     */
    private void restoreHiddenSpans() {
        Spannable spannable = (Spannable) super.getText();
        String string = spannable.toString();

        // pull from end to start
        for (int i = hiddenSpans.size() - 1; i >= 0; i--) {
            RecipientSpan span = hiddenSpans.get(i);
            String addressString = span.address.toString();
            int start = string.indexOf(addressString);

            if (start != -1) {
                spannable.setSpan(span, start, start + addressString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        hiddenSpans.clear();
        spannable.removeSpan(ellipsisSpan);

        if (hiddenCountListener != null) {
            hiddenCountListener.onHiddenCountChanged(this, hiddenSpans.size());
        }
    }

    public int getHiddenCount() {
        return hiddenSpans.size();
    }

    /**
     * Returns the list given to setRecipients itself, or the empty list made in init. Recipients
     * added through addRecipient are not in it.
     */
    public List<RecipientEntry> getPersonSapns() {
        return personEntries;
    }

    @Override
    public CharSequence getText() {
        return super.getText();
    }

    /**
     * Counts recipient spans still in the text. Hidden recipients have had their spans removed, so
     * they are not counted, while shortened names still count.
     */
    public int getVisibleCount() {
        CharSequence text = super.getText();

        if (text instanceof Spannable) {
            return ((Spannable) text).getSpans(0, super.getText().length(), RecipientSpan.class).length;
        }

        return 0;
    }

    private List<RecipientEntry> personEntries;

    /**
     * Wraps a bare address in a new MessageAddress with only its email set, then adds it like any
     * other recipient.
     */
    public void addEmailRecipient(String emailAddress, Person person) {
        MessageAddress address = new MessageAddress();
        address.setEmailAddress(emailAddress);
        addRecipient(address, person);
    }

    public void addRecipient(MessageAddress address, Person person) {
        appendRecipient(address, person);
        namesTruncated = false;
        scheduleTruncate();
    }

    /**
     * Appends to whatever is already shown. The caller's list is kept by reference, so clear later
     * empties that same list.
     */
    public void setRecipients(List<RecipientEntry> personEntries) {
        this.personEntries = personEntries;

        for (RecipientEntry rpe : personEntries) {
            appendRecipient(rpe.address, rpe.person);
        }

        namesTruncated = false;
        scheduleTruncate();
    }

    /**
     * setText(null) also empties hiddenSpans and reports 0 through the setText override.
     */
    public void clear() {
        setText(null);

        if (personEntries != null) {
            personEntries.clear();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With any max lines other than one, hidden recipients come back on each measure so the
        // text can wrap.
        if (getMaxLines() != 1 && !hiddenSpans.isEmpty()) {
            restoreHiddenSpans();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first. When it does not claim an event, normal
        // TextView touch handling runs.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Reruns truncation on the current text. Names already cut are not cut again unless a
     * recipient was added since.
     */
    public void refresh() {
        scheduleTruncate();
    }

    /**
     * Affects only recipients appended afterwards, because display names are fixed when a
     * recipient is appended.
     */
    public void setAccountEmails(String... accountEmails) {
        this.accountEmails = accountEmails;
    }

    private boolean isAccountEmail(String email) {
        if (accountEmails == null) {
            return false;
        }

        for (String s : accountEmails) {
            if (s.equalsIgnoreCase(email)) {
                return true;
            }
        }

        return false;
    }

    public void setCrmIndicatorEnabled(boolean crmIndicatorEnabled) {
        this.crmIndicatorEnabled = crmIndicatorEnabled;
    }

    public void setOnHiddenCountChangeListener(OnHiddenCountChangeListener hiddenCountListener) {
        this.hiddenCountListener = hiddenCountListener;
    }

    public void setOnRecipientClickListener(OnRecipientClickListener recipientClickListener) {
        this.recipientClickListener = recipientClickListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text drops the hidden list. hiddenSpans may still be null here because the
        // superclass constructor can call setText before init runs.
        if (text == null || text.length() == 0) {
            if (hiddenSpans != null) {
                hiddenSpans.clear();

                if (hiddenCountListener != null) {
                    hiddenCountListener.onHiddenCountChanged(this, hiddenSpans.size());
                }
            }
        }

        super.setText(text, type);
    }
}
