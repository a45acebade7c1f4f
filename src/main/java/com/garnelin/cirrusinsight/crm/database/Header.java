/*
 * Supplies a section-title row for a list built on ListItem, and reports HEADER_ITEM so the
 * adapter can keep these rows apart from ordinary items.
 */
package com.garnelin.cirrusinsight.crm.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

public class Header implements ListItem {

    private String name;

    public Header(String name) {
        this.name = name;
    }

    @Override
    public Type getViewType() {
        return Type.HEADER_ITEM;
    }

    private static class ViewHolder {
        TextView header;
    }

    /**
     * On first use it inflates the row and caches its TextView in a ViewHolder stored as the
     * view's tag; a recycled convertView must have been created here, because its tag is cast to
     * ViewHolder.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_header_item, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.header.setText(name);

        return convertView;
    }
}
