package com.talrilio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrilio.offlineDictionary.downloading.OfflineDictDownloadServiceBase;
import com.talrilio.utils.Utils;

/**
 * After a reboot: the daily notification alarms are set again (alarms do not survive a reboot),
 * and an offline download that the reboot interrupted goes on.
 */
public class BootCompletedReceiverBase extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logI("Boot completed: restoring notifications and downloads.");
        // The receiver's own context may not register receivers, which continueIfNeeded does.
        Context appContext = context.getApplicationContext();
        Settings.getInstance(appContext).notifications.registerNotifications();
        OfflineDictDownloadServiceBase.continueIfNeeded(appContext);
    }
}
