/*
 * Saves IMAP credentials under a fresh id, checks that the stored preference entry starts with
 * imap: and shows no password or host, then reads every field back. A second test checks that
 * removed credentials load as null.
 */
package com.garnelin.cirrusinsight.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IMAP credentials are stored encrypted and read back (CredentialsManager loads libcm first). */
@RunWith(RobolectricTestRunner.class)
public class CredentialsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Eleven key and value pairs. Port and flag values are strings too.
     */
    private static final String[][] IMAP = {
        {"imapIncomingHost", "imap.example.com"}, {"imapIncomingUsername", "ann"},
        {"imapIncomingPassword", "s3cret-in"}, {"imapIncomingPort", "993"},
        {"imapIncomingUseSsl", "true"}, {"imapOutgoingHost", "smtp.example.com"},
        {"imapOutgoingUsername", "ann"}, {"imapOutgoingPassword", "s3cret-out"},
        {"imapOutgoingPort", "465"}, {"imapOutgoingUseSsl", "false"}, {"imapOutgoingEnableAuth", "true"}};

    @Test
    public void imapCredentialsAreSavedEncryptedAndReadBack() {
        ImapCredentials credentials = new ImapCredentials();
        for (String[] value : IMAP) {
            credentials.setValue(value[0], value[1]);
        }
        // A fresh id keeps each test's entry apart in the shared preferences file.
        String uuid = CredentialsManager.generateUuid();
        CredentialsManager.saveCredentials(context, uuid, credentials);

        String stored = context.getSharedPreferences("com.garnelin.accountsprefs5", Context.MODE_PRIVATE).getString(uuid, null);
        assertTrue(stored.startsWith("imap:"));
        // s3cret covers both passwords and example.com covers both hosts.
        assertFalse(stored.contains("s3cret") || stored.contains("example.com"));

        Credentials read = CredentialsManager.loadCredentials(context, uuid);
        assertTrue(read instanceof ImapCredentials);
        for (String[] value : IMAP) {
            // The key is the assertion message, so a failure names the field.
            assertEquals(value[0], value[1], read.getValue(value[0]));
        }
    }

    @Test
    public void removedCredentialsAreGone() {
        String uuid = CredentialsManager.generateUuid();
        CredentialsManager.saveCredentials(context, uuid, new ImapCredentials());
        CredentialsManager.removeCredentials(context, uuid);
        assertNull(CredentialsManager.loadCredentials(context, uuid));
    }
}
