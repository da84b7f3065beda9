/*
 * Runs UtilsDev.init() before each start request, then passes the request to the base service.
 */
package com.talrilio.notification;

import android.content.Intent;

import com.talrilio.utils.UtilsDev;

public class NotificationService extends NotificationServiceBase {


    @Override
    public void onStart(Intent intent, int startId) {
        UtilsDev.init();
        super.onStart(intent, startId);
    }
}
