package com.mitaza.mbloads.dialog;

import android.app.DialogFragment;
import android.content.Intent;

/**
 * Common parent of the app's dialogs. A result the dialog receives is passed on to its target
 * fragment, so a screen that opened a picker learns what was picked.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }
}
