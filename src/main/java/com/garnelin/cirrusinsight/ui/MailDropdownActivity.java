package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

/**
 * Lists the folders of the account given by extraAccountId and extraAccountEmail (without them the
 * universal folders) and returns the chosen folder's type as resultFolderType.
 */
public class MailDropdownActivity extends BaseActivity
        implements MailDropdownFragment.MailDropdownFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            MailDropdownFragment fragment = intent.hasExtra("extraAccountId")
                    ? MailDropdownFragment.newInstanceForAccount(
                            intent.getLongExtra("extraAccountId", -1),
                            intent.getStringExtra("extraAccountEmail"))
                    : MailDropdownFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public void onFolderSelected(long accountId, EmailFolder emailFolder) {
        Intent data = new Intent();
        data.putExtra("resultFolderType", emailFolder.getType());
        setResult(RESULT_OK, data);
        finish();
    }
}
