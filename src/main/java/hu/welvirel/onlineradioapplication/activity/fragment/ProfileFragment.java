/*
 * Shows the signed-in user's profile. onViewCreated binds the layout and restores a cached user
 * record, stored as JSON under "User" in the "settings" preferences, and init then fills the views
 * from it. Name and photo come from the current Firebase user, while email and subscription come
 * from the cached record. The logout button signs out of Firebase, hands further cleanup to
 * Util.logout, then leaves the screen.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.databinding.FragmentProfileBinding;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.model.UserResponse;
import hu.welvirel.onlineradioapplication.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends Fragment {

    @Bean
    NetworkManager networkManager;
    SharedPreferences preferences;
    FragmentProfileBinding binding;
    /**
     * Formats the parsed subscription dates for display as year.month.day, without a time part.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Parses the stored subscription timestamps; the locale is fixed so parsing does not depend on
     * the device language.
     */
    SimpleDateFormat customDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    UserResponse userResponse;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = FragmentProfileBinding.bind(view);
        preferences = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A null result means no user was cached, so userResponse stays null and init fills
        // nothing.
        String tmpUserResponse = preferences.getString("User", null);
        if (tmpUserResponse != null) {
            userResponse = new Gson().fromJson(tmpUserResponse, UserResponse.class);
        }
    }

    @AfterViews
    public void init() {
        // With no cached record the views keep their layout defaults and neither button gets a
        // listener.
        if (userResponse == null)
            return;
        binding.profileName.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        binding.profileEmail.setText(userResponse.getUser().getU_email());
        // The Firebase photo URL goes through Util.extractQualityPhoto before Glide loads it into
        // the image view.
        Glide.with(getView()).load(Util.extractQualityPhoto(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl())).into(binding.profileImage);

        if (userResponse.getUser().getSubscription() != null) {
            binding.profileSubscriptionDescription.setText(userResponse.getUser().getSubscription().getS_name());
            try {
                Date fromDate = customDateFormat.parse(userResponse.getUser().getSubscription().getUs_from());
                Date toDate = customDateFormat.parse(userResponse.getUser().getSubscription().getUs_to());

                // The range is shown as "from - to" only when both timestamps parse.
                if (fromDate != null && toDate != null)
                    binding.profileSubscriptionExpiration.setText(dateFormat.format(fromDate) + " - " + dateFormat.format(toDate));
            } catch (Exception e) {
                // Unparsable subscription dates leave the expiration text unset
            }
        } else
            binding.profileSubContainer.setVisibility(View.GONE);
        // Labels are looked up by key through networkManager rather than from Android string
        // resources.
        binding.profileInfoTitle.setText(networkManager.getLocalized("subscription-settings"));
        binding.profileLogout.setText(networkManager.getLocalized("app-logout-button"));
        binding.profileLogout.setOnClickListener((v) -> {
            logout();
        });

        binding.backButton.setOnClickListener(v -> getActivity().onBackPressed());
    }

    public void logout() {
        // Only a signed-in user triggers sign-out, so a repeated tap after sign-out does nothing.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().signOut();
            Util.logout(getActivity(), networkManager, true);
            getActivity().onBackPressed();
        }
    }

}
