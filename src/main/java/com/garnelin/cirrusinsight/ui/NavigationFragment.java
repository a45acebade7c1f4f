/*
 * Builds the navigation drawer's menu and turns taps on its entries, header and footer into
 * activity launches. refreshNavigation (run on every resume) and onActivityCreated check whether
 * email accounts exist and whether the CRM session is signed in, then feed buildNavItems' entries
 * to the NavigationAdapter, which calls back onItemClick. buildNavItems also stores the three CRM
 * permission values in fields that onItemClick reads later, so clicks depend on the list having
 * been built first. Every launch starts the target with no transition, finishes the current
 * activity and closes the drawer. A sign-in prompt created in onCreate reports back through
 * onActivityResult.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.ui.widget.MenuEntry;

import java.util.ArrayList;
import java.util.List;

import unnamed.NavigationAdapter;
import unnamed.SignInLauncher;

public class NavigationFragment
        extends BaseFragment
        implements NavigationAdapter.OnItemClickListener {

    private static final String TAG = NavigationFragment.class.getSimpleName();

    /**
     * Cached state from the last build; both are overwritten together by refreshNavigation and
     * onActivityCreated.
     */
    private boolean hasEmailAccounts;
    private boolean crmAvailable;

    /**
     * Set only by buildNavItems when CRM is signed in, so they stay null until a signed-in build
     * has run.
     */
    private Plan.PermissionValue tasksPermission;
    private Plan.PermissionValue emailTrackingPermission;
    private Plan.PermissionValue flightPlansPermission;

    private NavigationAdapter navAdapter;
    /**
     * Created in onCreateView but attached as the adapter header only through getSearchItemView.
     */
    private View searchItemView;

    private SignInLauncher signInPrompt;

    /**
     * Shared between the SignInLauncher and onActivityResult, so a result is recognised only when
     * the codes match.
     */
    private static final int SIGN_IN_REQUEST = 1;
    
    // Private Methods.
    private void closeDrawer() {
        FragmentActivity activity = getActivity();

        // Does nothing when the fragment is detached or hosted by an activity without a drawer.
        if (null == activity || !(activity instanceof DrawerActivity)) {
            return;
        }

        ((DrawerActivity) activity).closeDrawer();
    }


    /**
     * Entry ids 0, 11, 2, 7 and 12 are the keys onItemClick switches on, and entries appear in
     * that order; for example, accounts present and only MY_TASKS not OFF gives inbox, universal
     * inbox, tasks.
     */
    private List<MenuEntry> buildNavItems(boolean hasEmailAccounts,
                                          boolean crmAvailable) {

        Context context = getContext();
        List<MenuEntry> navItems = new ArrayList<MenuEntry>();

        // Add email.
        if (hasEmailAccounts) {
            // The inbox heading is not marked clickable, and id 0 falls to onItemClick's default
            // branch, which ignores it.
            MenuEntry emailEntry = MenuEntry.Builder.menu(
                    0,
                    context.getString(R.string.nav_item_inbox))
                    .setIconResId(R.drawable.ic_mailbox_20dp_50white)
                    .build();
            navItems.add(emailEntry);

            // Universal (all accounts) inbox.
            MenuEntry addEntry = MenuEntry.Builder.subMenu(
                    11,
                    context.getString(R.string.account_universal))
                    .setClickable(true)
                    .setData(Long.valueOf(-2L))
                    .build();
            navItems.add(addEntry);
        }

        // Add CRM.
        if (crmAvailable) {
            tasksPermission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.MY_TASKS);
            emailTrackingPermission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.EMAIL_TRACKING);
            flightPlansPermission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.FLIGHT_PLANS);

            // Any value other than OFF shows the entry, but onItemClick opens it only for ON;
            // other values lead to a permission request instead.
            if (tasksPermission != Plan.PermissionValue.OFF) {
                MenuEntry tasksEntry = MenuEntry.Builder.menu(
                        2,
                        context.getString(R.string.nav_item_my_tasks))
                        .setIconResId(R.drawable.ic_tasks_20dp_50white)
                        .setClickable(true)
                        .build();
                navItems.add(tasksEntry);
            }

            // Add the required CRM navigation options per the plan details.
            if (emailTrackingPermission != Plan.PermissionValue.OFF) {
                MenuEntry tasksEntry = MenuEntry.Builder.menu(
                        7,
                        context.getString(R.string.nav_item_email))
                        .setIconResId(R.drawable.ic_tracking_20dp_50white)
                        .setClickable(true)
                        .build();
                navItems.add(tasksEntry);
            }

            // Flight plans need three checks: the plan permission is not OFF, the SALESFORCE
            // permission is on, and the session is an insight session.
            if (flightPlansPermission != Plan.PermissionValue.OFF
                    && CrmHelper.isPermissionOn(getContext(), Plan.Permission.SALESFORCE)
                    && CrmHelper.isInsightSession(getContext())) {
                MenuEntry flightPlansEntry = MenuEntry.Builder.menu(
                        12,
                        context.getString(R.string.nav_item_flight_plans))
                        .setIconResId(R.drawable.ic_plane_20dp_50white)
                        .setClickable(true)
                        .build();
                navItems.add(flightPlansEntry);
            }
        }

        return navItems;
    }

    private View getSearchItemView() {
        // A null result leaves the adapter with no header, hiding search outside Salesforce
        // insight sessions.
        return (CrmHelper.isInsightSalesforce(getContext())) ? searchItemView : null;
    }

    private static View createNavItemView(LayoutInflater inflater,
                                          int labelId,
                                          int iconId) {

        // Inflating with a null parent means layout attributes on the item's root element are not
        // applied.
        View itemView = inflater.inflate(R.layout.navigation_item, null);
        TextView label = (TextView) itemView.findViewById(R.id.item_name);
        ImageView icon = (ImageView) itemView.findViewById(R.id.item_icon);

        label.setText(labelId);
        icon.setImageResource(iconId);

        return itemView;
    }

    public static NavigationFragment newInstance() {
        return new NavigationFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Initialize the adapter.
        navAdapter = new NavigationAdapter();
        navAdapter.setOnItemClickListener(this);

        // Create a sign-in launcher to handle sign in requests.
        signInPrompt = new SignInLauncher(this, SIGN_IN_REQUEST);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_navigation,
                container,
                false);

        // Create the search header view.
        searchItemView = createNavItemView(
                inflater,
                R.string.title_search_salesforce,
                R.drawable.ic_search_20dp_50white);

        searchItemView.setBackgroundResource(R.drawable.nav_item_submenu_background);
        searchItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent searchIntent = new Intent(activity, CrmSearchActivity.class);
                // Opens CRM search across all record types with the navigation drawer enabled.
                searchIntent.putExtra("extraIsShowing", true);
                searchIntent.putExtra("extraNavDrawerEnabled", true);
                searchIntent.putExtra("extraSearchRecordType", "all");
                startActivity(searchIntent);
                // Suppresses the transition animation, and finishing replaces the current screen
                // instead of stacking the search screen on top of it.
                activity.overridePendingTransition(0, 0);
                activity.finish();
                closeDrawer();
            }
        });

        // Create the settings footer view.
        View settingsItem = createNavItemView(
                inflater,
                R.string.title_settings,
                R.drawable.ic_settings_20dp_50white);

        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
                closeDrawer();
            }
        });

        // The settings footer is attached once per view creation, while the header and items are
        // replaced on each refresh.
        navAdapter.setFooterView(settingsItem);

        // Setup the recycler view.
        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(navAdapter);

        return rootView;
    }

    @Override
    public void onItemClick(MenuEntry item) {
        Intent intent = new Intent();

        switch (item.getItemId()) {
            case 2:
                // A null or any non-ON permission asks for the permission instead of opening the
                // task list.
                if (tasksPermission != Plan.PermissionValue.ON) {
                    requestPermission(Plan.Permission.MY_TASKS);
                    return;
                }

                // The sign-in check runs only after the permission check passes; the prompt's
                // result is handled in onActivityResult.
                if (!CrmHelper.isSignedIn(getActivity())) {
                    // Display the sign in prompt dialog.
                    signInPrompt.showSignInDialog(
                            R.string.title_tasks,
                            R.string.crm_sign_in_tasks);
                    return;
                }

                intent.setClass(getActivity(), CrmTaskListActivity.class);
                break;

            case 7:
                if (emailTrackingPermission != Plan.PermissionValue.ON) {
                    requestPermission(Plan.Permission.EMAIL_TRACKING);
                    return;
                }
                intent.setClass(getActivity(), EmailTrackingActivity.class);
                break;

            case 12:
                if (flightPlansPermission != Plan.PermissionValue.ON) {
                    requestPermission(Plan.Permission.FLIGHT_PLANS);
                    return;
                }

                intent.setClass(getActivity(), FlightPlansActivity.class);
                break;

            // Only entry 11 carries Long data, so the cast is limited to this case.
            case 11:
                intent.putExtra(
                        MailActivity.extraAccountId,
                        ((Long) item.getData()).longValue());
                intent.setClass(getActivity(), MailActivity.class);
                break;
            default:
                return;
        }

        // Shared tail for the cases that set a target class; cases that returned early never reach
        // it.
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
        closeDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume reflects accounts added or sign-in changes made while another
        // screen was showing.
        refreshNavigation();
    }

    public void applyInsets(Rect insets) {
        navAdapter.setInsets(insets);
    }

    public void refreshNavigation() {
        // Loads the full account list here, while onActivityCreated only asks whether any accounts
        // exist.
        List<EmailAccount> accounts = DatabaseManager.getInstance(getActivity()).getEmailAccounts();
        hasEmailAccounts = !accounts.isEmpty();
        crmAvailable = CrmHelper.isSignedIn(getContext());

        // The search header is only shown when search is enabled.
        navAdapter.setHeaderView(getSearchItemView());
        navAdapter.setItems(buildNavItems(hasEmailAccounts, crmAvailable));

        // Accounts are handed to the adapter only when the list is non-empty.
        if (hasEmailAccounts) {
            navAdapter.setAccounts(accounts);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Builds the header and items before the first resume without loading accounts; onResume
        // then rebuilds them through refreshNavigation.
        hasEmailAccounts = DatabaseManager.getInstance(getActivity()).hasEmailAccounts();
        crmAvailable = CrmHelper.isSignedIn(getContext());

        navAdapter.setHeaderView(getSearchItemView());
        navAdapter.setItems(buildNavItems(hasEmailAccounts, crmAvailable));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled or failed sign-ins are ignored, leaving the drawer as
        // it was.
        if (requestCode == SIGN_IN_REQUEST && resultCode == Activity.RESULT_OK) {
            // After a successful sign in the task list is opened.
            Intent intent = new Intent();
            intent.setClass(getActivity(), CrmTaskListActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
            closeDrawer();
        }
    }
}
