/*
 * Makes the two call notifications. A shared helper picks the builder for the running SDK level
 * and, from O on, registers the channel under the given id before returning a builder bound to it.
 * Each public method then sets the title, text, launcher icon and tap intent, and marks the
 * notification to clear itself when tapped.
 */
package com.selletra.intercom.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.selletra.intercom.R;

/**
 * Builds notifications the way each SDK level needs them: from Android O on, on a channel.
 */
public class Compatibility {
	private static final String MISSED_CALLS_CHANNEL = "missed_calls";
	private static final String INCOMING_CALLS_CHANNEL = "incoming_calls";

	private static Notification.Builder builder(Context context, String channelId, int channelName, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created before every build, so it exists before the builder targets
			// it; its visible name is read from the given string resource.
			nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(channelName), importance));
			return new Notification.Builder(context, channelId);
		}
		// Below O there are no channels, so channelId, channelName and importance have no effect
		// on this path.
		return new Notification.Builder(context);
	}

	public static Notification createMissedCallNotification(Context context, String title, String text, PendingIntent intent) {
		return builder(context, MISSED_CALLS_CHANNEL, R.string.missed_calls_notif_title, NotificationManager.IMPORTANCE_DEFAULT)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.build();
	}

	public static Notification createIncomingCallNotificationWithExtendedText(Context context, String title, String text, String extendedText, PendingIntent intent) {
		// High importance and the call category set this apart from the missed-call notification;
		// the big-text style shows extendedText when the notification is expanded.
		return builder(context, INCOMING_CALLS_CHANNEL, R.string.incoming_call, NotificationManager.IMPORTANCE_HIGH)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(extendedText))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(intent)
				.setAutoCancel(true)
				.setCategory(Notification.CATEGORY_CALL)
				.build();
	}
}
