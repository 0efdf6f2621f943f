package fi.oblenex.service.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the service, kept in shared preferences so that they outlive the process
 * (the sync alarm reads its last sync time from here).
 */
public class FeatureFlags {

    private static FeatureFlags instance = null;

    private final SharedPreferences preferences;

    private FeatureFlags(Context context) {
        preferences = context.getSharedPreferences("oblenex_feature_flags", Context.MODE_PRIVATE);
    }

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags(Util.getContext());
        }
        return instance;
    }

    /**
     * Only the text "true", in any case, counts as enabled.
     */
    public boolean isEnabled(String key) {
        return "true".equalsIgnoreCase(get(key));
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
