/*
 * Lets a user edit an already delivered order. It shows the ticket number, delivered quantity and
 * payment-rejection reason passed in as fragment arguments, and lets the user change the quantity
 * or the ticket image before sending the change to a web service. onCreateView copies the
 * arguments into fields and then calls bindViews, which routes every clickable view to the single
 * onClick handler; a radio group switches between typing a quantity and calculating one from gross
 * and tare weights. Ticket images come from the gallery or the camera through a bottom dialog,
 * pass a storage permission check, return in onActivityResult and are re-saved as a JPEG in the
 * external cache. Save runs isCheckData, builds an UpdateOrderDetailModel in a field, and an
 * AsyncTask posts it and reports the outcome; success pops this fragment off the back stack.
 */
package com.mitaza.mbloads.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.activity.FullImageActivity;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSEditOrderHistory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Several fields carry state from the click that starts an action to the callback that finishes
 * it: imageType and path for image results, calculated for the weight calculation, and
 * updateOrderDetailModel for the background request.
 */
public class UpdateDeliveredOrderFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout llPickupView, llTicketView, llCalculatedLayout, llManual, llDefault;
    private RelativeLayout rlPaymentView;
    private RadioGroup rgTab;
    private MbLoads mbLoads;
    private TextView tvPaymentReason, tvCalculatedWeight, tvSave, tvDeleverdQtyLbl;
    private EditText etDeliveredQuantity, etTicketNo, etGrossWeight, etTarWeight;
    private RadioButton rbManualText, rbCalculatedText;
    private UpdateOrderDetailModel updateOrderDetailModel;
    private AsyncUpdateOrderDetail asyncUpdateOrderDetail;
    private ProgressDialog progressDialog;
    private Dialog imagePickerDialog;
    /**
     * ticketImagePath holds either the server URL from the arguments or a local file path, and
     * empty or null means no ticket; the required-image check, the full-screen view and the save
     * all read it. image starts as the argument value and is set to "" once a newly picked picture
     * has been processed.
     */
    private String ticketImagePath, pickupImagePath, orderUnit, isImageRequire, image, orderId, imageUrl, quatity, ticketNo, rejectReason;
    private ImageButton ibTicketImage;
    /**
     * Last picked or camera target path: the gallery result writes it, and getPostImageUri writes
     * it before the camera starts.
     */
    private String path;
    private ImageView ivTicketImage;
    private Button btnSelectImageFromGallery, btnCaptureImage, btnCancel;
    /**
     * elapsedRealtime of the last accepted click, in milliseconds; starting at 0 lets the first
     * click through unless the device has been up for less than the click interval.
     */
    private long mLastClickTime = 0;
    /**
     * imageType stays 0 until the ticket button sets it to TICKET, and onActivityResult applies a
     * picture only when it equals TICKET. comodityFactor is the divisor for the calculated
     * quantity and is 0 when the argument key is absent, since getInt defaults to 0.
     */
    private int TICKET = 1, PICK_UP = 2, NONE = 3, comodityFactor, imageType = 0;
    /**
     * Null until Calculate succeeds; it then keeps the last result even if the weights are edited
     * afterwards, until Calculate is pressed again.
     */
    private Double calculated;

    /*
        This method is used to bind the views
     */
    @Override
    protected void bindViews(View view) {

        // Created once here and reused by showImagePickerDialog; the no-title feature has to be
        // requested before any content view is set.
        imagePickerDialog = new Dialog(getActivity(), R.style.picture_dialog_style);
        imagePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The application object supplies the shared image loader and its display options used for
        // both remote and local ticket images.
        mbLoads = (MbLoads) getActivity().getApplicationContext();

        llPickupView = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_pickup_view);
        // The pickup section stays hidden and the payment-rejection row stays visible for every
        // order edited here.
        llPickupView.setVisibility(View.GONE);

        llTicketView = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_ticket_view);
        rlPaymentView = (RelativeLayout) view.findViewById(R.id.fragment_delivered_loads_rl_payment_rejection);
        rlPaymentView.setVisibility(View.VISIBLE);

        tvDeleverdQtyLbl = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_calculatedlbl);

        etDeliveredQuantity = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_quantity);

        tvSave = (TextView) view.findViewById(R.id.fragment_delivered_loads_btn_save);

        llCalculatedLayout = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_calculated);
        rgTab = (RadioGroup) view.findViewById(R.id.fragment_delivered_loads_rg_tabs);

        llManual = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_delivered_qty_manual);
        llDefault = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_delivered_qty);

        Button btnCalculate = (Button) view.findViewById(R.id.fragment_delivered_loads_btn_calculate);

        rbManualText = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_default);
        rbCalculatedText = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_calculated);
        etTicketNo = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_ticket_no);

        tvPaymentReason = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_payment_rejection_value);

        ImageButton ibBack, ibNotification, ibMessage;
        TextView tvTitle, tvNotification;
        ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);
        tvTitle.setText(R.string.update_order_title);
        tvNotification = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);
        ibNotification.setVisibility(View.GONE);
        tvNotification.setVisibility(View.GONE);
        ibMessage.setVisibility(View.GONE);


        ibTicketImage = (ImageButton) view.findViewById(R.id.fragment_delivered_loads_ib_capture_ticket_no);
        ivTicketImage = (ImageView) view.findViewById(R.id.fragment_delivered_loads_iv_ticket_no);

        etGrossWeight = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_gross_weight);
        etTarWeight = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_tare_weight);
        tvCalculatedWeight = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_calculated_value);

        btnCalculate.setOnClickListener(this);
        ibTicketImage.setOnClickListener(this);
        ivTicketImage.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        ibMessage.setOnClickListener(this);
        ibNotification.setOnClickListener(this);

        ibBack.setOnClickListener(this);

        // The ticket number is shown read-only and is not copied into the model on save.
        etTicketNo.setEnabled(false);
        etTicketNo.setText(ticketNo);
        etDeliveredQuantity.setText(quatity);
        tvPaymentReason.setText(rejectReason);
        // isImageRequire and imageUrl are dereferenced directly, so the arguments must carry both
        // keys; a value of "1", in any case, turns the ticket section on.
        if (isImageRequire.equalsIgnoreCase("1")) {
            llTicketView.setVisibility(View.VISIBLE);
            if (!imageUrl.equalsIgnoreCase("")) {
                // Using the server URL as ticketImagePath lets the required-image check pass
                // without a new picture, lets a tap open the URL full screen, and makes save send
                // the URL unless a new picture replaces it.
                ticketImagePath = imageUrl;
                loadTicketImage(imageUrl);
            }
        } else {
            llTicketView.setVisibility(View.GONE);
        }

        // Each label takes the unit as a format argument, so for an order in tons every quantity
        // label names tons.
        tvCalculatedWeight.setText(getString(R.string.delivered_quantity, orderUnit));
        ((RadioButton) view.findViewById(R.id.fragment_delivered_loads_default)).setText(getString(R.string.enter_manual_delivered_quantity, orderUnit));
        ((RadioButton) view.findViewById(R.id.fragment_delivered_loads_calculated)).setText(getString(R.string.calculate_delivered_quantity, orderUnit));
        tvDeleverdQtyLbl.setText(getString(R.string.delivered_quantity, orderUnit));

        // Checking the default button shows llDefault and hides llManual; checking the calculated
        // button does the reverse. Which panel is visible decides both the validation path and
        // which quantity save sends.
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.fragment_delivered_loads_default) {
                    llDefault.setVisibility(View.VISIBLE);
                    llManual.setVisibility(View.GONE);
                } else if (checkedId == R.id.fragment_delivered_loads_calculated) {
                    llDefault.setVisibility(View.GONE);
                    llManual.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /*
        This method is used to start AsyncUpdateOrderDetail
    */
    private void callAsyncUpdateOrderDetail() {
        // An AsyncTask can execute only once, so a pending task is started, while a missing or
        // finished one is replaced by a new instance. A running task matches neither branch, so
        // pressing Save again during a request starts nothing.
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.PENDING) {
            asyncUpdateOrderDetail.execute();
        } else if (asyncUpdateOrderDetail == null
                || asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            asyncUpdateOrderDetail = new AsyncUpdateOrderDetail();
            asyncUpdateOrderDetail.execute();
        }
    }

    /*
       This method is used to load the ticket image.
    */
    private void loadTicketImage(String imageUri) {
        // Loads the remote ticket asynchronously and only sets the bitmap; unlike
        // displayTicketImage it neither re-saves the image nor changes ticketImagePath, and a
        // failed load leaves the view unchanged.
        mbLoads.getImageLoader().loadImage(imageUri, mbLoads.getImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ivTicketImage.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /*
        This method is used to display success dialogue.
     */
    private void displaySuccessDialog(String title, String message) {

        // The dialog cannot be cancelled, so the user must press OK, which dismisses it and pops
        // this fragment off the back stack; when the activity is finishing nothing is shown.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        getFragmentManager().popBackStack();
                    }
                });

        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }

    /*
        This method is used to display the ticket image picked from the gallery, taken with the camera
        or returned by request code 103.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK, such as the user backing out, changes nothing, so the
        // earlier ticket stays.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.GALLERY) {
                Uri uri = intent.getData();
                // GetFilePath turns the returned content Uri into a file path; a null path leaves
                // the ticket as it was.
                path = GetFilePath.getPath(getActivity(), uri);
                if (path != null && imageType == TICKET) {
                    ticketImagePath = path;
                    displayTicketImage(ticketImagePath);
                }
            } else if (requestCode == Constants.CAMERA) {
                // With EXTRA_OUTPUT set, the camera writes to the file chosen in getPostImageUri.
                // The path is taken from the field stored before launch, not from the result
                // intent, and becomes the ticket only now.
                try {
                    if (imageType == TICKET) {
                        if (!TextUtils.isEmpty(path)) {
                            ticketImagePath = path;
                            displayTicketImage(ticketImagePath);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == Constants.CROP) {
                if (imageType == TICKET) {
                    // A crop result names its file in "save-image-path", falling back to
                    // "image-path"; that file is displayed directly, without the re-save and
                    // without clearing image.
                    ticketImagePath = intent.getStringExtra("save-image-path");
                    if (TextUtils.isEmpty(ticketImagePath)) {
                        ticketImagePath = intent.getStringExtra("image-path");
                    }
                    mbLoads.getImageLoader().displayImage("file:///" + ticketImagePath,
                            ivTicketImage, mbLoads.getImageOptions());
                }
            }
        }
    }


    private void displayTicketImage(String path) {
        mbLoads.getImageLoader().loadImage("file:///" + path, mbLoads.getImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ticketImagePath = saveBitMapOnSdCard(loadedImage);
                ivTicketImage.setImageBitmap(loadedImage);
                image = "";
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /*
        This method is used to click on view.
    */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Any click within Constants.MAX_CLICK_INTERVAL milliseconds of the last accepted click is
        // dropped. The picker dialog buttons share this listener, so a dialog tap made too soon
        // after the tap that opened it is also ignored.
        if(SystemClock.elapsedRealtime() - mLastClickTime  < Constants.MAX_CLICK_INTERVAL){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.fragment_delivered_loads_btn_calculate:
                performCalculatedDelivery();
                break;

            case R.id.fragment_delivered_loads_ib_capture_ticket_no:
                // imageType is set before the dialog opens so that the gallery, camera or crop
                // result is applied to the ticket.
                imageType = TICKET;
                showImagePickerDialog();
                break;

            case R.id.dialog_image_picker_gallery:
                dismissDialog();
                // Permission is checked at tap time; when it is missing, the request code sends
                // the answer to onRequestPermissionsResult, which opens the gallery or camera if
                // it is granted.
                if (checkSdCardPermissions()) {
                    openGallery();
                } else {
                    requestSdCardPermissions(Constants.GALLERY_PERMISSION, false);
                }
                break;

            case R.id.dialog_image_picker_camera:
                dismissDialog();
                if (checkSdCardPermissions()) {
                    openCamera();
                } else {
                    requestSdCardPermissions(Constants.CAMERA_PERMISSION, false);
                }
                break;

            case R.id.dialog_image_picker_cancel:
                dismissDialog();
                break;
            case R.id.fragment_delivered_loads_iv_ticket_no:
                // The path may be the server URL or a local file, and FullImageActivity receives
                // it unchanged as the "image" extra.
                if (!TextUtils.isEmpty(ticketImagePath)) {
                    openFullScreen(ticketImagePath);
                }
                break;

            case R.id.fragment_delivered_loads_btn_save:
                if (isCheckData()) {
                    etDeliveredQuantity.getText().toString().trim();
                    tvCalculatedWeight.getText().toString().trim();

                    // A fresh model is built on each save. The delivered quantity is set only when
                    // the manual text is non-empty or a calculated value exists, and the ticket
                    // image only when the order requires one.
                    updateOrderDetailModel = new UpdateOrderDetailModel();
                    updateOrderDetailModel.setOrderId(orderId);
                    updateOrderDetailModel.setImage(image);
                    if (isImageRequire.equalsIgnoreCase("1") && !TextUtils.isEmpty(ticketImagePath)) {
                        updateOrderDetailModel.setTicketImage(ticketImagePath);
                    }
                    // The visible panel picks the source: llDefault means the typed quantity,
                    // otherwise the last calculated value.
                    if (llDefault.getVisibility() == View.VISIBLE) {
                        if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim())) {
                            updateOrderDetailModel.setDeliveredQuantity(etDeliveredQuantity.getText().toString().trim());
                        }
                    } else {
                        if (calculated != null) {
                            // String.valueOf sends the full double, for example 533.3333333333334,
                            // not the two-decimal text shown on screen.
                            updateOrderDetailModel.setDeliveredQuantity(String.valueOf(calculated));
                        }
                    }
                    // Without a network the request is not started and only an alert is shown, so
                    // the user can press Save again later.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        callAsyncUpdateOrderDetail();
                    } else {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name),
                                getString(R.string.alert_no_internet));
                    }
                }
                break;
        }

    }


    /**
     * Gross and tare are checked in that order, and only the first blank one is reported; with
     * both present the result is computed and its panel revealed.
     */
    private void performCalculatedDelivery() {
        if (TextUtils.isEmpty(etGrossWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.gross_weight_blank_msg));
        } else if (TextUtils.isEmpty(etTarWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.tare_weight_blank_msg));
        } else {
            String grossWeight = etGrossWeight.getText().toString().trim();
            String tarWeight = etTarWeight.getText().toString().trim();

            // Net weight divided by the commodity factor, for example (52000 - 20000) / 60 =
            // 533.33.
            calculated = (Double.parseDouble(grossWeight) - Double.parseDouble(tarWeight)) / comodityFactor;
            // Shown rounded to two decimals with the unit appended, such as "533.33 bushels",
            // while calculated keeps full precision.
            tvCalculatedWeight.setText(String.format("%.2f", calculated) + " " + orderUnit);
            llCalculatedLayout.setVisibility(View.VISIBLE);
        }
    }

    /*
        This method is used to save bitmap on sd card.
     */
    private String saveBitMapOnSdCard(Bitmap bitMap) {
        // JPEG quality out of 100; lower values give smaller files.
        final int IMAGE_QUALITY = 70;
        String absoluteImgPath = "";
        try {
            // The copy goes into the app's external cache under a millisecond timestamp name; an
            // existing file with that name is deleted before writing.
            File imageFile = new File(getActivity().getExternalCacheDir()
                    + File.separator + System.currentTimeMillis() +
                    getString(R.string.extension_jpg));

            if (imageFile.exists()) {
                imageFile.delete();
            }

            FileOutputStream out = new FileOutputStream(imageFile);
            try {
                bitMap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out);
                out.flush();
            } finally {
                // Closing in finally releases the file even if compress throws; the outer catch
                // prints the error and the method then returns "".
                out.close();
            }

            absoluteImgPath = imageFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return absoluteImgPath;
    }

    /**
     * Dialog to show option of capture Image and Choose Photo from
     * Gallery
     */
    private void showImagePickerDialog() {
        // The layout is set again on each opening, and the window is anchored at the bottom at
        // full width with height fitted to its content.
        imagePickerDialog.setContentView(R.layout.dialog_image_picker);
        WindowManager.LayoutParams wmlp = imagePickerDialog.getWindow()
                .getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        imagePickerDialog.getWindow().setAttributes(wmlp);
        imagePickerDialog.show();

        // The buttons are looked up after the dialog is shown, and their clicks go to this
        // fragment's onClick under the dialog_image_picker ids.
        btnSelectImageFromGallery = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_gallery);
        btnCaptureImage = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_camera);
        btnCancel = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_cancel);

        btnSelectImageFromGallery.setOnClickListener(this);
        btnCaptureImage.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

    }

    /**
     * Returns true only when every check passes; each failing check shows one alert and returns
     * false.
     */
    private boolean isCheckData() {
        // The checks run in a fixed order, and only the first failing one shows a dialog. The
        // order is: an empty manual quantity, then a manual quantity equal to zero, then no
        // calculation done yet, then a calculated value of zero or less, then the unit caps, and
        // last the required ticket image.
        boolean isValid = false;

        if (TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim())
                && llDefault.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_delivered_quantity));
        } else if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim())
                &&
                (Double.parseDouble(etDeliveredQuantity.getText().toString().trim())) == 0
                && llDefault.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
        } else if (calculated == null && llManual.getVisibility() == View.VISIBLE) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_calculate_delivered_quantity));
        } else if (calculated != null && llManual.getVisibility() == View.VISIBLE
                && calculated <= 0) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
        } else {
            // Caps apply by unit prefix, ignoring case: a unit such as "Bushels" starts with "bus"
            // and is compared with MAX_BUSHELS_ALLOWED, "Tons" with MAX_TON_ALLOWED, and any other
            // unit has no cap.
            if (llDefault.getVisibility() == View.VISIBLE && etDeliveredQuantity.getText().toString().trim().length() > 0) {
                if ((orderUnit.toLowerCase().startsWith("bus".toLowerCase())
                        && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) > Constants.MAX_BUSHELS_ALLOWED) ||
                        (orderUnit.toLowerCase().startsWith("ton".toLowerCase())
                                && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) > Constants.MAX_TON_ALLOWED)) {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
                    return isValid;
                }
            } else if (llManual.getVisibility() == View.VISIBLE && calculated > 0) {
                if ((orderUnit.toLowerCase().startsWith("bus".toLowerCase()) && calculated > Constants.MAX_BUSHELS_ALLOWED) ||
                        (orderUnit.toLowerCase().startsWith("ton".toLowerCase()) && calculated > Constants.MAX_TON_ALLOWED)) {
                    Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
                    return isValid;
                }
            }
            // A server URL in ticketImagePath also satisfies this check.
            if (isImageRequire.equalsIgnoreCase("1") && TextUtils.isEmpty(ticketImagePath)) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_ticket_image));
                return isValid;
            }
            isValid = true;
        }
        return isValid;
    }

    private void dismissDialog() {
        // Dismissing only a showing dialog lets every picker button call this unconditionally.
        if (imagePickerDialog != null && imagePickerDialog.isShowing()) {
            imagePickerDialog.dismiss();
        }
    }

    /**
     * Option to capture Image with the camera
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // getPostImageUri also stores the target path in path for the camera result. Any
            // failure is only printed, and the camera is then not started.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPostImageUri(true));
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, Constants.CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Uri getPostImageUri(boolean isReSaveFile) {
        // The camera target is a new timestamp-named JPEG in the external cache.
        File fPostImageUri = new File(getActivity().getExternalCacheDir() + File.separator
                + System.currentTimeMillis() + getString(R.string.extension_jpg));
        // Check for the freshness of the file.
        if (isReSaveFile && fPostImageUri.exists()) {
            fPostImageUri.delete();
            try {
                fPostImageUri.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The path is recorded before the camera starts, so onActivityResult can find the file.
        // It replaces the ticket only when the capture comes back, so a cancelled capture keeps
        // the earlier ticket.
        path = fPostImageUri.getAbsolutePath();
        return Uri.fromFile(fPostImageUri);
    }

    /**
     * Option to select image from Gallery
     */
    @SuppressLint("InlinedApi")
    public void openGallery() {
        // From KitKat the document picker with openable images is used; older versions pick from
        // the external image store. Both go through a chooser and return under Constants.GALLERY.
        final boolean isKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitkat) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // EXTRA_LOCAL_ONLY asks the picker for content already on the device.
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), Constants.GALLERY);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), Constants.GALLERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs only when arguments exist; without them the views have no listeners and
        // no data.
        View view = inflater.inflate(R.layout.fragment_delivered_loads, container, false);
        if (getArguments() != null) {
            isImageRequire = getArguments().getString("imageRequire");
            orderUnit = getArguments().getString("orderUnit");
            // Missing keys give null for the strings and 0 for the factor.
            comodityFactor = getArguments().getInt("comodityfactor");
            orderId = getArguments().getString("orderId");
            imageUrl = getArguments().getString("imageUrl");
            quatity = getArguments().getString("quantity");
            ticketNo = getArguments().getString("ticketNo");
            rejectReason = getArguments().getString("paymentReason");
            image = getArguments().getString("image");
            bindViews(view);
        }

        return view;
    }

    /**
     * Requests the sdCard permission; both branches request it through this fragment, so the answer
     * comes back to its onRequestPermissionsResult.
     */
    public void requestSdCardPermissions(int requestCode, boolean showRationale) {
        // Gallery and camera both need WRITE_EXTERNAL_STORAGE, and they differ only in the request
        // code passed through.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (showRationale) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                requestPermissions(new String[]{permission}, requestCode);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * @return true if sdCard permission is granted else false
     */
    public boolean checkSdCardPermissions() {
        // True only for PERMISSION_GRANTED; any other state sends the caller to
        // requestSdCardPermissions.
        int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Received permission result for sdCard permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results.
        if (grantResults.length == 0) {
            return;
        }
        // check to see if the SDCard permissions was granted.
        if (requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted. Now it's safe to open the gallery.
            openGallery();
        } else if (requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission was granted. Now it's safe to open the camera.
            openCamera();
        } else if (requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // A denial only explains the need for storage access and does not ask again; tapping
            // the picker button again re-requests it.
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        } else if (requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        }
    }

    private void openFullScreen(String path) {
        Intent intent = new Intent(getActivity(), FullImageActivity.class);
        intent.putExtra("image", path);
        startActivity(intent);
    }

    /**
     * Sends the model held in updateOrderDetailModel; it must be built before execute, which the
     * Save handler does.
     */
    private class AsyncUpdateOrderDetail extends AsyncTask<Void, Void, Void> {
        private WSEditOrderHistory wsUpdateOrderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is made on every run and shown only while the activity is not
            // finishing; setting the content view after show replaces the default progress layout.
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread and reads the model field that the Save click prepared.
            wsUpdateOrderDetail = new WSEditOrderHistory(getActivity());
            wsUpdateOrderDetail.executeService(updateOrderDetailModel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any result dialog is shown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!isCancelled()) {
                // Success shows the server message and then returns to the previous screen; a
                // failure with a logout or suspended code shows the logout dialog; another failure
                // shows the server message; any other status shows a generic error.
                if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                    displaySuccessDialog(getString(R.string.app_name), wsUpdateOrderDetail.getMessage());

                } else if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_FAIL) {
                    if (wsUpdateOrderDetail.getCode() == WSConstants.STATUS_LOGOUT
                            || wsUpdateOrderDetail.getCode() == WSConstants.STATUS_SUSPENDED) {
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
