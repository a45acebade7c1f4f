/*
 * Shows one CRM record's header and its phone numbers, and dials the number the user taps.
 * onCreate reads the record id and log-call flag from the arguments and retains the instance, so
 * record, configLayout and snapshot survive view recreation; onCreateView either redraws from them
 * or sends record requests. onRecordReceived accepts a record only when its id matches. It then
 * draws the numbers from a locally stored layout, or requests an object describe and leaves
 * onLayoutReceived to draw them once a layout for the same record type id arrives.
 * onSnapshotReceived loads a circular profile image, and a tap reads the number from the row's
 * tag, asks for the call permission if needed and hands the number to callNumber.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmLogCallService;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsManager;
import unnamed.MessageDialogFragment;
import unnamed.PermissionUtils;
import unnamed.PhoneCallHelper;
import unnamed.ThumbnailUtils;

public class ClickToCallFragment extends CrmErrorFragment implements View.OnClickListener
{
    private static final String TAG = ClickToCallFragment.class.getSimpleName();

    /**
     * Last snapshot accepted by onSnapshotReceived; onCreateView reloads the image from it instead
     * of requesting the record again.
     */
    private Snapshot snapshot;
    /**
     * Set once a profile bitmap is shown, so showRecordHeader no longer swaps the record-type icon
     * in over it.
     */
    private boolean imageLoaded;
    /**
     * The record whose id matched recordId. While it is non-null, onCreateView redraws the header
     * instead of requesting details, and onLayoutReceived only accepts a layout once it is set.
     */
    private Record record;
    private ConfigLayout configLayout;
    /**
     * RecordTypeId field value saved before a describe request; onLayoutReceived compares it
     * case-insensitively, with null matching only null.
     */
    private String recordTypeId;

    /**
     * Both come from the arguments set by newInstance; a null recordId means onCreateView sends no
     * requests.
     */
    private String recordId;
    private boolean logCallEnabled;

    /**
     * Holds the tapped number while the call permission is requested. It is cleared once
     * onActivityResult has handled a granted result.
     */
    private String pendingNumber;

    private ImageView recordImage;
    private TextView recordLabel;
    private TextView recordName;
    private ViewGroup phoneNumbersContainer;
    private View progressView;
    private View emptyView;


    /**
     * One row of the phone list: the layout field label, the record's value and an icon code (1
     * mobile, 2 business, 3 home, anything else the default icon).
     */
    private static class PhoneNumberEntry
    {
        private final String label;
        private final String number;

        private final int type;

        PhoneNumberEntry(String label, String number, int type)
        {
            this.label = label;
            this.number = number;
            this.type = type;
        }

        public String getLabel()
        {
            return label;
        }

        public String getNumber()
        {
            return number;
        }

        public int getType()
        {
            return type;
        }
    }



    /**
     * Dials through PhoneCallHelper. Only when placeCall reports success does it log the call to
     * analytics, start call logging (which also needs logCallEnabled and the read-phone-state
     * permission) and finish the hosting activity. When placeCall returns false, the screen stays
     * open with no message.
     */
    private void callNumber(String number)
    {
        if (PhoneCallHelper.placeCall(getContext(), number))
        {
            AnalyticsManager.getInstance(getContext()).logCallPlaced();

            if (logCallEnabled && PermissionUtils.hasReadPhoneStatePermission(getContext()))
            {
                CrmLogCallService.startLogCallForRecord(getContext(), number, record);
            }

            // Closes the click-to-call screen once the call has been handed off, so no further
            // rows can be tapped.
            getActivity().finish();
        }
    }


    /**
     * Turns the layout's phone fields into rows, in the order getConfigSectionFields returns them.
     * It skips fields with a null name, a name containing "fax" in any case, or no value on the
     * record. For example, a lead with MobilePhone and Phone both set yields types 1 and 2, while
     * an account's Phone yields type 0.
     */
    private List<PhoneNumberEntry> buildPhoneNumbers(ConfigLayout configLayout, Record record)
    {
        String recordType = record.getType();
        List<PhoneNumberEntry> phoneNumbers = new ArrayList<>();

        boolean isContact = recordType.equals("contact");
        boolean isLead = recordType.equals("lead");

        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
        List<ConfigSectionField> configFields = dbManager.getConfigSectionFields(configLayout, "phone", true);

        for (ConfigSectionField configSectionField : configFields)
        {
            String fieldName = configSectionField.getName();

            if (fieldName != null && !fieldName.toLowerCase().contains("fax"))
            {
                String fieldValue = record.getFieldValue(fieldName);

                if (fieldValue != null)
                {
                    // 0 is kept for any record type other than contact or lead, which gives the
                    // default icon.
                    int type = 0;

                    // Internal field names, not display labels.
                    if (isContact && fieldName.equals("HomePhone"))
                    {
                        type = 3;
                    }
                    else if (isContact || isLead)
                    {
                        // Every contact or lead phone field other than MobilePhone (and a
                        // contact's HomePhone) counts as business.
                        type = (fieldName.equals("MobilePhone")) ? 1 : 2;
                    }

                    phoneNumbers.add(new PhoneNumberEntry(configSectionField.getLabel(), fieldValue, type));
                }
            }
        }

        return phoneNumbers;
    }
    
    
    
    /**
     * Rebuilds the list from scratch. Calling removeAllViews first keeps rows from doubling when
     * onRecordReceived, onLayoutReceived or onCreateView draw it again. An empty result shows
     * emptyView instead.
     */
    private void showPhoneNumbers(ConfigLayout configLayout, Record record)
    {
        phoneNumbersContainer.removeAllViews();
        
        LayoutInflater inflater = LayoutInflater.from(getContext());

        List<PhoneNumberEntry> phoneNumbers = buildPhoneNumbers(configLayout, record);

        if (phoneNumbers.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);

            for (PhoneNumberEntry entry : phoneNumbers)
            {
                // Passing the container with attachToRoot false applies its layout params without
                // adding the row; addView below adds it.
                View view = inflater.inflate(R.layout.phone_number_item, phoneNumbersContainer, false);
                TextView number = (TextView)view.findViewById(R.id.number);
                TextView label = (TextView)view.findViewById(R.id.label);
                ImageView icon = (ImageView)view.findViewById(R.id.icon);

                number.setText(entry.getNumber());
                label.setText(entry.getLabel());

                switch (entry.getType())
                {
                    case 1: // mobile
                        icon.setImageResource(R.drawable.ic_phone_mobile_20dp);
                        break;
                    case 2: // business
                        icon.setImageResource(R.drawable.ic_phone_business_20dp);
                        break;
                    case 3: // home
                        icon.setImageResource(R.drawable.ic_phone_home_20dp);
                        break;
                    default:
                        icon.setImageResource(R.drawable.ic_phone_default_20dp);
                        break;
                }

                // onClick reads the number back from this tag and ignores views whose tag is null.
                view.setTag(entry.getNumber());

                view.setOnClickListener(this);

                phoneNumbersContainer.addView(view);
            }
        }
    }
    
    
    
    /**
     * Always refreshes the label and name, but sets the type icon only while no profile image has
     * loaded, so a redraw after loadProfileImage succeeded keeps the photo.
     */
    private void showRecordHeader(Record record)
    {
        recordLabel.setText(record.getLabel());
        recordName.setText(record.getName());
    
        if (!imageLoaded)
        {
            switch (record.getType())
            {
                case "account":
                    recordImage.setImageResource(R.drawable.ic_crm_account_75dp);
                    break;
                case "lead":
                    recordImage.setImageResource(R.drawable.ic_crm_lead_75dp);
                    break;
                case "contact":
                    recordImage.setImageResource(R.drawable.ic_crm_contact_75dp);
                    break;
                default:
                    recordImage.setImageResource(R.drawable.ic_crm_record_75dp);
                    break;
            }
        
            recordImage.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    /**
     * Loads the snapshot's profile image URL as a square thumbnail of profile_image_size pixels
     * and shows it as a circle with border padding. A null URL does nothing, and a malformed one
     * is printed and dropped, leaving the type icon in place.
     */
    private void loadProfileImage(Snapshot snapshot)
    {
        String imageUrl = snapshot.getProfileImageUrl();
        
        if (imageUrl != null)
        {
            URL url;
            try
            {
                url = new URL(imageUrl);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return;
            }
            
            int profileImageSize = getResources().getDimensionPixelSize(R.dimen.profile_image_size);
        
            ThumbnailUtils
                    .startUrlTask(getContext(), url, profileImageSize, profileImageSize,
                            new ThumbnailUtils.OnThumbnailLoadedListener()
                            {
                                @Override
                                public void onThumbnailLoaded(
                                        ThumbnailUtils.ThumbnailTask thumbnailTask, Bitmap bitmap)
                                {
                                    // The thumbnail arrives asynchronously, possibly after the
                                    // fragment is detached or before a view exists. It is applied
                                    // only while the fragment is still added and both the bitmap
                                    // and the image view are present.
                                    if (isAdded() && bitmap != null && recordImage != null)
                                    {
                                        imageLoaded = true;
                                
                                        RoundedBitmapDrawable roundedBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                
                                        roundedBitmapDrawable.setCircular(true);
                                
                                        recordImage.setImageDrawable(roundedBitmapDrawable);
                                        recordImage.setVisibility(View.VISIBLE);
                                
                                        int border =
                                                getResources().getDimensionPixelOffset(R.dimen.profile_image_border);
                                
                                        recordImage.setPadding(border, border, border, border);
                                    }
                                }
                            });
        }
    }
    
    
    
    /**
     * Builds the fragment with the two argument keys that onCreate reads back; onCreate needs this
     * bundle, so use this factory rather than the bare constructor.
     */
    public static ClickToCallFragment newInstance(String recordId, boolean isLogCallEnabled)
    {
        ClickToCallFragment fragment = new ClickToCallFragment();
        
        Bundle args = new Bundle();
        
        args.putBoolean("argIsLogCallEnabled", isLogCallEnabled);
        args.putString("argRecordId", recordId);
        
        fragment.setArguments(args);
        
        return fragment;
    }
    
    
    
    /**
     * Shown by onRecordReceived when the record fails to load or does not match recordId.
     */
    private void showClickToCallError()
    {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newButtonDialog(
                getString(R.string.dialog_click_to_call_error_title),
                getString(R.string.dialog_click_to_call_error_message),
                getString(R.string.button_okay),
                null,
                null);
        
        dialogFragment.show(getFragmentManager(), null);
    }


    /**
     * Completes a call postponed by onClick. Request code 1 is the one passed to
     * requestPermissionFromFragment, and the number is dialed only if PermissionUtils reports
     * access granted. On denial pendingNumber is left as is until the next tap replaces it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 &&
            pendingNumber != null && PermissionUtils.isAccessGranted(resultCode, data))
        {
            callNumber(pendingNumber);
            pendingNumber = null;
        }
    }


    @Override
    public void onClick(View view)
    {
        // The tag holds the number stored by showPhoneNumbers.
        String number = (String)view.getTag();

        if (number != null)
        {
            if (PermissionUtils.hasCallPhonePermission(getContext()))
            {
                callNumber(number);
            }
            else
            {
                // Remembered for onActivityResult, which dials it once the permission is granted.
                pendingNumber = number;

                PermissionUtils.requestPermissionFromFragment(this,
                        1,
                        PermissionUtils.getCallPhonePermission());
            }
        }
    }

    @Override
    public void onLayoutReceived(int status, String recordTypeId, ConfigLayout configLayout)
    {
        // Responses can arrive after the fragment is detached, and are ignored then.
        if (isAdded())
        {
            // The spinner is hidden whatever the status, even if no numbers end up drawn.
            progressView.setVisibility(View.GONE);

            // -1 is the accepted status here and in onRecordReceived, the same value as
            // Activity.RESULT_OK.
            if (status == -1)
            {
                // Drops a layout meant for another record type, or one that arrives before a
                // record has been accepted.
                if (record != null && (this.recordTypeId == null ? recordTypeId == null
                        : this.recordTypeId.equalsIgnoreCase(recordTypeId)))
                {
                    this.configLayout = configLayout;

                    showPhoneNumbers(configLayout, record);
                }
            }
        }
    }


    @Override
    public void onRecordReceived(int status, Record record)
    {
        if (isAdded())
        {
            // Accepts only a successful response for the record this fragment was created for,
            // matching ids case-insensitively. Anything else, including a response for another
            // record, ends with the error dialog.
            if (status == -1 && record != null &&
                recordId != null && recordId.equalsIgnoreCase(record.getRecordId()))
            {
                this.record = record;    
                
                showRecordHeader(record);

                CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());

                // A layout already stored locally is used at once; otherwise the spinner stays up
                // until onLayoutReceived.
                ConfigLayout configLayout = dbManager.getConfigLayout(record);
                if (configLayout != null)
                {
                    progressView.setVisibility(View.GONE);

                    this.configLayout = configLayout;

                    showPhoneNumbers(configLayout, record);
                }
                else
                {
                    // Saved so onLayoutReceived can match the reply to this record type.
                    recordTypeId = record.getFieldValue("RecordTypeId");
                    CrmServiceTask.requestObjectDescribe(getContext(), record.getType(), recordTypeId);
                }
            }
            else
            {
                progressView.setVisibility(View.GONE);

                showClickToCallError();
            }
        }
    }
    
    
    
    @Override
    public void onSnapshotReceived(int status, Snapshot snapshot)
    {
        // canShowError decides from the status whether the snapshot is used; otherwise the
        // snapshot is ignored.
        if (canShowError(status))
        {
            // Kept so that onCreateView can reload the image when the view is recreated.
            this.snapshot = snapshot;
            
            loadProfileImage(snapshot);
        }
    }


    /**
     * Requires the arguments bundle from newInstance. Retaining the instance keeps record,
     * configLayout and snapshot across configuration changes, which lets onCreateView redraw
     * without new requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        logCallEnabled = args.getBoolean("argIsLogCallEnabled");
        recordId = args.getString("argRecordId");

        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_click_to_call, container, false);
        recordImage = (ImageView)view.findViewById(R.id.image);
        recordLabel = (TextView)view.findViewById(R.id.recordLabel);
        recordName = (TextView)view.findViewById(R.id.name);
        phoneNumbersContainer = (ViewGroup)view.findViewById(R.id.phoneNumbers);
        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(R.id.empty);

        if (record != null) // restore success state
        {
            showRecordHeader(record);

            // Without a layout only the header is redrawn; the numbers appear when
            // onLayoutReceived accepts one.
            if (configLayout != null)
            {
                showPhoneNumbers(configLayout, record);
            }
        }
        else // waiting state
        {
            if (recordId != null)
            {
                // onRecordReceived hides the spinner shown next once a record reply arrives.
                CrmServiceTask.requestRecordDetails(getContext(), recordId);

                progressView.setVisibility(View.VISIBLE);
            }
        }

        // Try to display the image
        if (snapshot != null)
        {
            loadProfileImage(snapshot);
        }
        else if (recordId != null)
        {
            // Requested with a null type; onSnapshotReceived loads the image if a snapshot comes
            // back.
            CrmServiceTask.requestRecordOfType(getContext(), recordId, null);
        }
        
        return view;
    }
}
