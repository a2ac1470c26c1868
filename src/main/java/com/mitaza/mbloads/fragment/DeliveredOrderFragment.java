/*
 * Fragment screen that marks an order as delivered. The user supplies a ticket number, or a ticket
 * image when the order requires one, plus a delivered quantity that is either typed or computed as
 * (gross − tare) / commodity factor. Images come through a bottom picker dialog that opens the
 * gallery or camera, after the storage permission is granted. The results arrive in
 * onActivityResult, are decoded by the image loader and are saved again as JPEG copies in the
 * external cache. The shared fields imageType and path carry the target and the file across those
 * calls. Save validates the input, fills an UpdateOrderDetailModel and sends it through an
 * AsyncTask wrapping WSUpdateOrderDetail. On success it pops back to the target fragment and asks
 * it to refresh.
 */
package com.mitaza.mbloads.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.OrderDetailModel;
import com.mitaza.mbloads.model.UpdateOrderDetailModel;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.GetFilePath;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.mitaza.mbloads.webservices.WSConstants;
import com.mitaza.mbloads.webservices.WSUpdateOrderDetail;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * onClick first passes every click to BaseFragment. The views, the picker dialog and the request
 * model are created in bindViews, which onCreateView calls once the arguments are read.
 */
public class DeliveredOrderFragment extends BaseFragment {

    // ============================================================================================
    // region VARIABLES
    // ============================================================================================

    private OrderDetailModel orderDetailModel;
    /**
     * Request body created in bindViews with the status "Delivered" and the order id, and filled
     * by performDeliver just before sending. It stays null when the arguments carry no order
     * model, and checkValidation then returns false without any message.
     */
    private UpdateOrderDetailModel updateOrderDetailModel;

    // Loader
    private ProgressDialog progressDialog;

    // WS
    private AsyncUpdateOrderDetail asyncUpdateOrderDetail;

    // Pick Image bitmap
    private String pickupImagePath;
    /**
     * Ticket file path. After a gallery or camera pick it is first the source file, then the
     * re-saved cache copy once the loader finishes, or empty if that save failed. checkValidation
     * requires it to be non-empty when the order needs a ticket image.
     */
    private String ticketImagePath;
    /**
     * Time of the last accepted click on the elapsedRealtime clock. onClick drops any click closer
     * than Constants.MAX_CLICK_INTERVAL to it, and that also blocks a quick double tap on Save.
     */
    private long mLastClickTime = 0;

    // Dialog
    private Dialog imagePickerDialog;
    /**
     * The three picker buttons are looked up again each time showImagePickerDialog runs, because
     * the dialog's content view is set anew on each call.
     */
    private Button btnSelectImageFromGallery;
    private Button btnCaptureImage;
    private Button btnCancel;
    private LinearLayout llTicketView;
    private LinearLayout llPickupView;
    /**
     * Application object that supplies the shared image loader and its display options. It is
     * assigned in bindViews, before any image callback can need it.
     */
    private MbLoads mbLoads;
    /**
     * Row holding the computed quantity. It is shown only after Calculate has produced a value.
     */
    private LinearLayout llCalculatedValue;
    private RadioButton rbManualText;
    private RadioButton rbCalculatedText;

    // Image
    private int TICKET = 1;
    /**
     * Image targets. onClick sets imageType before the picker opens, so the later gallery, camera
     * or crop result knows which image it belongs to.
     */
    private int PICK_UP = 2;
    private int NONE = 3;
    /**
     * Starts at 0, which equals none of TICKET, PICK_UP or NONE, so a gallery or camera result
     * that arrives before either image button was pressed changes no image.
     */
    private int imageType = 0;
    private TextView tvQtylbl;

    /**
     * Order id read from the "orderId" argument and copied into the request model.
     */
    private String orderId;

    // Image
    private ImageButton ibPickUpImage;
    private ImageButton ibTicketImage;
    private ImageView ivPickUpImage;
    private ImageView ivTicketImage;
    private RadioGroup rgTab;
    private LinearLayout llManual;
    private LinearLayout llDefault;
    private EditText etDeliveredQuantity;
    private EditText etTarWeight;
    private EditText etGrossWeight;
    /**
     * Commodity factor read from the "comodityfactor" argument as text. performCalculatedDelivery
     * parses it as an int divisor and does nothing when it is null or empty.
     */
    private String comodityFactor;
    private Button btnSave;
    private EditText etTicketNo;
    private TextView tvCalculatedWeight;
    /**
     * Boxed so that null can mean Calculate has not run yet. checkValidation tells that case apart
     * from a result of zero or less.
     */
    private Double calculated;
    /**
     * Read in onCreateView before bindViews runs, because bindViews hides the message and
     * notification buttons when it is true.
     */
    private boolean isFromNotification;
    /**
     * Shared hand-off path: either the last file resolved from the gallery or the file prepared
     * for a camera capture. The CAMERA branch of onActivityResult and performCrop with NONE read
     * it back.
     */
    private String path;

    // endregion

    // ============================================================================================
    // region PRIVATE METHODS
    // ============================================================================================

    private void callAsyncUpdateOrderDetail() {
        // An AsyncTask can be executed only once. A PENDING task is started, and a missing or
        // FINISHED one is replaced by a new instance. A RUNNING one is left alone, so pressing
        // Save during an upload does nothing.
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.PENDING) {
            asyncUpdateOrderDetail.execute();
        } else if (asyncUpdateOrderDetail == null || asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            asyncUpdateOrderDetail = new AsyncUpdateOrderDetail();
            asyncUpdateOrderDetail.execute();
        }
    }

    /**
     * Checks run in a fixed order: ticket image or ticket number, then the quantity of the visible
     * panel, then the upper limit for the unit. The first failure shows its dialog and returns
     * false. The method returns true only after every check passes.
     */
    private boolean checkValidation() {

        boolean isValid = false;

        if (updateOrderDetailModel != null && orderDetailModel != null) {

            if (orderDetailModel.isTicketImageRequired() && TextUtils.isEmpty(ticketImagePath)) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_ticket_image));
                return isValid;
            }
            // A typed ticket number is required only when the order does not require a ticket
            // image, so the two checks never both apply.
            if (!orderDetailModel.isTicketImageRequired() && TextUtils.isEmpty(etTicketNo.getText().toString().trim())) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_ticket_number));
                return isValid;
            }

            // The visible panel decides which quantity is checked. In the default panel the typed
            // value must be present and non-zero. In the calculated panel Calculate must have
            // produced a value above zero.
            if (TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim()) && llDefault.getVisibility() == View.VISIBLE) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_delivered_quantity));
            } else if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim()) && Double.parseDouble(etDeliveredQuantity.getText().toString().trim()) == 0 && llDefault.getVisibility() == View.VISIBLE) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
            } else if (calculated == null && llManual.getVisibility() == View.VISIBLE) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_calculate_delivered_quantity));
            } else if (calculated != null && llManual.getVisibility() == View.VISIBLE && calculated <= 0) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_enter_minimum_delivered_quantity));
            } else {

                // The unit text is matched by prefix, ignoring case. A unit such as "Bushels" is
                // compared with MAX_BUSHELS_ALLOWED and one such as "Tons" with MAX_TON_ALLOWED.
                // Any other unit has no upper limit here.
                if(llDefault.getVisibility() == View.VISIBLE && etDeliveredQuantity.getText().toString().trim().length()>0){
                    if((orderDetailModel.getUnit().toLowerCase().startsWith("bus".toLowerCase())
                            && Double.parseDouble(etDeliveredQuantity.getText().toString().trim())>Constants.MAX_BUSHELS_ALLOWED)
                            || (orderDetailModel.getUnit().toLowerCase().startsWith("ton".toLowerCase())
                            && Double.parseDouble(etDeliveredQuantity.getText().toString().trim())>Constants.MAX_TON_ALLOWED))
                    {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
                        return isValid;
                    }
                }
                else if(llManual.getVisibility() == View.VISIBLE && calculated>0){
                    if((orderDetailModel.getUnit().toLowerCase().startsWith("bus".toLowerCase())
                            && calculated>Constants.MAX_BUSHELS_ALLOWED)
                            || (orderDetailModel.getUnit().toLowerCase().startsWith("ton".toLowerCase())
                            && calculated>Constants.MAX_TON_ALLOWED))
                    {
                        Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_incorrect_load_quantity));
                        return isValid;
                    }
                }

                // Reached only when no branch above showed a dialog.
                isValid=true;

            }
        }

        return isValid;
    }

    /**
     * Guards against dismissing a dialog that was never shown or is already closed.
     */
    private void dismissDialog() {
        if (imagePickerDialog != null && imagePickerDialog.isShowing()) {
            imagePickerDialog.dismiss();
        }
    }

    /**
     * Loads the file through the image loader asynchronously. On completion the decoded bitmap is
     * written to a new cache JPEG, and pickupImagePath is switched to that copy. If the load fails
     * or is cancelled, pickupImagePath keeps the source path set by onActivityResult.
     */
    private void displayPickupImage(String path) {

        mbLoads.getImageLoader().loadImage("file:///" + path, mbLoads.getImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                pickupImagePath = saveBitMapOnSdCard(bitmap);
                ivPickUpImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only exit. OK pops this fragment and calls the
     * target fragment's onActivityResult with REQUEST_CODE_REFRESH_OR_BACK and RESULT_OK, so the
     * fragment that opened this screen must have set itself as target.
     */
    private void displaySuccessDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getFragmentManager().popBackStack();
                getTargetFragment().onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK, Activity.RESULT_OK, null);
            }
        });
        // Showing a dialog on a finishing activity would fail, so the dialog is skipped in that
        // case.
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Same flow as displayPickupImage, for the ticket. On success ticketImagePath becomes the
     * re-saved cache copy, and that copy is what performDeliver uploads.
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
                ticketImagePath = saveBitMapOnSdCard(bitmap);
                ivTicketImage.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    /**
     * Builds the intent for the CropImage activity: "image-path" is the source file and
     * "save-image-path" is where the crop is written. The CROP branch of onActivityResult reads
     * these same two keys back from the result intent.
     */
    private Intent generateCropIntent(String uri, String destinationUri) {

        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", uri);
        intent.putExtra("save-image-path", destinationUri);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 5); // 5 : 3 aspect ratio
        intent.putExtra("aspectY", 3);
        return intent;
    }

    /**
     * Names the file after the current millisecond time plus the jpg extension string, inside the
     * app's external cache. For a capture, an existing file of that name is deleted and recreated
     * empty so the camera writes into a fresh file.
     */
    private Uri getPostImageUri(boolean capture) {

        File f = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
        if (capture && f.exists()) {
            f.delete();
            try {
                f.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // The path is recorded before the camera runs, because the camera result (request 102)
        // carries no path. That branch hands it to the field that matches imageType, so a
        // cancelled capture leaves the earlier image in place.
        path = f.getAbsolutePath();

        return Uri.fromFile(f);
    }

    /**
     * Passing EXTRA_OUTPUT makes the camera app write the full image into the prepared cache file.
     * The result comes back under Constants.CAMERA, and that branch reads the file from path.
     */
    private void openCamera() {

        // Start capture activity
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Camera errors are only logged. The path prepared for the capture is then left in
            // path, and the current image stays.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getPostImageUri(true));
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, Constants.CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires gross and then tare weight, stopping at the first blank one with a dialog. When the
     * factor is missing or empty, neither calculated nor the display changes.
     */
    private void performCalculatedDelivery() {

        if (TextUtils.isEmpty(etGrossWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.gross_weight_blank_msg));

        } else if (TextUtils.isEmpty(etTarWeight.getText().toString().trim())) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.tare_weight_blank_msg));

        } else {

            if (comodityFactor != null && !comodityFactor.equalsIgnoreCase("")) {
                String strGross = etGrossWeight.getText().toString().trim();
                String strTare = etTarWeight.getText().toString().trim();

                // Double subtraction divided by an int gives a double result. For example, gross
                // 50000, tare 20000 and factor 60 give 30000 / 60 = 500.0.
                calculated = (Double.parseDouble(strGross) - Double.parseDouble(strTare)) / Integer.parseInt(comodityFactor);

                // Only the display is rounded. For example 1000 / 3 shows as "333.33 Tons", but
                // calculated keeps 333.3333333333333, and performDeliver sends that full value
                // through String.valueOf.
                tvCalculatedWeight.setText(String.format("%.2f", calculated) + " " + orderDetailModel.getUnit());
                llCalculatedValue.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Opens the crop screen for the image chosen by type, with a result under Constants.CROP. If
     * no activity can handle the intent, the toast is shown instead of a crash.
     */
    private void performCrop(int type) {
        // Start crop activity
        try {

            if (type == TICKET) {
                // The cropped output goes to a new time-named file in the external cache. The
                // source depends on the type: the ticket path, the pickup path, or the last
                // picked or captured path for NONE.
                Intent intent = generateCropIntent(ticketImagePath, getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
                startActivityForResult(intent, Constants.CROP);
            } else if (type == PICK_UP) {
                Intent intent = generateCropIntent(pickupImagePath, getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
                startActivityForResult(intent, Constants.CROP);
            }else if(type == NONE){
                Intent intent = generateCropIntent(path, getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
                startActivityForResult(intent, Constants.CROP);
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), getString(R.string.alert_for_image_cropping), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After validation passes, copies the form into the request model and starts the upload.
     * Images are attached only when the order flags say they are required. The model is updated
     * before the network check, so an offline attempt leaves values that the next Save overwrites.
     */
    private void performDeliver() {

        if (checkValidation()) {

            updateOrderDetailModel.setTicketNo(etTicketNo.getText().toString().trim());

            if (orderDetailModel.isTicketImageRequired() && !TextUtils.isEmpty(ticketImagePath)) {
                updateOrderDetailModel.setTicketImage(ticketImagePath);
            }

            if (!TextUtils.isEmpty(etTicketNo.getText().toString().trim())) {
                updateOrderDetailModel.setTicketNo(etTicketNo.getText().toString().trim());
            }

            if (orderDetailModel.isPickUpImageRequired() && !TextUtils.isEmpty(pickupImagePath)) {
                updateOrderDetailModel.setPickupImage(pickupImagePath);
            }

            // Only the visible panel supplies the quantity. A value typed or calculated in the
            // hidden panel is ignored.
            if(llDefault.getVisibility() == View.VISIBLE){
                if (!TextUtils.isEmpty(etDeliveredQuantity.getText().toString().trim())) {
                    updateOrderDetailModel.setDeliveredQuantity(etDeliveredQuantity.getText().toString().trim());
                }

            }
            else{
                if(calculated!=null){
                    updateOrderDetailModel.setDeliveredQuantity(String.valueOf(calculated));
                }

            }

            // Without a connection no task is started, and only the no-internet dialog appears.
            if (Utils.isNetworkAvailable(getActivity())) {
                callAsyncUpdateOrderDetail();
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
            }

        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 70 into a new time-named file in the external cache.
     * Returns its absolute path, or an empty string if anything throws. The stream is closed in
     * the finally block even when compress or flush fails.
     */
    private String saveBitMapOnSdCard(Bitmap bitmap) {

        String strSavedImagePath = "";

        try {
            File f = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));

            // Clears any file of the same name so the stream writes into an empty file.
            if (f.exists()) {
                f.delete();
            }

            FileOutputStream out = new FileOutputStream(f);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
            } finally {
                out.close();
            }

            strSavedImagePath = f.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strSavedImagePath;
    }

    /**
     * Places the dialog at the bottom of the screen, full width and as tall as its content. Its
     * three buttons report to this fragment's onClick, where each of them dismisses the dialog
     * first.
     */
    private void showImagePickerDialog() {

        imagePickerDialog.setContentView(R.layout.dialog_image_picker);

        WindowManager.LayoutParams layoutParams = imagePickerDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        imagePickerDialog.getWindow().setAttributes(layoutParams);
        imagePickerDialog.show();

        btnSelectImageFromGallery = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_gallery);
        btnCaptureImage = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_camera);
        btnCancel = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_cancel);

        btnSelectImageFromGallery.setOnClickListener(this);
        btnCaptureImage.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    // endregion

    // ============================================================================================
    // region METHODS FROM SUPERCLASS
    // ============================================================================================

    @Override
    protected void bindViews(View view) {

        // Runs from onCreateView after isFromNotification is read. It finds the views, sets up the
        // action bar and badges, reads the order arguments to build the request model and the unit
        // labels, and attaches the listener that switches quantity panels.
        tvQtylbl = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_calculatedlbl);
        llCalculatedValue = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_calculated);

        rgTab = (RadioGroup) view.findViewById(R.id.fragment_delivered_loads_rg_tabs);
        llManual = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_delivered_qty_manual);
        llDefault = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_delivered_qty);

        LinearLayout llTabs = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_tabs);

        llTabs.setVisibility(View.VISIBLE);

        // Action bar -
        ImageButton ibBack, ibNotification, ibMessage;
        TextView tvTitle;

        ibBack = (ImageButton) view.findViewById(R.id.actionbar_with_back_ib_back);
        ibNotification = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ibMessage = (ImageButton) view.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvBadgeMessage = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
        TextView tvBadgeNotification = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();

        // A stored count of "0" hides the badge. Any other value is shown as the badge text.
        if(preference.getNotificationCount().equalsIgnoreCase("0")){
            tvBadgeNotification.setVisibility(View.GONE);
        }
        else{
            tvBadgeNotification.setVisibility(View.VISIBLE);
            tvBadgeNotification.setText(""+preference.getNotificationCount());
        }

        Button btnCalculate = (Button) view.findViewById(R.id.fragment_delivered_loads_btn_calculate);
        setBadgeViews(tvBadgeMessage, tvBadgeNotification);
        tvTitle = (TextView) view.findViewById(R.id.actionbar_with_toggle_tv_title);

        rbManualText = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_default);
        rbCalculatedText = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_calculated);

        tvTitle.setText(R.string.delivered_order);

        // When the screen was opened from a notification, the message and notification shortcuts
        // are hidden and get no listener.
        if (!isFromNotification) {
            ibMessage.setOnClickListener(this);
            ibNotification.setOnClickListener(this);
        } else {
            ibMessage.setVisibility(View.INVISIBLE);
            ibNotification.setVisibility(View.INVISIBLE);
        }

        ibBack.setOnClickListener(this);

        // Delivered Quantity tab

        etGrossWeight = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_gross_weight);
        etTarWeight = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_tare_weight);
        tvCalculatedWeight = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_calculated_value);

        etTicketNo = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_ticket_no);
        etDeliveredQuantity = (EditText) view.findViewById(R.id.fragment_delivered_loads_et_quantity);

        // Image -

        ibPickUpImage = (ImageButton) view.findViewById(R.id.fragment_delivered_loads_ib_capture_pickup_image);
        ibTicketImage = (ImageButton) view.findViewById(R.id.fragment_delivered_loads_ib_capture_ticket_no);

        ivPickUpImage = (ImageView) view.findViewById(R.id.fragment_delivered_loads_iv_pickup_image);
        ivTicketImage = (ImageView) view.findViewById(R.id.fragment_delivered_loads_iv_ticket_no);

        llPickupView = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_pickup_view);
        llTicketView = (LinearLayout) view.findViewById(R.id.fragment_delivered_loads_ll_ticket_view);

        // Pickup view is disabled
        llPickupView.setVisibility(View.GONE);

        btnSave = (Button) view.findViewById(R.id.fragment_delivered_loads_btn_save);

        ibPickUpImage.setOnClickListener(this);
        ibTicketImage.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCalculate.setOnClickListener(this);

        mbLoads = (MbLoads) getActivity().getApplicationContext();

        // The picker dialog is created once here without a title bar. showImagePickerDialog sets
        // its content each time it is opened.
        imagePickerDialog = new Dialog(getActivity(), R.style.picture_dialog_style);

        imagePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Expects "comodityfactor", "orderDetailModel" and "orderId". Without an order model, the
        // request model, the unit labels and the ticket row visibility are all left unset.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            comodityFactor = bundle.getString("comodityfactor");
            orderDetailModel = bundle.getParcelable("orderDetailModel");
            orderId = bundle.getString("orderId");

            if (orderDetailModel != null) {
                updateOrderDetailModel = new UpdateOrderDetailModel();
                updateOrderDetailModel.setOrderStatus("Delivered");
                updateOrderDetailModel.setOrderId(orderId);


                TextView tvQty = (TextView) view.findViewById(R.id.fragment_delivered_loads_tv_quantity);
                // Each label uses a format string with the order's unit inserted, for example a
                // delivered-quantity label that ends in the unit name.
                tvQty.setText(getString(R.string.delivered_quantity, orderDetailModel.getUnit()));
                tvCalculatedWeight.setText(getString(R.string.delivered_quantity, orderDetailModel.getUnit()));
                RadioButton rbDeliver = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_default);

                rbDeliver.setText(getString(R.string.enter_manual_delivered_quantity, orderDetailModel.getUnit()));
                RadioButton rbCalculate = (RadioButton) view.findViewById(R.id.fragment_delivered_loads_calculated);
                rbCalculate.setText(getString(R.string.calculate_delivered_quantity, orderDetailModel.getUnit()));

                tvQtylbl.setText(getString(R.string.delivered_quantity, orderDetailModel.getUnit()));

                // Ticket image
                if (orderDetailModel.isTicketImageRequired()) {
                    llTicketView.setVisibility(View.VISIBLE);
                } else {
                    llTicketView.setVisibility(View.GONE);
                }
            }
        }

        // Switching tabs shows one quantity panel and hides the other. The visible panel decides
        // both what checkValidation checks and which value performDeliver sends.
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.fragment_delivered_loads_default) {
                    llDefault.setVisibility(View.VISIBLE);
                    llManual.setVisibility(View.GONE);
                } else if (id == R.id.fragment_delivered_loads_calculated) {
                    llDefault.setVisibility(View.GONE);
                    llManual.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is already granted. The gallery and camera buttons
     * check it before opening their activities.
     */
    public boolean checkSdCardPermissions() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled gallery, camera or crop screen changes no
     * image. The request code selects the branch, and imageType selects the image that is updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == Constants.GALLERY) {
                Uri uri = data.getData();

                // GetFilePath turns the returned content URI into a file path. When it returns
                // null, nothing is updated.
                path = GetFilePath.getPath(getActivity(), uri);
                if (path != null) {
                    if (imageType == TICKET) {
                        ticketImagePath = path;
                        displayTicketImage(ticketImagePath);
                    } else if (imageType == PICK_UP) {
                        pickupImagePath = path;
                        displayPickupImage(pickupImagePath);
                    }
                }

            } else if (requestCode == Constants.CAMERA) {

                // The camera returns no path in its result, so the file prepared by
                // getPostImageUri in path is used.
                try {
                    if (imageType == TICKET && !TextUtils.isEmpty(path)) {
                        ticketImagePath = path;
                        displayTicketImage(ticketImagePath);
                    } else if (imageType == PICK_UP && !TextUtils.isEmpty(path)) {
                        pickupImagePath = path;
                        displayPickupImage(pickupImagePath);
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

                else if (imageType == PICK_UP) {
                    pickupImagePath = data.getStringExtra("save-image-path");
                    if (TextUtils.isEmpty(pickupImagePath)) {
                        pickupImagePath = data.getStringExtra("image-path");
                    }

                    mbLoads.getImageLoader().displayImage("file:///" + pickupImagePath, ivPickUpImage, mbLoads.getImageOptions());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // A click that comes sooner than MAX_CLICK_INTERVAL after the last accepted one is dropped
        // before any case runs, although BaseFragment has already seen it.
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

            case R.id.fragment_delivered_loads_ib_capture_ticket_no:
                // imageType is set before the picker opens, so the gallery or camera result that
                // follows updates the ticket image.
                imageType = TICKET;

                showImagePickerDialog();
                break;

            case R.id.fragment_delivered_loads_ib_capture_pickup_image:
                imageType = PICK_UP;
                showImagePickerDialog();
                break;
            case R.id.dialog_image_picker_gallery:
                dismissDialog();
                // When permission is missing, the request carries GALLERY_PERMISSION, and
                // onRequestPermissionsResult opens the gallery once it is granted.
                if (checkSdCardPermissions()) {
                    openGallery();
                } else {
                    // Permission not available
                    requestSdCardPermissions(Constants.GALLERY_PERMISSION, false);
                }
                break;

            case R.id.dialog_image_picker_camera:
                dismissDialog();
                if (checkSdCardPermissions()) {
                    openCamera();
                } else {
                    // The camera path works the same way with CAMERA_PERMISSION, so a grant leads
                    // straight to openCamera.
                    requestSdCardPermissions(Constants.CAMERA_PERMISSION, false);
                }
                break;
            case R.id.dialog_image_picker_cancel:
                dismissDialog();
                break;
            case R.id.fragment_delivered_loads_btn_save:
                performDeliver();
                break;
            case R.id.fragment_delivered_loads_btn_calculate:
                performCalculatedDelivery();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_delivered_loads, container, false);

        if (getArguments() != null) {
            // Read before bindViews, which decides from it whether the action bar shortcuts are
            // shown.
            isFromNotification = getArguments().getBoolean("isFromNotification", false);
        }

        bindViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result dialog is
        // raised for a view that is gone.
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.RUNNING) {
            asyncUpdateOrderDetail.cancel(true);
        }

        // The loader dialog is dismissed here because, once the task is cancelled, handleResult
        // will not run to close it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }

        // Only one permission is requested, so only the first result is checked. A grant resumes
        // the action the user picked, and a denial shows the storage message.
        if (requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else if (requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if(requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        } else if(requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        }
    }

    public void openGallery() {
        // From KitKat on, ACTION_OPEN_DOCUMENT is used for openable local images. Older versions
        // pick from the external MediaStore images. Both go through a chooser and report back
        // under Constants.GALLERY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            getContentIntent.setType("image/*");
            getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(getContentIntent, "Select Picture"), Constants.GALLERY);

        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), Constants.GALLERY);
        }
    }

    /**
     * Every branch requests WRITE_EXTERNAL_STORAGE through this fragment with the given id, so the
     * answer returns to this fragment's onRequestPermissionsResult under that same id, whichever
     * activity holds it. Below API 23 the permission is granted at install and this is not reached.
     */
    public void requestSdCardPermissions(int permissionReqId, boolean shouldProvideRationale) {
        // Each combination of the flag and the rationale check leads to the same request, and no
        // rationale dialog is shown.
        if (shouldProvideRationale) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionReqId);

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionReqId);
            }

        } else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionReqId);

        } else {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionReqId);
        }
    }

    // endregion

    // ============================================================================================
    // region INNER CLASSES
    // ============================================================================================

    private class AsyncUpdateOrderDetail extends AsyncTask<Void, Void, Void> {

        // ========================================================================================
        // region VARIABLES
        // ========================================================================================

        private WSUpdateOrderDetail wsUpdateOrderDetail;

        // endregion

        // ========================================================================================
        // region PRIVATE METHODS
        // ========================================================================================

        protected Void doUpdateInBackground(Void... voids) {
            // Created and run on the background thread. handleResult later reads the status, code
            // and message from this same object on the main thread.
            wsUpdateOrderDetail = new WSUpdateOrderDetail(getActivity());
            wsUpdateOrderDetail.executeService(updateOrderDetailModel);
            return null;
        }

        /**
         * Closes the loader, then reports the outcome unless the task was cancelled. Success shows
         * the success dialog with the server message. A failure with a logout or suspended code
         * shows the logout dialog, any other failure shows the server message, and any other
         * status shows a generic error.
         */
        protected void handleResult(Void dummy) {

            // This method stands in for onPostExecute, so it calls the superclass version itself.
            super.onPostExecute(dummy);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!isCancelled()) {

                if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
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

        // endregion

        // ========================================================================================
        // region METHODS FROM SUPERCLASS
        // ========================================================================================

        @Override
        protected Void doInBackground(Void... params) {
            // Delegates to doUpdateInBackground, which sends the request model filled by
            // performDeliver.
            return doUpdateInBackground(params);
        }

        @Override
        protected void onPostExecute(Void dummy) {
            // Runs on the main thread, so handleResult can touch views and show dialogs.
            handleResult(dummy);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // Created on the main thread before the background work starts. It is not cancellable,
            // so it stays until handleResult or onDestroyView dismisses it. The custom layout is
            // set after show().
            progressDialog = new ProgressDialog(getActivity());
            if (!getActivity().isFinishing()) {
                progressDialog.show();
                progressDialog.setCancelable(false);
                progressDialog.setContentView(R.layout.progress_indicator);
            }
        }

        // endregion
    }

    // endregion

}
