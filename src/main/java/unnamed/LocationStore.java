/*
 * Keeps a list of location names, each with a favorite flag, in a private preferences file. Every
 * method loads the whole JSON array, works on it and, when something changes, writes the whole
 * array back. Nothing is cached between calls, so separate instances see the same data. The name
 * serves as the key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Meeting locations used before, oldest first and the most recent last, each marked favorite or
 * not; kept in private preferences as a JSON array of {"name", "favorite"}.
 */
public class LocationStore {

    private final SharedPreferences preferences;

    private LocationStore(Context context) {
        // The application context keeps no activity alive; every instance opens the same file.
        preferences = context.getApplicationContext()
                .getSharedPreferences("com.garnelin.assistantto.locations", Context.MODE_PRIVATE);
    }

    public static LocationStore getInstance(Context context) {
        // A fresh instance on each call is enough, since all state lives in preferences.
        return new LocationStore(context);
    }

    private JSONArray load() {
        try {
            // A missing key reads as an empty array. Unparsable text also yields empty, and the
            // next write overwrites it.
            return new JSONArray(preferences.getString("locations", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * An exact, linear search that returns the first match or -1. Names stay unique because adding
     * removes the old entry first.
     */
    private int indexOf(JSONArray locations, String location) {
        for (int i = 0; i < locations.length(); i++) {
            if (locations.optJSONObject(i).optString("name").equals(location)) return i;
        }
        return -1;
    }

    public List<String> getLocations() {
        JSONArray locations = load();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < locations.length(); i++) {
            names.add(locations.optJSONObject(i).optString("name"));
        }
        return names;
    }

    public String[] getRecentLocations() {
        List<String> names = getLocations();
        return names.toArray(new String[names.size()]);
    }

    public boolean isFavorite(String location) {
        JSONArray locations = load();
        int index = indexOf(locations, location);
        // Unknown locations count as not favorite.
        return index >= 0 && locations.optJSONObject(index).optBoolean("favorite");
    }

    /**
     * Moves the location to the end as the most recent; a favorite stays a favorite.
     */
    public void addRecentLocation(String location, boolean favorite) {
        JSONArray locations = load();
        int index = indexOf(locations, location);
        if (index >= 0) {
            // OR keeps an earlier favorite: stored true with false passed stays true.
            favorite |= locations.optJSONObject(index).optBoolean("favorite");
            // Removing, then appending moves the entry to the end: [A, B, C] plus B gives [A, C,
            // B].
            locations.remove(index);
        }
        try {
            locations.put(new JSONObject().put("name", location).put("favorite", favorite));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply commits in the background, but the in-memory preferences update at once, so the
        // next load sees the change.
        preferences.edit().putString("locations", locations.toString()).apply();
    }

    public void setFavorite(String location, boolean favorite) {
        JSONArray locations = load();
        int index = indexOf(locations, location);
        // An unknown location is not added, and nothing is written.
        if (index >= 0) {
            try {
                locations.optJSONObject(index).put("favorite", favorite);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            preferences.edit().putString("locations", locations.toString()).apply();
        }
    }
}
