/*
 * Persists the app's session and cached server objects in the default SharedPreferences, one key
 * per object, as Gson JSON or as plain strings and booleans. Each setter serialises its argument
 * and writes it with commit(), which blocks until the write finishes, so a getter called right
 * after sees the new value. Getters read the same key back and turn the empty string, used as the
 * "nothing stored" marker, into null. Nothing is held in memory between calls: every call re-reads
 * preferences, and each JSON call builds a fresh Gson.
 */
package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.NewUsersArray;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.StravaUserResponse;

import java.util.HashMap;
import java.util.Map;

public class UserService {

    /**
     * Key of the cached NewUser JSON; logout blanks this same key, so both must keep using the
     * same value.
     */
    private static String USER_KEY = "user_cache_2";

    /**
     * Returns null when nothing was cached or after logout, since both leave the empty string
     * under USER_KEY.
     */
    public static NewUser getNewUser (Context ctx){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Gson gson = new Gson();
        String json = prefs.getString(USER_KEY, "");
        if (!json.equals("")){
            NewUser cachedUser = gson.fromJson(json, new TypeToken<NewUser>(){}.getType());
            return cachedUser;
        }else
            return null;

    }

    /**
     * Passing null stores Gson's text "null", which is not empty, so getNewUser parses it and
     * still gets null back.
     */
    public static void setNewUser (Context ctx, NewUser user){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString(USER_KEY, json);
        editor.commit();

    }

    /**
     * Blanks the user entry rather than removing it; the Facebook flag, Strava user, config and
     * other keys are left untouched.
     */
    public static void logout(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_KEY, "");
        editor.commit();
    }

    /**
     * Stores a single Ruta under "routeForView", replacing any previous one.
     */
    public static void setRouteForView(Context ctx, Ruta ruta){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(ruta);
        editor.putString("routeForView", json);
        editor.commit();
    }
    /**
     * Returns null until setRouteForView has stored something.
     */
    public static Ruta getRouteForView(Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Gson gson = new Gson();
        String json = prefs.getString("routeForView", "");
        if (!json.equals("")){
            Ruta cachedRoute = gson.fromJson(json, new TypeToken<Ruta>(){}.getType());
            return cachedRoute;
        }else
            return null;
    }

    public static void setLoggedWithFacebook (Context ctx, boolean isLogged){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("loggedWithFacebook", isLogged);
        editor.commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getLoggedWithFacebook (Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean("loggedWithFacebook", false);
    }

    public static void setConfig (Context ctx, Clon config){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(config);
        editor.putString("clonConfig", json);
        editor.commit();
    }

    public static Clon getConfig (Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = prefs.getString("clonConfig", "");
        Gson gson = new Gson();
        // No empty-string check here: Gson returns null for an empty string, so an unset config
        // still yields null.
        Clon cachedConfig = gson.fromJson(json, new TypeToken<Clon>(){}.getType());
        if (cachedConfig != null)
            return cachedConfig;
        else
            return null;
    }

    public static void setChatBg (Context ctx, String url){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("chat_bg_image", url);
        editor.commit();
    }

    /**
     * Maps both a never-set key and a stored empty string to null.
     */
    public static String getChatBg (Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String url = prefs.getString("chat_bg_image", "");
        if (!url.equals(""))
            return url;
        else return null;
    }

    public static void setStravaUser (Context ctx, StravaUserResponse user){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString("stravaUser", json);
        editor.commit();
    }

    public static StravaUserResponse getStravaUser (Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String json = prefs.getString("stravaUser", "");
        Gson gson = new Gson();
        // As in getConfig, an empty stored string parses to null, so callers get null when no
        // Strava user was saved.
        StravaUserResponse cachedUser = gson.fromJson(json, new TypeToken<StravaUserResponse>(){}.getType());
        if (cachedUser != null)
            return cachedUser;
        else
            return null;
    }

    /**
     * Builds the Authorization header for Strava calls from the stored user: token type, a space,
     * then access token, so type "Bearer" with token "abc" gives "Bearer abc". It dereferences the
     * result of getStravaUser, so setStravaUser must have run first.
     */
    public static Map<String, String> getStravaHeaders (Context ctx){
        StravaUserResponse user = UserService.getStravaUser(ctx);
        // Double-brace initialisation: an anonymous HashMap subclass whose instance initializer
        // adds the single entry; it captures user, which must stay effectively final.
        return new HashMap<String, String>() {{put("Authorization", user.getToken_type() + " " + user.getAccess_token());}};
    }

    /**
     * Overwrites the whole stored list under "newUserArray"; nothing is appended.
     */
    public static void setFollowersToShow (Context ctx, NewUsersArray usersArray){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(usersArray);
        editor.putString("newUserArray", json);
        editor.commit();
    }

    /**
     * Returns null when no list was stored.
     */
    public static NewUsersArray getFollowersToShow (Context ctx){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Gson gson = new Gson();
        String json = prefs.getString("newUserArray", "");
        if (!json.equals("")){
            NewUsersArray newUsersArray = gson.fromJson(json, new TypeToken<NewUsersArray>(){}.getType());
            return newUsersArray;
        }else
            return null;
    }
}
