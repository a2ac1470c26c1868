/*
 * Receives GCM push messages and, when an access token is stored, posts a system notification
 * whose tap opens HomeActivity. onMessageReceived pulls the object id, type and alert text from
 * the payload. sendNotification maps the type to a navigation category, which HomeActivity
 * receives as an extra along with the object id.
 */
package com.mitaza.mbloads.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.HomeActivity;
import com.mitaza.mbloads.utils.Preference;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MyGcmListenerService extends GcmListenerService
{
	private static final String TAG = "GCMService";

	// types of notifications pushed by server
	private static final String NOTIFICATION_TYPE_NEW_LOAD = "New Load";
	private static final String NOTIFICATION_TYPE_ASSIGNED = "Assigned";
	private static final String NOTIFICATION_TYPE_PICKED_UP = "Picked up";
	private static final String NOTIFICATION_TYPE_ARRIVED = "Arrived";
	private static final String NOTIFICATION_TYPE_DELIVERED = "Delivered";
	private static final String NOTIFICATION_TYPE_MISSED = "Missed";
	private static final String NOTIFICATION_TYPE_UPDATE_LOAD = "Update Load";
	private static final String NOTIFICATION_TYPE_OTHER = "Other";

	/*
	Logo displayed in notification bar
	 */
	private int getNotificationIcon()
	{
		// API 21 and later get ic_notification; older versions fall back to the launcher icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
	}

	// creates notification with the payload message
	/*
	objectID: ID on which click navigation will be based, depending on the type
	 */
	private void sendNotification(String message, String objectID, String type, String dateTime)
	{

		// Casting keeps only the low 32 bits of the millisecond clock. The value is both the
		// notification id and the PendingIntent request code, so notifications posted in different
		// milliseconds neither replace each other nor share extras.
		int notificationid = (int) System.currentTimeMillis();

		String notificationType = "";

		// Without an object id nothing can be opened, so the type is ignored and the category is
		// noNavigation. Matching is case-insensitive: "assigned", "Arrived" or "PICKED UP" all
		// give order, while types such as Missed or Update Load fall to noNavigation.
		if (!TextUtils.isEmpty(objectID))
		{
			if (type.equalsIgnoreCase(NOTIFICATION_TYPE_NEW_LOAD))
			{

				notificationType = "load";
			}
			else if (type.equalsIgnoreCase(NOTIFICATION_TYPE_ASSIGNED) || type.equalsIgnoreCase(NOTIFICATION_TYPE_ARRIVED) || (type.equalsIgnoreCase(NOTIFICATION_TYPE_PICKED_UP)))
			{

				notificationType = "order";
			}
			else if (type.equalsIgnoreCase(NOTIFICATION_TYPE_DELIVERED))
			{

				notificationType = "delivered";
			}
			else
			{

				notificationType = "noNavigation";
			}
		}
		else
		{

			notificationType = "noNavigation";
		}

		// A ParseException is only printed, so an unparsable value never blocks the notification.
		SimpleDateFormat parseFormat = new SimpleDateFormat("d-M-yyyy hh:mm");

		try
		{
			parseFormat.parse(dateTime);
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}

		// Auto-cancel removes the notification when it is tapped, and the LED blinks green 500 ms
		// on and 1000 ms off. BigTextStyle lets long messages expand, and the small icon set here
		// is replaced below by getNotificationIcon.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND).setLights(Color.GREEN, 500, 1000).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent resultIntent = new Intent(this, HomeActivity.class);
		resultIntent.putExtra("notificationType", notificationType);
		resultIntent.putExtra("objectId", objectID);

		// CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity and hands it the extras as a new
		// intent instead of stacking another copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationid, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.setContentIntent(resultPendingIntent);

		notificationBuilder.setSmallIcon(getNotificationIcon());
		notificationManager.notify(notificationid, notificationBuilder.build());
	}

	// called when messages from server are received
	/*
	first parameter: sender, starting with "/topics/" for Topic messages
	 */
	@Override
	public void onMessageReceived(String from, Bundle data)
	{

		Log.d(TAG, "onMessageReceived");

		String objectId = data.getString("object_id");
		String dateTime = data.getString("object_type");
		String type = data.getString("object_type");
		String message = data.getString("alert");

		if (from.startsWith("/topics/"))
		{
			// notification from server is received on any Topic
		}

		// check accessToken is available
		Preference preference = ((MbLoads) getApplication()).getPreference();
		// When no access token is stored, the message is dropped without any notification.
		if (!TextUtils.isEmpty(preference.getToken()))
		{
			sendNotification(message, objectId, type, dateTime);
		}
	}
}
