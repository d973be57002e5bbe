/*
 * Gson model of a chat payload: a top-level Chat.Message plus a NotificationChat block that
 * carries its own Chat.Message and string details about the user and group.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatResponse implements Serializable {

    @SerializedName("messageNot")
    @Expose
    private Chat.Message messageNot;

    @SerializedName("notification")
    @Expose
    private NotificationChat notification;

    public Chat.Message getMessageNot() {
        return messageNot;
    }

    public NotificationChat getNotification() {
        return notification;
    }

    /**
     * Reads the "messageNot" key again one level down; the two copies are independent and either
     * may be null.
     */
    public class NotificationChat implements Serializable {

        @SerializedName("messageNot")
        @Expose
        private Chat.Message messageNot;

        @SerializedName("message")
        @Expose
        private String message;

        @SerializedName("clon")
        @Expose
        private String clon;

        @SerializedName("groupId")
        @Expose
        private String groupId;

        @SerializedName("nomUser")
        @Expose
        private String nomUser;

        @SerializedName("userId")
        @Expose
        private String userId;

        public Chat.Message getMessageNot() {
            return messageNot;
        }

        public String getMessage() {
            return message;
        }

        public String getClon() {
            return clon;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getNomUser() {
            return nomUser;
        }

        public String getUserId() {
            return userId;
        }
    }
}
