/*
 * Keeps the app's user settings in one private SharedPreferences file, whose name comes from the
 * settings_file_key string resource, through static getters and setters for each setting. Simple
 * values are read and written directly. Lists and maps are stored as JSON strings by Gson through
 * getFromJson and storeAsJson. Enum values are stored by constant name and held in a shared string
 * cache. A few flags and a timestamp are kept in static fields after their first read, and each
 * matching setter updates its field before writing, so reads stay in step with writes within the
 * process.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightcenter.sync.EquipmentControl;
import com.galravan.flightclient.model.EventDto;
import com.galravan.flightclient.model.FeatureType;
import com.galravan.flightclient.model.FeatureWithExpiry;
import com.galravan.uav.data.DisplayUnits;
import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.PackDto;
import com.galravan.uav.data.UserEquipmentDto;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {

    private static final String TAG = "Settings";

    /**
     * Preference keys, each naming one entry in the settings file; the delete methods remove
     * entries by these same keys.
     */
    private static final String REGISTERED_EMAIL = "registered.email";
    private static final String REGISTERED_DEVICE = "registered.device";
    private static final String AVAILABLE_EQUIPMENT = "equipment.available";
    private static final String USER_EQUIPMENT = "equipment.user";
    private static final String EQUIPMENT_PACKS = "equipment.packs";
    private static final String REGISTERED_FEATURES = "registered.features";
    private static final String QUICK_CHOICE = "quick.choice";
    private static final String QUICK_SELECT = "quick.select";
    private static final String MISSION_CAMERA = "mission.camera";
    private static final String CAMERA_VIEW_MODE = "camera.view.mode";
    private static final String EVENT_LIST = "event.list";
    private static final String EQUIPMENT_ID_MAP = "equipment.id.map";
    private static final String NEW_EQUIPMENT_ID = "new.equipment.id";
    private static final String LAST_CHECKED = "last.checked";
    private static final String DISPLAY_UNITS = "display.units";
    private static final String TILE_SOURCE = "map.tile_source";
    private static final String SYNC_IMAGE_ENABLED = "sync.image.enabled";
    private static final String SYNC_VIDEO_ENABLED = "sync.video.enabled";
    private static final String SHOWN_INTRO = "shown.intro";
    private static final String SHARE_AS = "share.as";
    private static final String METRIC_HEIGHT_ADJUST = "height.adjust.metric";
    private static final String IMPERIAL_HEIGHT_ADJUST = "height.adjust.imperial";
    /**
     * Enum defaults are held as constant names so getEnumValue can parse them with Enum.valueOf
     * exactly as it parses a stored value; the height defaults are strings with a unit suffix, one
     * for each unit system.
     */
    private static final String DEFAULT_UNITS = DisplayUnits.METRIC.name();
    private static final String DEFAULT_TILE_SOURCE = TileSource.MAPNIK.name();
    private static final String DEFAULT_METRIC_ADJUST = "1m";
    private static final String DEFAULT_IMPERIAL_ADJUST = "3ft";

    /**
     * Held only in memory and never written to the settings file, so debug mode lasts until the
     * process ends.
     */
    private static boolean debugMode = false;

    /**
     * Maps an enum setting's key to its stored constant name; getEnumValue fills it on the first
     * read and setEnumValue on each write, and nothing here clears it.
     */
    private static Map<String, String> cache = new HashMap<>();

    /**
     * The pattern gives an abbreviated month name, a two-digit day and a four-digit year in the
     * default locale; getDateFormat hands this same instance to every caller.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");

    /**
     * Null means not read yet; after the first read or write, each of these holds the value for
     * the rest of the process, so the matching getter skips the file.
     */
    private static Long lastChecked = null;
    private static Boolean hasShownIntro = null;
    private static Boolean syncVideoEnabled = null;
    private static Boolean syncImageEnabled = null;

    /**
     * IDENTITY keeps JSON keys equal to the Java field names, so stored JSON must match the DTO
     * fields exactly; each read or write calls create() for a fresh Gson built from this builder.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);

    /**
     * Returns false as soon as any stored feature is a mapping trial or paid mapping, whether or
     * not it has expired, so the result is true only when neither type appears in the stored list
     * at all.
     */
    public static boolean canHaveMappingTrial(Context context) {
        List<FeatureWithExpiry> features = getFeatures(context);
        for (FeatureWithExpiry featureWithExpiry : features) {
            if (featureWithExpiry.getFeatureType() == FeatureType.MAPPING_TRIAL || featureWithExpiry.getFeatureType() == FeatureType.MAPPING_PAID) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the equipment lists, the id map and the new-id counter together, plus the quick
     * choice and share-as entries; the next getNewEquipmentId starts again at -1, and the stored
     * packs are kept.
     */
    public static void deleteEquipment(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(NEW_EQUIPMENT_ID);
        editor.remove(USER_EQUIPMENT);
        editor.remove(AVAILABLE_EQUIPMENT);
        editor.remove(EQUIPMENT_ID_MAP);
        editor.remove(QUICK_CHOICE);
        editor.remove(SHARE_AS);
        editor.apply();
    }

    public static void deleteEvents(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(EVENT_LIST);
        editor.apply();
    }

    public static void deleteFeatures(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(REGISTERED_FEATURES);
        editor.apply();
    }

    /**
     * Clears the email both through FileUtils.setEmail and in the settings file, so getUserEmail
     * then returns null.
     */
    public static void deleteUserEmail(Context context) {
        FileUtils.setEmail(null);
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(REGISTERED_EMAIL);
        editor.apply();
    }

    public static List<EquipmentDto> getAvailableEquipment(Context context) {
        return getFromJson(AVAILABLE_EQUIPMENT, new TypeToken<ArrayList<EquipmentDto>>() {
        }.getType(), context);
    }

    public static String getCameraViewMode(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // The default is the first entry of the mission_view_array resource, so reordering that
        // array changes what an unset mode reads as.
        String[] options = context.getResources().getStringArray(R.array.mission_view_array);
        return sharedPref.getString(CAMERA_VIEW_MODE, options[0]);
    }

    public static DateFormat getDateFormat() {
        return dateFormat;
    }

    public static boolean getDebugMode() {
        return debugMode;
    }

    public static String getDeviceId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(REGISTERED_DEVICE, null);
    }

    public static DisplayUnits getDisplayUnits(Context context) {
        return getEnumValue(DisplayUnits.class, DISPLAY_UNITS, context, DEFAULT_UNITS);
    }

    /**
     * Enum settings are cached in memory by key after the first read, so later calls skip the
     * preferences file. A name that no longer matches a constant falls back to defaultValue.
     */
    private static <E extends Enum<E>> E getEnumValue(Class<E> enumClazz, String key, Context context, String defaultValue) {
        if (cache.containsKey(key)) {
            try {
                Log.i(TAG, "Getting " + key + " from cache: " + cache.get(key));
                return Enum.valueOf(enumClazz, cache.get(key));
            } catch (IllegalArgumentException e) {
                // An unknown name stays in the cache, so every later call logs again and falls
                // back again; the file is not rewritten with the default.
                Log.i(TAG, "Resetting " + key + " to " + defaultValue);
                // defaultValue must itself name a constant of enumClazz, or this valueOf throws.
                return Enum.valueOf(enumClazz, defaultValue);
            }
        } else {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
            // With nothing stored, defaultValue comes back as the raw string, for example "METRIC"
            // for display units, and is cached just like a stored value.
            String strValue = sharedPref.getString(key, defaultValue);
            // The raw string is cached before it is parsed, so this and every later call take the
            // cache branch with this value.
            cache.put(key, strValue);
            Log.i(TAG, "Loaded " + key + " from file: " + strValue);
            return getEnumValue(enumClazz, key, context, defaultValue);
        }
    }

    /**
     * Equipment the user has registered
     *
     * @param context this can be any context with access to string resources
     * @return the stored equipment, or null if none has been stored
     */
    public static List<UserEquipmentDto> getEquipment(Context context) {
        return getFromJson(USER_EQUIPMENT, new TypeToken<ArrayList<UserEquipmentDto>>() {
        }.getType(), context);
    }

    public static Map<Long, Long> getEquipmentIdMap(Context context) {
        return getFromJson(EQUIPMENT_ID_MAP, new TypeToken<HashMap<Long, Long>>() {
        }.getType(), context);
    }


    /**
     * Unlike the other list getters, this returns an empty list rather than null when no events
     * are stored, so callers can iterate over the result directly.
     */
    public static List<EventDto> getEvents(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        String json = sharedPref.getString(EVENT_LIST, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gsonBuilder.create().fromJson(json, new TypeToken<ArrayList<EventDto>>() {
        }.getType());
    }

    /**
     * Returns null, not an empty list, when no features are stored.
     */
    public static List<FeatureWithExpiry> getFeatures(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        String json = sharedPref.getString(REGISTERED_FEATURES, null);
        if (json == null) {
            return null;
        }
        return gsonBuilder.create().fromJson(json, new TypeToken<ArrayList<FeatureWithExpiry>>() {
        }.getType());
    }

    /**
     * Shared reader for the JSON-backed settings: the caller's Type, built from an anonymous
     * TypeToken subclass so that generic arguments survive, tells Gson what to build. A missing
     * key gives null, and the result is cast to T without a check.
     */
    private static <T> T getFromJson(String key, Type type, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        String json = sharedPref.getString(key, null);
        if (json == null) {
            return null;
        }
        return gsonBuilder.create().fromJson(json, type);
    }

    /**
     * Metric and imperial adjustments live under separate keys, so switching units shows the value
     * last set for that system, or "1m" and "3ft" if none was set.
     */
    public static String getHeightAdjust(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        DisplayUnits units = getDisplayUnits(context);
        if (units == DisplayUnits.METRIC) {
            return sharedPref.getString(METRIC_HEIGHT_ADJUST, DEFAULT_METRIC_ADJUST);

        } else {
            return sharedPref.getString(IMPERIAL_HEIGHT_ADJUST, DEFAULT_IMPERIAL_ADJUST);
        }
    }

    public static Camera getMissionCamera(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // A name that matches no Camera constant falls back to STD_VIDEO, the same as an unset
        // value.
        String cameraName = sharedPref.getString(MISSION_CAMERA, Camera.STD_VIDEO.name());
        Camera camera;
        try {
            camera = Camera.valueOf(cameraName);
        } catch (IllegalArgumentException e) {
            camera = Camera.STD_VIDEO;
        }
        return camera;
    }

    // Hands out a new local id each call, counting down from -1
    public static long getNewEquipmentId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // Example: the first call reads the default -1, stores -2 and returns -1; the next call
        // returns -2 and stores -3. apply() updates the in-memory preferences at once, so a
        // following call in the same process sees the new counter.
        long lastId = sharedPref.getLong(NEW_EQUIPMENT_ID, -1);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(NEW_EQUIPMENT_ID, lastId - 1);
        editor.apply();
        return lastId;
    }

    public static List<PackDto> getPacks(Context context) {
        return getFromJson(EQUIPMENT_PACKS, new TypeToken<ArrayList<PackDto>>() {
        }.getType(), context);
    }

    public static List<EquipmentControl.QuickChoice> getQuickChoice(Context context) {
        // Declared as a List, for which Gson builds an ArrayList; returns null when nothing is
        // stored.
        return getFromJson(QUICK_CHOICE, new TypeToken<List<EquipmentControl.QuickChoice>>() {
        }.getType(), context);
    }

    public static boolean getQuickSelect(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // Defaults to true when never set.
        return sharedPref.getBoolean(QUICK_SELECT, true);
    }

    public static Long getShareAs(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        // contains is checked first because getLong needs a default; this way an unset value reads
        // as null while a stored 0 stays 0.
        if (!sharedPref.contains(SHARE_AS)) {
            return null;
        } else {
            return sharedPref.getLong(SHARE_AS, 0L);
        }
    }

    public static TileSource getTileSource(Context context) {
        return getEnumValue(TileSource.class, TILE_SOURCE, context, DEFAULT_TILE_SOURCE);
    }

    public static String getUserEmail(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(REGISTERED_EMAIL, null);
    }

    /**
     * True if either the available list or the user equipment list is stored and non-empty; both
     * lists are parsed from JSON on each call.
     */
    public static boolean hasAnyEquipment(Context context) {
        List<EquipmentDto> availableEquipment = getAvailableEquipment(context);
        List<UserEquipmentDto> userEquipmentDtos = getEquipment(context);
        return (availableEquipment != null && !availableEquipment.isEmpty()) ||
            (userEquipmentDtos != null && !userEquipmentDtos.isEmpty());
    }

    public static boolean hasShownIntro(Context context) {
        if (hasShownIntro != null) {
            return hasShownIntro;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        hasShownIntro = sharedPref.getBoolean(SHOWN_INTRO, false);
        return hasShownIntro;
    }

    /**
     * Enabled only while a mapping trial or paid mapping feature has an expiry later than now;
     * unlike in canHaveMappingTrial, an expired feature does not count.
     */
    public static boolean isMappingEnabled(Context context) {
        List<FeatureWithExpiry> features = getFeatures(context);
        Date now = new Date();
        for (FeatureWithExpiry feature : features) {
            if (feature.getExpires().after(now) &&
                    (feature.getFeatureType() == FeatureType.MAPPING_TRIAL || feature.getFeatureType() == FeatureType.MAPPING_PAID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when never set and keeps that value in the static field until setLastChecked
     * changes it.
     */
    public static long lastChecked(Context context) {
        if (lastChecked != null) {
            return lastChecked;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        lastChecked = sharedPref.getLong(LAST_CHECKED, 0L);
        return lastChecked;
    }

    public static void setCameraViewMode(String cameraViewMode, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(CAMERA_VIEW_MODE, cameraViewMode);
        editor.apply();
    }

    public static void setDebugMode(boolean debugMode) {
        Settings.debugMode = debugMode;
    }

    public static void setDeviceId(String deviceId, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REGISTERED_DEVICE, deviceId);
        editor.apply();
    }

    public static void setDisplayUnits(DisplayUnits displayUnits, Context context) {
        setEnumValue(displayUnits, DISPLAY_UNITS, context);
    }

    /**
     * Writes the constant's name and updates the cache in the same step, so getEnumValue returns
     * the new value without reading the file.
     */
    private static void setEnumValue(Enum enu, String key, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, enu.name());
        editor.apply();
        cache.put(key, enu.name());
        Log.i(TAG, "Set " + key + " to " + enu.name());
    }

    /**
     * The value goes under the key for the units in force at this call; changing units later
     * leaves it there, and getHeightAdjust then reads the other key.
     */
    public static void setHeightAdjust(String heightAdjust, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        DisplayUnits units = getDisplayUnits(context);
        if (units == DisplayUnits.METRIC) {
            editor.putString(METRIC_HEIGHT_ADJUST, heightAdjust);
        } else {
            editor.putString(IMPERIAL_HEIGHT_ADJUST, heightAdjust);
        }
        editor.apply();
    }

    /**
     * The static field is updated first, so lastChecked returns the new value at once, even before
     * apply has written the file.
     */
    public static void setLastChecked(long newLastChecked, Context context) {
        lastChecked = newLastChecked;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_CHECKED, newLastChecked);
        editor.apply();
    }


    public static void setMissionCamera(Camera camera, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(MISSION_CAMERA, camera.name());
        editor.apply();
    }


    public static void setQuickChoice(List<EquipmentControl.QuickChoice> quickChoice, Context context) {
        storeAsJson(quickChoice, QUICK_CHOICE, context);
    }

    public static void setQuickSelect(boolean quickSelect, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(QUICK_SELECT, quickSelect);
        editor.apply();
    }

    /**
     * Null removes the entry, which getShareAs then reads back as null.
     */
    public static void setShareAs(Long shareAs, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (shareAs != null) {
            editor.putLong(SHARE_AS, shareAs);
        } else {
            editor.remove(SHARE_AS);
        }
        editor.apply();
    }

    public static void setShownIntro(boolean shownIntro, Context context) {
        hasShownIntro = shownIntro;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOWN_INTRO, shownIntro);
        editor.apply();
    }


    /**
     * Updates the memory copy as well as the file, so syncImageEnabled agrees with this write
     * straight away.
     */
    public static void setSyncImageEnabled(boolean syncPhotosEnabled, Context context) {
        syncImageEnabled = syncPhotosEnabled;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SYNC_IMAGE_ENABLED, syncPhotosEnabled);
        editor.apply();
    }

    public static void setSyncVideoEnabled(boolean syncVideoEnabled, Context context) {
        Settings.syncVideoEnabled = syncVideoEnabled;
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SYNC_VIDEO_ENABLED, syncVideoEnabled);
        editor.apply();
    }

    public static void setTileSource(TileSource tileSource, Context context) {
        setEnumValue(tileSource, TILE_SOURCE, context);
    }

    /**
     * Passes the email to FileUtils as well as storing it, matching deleteUserEmail, which clears
     * both.
     */
    public static void setUserEmail(String email, Context context) {
        FileUtils.setEmail(email);
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REGISTERED_EMAIL, email);
        editor.apply();
    }

    /**
     * Replaces whatever was stored under key with the JSON form of object.
     */
    private static void storeAsJson(Object object, String key, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, gsonBuilder.create().toJson(object));
        editor.apply();
    }

    /**
     * Null or empty lists are skipped, leaving any earlier stored list in place; deleteEquipment
     * is what removes this entry.
     */
    public static void storeAvailableEquipment(List<EquipmentDto> list, Context context) {
        if (list != null && !list.isEmpty()) {
            storeAsJson(list, AVAILABLE_EQUIPMENT, context);
        }
    }

    /**
     * Stores the equipment the user has registered; null or empty lists are ignored
     *
     * @param list    the user's equipment
     * @param context this can be any context with access to string resources
     */
    public static void storeEquipment(List<UserEquipmentDto> list, Context context) {
        if (list != null && !list.isEmpty()) {
            storeAsJson(list, USER_EQUIPMENT, context);
        }
    }

    /**
     * Written even when the list is empty, unlike the equipment stores, so an empty list replaces
     * the old events.
     */
    public static void storeEvents(List<EventDto> events, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(EVENT_LIST, gsonBuilder.create().toJson(events));
        editor.apply();
    }

    /**
     * Written unconditionally, so storing an empty list replaces the earlier features.
     */
    public static void storeFeatures(List<FeatureWithExpiry> features, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(REGISTERED_FEATURES, gsonBuilder.create().toJson(features));
        editor.apply();
    }

    /**
     * Follows the same skip rule as storeAvailableEquipment; deleteEquipment does not remove
     * packs, so a stored pack list stays until it is replaced.
     */
    public static void storePacks(List<PackDto> list, Context context) {
        if (list != null && !list.isEmpty()) {
            storeAsJson(list, EQUIPMENT_PACKS, context);
        }
    }

    /**
     * Image sync defaults to off when never set; the first read is then kept in memory.
     */
    public static boolean syncImageEnabled(Context context) {
        if (syncImageEnabled != null) {
            return syncImageEnabled;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        syncImageEnabled = sharedPref.getBoolean(SYNC_IMAGE_ENABLED, false);
        return syncImageEnabled;
    }

    public static boolean syncVideoEnabled(Context context) {
        if (syncVideoEnabled != null) {
            return syncVideoEnabled;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.settings_file_key), Context.MODE_PRIVATE);
        syncVideoEnabled = sharedPref.getBoolean(SYNC_VIDEO_ENABLED, false);
        return syncVideoEnabled;
    }

    /**
     * Update the equipmentIdMap
     *
     * @param map entries to merge into the stored map
     * @return the full merged map
     */
    public static Map<Long, Long> updateEquipmentIdMap(Map<Long, Long> map, Context context) {
        // Entries in map override stored entries with the same key. Example: a stored {5=7} merged
        // with {5=9, 6=8} gives and stores {5=9, 6=8}. Gson writes the Long keys as JSON strings,
        // and the TypeToken turns them back into Long.
        Map<Long, Long> ids = getFromJson(EQUIPMENT_ID_MAP, new TypeToken<HashMap<Long, Long>>() {
        }.getType(), context);
        if (ids == null) {
            ids = new HashMap<>();
        }
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            ids.put(entry.getKey(), entry.getValue());
        }
        storeAsJson(ids, EQUIPMENT_ID_MAP, context);
        return ids;
    }
}
