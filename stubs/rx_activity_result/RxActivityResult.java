// Stand-in for rx_activity_result.RxActivityResult: only the registration with the Application that BaseApp makes.
package rx_activity_result;

import android.app.Application;

public final class RxActivityResult {

    private static Application application;

    private RxActivityResult() {
    }

    public static void register(Application application) {
        RxActivityResult.application = application;
    }
}
