/*
 * A plain stand-in for the simple-crop-image library's CropImage screen, a library that is not
 * served to this build. Nothing in the app starts it today, so it is an empty Activity that only
 * lets the code build.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;

public class CropImage extends Activity {
}
