package com.garnelin.cirrusinsight.crm.database;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row in a list mixing header and regular rows. getViewType tells a recycled view's kind, so
 * getView only receives a convertView of its own type.
 */
public interface ListItem {

    /**
     * An enumeration of different views in a list.
     */
    enum Type {
        HEADER_ITEM,
        LIST_ITEM;
    }

    Type getViewType();

    View getView(LayoutInflater inflater, View convertView, ViewGroup parent);
}
