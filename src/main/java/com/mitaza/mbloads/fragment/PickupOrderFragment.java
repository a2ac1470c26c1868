/*
 * Shows a pickup form for one order, lets the user attach a pickup photo from the gallery or the
 * camera, and sends an update that marks the order as picked up. The fragment arguments supply the
 * order model and id, from which an update model with a fixed "Pick up" status is built. Picking
 * an image runs through a permission check, the picker dialog, a gallery or camera intent and
 * onActivityResult, which records the file path and hands it to displayPickupImage. That method
 * re-saves the decoded image as a cache JPEG and replaces the path with the copy. Save validates
 * that path, attaches it to the update model and runs AsyncUpdateOrderDetail, whose result decides
 * which dialog is shown.
 */
package com.mitaza.mbloads.fragment;

import android.Manifest;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PickupOrderFragment extends BaseFragment {

    /**
     * Application object, set in bindViews; displayPickupImage relies on it for the image loader
     * and its options, so bindViews must run before any image is loaded.
     */
    private MbLoads mbLoads;
    private View rootView;
    private LinearLayout llTicketView;
    private LinearLayout llTicketNo;
    private LinearLayout llDeliveredQty;
    private LinearLayout llQunatity;
    private ImageButton ibPickUpImage;
    private ImageView ivPickUpImage;
    private ProgressDialog progressDialog;
    private Button btnSave;
    /**
     * Created only when the arguments carry an orderDetailModel; it stays null otherwise, and
     * checkValidation then blocks every save.
     */
    private UpdateOrderDetailModel updateOrderDetailModel;
    private OrderDetailModel orderDetailModel;
    private String orderId;
    /**
     * Path of the image to upload. It is first the picked or captured file, then the re-saved copy
     * once loading completes, or an empty string if that save failed.
     */
    private String pickupImagePath;

    /**
     * Kept so callAsyncUpdateOrderDetail can tell whether an upload is already running, and so
     * onDestroyView can cancel it.
     */
    private AsyncUpdateOrderDetail asyncUpdateOrderDetail;

    private Dialog imagePickerDialog;
    private Button btnSelectImageFromGallery, btnCaptureImage, btnCancel;
    /**
     * Target file of a camera capture, recorded before the camera starts; a gallery result also
     * writes its resolved path here.
     */
    private String path;
    private boolean isFromNotification;

    /**
     * Time of the last accepted click on the elapsedRealtime clock, used by onClick to drop rapid
     * repeats.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The delivered-loads layout is reused here; bindViews hides the sections that do not
        // apply to a pickup.
        rootView = inflater.inflate(R.layout.fragment_delivered_loads, container, false);

        if (getArguments() != null) {
            // Read before bindViews runs, because bindViews uses it to decide whether the message
            // and notification buttons stay active.
            isFromNotification = getArguments().getBoolean("isFromNotification", false);

            Bundle bundle = getArguments();
            orderDetailModel = bundle.getParcelable("orderDetailModel");
            orderId = bundle.getString("orderId");

            if (orderDetailModel != null) {
                updateOrderDetailModel = new UpdateOrderDetailModel();
                updateOrderDetailModel.setOrderStatus("Pick up");
                updateOrderDetailModel.setOrderId(orderId);
            }
        }

        bindViews(rootView);

        return rootView;
    }

    @Override
    protected void bindViews(View rootView) {

        // Hides the quantity tabs of the shared layout; the ticket and delivered-quantity rows are
        // hidden further down for the same reason.
        llQunatity = (LinearLayout) rootView.findViewById(R.id.fragment_delivered_loads_ll_tabs);
        llQunatity.setVisibility(View.GONE);

        ImageButton ibBack = (ImageButton) rootView.findViewById(R.id.actionbar_with_back_ib_back);
        ImageButton ibNotification = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_notification);
        ImageButton ibMessage = (ImageButton) rootView.findViewById(R.id.actionbar_with_toggle_ib_message);
        TextView tvNotificationCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_notification_count);

        // set title
        TextView tvTitle = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_title);
        tvTitle.setText(R.string.pickup_order);

        // set badge count
        Preference preference = ((MbLoads) getActivity().getApplicationContext()).getPreference();
        // The count is compared as a string, so only the exact text "0" hides the badge.
        if (preference.getNotificationCount().equalsIgnoreCase("0")) {
            tvNotificationCount.setVisibility(View.GONE);
        } else {
            tvNotificationCount.setVisibility(View.VISIBLE);
            tvNotificationCount.setText(preference.getNotificationCount() + "");
        }

        // When opened from a notification, the message and notification buttons are made invisible
        // and never get listeners.
        if (!isFromNotification) {
            ibMessage.setOnClickListener(this);
            ibNotification.setOnClickListener(this);
            TextView tvMessageNotifyCount = (TextView) rootView.findViewById(R.id.actionbar_with_toggle_tv_message_notify);
            setBadgeViews(tvMessageNotifyCount, tvNotificationCount);
        } else {
            ibMessage.setVisibility(View.INVISIBLE);
            ibNotification.setVisibility(View.INVISIBLE);
        }
        ibBack.setOnClickListener(this);

        llTicketView = (LinearLayout) rootView.findViewById(R.id.fragment_delivered_loads_ll_ticket_view);
        llTicketNo = (LinearLayout) rootView.findViewById(R.id.fragment_delivered_loads_ll_ticket_no);
        llDeliveredQty = (LinearLayout) rootView.findViewById(R.id.fragment_delivered_loads_ll_delivered_qty);

        llTicketView.setVisibility(View.GONE);
        llTicketNo.setVisibility(View.GONE);
        llDeliveredQty.setVisibility(View.GONE);

        ibPickUpImage = (ImageButton) rootView.findViewById(R.id.fragment_delivered_loads_ib_capture_pickup_image);
        ivPickUpImage = (ImageView) rootView.findViewById(R.id.fragment_delivered_loads_iv_pickup_image);
        btnSave = (Button) rootView.findViewById(R.id.fragment_delivered_loads_btn_save);

        ibPickUpImage.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // get application context
        mbLoads = (MbLoads) getActivity().getApplicationContext();

        // set dialog for image picker
        imagePickerDialog = new Dialog(getActivity(), R.style.picture_dialog_style);
        imagePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // hiding the title of the dialog

    }

    @Override
    public void onClick(View v) {
        // The base handler runs before the repeat check, so its clicks are never throttled by this
        // fragment.
        super.onClick(v);

        // ignore clicks that come within a second of the last one
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constants.MAX_CLICK_INTERVAL) {
            return;
        }
        // A rejected click does not update this time, so the window is measured from the last
        // accepted click.
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.fragment_delivered_loads_ib_capture_pickup_image:
                // Without storage permission, the request is made with the gallery code. Once
                // granted, onRequestPermissionsResult opens the gallery directly and the picker
                // dialog is skipped.
                if (checkSdCardPermissions()) {
                    showImageSelectOption();
                } else {
                    requestSdCardPermissions(Constants.GALLERY_PERMISSION, false);
                }
                break;
            // No permission check here, because the dialog that holds this button is only shown
            // after the check above has passed.
            case R.id.dialog_image_picker_gallery:
                openImageGallery();
                break;

            case R.id.dialog_image_picker_camera:
                if (checkSdCardPermissions()) {
                    openCamera();
                } else {
                    requestSdCardPermissions(Constants.CAMERA_PERMISSION, false);
                }
                break;

            case R.id.dialog_image_picker_cancel:
                dismissDialog();
                break;

            case R.id.fragment_delivered_loads_btn_save:
                performPickup();
                break;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) means onPostExecute will not run, so no result dialog is attempted after
        // the view is gone.
        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.RUNNING) {
            asyncUpdateOrderDetail.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Closes the picker dialog so it does not outlive the fragment's view.
        dismissDialog();
    }

    /**
     * Builds a file URI by prefixing the absolute path and loads it asynchronously. The failed and
     * cancelled callbacks do nothing, so in those cases pickupImagePath keeps the original picked
     * path and the preview is unchanged.
     */
    private void displayPickupImage(String uri) {

        // Load image, decode it to Bitmap and return Bitmap to callback
        mbLoads.getImageLoader().loadImage("file:///" + uri, mbLoads.getImageOptions(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The decoded bitmap is written to a new cache JPEG, and that copy becomes the
                // path sent to the server. If writing fails, the path becomes empty and validation
                // asks for an image again.
                pickupImagePath = saveBitMapOnSdCard(loadedImage);
                ivPickUpImage.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 70 into the app's external cache directory, naming
     * the file after the current time in milliseconds. Returns the absolute path, or an empty
     * string if any step throws; the stream is closed in the finally block even when compression
     * fails.
     */
    private String saveBitMapOnSdCard(Bitmap bmp) {
        String bitmapPath = "";
        try {
            // file location & naming
            File file = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
            // Clears any file already using this timestamp name before writing.
            if (file.exists())
                file.delete();

            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
            } finally {
                out.close();
            }
            bitmapPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapPath;
    }

    /**
     * The content view is set again on every call, so the buttons are looked up fresh each time.
     * The window is pinned to the bottom at full width, and all three buttons report to this
     * fragment's onClick, which routes them by id.
     */
    private void showImageSelectOption() {
        imagePickerDialog.setContentView(R.layout.dialog_image_picker);
        WindowManager.LayoutParams layoutParams = imagePickerDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        imagePickerDialog.getWindow().setAttributes(layoutParams);
        imagePickerDialog.show();
        btnSelectImageFromGallery = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_gallery);
        btnCaptureImage = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_camera);
        btnCancel = (Button) imagePickerDialog.findViewById(R.id.dialog_image_picker_cancel);

        btnSelectImageFromGallery.setOnClickListener(this);
        btnCaptureImage.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

    }

    private Uri getPostImageUri(boolean clean) {
        File imageFile = new File(getActivity().getExternalCacheDir() + File.separator + System.currentTimeMillis() + getString(R.string.extension_jpg));
        if (clean) {
            if (imageFile.exists()) {
                imageFile.delete();
                try {
                    imageFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This path is recorded before the camera runs. It becomes the pickup image only when the
        // capture comes back, so a cancelled capture keeps the earlier image.
        path = imageFile.getAbsolutePath();
        return Uri.fromFile(imageFile);
    }

    /**
     * Closes the picker first. EXTRA_OUTPUT asks the camera to write the photo into the file from
     * getPostImageUri, which is why onActivityResult reads the stored path instead of the returned
     * intent. Any exception from starting the camera is only printed.
     */
    private void openCamera() {
        // remove the pop up dialog
        dismissDialog();

        // Open camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri imageUri = getPostImageUri(true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, Constants.CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openImageGallery() {
        // remove the pop up dialog
        dismissDialog();

        // Open gallery
        Intent intent;
        // From KitKat onward, the document picker is used, limited to openable images; older
        // versions pick from the media store's external images. Both are wrapped in a chooser
        // under the GALLERY request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), Constants.GALLERY);
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), Constants.GALLERY);
        }
    }

    private void dismissDialog() {
        if (imagePickerDialog != null && imagePickerDialog.isShowing()) {
            imagePickerDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than OK are ignored, so a cancelled pick or capture keeps the previous
        // image.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.GALLERY) {
                // For the gallery, the returned content Uri is resolved to a file path. If it
                // cannot be resolved to a path (null), the choice is dropped.
                Uri uri = data.getData();
                path = GetFilePath.getPath(getActivity(), uri);
                if (path != null) {
                    pickupImagePath = path;
                    displayPickupImage(pickupImagePath);
                }
            } else if (requestCode == Constants.CAMERA) {
                // The camera result relies on the path recorded by getPostImageUri when the
                // capture started.
                pickupImagePath = path;
                displayPickupImage(pickupImagePath);
            }
        }
    }

    /**
     * Shows a blocking progress dialog on the UI thread, calls the order-update service in the
     * background, then reads the service object's status, code and message back on the UI thread
     * to pick a dialog.
     */
    private class AsyncUpdateOrderDetail extends AsyncTask<Void, Void, Void> {

        private WSUpdateOrderDetail wsUpdateOrderDetail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the fragment's field so onDestroyView can dismiss it. It is shown only
            // while the activity is not finishing, and its content view is replaced after show.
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
            // The outcome is not returned; onPostExecute reads it from wsUpdateOrderDetail.
            wsUpdateOrderDetail.executeService(updateOrderDetailModel);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Success shows the success dialog. A failure with the logout or suspended code shows
            // the logout dialog, and any other failure shows the server's message. Any other
            // status shows a generic error.
            if (!isCancelled()) {
                if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_SUCCESS) {
                    displaySuccessDialog(getString(R.string.app_name), wsUpdateOrderDetail.getMessage());
                } else if (wsUpdateOrderDetail.getStatus() == WSConstants.STATUS_FAIL) {
                    // codes 101 and 102 require the user to log out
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

    /**
     * The dialog cannot be cancelled, so the user must press OK. That pops this fragment and
     * reports RESULT_OK with REQUEST_CODE_REFRESH_OR_BACK to the target fragment, so the caller
     * must have set a target fragment.
     */
    private void displaySuccessDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog = builder.create();

        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.setMessage(msg);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getFragmentManager().popBackStack();
                getTargetFragment().onActivityResult(Constants.REQUEST_CODE_REFRESH_OR_BACK, Activity.RESULT_OK, null);
            }
        });
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * An AsyncTask can be executed only once, hence a fresh instance after FINISHED. A RUNNING
     * task matches neither branch, so a save pressed during an upload does nothing.
     */
    private void callAsyncUpdateOrderDetail() {

        if (asyncUpdateOrderDetail != null && asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.PENDING) {
            // The task exists but has not been started yet
            asyncUpdateOrderDetail.execute();
        } else if (asyncUpdateOrderDetail == null || asyncUpdateOrderDetail.getStatus() == AsyncTask.Status.FINISHED) {
            // Either there is no task or it has finished, so a new one is needed
            asyncUpdateOrderDetail = new AsyncUpdateOrderDetail();
            asyncUpdateOrderDetail.execute();
        }
    }

    private boolean checkValidation() {

        boolean status = false;
        // If the arguments carried no orderDetailModel, no update model exists and this returns
        // false without any alert. The image is demanded only when the order requires one.
        if (updateOrderDetailModel != null && orderDetailModel != null) {
            // Emptiness is checked before a File is built from the path, so an empty or null path
            // never reaches new File. The existence check catches an image whose cache file has
            // since been removed.
            if (orderDetailModel.isPickUpImageRequired() && TextUtils.isEmpty(pickupImagePath)) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_pickup_image));
            } else if (orderDetailModel.isPickUpImageRequired() && !new File(pickupImagePath).exists()) {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_please_select_pickup_image));
            } else {
                status = true;
            }
        }
        return status;
    }

    /**
     * Runs validation, attaches the image path, checks the network, then starts the upload. The
     * path is attached before the network check, so it stays on the update model for the next
     * attempt.
     */
    private void performPickup() {
        if (checkValidation()) {
            // Validation demands an image only when the order requires one, and only then is the
            // path attached to the update.
            if (orderDetailModel.isPickUpImageRequired() && !TextUtils.isEmpty(pickupImagePath)) {
                updateOrderDetailModel.setPickupImage(pickupImagePath);
            }
            if (Utils.isNetworkAvailable(getActivity())) {
                callAsyncUpdateOrderDetail();
            } else {
                Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.alert_no_internet));
            }
        }
    }

    /**
     * Every branch makes the same WRITE_EXTERNAL_STORAGE request with requestId, whatever
     * showReason or the rationale check says. Because the fragment's own requestPermissions is
     * used, the answer comes back to this fragment's onRequestPermissionsResult.
     */
    public void requestSdCardPermissions(int requestId, boolean showReason) {

        if (showReason) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                requestPermissions(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestId);
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestId);

            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                requestPermissions(new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestId);

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }
    }

    /**
     * True only when write access to external storage has been granted.
     */
    public boolean checkSdCardPermissions() {

        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // an interrupted request delivers empty results
        if (grantResults.length == 0) {
            return;
        }

        // Only the first result is read, since each request asks for one permission. A grant opens
        // the gallery or camera straight away, a denial shows the storage message, and other
        // request codes fall through with no action.
        if (requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openImageGallery();
        } else if (requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (requestCode == Constants.GALLERY_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        } else if (requestCode == Constants.CAMERA_PERMISSION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.displayDialog(getActivity(), getString(R.string.app_name), getString(R.string.msg_accept_sd_card));
        }
    }

}
