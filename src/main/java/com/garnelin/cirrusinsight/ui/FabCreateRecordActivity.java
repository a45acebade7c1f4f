package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.RecordMenu;
import com.garnelin.cirrusinsight.crm.database.RecordOption;
import com.garnelin.cirrusinsight.ui.widget.RecordMenuLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu the floating action button opens: call, compose, log a call (each when its extra
 * enables it) and the record types to create, from extraContextRecordItems or, with
 * extraEnableRecordMenu, the CRM record menu. The choice goes back to the caller, which passes
 * the result to a FabCreateRecordCallbacks or ResultHandler.
 */
public class FabCreateRecordActivity extends FabBaseActivity
        implements RecordMenuLayout.OnOptionClickListener, View.OnClickListener {

    private static final int ACTION_CALL = 1;
    private static final int ACTION_COMPOSE_EMAIL = 2;
    private static final int ACTION_LOG_CALL = 3;
    private static final int ACTION_RECORD_TYPE = 4;
    private static final int ACTION_PERMISSION_DENIED = 5;

    /**
     * Turns the menu's result into calls; a cancelled menu calls nothing.
     */
    public abstract static class FabCreateRecordCallbacks {
        public void onCall() {
        }

        public void onComposeEmail() {
        }

        public void onLogCall() {
        }

        public void onRecordTypeChosen(String recordType) {
        }

        public void onPermissionDenied(Plan.Permission permission) {
        }

        public void dispatchResult(Context context, int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            switch (data.getIntExtra("resultAction", 0)) {
                case ACTION_CALL:
                    onCall();
                    break;
                case ACTION_COMPOSE_EMAIL:
                    onComposeEmail();
                    break;
                case ACTION_LOG_CALL:
                    onLogCall();
                    break;
                case ACTION_RECORD_TYPE:
                    onRecordTypeChosen(data.getStringExtra("resultRecordType"));
                    break;
                case ACTION_PERMISSION_DENIED:
                    onPermissionDenied(
                            (Plan.Permission) data.getSerializableExtra("resultPermission"));
                    break;
            }
        }
    }

    /**
     * The same result for a caller that offers composing and record types only.
     */
    public abstract static class ResultHandler {
        public void onComposeEmail() {
        }

        public void onRecordTypeSelected(String recordType) {
        }

        public void onUpgradeRequired(Plan.Permission permission) {
        }

        public void handleResult(Context context, int resultCode, Intent data) {
            new FabCreateRecordCallbacks() {
                @Override
                public void onComposeEmail() {
                    ResultHandler.this.onComposeEmail();
                }

                @Override
                public void onRecordTypeChosen(String recordType) {
                    onRecordTypeSelected(recordType);
                }

                @Override
                public void onPermissionDenied(Plan.Permission permission) {
                    onUpgradeRequired(permission);
                }
            }.dispatchResult(context, resultCode, data);
        }
    }

    private final List<TypedLabel> recordTypes = new ArrayList<>();

    private void finishWithAction(int action, Intent data) {
        data.putExtra("resultAction", action);
        setResult(RESULT_OK, data);
        finish();
    }

    private void chooseRecordType(TypedLabel recordType) {
        if (CrmHelper.isPermissionOn(this, Plan.Permission.CREATE_RECORDS)) {
            finishWithAction(ACTION_RECORD_TYPE,
                    new Intent().putExtra("resultRecordType", recordType.getType()));
        } else {
            finishWithAction(ACTION_PERMISSION_DENIED,
                    new Intent().putExtra("resultPermission", Plan.Permission.CREATE_RECORDS));
        }
    }

    private int getDotColor(String type) {
        int colorRes = "contact".equals(type) ? R.color.crm_record_contact
                : "lead".equals(type) ? R.color.crm_record_lead : R.color.crm_record_none;
        return ContextCompat.getColor(this, colorRes);
    }

    private void showAction(int viewId, String extra) {
        View view = findViewById(viewId);
        view.setVisibility(getIntent().getBooleanExtra(extra, false) ? View.VISIBLE : View.GONE);
        view.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fab_create_record);

        Intent intent = getIntent();
        ArrayList<TypedLabel> items = intent.getParcelableArrayListExtra("extraContextRecordItems");
        if (items != null) {
            recordTypes.addAll(items);
        }
        if (intent.getBooleanExtra("extraEnableRecordMenu", false)) {
            RecordMenu recordMenu = CrmDatabaseManager.getInstance(this).getRecordMenu();
            if (recordMenu != null) {
                for (RecordOption option : recordMenu.getOptions()) {
                    if (!option.isExcluded()) {
                        recordTypes.add(new TypedLabel(option.getType(), option.getLabel()));
                    }
                }
            }
        }

        RecordMenuLayout recordMenuLayout = (RecordMenuLayout) findViewById(R.id.record_menu);
        for (TypedLabel recordType : recordTypes) {
            recordMenuLayout.addOption(getDotColor(recordType.getType()), recordType.getLabel());
        }
        recordMenuLayout.setOnOptionClickListener(this);

        showAction(R.id.fab_call, "extraEnableCall");
        showAction(R.id.fab_compose_email, "extraEnableComposeEmail");
        showAction(R.id.fab_log_call, "extraEnableLogCall");
        getFabImage().setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fab_call) {
            finishWithAction(ACTION_CALL, new Intent());
        } else if (id == R.id.fab_compose_email) {
            finishWithAction(ACTION_COMPOSE_EMAIL, new Intent());
        } else if (id == R.id.fab_log_call) {
            finishWithAction(ACTION_LOG_CALL, new Intent());
        } else {
            finish();
        }
    }

    @Override
    public void onRecordSelected(RecordMenuLayout menu, int index) {
        chooseRecordType(recordTypes.get(index));
    }

    @Override
    public void onEditRecordMenu(RecordMenuLayout menu) {
        // The menu is shown read-only here.
    }

    /**
     * Lists every record type when not all of them fit above the button.
     */
    @Override
    public void onViewMoreRecords(RecordMenuLayout menu) {
        String[] labels = new String[recordTypes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = recordTypes.get(i).getLabel();
        }
        new AlertDialog.Builder(this)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseRecordType(recordTypes.get(which));
                    }
                })
                .show();
    }

    @Override
    public int getCollapsedIconRes() {
        return R.drawable.ic_add_20dp;
    }

    @Override
    public int getExpandedIconRes() {
        return R.drawable.ic_close_20dp;
    }

    @Override
    public ImageView getFabImage() {
        return (ImageView) findViewById(R.id.fab_image);
    }
}
