// Stand-in for Firebase Authentication (a sign-in service, not served here): the signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Concrete here; Firebase's real FirebaseUser is abstract.
 */
public class FirebaseUser {

    private final String displayName;
    private final Uri photoUrl;

    public FirebaseUser(String displayName, Uri photoUrl) {
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
