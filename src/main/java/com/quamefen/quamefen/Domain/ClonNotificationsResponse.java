/*
 * Gson wrapper holding a results count and a notification list; both stay null when their keys are
 * missing, and nothing checks that the count matches the list size.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClonNotificationsResponse implements Serializable {
    @SerializedName("results")
    private Integer results;

    @SerializedName("notifications")
    private ArrayList<ClonNotification> notifications;

    public Integer getResults() {
        return results;
    }

    public ArrayList<ClonNotification> getNotifications() {
        return notifications;
    }
}
