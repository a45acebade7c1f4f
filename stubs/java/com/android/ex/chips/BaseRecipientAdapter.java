/*
 * Stand-in for com.android.ex.chips.BaseRecipientAdapter (AOSP frameworks/ex "chips"), which no
 * registry serves: suggests "Name <address>" entries from the device contacts' e-mail addresses
 * whose name or address contains the typed text.
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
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
    private List<String> entries = new ArrayList<>();

    public BaseRecipientAdapter(Context context) {
        this.context = context;
    }

    private List<String> query(CharSequence constraint) {
        List<String> result = new ArrayList<>();
        String like = "%" + constraint + "%";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR "
                            + ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?",
                    new String[]{like, like}, null);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String address = cursor.getString(1);
                result.add(name != null ? name + " <" + address + ">" : address);
            }
        } catch (RuntimeException e) {
            // Without contacts access there are no suggestions.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public String getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
        view.setText(entries.get(position));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> found = constraint != null && constraint.length() > 0
                        ? query(constraint) : new ArrayList<String>();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
