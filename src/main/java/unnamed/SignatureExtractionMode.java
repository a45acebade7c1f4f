/*
 * Three signature-extraction modes, each with a label string resource and two flags, disabled and
 * autoEnabled. fromPreferences maps stored preferences to a mode, checking the disabled setting
 * first. toJsonArray turns a mode's flags into a JSON array of two name/value settings whose
 * values are 1 or 0.
 */
package unnamed;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum SignatureExtractionMode {

    DISABLED(R.string.extract_disabled, true, false),

    ALWAYS_REVIEW(R.string.extract_always_review, false, false),

    AUTO_FILL(R.string.extract_autofill, false, true);

    private final int labelRes;
    private final boolean disabled;
    private final boolean autoEnabled;

    SignatureExtractionMode(int labelRes, boolean disabled, boolean autoEnabled) {
        this.labelRes = labelRes;
        this.disabled = disabled;
        this.autoEnabled = autoEnabled;
    }

    public static SignatureExtractionMode fromPreferences(Preferences preferences) {
        // Disabled takes precedence: if both preference flags are set, the result is DISABLED.
        if (preferences.isSignatureExtractionDisabled()) {
            return DISABLED;
        }

        // When extraction is not disabled, the result is AUTO_FILL if auto extraction is on and
        // ALWAYS_REVIEW otherwise.
        return preferences.isAutoSignatureExtractionEnabled() ? AUTO_FILL : ALWAYS_REVIEW;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public JSONArray toJsonArray() {
        // Example: AUTO_FILL gives
        // [{"name":"disable_signature_extraction","value":0},{"name":"auto_signature_extraction","value":1}].
        JSONArray setting = new JSONArray();

        JSONObject disableSignatureExtraction = new JSONObject();
        try {
            disableSignatureExtraction.put("name", "disable_signature_extraction");
            disableSignatureExtraction.put("value", disabled ? 1 : 0);

            setting.put(disableSignatureExtraction);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject autoSignatureExtraction = new JSONObject();
        try {
            autoSignatureExtraction.put("name", "auto_signature_extraction");
            autoSignatureExtraction.put("value", autoEnabled ? 1 : 0);

            setting.put(autoSignatureExtraction);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return setting;
    }
}
