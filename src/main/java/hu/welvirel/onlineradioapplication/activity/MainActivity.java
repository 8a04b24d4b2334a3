/*
 * Start screen: on creation it first asks the shared billing singleton to check the subscription
 * for this activity, then fills the whole content area with a ProfileFragment_.
 */
package hu.welvirel.onlineradioapplication.activity;

import android.app.Activity;
import android.os.Bundle;

import hu.welvirel.onlineradioapplication.activity.fragment.ProfileFragment_;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyGoogleBilling.getInstance().checkSubscriptionActive(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ProfileFragment_()).commit();
    }
}
