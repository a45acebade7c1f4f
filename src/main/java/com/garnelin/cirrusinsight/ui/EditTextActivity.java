/*
 * Hosts an EditTextFragment preloaded with the launching intent's extraText, which is null when
 * absent. Saving finishes with RESULT_OK and returns the text under resultText.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;

public class EditTextActivity extends BaseActivity implements EditTextFragment.OnSaveTextListener {
    @Override
    public void onSave(String text) {
        final Intent result = new Intent();
        result.putExtra("resultText", text);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        applyTheme(1);
        setTitle(R.string.title_edit_signature);
        // Skipped on recreation because the fragment manager has already restored the editing
        // fragment.
        if (savedInstanceState == null) {
            final Intent caller = getIntent();
            String textToEdit = caller.getStringExtra("extraText");
            getSupportFragmentManager().beginTransaction().add(R.id.container, EditTextFragment.newInstance(textToEdit)).commit();
        }
    }
}
