/*
 * Base class for the app's fragments that draws and refreshes the action-bar badges and routes the
 * shared action-bar buttons. When a view is created or a listed fragment becomes visible again, a
 * background task fetches the notification count, and on completion the badge is redrawn from the
 * count kept in Preference. Subclasses pass their badge views in through setBadgeViews, and until
 * they do, both badge updates do nothing. Button clicks are debounced, and most of them are
 * blocked while the stored update-profile flag is "1". Navigation adds the new screen over the
 * shared container and hides this one on the back stack, so going back shows this fragment again
 * and triggers another count refresh.
 */
package com.mitaza.mbloads.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.BaseActivity;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUnreadNotificationCount;
import com.mitaza.mbloads.webservices.WsNotificationCount;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /*GLOBAL VARIABLE DECLARATION START*/
    private long mLastClickTime = 0;
    /**
     * Each task field is reused while still pending and replaced once finished, because an
     * AsyncTask instance can be executed only once.
     */
    private AsyncNotificationUnreadCount asyncNotificationUnreadCount;
    private AsyncNotificationCount asyncNotificationCount;
    private Preference preference;
    private TextView tvNewMessage;
    /**
     * Badge views handed in by the subclass through setBadgeViews; while they are null the update
     * methods skip their work.
     */
    private TextView tvNewNotification;

    /*GLOBAL VARIABLE DECLARATION END*/

    /**
     * ASYNCTASK TO CALL count Api to fetch notification count from web service*
     */
    private void callAsyncNotificationCount() {
        // A pending task is started as it is; a null or finished one is replaced by a new
        // instance; a running task is left alone, so at most one count request is in flight.
        if (asyncNotificationCount != null && asyncNotificationCount.getStatus() == AsyncTask.Status.PENDING) {
            asyncNotificationCount.execute();
        } else if (asyncNotificationCount == null || asyncNotificationCount.getStatus() == AsyncTask.Status.FINISHED) {
            asyncNotificationCount = new AsyncNotificationCount();
            asyncNotificationCount.execute();
        }
    }

    /**
     * ASYNCTASK TO CALL unread count Api on the web service*
     */
    private void callAsyncUnreadNotificationCount() {
        // Same guard as for the count task: a call made while a request is running is dropped
        // instead of queued.
        if (asyncNotificationUnreadCount != null && asyncNotificationUnreadCount.getStatus() == AsyncTask.Status.PENDING) {
            asyncNotificationUnreadCount.execute();
        } else if (asyncNotificationUnreadCount == null || asyncNotificationUnreadCount.getStatus() == AsyncTask.Status.FINISHED) {
            asyncNotificationUnreadCount = new AsyncNotificationUnreadCount();
            asyncNotificationUnreadCount.execute();
        }
    }

    /**
     * ASYNCTASK CLASS TO FETCH NOTIFICATION COUNT FROM SERVER TO UPDATE THE NOTIFICATION BADGE*
     */
    private class AsyncNotificationCount extends AsyncTask<String, Void, Void> {

        private WsNotificationCount wsNotificationCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The fragment may have been detached by the time the worker thread runs, so the
            // service is built only while an activity is still attached.
            if (getActivity() != null) {
                wsNotificationCount = new WsNotificationCount(getActivity());
                wsNotificationCount.executeService();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Checked again on the UI thread because the fragment may have detached while the
            // request ran. Each status branch redraws the badge from the stored preference value,
            // so the badge always shows the last saved count, whatever the outcome.
            if (getActivity() != null) {
                if (wsNotificationCount.getStatus() == WSConstants.STATUS_SUCCESS) {
                    //update the notification count badge
                    updateNotificationBadge();
                } else if (wsNotificationCount.getStatus() == WSConstants.STATUS_FAIL) {
                    //update the notification count badge
                    updateNotificationBadge();
                } else {
                    //update the notification count badge
                    updateNotificationBadge();
                }
            }
        }
    }

    /**
     * ASYNCTASK CLASS TO CALL UNREAD NOTIFICATION COUNT SERVICE ON SERVER*
     */
    private class AsyncNotificationUnreadCount extends AsyncTask<String, Void, Void> {

        private WSUnreadNotificationCount wsUnreadNotificationCount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Unlike the count task, this one builds its service with whatever getActivity returns
            // at that moment and does not check for null.
            wsUnreadNotificationCount = new WSUnreadNotificationCount(getActivity());
            wsUnreadNotificationCount.executeService();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (wsUnreadNotificationCount.getStatus() == WSConstants.STATUS_SUCCESS) {

            } else if (wsUnreadNotificationCount.getStatus() == WSConstants.STATUS_FAIL) {

            } else {

            }
        }
    }

    /**
     * IMPLEMENTATION OF CLICK ACTION OF CLICKABLE VIEWS*
     */
    @Override
    public void onClick(View v) {

        //hiding keyboard when button click occurred
        Utils.hideSoftKeyBoard(getActivity(), v);

        // Debounce: a click that comes sooner than MAX_CLICK_INTERVAL milliseconds after the last
        // accepted click returns early without resetting the timestamp. For example, with an
        // interval of 500, clicks at 0, 300 and 600 are handled at 0 and 600 only. The keyboard is
        // hidden before this check, so even a dropped click closes it.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        int id = v.getId();
        // The update-profile flag is read on every click, so a change saved elsewhere takes effect
        // at the next tap. The value "1" (case-insensitive) blocks the toggle, notification and
        // message buttons with the complete-profile dialog. The create-message, create-driver and
        // back buttons are not gated.
        preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        String updateProfile = preference.getUpdateProfile();

        if (id == R.id.actionbar_with_toggle_ib_toggle) {
            if (updateProfile.equalsIgnoreCase("1")) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.complete_profile_msg));
            } else {
                ((BaseActivity) getActivity()).toggle();
            }
        } else if (id == R.id.actionbar_with_toggle_ib_notification) {
            if (updateProfile.equalsIgnoreCase("1")) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.complete_profile_msg));
            } else {
                // The unread-count request is started before switching to the notifications
                // screen. It runs on its own and its result is not waited for.
                callAsyncUnreadNotificationCount();
                setNotificationFragment();
            }
        } else if (id == R.id.actionbar_with_toggle_ib_message) {
            if (updateProfile.equalsIgnoreCase("1")) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.complete_profile_msg));
            } else {
                setMessageBoardFragment();
            }
        } else if (id == R.id.actionbar_with_toggle_ib_createMsg) {
            setCreateMessageFragment();
        } else if (id == R.id.actionbar_with_toggle_ib_create_driver) {
            setCreateDriverFragment();
        } else if (id == R.id.actionbar_with_back_ib_back) {
            // Pops the latest back-stack entry, which undoes an add-and-hide made by one of the
            // set...Fragment methods.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * method is used for finding view by id
     * <p/>
     * param view
     */
    protected abstract void bindViews(View view);

    /**
     * Set badge view
     */
    protected void setBadgeViews(TextView tVMessage, TextView tVNotificationCount) {
        // The badge views are stored first, so the two update calls below can draw the current
        // state right away rather than waiting for the next refresh.
        tvNewMessage = tVMessage;
        tvNewNotification = tVNotificationCount;
        updateMessageBadge();
        updateNotificationBadge();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Because of how the parentheses group, the not-hidden check applies only to the listed
        // types. A DeliveryReportFragment takes this branch on both hide and show. Any other
        // subclass never refreshes here.
        super.onHiddenChanged(hidden);

        /**
         * This if statement is used for call notification count asynctask whenever the visible fragment
         * will be changed; a DeliveryReportFragment calls it on every visibility change
         */
        if (!hidden && (this instanceof TabFragment || this instanceof AlertsFragment || this instanceof LoadDetailsFragment ||
                this instanceof CreateAlertFragment || this instanceof DeliveredOrderFragment || this instanceof PickupOrderFragment ||
                this instanceof DriverLoadsFragment || this instanceof LeaderBoardFragment || this instanceof MyRankFragment ||
                this instanceof MyReportCardFragment || this instanceof MyDriversFragment || this instanceof MyProfileFragment ||
                this instanceof OrderDetailsFragment || this instanceof OrderStatusFragment || this instanceof SettingsFragment)
                || this instanceof DeliveryReportFragment) {

            //ASYNCTASK CALL TO FETCH NOTIFICATION COUNT FROM SERVER
            callAsyncNotificationCount();

            //updating message badge on returning on messageBoardFragment
            updateMessageBadge();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The count fetch is started on every view creation, in addition to the refreshes
        // triggered by onHiddenChanged.
        super.onViewCreated(view, savedInstanceState);
        //ASYNCTASK CALL TO FETCH NOTIFICATION COUNT FROM SERVER
        callAsyncNotificationCount();
    }

    /**
     * method is used to display permission changed dialog when permission has changed
     *
     * param isDesiredPermissionChange
     */
    protected void handlePermissionChange(boolean isDesiredPermissionChange) {
        // The dialog appears only for a true argument; false does nothing.
        if (isDesiredPermissionChange) {
            displayPermissionChangedDialog();
        }
    }

    /**
     * method is used to update message badge on basis of new messages
     */
    protected void updateMessageBadge() {
        if (tvNewMessage != null) {
            // The message badge is a dot with no number: it is visible for any count above zero
            // and gone at zero.
            if (((MbLoads) getActivity().getApplication()).getNewMessageCount() > 0) {
                tvNewMessage.setVisibility(View.VISIBLE);
            } else {
                tvNewMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * method is used to update notification badge on basis of new notification
     */
    protected void updateNotificationBadge() {
        if (tvNewNotification != null) {
            MbLoads mbLoads = (MbLoads) getActivity().getApplication();
            Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
            // The count is kept as a string, and only the exact text "0" hides the badge. For
            // example, "3" shows the badge with the text "3", while an empty string would also
            // show it, with no text.
            if (preference.getNotificationCount().equalsIgnoreCase("0")) {
                tvNewNotification.setVisibility(View.GONE);
            } else {
                tvNewNotification.setVisibility(View.VISIBLE);
                tvNewNotification.setText("" + preference.getNotificationCount());
            }

        }
    }

    /**
     * method is used to display permission changed dialog
     */
    private void displayPermissionChangedDialog() {
        // The dialog cannot be cancelled, so the OK button is the only way out. The button
        // triggers the logout.
        final AlertDialog alertDialog = new AlertDialog.Builder(BaseFragment.this.getActivity()).create();
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(getString(R.string.alert_permission_changed));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

                // The slide menu is found by its simple class name used as the tag. If it is
                // absent, the dialog closes and no logout happens.
                SlideMenuFragment slideMenuFragment = (SlideMenuFragment) getActivity().getFragmentManager().findFragmentByTag(SlideMenuFragment.class.getSimpleName());
                if (slideMenuFragment != null) {
                    slideMenuFragment.callAsyncTaskLogout();
                }
            }
        });

        // Showing a dialog on a finishing activity is skipped, since its window may no longer be
        // valid.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * method is used to move to message board screen
     */
    public void setMessageBoardFragment() {

        FragmentTransaction fragmentTransaction = getFragmentManager().
                beginTransaction();
        // The four animators cover enter, exit, pop-enter and pop-exit, so the back action plays
        // the slide in reverse.
        fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
                R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in,
                R.animator.slide_fragment_horizontal_right_out);

        // The new screen is added over the container instead of replacing it, so this fragment and
        // its state stay alive while hidden.
        fragmentTransaction.add(R.id.activity_home_container, new MessageBoardFragment(),
                MessageBoardFragment.class.getSimpleName());

        // The back-stack entry is named after the concrete subclass. Popping it removes the added
        // fragment and shows this one again, which calls onHiddenChanged(false).
        fragmentTransaction.addToBackStack(BaseFragment.this.getClass().getSimpleName());
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    /**
     * method is used to move to Notification screen
     */
    public void setNotificationFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().
                beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
                R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in,
                R.animator.slide_fragment_horizontal_right_out);

        fragmentTransaction.add(R.id.activity_home_container, new NotificationsFragment(),
                NotificationsFragment.class.getSimpleName());

        fragmentTransaction.addToBackStack(BaseFragment.this.getClass().getSimpleName());
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    /**
     * method is used to move to Create Driver screen
     */
    private void setCreateDriverFragment() {
        //open Create Driver screen
        CreateDriverFragment createDriverFragment = new CreateDriverFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
                R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in,
                R.animator.slide_fragment_horizontal_right_out);

        fragmentTransaction.add(R.id.activity_home_container, createDriverFragment,
                CreateDriverFragment.class.getSimpleName());
        // The target fragment is set to this one with REQUEST_CODE_REFRESH_OR_BACK, so the driver
        // screen can reach it through getTargetFragment.
        createDriverFragment.setTargetFragment(BaseFragment.this, Constants.REQUEST_CODE_REFRESH_OR_BACK);

        fragmentTransaction.addToBackStack(BaseFragment.this.getClass().getSimpleName());
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    /**
     * method is used to move to Create Message Board screen
     */
    private void setCreateMessageFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().
                beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in,
                R.animator.slide_fragment_horizontal_left_out,
                R.animator.slide_fragment_horizontal_left_in,
                R.animator.slide_fragment_horizontal_right_out);

        //open Create Message screen
        CreateMessageFragment createMessageFragment = new CreateMessageFragment();
        fragmentTransaction.add(R.id.activity_home_container, createMessageFragment,
                CreateMessageFragment.class.getSimpleName());
        // The same target link as the driver screen uses, so the create-message screen can reach
        // the fragment that opened it.
        createMessageFragment.setTargetFragment(BaseFragment.this, Constants.REQUEST_CODE_REFRESH_OR_BACK);

        fragmentTransaction.addToBackStack(BaseFragment.this.getClass().getSimpleName());
        fragmentTransaction.hide(this);
        fragmentTransaction.commit();
    }

    private void setTabFragment() {

        TabFragment tabFragment = new TabFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().
                beginTransaction();

        fragmentTransaction.replace(R.id.activity_home_container, tabFragment,
                TabFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * method is used to toggle side menu
     */
    protected void toggleSlideMenu() {

        // The slide menu is toggled only when the host is a BaseActivity; any other host does
        // nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).toggleSlideMenu();
        }
    }

}
