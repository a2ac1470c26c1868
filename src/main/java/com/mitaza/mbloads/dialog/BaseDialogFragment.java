package com.mitaza.mbloads.dialog;

import android.app.DialogFragment;

/**
 * Common parent of the app's dialogs. It adds nothing yet; subclasses use the framework
 * DialogFragment as is.
 */
public class BaseDialogFragment extends DialogFragment {
}
