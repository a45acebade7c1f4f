/*
 * Extends the chip recipient field with two independent switches, one for CRM colouring and one
 * for contact suggestions. addAddress appends recipients as RFC 822 text. markPerson stores people
 * in a map keyed by lower-cased address. After each change to the text, the map or the flag,
 * updateIndicators clears all foreground colour spans and colours again each address that has a
 * marked person. The adapter given to setAdapter is kept, so setResolveContactsEnabled can detach
 * it and attach it again without the caller passing it once more.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A recipient field: addresses as "Name <address>, " text, contact suggestions while contact
 * lookup is enabled, and the CRM people among the recipients coloured by record type while the
 * CRM indicator is enabled.
 */
public class CirrusRecipientEditTextView extends RecipientEditTextView {

    public interface OnChipClickListener {
        void onChipClick(String displayName, String emailAddress, Uri person, Uri thumbnailUri,
                Person lookupPerson);
    }

    /**
     * Keys are lower-cased with Locale.US so that lookups ignore case the same way in any device
     * language; a second person with the same address replaces the first.
     */
    private final Map<String, Person> markedPersons = new HashMap<>();
    private boolean crmIndicatorEnabled;
    private boolean resolveContactsEnabled = true;
    /**
     * Kept even while suggestions are off, so turning them back on restores it.
     */
    private BaseRecipientAdapter recipientAdapter;

    public CirrusRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAddress(MessageAddress address) {
        String token = new Rfc822Token(address.getPersonalName(), address.getEmailAddress(), null)
                .toString();
        // The trailing ", " ends the token so that the tokenizer in updateIndicators splits it
        // from the next address.
        append(token + ", ");
        updateIndicators();
    }

    /**
     * Remembers a recipient found in the CRM, whose address is then shown in its record colour.
     */
    public void markPerson(Person person) {
        // A person without an email could never match an address, so it isn't stored.
        if (person != null && person.getEmail() != null) {
            markedPersons.put(person.getEmail().toLowerCase(Locale.US), person);
            updateIndicators();
        }
    }

    public void setCrmIndicatorEnabled(boolean enabled) {
        crmIndicatorEnabled = enabled;
        updateIndicators();
    }

    public void setAdapter(BaseRecipientAdapter adapter) {
        recipientAdapter = adapter;
        // While suggestions are off, the adapter is only remembered and the base view gets none.
        super.setAdapter(resolveContactsEnabled ? adapter : null);
    }

    /**
     * Turns the contact suggestions on or off, for example without contacts access.
     */
    public void setResolveContactsEnabled(boolean enabled) {
        resolveContactsEnabled = enabled;
        super.setAdapter(enabled ? recipientAdapter : null);
    }

    private void updateIndicators() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        // All foreground colour spans are removed, including ones this class didn't set, so
        // disabling the indicator or clearing the map leaves no colour behind.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        if (!crmIndicatorEnabled || markedPersons.isEmpty()) {
            return;
        }
        String content = text.toString();
        int searchFrom = 0;
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(content)) {
            String address = token.getAddress();
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            int start = content.indexOf(address, searchFrom);
            // A token whose address is not found as written gets no colour and doesn't move the
            // search on.
            if (start < 0) {
                continue;
            }
            searchFrom = start + address.length();
            Person person = markedPersons.get(address.toLowerCase(Locale.US));
            if (person != null) {
                String type = person.getRecordType();
                // A record type other than "contact" or "lead", and also null, falls back to the
                // neutral colour.
                int colorRes = "contact".equals(type) ? R.color.crm_record_contact
                        : "lead".equals(type) ? R.color.crm_record_lead : R.color.crm_record_none;
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the address uncoloured.
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), colorRes)),
                        start, start + address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
