package com.mitaza.mbloads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Constants;

/**
 * Shows one ticket image over the whole screen. The "image" extra is a local file path or the
 * remote ticket URL; Back closes the screen.
 */
public class FullImageActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_full_image);

      ImageView ivTicketImage = (ImageView) findViewById(R.id.activity_full_image_iv_ticketimage);
      String path = getIntent().getStringExtra(Constants.INTENT_KEY_FULL_IMAGE_PATH);
      // A URL is loaded as it is. A local path gets the file scheme, as the order screens do.
      String uri = URLUtil.isNetworkUrl(path) ? path : "file:///" + path;

      MbLoads mbLoads = (MbLoads) getApplicationContext();
      mbLoads.getImageLoader().displayImage(uri, ivTicketImage, mbLoads.getImageOptions());
   }
}
