package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

/**
 * A chat with its other side (buddy) and its newest message.
 */
@Getter
public class Chat implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("buddy")
    private Buddy buddy;

    @SerializedName("lastMessage")
    private Message lastMessage;

    @Getter
    public static class Buddy implements Serializable {

        @SerializedName("name")
        private String name;
    }

    /**
     * One chat message: its author, text and date.
     */
    @Getter
    public static class Message implements Serializable {

        @SerializedName("id")
        private String id;

        @SerializedName("userId")
        private String userId;

        @SerializedName("text")
        private String text;

        @SerializedName("userName")
        private String userName;

        @SerializedName("date")
        private String date;
    }
}
