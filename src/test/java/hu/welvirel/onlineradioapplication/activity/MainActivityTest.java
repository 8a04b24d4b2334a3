/*
 * Robolectric tests that drive MainActivity and the billing singleton against the stub billing
 * client. Before each test a Firebase user is signed in, a user without a subscription is stored
 * under "User" in the "settings" preferences, and the stub's static products, purchases and
 * pending purchase are emptied. start can install the Play Store package, then runs the activity
 * to resumed. Because of this, onCreate's subscription check and the profile fragment have already
 * run when a test looks at the screen.
 */
package hu.welvirel.onlineradioapplication.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.model.SubInfo;
import hu.welvirel.onlineradioapplication.model.User.SubscriptionData;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;
import hu.welvirel.onlineradioapplication.service.Security;
import hu.welvirel.onlineradioapplication.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Has no subscription key, so the profile's subscription block is hidden.
     */
    private static final String USER = "{\"user\":{\"u_email\":\"ann@example.com\"}}";
    /**
     * Contains s96-c, so extractQualityPhoto rewrites it.
     */
    private static final String PHOTO = "https://lh3.googleusercontent.com/a/s96-c/photo.jpg";
    private static final String ERROR = "Subscriptions are not available right now";
    /**
     * The same singleton in every test; signInWithEmptyStore does not reset it.
     */
    private final MyGoogleBilling billing = MyGoogleBilling.getInstance();
    private SharedPreferences settings;

    @Before
    public void signInWithEmptyStore() {
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("Ann Smith", Uri.parse(PHOTO)));
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // commit writes synchronously, so the activity started afterwards reads this user.
        settings.edit().putString("User", USER).commit();
        // These lists are static, so without clearing them a product or purchase from another test
        // could still be present.
        BillingClient.products.clear();
        BillingClient.purchases.clear();
        BillingClient.nextPurchase = null;
    }

    private static Activity start(boolean playStore) {
        if (playStore) {
            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            // Installs the package that AdFactory.isPlayStoreInstalled looks for.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Purchase purchase(String sku) throws Exception {
        // The SKU doubles as the purchase token, so the stub's acknowledgePurchase can find the
        // purchase by token; the verification test expects the fixed signature to be rejected.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + sku + "\"}", "c2lnbg==");
    }

    private static SubscriptionData gift(String usTo, int test) {
        // Only us_to and s_test are set; Gson leaves the other fields null.
        return new Gson().fromJson("{\"us_to\":\"" + usTo + "\",\"s_test\":" + test + "}", SubscriptionData.class);
    }

    @Test
    public void profileShowsUserAndSubscriptionOrHidesTheBlock() {
        // Expected formatting: us_from "2026-01-01 10:00:00" and us_to "2027-01-01 10:00:00" show
        // as "2026.01.01 - 2027.01.01".
        settings.edit().putString("User", USER.replace("}}", ",\"subscription\":{\"s_name\":\"Premium\","
                + "\"us_from\":\"2026-01-01 10:00:00\",\"us_to\":\"2027-01-01 10:00:00\"}}}")).commit();
        Activity activity = start(false);
        assertEquals("Ann Smith", text(activity, R.id.profile_name));
        assertEquals("ann@example.com", text(activity, R.id.profile_email));
        assertEquals("Premium", text(activity, R.id.profile_subscription_description));
        assertEquals("2026.01.01 - 2027.01.01", text(activity, R.id.profile_subscription_expiration));
        assertEquals("Subscription settings", text(activity, R.id.profile_info_title));

        settings.edit().putString("User", USER).commit();
        activity = start(false);
        assertEquals(View.GONE, activity.findViewById(R.id.profile_sub_container).getVisibility());
    }

    @Test
    public void logoutSignsOutForgetsTheUserAndGoesBackOnce() {
        Activity activity = start(false);
        View logout = activity.findViewById(R.id.profile_logout);
        // The first click must sign out, remove the stored user and finish the activity.
        logout.performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(settings.getString("User", null));
        assertTrue(activity.isFinishing());

        settings.edit().putString("User", USER).commit();
        // A second click on the finishing activity must leave a newly stored user in place.
        logout.performClick();
        assertNotNull(settings.getString("User", null));
    }

    @Test
    public void extractQualityPhotoAsksForLargerGooglePhoto() {
        assertEquals(PHOTO.replace("s96", "s400"), Util.extractQualityPhoto(Uri.parse(PHOTO)));
        assertEquals("file:///photo.png", Util.extractQualityPhoto(Uri.parse("file:///photo.png")));
        assertNull(Util.extractQualityPhoto(null));
    }

    @Test
    public void errorToastWithoutPlayStoreOrWithFewerThanTwoPrices() {
        // Without the Play Store, the check started by onCreate alone must show the error toast.
        start(false);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());

        // Cleared so the next assertion cannot pass on the earlier toast.
        ShadowToast.reset();
        Activity activity = start(true);
        // One product gives fewer than two prices, which must also end in the error toast.
        BillingClient.products.add(new SkuDetails("one_month_subscription", "1,99 €"));
        billing.openPaymentLayer(activity, "Premium");
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedVerificationStoresInactiveStatusAndMailsAdmin() throws Exception {
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // The local server listens on backend_url's port, so whatever sendEmail posts lands in
        // mails.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort();
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        backend.createContext("/", exchange -> {
            mails.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Status 200 with length -1 means an empty response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        try {
            // A free subscription of an earlier year is skipped before verification.
            BillingClient.purchases.add(purchase("2020_free_subscription"));
            // The only purchase that reaches verification; its fixed signature fails it.
            BillingClient.purchases.add(purchase("one_month_subscription"));
            Activity activity = start(true);
            // sendEmail runs in the background, so the test waits up to ten seconds for the mail.
            assertEquals("verifyPurchase FAIL!", mails.poll(10, SECONDS));
            // No second mail: the skipped free subscription must not cause one.
            assertNull(mails.poll(1, SECONDS));
            // The billing code must have saved its SubInfo as JSON in .billingCache under the
            // files directory, with status false.
            String cache = new String(Files.readAllBytes(new File(activity.getFilesDir(), ".billingCache").toPath()), UTF_8);
            assertFalse(new Gson().fromJson(cache, SubInfo.class).getStatus());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void paymentLayerShowsPricesAndBuysTheCheckedPlan() throws Exception {
        BillingClient.products.add(new SkuDetails("one_month_subscription", "1,99 €"));
        BillingClient.products.add(new SkuDetails("one_year_subscription", "9,99 €"));
        Purchase yearly = purchase("one_year_subscription");
        // The stub completes a flow only for this purchase's SKU; any other SKU comes back as
        // USER_CANCELED.
        BillingClient.nextPurchase = yearly;
        billing.openPaymentLayer(start(true), "Premium");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton month = dialog.findViewById(R.id.one_month_subscription);
        RadioButton year = dialog.findViewById(R.id.one_year_subscription);
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The dialog appends each price to the radio button whose id matches the SKU.
        assertEquals("One month - 1,99 €", month.getText().toString());
        assertEquals("One year - 9,99 €", year.getText().toString());
        assertEquals("Subscribe", button.getText().toString());

        month.setChecked(true);
        // The stub cancels the month flow, so nothing is acknowledged and the dialog stays open.
        button.performClick();
        assertFalse(yearly.isAcknowledged());
        assertTrue(dialog.isShowing());

        year.setChecked(true);
        // The year flow completes: the stub adds the purchase, which must then be acknowledged,
        // and the dialog must close.
        button.performClick();
        assertTrue(yearly.isAcknowledged());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void giftCountsWhileAheadOrWhenTest() {
        start(true);
        // An end date in the future counts.
        billing.handleOtherSub(gift("2999-01-01 00:00:00", 0));
        assertTrue(billing.hasValidSubGift());
        // A past end date still counts when s_test is 1.
        billing.handleOtherSub(gift("2000-01-01 00:00:00", 1));
        assertTrue(billing.hasValidSubGift());
        // A past end date with s_test 0 does not count.
        billing.handleOtherSub(gift("2000-01-01 00:00:00", 0));
        assertFalse(billing.hasValidSubGift());
    }

    @Test
    public void restrictedAreaFollowsStoredStatus() {
        Activity activity = start(true);
        // The stub holds no purchases here, so restricted content must be refused.
        assertFalse(billing.allowRestrictedArea());
        SubInfo active = new SubInfo();
        active.setStatus(true);
        // Storing an active SubInfo must flip the answer at once.
        billing.storeSubscriptionInfo(active, activity);
        assertTrue(billing.allowRestrictedArea());
    }

    @Test
    public void securityAcceptsOnlyTheSignedJson() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        String json = "{\"productId\":\"one_year_subscription\"}";
        signer.update(json.getBytes(UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // getEncoded gives the X.509 form that Security decodes, and Android's Base64.DEFAULT
        // decoder reads java.util.Base64 output.
        Security security = new Security(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertTrue(security.verifyPurchase(json, signature));
        // Changing one word of the signed data must fail verification.
        assertFalse(security.verifyPurchase(json.replace("year", "month"), signature));
        // An empty signature must give false rather than throw.
        assertFalse(security.verifyPurchase(json, ""));
    }
}
