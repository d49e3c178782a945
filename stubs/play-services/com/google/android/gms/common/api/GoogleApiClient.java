/* Plain stand-in for Google Play services App Indexing (a Google service, not served here): the members this app calls, doing nothing. */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    /**
     * connect and disconnect do nothing, and no connection callbacks are ever called, unlike Play
     * services.
     */
    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
