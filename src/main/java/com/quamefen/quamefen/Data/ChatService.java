package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps, per chat, the id of the newest message the user has seen, in the default
 * SharedPreferences.
 */
public class ChatService {

    public static void setLastMessageViewed(Context ctx, String chatId, String messageId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastMessageViewed_" + chatId, messageId);
        editor.commit();
    }
}
