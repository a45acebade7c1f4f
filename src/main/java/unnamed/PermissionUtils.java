/*
 * Static helpers for six runtime permissions. Each permission has a check that compares
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED, a getter for its Manifest name and a
 * rationale string. Requests do not go to the system directly. They start
 * PermissionRequestActivity for a result, passing the permission under extraManifestPermission.
 * isAccessGranted then reads the resultIsAccessGranted extra from the result Intent. The caller
 * picks the request code and must match it when the result arrives.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.ui.PermissionRequestActivity;

public class PermissionUtils {

    /**
     * Used only by the warning in getRationale.
     */
    private static String TAG = "na";

    /**
     * These copy the Manifest constants so they can serve as case labels in getRationale's switch.
     */
    private static final String GET_ACCOUNTS_PERMISSION
            = Manifest.permission.GET_ACCOUNTS;
    private static final String CALL_PHONE_PERMISSION
            = Manifest.permission.CALL_PHONE;
    private static final String READ_CONTACTS_PERMISSION
            = Manifest.permission.READ_CONTACTS;
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION
        = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ_CALENDAR_PERMISSION
            = Manifest.permission.READ_CALENDAR;
    private static final String READ_PHONE_STATE_PERMISSION
            = Manifest.permission.READ_PHONE_STATE;

    public static boolean hasGetAccountsPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, GET_ACCOUNTS_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCallPhonePermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, CALL_PHONE_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadContactsPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, READ_CONTACTS_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Generic form that accepts any permission string, including ones without a dedicated helper.
     */
    public static boolean hasPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadCalendarPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, READ_CALENDAR_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, READ_PHONE_STATE_PERMISSION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when resultCode is RESULT_OK, data is non-null and the extra is true. For example,
     * RESULT_CANCELED gives false even if the extra is true, and a missing extra gives false.
     */
    public static boolean isAccessGranted(int resultCode, Intent data) {
        boolean isAccessGranted = false;

        if (resultCode == Activity.RESULT_OK && data != null) {
            isAccessGranted = data.getBooleanExtra(
                "resultIsAccessGranted", false);
        }

        return isAccessGranted;
    }

    /**
     * The request code goes out unchanged and comes back with the result, so the caller can tell
     * its requests apart.
     */
    public static void requestPermission(Activity activity, int requestCode,
            String manifestPermission) {
        Intent intent = new Intent(activity, PermissionRequestActivity.class);
        intent.putExtra("extraManifestPermission",
                manifestPermission);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the same Intent from fragment.getContext(), but the fragment starts it, so the result
     * is delivered to the fragment rather than to its activity.
     */
    public static void requestPermissionFromFragment(Fragment fragment,
            int requestCode, String manifestPermission) {
        Intent intent = new Intent(fragment.getContext(), PermissionRequestActivity.class);
        intent.putExtra("extraManifestPermission",
                manifestPermission);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * These getters expose the constants to callers, for example as the manifestPermission
     * argument of requestPermission.
     */
    public static String getGetAccountsPermission() {
        return GET_ACCOUNTS_PERMISSION;
    }

    public static String getCallPhonePermission() {
        return CALL_PHONE_PERMISSION;
    }

    public static String getReadContactsPermission() {
        return READ_CONTACTS_PERMISSION;
    }

    public static String getWriteExternalStoragePermission() {
        return WRITE_EXTERNAL_STORAGE_PERMISSION;
    }

    public static String getReadCalendarPermission() {
        return READ_CALENDAR_PERMISSION;
    }

    public static String getReadPhoneStatePermission() {
        return READ_PHONE_STATE_PERMISSION;
    }

    public static String getRationale(Context context, String permission) {
        String rationale = null;

        // A switch on a null String throws NullPointerException. An unknown name, such as
        // Manifest.permission.CAMERA, logs a warning and returns null.
        switch (permission) {
            case READ_CALENDAR_PERMISSION:
                rationale = context.getString(R.string.rationale_read_calendar_access);
                break;
            case GET_ACCOUNTS_PERMISSION:
                rationale = context.getString(R.string.rationale_get_accounts);
                break;
            case READ_CONTACTS_PERMISSION:
                rationale = context.getString(R.string.rationale_read_contacts);
                break;
            case READ_PHONE_STATE_PERMISSION:
                rationale = context.getString(R.string.rationale_read_phone_state);
                break;
            case CALL_PHONE_PERMISSION:
                rationale = context.getString(R.string.rationale_call_phone);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION:
                rationale = context.getString(R.string.rationale_write_external_storage);
                break;
            default:
                Log.w(TAG, "Rationale not defined for permission: " + permission);
                break;
        }

        return rationale;
    }
}
