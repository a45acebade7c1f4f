package com.garnelin.cirrusinsight.app;

import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android creates the manifest's content providers before Application.onCreate; Robolectric creates
 * none (robolectric issue 8461). This shadow of android.app.Application (robolectric.properties,
 * shadows=) creates the manifest's FirebaseInitProvider when the app's Application.onCreate calls
 * super.onCreate(), so Firebase is initialised, as on a device, before CrashReporter asks for
 * FirebaseCrashlytics. (The FileProvider is left to the tests that use it: it caches the first
 * test's directories.)
 */
@Implements(android.app.Application.class)
public class ProvidersBeforeOnCreate extends ShadowApplication {
    @RealObject
    private android.app.Application application;

    @Implementation
    protected void onCreate() throws Exception {
        // Crashlytics' collection switch off, as setCrashlyticsCollectionEnabled(false) keeps it: it
        // records but fetches no settings and sends nothing (nor do Firebase Sessions) in a test
        application.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).edit()
                .putBoolean("firebase_crashlytics_collection_enabled", false).commit();
        new FirebaseInitProvider().attachInfo(application, application.getPackageManager()
                .getProviderInfo(new ComponentName(application, FirebaseInitProvider.class), 0));
    }
}
