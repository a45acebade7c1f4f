// Stand-in for the engagement SDK core (com.brasario.px.mobile.internal), which no registry
// serves: helpers of the engagement controller (render bundle unzip, touch areas, links).
package com.brasario.px.mobile.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DateUtils {

    /** The engagement web view is drawn with a transparent background over the activity. */
    public static void setupActivity(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /** Extracts the zip at sourcePath into the directory targetPath. */
    public static void unzip(String sourcePath, String targetPath) throws IOException {
        File target = new File(targetPath).getCanonicalFile();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(sourcePath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(target, entry.getName()).getCanonicalFile();
                if (!file.toPath().startsWith(target.toPath())) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    /**
     * properties.touchAreas holds the page's areas as {left, top, right, bottom} in CSS pixels;
     * they become window pixels below the web view's top. An area with all four edges negative
     * (the whole screen) is kept as it is.
     */
    public static List<Rect> createTouchAreas(JSONObject properties, int top, float density) {
        List<Rect> areas = new ArrayList<>();
        JSONArray list = properties.optJSONArray("touchAreas");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject area = list.optJSONObject(i);
            if (area == null) {
                continue;
            }
            int left = area.optInt("left"), areaTop = area.optInt("top");
            int right = area.optInt("right"), bottom = area.optInt("bottom");
            if (left < 0 && areaTop < 0 && right < 0 && bottom < 0) {
                areas.add(new Rect(left, areaTop, right, bottom));
            } else {
                areas.add(new Rect((int) (left * density), (int) (areaTop * density) + top,
                        (int) (right * density), (int) (bottom * density) + top));
            }
        }
        return areas;
    }

    /** Opens properties.url in the app the system picks for it. */
    public static void openExternalLink(JSONObject properties, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(properties.optString("url")));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("DateUtils", "No app opens " + properties.optString("url"));
        }
    }
}
