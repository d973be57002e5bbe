/*
 * Retrofit interface whose two GET calls each send the caller's header map plus userId, chatId,
 * lang and clon as query parameters, and get back a JSON array that Gson maps to a list of
 * Chat.Message.
 */
package com.quamefen.quamefen.Data;

import com.quamefen.quamefen.Domain.Chat;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;

/**
 * The chat backend: a chat's newest messages, and the page older than a given message.
 */
public interface ChatsService {

    @GET("chats/getMessages")
    Call<List<Chat.Message>> getMessages(@HeaderMap Map<String, String> headers, @Query("userId") int userId, @Query("chatId") String chatId, @Query("lang") String lang, @Query("clon") int clon);

    @GET("chats/getMessagesPage")
    Call<List<Chat.Message>> getMessagesPage(@HeaderMap Map<String, String> headers, @Query("messageId") String messageId, @Query("userId") int userId, @Query("chatId") String chatId, @Query("lang") String lang, @Query("clon") int clon);
}
