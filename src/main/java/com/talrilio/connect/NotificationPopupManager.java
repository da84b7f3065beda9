/*
 * Shows the user's current server notification as a full-width popup near the top of the main
 * activity, with share, close and show-profile buttons. show checks login, the notification and a
 * visibility flag, then posts the work to the main frame layout's message queue. createPopupWindow
 * returns null for a notification without an id or message. The visibility flag is set when the
 * popup appears and cleared by its dismiss listener, which also tells settings the notification
 * was processed. Sharing builds text from the notification's share message and URL and hands it to
 * the activity's ShareManager.
 */
package com.talrilio.connect;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.MainActivityBase;
import com.talrilio.social.ShareManager;
import com.talrilio.utils.Utils;

public class NotificationPopupManager {
    private MainActivityBase activity;
    private Settings settings;
    /**
     * Guards against stacking popups: it is set only once a popup is actually shown and cleared in
     * onDismiss.
     */
    private boolean isNotificationVisible = false;

    public NotificationPopupManager(MainActivityBase activity) {
        this.activity = activity;
        this.settings = activity.settings;
    }

    /**
     * Returns the y offset passed to showAtLocation: the content view's top minus the action bar
     * height, or minus a fixed 100 when there is no bar or reading it throws. For example, a top
     * of 0 and a bar height of 168 give -168.
     */
    private int getApplicationTop(View view) {
        try {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
                return view.getTop() - actionBar.getHeight();
            else
                return view.getTop() - 100;
        } catch (Exception ignored) {
            return view.getTop() - 100;
        }

    }

    public void show() {
        // Short-circuit order matters: settings.userProfile is dereferenced only after
        // isUserLoggedIn passes.
        if (!settings.isUserLoggedIn() || settings.userProfile.currentNotification == null || isNotificationVisible)
            return;

        activity.findViewById(R.id.mainFrameLayout).post(new Runnable() {
            @Override
            public void run() {
                // a second show() posted before the first ran finds the popup open
                if (isNotificationVisible) return;
                // A null popup means the notification lacks an id or message; nothing is shown and
                // the flag stays false.
                PopupWindow popup = createPopupWindow();
                if (popup == null) return;
                // The popup is anchored on the window's content view, not on the frame layout used
                // for posting.
                View parentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                popup.showAtLocation(parentView, Gravity.TOP, 0, getApplicationTop(parentView));
                // The flag is set only after a successful show, so a notification that could not
                // be built lets a later show() try again.
                isNotificationVisible = true;
            }
        });
    }

    /**
     * Reads the notification when the posted runnable runs, not when show() was called; both id
     * and message must be non-empty.
     */
    private PopupWindow createPopupWindow() {
        final UserNotification notification = settings.userProfile.currentNotification;
        if (notification == null || notification.id == null || notification.id.isEmpty() ||
                notification.message == null || notification.message.isEmpty())
            return null;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Inflated with a null parent because the PopupWindow supplies the container, at full
        // width and with a height that wraps the content.
        final View popupView = layoutInflater.inflate(R.layout.notification_popup_window, null);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView image = popupView.findViewById(R.id.notificationImage);
        image.setImageResource(getNotificationImageResourceId(notification));
        TextView textMessage = popupView.findViewById(R.id.notificationMessage);
        textMessage.setText(notification.message);

        // Both dismissing buttons below end here, so the flag is cleared and show() can display
        // the next notification.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                settings.onNotificationProcessed();
                isNotificationVisible = false;
            }
        });
        // Sharing leaves the popup open.
        popupView.findViewById(R.id.shareNotificationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        popupView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                settings.onNotificationProcessed();
            }
        });
        popupView.findViewById(R.id.showProfileButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing triggers the dismiss listener, so opening the profile also marks the
                // notification processed.
                popup.dismiss();
                activity.openUserProfile();
            }
        });
        return popup;
    }

    /**
     * Looks up a drawable whose name is the notification id in lower case; for example, an id of
     * ABC looks up a drawable named abc. getIdentifier returns 0 when no such drawable exists. A
     * 0, an exception or a missing id all fall back to p_1.
     */
    private int getNotificationImageResourceId(UserNotification notification) {
        if (notification == null || notification.id == null || notification.id.isEmpty())
            return R.drawable.p_1;
        int resourceId;
        try {
            resourceId = activity.getResources().getIdentifier(notification.id.toLowerCase(), "drawable", activity.getPackageName());
        } catch (Exception e) {
            Utils.logE("getNotificationImageResourceId: Error " + e.getMessage());
            resourceId = R.drawable.p_1;
        }
        if (resourceId <= 0) resourceId = R.drawable.p_1;
        return resourceId;
    }

    /**
     * Reads the notification at click time; shareText has the form "message: url". The SMS,
     * Facebook and e-mail options register a SHARE_NOTIFICATION event, while copying the link and
     * the standard share sheet do not.
     */
    private void share() {
        final UserNotification notification = settings.userProfile.currentNotification;
        final String shareText = notification.shareMessage + ": " + notification.shareUrl;
        activity.shareManager.showDialog(R.string.fc_share, new ShareManager.ShareListener(activity.shareManager) {
            @Override
            public void onShareSMS() {
            shareSMS(shareText);
            activity.getMode().registerEvent(EventType.SHARE_NOTIFICATION, null);
        }

            @Override
            public void onShareFacebook() {
            // Passes the share message and URL as separate arguments, with a fixed site title,
            // instead of the joined shareText.
            shareFacebook(null, "The Free Dictionary", notification.shareMessage, notification.shareUrl);
            activity.getMode().registerEvent(EventType.SHARE_NOTIFICATION, null);
        }

            @Override
            public void onShareEMail() {
            // Concatenating with "" turns a null share message into the text "null" instead of
            // passing null.
            shareEMail("" + notification.shareMessage, shareText);
            activity.getMode().registerEvent(EventType.SHARE_NOTIFICATION, null);
        }

            @Override
            public void onCopyLink() {
            activity.shareManager.copyLinkToClipboard(notification.shareUrl);
        }

            @Override
            public void onMoreShareOptions() {
            activity.shareManager.showStandardShareDialog(activity.getString(R.string.fc_share), shareText);
        }
        });
    }
}
