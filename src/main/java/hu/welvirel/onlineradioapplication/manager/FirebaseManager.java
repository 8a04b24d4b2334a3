/*
 * App-wide bean that sends analytics events to Firebase Analytics with the injected context; the
 * string overload puts its value into a Bundle under the key "value" and passes it to the Bundle
 * overload.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class FirebaseManager {

    @RootContext
    Context context;

    public void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        logEvent(name, bundle);
    }

    public void logEvent(String name, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle);
    }
}
