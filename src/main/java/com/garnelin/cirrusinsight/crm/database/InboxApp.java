/*
 * Wraps an installed app described by a JSON object and expands it into one instance for each
 * mapping that applies to a given record type. Factory parses the object once into a template
 * InboxApp and a list of Mapping entries. createForRecordType then filters the mappings and builds
 * a new InboxApp for each match; these share the same JSONObject and differ only in their mapping.
 * Every string field is null when its key is absent, and toString returns the raw JSON.
 */
package com.garnelin.cirrusinsight.crm.database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A representation of an installed Cirrus Inbox InboxApp.
 */
public class InboxApp {
    private static final String ID = "id";
    private static final String MARKETPLACE_APP_ID = "marketplaceAppId";
    private static final String IS_MARKETPLACE_APP = "isMarketplaceApp";
    private static final String NAME = "name";
    private static final String IMAGE_URL = "imageUrl";
    private static final String LABEL = "label";
    private static final String APP_ID = "appId";
    private static final String NAMESPACE = "namespace";
    private static final String REQUIRED_PLAN_PERMISSION = "requiredPlanPermission";
    private static final String MAPPINGS = "mappings";

    private String id;
    private String marketplaceAppId;
    private boolean isMarketplaceApp;
    private String name;
    private String imageUrl;
    private String label;
    private String appId;
    private String namespace;
    private String requiredPlanPermission;
    private Mapping mapping;
    /**
     * The source object, kept for toString and for building the per-mapping instances, which all
     * hold this same reference.
     */
    private JSONObject json;

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public Mapping getMapping() {
        return mapping;
    }

    public String getMarketplaceAppId() {
        return marketplaceAppId;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getRequiredPlanPermission() {
        return requiredPlanPermission;
    }

    public boolean isMarketplaceApp() {
        return isMarketplaceApp;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Used only by Factory for its template instance, whose mapping stays null;
     * createForRecordType never returns that instance.
     */
    private InboxApp(JSONObject json) {
        this.json = json;
        id = json.optString(ID, null);
        marketplaceAppId = json.optString(MARKETPLACE_APP_ID, null);
        isMarketplaceApp = json.optBoolean(IS_MARKETPLACE_APP, false);
        name = json.optString(NAME, null);
        imageUrl = json.optString(IMAGE_URL, null);
        label = json.optString(LABEL, null);
        appId = json.optString(APP_ID, null);
        namespace = json.optString(NAMESPACE, null);
        requiredPlanPermission = json.optString(REQUIRED_PLAN_PERMISSION, null);
    }

    /**
     * Reads the same keys as the constructor above and also attaches one mapping, so the two key
     * lists must be kept in step.
     */
    private InboxApp(JSONObject json, Mapping mapping) {
        this.json = json;
        this.mapping = mapping;
        id = json.optString(ID, null);
        marketplaceAppId = json.optString(MARKETPLACE_APP_ID, null);
        isMarketplaceApp = json.optBoolean(IS_MARKETPLACE_APP, false);
        name = json.optString(NAME, null);
        imageUrl = json.optString(IMAGE_URL, null);
        label = json.optString(LABEL, null);
        appId = json.optString(APP_ID, null);
        namespace = json.optString(NAMESPACE, null);
        requiredPlanPermission = json.optString(REQUIRED_PLAN_PERMISSION, null);
    }

    public static class Factory {

        private InboxApp app;
        private List<Mapping> mappings;

        /**
         * Parses the mappings array and skips entries that are not objects; a missing mappings key
         * leaves the list empty, so createForRecordType then returns an empty list.
         */
        private Factory(JSONObject json) {
            app = new InboxApp(json);
            mappings = new ArrayList<Mapping>();

            JSONArray mappingsArray = json.optJSONArray(MAPPINGS);

            if (mappingsArray != null) {
                int length = mappingsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject mappingJson = mappingsArray.optJSONObject(i);
                    if (mappingJson != null) {
                        mappings.add(new Mapping(mappingJson));
                    }
                }
            }
        }

        /**
         * Returns a new list with one app per matching mapping, in array order. A mapping matches
         * when its object is the literal all or equals recordType exactly, and a null object never
         * matches. For mappings with objects all, Lead and Contact and recordType Lead, two apps
         * are returned; two mappings for the same object give two apps.
         */
        public static List<InboxApp> createForRecordType(String recordType, JSONObject json) {
            Factory factory = new Factory(json);
            List<InboxApp> appsForRecordType = new ArrayList<InboxApp>();

            for (Mapping mapping : factory.mappings) {
                String object = mapping.getObject();
                if (Mapping.OBJECT_ALL.equals(object) || (object != null && object.equals(recordType))) {
                    InboxApp recordApp = factory.createInboxApp(mapping);
                    appsForRecordType.add(recordApp);
                }
            }

            return appsForRecordType;
        }

        private InboxApp createInboxApp(Mapping mapping) {
            return new InboxApp(app.json, mapping);
        }
    }

    /**
     * One mapping entry: the record type it applies to, with an id and a url, each null when its
     * key is missing.
     */
    public static class Mapping {
        private static final String OBJECT = "object";
        private static final String ID = "id";
        private static final String URL = "url";
        /**
         * The wildcard value of object, which matches every record type in createForRecordType.
         */
        private static final String OBJECT_ALL = "all";

        private String object;
        private String id;
        private String url;


        public String getId() {
            return id;
        }

        public String getObject() {
            return object;
        }

        public String getUrl() {
            return url;
        }

        private Mapping(JSONObject json) {
            object = json.optString(OBJECT, null);
            url = json.optString(URL, null);
            id = json.optString(ID, null);
        }
    }
}
