/*
 * Calls UtilsDev.init() first, then passes the broadcast on to the boot handling inherited from
 * BootCompletedReceiverBase.
 */
package com.talrilio;

import android.content.Context;
import android.content.Intent;

import com.talrilio.utils.UtilsDev;

public class BootCompletedReceiver extends BootCompletedReceiverBase {
    @Override
    public void onReceive(Context context, Intent intent) {
        UtilsDev.init();
        super.onReceive(context, intent);
    }
}
