/* Stand-in for the Android support library (not served from Maven Central): only the members this app calls, handing on to the framework. */
package android.support.v4.app;

/**
 * Extends the framework Fragment, unlike the support library's.
 */
public class Fragment extends android.app.Fragment {
}
