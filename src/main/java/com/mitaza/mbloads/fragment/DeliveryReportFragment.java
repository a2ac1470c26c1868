/*
 * Shows the delivery time history for one order and saves a delivered quantity, with an optional
 * ticket image, back to the server. When the view is created, the order id is read from the
 * arguments, the views are bound and AsyncGetTimeHistory loads the history. The unit, commodity
 * factor, image rule and payment status in that history then shape the form. The user either types
 * a quantity or derives one from gross and tare weights, and the radio tabs decide which layout is
 * visible, which is the state isCheckData and Save read. Save validates, fills an
 * UpdateOrderDetailModel and hands it to AsyncUpdateOrderDetail, while the Update button opens
 * UpdateDeliveredOrderFragment above this screen, and showing this screen again reloads the
 * history.
 */
package com.mitaza.mbloads.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.adapter.TimeReportAdapter;
import com.mitaza.mbloads.model.DeliveryTimeReportModel;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.ScrollableListView;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSEditOrderHistory;
import com.mitaza.mbloads.webservices.WSGetDeliveryTimeHistory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One onClick handles both the screen's own buttons and the picker dialog's buttons, telling them
 * apart by view id.
 */
public class DeliveryReportFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Application object, cast from the application context in bindViews, that supplies the image
     * loader and its display options.
     */
    private MbLoads mbLoads;
    private Button btnCancel;
    private Button btnCaptureImage;
    private Button btnSave;
    private Button btnSelectImageFromGallery;
    private long mLastClickTime = 0; // Handling Multiple Clicks of the ui.
    private String orderId;
    private ScrollableListView lvTime;
    private Dialog imagePickerDialog;
    private RadioGroup rgTab;
    private LinearLayout llManual, llDefault, llEditQuatity;
    /**
     * Backing list shared with timeReportAdapter. AsyncGetTimeHistory appends to it, so it is
     * cleared before each reload from onHiddenChanged.
     */
    private ArrayList<DeliveryTimeReportModel> timeList;
    private TimeReportAdapter timeReportAdapter;
    private RadioButton rbManualText;
    private RadioButton rbCalculatedText;
    private boolean isFromNotification;
    private LinearLayout llCalculatedLayout;
    private TextView tvSave;
    private TextView tvDeleverdQtyLbl;
    /**
     * Boxed so that null means Calculate has not yet produced a value. isCheckData and Save use
     * that null to tell an uncalculated quantity from a calculated one.
     */
    private Float calculated;
    /**
     * Kept so repeated loads can reuse a pending task, and so onDestroyView can cancel one that is
     * running.
     */
    private AsyncGetTimeHistory asyncGetTimeHistory;
    /**
     * Shared by both tasks: each onPreExecute replaces it, and each onPostExecute or onDestroyView
     * dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    private EditText etDeliveredQuantity;
    /**
     * The last history response. It is null until the first load runs. isCheckData, Save and the
     * update screen all read its image rule and values, so they depend on a load having finished.
     */
    private WSGetDeliveryTimeHistory wsTimeHistory;
    private Button btnUpdate;
    private ImageButton ibTicketImage;
    private LinearLayout llTicketView;
    /**
     * Target file of the last camera request, or the path resolved from the last gallery pick.
     */
    private String path;
    /**
     * The only image kind this screen sets. onActivityResult handles a result only while imageType
     * equals it.
     */
    private int TICKET = 1;
    private ImageView ivTicketImage;
    /**
     * Local file that Save sends as the ticket. After a gallery or camera pick, displayTicketImage
     * replaces it with a re-encoded cache copy.
     */
    private String ticketImagePath;
    /**
     * Starts at 0, so no image result is applied until the ticket button has set TICKET.
     */
    private int imageType = 0;
    private EditText etGrossWeight;
    private EditText etTarWeight;
    private TextView tvCalculatedWeight;
    private String orderUnit;
    /**
     * Divisor that turns a net weight into order units. It stays 0 until a history load succeeds.
     */
    private int comodityFactor;
    private int PICK_UP = 2;
    private int NONE = 3;
    private String pickupImagePath;
    /**
     * Built on the UI thread by Save and read on the worker thread by AsyncUpdateOrderDetail.
     */
    private UpdateOrderDetailModel updateOrderDetailModel;
    private AsyncUpdateOrderDetail asyncUpdateOrderDetail;

    /**
     * An AsyncTask runs only once, so a finished task is replaced by a new one, and a pending one
     * is started. A task that is still running is left alone, so a call made during a load is
     * ignored.
     */
    private void callAsyncGetTimeReport() {
        if (asyncGetTimeHistory != null && asyncGetTimeHistory.getStatus() == AsyncTask.Status.PENDING) {
            asyncGetTimeHistory.execute();
        } else if (asyncGetTimeHistory == null || asyncGetTimeHistory.getStatus() == AsyncTask.Status.FINISHED) {
            asyncGetTimeHistory = new AsyncGetTimeHistory();
            asyncGetTimeHistory.execute();
        }
    }

    /**
     * Same reuse rule as callAsyncGetTimeReport: a save that is already running makes a second
     * call do nothing.
     */
    private void callAsyncUpdateOrderDetail() {
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.PENDING) {
            asyncUpdateOrderDetail.execute();
        } else if (asyncUpdateOrderDetail == null || asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            asyncUpdateOrderDetail = new AsyncUpdateOrderDetail();
            asyncUpdateOrderDetail.execute();
        }
    }

    /**
     * Called first by each picker button, so the sheet closes before the gallery or camera opens.
     */
    private void dismissDialog() {
        if (imagePickerDialog != null && imagePickerDialog.isShowing()) {
            imagePickerDialog.dismiss();
        }
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it, and OK also pops the back stack,
     * leaving this screen once the save has succeeded.
     */
    private void displaySuccessDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                getFragmentManager().popBackStack();
            }
        });
        // The dialog is skipped while the activity is finishing, because showing a window on a
        // finishing activity can fail.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Loads the picked file through the image loader rather than showing it directly, so the
     * decoded bitmap can be re-saved as the upload copy.
     */
    private void displayTicketImage(String path) {
        mbLoads.getImageLoader().loadImage("file:///" + path, mbLoads.getImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The upload path becomes the re-encoded JPEG in the cache. If that save fails,
                // the path becomes empty and isCheckData asks for a ticket again.
                ticketImagePath = saveBitMapOnSdCard(bitmap);
                ivTicketImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * The name is the current time in milliseconds, so each call names a new file. The
     * delete-and-recreate step only matters if that name already exists.
     */
    private Uri getPostImageUri(boolean deleteExisting) {
        File file = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
        if (deleteExisting && file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The path is recorded before the camera starts because, with EXTRA_OUTPUT, the result
        // intent need not carry it. Request 102 reads it back from this field, so a cancelled
        // capture keeps the earlier image.
        path = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    /**
     * Returns true only when Save may build and send the update. Every false result has already
     * shown its reason to the user.
     */
    private boolean isCheckData() {
        boolean isCheckDataFalg = false;
        // Checks run top to bottom and stop at the first that matches. Each failing check shows
        // its own dialog, and only a branch that sets the flag lets Save go on. The visible tab
        // decides whether the typed or the calculated quantity is checked. The unit, factor and
        // image rule come with the history, so nothing is checked or saved before it has loaded.
        if (orderUnit == null) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
        } else if (TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim()) && llDefault.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_delivered_quantity));
        } else if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim()) && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) == 0 && llDefault.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
        } else if (calculated == null && llManual.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_calculate_delivered_quantity));
        } else if (calculated != null && llManual.getVisibility() == View.VISIBLE && calculated <= 0) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
        } else if (llDefault.getVisibility() == View.VISIBLE && etDeliveredQuantity.getText().toString().trim().length() > 0) {
            if (orderUnit.toLowerCase().startsWith("bus".toLowerCase()) && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) > Constants.MAX_BUSHELS_ALLOWED) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
            } else if (orderUnit.toLowerCase().startsWith("ton".toLowerCase()) && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) > Constants.MAX_TON_ALLOWED) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
            } else if (wsTimeHistory.getIsImage().equalsIgnoreCase("1") && TextUtils.isEmpty(ticketImagePath) && TextUtils.isEmpty(wsTimeHistory.getImage())) {
                // A quantity that passes still needs the required ticket. One already on the
                // server counts, as on the update screen, since Save then leaves it in place.
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_ticket_image));
            } else {
                isCheckDataFalg = true;
            }

        } else if (llManual.getVisibility() == View.VISIBLE && calculated > 0) {
            if (orderUnit.toLowerCase().startsWith("bus".toLowerCase()) && calculated > Constants.MAX_BUSHELS_ALLOWED) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
            } else if (orderUnit.toLowerCase().startsWith("ton".toLowerCase()) && calculated > Constants.MAX_TON_ALLOWED) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
            } else if (wsTimeHistory.getIsImage().equalsIgnoreCase("1") && TextUtils.isEmpty(ticketImagePath) && TextUtils.isEmpty(wsTimeHistory.getImage())) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_ticket_image));
            } else {
                isCheckDataFalg = true;
            }
        } else if (wsTimeHistory.getIsImage().equalsIgnoreCase("1") && TextUtils.isEmpty(ticketImagePath)) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_ticket_image));
        } else {
            isCheckDataFalg = true;
        }

        return isCheckDataFalg;
    }

    /**
     * Passes the loaded history to the edit screen, so it needs wsTimeHistory from a finished
     * load.
     */
    private void openUpdateOrderHistoryScreen() {
        Fragment fragment = null;
        String backStatekey = UpdateDeliveredOrderFragment.class.getSimpleName();
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_fragment_horizontal_right_in, R.animator.slide_fragment_horizontal_left_out, R.animator.slide_fragment_horizontal_left_in, R.animator.slide_fragment_horizontal_right_out);

        Bundle data = new Bundle();

        // These keys are the contract with UpdateDeliveredOrderFragment, which must read them
        // under the same names.
        data.putString("imageRequire", wsTimeHistory.getIsImage());
        data.putInt("comodityfactor", comodityFactor);
        data.putString("orderId", orderId);
        data.putString("orderUnit", orderUnit);
        data.putString("imageUrl", wsTimeHistory.getImage_url());
        data.putString("image", wsTimeHistory.getImage());
        data.putString("quantity", wsTimeHistory.getQuatity());
        data.putString("ticketNo", wsTimeHistory.getTicketNo());
        data.putString("paymentReason", wsTimeHistory.getReject_reason());

        fragment = new UpdateDeliveredOrderFragment();
        fragment.setArguments(data);

        // Added rather than replaced, so this fragment keeps its view and state underneath.
        // Popping back then calls onHiddenChanged(false), which reloads the history.
        transaction.add(R.id.activity_home_container, fragment, backStatekey);
        transaction.addToBackStack(backStatekey);

        // The lookup runs before the transaction executes, so it finds the fragment now on screen,
        // normally this one, and hides it under the new screen.
        Fragment timeFragment = getFragmentManager().findFragmentById(R.id.activity_home_container);
        if (timeFragment != null) {
            transaction.hide(timeFragment);
        }
        transaction.commit();
    }

    /**
     * Stores the result in calculated and shows it. Save then sends that shown text, so the
     * quantity saved is exactly what the user saw.
     */
    private void performCalculatedDelivery() {
        if (TextUtils.isEmpty(etGrossWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.gross_weight_blank_msg));
        } else if (TextUtils.isEmpty(etTarWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.tare_weight_blank_msg));
        } else {
            // Net weight (gross minus tare) converted to order units by the commodity factor.
            calculated = (Float.parseFloat(etGrossWeight.getText().toString().trim()) - Float.parseFloat(etTarWeight.getText().toString().trim())) / comodityFactor;
            // Float's string form is displayed, so 500 appears as "500.0".
            tvCalculatedWeight.setText("" + calculated);
            llCalculatedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the bitmap as a new JPEG in the external cache and returns its absolute path, or an
     * empty string if any step throws.
     */
    private String saveBitMapOnSdCard(Bitmap bitmap) {
        File file;
        String path = "";
        try {
            file = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Quality 70 re-encodes the image, so the uploaded ticket is usually smaller than
                // the picked original.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // Set only after the stream has closed without error, so a failed write leaves the
            // empty path that callers treat as no image.
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * The single dialog from bindViews is reused. Its content is set again on each call, and it is
     * pinned full-width to the bottom of the window.
     */
    private void showImagePickerDialog() {
        imagePickerDialog.setContentView(R.layout.dialog_image_picker);
        android.view.WindowManager.LayoutParams wmlp = imagePickerDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imagePickerDialog.getWindow().setAttributes(wmlp);
        imagePickerDialog.show();
        // The buttons are looked up again after each setContentView and wired to this fragment, so
        // their clicks arrive in onClick by id.
        btnSelectImageFromGallery = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_gallery);
        btnCaptureImage = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_camera);
        btnCancel = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_cancel);
        btnSelectImageFromGallery.setOnClickListener(this);
        btnCaptureImage.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    protected void bindViews(View v) {
        btnUpdate = (Button) v.findViewById(R.id.fragment_time_report_btn_update);

        tvDeleverdQtyLbl = (TextView) v.findViewById(R.id.fragment_time_report_tv_calculatedlbl);
        etDeliveredQuantity = (EditText) v.findViewById(R.id.fragment_time_report_et_quantity);
        llTicketView = (LinearLayout) v.findViewById(R.id.fragment_time_report_ll_ticket_view);
        tvSave = (TextView) v.findViewById(R.id.fragment_time_report_btn_save);
        llEditQuatity = (LinearLayout) v.findViewById(R.id.fragment_time_report_ll_rg);
        llCalculatedLayout = (LinearLayout) v.findViewById(R.id.fragment_time_report_ll_calculated);
        mbLoads = (MbLoads) getActivity().getApplicationContext();
        // Created once per view. Its content comes later from showImagePickerDialog.
        imagePickerDialog = new Dialog(getActivity(), R.style.picture_dialog_style);
        imagePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rgTab = (RadioGroup) v.findViewById(R.id.fragment_time_report_rg_tabs);
        llManual = (LinearLayout) v.findViewById(R.id.fragment_time_report_ll_delivered_qty_manual);
        llDefault = (LinearLayout) v.findViewById(R.id.fragment_time_report_ll_delivered_qty);
        Button btnCalculate = (Button) v.findViewById(R.id.fragment_time_report_btn_calculate);
        rbManualText = (RadioButton) v.findViewById(R.id.fragment_time_report_default);
        rbCalculatedText = (RadioButton) v.findViewById(R.id.fragment_time_report_calculated);
        lvTime = (ScrollableListView) v.findViewById(R.id.fragment_time_report_lv);
        // The empty view shows while timeList has no rows, including during the first load.
        lvTime.setEmptyView(v.findViewById(R.id.fragment_time_report_tv_empty_view));
        lvTime.setDrawSelectorOnTop(true);

        ImageButton ibBack = (ImageButton) v.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) v.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvTitle = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_title);
        TextView tvNotificationCount = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        tvTitle.setText(R.string.delivered_history);
        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The stored count is compared as text, so only the exact string "0" hides the badge.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText("" + preference.getNotificationCount());
        }

        // bind view for the ticket image.
        ibTicketImage = (ImageButton) v.findViewById(R.id.fragment_time_report_ib_capture_ticket_no);
        ivTicketImage = (ImageView) v.findViewById(R.id.fragment_time_report_iv_ticket_no);
        etGrossWeight=(EditText)v.findViewById(R.id.fragment_time_report_et_gross_weight);
        etTarWeight=(EditText)v.findViewById(R.id.fragment_time_report_et_tare_weight);
        tvCalculatedWeight=(TextView)v.findViewById(R.id.fragment_time_report_tv_calculated_value);

        btnCalculate.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        ibTicketImage.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        // A screen opened from a notification hides the message and notification buttons and sets
        // no badges.
        if (!isFromNotification) {
            ibMessage.setOnClickListener(this);
            ibNotification.setOnClickListener(this);

            TextView tvMessageNotification = (TextView) v.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
            setBadgeViews(tvMessageNotification, tvNotificationCount);
        } else {
            ibMessage.setVisibility(View.INVISIBLE);
            ibNotification.setVisibility(View.INVISIBLE);
        }
        ibMessage.setOnClickListener(this);
        ibNotification.setOnClickListener(this);
        ibBack.setOnClickListener(this);
        timeList = new ArrayList<DeliveryTimeReportModel>();
        timeReportAdapter = new TimeReportAdapter(getActivity(), timeList);
        lvTime.setAdapter(timeReportAdapter);

        // Only one quantity layout is visible at a time. isCheckData and Save read that visibility
        // to choose between the typed and the calculated quantity.
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.fragment_time_report_default) {
                    llDefault.setVisibility(View.VISIBLE);
                    llManual.setVisibility(View.GONE);
                } else if (checkedId == R.id.fragment_time_report_calculated) {
                    llDefault.setVisibility(View.GONE);
                    llManual.setVisibility(View.VISIBLE);
                }
            }
        });
        // With no network, the history is not requested, so orderUnit stays null and Save shows
        // the error dialog.
        if (Utils.isNetworkAvailable(getActivity())) {
            callAsyncGetTimeReport();
        } else {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.GALLERY) {

                // The chosen content URI is turned into a file path. A null path leaves the
                // current ticket unchanged.
                Uri selectedImageUri = data.getData();
                path = GetFilePath.getPath(getActivity(), selectedImageUri);
                if (path != null) {
                    if (imageType == TICKET) {
                        ticketImagePath = path;
                        displayTicketImage(ticketImagePath);
                    }
                }
            } else if (requestCode == Constants.CAMERA) {
                try {
                    // The camera result reads the file named before capture in getPostImageUri,
                    // not the returned intent.
                    if (imageType == TICKET && !TextUtils.isEmpty(path)) {
                        ticketImagePath = path;
                        displayTicketImage(ticketImagePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.CROP) {
                if (imageType == TICKET) {
                    ticketImagePath = data.getStringExtra("save-image-path");
                    if (TextUtils.isEmpty(ticketImagePath)) {
                        ticketImagePath = data.getStringExtra("image-path");
                    }
                    mbLoads.getImageLoader().displayImage("file:///" + ticketImagePath, ivTicketImage, mbLoads.getImageOptions());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The time stamp moves only on accepted clicks, so rapid repeated taps let through at most
        // one click per interval.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        int id = view.getId();
        if (id == R.id.fragment_time_report_btn_calculate) {
            performCalculatedDelivery();
        } else if (id == R.id.fragment_time_report_btn_update) {
            openUpdateOrderHistoryScreen();
        } else if (id == R.id.fragment_time_report_ib_capture_ticket_no) {
            imageType = TICKET;
            showImagePickerDialog();
        } else if (id == R.id.dialog_image_picker_gallery) {
            dismissDialog();

            // Below KitKat the MediaStore picker is used; from KitKat on, the document picker is
            // limited to openable images. Both ask for local files only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), Constants.GALLERY);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), Constants.GALLERY);
            }

        } else if (id == R.id.dialog_image_picker_camera) {
            dismissDialog();
            // The camera writes to the file from getPostImageUri. A failure here, such as no
            // camera app, is caught and the tap does nothing.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getPostImageUri(true));
                intent.putExtra("return-data", true);
                startActivityForResult(intent, Constants.CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.dialog_image_picker_cancel) {
            dismissDialog();
        } else if (id == R.id.fragment_time_report_btn_save) {
            // isCheckData has already reported any problem, so a false result simply ends the Save
            // tap.
            if (isCheckData()) {
                String quantity = etDeliveredQuantity.getText().toString().trim();
                String calculatedQty = tvCalculatedWeight.getText().toString().trim();

                updateOrderDetailModel = new UpdateOrderDetailModel();
                updateOrderDetailModel.setOrderId(orderId);
                // A ticket is attached only when the order requires one and a local image was
                // picked. Otherwise the field stays unset.
                if (wsTimeHistory.getIsImage().equalsIgnoreCase("1")) {
                    if (!TextUtils.isEmpty(ticketImagePath))
                        updateOrderDetailModel.setTicketImage(ticketImagePath);
                }
                // The visible tab decides the source: the typed text, or the shown calculated text
                // such as "500.0".
                if (llDefault.getVisibility() == View.VISIBLE) {

                    if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim())) {
                        updateOrderDetailModel.setDeliveredQuantity(etDeliveredQuantity.getText().toString().trim());
                    }
                } else {
                    if (calculated != null) {
                        updateOrderDetailModel.setDeliveredQuantity(tvCalculatedWeight.getText().toString().trim());
                    }
                }
                // The request needs a network connection. Without one, the built model is kept but
                // not sent.
                if (Utils.isNetworkAvailable(getActivity())) {
                    callAsyncUpdateOrderDetail();
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_report, container, false);
        if (getArguments() != null) {
            orderId = getArguments().getString("orderId");
            isFromNotification = getArguments().getBoolean("isFromNotification", false);
        }
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (asyncGetTimeHistory != null && asyncGetTimeHistory.getStatus() == AsyncTask.Status.RUNNING) {
            asyncGetTimeHistory.cancel(true);
        }
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.RUNNING) {
            asyncUpdateOrderDetail.cancel(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            timeList.clear();
            callAsyncGetTimeReport();
        }
    }

    /**
     * Loads the history for orderId off the UI thread, then fills the list and sets up the form
     * from it on the UI thread.
     */
    private class AsyncGetTimeHistory extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created for each run. It is shown only while the activity is alive
            // and cannot be dismissed by the user.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The response object is kept in the fragment field so validation, Save and the update
            // screen can read it later.
            wsTimeHistory = new WSGetDeliveryTimeHistory(getActivity());
            wsTimeHistory.executeService(orderId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The form is set up only when the status is success and the time list is present.
            // Otherwise orderUnit keeps its earlier value.
            if (!isCancelled()) {
                if (wsTimeHistory.getStatus() == WSConstants.STATUS_SUCCESS) {

                    if (wsTimeHistory.getTimeList() != null) {
                        // An image flag of "1" shows the ticket section. isCheckData and Save use
                        // the same flag to require and attach a ticket.
                        if (wsTimeHistory.getIsImage().equalsIgnoreCase("1")) {
                            llTicketView.setVisibility(View.VISIBLE);
                        } else {
                            llTicketView.setVisibility(View.GONE);
                        }
                        orderUnit = wsTimeHistory.getOrderunit();
                        // The factor arrives as text and is parsed to an int for
                        // performCalculatedDelivery.
                        comodityFactor = Integer.parseInt(wsTimeHistory.getComodityFactor());
                        rbManualText.setText(getString(R.string.enter_manual_delivered_quantity, orderUnit));
                        rbCalculatedText.setText(getString(R.string.calculate_delivered_quantity, orderUnit));
                        tvDeleverdQtyLbl.setText(getString(R.string.delivered_quantity, orderUnit));
                        // Only a payment status of "2" shows the Update button that opens the edit
                        // screen.
                        if (wsTimeHistory.getPamentStatus().equalsIgnoreCase("2")) {
                            btnUpdate.setVisibility(View.VISIBLE);
                        } else {
                            btnUpdate.setVisibility(View.GONE);
                        }
                        // Rows are appended and the adapter is told to redraw, so callers must
                        // clear the list first to avoid duplicates.
                        timeList.addAll(wsTimeHistory.getTimeList());
                        timeReportAdapter.notifyDataSetChanged();
                    }
                } else if (wsTimeHistory.getStatus() == WSConstants.STATUS_FAIL) {
                    // Logout and suspended codes use the logout dialog. Any other failure shows
                    // the server's message, and an unknown status shows a generic error.
                    if (wsTimeHistory.getCode() == WSConstants.STATUS_LOGOUT || wsTimeHistory.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsTimeHistory.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsTimeHistory.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }

    /**
     * Sends the model built by Save off the UI thread and reports the result. Success leads to
     * displaySuccessDialog, which leaves this screen.
     */
    private class AsyncUpdateOrderDetail extends AsyncTask<Void, Void, Void> {
        private WSEditOrderHistory wsUpdateOrderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The response is kept in a task field because only this task's onPostExecute reads
            // it.
            wsUpdateOrderDetail = new WSEditOrderHistory(getActivity());
            wsUpdateOrderDetail.executeService(updateOrderDetailModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                    // The server's own message is used as the success text, and OK on that dialog
                    // pops back to the previous screen.
                    displaySuccessDialog(getString(R.string.app_name), wsUpdateOrderDetail.getMessage());
                } else if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsUpdateOrderDetail.getCode() == WSConstants.STATUS_LOGOUT || wsUpdateOrderDetail.getCode() == WSConstants.STATUS_SUSPENDED) {
                        Utils.displayLogoutDialog(getActivity(), getString(R.string.app_name), wsUpdateOrderDetail.getMessage());
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), wsUpdateOrderDetail.getMessage());
                    }
                } else {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_error_occurred));
                }
            }
        }
    }
}
