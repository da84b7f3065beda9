/*
 * Shows and hides a popup with the user's profile summary at the top end corner of the activity's
 * content view. toggle builds a fresh window through createNew when none is open and dismisses the
 * open one otherwise. The dismiss listener clears the stored window, so each reopening shows
 * current data. createNew picks one of two layouts. The logged-in layout is filled with the level
 * image, name, badge counts and share and profile buttons; the pre-login layout's button opens
 * registration. Every button dismisses the popup as well as acting.
 */
package com.talrilio.connect;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrilio.R;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.utils.DarkModeManager;

public class UserProfilePopupManager {

    /**
     * The open popup, or null when none is shown. toggle sets it, and only the dismiss listener
     * clears it; toggle's own dismiss call leaves it to that listener.
     */
    private PopupWindow userProfileWindow;
    private MainActivityBase activity;

    public UserProfilePopupManager(MainActivityBase activity) {
        this.activity = activity;
    }

    public void toggle() {
        if (userProfileWindow == null) {
            userProfileWindow = createNew();
            View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The y offset is the content view's top within its parent, which places the popup at
            // the top of the content area.
            userProfileWindow.showAtLocation(root, Gravity.TOP | Gravity.END, 0, root.getTop());
        } else {
            userProfileWindow.dismiss();
        }
    }

    private PopupWindow createNew() {

        final UserProfile profile = activity.settings.userProfile;
        // Both layouts are read below for brainImage, pointsCount and brainLevel, so each must
        // contain those ids. The logged-in layout also needs the name, badge and button ids used
        // in the first branch further down.
        int layoutId = activity.settings.isUserLoggedIn() ? R.layout.profile_popup_window : R.layout.pre_login_profile_popup_window;

        View profileView = LayoutInflater.from(activity).inflate(layoutId, null);
        final PopupWindow pw = new PopupWindow(profileView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setElevation(20.0f);
        pw.setOutsideTouchable(true);

        ((ImageView)profileView.findViewById(R.id.brainImage)).setImageResource(profile.getProfileBrainImageResourceId());
        ((TextView)profileView.findViewById(R.id.pointsCount)).setText(String.valueOf(profile.points));
        ((TextView)profileView.findViewById(R.id.brainLevel)).setText(String.valueOf(profile.brain));
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field here rather than in toggle covers every dismissal, including
                // the button handlers, so toggle never keeps a closed window.
                userProfileWindow = null;
            }
        });

        if (activity.settings.isUserLoggedIn()) {

            ((ImageView)profileView.findViewById(R.id.levelImage)).setImageResource(activity.getResources().getIdentifier("lev" + String.valueOf(profile.level), "drawable", activity.getPackageName()));
            ((TextView)profileView.findViewById(R.id.userName)).setText(profile.name);

            ((TextView)profileView.findViewById(R.id.bronzeCount)).setText(String.valueOf(profile.badgeCnt[0]));
            // A badge whose count is zero or negative is removed from its LinearLayout parent
            // after its text is set. The silver, gold and meal badges below follow the same rule.
            if (profile.badgeCnt[0] <= 0) {
                ((LinearLayout)profileView.findViewById(R.id.bronzeBadge).getParent()).removeView(profileView.findViewById(R.id.bronzeBadge));
            }

            ((TextView)profileView.findViewById(R.id.silverCount)).setText(String.valueOf(profile.badgeCnt[1]));
            if (profile.badgeCnt[1] <= 0) {
                ((LinearLayout)profileView.findViewById(R.id.silverBadge).getParent()).removeView(profileView.findViewById(R.id.silverBadge));
            }

            ((TextView)profileView.findViewById(R.id.goldCount)).setText(String.valueOf(profile.badgeCnt[2]));
            if (profile.badgeCnt[2] <= 0) {
                ((LinearLayout)profileView.findViewById(R.id.goldenBadge).getParent()).removeView(profileView.findViewById(R.id.goldenBadge));
            }

            ((TextView)profileView.findViewById(R.id.mealCount)).setText(String.valueOf(profile.meals));
            if (profile.meals <= 0) {
                ((LinearLayout)profileView.findViewById(R.id.mealBadge).getParent()).removeView(profileView.findViewById(R.id.mealBadge));
            }

            profileView.findViewById(R.id.shareProfileButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pw.dismiss();
                    activity.shareProfile();
                }
            });

            // Offline, the profile button is INVISIBLE rather than GONE, so it keeps its space in
            // the layout, and it gets no click listener.
            if (activity.settings.isOfflineMode()) {
                profileView.findViewById(R.id.showProfileButton).setVisibility(View.INVISIBLE);
            } else {
                profileView.findViewById(R.id.showProfileButton).setVisibility(View.VISIBLE);
                profileView.findViewById(R.id.showProfileButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openUserProfile();
                        pw.dismiss();
                    }
                });
            }

        } else {

            profileView.findViewById(R.id.registerNowButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showRegisterActivity();
                    pw.dismiss();
                }
            });

        }

        Drawable info = profileView.getResources().getDrawable(R.drawable.info);
        DarkModeManager.adjustDrawable(activity, info);


        return pw;
    }

}
