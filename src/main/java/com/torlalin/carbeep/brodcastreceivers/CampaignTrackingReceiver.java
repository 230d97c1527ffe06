/*
 * Takes the "referrer" string extra of a received broadcast, URL-decodes it as UTF-8, drops its
 * first 11 characters and saves the rest as the "referer" string preference; with no extra,
 * nothing happens.
 */
package com.torlalin.carbeep.brodcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torlalin.carbeep.objects.PreferenceData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {	
    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer= intent.getStringExtra("referrer");
        if(referrer!=null)
        {
            try {
                referrer=URLDecoder.decode(referrer, "UTF-8");
                Log.e("Referer","ReferrerReceiver.onReceive(Context, Intent)"+"\nRaw referrer: "+intent.getStringExtra("referrer")+"\nReferrer: "+referrer);
                // A decoded value shorter than 11 characters throws here and is only printed, so
                // no preference is written; exactly 11 characters stores an empty string.
                referrer = referrer.substring(11, referrer.length());
                PreferenceData.setStringPref("referer", context, referrer);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
      }
}
