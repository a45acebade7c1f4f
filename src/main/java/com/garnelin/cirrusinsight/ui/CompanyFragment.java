/*
 * Shows a company's details for one contact email. The name and email come from the fragment
 * arguments. Each time it starts it looks up a cached snapshot in the CRM database; if there is
 * none, it asks the CRM service for one and shows a spinner. onSnapshotReceived fills the list
 * only when the snapshot's id matches the email and the list is still empty, so rows are added
 * once. Several snapshot fields hold JSON text, which getJsonString reads one key at a time. Row
 * taps go to the host activity, which onAttach requires to implement the summary listener.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyInfoAdapter;
import unnamed.LocaleResolver;
import unnamed.NumberFormatter;
import unnamed.ThumbnailUtils;

public class CompanyFragment extends CrmErrorFragment implements CompanyInfoAdapter.OnItemSelectedListener {
    private static final String TAG = CompanyFragment.class.getSimpleName();

    private static void logDebug(String msg) {
    }


    // Arguments key constants
    protected static final String ARG_NAME = "name";
    /**
     * Bundle keys written by newInstance and read back in onCreate, so both places must use the
     * same strings.
     */
    protected static final String ARG_EMAIL = "email";

    // ================================================================================================
    // Data

    protected String name;
    /**
     * Copied from the arguments in onCreate. The email is the key for the cached snapshot, and a
     * received snapshot's id must match it, ignoring case, before the snapshot is shown.
     */
    protected String email;

    // Activity listener
    private RecordSummaryFragment.Listener listener;

    /**
     * Set in onActivityCreated from the account's locale, or Locale.US when no account info is
     * stored. It is used to format the phone number and the summary.
     */
    private Locale locale;

    /**
     * Holds the value most recently passed to setLoading.
     */
    private boolean loading;

    // ================================================================================================
    // UI

    private RecordSummaryFragment2 summaryFragment;

    /**
     * Created in onCreateView, so every method that reads it must run after the view exists.
     * Whether it is empty decides if details still need to be filled.
     */
    private CompanyInfoAdapter adapter;

    private RecyclerView detailsList;
    private TextView noDataText;
    private View progressView;

    // ################################################################################################
    // Class methods
    // ################################################################################################

    private String formatFinancialYearEnd(String revenue) {
        // Reads the financialYearEnd key from the revenue JSON and returns the last day of that
        // month, such as "Jun 30". Returns null when the key is absent or is not a number.
        String formatted = null;

        String monthTxt = getJsonString("financialYearEnd", revenue);
        if (monthTxt != null) {
            // The value is a 1-based month; Calendar months are 0-based
            try {
                // For example, "2" gives month index 1 (February). The last day is then 28 or 29,
                // depending on the current year from Calendar.getInstance.
                int month = Integer.parseInt(monthTxt) - 1;
                Calendar cal = Calendar.getInstance();
                // Start from the first day so the month does not roll over
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, month);
                // getActualMaximum is read only after the month is set, so it gives that month's
                // length, for example 31 for December.
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

                // With no Locale argument, the month abbreviation follows the device default
                // locale rather than the resolved account locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                formatted = sdf.format(cal.getTime());
            } catch (NumberFormatException e) {
                // A non-numeric value is logged and the method returns null.
                e.printStackTrace();
            }
        }

        return formatted;
    }

    /**
     * Returns one key's value from a JSON object string. Returns null when the string is null, is
     * not valid JSON, or lacks the key. The string is parsed again on each call, so the ticker and
     * industry JSON are parsed once per key read.
     */
    private String getJsonString(String name, String jsonString) {
        String str = null;

        JSONObject jsonObj = parseJsonObject(jsonString);
        if (jsonObj != null) {
            str = jsonObj.optString(name, null);
        }

        return str;
    }

    /**
     * Returns null for null input and for text that is not a JSON object; the parse error is
     * logged.
     */
    private JSONObject parseJsonObject(String jsonString) {
        JSONObject json = null;

        if (jsonString != null) {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Reuses the child fragment already in the recordSummary container, for example after
     * recreation, or creates and adds a new one. The commit runs asynchronously, but the new
     * instance is returned straight away. If the container holds some other kind of fragment, the
     * result is null.
     */
    private RecordSummaryFragment2 getSummaryFragment() {
        RecordSummaryFragment2 fragment = null;

        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.recordSummary);
        if (f == null) {
            fragment = RecordSummaryFragment2.newInstance();
            fm.beginTransaction().add(R.id.recordSummary, fragment).commit();
        } else if ((f instanceof RecordSummaryFragment)) {
            fragment = (RecordSummaryFragment2) f;
        }

        return fragment;
    }

    private boolean isAdapterEmpty() {
        // Requires onCreateView to have run, because the adapter is created there.
        return adapter.getItemCount() == 0;
    }

    /**
     * Starts an asynchronous thumbnail download at profile_image_size for both width and height.
     * When it arrives, a circular version becomes the adapter's header logo. A null or malformed
     * URL leaves the header without a logo.
     */
    private void loadLogo(String imageUrl) {
        if (imageUrl != null) {
            try {
                final URL url = new URL(imageUrl);

                // Calculate image size
                Resources res = getResources();
                int size = res.getDimensionPixelSize(R.dimen.profile_image_size);

                ThumbnailUtils.startUrlTask(getContext(), url, size, size, new ThumbnailUtils.OnThumbnailLoadedListener() {
                    @Override
                    public void onThumbnailLoaded(ThumbnailUtils.ThumbnailTask task, final Bitmap thumbnail) {
                        // The callback can arrive later, so the bitmap is dropped unless isAdded()
                        // returns true, the thumbnail is non-null and the adapter exists.
                        if (isAdded() && thumbnail != null && adapter != null) {
                            androidx.core.graphics.drawable.RoundedBitmapDrawable rounder = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), thumbnail);
                            rounder.setCircular(true);
                            adapter.setHeaderLogo(rounder);
                        }
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            logDebug("no photo url");
        }
    }

    // ################################################################################################
    // Class creation
    // ################################################################################################

    /**
     * Create a new instance of this fragment using the provided parameters.
     * <p/>
     *
     * @param name    The name
     * @param email   The email address
     * @return A new instance of fragment CompanyFragment.
     */
    public static CompanyFragment newInstance(String name, String email) {
        // Name and email travel in the arguments bundle so they survive fragment recreation;
        // onCreate reads them back.
        CompanyFragment fragment = new CompanyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    public CompanyFragment() {
    }

    /**
     * Swaps the list and the spinner so that exactly one of them is visible. Requires the views
     * created in onCreateView.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            detailsList.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            detailsList.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    // ################################################################################################
    // Activity life cycle

    @Override
    public void onStart() {
        // Runs on every start. The isAdapterEmpty check stops a restart from appending the same
        // rows again, because fillCompanyDetails only adds rows. With a null email nothing is
        // loaded and the spinner never shows.
        super.onStart();

        // Refresh company info
        if (email != null) {
            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
            Snapshot snapshot = dbManager.getSnapshot(email);
            if (snapshot != null) {
                if (isAdapterEmpty()) {
                    fillCompanyDetails(snapshot);
                }
            } else {
                // Request snapshot for this email address
                CrmServiceTask.requestContactName(getActivity(), name, email);
                // The spinner stays visible until onSnapshotReceived calls setLoading(false).
                setLoading(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // ################################################################################################
    // Callbacks
    // ################################################################################################

    @Override
    public void onItemSelected(String title, String linkValue) {
        // Rows are told apart only by their title text. The row titled with the company_phone
        // string goes to onPhoneSelected with an empty first argument and the raw number. Every
        // other link, including website, maps and ticker, goes to onUrlClicked.
        logDebug("onItemSelected: linkValue = " + linkValue);
        if (listener != null) {
            if (title.equalsIgnoreCase(getString(R.string.company_phone))) {
                listener.onPhoneSelected("", linkValue);
            } else {
                listener.onUrlClicked(linkValue);
            }
        } else {
            logDebug("no onCrmSummaryListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logDebug("onActivityCreated");

        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
        AccountInfo accountInfo = dbManager.getAccountInfo();
        // Falls back to Locale.US when no account info is stored.
        locale = accountInfo != null ? LocaleResolver.resolveLocale(accountInfo.getLocale()) : Locale.US;

    }

    /**
     * Appends rows to the adapter and never clears it, so callers check isAdapterEmpty first to
     * avoid duplicates. Each row gets a title, a plain value, link text and a link target.
     * addListItem is called for every row, even when its value is null.
     */
    public void fillCompanyDetails(Snapshot snapshot) {

        // Record summary
        if (summaryFragment != null) {
            summaryFragment.showSnapshot(locale, snapshot);
        }

        // Company name
        adapter.addHeader(snapshot.getCompany());

        // Logo
        loadLogo(snapshot.getLogoImageUrl());

        // Website link
        String website = snapshot.getWebsite();
        adapter.addListItem(getString(R.string.company_website), null, website, website);

        // Phone number
        String phone = NumberFormatter.formatPhone(locale, snapshot.getCompanyPhone());
        // The visible text is formatted for the locale, while the link target keeps the raw number
        // that onItemSelected passes on.
        adapter.addListItem(getString(R.string.company_phone), null, phone, snapshot.getCompanyPhone());

        // Company address
        String addr = RecordSummaryFragment2.formatCompanyAddress(snapshot);
        // The address field is JSON. Its mapsLink key becomes the link target, shown under the
        // fixed company_maps_link text.
        String mapsLink = getJsonString("mapsLink", snapshot.getCompanyAddress());
        adapter.addListItem(getString(R.string.company_address), addr, getString(R.string.company_maps_link), mapsLink);

        // Number of employees
        String employees = getJsonString("range", snapshot.getEmployees());
        adapter.addListItem(getString(R.string.company_employees), employees, null, null);

        // Revenue range
        String revenue = getJsonString("range", snapshot.getRevenue());
        adapter.addListItem(getString(R.string.company_revenue), revenue, null, null);

        // Financial year end
        String yearEnd = formatFinancialYearEnd(snapshot.getRevenue());
        adapter.addListItem(getString(R.string.company_financial_year_end), yearEnd, null, null);

        // Stock ticker
        String stockSymbol = getJsonString("symbol", snapshot.getStockTicker());
        // Symbol and link come from the same ticker JSON, which is parsed once for each key.
        String tickerLink = getJsonString("link", snapshot.getStockTicker());
        adapter.addListItem(getString(R.string.company_stock_ticker), null, stockSymbol, tickerLink);

        // Industry
        String industry = getJsonString("category", snapshot.getIndustry());
        adapter.addListItem(getString(R.string.company_industry), industry, null, null);

        // Sub Industry
        String subIndustry = getJsonString("subIndustry", snapshot.getIndustry());
        adapter.addListItem(getString(R.string.company_sub_industry), subIndustry, null, null);


        // One full refresh after all rows have been added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSnapshotReceived(int status, Snapshot snapshot) {
        // Snapshots for other emails are ignored by the id check, and rows are added only when
        // canShowError(status) is true. Whatever the status, the spinner is cleared. The no-data
        // text shows whenever the list is still empty, for example after a failed status or a
        // mismatched snapshot.
        logDebug("onSnapshotReceived: status = " + status);
        if (canShowError(status)) {
            if (snapshot != null && email != null && email.equalsIgnoreCase(snapshot.getId())) {
                if (isAdapterEmpty()) {
                    fillCompanyDetails(snapshot);
                }
            }
        }

        setLoading(false);

        // Show No Data text based on the adapter item count
        noDataText.setVisibility(isAdapterEmpty() ? View.VISIBLE : View.GONE);
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement RecordSummaryFragment.Listener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            listener = (RecordSummaryFragment.Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    RecordSummaryFragment.Listener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must be non-null here, so the fragment has to be created through
        // newInstance.
        name = args.getString(ARG_NAME);
        email = args.getString(ARG_EMAIL);

        logDebug("onCreate: mEmail = " + email);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logDebug("onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_company, container, false);

        // The child summary fragment is found or added here, before fillCompanyDetails can call
        // showSnapshot on it.
        summaryFragment = getSummaryFragment();

        detailsList = (RecyclerView) view.findViewById(R.id.companyDetails);
        detailsList.setHasFixedSize(false);
        detailsList.setNestedScrollingEnabled(false);

        // List of company fields
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        detailsList.setLayoutManager(layoutManager);

        // Row taps come back to this fragment through onItemSelected.
        adapter = new CompanyInfoAdapter(getActivity());
        adapter.setListener(this);
        detailsList.setAdapter(adapter);

        noDataText = (TextView) view.findViewById(R.id.noDataText);
        progressView = view.findViewById(R.id.snapshotSpinner);

        return view;
    }
}
