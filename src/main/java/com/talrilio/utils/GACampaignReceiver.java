/*
 * Receives install-referrer broadcasts, logs the intent's data URI and its "referrer" extra for
 * debugging, then hands the same intent to the analytics library's CampaignTrackingReceiver.
 */
package com.talrilio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class GACampaignReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null intent is ignored and never reaches the tracker.
        if (intent == null)
        {
            return;
        }

        // Exceptions from logging or from the tracker are caught and logged so they don't escape
        // onReceive.
        try
        {
            Utils.logD("RECEIVING STARTED");
            Uri data = intent.getData();
            if (data != null)
            {
                Utils.logD("Campaign Data = " + data.toString());
            }

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                Utils.logD("Extras, Referrer = " + extras.getString("referrer"));
            }

            // A new tracker is created for each broadcast and gets the original context and intent
            // unchanged.
            CampaignTrackingReceiver trackingReceiver = new CampaignTrackingReceiver();
            trackingReceiver.onReceive(context, intent);

            Utils.logD("RECEIVING FINISHED");
        }
        catch (Exception e)
        {
            Utils.logE("[GACampaignReceiver] Error receiving campaign info: ");
            e.printStackTrace();
        }
    }

}
