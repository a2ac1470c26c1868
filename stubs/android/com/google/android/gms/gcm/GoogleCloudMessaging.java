/*
 * A plain stand-in for Google Play services' GoogleCloudMessaging, a library that is not served to
 * this build. It keeps only the constant the app uses.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /**
     * The scope of a token for sending messages to this app.
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
