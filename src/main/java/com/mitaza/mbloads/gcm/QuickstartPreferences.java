/*
 * Holds shared key strings for the GCM registration flag and completion broadcast.
 */
package com.mitaza.mbloads.gcm;

public class QuickstartPreferences
{

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
