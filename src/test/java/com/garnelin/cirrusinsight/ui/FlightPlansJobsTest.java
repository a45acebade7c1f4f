/*
 * Opens the app's flight-plan screens while signed in through CrmStandIn and checks what the app
 * shows and asks for when the CRM plan grants nothing. signIn registers a local broadcast receiver
 * that records every CRM_SERVICE_COMPLETED result as type:status in crm. start() checks the
 * manifest, builds the activity and calls CrmStandIn.run, so the requests made while starting have
 * finished before any assertion reads that list. Other tests call fragment callbacks directly on
 * fragments found by the recursive fragment() lookup. They then put the activity through pause,
 * stop, start and resume to check that paging, error lists and settings survive it.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.FlightError;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.mail.MailJobs;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import unnamed.AppPreferences;

/**
 * Flight plans under the stand-in CRM server's plan, which grants nothing (flight_plans and
 * salesforce "up"): the app's own gate is the result. No flightplans request reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailJobs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FlightPlansJobsTest {
    /**
     * Set by CrmStandIn.signIn before every test and used as the context for broadcasts, the
     * package manager and preferences.
     */
    private Application app;
    /** What the CRM service answered the screens, as "serviceType:status" (2: the plan refuses). */
    private final List<String> crm = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        app = CrmStandIn.signIn();
        // The receiver is registered on the app's LocalBroadcastManager, so only in-process
        // broadcasts with this action are recorded. A missing extra is recorded as 0, the default
        // given to getIntExtra.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                crm.add(i.getIntExtra("extraServiceType", 0) + ":" + i.getIntExtra("extraStatus", 0));
            }
        }, new IntentFilter("com.garnelin.cirrusinsight.action.CRM_SERVICE_COMPLETED"));
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> type, Intent intent)
            throws Exception {
        // getActivityInfo throws NameNotFoundException for an activity missing from the manifest,
        // so an undeclared screen fails here before it is built.
        app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0); // declared in the manifest
        // setClass aims the caller's intent at the screen type, so callers can pass bare intents.
        // setup() then takes the activity through create, start and resume.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        // Completes the CRM requests the screen made while starting, so crm holds their results
        // when start returns.
        CrmStandIn.run();
        return screen;
    }

    /** The drawer has no Flight plans entry and the settings no flight-plan settings. */
    @Test
    public void drawerAndSettingsOfferNoFlightPlans() throws Exception {
        Activity settings = start(SettingsActivity.class, new Intent()).get();
        // The drawer is laid out 2000 high so that every entry is bound to a child view. In a
        // shorter frame, entries below the bottom would have no view and could be missed.
        RecyclerView drawer = settings.findViewById(R.id.left_drawer).findViewById(R.id.recyclerView);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 2000);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView name = drawer.getChildAt(i).findViewById(R.id.item_name);
            // Rows without an item_name view add null, which keeps them in the failure message
            // without affecting contains.
            entries.add(name == null ? null : name.getText().toString());
        }
        // Checking that known entries are present first shows the drawer was laid out and filled,
        // so the absence check below cannot pass on an empty list.
        assertTrue(entries.toString(), entries.contains("My tasks") && entries.contains("Email tracking"));
        assertFalse(entries.toString(), entries.contains("Flight plans"));
        assertEquals(View.GONE, settings.findViewById(R.id.flightPlansSettings).getVisibility());
    }

    /** Flight plans (action items, errors, analytics): every request is refused, nothing is listed. */
    @Test
    public void flightPlansScreenListsNoActionItemsNorAnalytics() throws Exception {
        Activity activity = start(FlightPlansActivity.class, new Intent()).get();
        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No action items", empty.getText().toString());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        CrmStandIn.run(); // the page asks once it is shown
        // run is called a second time so that requests made while the first run was handled also
        // complete before crm is read.
        CrmStandIn.run();
        // Results are listed in the order they completed. Every status after the first is 2, the
        // plan's refusal, and 43 and 52 each appear twice.
        assertEquals("[15:-1, 43:2, 59:2, 43:2, 52:2, 52:2]", crm.toString());
        assertTrue(CrmStandIn.services().toString(), CrmStandIn.services().stream().noneMatch(s -> s.contains("flightplans")));
    }

    /** Opens the flight plan choice for a mail to this one person. */
    private Activity selectFlightPlan(Person person, boolean composeMode) throws Exception {
        // An ArrayList is passed so that putExtra takes its Serializable overload. The
        // LogEmailInfo built with no fields only fills extraAtsInfo.
        ArrayList<Person> people = new ArrayList<>();
        people.add(person);
        return start(SelectFlightPlanActivity.class, new Intent().putExtra("extraMessagePersons", people)
                .putExtra("extraComposeMode", composeMode).putExtra("extraAtsInfo", new LogEmailInfo.Builder().create())).get();
    }

    /** Starting a flight for a person of a mail: the flight plans are refused, none can be picked. */
    @Test
    public void startingAFlightFromAMailFindsNoFlightPlan() throws Exception {
        Person person = new Person();
        person.setName("Maya Chen");
        // A person with a record id, unlike the one in the next test, adds the 29 entry before 54
        // in the expected results.
        person.setRecordId("003000000000003AAA");
        person.setRecordType("contact");
        Activity activity = selectFlightPlan(person, false);
        assertEquals("No flight plans", ((TextView) activity.findViewById(R.id.empty)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // With no plan to pick, the start-flight menu item stays hidden.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_start_flight).isVisible());
        assertEquals("[29:-1, 54:2]", crm.toString());
    }

    /** Starting a flight for a mail whose people have no CRM record: the screen still opens. */
    @Test
    public void startingAFlightForPeopleWithoutARecordOpensTheScreen() throws Exception {
        Person person = new Person();
        person.setName("Sam Ortiz");
        person.setEmail("sam.ortiz@example.com");
        Activity activity = selectFlightPlan(person, true);
        assertEquals("No flight plans can be used with these emails",
                ((TextView) activity.findViewById(R.id.empty)).getText().toString());
        assertEquals("[54:2]", crm.toString());
    }

    /**
     * The screens a step, an outcome, the filters or a validation open: each is declared, starts
     * with its callers' extras, and what it asks for is refused.
     */
    @Test
    public void everyFlightPlanScreenStartsAndIsRefused() throws Exception {
        // Built from JSON with flight, plan, step and person ids. It is passed as extraActionItem
        // to the two screens below that take an item.
        ActionItem call = new ActionItem("{\"actionType\":\"call\",\"flightId\":101,\"flightPlanId\":1,"
                + "\"stepId\":12,\"personId\":\"003000000000003AAA\",\"person\":{\"name\":\"Maya Chen\"}}");
        // Rows of three: screen class, starting intent, and the crm results expected from starting
        // it. An empty list, as for ValidateFlightActivity, means no result was broadcast.
        Object[] screens = {
            ActionItemsFiltersActivity.class, new Intent(), "[46:2]",
            FlightPlansToDoActivity.class, new Intent().putExtra("extraActionItem", call), "[49:2]",
            FlightPlansCallActivity.class, new Intent().putExtra("extraActionItem", call), "[13:2, 49:2]",
            FlightPlansOutcomeActivity.class, new Intent(), "[48:2]",
            FlightPlansOutcomeDetailsActivity.class, new Intent().putExtra("extraOutcomeId", 1)
                    .putExtra("extraOutcomeName", "Won").putExtra("extraNumberOfDays", 30), "[68:2, 52:2]",
            FlightPlansOverviewActivity.class, new Intent().putExtra("extraFlightPlanId", 1)
                    .putExtra("extraFlightPlanName", "New customer onboarding"), "[50:2]",
            ValidateFlightActivity.class, new Intent().putExtra("extraFlightError", new FlightError()), "[]",
        };
        // Each pass reads the triple at i, i + 1 and i + 2, so the array length must stay a
        // multiple of three or the last pass throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < screens.length; i += 3) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screens[i];
            // Cleared for each screen, so each expectation holds only that screen's results.
            crm.clear();
            ActivityController<? extends Activity> screen = start(type, (Intent) screens[i + 1]);
            assertFalse(type.getSimpleName(), screen.get().isFinishing());
            assertEquals(type.getSimpleName(), screens[i + 2], crm.toString());
            // Each screen is torn down before the next one starts, so no two screens run at the
            // same time.
            screen.pause().stop().destroy();
        }
        assertTrue(CrmStandIn.services().toString(), CrmStandIn.services().stream().noneMatch(s -> s.contains("flightplans")));
    }

    /** The first fragment of this type on the screen, nested ones included. */
    private static <T> T fragment(FragmentManager fm, Class<T> type) {
        // Searches depth-first: each fragment is checked, then its children, before its next
        // sibling. Only fragments that getFragments returns are searched, and null comes back when
        // nothing matches.
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T> T fragment(ActivityController<? extends Activity> screen, Class<T> type) {
        // The cast requires an AppCompatActivity. Any other screen type throws ClassCastException.
        return fragment(((AppCompatActivity) screen.get()).getSupportFragmentManager(), type);
    }

    /** Call items of count flights, numbered from first. */
    private static List<ActionItem> callItems(int first, int count) {
        List<ActionItem> items = new ArrayList<>();
        // Ids run from first to first + count - 1. For example, callItems(21, 20) gives flights 21
        // to 40, each holding only action type, step type and flight id.
        for (int id = first; id < first + count; id++) {
            items.add(new ActionItem("{\"actionType\":\"call\",\"stepType\":\"call\",\"flightId\":" + id + "}"));
        }
        return items;
    }

    /** Two pages of action items shown, an item started and its screen left: rows and page stay. */
    @Test
    public void actionItemsKeepTheirPageAfterAnItemAction() throws Exception {
        ActivityController<? extends Activity> screen = start(FlightPlansActivity.class, new Intent());
        ActionItemsFragment items = fragment(screen, ActionItemsFragment.class);
        // A total of 45 against the 20 rows now loaded leaves more pages to fetch, so the scroll
        // to the end below asks for page 2.
        items.onActionItemsCountReceived(Activity.RESULT_OK, 45);
        items.onActionItemsReceived(Activity.RESULT_OK, callItems(1, 20));
        // EXACTLY specs fix the viewport at 480 by 800, giving scrollBy a bounded area to move
        // through.
        items.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.recyclerView.layout(0, 0, 480, 800);
        items.recyclerView.scrollBy(0, 100000); // to the end of page 1: page 2 is asked for
        assertEquals(2, items.pageNumber);
        // Page 2 brings flights 21 to 40, making the 40 rows checked after the restart.
        items.onActionItemsReceived(Activity.RESULT_OK, callItems(21, 20));
        // Starts the action of flight 3, an item from page 1, as a tap on its row would.
        items.onEventAction(callItems(3, 1).get(0));
        // A full stop and start, as when coming back from the item's screen. CrmStandIn.run then
        // completes any request the restart made.
        screen.pause().stop().start().resume();
        CrmStandIn.run();
        assertEquals(40, items.adapter.getListSize());
        assertEquals(2, items.pageNumber); // the next scroll asks for page 3
    }

    /** The errors page reloaded on a later start finds no error flights: the old ones go. */
    @Test
    public void flightErrorsReloadedEmptyShowNoOldFlight() throws Exception {
        ActivityController<? extends Activity> screen = start(FlightPlansActivity.class, new Intent());
        ((FlightPlansActivity) screen.get()).onErrorPanelTapped();
        CrmStandIn.run();
        FlightPlanErrorsFragment errors = fragment(screen, FlightPlanErrorsFragment.class);
        // One error flight is delivered first, so the reload has an old row to remove.
        errors.onFlightsReceived(Activity.RESULT_OK, null,
                Collections.singletonList(new Flight("{\"flightId\":101,\"status\":\"error\"}")));
        screen.pause().stop().start().resume();
        CrmStandIn.run();
        // After the restart the reload answers with an empty list, which must clear the adapter
        // and show the empty text instead of flight 101.
        errors.onFlightsReceived(Activity.RESULT_OK, null, new ArrayList<>());
        RecyclerView list = errors.getView().findViewById(R.id.flightPlanErrorsRecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, errors.getView().findViewById(R.id.noFlightPlansText).getVisibility());
    }

    /** Flight plan settings: switching skip confirmation off leaves pause confirmation on. */
    @Test
    public void skipConfirmationSwitchesApartFromPause() throws Exception {
        ActivityController<? extends Activity> screen = start(SettingsActivity.class, new Intent());
        ((SettingsActivity) screen.get()).openSettingsPage(4);
        shadowOf(Looper.getMainLooper()).idle();
        View page = fragment(screen, FlightPlansSettingsFragment.class).getView();
        // Both settings rows use the same inner id, so each checkbox is looked up inside its own
        // row.
        CompoundButton pause = page.findViewById(R.id.confirmPauseSetting).findViewById(R.id.sectionCheckBoxField);
        CompoundButton skip = page.findViewById(R.id.confirmSkipSetting).findViewById(R.id.sectionCheckBoxField);
        assertTrue(pause.isChecked() && skip.isChecked());
        skip.performClick();
        // The boxes are read again after a pause and resume, so the checked state is the one shown
        // once the page is back.
        screen.pause().resume();
        assertTrue(pause.isChecked());
        assertFalse(skip.isChecked());
        AppPreferences prefs = AppPreferences.getInstance(app);
        // The pause box maps to isAskBeforeSkippingFlight and the skip box to
        // isSkipFlightPromptEnabled, as these two asserts expect.
        assertTrue(prefs.isAskBeforeSkippingFlight());
        assertFalse(prefs.isSkipFlightPromptEnabled());
    }

    /** The flight plan filter: a tap on the search type keeps the flight plans picked. */
    @Test
    public void searchTypeTapKeepsPickedFlightPlans() throws Exception {
        ActivityController<? extends Activity> screen = start(ActionItemsFiltersActivity.class, new Intent());
        // A flight-plan group holding one selected plan is handed to the screen as if it had been
        // picked from the filter list.
        ActionItemsFilter plan = new ActionItemsFilter();
        plan.setId("1");
        plan.setLabel("New customer onboarding");
        plan.setSelected(true);
        ActionItemsFilter plans = new ActionItemsFilter();
        plans.setId("flightplan");
        plans.setLabel("Flight plans");
        plans.setNodes(new ArrayList<>(Collections.singletonList(plan)));
        ((ActionItemsFiltersActivity) screen.get()).onFilterSelected(plans);
        shadowOf(Looper.getMainLooper()).idle();
        // The search-type dropdown lives in the search menu item's action view, so the options
        // menu must exist before this lookup.
        View searchType = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.menu_search)
                .getActionView().findViewById(R.id.crmRecordDropdown);
        searchType.performClick();
        // The same plan object that was passed in is checked, so the tap must leave its selection
        // untouched.
        assertTrue(plan.isSelected());
    }
}
