/*
 * Runs a CRM record search screen. A CrmSearchFragment in R.id.container does the searching, while
 * this activity owns the query box and a record type dropdown in the action bar, and passes each
 * query of three or more characters, with the selected type, to the fragment. The dropdown list
 * (recordTypeOptions) is built lazily by loadRecordTypes from configuration stored in
 * CrmDatabaseManager. When an object's configuration is missing, its name is held in
 * pendingObjectName and a fetch is requested; ConfigReceiver then resumes the build through
 * onConfigChanged. Plan permissions loaded in onCreate decide which types are listed, which
 * choices show an upsell instead, and whether the create button works.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigReferenceToItem;
import com.garnelin.cirrusinsight.crm.database.ConfigSection;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Search;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.MenuItemCompat;
import unnamed.AppPreferences;
import unnamed.FabAnimator;
import unnamed.KeyboardHelper;
import unnamed.OptionGroup;

/**
 * The search user interface class.
 * This activity hosts a {@link CrmSearchFragment} that allows the
 * user to search various object types for a particular string.
 * On behalf of the fragment, the activity creates and populates a
 * dropdown menu to filter the search to a particular object type.
 */
public class CrmSearchActivity extends NavDrawerActivity
    implements View.OnClickListener, SearchView.OnQueryTextListener,
        CrmSearchFragment.Callbacks {
  static {
    // Runs once when the class loads, before any instance exists, so AppCompat can load vector
    // drawables from resources for every instance.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Request codes that tell results apart in onActivityResult; only the record type code is
   * handled there, and a record creation result falls through to the superclass.
   */
  private static final int ACTIVITY_REQUEST_RECORD_TYPE = 1001;
  private static final int ACTIVITY_REQUEST_RECORD_CREATION = 1002;

  /**
   * Parallel arrays: searchOptionTypes[i] is the type and searchOptionLabels[i] the string
   * resource for its label, so both must keep the same length and order.
   */
  public static final String[] searchOptionTypes = {
      "person",
      "universal"
  };
  public static final int[] searchOptionLabels = {
      R.string.search_option_person,
      R.string.search_option_power
  };

  protected SearchView searchView;
  /**
   * Created in onCreateOptionsMenu, so it is null until the menu exists; onActivityResult checks
   * for that and defers a choice into pendingRecordType.
   */
  protected TextView recordTypeDropdown;
  protected EditText searchEditText;
  /**
   * Restored from saved state and put back into the search view when the menu is created; cleared
   * whenever showSearchFragment shows a new fragment.
   */
  private String savedQuery;
  protected ImageView floatingActionButton;
  /**
   * Registered in onStart and unregistered in onStop, so config events are only handled while the
   * activity is started.
   */
  protected CrmServiceReceiver crmServiceReceiver;

  /**
   * Dropdown options: entries from addUniversalOptions first, then the others in case-insensitive
   * label order. Null means not yet built, and setting it to null makes the next loadRecordTypes
   * call rebuild it.
   */
  private ArrayList<TypedLabel> recordTypeOptions;
  /**
   * When true, a chosen record is returned to the caller as the activity result rather than
   * opened.
   */
  private boolean returnSelection;
  /**
   * False when launched with extraIsShowing, which stops updateFabVisibility from changing the
   * create button.
   */
  private boolean fabEnabled;

  /**
   * recordType is the type searches run against; pendingRecordType holds a choice made before the
   * dropdown view exists and is applied in onCreateOptionsMenu.
   */
  private String recordType, pendingRecordType;
  // Holds the CRM object which is currently being queried for associations.
  private String pendingObjectName;
  // The name of the field to query for.
  private String searchFieldName;
  // The field to query for.
  private ConfigSectionField searchField;

  /**
   * Effective search levels derived in loadPermissions; createPermission is read separately in
   * onCreate.
   */
  private Plan.PermissionValue
      universalSearchPermission,
      enhancedSearchPermission,
      standardSearchPermission,
      basicSearchPermission,
      createPermission;


  private static final String TAG = CrmSearchActivity.class.getSimpleName();

  private static void log(String msg) {
  }

  // Dynamically adds a CRM Object type as and option in the Search record
  // type selector.
  private String addConfigRecordType(String objectName) {
    // Returns null when the object's config is stored, whether or not the option passed the
    // permission check. It returns the unchanged name when the config is missing, so callers can
    // keep it as pendingObjectName and fetch it.
    ConfigItem configItem = CrmDatabaseManager.getInstance(this).getConfig(objectName);
    if (configItem != null) {
      String label = configItem.getLabel();
      int index = findInsertIndex(label);
      if (isRecordTypeAllowed(objectName))  {
        recordTypeOptions.add(index, new TypedLabel(objectName, label));
      }
      objectName = null;
    }
    return objectName;
  }

  /**
   * Adds the fixed options only to an empty list, so they always sit at the front. The universal
   * one is left out only when its permission is OFF, so an UPSELL value still lists it and
   * onActivityResult shows the upsell when it is picked.
   */
  private void addUniversalOptions() {
    if (recordTypeOptions != null && recordTypeOptions.isEmpty()) {
      for (int i = 0; i < searchOptionTypes.length; i++) {
        if (!searchOptionTypes[i].equalsIgnoreCase("universal") ||
            universalSearchPermission != Plan.PermissionValue.OFF) {
          recordTypeOptions.add(new TypedLabel(searchOptionTypes[i], getString(searchOptionLabels[i]), true));
        }
      }
    }
  }

  // Returns the master record type, or the last one if none is marked as master.
  private ConfigRecordType getConfigRecordType(String temp) {
    ConfigRecordType recordType = null;
    log("getConfigRecordType: recordType=" + temp);
    CrmDatabaseManager crmDatabaseManager = CrmDatabaseManager.getInstance(this);
    List<ConfigRecordType> configRecordTypes
        = crmDatabaseManager.getConfigRecordTypes(temp, false);
    // An empty list gives null and a single entry is returned as is. With several, the loop stops
    // at the first master, so types A, B (master), C give B, and with none marked it ends holding
    // C.
    if (configRecordTypes.size() > 0) {
      if (configRecordTypes.size() != 1) {
        for (ConfigRecordType rt : configRecordTypes) {
          recordType = rt;
          if (rt.isMaster()) {
            break;
          }
        }
      } else {
        recordType = configRecordTypes.get(0);
      }
    }
    return recordType;
  }

  /**
   * Looks up the layout for the object and id, then walks its sections in order and returns the
   * field from the first non-excluded section that has it. Gives null when the id is null or no
   * such layout or field exists.
   */
  private ConfigSectionField findSectionField(String objectName, String recordTypeId,
                                              String fieldName) {
    ConfigSectionField result = null;
    if (recordTypeId != null) {
      CrmDatabaseManager crmDatabaseManager = CrmDatabaseManager
          .getInstance(this);
      ConfigLayout layout = crmDatabaseManager.getConfigLayout(
          objectName, recordTypeId);
      if (layout != null) {
        List<ConfigSection> configSections = crmDatabaseManager
            .getConfigSections(layout);
        int total = configSections.size();
        for (int i = 0; i < total; i++) {
          ConfigSection configSection = configSections.get(i);
          // Ignore sections that are excluded.
          if (!configSection.isExclude()) {
            result = crmDatabaseManager.getConfigSectionField(configSection, fieldName);
            if (result != null)
              break;
          }
        }
      } else {
        Log.e(TAG, "unable to find layout: " + recordTypeId);
      }
    }

    return result;
  }

  // Adds record objects based on the value of a field config as an option
  // in the Search record type selector.
  private void addReferenceOptions(ConfigSectionField sectionField) {
    // A null field, as when findSectionField found nothing, adds no options.
    if (sectionField != null) {
      CrmDatabaseManager crmDatabaseManager = CrmDatabaseManager
          .getInstance(CrmSearchActivity.this);
      List<ConfigReferenceToItem> referenceToItems = crmDatabaseManager
          .getConfigReferenceToItems(sectionField);
      int numItems = referenceToItems.size();
      if (numItems > 0) {
        for (int i = 0; i < numItems; i++) {
          ConfigReferenceToItem item = referenceToItems
              .get(i);
          String type = item.getName();
          // Ensure the user has sufficient permissions.
          if (isRecordTypeAllowed(type)) {
            String label = item.getLabel();
            // The sorted insert keeps the non-fixed options in label order; no duplicate check is
            // made, so a type referenced twice is added twice.
            int index = findInsertIndex(label);
            recordTypeOptions.add(index, new TypedLabel(type, label));
          }
        }
      }
    }
  }

  // Get the record types referenced by a field of the Task object.
  // Returns the Task object name if its record type is not yet available.
  private String addTaskRecordType(String fieldName) {
    // Options come from the references of the given field (WhatId or WhoId in this file) on the
    // task layout chosen by getConfigRecordType. The returned "task" lets callers fetch the task
    // config and retry in onConfigChanged.
    String configObject = "task";
    ConfigRecordType recordType = getConfigRecordType(configObject);
    if (recordType != null) {
      ConfigSectionField field = findSectionField(configObject,
          recordType.getLayoutId(), fieldName);
      addReferenceOptions(field);
      configObject = null;
    }
    return configObject;
  }

  /**
   * Collects the labels of the leading run of entries whose isCustom() is true, stopping at the
   * first other entry; onClick uses its length as the start of the second group.
   */
  private String[] getEnabledRecordTypeNames() {
    List<String> types = new ArrayList<>();
    if (recordTypeOptions != null) {
      int size = recordTypeOptions.size();
      for (int i = 0; i < size; i++) {
        TypedLabel typedLabel = recordTypeOptions.get(i);
        if (typedLabel.isCustom())
          types.add(typedLabel.getLabel());
        else
          break;
      }
    }
    return types.toArray(new String[types.size()]);
  }

  /**
   * Copies labels from start up to but not including end, so start 2 and end 5 gives the labels at
   * 2, 3 and 4. Returns null when the range is empty or out of bounds, or when the list is null.
   */
  private String[] getRecordTypeNamesRange(int start, int end) {
    String[] types = null;
    if (recordTypeOptions != null && start >= 0 && end <= recordTypeOptions.size()) {
      int offset = end - start;
      if (offset > 0) {
        types = new String[offset];
        for (int i = 0, j = start; j < end; i++, j++) {
          TypedLabel typedLabel = recordTypeOptions.get(j);
          types[i] = typedLabel.getLabel();
        }
      }
    }
    return types;
  }

  /**
   * Acts only when the button is enabled for this launch, the config is known and creating is not
   * OFF. In that case createable objects show the button and others hide it; otherwise the
   * button's state is left unchanged.
   */
  private void updateFabVisibility(ConfigItem config) {
    if (fabEnabled && config != null && createPermission != Plan.PermissionValue.OFF) {
      if (config.isCreateable())
        FabAnimator.showFab(floatingActionButton);
      else
        FabAnimator.hideFab(floatingActionButton);
    }
  }

  /**
   * Shows the matching option's label in the dropdown and adopts its type; a null or unlisted type
   * falls back to index 0. Returns true only when recordType changed: with "person" selected,
   * choosing "lead" sets recordType to "lead" and returns true, while choosing "person" again
   * returns false. An empty list changes nothing.
   */
  private boolean selectRecordType(String type) {
    boolean showingSearch = false;
    int selectedIndex = indexOfRecordType(type);
    if (selectedIndex < recordTypeOptions.size()) {
      TypedLabel typedLabel = recordTypeOptions.get(selectedIndex);

      log("setRecordTypeSelection: " + typedLabel.getLabel());
      recordTypeDropdown.setText(typedLabel.getLabel());
      if (recordType == null || !recordType.equalsIgnoreCase(typedLabel.getType())) {
        showingSearch = true;
        recordType = typedLabel.getType();
      }
    }
    return showingSearch;
  }

  /**
   * Returns the position of the first non-fixed entry whose label sorts after the new one,
   * ignoring case, or else the end of the list. Entries with isCustom() true are skipped, so with
   * them at the front, additions land after them. Example: with Account and Lead listed, Contact
   * goes in at Lead's index and Zebra goes to the end.
   */
  private int findInsertIndex(String label) {
    int index = recordTypeOptions != null ? recordTypeOptions.size() : 0;
    for (int i = 0; i < recordTypeOptions.size(); i++) {
      TypedLabel typedLabel = recordTypeOptions.get(i);
      if (!typedLabel.isCustom()) {
        int cmp = label.compareToIgnoreCase(typedLabel.getLabel());
        if (cmp < 0) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * Returns the container's fragment only when its tag matches, ignoring case. Gives null before
   * the first fragment transaction has run or while another fragment is showing.
   */
  private CrmSearchFragment getSearchFragment() {
    FragmentManager manager = getSupportFragmentManager();
    CrmSearchFragment searchFragment = null;

    Fragment fragment = manager.findFragmentById(R.id.container);
    if (fragment != null && "CrmSearchFragment".equalsIgnoreCase(fragment.getTag()))
      searchFragment = (CrmSearchFragment) fragment;
    return searchFragment;
  }

  /**
   * Returns the first case-insensitive match on type, or 0 when the type is null or unlisted,
   * which makes the first option the fallback selection.
   */
  private int indexOfRecordType(String type) {
    int selectedIndex = 0;

    if (type != null) {
      int size = recordTypeOptions.size();
      for (int i = 0; i < size; i++) {
        TypedLabel label = recordTypeOptions.get(i);
        if (label.getType().equalsIgnoreCase(type)) {
          selectedIndex = i;
          break;
        }
      }
    }
    return selectedIndex;
  }

  /**
   * Fragment callback that changes the selection without rerunning the search, unlike the dropdown
   * path in onActivityResult.
   */
  @Override
  public void onRecordTypeChosen(String recordType) {
    selectRecordType(recordType);
  }

  /**
   * Derives effective levels so a higher tier never leaves a lower one weaker. A tier that ends up
   * ON makes every lower tier ON; a tier at UPSELL turns each lower tier that is not ON into
   * UPSELL; otherwise the plan's own values are kept. Example: universal OFF, enhanced UPSELL and
   * standard OFF give enhanced UPSELL and standard UPSELL. Basic search is always ON.
   */
  private void loadPermissions() {
    Plan.PermissionValue tempPermission;

    tempPermission = CrmHelper.getPermissionValue(this, Plan.Permission.UNIVERSAL_SEARCH);
    Plan.PermissionValue universal = tempPermission;
    tempPermission = CrmHelper.getPermissionValue(this, Plan.Permission.ENHANCED_SEARCH);
    Plan.PermissionValue enhanced = tempPermission;
    tempPermission = CrmHelper.getPermissionValue(this, Plan.Permission.STANDARD_SEARCH);
    Plan.PermissionValue standard = tempPermission;

    basicSearchPermission = Plan.PermissionValue.ON;
    universalSearchPermission = universal;
    if (universal == Plan.PermissionValue.ON) {
      enhancedSearchPermission = Plan.PermissionValue.ON;
      standardSearchPermission = Plan.PermissionValue.ON;
    } else if (universal == Plan.PermissionValue.UPSELL) {
      if (enhanced == Plan.PermissionValue.ON) {
        enhancedSearchPermission = Plan.PermissionValue.ON;
        standardSearchPermission = Plan.PermissionValue.ON;
      } else {
        enhancedSearchPermission = Plan.PermissionValue.UPSELL;
        if ( standard == Plan.PermissionValue.ON ) {
          standardSearchPermission = Plan.PermissionValue.ON;
        } else {
          standardSearchPermission = Plan.PermissionValue.UPSELL;
        }
      }
    } else {
      enhancedSearchPermission = enhanced;
      if (enhanced == Plan.PermissionValue.ON) {
        standardSearchPermission = Plan.PermissionValue.ON;
      } else if (enhanced == Plan.PermissionValue.UPSELL) {
        if ( standard == Plan.PermissionValue.ON ) {
          standardSearchPermission = Plan.PermissionValue.ON;
        } else {
          standardSearchPermission = Plan.PermissionValue.UPSELL;
        }
      } else {
        standardSearchPermission = standard;
      }
    }
  }

  /**
   * Because && binds tighter than ||, this reads as (ends in __c and enhanced not OFF) or (not
   * account/person and standard not OFF) or (account/person). Account and person therefore always
   * pass. recordType must be non-null, since endsWith is called on it first.
   */
  private boolean isRecordTypeAllowed(String recordType) {
    boolean allowed = recordType.endsWith("__c")
        && enhancedSearchPermission != Plan.PermissionValue.OFF
        || ! isPersonOrAccount(recordType)
        && standardSearchPermission != Plan.PermissionValue.OFF
        || isPersonOrAccount(recordType);
    return allowed;
  }

  /**
   * Exact, case-sensitive match on "account" or "person"; null gives false.
   */
  private boolean isPersonOrAccount(String recordType) {
    boolean result = false;
    if (recordType != null) {
      result = recordType.equals("account") ||
          recordType.equals("person");
    }
    return result;
  }

  /**
   * In return mode the record is packed into the result intent. The activity finishes only when
   * recordId is non-null, so a selection without an id sets the result but keeps the search open.
   * Otherwise CrmParentActivity opens the record.
   */
  @Override
  public void onRecordSelected(String recordType, String recordId,
                               String recordName, String recordLabel) {
    log("onSearchResultSelected: recordType = " + recordType
        + ", recordLabel=" + recordLabel + ", recordId = "
        + recordId + ", recordName = " + recordName);
    if (returnSelection) {
      Intent intent = new Intent();
      intent.putExtra("resultRecordId", recordId);
      intent.putExtra("resultRecordLabel", recordLabel);
      intent.putExtra("resultRecordName", recordName);
      intent.putExtra("resultRecordType", recordType);
      setResult(RESULT_OK, intent);
      if (recordId != null)
        finish();
    } else {
      CrmParentActivity.openRecord(this, recordType, recordId, recordName);
    }
  }

  /**
   * The first fragment is added without a back stack entry; later ones replace it and are pushed
   * onto the back stack. Clearing savedQuery stops onCreateOptionsMenu from putting an old query
   * into the new search. The recordType set here may be overridden right after by onCreate.
   */
  protected void showSearchFragment(String recordType, String recordId, String recordName,
                          Search search) {
    Fragment searchFragment = CrmSearchFragment.newInstance(recordId, recordName, search);
    searchFragment.setHasOptionsMenu(true);
    if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
      replaceFragment(searchFragment, "CrmSearchFragment");
    } else {
      addSearchFragment(searchFragment, "CrmSearchFragment");
    }
    setTitle("");
    if (createPermission != Plan.PermissionValue.OFF)
      FabAnimator.showFab(floatingActionButton);
    this.recordType = recordType;
    this.savedQuery = null;
  }

  protected void replaceFragment(Fragment newFragment, String tag) {
    log("replaceFragment: tag = " + tag);
    FragmentManager manager = getSupportFragmentManager();
    manager.beginTransaction().addToBackStack(null)
        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
            R.anim.exit_to_right)
        .replace(R.id.container, newFragment, tag).commit();
    // Running the transaction now means findFragmentById already returns the new fragment when
    // invalidateOptionsMenu leads to onPrepareOptionsMenu, which shows the search item and loads
    // record types.
    manager.executePendingTransactions();
    invalidateOptionsMenu();
  }

  protected void addSearchFragment(Fragment newFragment, String tag) {
    log("addFragment: tag = " + tag);
    FragmentManager manager = getSupportFragmentManager();
    // Unlike replaceFragment, this commit is not executed right away, so the container can still
    // look empty to lookups until the transaction runs.
    manager.beginTransaction().add(R.id.container, newFragment, tag).commit();
  }

  /**
   * Resumes a build that stopped on missing config, but only for the object named in
   * pendingObjectName. A set searchFieldName means the missing object was the task config, so the
   * task field's references are read again; otherwise the single object is added and the create
   * button updated. If the list was reset to null meanwhile, nothing is added. The pending name is
   * cleared in every matching case, even when the config is still incomplete.
   */
  protected void onConfigChanged(ConfigItem configItem) {
    if (pendingObjectName != null
        && pendingObjectName.equalsIgnoreCase(configItem.getObject())) {
      if (recordTypeOptions != null) {
        if (searchFieldName != null)
          addTaskRecordType(searchFieldName);
        else {
          updateFabVisibility(configItem);
          addConfigRecordType(pendingObjectName);
        }
        selectRecordType(recordType);
      }
      pendingObjectName = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // searchField is stored in its string form and rebuilt with the String constructor in
    // onCreate. The built option list is saved as parcelables so a restored activity skips
    // rebuilding it; a pending config request is not saved.
    if (searchField != null)
      outState.putString("savedField", searchField.toString());
    outState.putString("savedFieldName", searchFieldName);
    outState.putString("savedRecordType", recordType);
    if (searchView != null)
      outState.putString("savedQuery", searchView.getQuery().toString());

    outState.putParcelableArrayList("savedRecordItems", recordTypeOptions);
  }

  protected void navigateBack() {
    // Pops one fragment synchronously so the menu refresh sees the previous fragment. It then
    // hides the create button whenever creating is not OFF, even if the back stack was empty.
    FragmentManager manager = getSupportFragmentManager();
    if (manager.getBackStackEntryCount() > 0) {
      manager.popBackStackImmediate();
      manager.executePendingTransactions();
      invalidateOptionsMenu();
    }
    if (createPermission != Plan.PermissionValue.OFF)
      FabAnimator.hideFab(floatingActionButton);
  }

  @Override
  public void onBackPressed() {
    // Hides the keyboard from the focused view and hides the create button before the default back
    // handling runs.
    View v = getCurrentFocus();
    if (v != null)
      KeyboardHelper.hideKeyboard(this, v);
    if (createPermission != Plan.PermissionValue.OFF)
      FabAnimator.hideFab(floatingActionButton);
    super.onBackPressed();
  }

  /**
   * Compares the container's current fragment tag with the given one, ignoring case; a null tag or
   * an empty container gives false.
   */
  protected boolean isSearchFragmentShowing(String tag) {
    boolean result = false;
    if (tag != null) {
      FragmentManager manager = getSupportFragmentManager();
      Fragment fragment = manager.findFragmentById(R.id.container);
      if (fragment != null) {
        result = tag.equalsIgnoreCase(fragment.getTag());
      }
    }
    return result;
  }

  // The CrmSearchActivity needs to know if the CrmSearchFragment is
  // currently visible so it can show its associated options menu.
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    log("onPrepareOptionsMenu");
    boolean isSearchShowing = isSearchFragmentShowing("CrmSearchFragment");

    int size = menu.size();
    for (int i = 0; i < size; i++) {
      MenuItem item = menu.getItem(i);
      if (item.getItemId() == R.id.menu_search) {
        log("menu_search");
        item.setVisible(isSearchShowing);
        // Runs on every menu preparation while the search shows. It rebuilds only a null list, but
        // each call reselects the record type or repeats a pending config request.
        if (isSearchShowing)
          loadRecordTypes();
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent intent) {
    switch (requestCode) {
      case ACTIVITY_REQUEST_RECORD_TYPE:
        log("onActivityResult: " + resultCode);
        if (resultCode == RESULT_OK) {
          // The index is a position in recordTypeOptions as a whole, the same flat indexing sent
          // as extraSelectionIndex in onClick; an index past the end is ignored.
          int selectedIndex = intent.getIntExtra("resultSelectionIndex", 0);
          if (recordTypeOptions != null && selectedIndex < recordTypeOptions.size()) {
            TypedLabel selectedLabel = recordTypeOptions.get(selectedIndex);

            String type = recordTypeOptions.get(selectedIndex).getType();
            // Upsell checks run in order and the first match wins: universal, then custom __c
            // types, then other non-account/person types, then account and person. For example, a
            // __c type under enhanced UPSELL shows the enhanced upsell even if standard is ON. No
            // selection is made when an upsell is shown.
            if ("universal".equalsIgnoreCase(type) &&
                universalSearchPermission == Plan.PermissionValue.UPSELL) {
              showUpsell(Plan.Permission.UNIVERSAL_SEARCH);
            } else if (type != null && type.endsWith("__c")
                && enhancedSearchPermission == Plan.PermissionValue.UPSELL) {
              showUpsell(Plan.Permission.ENHANCED_SEARCH);
            } else if (!isPersonOrAccount(type) &&
                standardSearchPermission == Plan.PermissionValue.UPSELL) {
              showUpsell(Plan.Permission.STANDARD_SEARCH);
            } else if (isPersonOrAccount(type) &&
                basicSearchPermission == Plan.PermissionValue.UPSELL) {
              showUpsell(Plan.Permission.BASIC_SEARCH);
            } else {
              // Before onCreateOptionsMenu has created the dropdown, the type is kept in
              // pendingRecordType and applied there; otherwise a changed type reruns the current
              // query at once.
              if (recordTypeDropdown != null) {
                boolean showingSearch = selectRecordType(type);
                if (showingSearch) {
                  onQueryTextSubmit(searchEditText.getText().toString());
                  if (searchView.hasFocus())
                    searchView.clearFocus();
                }
              } else
                pendingRecordType = type;
            }

            // Only universal and person are remembered, even when an upsell was shown instead;
            // onCreate reads this back as the starting type.
            if ("universal".equals(type) ||
                "person".equals(type)) {
              AppPreferences.getInstance(this)
                  .setLastCrmSearchType(type)
                  .commit();
            }
          }
        }
        break;

    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onClick(View v) {
    if (v == floatingActionButton) {
      // Only ON opens the creation screen and UPSELL shows the upsell; onCreate never attaches
      // this listener when the permission is OFF.
      if (createPermission == Plan.PermissionValue.ON) {
        log("onClick - create record type = " + recordType);
        Intent intent = new Intent(this, CrmRecordActivity.class);
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", recordType);
        startActivityForResult(intent, ACTIVITY_REQUEST_RECORD_CREATION);
      } else {
        showUpsell(Plan.Permission.CREATE_RECORDS);
      }
    } else if (v == recordTypeDropdown) {
      if (recordTypeOptions != null && recordTypeOptions.size() > 0) {
        log("selected record type = " + recordType);
        OptionGroup optionGroup[] = null;

        int optionConsumed = 0;
        // Two groups are built when the list starts with fixed entries: the leading fixed run,
        // then the remaining CRM types. Otherwise one group holds them all. For example, with
        // universal and person first and three CRM types after, group 0 gets two names and group 1
        // gets the names at 2 to 4. If every entry is fixed, the second group receives null from
        // getRecordTypeNamesRange.
        int totalOptionGroups = 1;
        if (recordTypeOptions.get(0).isCustom())
          totalOptionGroups = 2;
        optionGroup = new OptionGroup[totalOptionGroups];
        String optionNames[];
        if (totalOptionGroups > 1) {
          optionNames = getEnabledRecordTypeNames();
          optionConsumed = optionNames.length;
          optionGroup[0] = new OptionGroup(getString(R.string.search_cirrus_insight_records),
                                          optionNames);
          optionGroup[1] = new OptionGroup(getString(R.string.search_crm_records),
                                           getRecordTypeNamesRange(optionConsumed, recordTypeOptions.size()));
        } else {
          optionNames = getRecordTypeNamesRange(0, recordTypeOptions.size());
          optionGroup[0] = new OptionGroup(getString(R.string.search_crm_records),
              optionNames);
        }
        Intent intent = new Intent(this, SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getString(R.string.title_record_type));
        intent.putExtra("extraTitleBackground", 0);
        intent.putExtra("extraOptionsArray", optionGroup);
        // The selection index is the flat position in recordTypeOptions, matching how
        // onActivityResult reads the result.
        intent.putExtra("extraSelectionIndex", indexOfRecordType(recordType));
        startActivityForResult(intent, ACTIVITY_REQUEST_RECORD_TYPE);
      }
    }
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    log("onQueryTextSubmit: s = " + query + ", recordType = " + recordType);
    // Queries under three characters are ignored, so "ab" starts nothing while "abc" searches.
    // True is returned either way, so the SearchView takes no default action.
    if (query != null && query.length() >= 3) {
      CrmSearchFragment searchFragment = getSearchFragment();
      if (searchFragment != null)
        searchFragment.startSearch(query, recordType);
    }
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Clearing the text clears the fragment's results and consumes the event; any other change
    // returns false and waits for a submit.
    if (newText.isEmpty()) {
      CrmSearchFragment searchFragment = getSearchFragment();
      if (searchFragment != null)
        searchFragment.clearResults();
      return true;
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle inState) {
    super.onCreate(inState);
    log("onCreate");

    Intent intent;
    String recordId, recordName;

    setContentView(R.layout.activity_drawer);
    setNavDrawerEnabled(true);

    loadPermissions();
    // Read after loadPermissions, this value controls the create button's listener and visibility
    // from here on.
    createPermission = CrmHelper.getPermissionValue(this, Plan.Permission.CREATE_RECORDS);
    floatingActionButton = (ImageView) findViewById(R.id.floating_action_button);

    intent = getIntent();
    boolean isShowing = intent.getBooleanExtra("extraIsShowing", false);
    boolean navDrawerEnabled
        = intent.getBooleanExtra("extraNavDrawerEnabled", false);
    returnSelection = intent.getBooleanExtra("extraReturnSelection", false);

    // A launch that shows the search at once disables updateFabVisibility.
    fabEnabled = ! isShowing;

    if (! navDrawerEnabled) {
      setDrawerIndicatorEnabled(false);
      setNavDrawerEnabled(false);
      setNavigationIconRes(R.drawable.ic_close_20dp);
    }

    // A fresh launch with extraIsShowing opens the search now. On restore, the fragment manager
    // brings back the fragment, so only the activity fields are reloaded.
    if (inState == null) {
      if (isShowing) {
        long id = intent.getLongExtra("extraConfigSectionFieldId", -1);
        if (id != -1) {
          searchField = CrmDatabaseManager.getInstance(this)
              .getConfigSectionField(id);
        }
        // Defaults to WhatId references; loadRecordTypes may change it according to the intent's
        // extraSearchRecordType.
        searchFieldName = "WhatId";
        String defaultRecordType = intent.getStringExtra("extraSearchDefaultRecordType");
        recordId = intent.getStringExtra("extraRecordId");
        recordName = intent.getStringExtra("extraRecordName");
        showSearchFragment(defaultRecordType, recordId, recordName, null);
        // Without a record id, the last saved type is used, but universal is kept only with
        // universal search ON; any other value becomes person. This overrides the type just set by
        // showSearchFragment.
        if (recordId == null) {
          recordType = AppPreferences.getInstance(this).getLastCrmSearchType();
          if (!recordType.equals("universal") ||
              universalSearchPermission != Plan.PermissionValue.ON)
            recordType = "person";
        }
      }
    } else {
      String tempField = inState.getString("savedField");
      if (tempField != null)
        searchField = new ConfigSectionField(tempField);
      searchFieldName = inState.getString("savedFieldName");
      recordType = inState.getString("savedRecordType");
      savedQuery = inState.getString("savedQuery");

      recordTypeOptions = inState.getParcelableArrayList("savedRecordItems");
    }
    // The button starts hidden, and its listener is attached only when creating is not OFF.
    FabAnimator.hideFabImmediately(floatingActionButton);
    if (createPermission != Plan.PermissionValue.OFF)
      floatingActionButton.setOnClickListener(this);

    crmServiceReceiver = new CrmServiceReceiver(new ConfigReceiver());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    log("onCreateOptionsMenu");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.crm_search, menu);

    MenuItem searchItem = menu.findItem(R.id.menu_search);
    View customView = MenuItemCompat.getActionView(searchItem);

    // The dropdown and search box come from the menu item's action view, so they exist only from
    // this point on.
    recordTypeDropdown = (TextView) customView.findViewById(R.id.crmRecordDropdown);
    recordTypeDropdown.setOnClickListener(this);
    recordTypeDropdown.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_12dp_white, 0);

    searchView = (SearchView) customView.findViewById(R.id.crmSearchView);
    searchView.setIconifiedByDefault(false);
    searchView.setOnQueryTextListener(this);

    int margin = (int) getResources().getDimension(R.dimen.small_padding);
    LinearLayout searchEditFrame = (LinearLayout)
        searchView.findViewById(R.id.search_edit_frame);
    // The edit frame's side margins are zeroed in its existing layout params object.
    if (searchEditFrame != null) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
          searchEditFrame.getLayoutParams();
      log("leftMargin = " + params.leftMargin + ", rightMargin = " + params.rightMargin);
      params.leftMargin = 0;
      params.rightMargin = 0;
    }

    searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
    if (searchEditText != null) {
      searchEditText.setHint(R.string.crm_search_hint);
      searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.f);
      ViewGroup.LayoutParams params = searchEditText.getLayoutParams();
      float height = getResources().getDimension(R.dimen.crm_search_view_height);
      params.height = (int) height;
      searchEditText.setLayoutParams(params);
      searchEditText.setPadding(margin, 0, margin, 0);
      // A restored query is shown without being submitted; otherwise the search box takes focus.
      if (savedQuery != null)
        searchView.setQuery(savedQuery, false);
      else
        searchView.requestFocus();
    } else {
      log("cannot access search text");
    }

    // A type chosen before the dropdown existed is applied now and cleared.
    if (pendingRecordType != null) {
      selectRecordType(pendingRecordType);
      pendingRecordType = null;
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
    log("onResume");
  }

  @Override
  protected void onStart() {
    super.onStart();
    log("onStart");
    // Pairs with onStop, so ConfigReceiver only reacts between onStart and onStop; a request left
    // pending is sent again by the next loadRecordTypes call.
    CrmHelper.registerReceiver(this, crmServiceReceiver);
  }

  @Override
  protected void onStop() {
    super.onStop();
    log("onStop");
    CrmHelper.unregisterReceiver(this, crmServiceReceiver);
  }


  protected void startSearchFromField(ConfigSectionField field, String recordType,
                                      String recordId, String recordName) {
    // A different field, compared by name ignoring case, or a null on either side resets the
    // option list so loadRecordTypes rebuilds it from the new field's references; the same field
    // keeps the built list.
    if (searchField == null || field == null
        || ! searchField.getName().equalsIgnoreCase(field.getName())) {
      searchField = field;
      recordTypeOptions = null;
    }
    showSearchFragment(recordType, recordId, recordName, null);
  }

  protected void startSearchWithResults(String fieldName, String recordType, String recordId,
                                        String recordName, Search search) {
    // Same reset rule, keyed on the field name; the given Search is handed to the new fragment.
    if (searchFieldName == null || ! searchFieldName.equalsIgnoreCase(fieldName)) {
      searchFieldName = fieldName;
      recordTypeOptions = null;
    }
    showSearchFragment(recordType, recordId, recordName, search);
  }

  protected void loadRecordTypes() {
    log("loadRecordTypes selected record type = " + recordType);

    // The list is built only once; a restored or already built list is reused, and so is a
    // config request still pending for it.
    if (recordTypeOptions == null) {
      pendingObjectName = null;
      recordTypeOptions = new ArrayList<>();
      // extraSearchRecordType picks the source. "all" lists the fixed options, contact, lead, task
      // and the task's WhatId references; "person" and "universal" list the task's WhoId or WhatId
      // references; any other value lists that single object and selects it.
      String searchRecordType = getIntent().getStringExtra("extraSearchRecordType");
      if (searchRecordType != null) {
        if (searchRecordType.equals("all")) {
          searchFieldName = "WhatId";
          addUniversalOptions();
          addConfigRecordType("contact");
          addConfigRecordType("lead");
          addConfigRecordType("task");
          // Only the task record type result is kept as pending; a missing contact, lead or task
          // config in the calls above is not fetched.
          pendingObjectName = addTaskRecordType(searchFieldName);
        } else if (searchRecordType.equals("person")) {
          recordType = getIntent().getStringExtra("extraSearchDefaultRecordType");
          searchFieldName = "WhoId";
          pendingObjectName = addTaskRecordType(searchFieldName);
        } else if (searchRecordType.equals("universal")) {
          recordType = getIntent().getStringExtra("extraSearchDefaultRecordType");
          searchFieldName = "WhatId";
          pendingObjectName = addTaskRecordType(searchFieldName);

        } else {
          recordType = searchRecordType;
          searchFieldName = null;
          pendingObjectName = addConfigRecordType(searchRecordType);
        }
      } else {
        // Without the extra, the options come from the field set by startSearchFromField, or
        // failing that from the task field named by searchFieldName.
        if (searchField != null) {
          addReferenceOptions(searchField);
        } else if (searchFieldName != null) {
          pendingObjectName = addTaskRecordType(searchFieldName);
        }
      }
    }

    // While a config is missing, the fetch is requested and selection waits for onConfigChanged;
    // otherwise the current type is selected, falling back to the first option.
    if (pendingObjectName != null) {
      CrmServiceTask.requestObjectFields(this, pendingObjectName);
    } else {
      selectRecordType(recordType);
    }
  }

  /**
   * Returns the stored config, or null after requesting a fetch; a null object gives null. The
   * fetched config reaches onConfigChanged, which acts on it only if its object matches
   * pendingObjectName.
   */
  protected ConfigItem getConfigItem(String object) {
    ConfigItem configItem = null;
    if (object != null) {
      configItem = CrmDatabaseManager
          .getInstance(this)
          .getConfig(object);
      if (configItem == null) {
        CrmServiceTask.requestObjectFields(this, object);
      }
    }
    return configItem;
  }

  private class ConfigReceiver extends CrmHelper.CrmEventAdapter {
    @Override
    public void onConfigReceived(int result, ConfigItem configItem) {
      // Only a result of -1 that carries a config is passed on; other results are dropped.
      if (result == -1 && configItem != null) {
        log("onConfigReceived: " + result);
        onConfigChanged(configItem);
      }
    }
  }

}
