/*
 * Billing calls: check the subscription for an activity, apply a gift subscription, show the
 * payment dialog, and gate restricted content.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;

import hu.welvirel.onlineradioapplication.model.User.SubscriptionData;

public interface BillingHelper {

    void checkSubscriptionActive(Activity actActivity);

    void handleOtherSub(SubscriptionData subGift);

    void openPaymentLayer(Activity actActivity, String title);

    Boolean allowRestrictedArea();
}
