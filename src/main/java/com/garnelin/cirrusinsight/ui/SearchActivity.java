/*
 * Hosts mail search in a single container view. onCreate restores the saved MessageLauncher or
 * creates a new one, then handleIntent reads the search query and the optional app_data bundle and
 * adds a MessageSearchFragment, but only when the container is empty. Fragment callbacks replace
 * the container with a thread or message view on the back stack, and send compose, log-email and
 * record actions to the launcher. The launcher is parcelled in onSaveInstanceState so it survives
 * recreation.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;

import java.util.ArrayList;

import unnamed.MessageLauncher;
import unnamed.NewContactDialog;

/**
 * This is the activity that hosts the search fragment for mail search
 */
public class SearchActivity extends BaseActivity implements
        MessageListFragment.MessageSelectionListener,
        MessageListFragment.ThreadSelectionListener,
        MessageViewFragment.MessageViewListener,
        NewContactDialog.ContactTypeListener
{
    /**
     * Class.toString() gives "class " followed by the full class name, so log tags carry that
     * prefix.
     */
    private static final String TAG = SearchActivity.class.toString();

    /**
     * Set from each search intent (reset to 0 first) and reused later by onThreadSelected to build
     * the ThreadFragment.
     */
    private int folderType;

    /**
     * Launches compose, log email and record actions for the opened message.
     */
    private MessageLauncher messageInfo;

    /**
     * Handles starting the search fragment
     * @param intent starting intent with the search query extra
     */
    private void handleIntent(Intent intent)
    {
        // Intents whose action is not ACTION_SEARCH leave the container untouched.
        if(intent.getAction().equals(Intent.ACTION_SEARCH))
        {
            folderType = 0;
            String queryValue = intent.getStringExtra("query");

            // Pre-defined Query values for launching the search activity
            long accountId = -1;
            // These defaults apply when app_data is absent; each getLong/getInt below falls back
            // to the same value, so a bundle missing a key behaves like no bundle for that key.
            int searchTerm = 15;

            // Set the query values if there is extra launch info
            Bundle extraInfo = intent.getBundleExtra("app_data");
            if(extraInfo != null)
            {
                accountId = extraInfo.getLong("account_id",
                        -1);
                folderType = extraInfo.getInt("folder_type",
                                            0);
                searchTerm = extraInfo.getInt("search_term",
                                              15);
                Log.i(TAG, "handleIntent: searchTerm = " + searchTerm
                        + " queryValue = " + queryValue);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // After recreation the fragment manager has already restored the previous fragment, so
            // this check prevents a second search fragment. A later search intent arriving while a
            // fragment is shown does not replace it.
            if(fragmentManager.findFragmentById(R.id.container) == null)
            {
                // Only create a new fragment if one does not currently exist
                MessageSearchFragment searchFragment =
                        MessageSearchFragment.newInstance(accountId, folderType,
                                                  searchTerm, queryValue);
                fragmentManager.beginTransaction()
                        .add(R.id.container, searchFragment).commit();
            }
        }
    }



    @Override
    public void replyToMessage(long accountId, int type, String uid)
    {
        // Reply, reply-all and forward map to the launcher's type two, three and four compose
        // starts respectively.
        messageInfo.startComposeTypeTwo(this, accountId, type, uid);
    }

    @Override
    public void replyAllToMessage(long accountId, int type, String uid)
    {
        messageInfo.startComposeTypeThree(this, accountId, type, uid);
    }

    @Override
    public void forwardMessage(long accountId, int type, String uid)
    {
        messageInfo.startComposeTypeFour(this, accountId, type, uid);
    }

    @Override
    public void logEmail(LogEmailInfo atsInfo,
                                    ArrayList<Person> recipients,
                                    long[] attachmentIds)
    {
        messageInfo.startLogEmail(this, atsInfo, recipients, attachmentIds);
    }



    /**
     * The search list's refresh needs no reaction here.
     */
    @Override
    public void onListRefreshed()
    {

    }

    @Override
    public void onThreadSelected(long accountId, String type, String uid)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();

        // Add transactions for nice transition effect
        t.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        // Show the selected thread
        t.replace(R.id.container, ThreadFragment.newInstance(
                accountId, folderType, type, uid));
        // The back stack entry lets Back return to the search list, playing the pop animations
        // given above.
        t.addToBackStack(null);
        t.commit();
    }


    @Override
    public void onMessageOpened(long accountId, int type, String uid)
    {
        // The launcher keeps the opened message's location. It is stored in the launcher before
        // the view is shown, and because the launcher is parcelled on save, the location survives
        // recreation.
        messageInfo.setMessageLocation(accountId, type, uid);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();

        // Add transactions for nice transition effect
        t.setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);

        // Show the selected message
        t.replace(R.id.container,
                MessageViewFragment.newInstance(uid, accountId, type));
        t.addToBackStack(null);
        t.commit();
    }

    @Override
    public void composeMessage(long accountId)
    {
        messageInfo.startCompose(this, accountId);
    }

    @Override
    public void onTypeChosen(String type, String name, String email)
    {
        Intent intent = new Intent(this, CrmRecordActivity.class);
        // Mode 1 plus the chosen type, name and email prefill the new CRM record screen.
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", type);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        startActivity(intent);
    }

    @Override
    public void selectContact(long accountId, String name, String email,
                                      Person person, String messageBody)
    {
        messageInfo.openRecordForEmail(this, name, email, person, messageBody);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        // On recreation the launcher comes back from the saved bundle with its stored message
        // location. Otherwise a fresh one is created.
        if(savedInstanceState != null)
            messageInfo = savedInstanceState.getParcelable("savedMessageInfo");
        else
            messageInfo = new MessageLauncher();
        // Runs after setContentView so R.id.container exists. On recreation the empty-container
        // check in handleIntent skips re-adding the fragment.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i(TAG, "onNewIntent");
        // setIntent makes later getIntent calls return this newest search intent, not the one that
        // first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("savedMessageInfo", messageInfo);
    }
}
