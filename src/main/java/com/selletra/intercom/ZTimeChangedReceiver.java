/*
 * Restarts the service through the custom manager when a date or time change broadcast arrives;
 * any other action only logs a false alarm.
 */
package com.selletra.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZTimeChangedReceiver extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.out.println("[zlog] RS: ZTimeChangedReceiver detects change. Date/time change?. (#20796)");

        // The action comparison ignores case, and matching either DATE_CHANGED or TIME_CHANGED
        // takes the restart branch.
        if (!intent.getAction().equalsIgnoreCase(Intent.ACTION_DATE_CHANGED) &&
                !intent.getAction().equalsIgnoreCase(Intent.ACTION_TIME_CHANGED))

            System.out.println("[zlog] RS: ZTimeChangedReceiver: No, false alarm");
        else
        {
            System.out.println("[zlog] RS: WARNING: DEVICE TIME CHAGE DETECTED. RESTARTING SERVICE. (#20796)");
            ZCustomManager.ZC().restartService();
        }
    }
}
