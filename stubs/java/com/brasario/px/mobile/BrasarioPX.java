// Stand-in for the engagement SDK core (com.brasario.px.mobile), which no registry serves.
// The analytics backend is not rebuilt: events that the core would send to it are kept in an
// in-process list (sentEvents) and written to logcat.
package com.brasario.px.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BrasarioPX {

    private static volatile BrasarioPX singleton;

    private final String apiKey;
    private final ValueMap appInfo;
    private final Logger logger = new Logger("BrasarioPX");
    private final List<Event> sentEvents = Collections.synchronizedList(new ArrayList<>());
    private GlobalContextData globalContext;
    private User user;

    private BrasarioPX(String apiKey, ValueMap appInfo) {
        this.apiKey = apiKey;
        this.appInfo = appInfo;
    }

    public static void setSingletonInstance(BrasarioPX instance) {
        singleton = instance;
    }

    public static BrasarioPX with(Context context) {
        if (singleton == null) {
            throw new IllegalStateException("BrasarioPX.setSingletonInstance was not called");
        }
        return singleton;
    }

    public void setGlobalContext(GlobalContextData globalContext) {
        this.globalContext = globalContext;
    }

    public void identify(User user) {
        this.user = user;
    }

    public void custom(String name) {
        custom(name, null);
    }

    public void custom(String name, Map<String, ?> properties) {
        ValueMap customEventData = new ValueMap();
        customEventData.put("name", name);
        customEventData.put("properties", properties == null ? null : new ValueMap(properties));
        ValueMap intrinsic = new ValueMap();
        intrinsic.put("customEventData", customEventData);
        send(new Event(Event.Type.CUSTOM, intrinsic));
    }

    /** The events handed to the backend stand-in, oldest first. */
    public List<Event> sentEvents() {
        return sentEvents;
    }

    private void send(Event event) {
        event.put("appInfo", appInfo);
        event.put("globalContext", globalContext);
        event.put("user", user);
        sentEvents.add(event);
        logger.debug("Event for %s: %s", apiKey, event);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context.getApplicationContext();
            this.apiKey = apiKey;
        }

        public BrasarioPX build() {
            ValueMap appInfo = new ValueMap();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appInfo.put("version", info.versionName);
                appInfo.put("build", info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // the event then carries no app version
            }
            return new BrasarioPX(apiKey, appInfo);
        }
    }
}
