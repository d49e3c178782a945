/* Plain stand-in for Google Play services App Indexing (a Google service, not served here): the members this app calls, doing nothing. */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private Action() {
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // All arguments are dropped, unlike Play services, which builds an Action holding them.
        return new Action();
    }
}
