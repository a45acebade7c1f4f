/*
 * Runs a signature-extraction flow for the ExtractRequest passed in the arguments. Once the view
 * exists, it reads the stored preferences, shows the current extraction mode, and then either
 * closes the activity (extraction disabled) or starts the next missing step: first the object
 * describe, then the new-contact extraction request. The layout and extractResult fields track how
 * far the flow has got, and setRetainInstance keeps them across recreation. When a result arrives,
 * it is either returned to the calling activity at once as JSON or shown for review with a save
 * action.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.ExtractRequest;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import org.json.JSONObject;

import unnamed.SignatureExtractionMode;

public class SignatureExtractionFragment extends BaseFieldEditorFragment implements View.OnClickListener {

  private String recordType;
  private String recordTypeId;
  private String email;
  private String body;
  private String firstName;
  private String lastName;

  private View extractView;
  private View progressView;
  private TextView modeText;

  private Preferences preferences;
  private SignatureExtractionMode extractMode;
  /**
   * Null until a successful describe arrives for recordTypeId. Together with extractResult, this
   * decides which request onViewCreatedInternal still needs to send.
   */
  private ConfigLayout layout;
  private JSONObject extractResult;

  /**
   * Builds and returns a new instance of the fragment. Client code should call this rather than
   * the constructor.
   *
   * @param request Parcelable argument object.
   * @return Built instance.
   */
  public static SignatureExtractionFragment newInstance(ExtractRequest request) {
    SignatureExtractionFragment fragment = new SignatureExtractionFragment();
    Bundle args = new Bundle();
    args.putInt("mode", 0);
    args.putParcelable("argExtractRequest", request);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  void onViewCreatedInternal(Bundle savedInstanceState) {
    preferences =
        CrmDatabaseManager.getInstance(getContext()).getPreferences();
    // Must run after onCreateView, because it writes to modeText.
    applyExtractMode(preferences);
    if (preferences.isSignatureExtractionDisabled()) {
      getActivity().finish();
    } else if (layout == null) {
      CrmServiceTask.requestObjectDescribe(getContext(), recordType, recordTypeId);
      extractView.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);
    } else if (extractResult == null) {
      CrmServiceTask.sendNewContact(getContext(), recordType, body, email, firstName,
          lastName);
      extractView.setVisibility(View.GONE);
      progressView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ExtractRequest extractRequest = getArguments().getParcelable("argExtractRequest");
    recordType = extractRequest.getRecordType();
    recordTypeId = extractRequest.getRecordTypeId();
    email = extractRequest.getEmail();
    body = extractRequest.getBody();
    firstName = extractRequest.getFirstName();
    lastName = extractRequest.getLastName();
    setHasOptionsMenu(true);
    // The instance survives activity recreation, so the copied request fields, layout and
    // extractResult persist and no request is repeated.
    setRetainInstance(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.save, menu);
    tintMenuIcons(menu);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_signature_extraction, container, false);
    extractView = root.findViewById(R.id.extract);
    setupHeading(root, R.id.extractSettingDescription, R.string.extract_description);
    View extractSetting = setupSettingFieldNoText(root, R.id.extractSetting, R.string.extract_settings, true);
    modeText = extractSetting.findViewById(R.id.sectionFieldEditText);
    extractSetting.setOnClickListener(this);
    setupHeading(root, R.id.extractInformation, R.string.extract_details);
    RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(dataManager);
    progressView = root.findViewById(R.id.progress);
    // Stays hidden until onViewCreatedInternal starts a request, and is hidden again once a result
    // is shown.
    progressView.setVisibility(View.GONE);
    return root;
  }

  @Override void onLayoutEdited() { }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_save:
        Intent intent = new Intent();
        // Only reachable with a non-null result, because onPrepareOptionsMenu hides and disables
        // save while extractResult is null.
        intent.putExtra("resultExtractJson", extractResult.toString());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override void openFieldSelector() { }

  @Override
  void openReferenceLookup(ConfigSectionField field,
                           String recordType,
                           String recordId,
                           String recordName) { }

  @Override
  void openPhone(String label, String phoneNum) { }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem saveButton = menu.findItem(R.id.menu_save);
    // Re-evaluated when onSignatureExtracted calls supportInvalidateOptionsMenu after storing a
    // result.
    if (extractResult != null) {
      saveButton.setEnabled(true).setVisible(true);
    } else {
      saveButton.setEnabled(false).setVisible(false);
    }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    // Request code 1 matches the startActivityForResult call in onClick.
    if (request == 1 && result == Activity.RESULT_OK) {
      int itemIndex = data.getIntExtra("resultSelectionIndex", 0);
      // The returned index is an enum ordinal, since onClick builds the labels in values() order.
      // A missing extra defaults to the first mode.
      SignatureExtractionMode selection = SignatureExtractionMode.values()[itemIndex];
      // The preference is written only when the mode actually changes, so re-selecting the current
      // mode sends nothing.
      if (extractMode != selection) {
        extractMode = selection;
        modeText.setText(extractMode.getLabelRes());
        CrmServiceTask.savePreference(getContext(),
            extractMode.toJsonArray().toString());
      }
    }
  }

  @Override
  public void onClick(View view) {
    SignatureExtractionMode[] modes = SignatureExtractionMode.values();
    String[] labels = new String[modes.length];
    int selectionIndex = 0;
    // The labels follow the enum order so the returned index maps straight back. If no mode equals
    // extractMode, the first entry is preselected.
    for (int i = 0; i < modes.length; ++i) {
      labels[i] = getString(modes[i].getLabelRes());
      if (extractMode == modes[i]) {
        selectionIndex = i;
      }
    }
    Intent intent = new Intent(getContext(), SimpleOptionsActivity.class);
    intent.putExtra("extraTitle", getActivityTitle().toString());
    intent.putExtra("extraTitleBackground", 2);
    intent.putExtra("extraStringArray", labels);
    intent.putExtra("extraSelectionIndex", selectionIndex);
    startActivityForResult(intent, 1);
  }

  @Override
  public void onLayoutReceived(int status, String objectName, ConfigLayout layout) {
    // Responses for other objects are ignored. Only status -1 counts as success; any other status
    // for this object ends the activity.
    if (recordTypeId.equals(objectName)) {
      if (status == -1) {
        this.layout = layout;
        // The layout is loaded into the editor before extraction is requested, so the returned
        // values have fields to fill.
        loadLayout(objectName, layout);
        CrmServiceTask.sendNewContact(getContext(), recordType, body, email, firstName,
            lastName);
      } else {
        getActivity().finish();
      }
    }
  }

  @Override
  public void onSignatureExtracted(int status, String objectName, String email, JSONObject extractResult) {
    // Filters on both the record type and the email, so extraction responses for other requests
    // are ignored.
    if (this.recordType.equals(objectName) && this.email.equals(email)) {
      if (status == -1 && extractResult != null) {
        this.extractResult = extractResult;
        // In auto mode the review screen is skipped and the JSON goes straight back to the caller,
        // the same way the save action returns it.
        if (preferences.isAutoSignatureExtractionEnabled()) {
          Intent intent = new Intent();
          intent.putExtra("resultExtractJson", this.extractResult.toString());
          getActivity().setResult(Activity.RESULT_OK, intent);
          getActivity().finish();
        } else {
          applyFieldValues(extractResult);
          extractView.setVisibility(View.VISIBLE);
          progressView.setVisibility(View.GONE);
          getActivity().supportInvalidateOptionsMenu();
        }
      } else {
        getActivity().finish();
      }
    }
  }

  private void applyExtractMode(Preferences preferences) {
    // The mode comes from the stored preferences on every view creation, so a mode saved through
    // onActivityResult is shown on the next recreation.
    extractMode = SignatureExtractionMode.fromPreferences(preferences);
    modeText.setText(extractMode.getLabelRes());
  }

}
