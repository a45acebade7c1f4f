package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.FlightError;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Step;

import java.util.List;

import unnamed.MessageDialogFragment;

/**
 * This activity lets the user pick a flight plan and a recipient from a mail
 * message's recipients list and start the flight.
 */
public class SelectFlightPlanActivity extends BaseActivity implements
        FlightPlanListFragment.OnFlightPlanSelectedListener,
        CrmSearchFragment.Callbacks,
        FlightPlanOverviewFragment.FlightPlanOverviewListener
{
    private static final String TAG = SelectFlightPlanActivity
            .class.getSimpleName();

    private CrmServiceReceiver crmReceiver;

    private FlightPlan flightPlan;

    private boolean composeMode;
    private boolean startEnabled;
    private LogEmailInfo logEmailInfo;

    private List<Person> recipients;
    private Person recipient;

    /**
     * Called after the flight plan has been validated or the user has clicked
     * through the validation errors screen.
     */
    private void startFlight()
    {
        // Display progress dialog
        MessageDialogFragment.newProgressDialog(null,
                getString(R.string.dialog_step_loading))
                .show(getSupportFragmentManager(), "fragmentTagLoadingStepDialog");


        // The first step comes from the overview fragment, which is found by the tag given in
        // showFlightPlanOverview; without that fragment nothing is started.
        Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
        if(overview == null || !(overview instanceof FlightPlanOverviewFragment))
            return;

        // Send request to CRM to start the flight plan and get the first step
        // result is returned to the broadcast receiver
        Step firstStep = ((FlightPlanOverviewFragment)overview).getStep(1);
        // With no first step no request is sent, and the activity finishes at once with
        // RESULT_CANCELED.
        if(firstStep != null)
        {
            // The reply arrives in onStepReceived, which accepts it only if the plan ID and whoId
            // still match the ones sent here.
            CrmServiceTask.requestStartFlight(this, flightPlan.getId(),
                    firstStep.getId(), logEmailInfo.getWhoId(),
                    logEmailInfo.getWhatId());
        }
        else
            finishWithStep(null);
    }

    /**
     * Called by the CRM receiver with the result step or null.  Sends the
     * logEmailInfo, the flight plan ID, and the first step (if available)
     * back to the parent activity as a result.
     *
     * @param firstStep the first step in the started flight plan or null
     */
    private void finishWithStep(Step firstStep)
    {
        // Return additional status, info, and result info
        Intent result = new Intent();
        // The log email info and plan ID are returned on both success and cancel.
        result.putExtra("resultAtsInfo", logEmailInfo);
        result.putExtra("resultFlightPlanId", flightPlan.getId());

        if(firstStep != null)
        {
            result.putExtra("resultFirstStep", firstStep);
            // Applies the first step's subject as the email subject if the
            // email subject is not already set
            if(logEmailInfo.getSubject() == null)
                logEmailInfo.setSubject(firstStep.getContentSubject());
        }

        Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
        // The start time is added only while the overview exists, so the caller may receive a
        // result without it.
        if(overview != null && overview instanceof FlightPlanOverviewFragment)
        {
            long startDateMillis =
                    ((FlightPlanOverviewFragment)overview)
                            .getStartDateMillis();
            result.putExtra("resultStartTime", startDateMillis);
        }

        // Set result and finish activity
        setResult((firstStep != null) ? Activity.RESULT_OK :
                Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * Opens the log email activity
     */
    private void openLogEmail()
    {
        Intent intent = new Intent(this, CrmLogEmailActivity.class);
        intent.putExtra("extraAction",
                1);
        intent.putExtra("extraLogEmailInfo", logEmailInfo);
        intent.putExtra("extraLockWhoId", true);
        intent.putExtra("extraEnableDoNotAdd", false);
        // Request code 2 is handled in onActivityResult, which replaces logEmailInfo with the
        // edited copy.
        startActivityForResult(intent, 2);
    }

    /**
     * Shows the overview of the selected flight plan.
     */
    private void showFlightPlanOverview()
    {
        // Change the navigation button to back
        setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
        setTitle(flightPlan.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is what every later findFragmentByTag lookup uses; without it those lookups
        // return null and their steps are skipped. The last argument is true only when there is
        // more than one recipient to choose from.
        transaction.addToBackStack(null)
                .setCustomAnimations(R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .replace(R.id.container,
                        FlightPlanOverviewFragment.newInstanceFromPlan(
                                flightPlan, logEmailInfo.getWhoId(),
                                logEmailInfo.getWhatId(), !composeMode, true,
                                recipients.size() > 1), "fragmentTagFlightPlanOverview")
                .commit();
        // Start is offered on the overview; the picker, step and outcome screens clear this flag,
        // and onPrepareOptionsMenu reads it.
        startEnabled = true;
        supportInvalidateOptionsMenu();
    }

    /**
     * Show the recipient picker so that another recipient can be selected.
     */
    private void showRecipientPicker()
    {
        setTitle(null);
        // Change the navigation button to back
        setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null)
                .setCustomAnimations(R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .replace(R.id.container,
                        CrmSearchFragment.newInstance(recipient.getRecordId(),
                                recipient.getName(),
                                CrmSearchFragment.buildSearchResults(recipients,
                                        true))).commit();
        startEnabled = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Validate the flight plan's availability given the current recipient
     */
    private void validateFlight()
    {
        // The reply arrives in onFlightValidated and is ignored unless the recipient and plan IDs
        // still match. The dialog tag is the one dismissed there.
        CrmServiceTask.requestPersonFlightPlan(this,
                recipient.getRecordId(), flightPlan.getId());
        MessageDialogFragment f =
                MessageDialogFragment.newProgressDialog(null,
                getString(R.string.dialog_message_validating));
        f.show(getSupportFragmentManager(), "fragmentTagValidatingDialog");
    }

    @Override
    public void onFlightPlanSelected(FlightPlan plan)
    {
        flightPlan = plan;

        // Update the activity title
        setTitle(flightPlan.getName());
        showFlightPlanOverview();
    }

    @Override
    public void onStepChosen(Step step)
    {
        if(step != null)
        {
            setTitle(getString(R.string.title_flight_plan_step,
                    step.getStepNumber(), step.getName()));

            // Add transactions for nice transition effect
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right)
                    .replace(R.id.container, StepDetailFragment.newInstance(step))
                    .addToBackStack(null).commit();
            startEnabled = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onOutcomeChosen(Outcome outcome)
    {
        if (outcome != null)
        {
            setTitle(R.string.title_flight_plan_outcome);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right,
                            R.anim.exit_to_left,
                            R.anim.enter_from_left,
                            R.anim.exit_to_right)
                    .replace(R.id.container, StepDetailFragment.newInstance(outcome))
                    .addToBackStack(null).commit();
            startEnabled = false;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onRecordTypeChosen(String recordType)
    {

    }

    @Override
    public void onRecordSelected(String recordType, String recordId,
                                 String recordName, String recordLabel)
    {
        // Check for a person not in CRM
        if (recordType.equals("notinsf"))
        {
            MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.dialog_person_not_in_crm),
                    getString(R.string.button_okay), null, null)
                    .show(getSupportFragmentManager(), null);
        }
        else
        {
            getSupportFragmentManager().popBackStack();
            // Only act on a selection with a record ID
            if (!recordId.isEmpty())
            {
                // Switch to the recipient with the selected record ID
                for (Person person : recipients)
                {
                    // If no recipient matches, the recipient and whoId both keep their old values,
                    // so they stay in step.
                    if (recordId.equals(person.getRecordId()))
                    {
                        recipient = person;
                        logEmailInfo.setWhoId(recordId);
                        break;
                    }
                }

                // Update the recipient image and name
                Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
                if(overview != null && overview instanceof FlightPlanOverviewFragment)
                {
                    ((FlightPlanOverviewFragment)overview).setPerson(recipient);
                }

                // Contacts can have a default whatId
                if(recipient.getRecordType().equals("contact"))
                {
                    // The reply is handled in onDefaultRecordReceived, and only while this whoId
                    // is still current.
                    CrmServiceTask.requestWhoRecords(this, recipient.getRecordId());
                }

                startEnabled = true;
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onRecipientClicked()
    {
        showRecipientPicker();
    }

    @Override
    public void onRecordClicked()
    {
        openLogEmail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1:
            {
               // Request code 1 comes from the validation errors screen. RESULT_OK means the user
               // went past the errors, so the flight starts anyway.
               if(resultCode == Activity.RESULT_OK)
                   startFlight();
               break;
            }
            case 2:
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    // The whole info object is replaced by the returned one, including whoId and
                    // whatId.
                    logEmailInfo = data.getParcelableExtra(
                            "resultLogEmailInfo");
                    String whatLabel =
                            data.getStringExtra("resultWhatLabel");

                    // Update flight overview with the new record info
                    if(recipient.getRecordType().equals("contact"))
                    {
                        Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
                        if(overview != null && overview instanceof FlightPlanOverviewFragment)
                        {
                            ((FlightPlanOverviewFragment)overview).setRecord(
                                    logEmailInfo.getWhatId(), logEmailInfo.getWhatName(),
                                    whatLabel);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Counted after the back press is handled. With no entries left the icon goes back to
        // close; one entry re-enables Start, and any deeper entry disables it.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();

        switch (entryCount)
        {
            case 0:
                // Set the navigation icon to close
                setNavigationIconRes(R.drawable.ic_close_20dp);
                startEnabled = false;
                break;
            case 1:
            {
                startEnabled = true;
                break;
            }

            default:
                startEnabled = false;
        }

        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        // Configures the current activity
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        applyTheme(1);

        // Parse extras starting with the compose mode
        Intent intent = getIntent();
        composeMode = intent.getBooleanExtra(
                "extraComposeMode", false);
        // Recipients are not saved in the instance state. They are read from the intent on every
        // creation.
        recipients = intent.getParcelableArrayListExtra(
                "extraMessagePersons");

        // Possibly restore state if resuming
        if(savedInstanceState != null)
        {
            // Restored values take precedence, and the recipient lookup and default record request
            // are not repeated.
            logEmailInfo = savedInstanceState.getParcelable("savedAtsInfo");
            flightPlan = savedInstanceState.getParcelable("savedFlightPlan");
            recipient = savedInstanceState.getParcelable("savedRecipient");
        }
        else
        {
            logEmailInfo = intent.getParcelableExtra(
                    "extraAtsInfo");

            // Initialize the recipient from the ATS info
            String whoId = logEmailInfo.getWhoId();
            // A recipient whose record ID equals the incoming whoId is preferred.
            if(whoId != null)
            {
                for(Person person : recipients)
                {
                    if(whoId.equals(person.getRecordId()))
                    {
                        recipient = person;
                        break;
                    }
                }
            }

            // Otherwise take the first recipient that has a CRM record
            if(recipient == null)
            {
                for(Person person : recipients)
                {
                    // In the fallback, whoId is set to the chosen recipient so the whoId checks in
                    // the receiver callbacks match.
                    if(person.getRecordId() != null)
                    {
                        recipient = person;
                        logEmailInfo.setWhoId(recipient.getRecordId());
                        break;
                    }
                }
            }

            // Contacts can have a default whatId
            if(recipient != null && recipient.getRecordType().equals("contact"))
            {
                CrmServiceTask.requestWhoRecords(this, recipient.getRecordId());
            }
        }

        // Add the flight plan list only if no fragment is shown yet
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the container. Adding the list again would
        // stack a second one.
        if(fragmentManager.findFragmentById(R.id.container) == null)
        {
            // Show the flight plan list with a compose mode filter applied
            fragmentManager.beginTransaction().add(R.id.container, FlightPlanListFragment
                    .newInstance(composeMode ? "email" : null)).commit();
        }

        else if (fragmentManager.getBackStackEntryCount() > 0)
        {
           // onCreate set the close icon above, so the back arrow is restored when entries remain
           // after recreation.
           setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.select_flight_plan, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Validate the selected flight plan
            case R.id.menu_start_flight:
            {
                validateFlight();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Start flight menu item available when flight plan is selected
        menu.findItem(R.id.menu_start_flight).setEnabled(startEnabled)
                .setVisible(startEnabled);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("savedAtsInfo", logEmailInfo);
        outState.putParcelable("savedFlightPlan", flightPlan);
        // The recipients list is not saved here because it comes from the intent.
        outState.putParcelable("savedRecipient", recipient);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A new receiver is made on every start and unregistered in onStop, so CRM replies reach
        // this activity only while it is started.
        crmReceiver = new CrmServiceReceiver(new CrmReceiverCallback());
        CrmHelper.registerReceiver(this, crmReceiver);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        CrmHelper.unregisterReceiver(this, crmReceiver);
    }

    private class CrmReceiverCallback extends CrmHelper.CrmEventAdapter
    {
        @Override
        public void onDefaultRecordReceived(int status, String whoId,
                                            String recordName, String recordType,
                                            String recordId, String recordLabel)
        {
            // Failed replies, and replies for a whoId that is no longer current, for example after
            // another recipient was picked, are ignored.
            if(status == Activity.RESULT_OK && whoId.equals(logEmailInfo.getWhoId()))
            {
                logEmailInfo.setWhatId(recordId);
                logEmailInfo.setWhatName(recordName);

                Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
                if(overview != null && overview instanceof FlightPlanOverviewFragment)
                {
                    ((FlightPlanOverviewFragment)overview).setRecord(
                            recordId, recordName, recordLabel);
                }
            }
        }

        @Override
        public void onFlightValidated(int status, String personId,
                                      int flightPlanId, FlightError error)
        {
            // Ensure this activity is active before processing errors
            if (isActivityActive() && personId.equals(recipient.getRecordId())
                    && flightPlanId == flightPlan.getId())
            {
                Fragment dlgLoading = getSupportFragmentManager()
                        .findFragmentByTag("fragmentTagValidatingDialog");
                if(dlgLoading instanceof MessageDialogFragment)
                    ((MessageDialogFragment)dlgLoading).dismiss();

                if (status != -1)
                    return;

                // Display flight errors and their effects
                if (error != null)
                {
                    Intent showFlightPlanErrors =
                            new Intent(SelectFlightPlanActivity.this,
                                    ValidateFlightActivity.class);
                    showFlightPlanErrors.putExtra(
                            "extraFlightError", error);
                    // Request code 1 is handled in onActivityResult, which starts the flight on
                    // RESULT_OK.
                    startActivityForResult(showFlightPlanErrors,
                            1);
                }
                // Otherwise, just start the flight
                else
                    startFlight();
            }
        }

        @Override
        public void onStepReceived(int status, int flightPlanId,
                                   String personId, String whatId, Step step)
        {
            // Ensure this broadcast is meant for the most recent request
            if ((flightPlan.getId() == flightPlanId &&
                    logEmailInfo.getWhoId().equals(personId)))
            {
               // On any other status the overview's first step is used instead. If that step
               // exists, the result is still RESULT_OK.
               if(status == -1)
                   finishWithStep(step);
                else
               {
                   // On error, finish with the overview's first step
                   Fragment overview = getSupportFragmentManager().findFragmentByTag("fragmentTagFlightPlanOverview");
                   if(overview != null && overview instanceof
                           FlightPlanOverviewFragment)
                   {
                       Step firstStep = ((FlightPlanOverviewFragment)overview)
                               .getStep(1);
                       finishWithStep(firstStep);
                   }
               }
            }
        }
    }
}
