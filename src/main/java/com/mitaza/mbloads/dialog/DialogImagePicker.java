/*
 * Shows a dialog with gallery, camera and cancel buttons. Gallery opens an image chooser, and the
 * returned image is shown in the ImageView given to setIvProfilePic. The dialog closes after any
 * result comes back, or on cancel.
 */
package com.mitaza.mbloads.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.utils.Constants;
import com.mitaza.mbloads.utils.GetFilePath;

public class DialogImagePicker extends BaseDialogFragment implements View.OnClickListener {

	private View view;
	private ImageView ivProfilePic;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_image_picker, null);
		Button btGallery = (Button) view.findViewById(R.id.dialog_image_picker_gallery);
		Button btCamera = (Button) view.findViewById(R.id.dialog_image_picker_camera);
		Button btCancel = (Button) view.findViewById(R.id.dialog_image_picker_cancel);
		btGallery.setOnClickListener(this);
		btCamera.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		return view;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_image_picker_gallery:
				openGallery();
				break;
			case R.id.dialog_image_picker_camera:
				break;
			case R.id.dialog_image_picker_cancel:
				dismiss();
				break;
		}
	}

	private void openGallery() {
		// From KitKat on, the storage picker (ACTION_OPEN_DOCUMENT) is used, limited to openable
		// images. Older versions pick from the external MediaStore images.
		boolean useKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if (useKitKat) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			// GALLERY must match the request code checked in onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					Constants.GALLERY);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					Constants.GALLERY);
		}
	}

	/**
	 * Shows the image only when the result is OK, the request code matches and GetFilePath
	 * resolves a path. It dismisses in every case, including a cancelled pick.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Constants.GALLERY) {
				Uri selectedImageUri = data.getData();
				String selectedImagePath = GetFilePath.getPath(getActivity(), selectedImageUri);
				if (selectedImagePath != null) {
					if (ivProfilePic != null) {
						// The image is loaded from the returned URI; the resolved path serves only
						// as a check.
						ivProfilePic.setImageURI(selectedImageUri);
					}
				}
			}
		}
		dismiss();
	}

	/**
	 * Must be called before a result arrives; otherwise the picked image is not shown.
	 */
	public void setIvProfilePic(ImageView ivProfilePic) {
		this.ivProfilePic = ivProfilePic;
	}
}
