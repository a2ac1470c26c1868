package com.mitaza.mbloads.activity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.MyProfileFragment;
import com.mitaza.mbloads.fragment.TabFragment;
import com.mitaza.mbloads.gcm.RegistrationIntentService;
import com.mitaza.mbloads.utils.Constants;

/**
 * Home screen of a signed-in user: the tab bar in activity_home_container with the slide-out menu,
 * or My profile while the profile is still to be completed. It also opens what a tapped push
 * notification points to.
 */
public class HomeActivity extends BaseActivity {

   /**
    * replace() leaves only the tab bar in the container, without a back stack entry.
    */
   private void setTabFragment() {
      TabFragment fragment = new TabFragment();
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.replace(R.id.activity_home_container, fragment, TabFragment.class.getSimpleName());
      transaction.commit();
   }

   /**
    * TabFragment's tabs exist only once its view is created, which happens after the pending
    * transactions run, so the switch is posted.
    */
   private void setDeliveredTab() {
      getWindow().getDecorView().post(new Runnable() {
         @Override
         public void run() {
            TabFragment fragment = (TabFragment) getFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName());
            fragment.setCurrentTab(R.id.fragment_tab_delivered);
         }
      });
   }

   /**
    * "load" and "order" open NotificationActivity with the same extras; "delivered" shows the
    * delivered tab. Types are matched ignoring case; any other type, "noNavigation" included,
    * changes nothing.
    */
   private void setNotificationScreen(Intent intent, boolean isNewIntent) {
      String type = intent.getStringExtra(Constants.INTENT_KEY_NOTIFICATION_TYPE);
      if (Constants.NOTIFICATION_TYPE_LOAD_DETAIL.equalsIgnoreCase(type)
          || Constants.NOTIFICATION_TYPE_ORDER_DETAIL.equalsIgnoreCase(type)) {
         Intent notificationIntent = new Intent(this, NotificationActivity.class);
         notificationIntent.putExtra(Constants.INTENT_KEY_NOTIFICATION_TYPE, type);
         notificationIntent.putExtra(Constants.INTENT_KEY_OBJECT_ID, intent.getStringExtra(Constants.INTENT_KEY_OBJECT_ID));
         startActivity(notificationIntent);
         overridePendingTransition(R.anim.right_in, R.anim.left_out);
      } else if (Constants.NOTIFICATION_TYPE_ORDER_DELIVERED.equalsIgnoreCase(type)) {
         if (isNewIntent) {
            // A running home screen may show another screen over the tabs or in their place, so
            // it goes back to a fresh tab bar first.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setTabFragment();
         }
         setDeliveredTab();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_home);
      // Registers for push notifications and sends the token to the server.
      startService(new Intent(this, RegistrationIntentService.class));
      // A recreated activity gets its screens back from the saved state and has already handled
      // the notification in its intent.
      if (savedInstanceState == null) {
         // A profile still to be completed shows My profile in place of the tabs, as the menu's
         // My profile item does; the menu's Dashboard brings the tabs once it is saved.
         if (isProfileToComplete()) {
            getFragmentManager().beginTransaction().replace(R.id.activity_home_container, new MyProfileFragment(),
                MyProfileFragment.class.getSimpleName()).commit();
         } else {
            setTabFragment();
            setNotificationScreen(getIntent(), false);
         }
      }
   }

   /**
    * A tapped notification reaches a running home screen here (singleTop). getIntent() would still
    * return the first intent, so the new one is read directly.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setNotificationScreen(intent, true);
   }

   /**
    * The activity callback exists only from API 23, hence the target annotation.
    */
   @Override
   @TargetApi(Build.VERSION_CODES.M)
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Permission results are passed on to the fragment that fills the home container last, the
      // screen that asked. If the container is empty, nothing is forwarded.
      Fragment fragment = getFragmentManager().findFragmentById(R.id.activity_home_container);
      if (fragment != null) {
         fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }
}
