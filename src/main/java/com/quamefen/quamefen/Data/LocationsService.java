/*
 * Stores the whole location list as one JSON string under "allLocations" and reads it back through
 * Gson, so each call to setAllLocations replaces the previous cache.
 */
package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Domain.ItemLocation;

import java.util.ArrayList;

/**
 * Caches the countries, regions, provinces and municipalities as Gson JSON in the default
 * SharedPreferences.
 */
public class LocationsService {

    public static void setAllLocations(Context ctx, ArrayList<ItemLocation> locations) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("allLocations", new Gson().toJson(locations));
        // commit blocks the calling thread until the preferences file is written.
        editor.commit();
    }

    /**
     * Null when nothing was cached.
     */
    public static ArrayList<ItemLocation> getAllLocations(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = prefs.getString("allLocations", "");
        if (!json.equals("")) {
            // The anonymous TypeToken keeps the generic type, so Gson builds ItemLocation objects
            // instead of maps.
            return new Gson().fromJson(json, new TypeToken<ArrayList<ItemLocation>>(){}.getType());
        } else
            return null;
    }
}
