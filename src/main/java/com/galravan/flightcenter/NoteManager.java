/*
 * Reads and writes per-id note strings in the app's private shared preferences, with a
 * process-wide static map in front so each id is read from storage at most once.
 */
package com.galravan.flightcenter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches and stores notes for flight/log items, caching them in memory
 */
public class NoteManager {

    private static Map<String,String> cache = new HashMap();

    public static String getNoteFor(String id, Context context) {
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String note = prefs.getString(id, "");
            // Missing notes are cached as the empty string too, so later lookups skip preferences.
            cache.put(id, note);
            return note;
        }
    }

    public static void setNoteFor(String id, String text, Context context) {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(id, text);
        // commit writes synchronously, and only then is the cache updated.
        editor.commit();
        cache.put(id, text);
    }
}
