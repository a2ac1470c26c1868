/*
 * Shows a load or an order detail screen picked by the extras of the intent that opened or
 * re-entered the activity. setFragment reads the stored intent and builds LoadDetailsFragment or
 * OrderDetailsFragment with the id and an isFromNotification flag. Each fragment gets the slide
 * menu fragment from BaseActivity as its target, so onCreate must flush pending transactions
 * before setFragment runs. onNewIntent swaps the stored intent and runs the same path again.
 */
package com.mitaza.mbloads.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.LoadDetailsFragment;
import com.mitaza.mbloads.fragment.OrderDetailsFragment;
import com.mitaza.mbloads.fragment.SlideMenuFragment;
import com.mitaza.mbloads.utils.Constants;

public class NotificationActivity extends BaseActivity {

   /*Shows the details of a notified load or order*/
   private Intent notificationIntent;

   /**
    * The intent needs a notificationType other than noNavigation (case is ignored) and a non-empty
    * objectId. Type load gives load details and type order gives order details; any other type
    * leaves the screen unchanged. A null type gets past the first check, because
    * "noNavigation".equalsIgnoreCase(null) is false, but then fails both isEmpty checks.
    */
   private void setFragment() {
      if (notificationIntent != null
          && !"noNavigation".equalsIgnoreCase(notificationIntent.getStringExtra("notificationType"))) {
         String id = notificationIntent.getStringExtra("objectId");
         if (!TextUtils.isEmpty(id)) {
            String type = notificationIntent.getStringExtra("notificationType");
            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("load")) {
               setLoadDetailFragment(id);
            } else if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("order")) {
               setOrderDetailFragment(id);
            }
         }
      }
   }

   private void setLoadDetailFragment(String loadId) {
      Bundle bundle = new Bundle();
      bundle.putString("loadId", loadId);
      bundle.putBoolean("isFromNotification", true);
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      LoadDetailsFragment fragment = new LoadDetailsFragment();
      fragment.setArguments(bundle);
      // The detail fragment reports back to the slide menu fragment with
      // REQUEST_CODE_REFRESH_OR_BACK; if no fragment has that tag, the target is null.
      fragment.setTargetFragment(getFragmentManager().findFragmentByTag(SlideMenuFragment.class.getSimpleName()), Constants.REQUEST_CODE_REFRESH_OR_BACK);
      // replace means a second notification swaps out the detail already shown instead of stacking
      // on top of it.
      transaction.replace(R.id.activity_notification_container, fragment, LoadDetailsFragment.class.getSimpleName());
      transaction.commit();
   }

   private void setOrderDetailFragment(String orderId) {
      Bundle bundle = new Bundle();
      bundle.putString("orderId", orderId);
      bundle.putBoolean("isFromNotification", true);
      OrderDetailsFragment fragment = new OrderDetailsFragment();
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      fragment.setArguments(bundle);
      fragment.setTargetFragment(getFragmentManager().findFragmentByTag(SlideMenuFragment.class.getSimpleName()), Constants.REQUEST_CODE_REFRESH_OR_BACK);
      transaction.replace(R.id.activity_notification_container, fragment, OrderDetailsFragment.class.getSimpleName());
      transaction.commit();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_notification);
      // The slide menu that BaseActivity adds is the details' target (their result dialog reports
      // to one), so it is put in place before the details are set.
      getFragmentManager().executePendingTransactions();
      notificationIntent = getIntent();
      setFragment();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Activity.onNewIntent does not update getIntent(), so the new intent is kept in the field
      // that setFragment reads.
      notificationIntent = intent;
      setFragment();
   }
}
