/*
 * Tests the option-list screens reached from the settings and from the CRM sign-in.
 * MultipleOptionsActivity and SimpleOptionsActivity return the chosen indexes in their result
 * intent, SmartLinkSettingsFragment rebuilds its static label arrays after a recreation,
 * SignInOptionsActivity deletes a swiped partner host, and OAuthActivity shows Next only while its
 * account list is on screen. Lists are read by row position after list() forces a layout; each
 * group adds a header row, so row and option indexes differ. Tests that open the settings or OAuth
 * screens install FakeAndroidKeyStore first.
 */
package com.garnelin.cirrusinsight.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Platform;
import com.garnelin.cirrusinsight.crm.PartnerPortalStore;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.FakeAndroidKeyStore;
import unnamed.OptionGroup;

/** The option screens of the settings and of the CRM sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

    /**
     * Measure and a 480 by 2000 layout are forced because nothing lays the list out under
     * Robolectric; without them getChildAt returns null and every click would fail.
     */
    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Smart link rules: one choice in each group goes back to the settings page. */
    @Test
    public void eachGroupKeepsOneChoiceAndSaveReturnsThem() throws Exception {
        // Installed before the settings screen is built, which needs the Android key store.
        FakeAndroidKeyStore.install();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The last argument {1, 2} sets the current choices, Oldest and Account; showOptions
        // starts MultipleOptionsActivity by intent, which the test takes from the shadow.
        settings.showOptions("Smart link", new OptionGroup[] {
                new OptionGroup("Order", new String[] {"Newest", "Oldest"}),
                new OptionGroup("Object", new String[] {"Lead", "Contact", "Account"}),
        }, new int[] {1, 2});
        Intent intent = shadowOf(settings).getNextStartedActivity();
        MultipleOptionsActivity activity = Robolectric.buildActivity(MultipleOptionsActivity.class, intent)
                .setup().get();

        // rows: header, Newest, Oldest, header, Lead, Contact, Account
        list(activity).getChildAt(1).performClick();
        // Row 1 is Newest, option 0 of Order, and row 5 is Contact, option 1 of Object; they
        // replace the starting choices 1 and 2, hence the result {0, 1}.
        list(activity).getChildAt(5).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        // Saving finishes with RESULT_OK and one selected index per group in resultSelectionArray.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new int[] {0, 1},
                shadowOf(activity).getResultIntent().getIntArrayExtra("resultSelectionArray"));
    }

    /** The settings come back after the process was gone: the smart link labels load again. */
    @Test
    public void smartLinkLabelsLoadAgainAfterTheProcessIsGone() throws Exception {
        FakeAndroidKeyStore.install();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Empty preferences are enough to put on screen the fragment that is later found under
        // OAuthFragment.TAG.
        screen.get().openEmailSync(Preferences.fromJson("{}"));
        shadowOf(Looper.getMainLooper()).idle();
        // Static fields survive a recreation in the same process, so the three arrays are cleared
        // by hand to stand for a process that was killed.
        SmartLinkSettingsFragment.orderOptions = null; // a new process starts without them
        SmartLinkSettingsFragment.objectTypeOptions = null;
        SmartLinkSettingsFragment.personTypeOptions = null;
        // recreate destroys the activity and builds a new one from its saved state, which brings
        // the fragment back without its arrays.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // onConfigReceived must rebuild the arrays: a null array would throw at the index reads
        // below, and Case must land at index 2 of the object types.
        ConfigItem config = new ConfigItem();
        config.setObject("case");
        config.setLabel("Case");
        ((SmartLinkSettingsFragment) screen.get().getSupportFragmentManager().findFragmentByTag(OAuthFragment.TAG))
                .onConfigReceived(-1, config);
        assertEquals("Case", SmartLinkSettingsFragment.objectTypeOptions[2]);
        assertEquals(2, SmartLinkSettingsFragment.orderOptions.length);
    }

    /** A choice made before the screen is turned is the one that save returns. */
    @Test
    public void aChoiceSurvivesRecreationAndSaveReturnsIt() throws Exception {
        // The current choice is 2, Always; counting the header row, row 2 of the list is Ask,
        // option index 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleOptionsActivity.class)
                .putExtra("extraCloseOption", 2)
                .putExtra("extraStringArray", new String[] {"Never", "Ask", "Always"});
        ActivityController<SimpleOptionsActivity> screen =
                Robolectric.buildActivity(SimpleOptionsActivity.class, intent).setup();

        // rows: header, Never, Ask, Always
        list(screen.get()).getChildAt(2).performClick();
        // The click happens before the recreation and save after it, so the saved index 1 shows
        // the new instance kept the click rather than the starting value 2.
        screen.recreate();
        // Read again from the controller, since recreate replaced the instance built before.
        SimpleOptionsActivity activity = screen.get();
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("resultSelectionIndex", -1));
    }

    /** A partner sign-in host swiped away and confirmed is gone with its address. */
    @Test
    public void aSwipedPartnerHostIsDeletedWhenConfirmed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Partner A is stored first so that its removal from the shared preferences can be checked
        // at the end.
        PartnerPortalStore.getInstance(context).putUrl("Partner A", "https://a.example");
        Intent intent = new Intent(context, SignInOptionsActivity.class).putExtra("extraOptionsArray",
                new OptionGroup[] {new OptionGroup(null, new String[] {"Production", "Sandbox"}),
                        new OptionGroup(null, new String[] {"Partner A", "Partner B"})});
        SignInOptionsActivity activity = Robolectric.buildActivity(SignInOptionsActivity.class, intent)
                .setup().get();
        RecyclerView list = list(activity);
        // The swipe callback has no public getter, so it is read by reflection from
        // ItemTouchHelper's mCallback field; this relies on the helper being the list's first item
        // decoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));

        // rows: header, Production, Sandbox, header, Partner A, Partner B; the first group stays
        swipe.onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        // No confirmation dialog follows the swipe on Sandbox, position 2 in the first group.
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Position 4 is Partner A; its swipe shows a dialog whose positive button confirms the
        // deletion.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(4), ItemTouchHelper.LEFT);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Six rows less Partner A leave 5, and Partner B is now the label at index 2.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Partner B", activity.getSignInFragment().getItemLabel(2));
        // The host was kept in the preferences file com.garnelin.cirrusinsight.crm.partnerportal
        // under its name; a null value shows its address was removed too.
        assertEquals(null, context.getSharedPreferences("com.garnelin.cirrusinsight.crm.partnerportal",
                Context.MODE_PRIVATE).getString("Partner A", null));
    }

    /** The account picker of calendar sync: Next belongs to the list, not to the Exchange sign-in. */
    @Test
    public void nextLeavesWithTheAccountListAndComesBackWithIt() throws Exception {
        FakeAndroidKeyStore.install();
        // The CalendarSync intent opens the account picker, which shows Next in the toolbar.
        OAuthActivity activity = Robolectric.buildActivity(OAuthActivity.class, OAuthActivity.createIntent(
                RuntimeEnvironment.getApplication(), "CalendarSync", null, false, false)).setup().get();
        MenuItem next = activity.getToolbar().getMenu().findItem(R.id.menu_next);
        assertTrue(next.isVisible());

        // Choosing an Exchange account moves on to its sign-in, which hides Next; idling lets the
        // fragment change run first.
        activity.onAccountSelected(Platform.EXCHANGE, "ann@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        next = activity.getToolbar().getMenu().findItem(R.id.menu_next);
        assertFalse(next.isVisible());

        // Back leaves the sign-in and returns to the account list, which must show Next again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_next).isVisible());
    }
}
