package com.quamefen.quamefen.Presentation.ui.poi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Domain.NewComment;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads the place's comments from the answer to a new comment.
 */
public class CommentUtils {

    /**
     * The comments are under "valoraciones", the key a Punto or Ruta keeps them under. An answer
     * without them gives an empty list.
     */
    public static ArrayList<NewComment> handleComments(JsonObject jsonObject) {
        JsonElement comments = jsonObject.get("valoraciones");
        if (comments == null || !comments.isJsonArray()) {
            return new ArrayList<>();
        }
        Type type = new TypeToken<ArrayList<NewComment>>() {}.getType();
        return new Gson().fromJson(comments, type);
    }
}
