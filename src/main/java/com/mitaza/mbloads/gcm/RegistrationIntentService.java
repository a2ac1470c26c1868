package com.mitaza.mbloads.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.webservices.WSUpdateDeviceToken;

public class RegistrationIntentService extends IntentService
{

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService()
	{
		super(TAG);
	}

	/*
	Uses the server API and sends GCM token to the server
	 */
	private void sendRegistrationToServer(final String registrationToken)
	{
		// The upload runs on its own thread, so onHandleIntent does not wait for it or see its
		// result.
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				WSUpdateDeviceToken wsUpdateDeviceToken = new WSUpdateDeviceToken(RegistrationIntentService.this);
				wsUpdateDeviceToken.executeService(registrationToken);
				Log.i("TAG", "sendRegistrationToServer :" + wsUpdateDeviceToken.getMessage());
			}
		};
		new Thread(runnable).start();
	}

	/*
	Gets new GCM token and sends it to the server
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try
		{
			// request GCM token
			InstanceID instanceID = InstanceID.getInstance(this);
			// Throws if no token can be obtained, which sends control to the catch block.
			String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

			Log.i(TAG, "GCM Registration Token received");

			// upload the token to server
			sendRegistrationToServer(token);

			// if did not got the error, then go ahead.
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
		}
		catch (Exception e)
		{
			// error while getting / sending the token, try later.
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
		}

		// Notify UI that registration has completed, so the progress indicator can be hidden.
		Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
		// Sent on both success and failure, so listeners must read SENT_TOKEN_TO_SERVER to tell
		// which.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
