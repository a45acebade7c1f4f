// Stand-in for the AOSP chips library's BaseRecipientAdapter (com.android.ex.chips), which no
// registry serves: suggestions for the typed text from the device contacts' email addresses
// (names and addresses that start with it), shown as name and address; picking one enters it as
// "Name <address>".
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private List<Rfc822Token> entries = new ArrayList<>();

    public BaseRecipientAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Rfc822Token getItem(int position) {
        // Items here are Rfc822Token values, whereas the chips library's adapter hands out
        // RecipientEntry objects for its rows.
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        Rfc822Token entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getAddress());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Rfc822Token> found = constraint == null ? new ArrayList<Rfc822Token>()
                        : queryContacts(constraint.toString());
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<Rfc822Token>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue.toString();
            }
        };
    }

    /**
     * Only email addresses from the default contacts provider are searched here, while the chips
     * library's adapter also queries each contact directory the device offers.
     */
    private List<Rfc822Token> queryContacts(String prefix) {
        List<Rfc822Token> found = new ArrayList<>();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                Uri.encode(prefix));
        String[] projection = {ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                found.add(new Rfc822Token(cursor.getString(0), cursor.getString(1), null));
            }
        } catch (SecurityException e) {
            // no READ_CONTACTS permission: no suggestions
        }
        return found;
    }
}
