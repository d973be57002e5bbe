// Stand-in for org.fuckboilerplate.rx_social_connect.RxSocialConnect: registration and closing of social sign-in connections (sign-in itself is not rebuilt).
package org.fuckboilerplate.rx_social_connect;

import android.app.Application;

import io.victoralbertos.jolyglot.GsonSpeaker;

import rx.Observable;

public final class RxSocialConnect {

    private final Application application;
    private final String encryptionKey;
    private GsonSpeaker speaker;

    private RxSocialConnect(Application application, String encryptionKey) {
        this.application = application;
        this.encryptionKey = encryptionKey;
    }

    public static RxSocialConnect register(Application application, String encryptionKey) {
        return new RxSocialConnect(application, encryptionKey);
    }

    public void using(GsonSpeaker speaker) {
        this.speaker = speaker;
    }

    /** No social sign-in keeps a connection here, so closing them completes at once. */
    public static Observable<Void> closeConnections() {
        return Observable.empty();
    }
}
