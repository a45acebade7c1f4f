/*
 * Runs a single permission request for a caller that started it for a result. onCreate reads the
 * permission and finishes at once when it is missing or already held. Otherwise it asks, first
 * showing a rationale dialog that can't be dismissed when Android advises one and a rationale text
 * exists. The saved requested flag keeps a recreated activity from asking a second time, and
 * onRequestPermissionsResult turns the answer into the result intent.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garnelin.cirrusinsight.R;

import unnamed.PermissionUtils;

/**
 * Asks for the runtime permission named by "extraManifestPermission", showing its rationale first
 * when Android advises it, and returns RESULT_OK with "resultIsAccessGranted".
 */
public class PermissionRequestActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches; an answer with any other code leaves
     * the activity open.
     */
    private static final int REQUEST_PERMISSION = 1;

    private String permission;

    /**
     * Set once the system prompt has been asked for, and saved across recreation so that onCreate
     * does not ask again.
     */
    private boolean requested;

    /**
     * The result code is RESULT_OK even on denial, so the caller must read the outcome from the
     * boolean extra.
     */
    private void finishWithResult(boolean granted) {
        Intent data = new Intent();
        data.putExtra("resultIsAccessGranted", granted);
        setResult(RESULT_OK, data);
        finish();
    }

    private void requestPermission() {
        // Set before asking, so a rotation while the system prompt is up saves the flag as true.
        requested = true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("requested", requested);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra("extraManifestPermission");

        // After recreation the pending request answers through onRequestPermissionsResult.
        if (savedInstanceState != null && savedInstanceState.getBoolean("requested")) {
            requested = true;
            return;
        }

        // A missing extra counts as denied rather than as an error.
        if (permission == null) {
            finishWithResult(false);
        } else if (PermissionUtils.hasPermission(this, permission)) {
            finishWithResult(true);
        } else {
            // Android advises a rationale only after an earlier denial; otherwise, or when no
            // rationale text exists, the system prompt comes straight away.
            String rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                    ? PermissionUtils.getRationale(this, permission) : null;
            if (rationale != null) {
                // While this dialog shows, requested is still false, so a recreation makes
                // onCreate show the dialog again.
                new AlertDialog.Builder(this)
                        .setMessage(rationale)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_okay,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermission();
                                    }
                                })
                        .show();
            } else {
                requestPermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, counts as denied; only
            // one permission is asked, so only the first entry is read.
            finishWithResult(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
