// Stand-in for io.victoralbertos.jolyglot.GsonSpeaker: the Gson-backed JSON speaker handed to RxSocialConnect.
package io.victoralbertos.jolyglot;

import com.google.gson.Gson;

public class GsonSpeaker {

    final Gson gson;

    public GsonSpeaker() {
        this.gson = new Gson();
    }
}
