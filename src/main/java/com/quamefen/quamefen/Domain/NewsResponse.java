/*
 * Gson target for a news reply: an int results count and a list of New items under news, neither
 * with a setter.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsResponse implements Serializable {
    @SerializedName("results")
    private int results;
    @SerializedName("news")
    private ArrayList<New> news;

    public int getResults() {
        return results;
    }

    public ArrayList<New> getNews() {
        return news;
    }
}
