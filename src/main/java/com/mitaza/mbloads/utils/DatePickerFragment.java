/*
 * Shows a date picker dialog and hands the chosen date to a DateSelector. The caller first calls
 * setFilterData to set the listener, the from/to flag and the start date, and supplies arguments
 * that onCreate reads for range limits and a request code. onCreateDialog then builds the dialog
 * from that state. On OK the picker goes to onFromDateSelect with the request code, or to
 * onToDateSelect.
 */
package com.mitaza.mbloads.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment {
    private Calendar mCalendar;
    private boolean isFutureDateAllowed = false;
    private boolean isPastDateAllowed = false;
    private DateSelector dateSelector;
    private boolean isFromDate;
    private int requestDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both range flags stay false and requestDate stays 0, so the picker
        // has no limits.
        if (getArguments() != null) {
            isFutureDateAllowed = getArguments().getBoolean(Constants.INTENT_KEY_IS_FUTURE_DATE_ALLOWED);
            isPastDateAllowed = getArguments().getBoolean(Constants.INTENT_KEY_IS_PAST_DATE_ALLOWED);
            requestDate = getArguments().getInt(Constants.REQUEST_FOR_DATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to today when setFilterData was not called first.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        // No date-set callback is passed, so the result arrives only through the OK button below.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), null,
                mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH)) {

        };
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no selector set, OK just closes the dialog.
                        if (dateSelector != null) {
                            if (isFromDate) {
                                dateSelector.onFromDateSelect(datePickerDialog.getDatePicker(), requestDate);
                            } else {
                                dateSelector.onToDateSelect(datePickerDialog.getDatePicker());
                            }
                        }
                    }
                });
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        // A true isPastDateAllowed sets the earliest pickable day to the current moment minus one
        // second, which blocks earlier days; a true isFutureDateAllowed sets the latest day to
        // now.
        if (isPastDateAllowed)
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        if (isFutureDateAllowed)
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());

        datePickerDialog.show();

        return datePickerDialog;
    }

    public void setFilterData(boolean isFromDate, DateSelector dateSelector, String date) {
        this.isFromDate = isFromDate;
        this.dateSelector = dateSelector;
        mCalendar = Calendar.getInstance();
        try {
            // A null or empty date leaves the calendar at the current time. A string that fails to
            // parse is logged and also leaves the calendar there.
            if (!TextUtils.isEmpty(date)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_FORMATE_DD_MMM_YY);
                mCalendar.setTime(simpleDateFormat.parse(date));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
