/*
 * Shows one order, fetched by id from a web service, and lets the user move it to its next status.
 * onCreateView reads the arguments and calls bindViews, which wires the views and starts
 * AsyncGetOrderDetail. Its result reaches setDataToView, which fills the text views and builds a
 * status spinner whose choices depend on the current status. Choosing Missed loads the reason
 * spinner through setSpinnerDataAccordingToStatus and setReasonAdapter. Save runs checkValidation,
 * which fills updateOrderDetailModel for AsyncUpdateOrderDetail or opens the delivered or pickup
 * screen, whose result returns through onActivityResult. Both tasks share progressDialog, and both
 * read orderId and the models these methods leave in fields.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.model.OrderDetailModel;
import com.mitaza.mbloads.model.OrderStatusModel;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSFilters;
import com.mitaza.mbloads.webservices.WSOrderDetail;
import com.mitaza.mbloads.webservices.WSUpdateOrderDetail;

import java.util.ArrayList;

public class OrderDetailsFragment extends BaseFragment {
    private TextView tvPickUpDate;
    private TextView tvOlNumber;
    private TextView tvMiles;
    private TextView tvFromLocation;
    private TextView tvToLocation;
    private TextView tvFromAddress;
    private TextView tvToAddress;
    private TextView tvLoadCount;
    private TextView tvCommodity;
    private TextView tvPostedTime;
    private TextView tvUnits;
    private TextView tvTimeWindow;
    private TextView tvRate;
    private Button btnSave;
    private LinearLayout llOlNo;
    /**
     * Read from the "orderId" argument in onCreateView; sent to the fetch service and copied into
     * every update model and child screen bundle.
     */
    private String orderId;
    /**
     * Kept so a second call while it runs is ignored, and so onDestroyView can cancel it.
     */
    private AsyncGetOrderDetail asyncGetOrderDetail;
    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onPostExecute or
     * onDestroyView dismisses whichever one it holds at that time.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every checkValidation call and read later by AsyncUpdateOrderDetail on its
     * background thread, so validation must run before each update.
     */
    private UpdateOrderDetailModel updateOrderDetailModel;
    private Spinner spStatus;
    private AsyncUpdateOrderDetail asyncUpdateOrderDetail;
    private Spinner spReason;
    private EditText etReason;
    /**
     * Copied from the fetched model in setDataToView and passed to the delivered screen under the
     * "comodityfactor" key.
     */
    private String comodityFactor;
    /**
     * Null until a fetch succeeds; while null, the delivered and pickup screens are not opened.
     */
    private OrderDetailModel orderDetailModel;
    /**
     * True when the screen was opened with the "isFromNotification" argument set; it hides the
     * message and notification buttons and is passed on to child screens.
     */
    private boolean isFromNotification;
    /**
     * Time of the last accepted click on the elapsedRealtime clock, used by onClick to drop taps
     * that come too close together.
     */
    private long mLastClickTime = 0;

    /**
     * Framework fragments are recreated through a public no-argument constructor, so all inputs
     * come in through the argument bundle instead.
     */
    public OrderDetailsFragment() {
    }

    /**
     * Finds view with respective id & sets to private variables
     *
     * @param view hold reference of root UI
     */
    @Override
    protected void bindViews(View view) {
        ImageButton ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);

        TextView tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        final TextView tvNotificationCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        tvTitle.setText(R.string.order_details);
        // The preference store is reached through the application object, which must be of type
        // MbLoads or this cast throws.
        MbLoads mbLoads = (MbLoads) (getActivity().getApplicationContext());
        Preference preference = mbLoads.getPreference();

        // The count is stored as a string: exactly "0" hides the badge, and any other value, even
        // an empty string, is shown as it is.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + preference.getNotificationCount());
        }
        // From a notification, the two buttons are made INVISIBLE, not GONE, so the action bar
        // layout keeps its spacing, and they get no click listener.
        if (!isFromNotification) {
            ibMessage.setOnClickListener(this);
            ibNotification.setOnClickListener(this);

            final TextView tvMessageCount = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
            setBadgeViews(tvMessageCount, tvNotificationCount);
        } else {
            ibMessage.setVisibility(View.INVISIBLE);
            ibNotification.setVisibility(View.INVISIBLE);

        }
        // Back is always wired; its handling happens in the base class through super.onClick.
        ibBack.setOnClickListener(this);

        tvPickUpDate = (TextView) view.findViewById(R.id.fragment_order_details_tv_date_time);
        tvOlNumber = (TextView) view.findViewById(R.id.fragment_order_details_tv_ol_number);
        tvMiles = (TextView) view.findViewById(R.id.fragment_order_details_tv_miles);
        tvFromLocation = (TextView) view.findViewById(R.id.fragment_order_details_tv_from_location);
        tvToLocation = (TextView) view.findViewById(R.id.fragment_order_details_tv_to_location);
        tvFromAddress = (TextView) view.findViewById(R.id.fragment_order_details_tv_from_address);
        tvToAddress = (TextView) view.findViewById(R.id.fragment_order_details_tv_to_address);
        tvLoadCount = (TextView) view.findViewById(R.id.fragment_order_details_tv_load_count);
        tvCommodity = (TextView) view.findViewById(R.id.fragment_order_details_tv_commodity);
        tvPostedTime = (TextView) view.findViewById(R.id.fragment_order_details_tv_time);
        tvUnits = (TextView) view.findViewById(R.id.fragment_order_details_tv_unit);
        tvTimeWindow = (TextView) view.findViewById(R.id.fragment_order_details_tv_time_window);
        tvRate = (TextView) view.findViewById(R.id.fragment_order_details_tv_rate);
        btnSave = (Button) view.findViewById(R.id.fragment_order_details_btn_update);
        llOlNo = (LinearLayout) view.findViewById(R.id.fragment_order_details_ll_ol_number);

        spStatus = (Spinner) view.findViewById(R.id.fragment_order_details_sp_order_status);
        spReason = (Spinner) view.findViewById(R.id.fragment_order_details_sp_order_reason);
        etReason = (EditText) view.findViewById(R.id.fragment_order_details_et_order_reason);
        btnSave.setOnClickListener(this);
        // Without a network the order is not fetched: the dialog is shown and the detail views
        // keep their layout defaults.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetOrderDetail();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 502 is the request code given to the delivered and pickup screens as their target. When
        // one of them succeeds, this screen closes too and passes the same result on to its own
        // target, so the screen below can refresh. The pop runs at once, after the child's own
        // pending pop: run together, the two pops would show this screen again after it was
        // detached.
        if (requestCode == Constants.REQUEST_CODE_REFRESH_OR_BACK && resultCode == Activity.RESULT_OK) {
            getFragmentManager().popBackStackImmediate();
            // With no target fragment set, the refresh is not passed on, but the pop above still
            // happens.
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                fragment.onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK, Activity.RESULT_OK, null);
        }
    }


    @Override
    public void onClick(View v) {
        // A tap sooner than MAX_CLICK_INTERVAL after the last accepted one is dropped entirely,
        // including the base class handling, so a quick double tap on Save cannot send two
        // updates.
        if (SystemClock.elapsedRealtime() - mLastClickTime >= Constants.MAX_CLICK_INTERVAL) {
            mLastClickTime = SystemClock.elapsedRealtime();
            if (v == btnSave) {
                // Validation may open the delivered or pickup screen instead of passing; in that
                // case nothing is sent from here.
                if (checkValidation()) {
                    if (Utils.isNetworkAvailable(getActivity())) {
                        callAsyncUpdateOrderDetail();
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
                    }

                }
            }
            // Runs for every accepted click, Save included, so the base class can handle views
            // such as back.
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        // Without arguments bindViews is never called, so no listeners are set and no order is
        // fetched.
        if (getArguments() != null) {
            orderId = getArguments().getString("orderId");
            isFromNotification = getArguments().getBoolean("isFromNotification", false);
            bindViews(view);
        }
        return view;

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) interrupts the worker, and a cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so neither result handler touches the views after they are destroyed.
        if (asyncGetOrderDetail != null && asyncGetOrderDetail.getStatus() == AsyncTask.Status.RUNNING)
            asyncGetOrderDetail.cancel(true);
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.RUNNING)
            asyncUpdateOrderDetail.cancel(true);
        // Dismissed here because a task cancelled above no longer reaches the dismiss in its
        // onPostExecute.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    /**
     * An AsyncTask can be executed only once: a PENDING task is started, a null or FINISHED one is
     * replaced by a new instance, and a RUNNING one is left alone, so repeated calls never start
     * two fetches at once.
     */
    private void callAsyncGetOrderDetail() {
        if (asyncGetOrderDetail != null && asyncGetOrderDetail.getStatus() == AsyncTask.Status.PENDING)
            asyncGetOrderDetail.execute();
        else if (asyncGetOrderDetail == null || asyncGetOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetOrderDetail = new AsyncGetOrderDetail();
            asyncGetOrderDetail.execute();
        }
    }

    /**
     * Same single-run rule as callAsyncGetOrderDetail, applied to the update task.
     */
    private void callAsyncUpdateOrderDetail() {
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.PENDING)
            asyncUpdateOrderDetail.execute();
        else if (asyncUpdateOrderDetail == null || asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            asyncUpdateOrderDetail = new AsyncUpdateOrderDetail();
            asyncUpdateOrderDetail.execute();
        }
    }

    /**
     * Returns true only when the update should be sent now, and fills updateOrderDetailModel as a
     * side effect. For example, status Missed with reason Other and an empty text box shows the
     * enter-reason dialog and returns false; typing any text stores it trimmed as the other reason
     * and returns true. Delivered, and Pick up when the order needs a pickup image, open another
     * screen and return false.
     */
    private boolean checkValidation() {
        boolean isValidationSuccess = false;
        updateOrderDetailModel = new UpdateOrderDetailModel();
        updateOrderDetailModel.setOrderId(orderId);
        try {
            // No selected status, as when setDataToView built an empty list, passes validation
            // with only the order id set.
            if (spStatus.getSelectedItem() != null) {
                String status = spStatus.getSelectedItem().toString();
                // The hint is the last list entry and is preselected, so leaving the spinner
                // untouched gives this dialog.
                if (TextUtils.isEmpty(status) || status.equalsIgnoreCase(getString(R.string.select_status))) {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_status));
                } else {
                    updateOrderDetailModel.setOrderStatus(status);
                    isValidationSuccess = true;
                    if (status.equalsIgnoreCase("Missed")) {
                        // The reason spinner holds NameIdModel items, with the hint appended by
                        // setReasonAdapter. An unselected hint has a null id, so it is caught by
                        // the name check below, as is a spinner left empty when Missed has no
                        // reasons.
                        String reason = spReason.getSelectedItem() == null ? null : ((NameIdModel) spReason.getSelectedItem()).getName();
                        if (TextUtils.isEmpty(reason) || reason.equalsIgnoreCase(getString(R.string.select_reason))) {
                            isValidationSuccess = false;
                            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_reason));
                        } else {
                            // The reason id is set before the Other check, so a failed Other entry
                            // still leaves it set in the model, but the model is not sent.
                            updateOrderDetailModel.setReasonId(((NameIdModel) spReason.getSelectedItem()).getId());
                            if (reason.equalsIgnoreCase("Other") && TextUtils.isEmpty(etReason.getText().toString().trim())) {
                                isValidationSuccess = false;
                                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_reason));
                            } else {
                                if (reason.equalsIgnoreCase("Other")) {
                                    updateOrderDetailModel.setOtherReason(etReason.getText().toString().trim());
                                }
                            }
                        }
                    } else if (status.equalsIgnoreCase("Delivered")) {
                        isValidationSuccess = false;
                        openDeliveredLoadsFragment();
                    } else if (status.equalsIgnoreCase("Pick up") &&
                            orderDetailModel.isPickUpImageRequired()) {
                        isValidationSuccess = false;
                        openPickupImageFragment();
                    }
                }
            } else {
                isValidationSuccess = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isValidationSuccess = false;
        }

        return isValidationSuccess;

    }

    /**
     * Not cancelable, so the only way out is OK, which closes this screen and tells the target
     * fragment to refresh with the same request code used by the child screens.
     */
    private void displaySuccessDialog(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Unlike onActivityResult, this pop is queued rather than run at once, since no
                // other pop is pending here.
                getFragmentManager().popBackStack();
                Fragment fragment = getTargetFragment();
                if (fragment != null)
                    fragment.onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK, Activity.RESULT_OK, null);
            }
        });
        // Shown only while the activity is not finishing, since a dialog shown on an activity that
        // is going away fails to attach its window.
        if (!getActivity().isFinishing())
            alertDialog.show();
    }

    /**
     * Adds the delivered screen on top and hides this one instead of replacing it, so this screen
     * keeps its state. The back stack entry reverses both the add and the hide, the four
     * animations cover entering, leaving and their reverse on back, and the target link brings a
     * successful result to onActivityResult.
     */
    private void openDeliveredLoadsFragment() {
        if (orderDetailModel != null) {
            DeliveredOrderFragment deliveredOrderFragment = new DeliveredOrderFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            bundle.putString("comodityfactor", comodityFactor);
            bundle.putBoolean("isFromNotification", isFromNotification);
            // The whole fetched model travels as a Parcelable, so the child screen needs no second
            // fetch.
            bundle.putParcelable("orderDetailModel", orderDetailModel);
            deliveredOrderFragment.setArguments(bundle);
            fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out,
                    R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
            deliveredOrderFragment.setTargetFragment(this, Constants.REQUEST_CODE_REFRESH_OR_BACK);
            fragmentTransaction.add(R.id.activity_home_container, deliveredOrderFragment, DeliveredOrderFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(DeliveredOrderFragment.class.getSimpleName());
            fragmentTransaction.hide(this);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same stacking as openDeliveredLoadsFragment, but the commodity factor is not passed.
     */
    private void openPickupImageFragment() {
        if (orderDetailModel != null) {
            PickupOrderFragment pickupOrderFragment = new PickupOrderFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            bundle.putBoolean("isFromNotification", isFromNotification);
            bundle.putParcelable("orderDetailModel", orderDetailModel);
            pickupOrderFragment.setArguments(bundle);
            fragmentTransaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out,
                    R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);
            pickupOrderFragment.setTargetFragment(this, Constants.REQUEST_CODE_REFRESH_OR_BACK);
            fragmentTransaction.add(R.id.activity_home_container, pickupOrderFragment, PickupOrderFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(PickupOrderFragment.class.getSimpleName());
            fragmentTransaction.hide(this);
            fragmentTransaction.commit();
        }
    }

    /**
     * Called once per successful fetch; it stores the model, fills the text views and rebuilds the
     * status spinner and its listener.
     */
    private void setDataToView(final OrderDetailModel orderDetailModel) {
        comodityFactor = orderDetailModel.getComodityFactor();
        this.orderDetailModel = orderDetailModel;
        tvPickUpDate.setText(orderDetailModel.getPickUpDate());
        // The OL number row is only ever made visible here; when no OL number is needed it keeps
        // its layout default.
        if (!orderDetailModel.isNoNeedOLNumber()) {
            llOlNo.setVisibility(View.VISIBLE);
            tvOlNumber.setText(orderDetailModel.getOlNumber());
        }

        String orderStatus = orderDetailModel.getOrderStatus();
        // Orders that are Assigned, Arrived or Picked up show location names; all other statuses,
        // including an empty one, show city names.
        if (!TextUtils.isEmpty(orderStatus) && (orderStatus.equalsIgnoreCase("Assigned") || orderStatus.equalsIgnoreCase("Arrived") ||
                orderStatus.equalsIgnoreCase("Picked up"))) {
            tvFromLocation.setText(orderDetailModel.getFromLocationName());
            tvToLocation.setText(orderDetailModel.getToLocationName());
        } else {
            tvFromLocation.setText(orderDetailModel.getFromCityName());
            tvToLocation.setText(orderDetailModel.getToCityName());
        }

        tvMiles.setText(orderDetailModel.getMiles());
        tvFromAddress.setText(orderDetailModel.getFromAddress());
        tvToAddress.setText(orderDetailModel.getToAddress());
        tvCommodity.setText(orderDetailModel.getCommodity());
        tvRate.setText(orderDetailModel.getRate());
        tvPostedTime.setText(orderDetailModel.getPostedTime());
        tvUnits.setText(orderDetailModel.getUnit());
        tvTimeWindow.setText(orderDetailModel.getTimeWindow());
        // The last entry is the hint; the adapter hides it from the dropdown
        final ArrayList<String> statusList = new ArrayList<>();
        // Next allowed statuses: Arrived offers Pick up or Missed, Arrived to deliver offers
        // Missed or Delivered, Picked up offers Missed or Arrived to deliver, and Assigned offers
        // Arrived to pick up or Missed. Any other status leaves the list empty and hides the
        // controls. Only the Arrived and Assigned branches make the button and spinner visible;
        // the other two leave their visibility unchanged.
        if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Arrived")) {
            statusList.add("Pick up");
            statusList.add("Missed");
            statusList.add(getString(R.string.select_status));
            btnSave.setVisibility(View.VISIBLE);
            spStatus.setVisibility(View.VISIBLE);


        } else if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Arrived to deliver")) {
            statusList.add("Missed");
            statusList.add("Delivered");

            statusList.add(getString(R.string.select_status));
        } else if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Picked up")) {
            statusList.add("Missed");
            statusList.add("Arrived to deliver");

            statusList.add(getString(R.string.select_status));
        } else if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Assigned")) {
            statusList.add("Arrived to pick up");
            statusList.add("Missed");
            statusList.add(getString(R.string.select_status));
            btnSave.setVisibility(View.VISIBLE);
            spStatus.setVisibility(View.VISIBLE);

        } else {
            btnSave.setVisibility(View.GONE);
            spReason.setVisibility(View.GONE);
            spStatus.setVisibility(View.GONE);
        }

        // Reporting one fewer item hides the trailing hint from the dropdown. For Arrived the list
        // holds three entries, so the count is 2 and only Pick up and Missed are offered; an empty
        // list keeps a count of 0.
        ArrayAdapter statusAdapter = new ArrayAdapter(getActivity(), R.layout.row_location, statusList) {
            @Override
            public int getCount() {
                int count = super.getCount();

                return count > 0 ? count - 1 : count;
            }
        };

        spStatus.setAdapter(statusAdapter);
        // getCount is the hint's index, for example 2 for Arrived, so the closed spinner starts
        // out showing the hint.
        spStatus.setSelection(statusAdapter.getCount());
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If this fires for the hint position, its text matches none of the status names
                // checked there, so nothing changes.
                setSpinnerDataAccordingToStatus(orderDetailModel, position, statusList);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Reads the order status models from WSFilters, takes the first one whose name is Missed and,
     * if it has reasons, shows them with a hidden trailing hint that starts out selected. With no
     * status models, neither the adapter nor the listener is set, so the spinner keeps whatever it
     * held before.
     */
    private void setReasonAdapter(String selectedStatus) {
        WSFilters wsFilters = new WSFilters(getActivity(), true);
        NameIdModel nameIdModel;
        ArrayList<NameIdModel> reasonList = null;
        ArrayList<OrderStatusModel> statusList = wsFilters.getOrderStatusModels();
        if (statusList != null && statusList.size() > 0) {
            for (int i = 0, size = statusList.size(); i < size; i++) {
                if (selectedStatus.equalsIgnoreCase("Missed")) {
                    if (statusList.get(i).getName().equalsIgnoreCase("Missed")) {
                        if (statusList.get(i).getReasonList() != null && statusList.get(i).getReasonList().size() > 0) {
                            reasonList = statusList.get(i).getReasonList();
                            nameIdModel = new NameIdModel();
                            nameIdModel.setName(getString(R.string.select_reason));
                            // The hint has a name only, and it goes last so that getCount can hide
                            // it.
                            reasonList.add(nameIdModel);
                            ArrayAdapter reasonAdapter = new ArrayAdapter(getActivity(), R.layout.row_location, reasonList) {
                                @Override
                                public int getCount() {
                                    int count = super.getCount();

                                    return count > 0 ? count - 1 : count;
                                }
                            };

                            spReason.setAdapter(reasonAdapter);
                            spReason.setSelection(reasonAdapter.getCount());
                        }
                        // The loop stops at the first Missed entry, whether or not it had reasons.
                        break;
                    }
                }
            }
            // The listener indexes this list by spinner position, so the position must match the
            // adapter built from the same list.
            final ArrayList<NameIdModel> reasonItems = reasonList;
            spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The free-text box appears only for the reason named Other; checkValidation
                    // then requires it to be filled.
                    if (reasonItems.get(position).getName().equalsIgnoreCase("Other")) {
                        etReason.setVisibility(View.VISIBLE);
                    } else {
                        etReason.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Shows or hides the reason widgets for the chosen status. Choosing Missed hides the text box,
     * shows the reason spinner and reloads its reasons. Every other status named in either branch
     * hides both. Positions that match no name, such as the hint, and orders in any status not
     * handled here, change nothing.
     */
    private void setSpinnerDataAccordingToStatus(OrderDetailModel orderDetailModel, int position, ArrayList<String> statusList) {
        if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Arrived") ||
                orderDetailModel.getOrderStatus().equalsIgnoreCase("Assigned")) {
            if (statusList.get(position).equalsIgnoreCase("Pick up")) {
                spReason.setVisibility(View.GONE);
                etReason.setVisibility(View.GONE);
            } else if (statusList.get(position).equalsIgnoreCase("Arrived to pick up")) {
                spReason.setVisibility(View.GONE);
                etReason.setVisibility(View.GONE);
            } else if (statusList.get(position).equalsIgnoreCase("Missed")) {
                etReason.setVisibility(View.GONE);
                spReason.setVisibility(View.VISIBLE);
                setReasonAdapter("Missed");
            }
        } else if (orderDetailModel.getOrderStatus().equalsIgnoreCase("Picked up") ||
                orderDetailModel.getOrderStatus().equalsIgnoreCase("Arrived to deliver")) {
            if (statusList.get(position).equalsIgnoreCase("Missed")) {
                etReason.setVisibility(View.GONE);
                spReason.setVisibility(View.VISIBLE);
                setReasonAdapter("Missed");
            } else if (statusList.get(position).equalsIgnoreCase("Delivered")) {
                spReason.setVisibility(View.GONE);
                etReason.setVisibility(View.GONE);
            } else if (statusList.get(position).equalsIgnoreCase("Arrived to deliver")) {
                spReason.setVisibility(View.GONE);
                etReason.setVisibility(View.GONE);
            }

        }
    }

    /**
     * This Class is used to call Web service in asynchronous to get the details of the order
     */
    private class AsyncGetOrderDetail extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes the worker's
         * writes visible to the main thread.
         */
        private WSOrderDetail wsOrderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created even when the activity is finishing, but it is shown only
            // otherwise; the custom layout is set after show so it replaces the content the dialog
            // builds when it is first shown.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                wsOrderDetail = new WSOrderDetail(getActivity());
                // A failure is only logged; onPostExecute then acts on whatever status the service
                // object holds.
                wsOrderDetail.executeService(orderId);
            } catch (Exception ex) {
                Log.e("TAG", "Error :" + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // On success, a permission change takes priority over the data. A missing model
                // shows the server message through displayDialogWithPopBackStack. On failure,
                // logout and suspended codes get the logout dialog, and other codes show the
                // server message. Any other status shows the generic error.
                if (wsOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                    if (wsOrderDetail.isUserPermissionsChanged()) {
                        handlePermissionChange(wsOrderDetail.isUserPermissionsChanged());
                    } else if (wsOrderDetail.getModel() != null) {
                        setDataToView(wsOrderDetail.getModel());
                    } else {
                        Utils.displayDialogWithPopBackStack(getActivity(), getString(R.string.app_name),
                                wsOrderDetail.getMessage());
                    }
                } else if (wsOrderDetail.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsOrderDetail.getCode() == WSConstants.STATUS_LOGOUT || wsOrderDetail.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name),
                                wsOrderDetail.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                wsOrderDetail.getMessage());
                    }
                } else
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }
        }
    }

    /**
     * This Class is used to call Web service in asynchronous to update the status of the order
     */
    private class AsyncUpdateOrderDetail extends AsyncTask<Void, Void, Void> {
        private WSUpdateOrderDetail wsUpdateOrderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog handling as the fetch task; it replaces the field, so only the latest
            // dialog can be dismissed later.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            wsUpdateOrderDetail = new WSUpdateOrderDetail(getActivity());
            // Sends the model built by the checkValidation call that just passed in onClick.
            wsUpdateOrderDetail.executeService(updateOrderDetailModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // A success message leads to displaySuccessDialog, which closes this screen and
                // refreshes the target; failures follow the same logout, message and generic-error
                // split as the fetch task.
                if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                    displaySuccessDialog(getString(R.string.app_name), wsUpdateOrderDetail.getMessage());
                } else if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsUpdateOrderDetail.getCode() == WSConstants.STATUS_LOGOUT || wsUpdateOrderDetail.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name),
                                wsUpdateOrderDetail.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                wsUpdateOrderDetail.getMessage());
                    }
                } else
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
            }
        }
    }
}
