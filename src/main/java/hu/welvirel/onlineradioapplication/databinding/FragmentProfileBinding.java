/*
 * Holds the profile screen's views, each looked up once by id under the root given to bind, which
 * is the only way to build one. The fields are final, so a binding always points at the views
 * found when it was made. An id that is absent from the root leaves its field null instead of
 * failing here.
 */
package hu.welvirel.onlineradioapplication.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.R;

/** What Android's view binding generates for fragment_profile.xml. */
public final class FragmentProfileBinding {

    public final Button backButton;
    public final ImageView profileImage;
    public final TextView profileName;
    public final TextView profileEmail;
    public final TextView profileInfoTitle;
    public final LinearLayout profileSubContainer;
    public final TextView profileSubscriptionDescription;
    public final TextView profileSubscriptionExpiration;
    public final Button profileLogout;

    /**
     * Each assignment casts through findViewById's generic return, so an id whose view has another
     * type throws ClassCastException here.
     */
    private FragmentProfileBinding(View root) {
        backButton = root.findViewById(R.id.back_button);
        profileImage = root.findViewById(R.id.profile_image);
        profileName = root.findViewById(R.id.profile_name);
        profileEmail = root.findViewById(R.id.profile_email);
        profileInfoTitle = root.findViewById(R.id.profile_info_title);
        profileSubContainer = root.findViewById(R.id.profile_sub_container);
        profileSubscriptionDescription = root.findViewById(R.id.profile_subscription_description);
        profileSubscriptionExpiration = root.findViewById(R.id.profile_subscription_expiration);
        profileLogout = root.findViewById(R.id.profile_logout);
    }

    public static FragmentProfileBinding bind(View root) {
        return new FragmentProfileBinding(root);
    }
}
