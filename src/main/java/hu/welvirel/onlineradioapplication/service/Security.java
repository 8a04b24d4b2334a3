/*
 * Parses the stored Base64 key as an X.509 RSA public key on every call, then verifies a
 * SHA1withRSA signature over the data's UTF-8 bytes.
 */
package hu.welvirel.onlineradioapplication.service;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Checks Google Play's RSA signature of a purchase's JSON against the app's public key. */
public class Security {

    private final String base64PublicKey;

    public Security(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as bad Base64, a bad key or an empty signature, returns false, the
            // same answer a wrong signature gives.
            return false;
        }
    }
}
