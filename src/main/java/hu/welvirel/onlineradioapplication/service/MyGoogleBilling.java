/*
 * Wraps the Play Billing client as one shared object that decides whether the user has an active
 * subscription and runs the purchase flow. checkGoogleBillings connects a BillingClient, scans
 * owned subscription and in-app purchases, verifies their signatures with Security, and writes the
 * result as JSON to a .billingCache file. If nothing is active and a product id was given,
 * startGoogleBilling launches the purchase screen. openPaymentLayer shows a two-plan dialog whose
 * choice feeds back into checkGoogleBillings, and onPurchasesUpdated sends finished purchases to
 * handlePurchase, which acknowledges them, caches them and restarts the app. allowRestrictedArea
 * reads the cache, refreshes it once it is a day old, and also accepts a stored gift subscription.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.model.User.SubscriptionData;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the PurchasesUpdatedListener given to every BillingClient it builds, so results
 * from any purchase flow arrive in onPurchasesUpdated.
 */
public class MyGoogleBilling implements PurchasesUpdatedListener , BillingHelper{

    /**
     * Null until setNetworkManager runs. It is used for localized strings, cache file I/O and
     * admin e-mails, so that setup must come first.
     */
    NetworkManager networkManager;

    /**
     * Set at the same time as networkManager. Event logging relies on setNetworkManager having run
     * first.
     */
    FirebaseManager firebaseManager;

    /**
     * Created eagerly. Every caller shares the same client, activity and notification flag.
     */
    private static final MyGoogleBilling instance = new MyGoogleBilling();
    /**
     * Replaced on each checkGoogleBillings call that gets past the Play Store check.
     * openPaymentLayer uses null here to decide it must start a check first.
     */
    private BillingClient billingClient;
    /**
     * Limits the success e-mail and event to the first verified purchase handled in this process.
     */
    private Boolean adminNotified = false;
    /**
     * The most recent Activity passed in. Its files dir holds the cache, its shared preferences
     * hold the gift, and its application context is used for the restart.
     */
    private Activity myActivity;

    /**
     * verifyPurchase checks a purchase's original JSON against its signature using this fixed
     * encoded string. Purchases that fail the check are never cached as active.
     */
    private Security mySec = new Security("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsOtV+cZuIyNWsNVEMnrSmp4jQlxAyR5Ke60+3iyg8yJuE9t88KkZ3TSKPU72kWpr+oDDmSKB5dvhM+n+bRvUiJG8cWKflO8MkL2C3+HaVUFIYwRf53Km6prIk4Uz0LU3jN28CX4/455Gf9Pwn8WpB0Rhq3ru0bF+IgRY4E0zgO+VkuDuexYnI6HuNe4QYxOIcn1S8Qohdv17yIz9MLa3/bBDGz1yH4q/eGRpWrvAJIW+E2OPvZW1d492Upk5XfYCAUZnENBuv0phT8bLUpkjujVnus67v/l2/q6o84x7xvswGf1gmgzr5/CNgu5JlyuWp64SJLVo9iVt9Z6FsJ/l/wIDAQAB");

    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private MyGoogleBilling(){}

    public static MyGoogleBilling getInstance() {
        return instance;
    }

    /**
     * subscription is the product id to buy when no active purchase is found, or null to only
     * refresh the cached status. The work finishes later in onBillingSetupFinished, so the cache
     * has not been updated when this method returns.
     */
    public void checkGoogleBillings(String subscription , Activity actActivity) {

        if(actActivity==null){return;}

        // Must run before the Play Store branch, which uses networkManager and firebaseManager.
        setNetworkManager(actActivity);

        if(!AdFactory.isPlayStoreInstalled(actActivity.getApplicationContext())){

            // Activities whose class name contains Splash skip the toast, event and log, so a
            // launch-time check stays silent. In every case the cache is left unchanged.
            if(actActivity.getClass().getName().indexOf("Splash") == -1) {
                Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();
                firebaseManager.logEvent("no_subscription_added","2");
                Log.e("K0", "NO SUBSCRIPTION ALLOWED! NOT ISSET PLAYSTORE!");
            }

            return;
        }

        // Stored only after the Play Store check passes, so setSubscriptionStatus writes into this
        // activity's files dir.
        myActivity=actActivity;

        // If building the client throws, the previous billingClient is kept and no check runs.
        try {
            billingClient = BillingClient.newBuilder(actActivity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

        }catch(Exception err){return;}

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Both product types are read and merged into one list, so subscriptions and
                // one-time products count the same way.
                List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                List<Purchase> purchaseInAppList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();

                // If only the subscription list is null, the in-app list is used as it is. If both
                // are null, the loop is skipped and the user ends up inactive.
                if(purchaseList==null){purchaseList=purchaseInAppList;}
                else if(purchaseInAppList!=null){purchaseList.addAll(purchaseInAppList);}

                Boolean hasActiveSub = false;

                if(purchaseList!=null && purchaseList.size() > 0){
                    int year = Calendar.getInstance().get(Calendar.YEAR);

                    // Example: in year Y, any purchase whose JSON mentions free_subscription is
                    // skipped unless it contains Y_free_subscription, so a free product from
                    // another year is ignored.
                    for (Purchase purchase : purchaseList) {
                        // Free subscriptions only count for the current year
                        if(purchase.getOriginalJson().indexOf("free_subscription")>-1 && purchase.getOriginalJson().indexOf(year+"_free_subscription")==-1){continue;}
                        // Each verified purchase overwrites the cache. With several valid
                        // purchases, the last one in list order is the one stored.
                        if (mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            SubInfo subInfo = new SubInfo();
                            subInfo.setStatus(true);
                            subInfo.setSubType(purchase.getSku());
                            subInfo.setStartDate(String.valueOf(purchase.getPurchaseTime()));
                            subInfo.setPurchase_token(purchase.getPurchaseToken());
                            MyGoogleBilling.this.setSubscriptionStatus(subInfo);
                            hasActiveSub=true;

                        }else{
                            // An unverified purchase only sends an e-mail and does not set
                            // hasActiveSub.
                            networkManager.sendEmail("verifyPurchase FAIL!");
                        }
                    }
                }
                if(!hasActiveSub) {
                    // A new SubInfo is cached with only its refresh time stamped.
                    // allowRestrictedArea will then not trigger another check for 24 hours.
                    MyGoogleBilling.this.setSubscriptionStatus(new SubInfo());

                    if(subscription!=null) {
                        // Only reached when a product id was passed, as the dialog choice does. An
                        // active purchase therefore prevents buying again.
                        MyGoogleBilling.this.startGoogleBilling(billingResult, subscription, actActivity);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted. The next checkGoogleBillings call builds a fresh
                // client.
                Log.e("K", "RESP: DISCONNECT!");

            }
        });
    }

    @Override
    public void checkSubscriptionActive(Activity actActivity){
        // A null product id means this path never opens a purchase flow.
        checkGoogleBillings(null , actActivity);
    }

    @Override
    public void handleOtherSub(SubscriptionData subGift){

        // Does nothing while myActivity is null. A null gift is stored as null, which
        // hasValidSubGift reads as no gift.
        if(myActivity!=null) {
            SharedPreferences settings = myActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String subGiftStr;
            if(subGift != null){subGiftStr = new Gson().toJson(subGift);}else{subGiftStr = null;}
            settings.edit().putString("SUB_GIFT" , subGiftStr).apply();
        }
    }

    /**
     * True when the stored gift has s_test equal to 1 or a us_to time after now. A missing gift, a
     * null activity or any exception gives false.
     */
    public boolean hasValidSubGift(){
        if(myActivity!=null) {
            SharedPreferences settings = myActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String subGiftStr = settings.getString("SUB_GIFT", null);

            if(subGiftStr != null) {
                SubscriptionData subscriptionData = new Gson().fromJson(subGiftStr, SubscriptionData.class);

                try {
                    // us_to is parsed before s_test is looked at, so a parse exception returns
                    // false even for a test gift.
                    Date dat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(subscriptionData.getUs_to());

                    if(subscriptionData.getS_test() == 1 || dat.after(new Date())) {
                        return true;
                    }

                } catch (Exception e) {}
            }
        }

        return false;
    }

    @Override
    public void openPaymentLayer(final Activity actActivity , String title){

        try {

            if(billingClient == null){
                checkGoogleBillings(null, actActivity);
                return;
            }

            myActivity=actActivity;
            setNetworkManager(actActivity);
            // Localized texts are read here, before the asynchronous query, so the callback can
            // use them.
            final String descr = networkManager.getLocalized("app-subscription-promo");
            final String btnTxt = networkManager.getLocalized("app-subscription-btn");

            List<String> skuList = new ArrayList<> ();
            // These two ids must match the plan ids chosen in the dialog callback.
            skuList.add("one_month_subscription");
            skuList.add("one_year_subscription");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                    // Fewer than two details means at least one plan is missing. The dialog needs
                    // both prices, so the user gets the error toast and event instead.
                    if (skuDetailsList == null || skuDetailsList.size() < 2) {
                        Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();

                        Log.e("K0", "NO SUBSCRIPTION ADDED! SKU LIST EMPTY! " + skuDetailsList + " MSG: " +billingResult.getDebugMessage());
                        firebaseManager.logEvent("no_subscription_added","1");
                        return;
                    }

                    // Maps each product id to its formatted price for display in the subscription
                    // dialog.
                    Map<String,String> prices = new HashMap<String, String>();

                    for (SkuDetails skuDetail : skuDetailsList) {
                        prices.put( skuDetail.getSku() , skuDetail.getPrice());
                    }

                    DialogBoxService.getInstance().showNoAutoCloseDialog(actActivity, title, descr, btnTxt, R.layout.dialog_box_subscription_radios, new Callback<Integer>() {
                                @Override
                                public void handle(Integer param) {

                                    // Any selected id other than the yearly option picks the
                                    // monthly plan.
                                    String subscriptionPlan = (param == R.id.one_year_subscription) ? "one_year_subscription" : "one_month_subscription";
                                    // Goes through checkGoogleBillings again, which builds a new
                                    // client and launches the flow only if no active purchase is
                                    // found.
                                    MyGoogleBilling.getInstance().checkGoogleBillings(subscriptionPlan,actActivity);
                                }
                            }, prices);

                    Bundle bundle = new Bundle();
                    // Logged with an empty bundle each time the dialog is shown.
                    firebaseManager.logEvent("subscription_start",bundle);
                }
            });

        }catch(Exception err){
            // Any exception from setting up the query is logged and reported to the admin, and no
            // dialog appears.
            MyLog.addMessage("querySkuDetailsAsync - " + err.toString());
            if(networkManager!=null){networkManager.sendLogToAdmin(err,"openPaymantLayer ERR: billingClient: "+billingClient);}
        }

        return;
    }

    /**
     * billingResult is the setup result from checkGoogleBillings. Only when it is OK are details
     * queried for the single product id, and a billing flow is started for each detail returned.
     */
    protected void startGoogleBilling(BillingResult billingResult, String subscription, Activity actActivity){
        Log.e("K","startGoogleBilling ");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<String> skuList = new ArrayList<> ();
            skuList.add(subscription);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                        for (SkuDetails skuDetails : skuDetailsList) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            billingClient.launchBillingFlow(actActivity, flowParams);
                        }
                    }
                }
            });
        }else{
            Bundle bundle = new Bundle();
            // A failed setup is recorded as not_supported, with the response code written to the
            // log.
            bundle.putString("status", "not_supported");
            firebaseManager.logEvent("subscription",bundle);
            Log.e("J" , "IS NOT OK! " + billingResult.getResponseCode());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);

                DialogBoxService.getInstance().closeDialogBox();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Bundle bundle = new Bundle();
            bundle.putString("status", "canceld");
            firebaseManager.logEvent("subscription",bundle);
        } else {
            // Handle any other error codes.
            Bundle bundle = new Bundle();
            bundle.putString("status", "other_err");
            firebaseManager.logEvent("subscription",bundle);
        }
    }

    /**
     * Only purchased, not yet acknowledged purchases are processed here. Acknowledged ones are
     * picked up by checkGoogleBillings on the next check, and pending ones are only logged.
     */
    public void handlePurchase(Purchase purchase) {
        Log.e("J", "handlePurchase "+purchase.getPurchaseState() + ", " + Purchase.PurchaseState.PURCHASED);
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.

            if(!purchase.isAcknowledged()) {
                Log.e("JJ","Purchase isAcknowledged!! - "+purchase.getPurchaseState());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.e("JJ","Purchase acknowledged END");
                    }
                };

                // The acknowledgement is asynchronous and its result is only logged, so the steps
                // below run without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                if(mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())){
                    SubInfo subInfo = new SubInfo();
                    subInfo.setStatus(true);
                    subInfo.setSubType(purchase.getSku());
                    subInfo.setStartDate(String.valueOf(purchase.getPurchaseTime()));
                    subInfo.setPurchase_token(purchase.getPurchaseToken());
                    // The cache is written before the delayed restart, so the new process reads an
                    // active status.
                    setSubscriptionStatus(subInfo);
                    try {

                        // The catch around this block means a failing e-mail or event never stops
                        // the restart below.
                        if (!adminNotified) {
                            adminNotified=true;
                            networkManager.sendEmail("Successfully Subscription! A_APP: sk.welvirel.onlineradioapplication, " + purchase.getSku() + ", " + networkManager.getIpAddress() + ", release");
                            Bundle bundle = new Bundle();
                            bundle.putString("status", "success");
                            firebaseManager.logEvent("subscription",bundle);
                        }
                    }catch(Exception err){}

                    // Restart the app so the subscription takes effect
                    new Handler()
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs 300 ms later on a Handler bound to the current thread's
                                    // looper, which leaves time for the dialog to close before the
                                    // process ends.
                                    MyGoogleBilling.getInstance().triggerRebirth();
                                }
                            }, 300);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.e("JJ","Purchase PENDING!!");
        }
    }

    /**
     * Every cache write goes through here and always lands in myActivity's files dir.
     */
    protected void setSubscriptionStatus(SubInfo subInfo){
        storeSubscriptionInfo(subInfo, myActivity);
    }

    @Override
    public Boolean allowRestrictedArea(){
        long now = System.currentTimeMillis();
        SubInfo subInfo = getSubscriptionInfo(myActivity);
        if (now > subInfo.getLastRefresh() + TimeUnit.HOURS.toMillis(24)) {
            checkGoogleBillings(null, myActivity);
        }

        // A valid gift grants access even when the cached status is false.
        return hasValidSubGift() || subInfo.getStatus();
    }

    /**
     * Stamps the refresh time just before saving, so every write restarts the 24-hour window used
     * by allowRestrictedArea.
     */
    public void storeSubscriptionInfo(SubInfo subInfo, Activity actActivity){
        subInfo.setLastRefresh(System.currentTimeMillis());
        networkManager.saveFile(new ByteArrayInputStream(new Gson().toJson(subInfo).getBytes(StandardCharsets.UTF_8)), actActivity.getFilesDir().getAbsolutePath()+"/.billingCache");
    }

    /**
     * Returns a new SubInfo when the context is null, the file content is empty, or the JSON
     * cannot be parsed. A parse failure is also reported to the admin.
     */
    protected SubInfo getSubscriptionInfo(Context applicationContext){
        SubInfo subInfo = new SubInfo();

        if(applicationContext==null){return subInfo;}

        String billingCache = networkManager.readFile(applicationContext.getFilesDir().getAbsolutePath()+"/.billingCache");

        if (billingCache.equals("")) {
            return subInfo;
        } else {
            try {
                return new Gson().fromJson(billingCache, SubInfo.class);
            }catch (Exception err){
                networkManager.sendLogToAdmin(err,"billingCache: "+billingCache);
            }
        }

        return subInfo;
    }

    /**
     * Only the first Activity passed in is used. Later calls keep the existing managers.
     */
    public void setNetworkManager(Activity actActivity){
        if (networkManager==null) {
            networkManager = NetworkManager_.getInstance_(actActivity);
            firebaseManager = FirebaseManager_.getInstance_(actActivity);
        }
    }

    /**
     * Relaunches the app's launcher activity in a new task with action SUBSRIPTION_STARTED, then
     * ends the process so every component starts again and reads the updated cache. It relies on
     * myActivity being set.
     */
    public void triggerRebirth() {
        Context context = myActivity.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.setAction("SUBSRIPTION_STARTED");
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }
}
