/*
 * Fills the record summary panel from a CRM contact snapshot: name, title, company, email, phone,
 * formatted company address, a maps link, a collapsible biography and social media buttons.
 * onCreateView looks up the panel views, and showSnapshot then sets the fields and reveals the
 * maps link, biography and social bar only when their data is present, parsing the address,
 * biography and social links from JSON strings. Clicks on the read-more toggle, the maps link and
 * the social buttons are handled here, with link clicks sent to the inherited listener as URLs
 * held in view tags.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DateUtils;
import unnamed.NumberFormatter;

/**
 * Displays summary information about a record.
 *
 */
public class RecordSummaryFragment2 extends RecordSummaryFragment implements View.OnClickListener {
    private static final String LOG_TAG = RecordSummaryFragment2.class.getSimpleName();

    /**
     * Each key also needs an ImageView entry in socialButtons, filled in onCreateView, or
     * showSocialLinks would get null for it.
     */
    public static final String[] SOCIAL_MEDIA_KEYS = { "facebook", "linkedin", "twitter" };

    /* Attributes */
    private View rootView;
    private View biographyPanel;
    private TextView biographyText;
    private TextView readMoreButton;

    private View socialMediaBar;
    private Map<String, ImageView> socialButtons;

    private View mapsLinkContainer;
    private TextView mapsLinkText;

    /**
     * Builds up to three lines from the company address JSON: street, then city, state and zip,
     * then country, " - " and the current time in the snapshot's timezone. For example street "1
     * Main St", city "Springfield", state "IL", zip "62701" and country "US" give "1 Main
     * St\nSpringfield, IL 62701\nUS - " followed by the time. A null snapshot, a null address or
     * unparsable JSON returns null.
     */
    public static String formatCompanyAddress(Snapshot snapshot) {
        String address = (snapshot != null) ? snapshot.getCompanyAddress() : null;
        if (address != null) {
            try {
                JSONObject json = new JSONObject(address);
                StringBuilder builder = new StringBuilder();
                String value;

                value = json.optString("street");
                if (value != null) {
                    builder.append((value));
                }

                StringBuilder cityLine = new StringBuilder();
                value = json.optString("city");
                if (value != null) {
                    cityLine.append(value);
                }
                value = json.optString("state");
                // optString returns an empty string for a missing key, so the comma is added only
                // when a state is present.
                if (!value.isEmpty()) {
                    if (cityLine.length() > 0) {
                        cityLine.append(", ");
                    }
                    cityLine.append(value);
                }
                value = json.optString("zip");
                if (!value.isEmpty()) {
                    if (cityLine.length() > 0) {
                        cityLine.append(" ");
                    }
                    cityLine.append(value);
                }

                // A newline goes before the city line only when a street line precedes it.
                if (cityLine.length() > 0) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(cityLine);
                }

                StringBuilder countryLine = new StringBuilder();
                value = json.optString("country");
                if (value != null) {
                    countryLine.append(value);
                }
                // Without a country the line is just the time, with no dash.
                if (countryLine.length() > 0) {
                    countryLine.append(" - ");
                }
                // The time is appended whenever the JSON parses, even if every address field is
                // absent.
                countryLine.append(DateUtils.formatTimeInZone(snapshot.getTimezone(), new Date()));
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(countryLine);

                return builder.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static RecordSummaryFragment2 newInstance() {
        RecordSummaryFragment2 fragment = new RecordSummaryFragment2();

        return fragment;
    }

    /**
     * Returns an empty string when the key is absent, and null when the JSON is null or fails to
     * parse.
     */
    protected String getJsonString(String key, String json) {
        JSONObject jsonObject = parseJson(json);
        return (jsonObject != null) ? jsonObject.optString(key) : null;
    }

    protected String getEmailOrId(Snapshot snapshot) {
        String emailOrId = snapshot.getEmail();
        if (emailOrId == null) {
            emailOrId = snapshot.getId();
        }
        return emailOrId;
    }

    /**
     * Parse failures are printed and turned into null, so callers skip their section.
     */
    protected JSONObject parseJson(String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When the full name is null or empty, a personal name is taken from the mail database address
     * for the email or id; the result can still be null.
     */
    protected String resolveDisplayName(Snapshot snapshot) {
        String displayName = snapshot.getFullName();
        if ((displayName == null) || (displayName.isEmpty())) {
            String emailOrId = getEmailOrId(snapshot);
            MessageAddress address = DatabaseManager.getInstance(getContext())
                    .getMessageAddress(emailOrId);
            if (address != null) {
                displayName = address.getPersonalName();
            }
        }
        return displayName;
    }

    /**
     * Returns false when the text has no layout yet, as before its first layout pass; otherwise
     * true if any line reports ellipsized characters.
     */
    protected boolean isEllipsized(TextView textView) {
        boolean ellipsized = false;
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            for (int i = 0; i < lines; i++) {
                int count = layout.getEllipsisCount(i);
                if (count > 0) {
                    ellipsized = true;
                    break;
                }
            }
        }
        return ellipsized;
    }

    protected void showBiography(String json) {
        // Uses the "long" field of the biography JSON; an empty or missing value leaves the
        // panel's visibility unchanged.
        String biography = getJsonString("long", json);
        if ((biography != null) && (!biography.isEmpty())) {
            biographyPanel.setVisibility(View.VISIBLE);
            biographyText.setText(biography);

            // Show "read more" once the text has been laid out and turns out to be cut off.
            biographyText.post(new Runnable() {
                @Override
                public void run() {
                    if (isEllipsized(biographyText)) {
                        readMoreButton.setVisibility(View.VISIBLE);
                        readMoreButton.setOnClickListener(RecordSummaryFragment2.this);
                    }
                }
            });
        }
    }

    protected void showMapsLink(String address) {
        JSONObject jsonObject = parseJson(address);
        if (jsonObject != null) {
            // The null fallback leaves the link hidden when the key is absent; the URL is kept in
            // the tag for onClick.
            String mapsLink = jsonObject.optString("mapsLink", null);
            if (mapsLink != null) {
                mapsLinkText.setTag(mapsLink);
                mapsLinkContainer.setVisibility(View.VISIBLE);
                mapsLinkText.setOnClickListener(this);
            }
        }
    }

    public void showSnapshot(Locale locale, Snapshot snapshot) {
        if (snapshot != null) {
            log("loadRecordSummary: snapshot = " + snapshot.toString());
            // rootView is set in onCreateView, so this must not run before the view exists.
            rootView.setVisibility(View.VISIBLE);
            setTypeImage("contact");
            loadImage(snapshot.getProfileImageUrl());
            setName(resolveDisplayName(snapshot));

            // Field slots 0 to 4 are filled in order; the email and phone slots also carry "email"
            // and "phone" tags.
            setField(0, getString(R.string.summary_title), snapshot.getTitle());
            setField(1, getString(R.string.summary_company), snapshot.getCompany());

            String emailOrId = getEmailOrId(snapshot);
            setFieldWithTag(2, getString(R.string.summary_email), emailOrId, "email");

            // The phone number is formatted for the locale the caller passes in.
            String phoneNumber = NumberFormatter.formatPhoneNumber(locale, snapshot.getContactPhone());
            setFieldWithTag(3, getString(R.string.summary_phone), phoneNumber, "phone");

            String address = formatCompanyAddress(snapshot);
            setFieldText(4, getString(R.string.summary_location), address, null, true);
            // The raw address JSON goes to showMapsLink, while the formatted text fills the
            // location field.
            showMapsLink(snapshot.getCompanyAddress());

            showBiography(snapshot.getBiography());
            showSocialLinks(snapshot.getSocialMediaLinks());
        } else {
            log("no snapshot data");
        }
    }

    protected void showSocialLinks(String links) {
        JSONObject json = parseJson(links);

        if (json != null) {
            // count tracks how many buttons received a URL; the bar stays hidden when none did.
            int count = 0;
            for (String key : SOCIAL_MEDIA_KEYS) {
                String url = json.optString(key, null);
                if (url != null) {
                    ImageView serviceButton = socialButtons.get(key);
                    serviceButton.setTag(url);
                    serviceButton.setVisibility(View.VISIBLE);
                    serviceButton.setOnClickListener(this);
                    count++;
                }
            }

            if (count > 0) {
                socialMediaBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // View.OnClickListener Overrides
    @Override
    public void onClick(View v) {
        // TextViews are dispatched by id; any ImageView is treated as a social button whose tag
        // holds its URL.
        if (v instanceof TextView) {
            TextView textView = (TextView) v;

            int id = textView.getId();
            switch (id) {
                // The toggle follows the current line limit: expanded means up to 20 lines,
                // collapsed means 2.
                case R.id.readMore: {
                    // For example, at the collapsed limit of 2 a click sets 20 lines and the "read
                    // less" label, and the next click sets 2 lines and "read more" again.
                    if (biographyText.getMaxLines() < 20) {
                        // Allow lots of lines.
                        biographyText.setMaxLines(20);
                        textView.setText(getString(R.string.summary_read_less));

                    } else {
                        // Return to the default number of lines.
                        biographyText.setMaxLines(2);
                        textView.setText(getString(R.string.summary_read_more));
                    }
                    break;
                }

                case R.id.mapsLinkText: {
                    String link = (String) v.getTag();
                    // The tag was set in showMapsLink, so the listener receives the maps URL.
                    listener.onUrlClicked(link);
                    break;
                }

                default: {
                    // Other text views go to the base class click handler.
                    super.onClick(v);
                    break;
                }

            }
        } else if (v instanceof ImageView) {
            String link = (String) v.getTag();
            listener.onUrlClicked(link);
        }
    }

    // Lifecycle Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout; the lookups below expect recordFields,
        // biographyPanel, socialMediaBar and the three social buttons in it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View recordFields = view.findViewById(R.id.recordFields);

        mapsLinkContainer = recordFields.findViewById(R.id.mapsLink);
        mapsLinkText = (TextView) mapsLinkContainer.findViewById(R.id.mapsLinkText);

        biographyPanel = view.findViewById(R.id.biographyPanel);
        biographyText = (TextView) biographyPanel.findViewById(R.id.biographyContent);
        readMoreButton = (TextView) biographyPanel.findViewById(R.id.readMore);

        socialMediaBar = view.findViewById(R.id.socialMediaBar);

        socialButtons = new HashMap<>();
        socialButtons.put("facebook", (ImageView) view.findViewById(R.id.facebookButton));
        socialButtons.put("linkedin", (ImageView) view.findViewById(R.id.linkedInButton));
        socialButtons.put("twitter", (ImageView) view.findViewById(R.id.twitterButton));

        // Stored after all lookups; showSnapshot makes this view visible when a snapshot arrives.
        rootView = view;
        return view;
    }
}
