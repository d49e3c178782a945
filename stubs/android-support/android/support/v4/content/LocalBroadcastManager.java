/* Stand-in for the Android support library (not served from Maven Central): only the members this app calls, handing on to the framework. */
package android.support.v4.content;

import android.content.Context;

public class LocalBroadcastManager {
    private static LocalBroadcastManager mInstance;

    private LocalBroadcastManager() {
    }

    /**
     * The context is ignored here, unlike the support library, which keeps its application
     * context.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new LocalBroadcastManager();
        return mInstance;
    }
}
