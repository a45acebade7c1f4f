package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;

import unnamed.OptionGroup;

/**
 * Lets the user choose one option in each of several groups ("extraOptionsArray", with the
 * choices "extraSelectionArray" preselected). Save returns the choices as "resultSelectionArray",
 * one index within each group.
 */
public class MultipleOptionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        applyTheme(1);

        Intent intent = getIntent();
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            Parcelable[] list = intent.getParcelableArrayExtra("extraOptionsArray");
            OptionGroup[] groups = new OptionGroup[list.length];
            System.arraycopy(list, 0, groups, 0, list.length);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ItemSelectionFragment.newInstance(groups,
                            intent.getIntArrayExtra("extraSelectionArray")))
                    .commit();
        }
        setTitle(intent.getStringExtra("extraTitle"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            Intent data = new Intent();
            data.putExtra("resultSelectionArray",
                    ((ItemSelectionFragment) fragment).getSelections());
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
