package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;

/**
 * The action item filters: the top level lists the filter groups and saves the selections; a
 * tapped group opens its filters, to be picked, one level down (back returns to the top).
 */
public class ActionItemsFiltersActivity extends BaseActivity
        implements FlightPlansActionFiltersFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FlightPlansActionFiltersFragment.newTopLevelInstance())
                    .commit();
        }
    }

    @Override
    public void onFilterSelected(ActionItemsFilter filter) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FlightPlansActionFiltersFragment.newInstance(
                        filter.getId(), filter.getLabel(), filter.getNodes()))
                .addToBackStack(null)
                .commit();
    }
}
