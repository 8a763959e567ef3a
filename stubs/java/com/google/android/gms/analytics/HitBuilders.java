// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which is not served:
// builds the hit's fields as a plain map for the stand-in Tracker.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        protected final Map<String, String> fields = new HashMap<>();

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder extends AppViewBuilder {

        public EventBuilder setCategory(String category) {
            // Plain keys here; the library stores these under "&ec", "&ea" and "&el".
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }
    }
}
