package com.mitaza.mbloads.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.SlideMenuFragment;
import com.mitaza.mbloads.utils.Constants;

/**
 * Base of the signed-in screens. It wraps the screen's layout in a drawer whose slide-out menu
 * (menu_frame) holds SlideMenuFragment.
 */
public class BaseActivity extends Activity {

   /*Widgets*/
   private DrawerLayout drawerLayout;

   /**
    * The menu is added under its class simple name, which BaseFragment uses to find it for logout.
    */
   private void setSlideMenuFragment() {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.replace(R.id.menu_frame, new SlideMenuFragment(), SlideMenuFragment.class.getSimpleName());
      transaction.commit();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      super.setContentView(R.layout.slidingmenumain);
      drawerLayout = (DrawerLayout) findViewById(R.id.slidingmenumain);
      // While the profile is to be completed, BaseFragment keeps the menu button shut, so no
      // swipe opens the menu either.
      if (isProfileToComplete()) {
         drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      }
      // A recreated activity gets the menu back from the saved state.
      if (savedInstanceState == null) {
         setSlideMenuFragment();
      }
   }

   /**
    * Whether the stored update-profile flag says the profile is still to be completed.
    */
   protected boolean isProfileToComplete() {
      return Constants.USER_PROFILE_COMPLETE_STATUS.equals(((MbLoads) getApplication()).getPreference().getUpdateProfile());
   }

   /**
    * Subclasses call this after super.onCreate. Their layout becomes the drawer's main area, the
    * first child, so the menu slides in above it.
    */
   @Override
   public void setContentView(int layoutResID) {
      drawerLayout.addView(getLayoutInflater().inflate(layoutResID, drawerLayout, false), 0);
   }

   /**
    * Opens the slide-out menu, or closes it when it is open (the action bar's menu button). The
    * menu moves at once, without the slide animation, so its state is settled when this returns.
    * BaseFragment calls this only for a completed profile, so swipes work again from here on.
    */
   public void toggle() {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
         drawerLayout.closeDrawer(GravityCompat.START, false);
      } else {
         drawerLayout.openDrawer(GravityCompat.START, false);
      }
   }

   /**
    * The menu calls this once a choice is handled, so it only closes the menu.
    */
   public void toggleSlideMenu() {
      drawerLayout.closeDrawer(GravityCompat.START, false);
   }
}
