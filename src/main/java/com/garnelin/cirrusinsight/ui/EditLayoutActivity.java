/*
 * Hosts an EditLayoutFragment for the layout config id and custom-layout flag from the launching
 * intent, which default to -1 and false when absent. A successful update finishes with RESULT_OK.
 * A failure shows an error and keeps the screen open for another try.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;

public class EditLayoutActivity  extends BaseActivity implements EditLayoutFragment.LayoutUpdateListener {
    @Override
    public void onLayoutUpdateResult(boolean success) {
        if (success) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorMessage(getString(R.string.dialog_update_layout_error));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        // The fragment is added only on first creation; after recreation the restored fragment
        // stays.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            long layoutConfigId = intent.getLongExtra("extraConfigLayoutId", -1L);
            boolean isCustomLayout = intent.getBooleanExtra("extraIsCustomLayout", false);
            getSupportFragmentManager().beginTransaction().add(R.id.container, EditLayoutFragment.newInstance(layoutConfigId, isCustomLayout)).commit();
        }
    }
}
