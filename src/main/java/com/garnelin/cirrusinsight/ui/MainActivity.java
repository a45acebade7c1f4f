package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;

/**
 * The launcher: routes to sign-in for a user who is not signed in or has no mail account, to the
 * welcome setup while the plan asks for it, and then to the mailbox.
 */
public class MainActivity extends BaseActivity {

    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_WELCOME = 2;

    private void openMailbox() {
        startActivity(new Intent(this, MailActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A router with no screen of its own; the screens it opens run the plan check.
        setPermissionCheckEnabled(false);

        // After recreation the started sign-in screen is still waiting to return its result.
        if (savedInstanceState != null) {
            return;
        }

        if (!CrmHelper.isSignedIn(this) || !DatabaseManager.getInstance(this).hasEmailAccounts()) {
            SignInActivity.start(this, REQUEST_SIGN_IN);
        } else if (WelcomeFragment.isSetupRequired(this,
                CrmDatabaseManager.getInstance(this).getPreferences())) {
            SignInActivity.startWelcome(this, REQUEST_WELCOME);
        } else {
            openMailbox();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            openMailbox();
        } else {
            finish();
        }
    }
}
