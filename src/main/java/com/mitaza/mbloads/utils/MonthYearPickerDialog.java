package com.mitaza.mbloads.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.mitaza.mbloads.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a month and a year and reports them to a DateSelector as the full month name and the
 * four-digit year, e.g. "March" and "2024", which parse together as "MMMM yyyy". Call setListener
 * before showing. Like DatePickerFragment, the listener is not saved, so after recreation OK does
 * nothing.
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * How many years before the current one can be chosen.
     */
    private static final int YEARS_BACK = 10;

    private DateSelector listener;
    private String currentMonthYear;

    /**
     * current is the shown value in "MMMM yy" form, e.g. "March 24". Empty or unparseable text
     * opens on the current month.
     */
    public void setListener(DateSelector listener, String current) {
        this.listener = listener;
        this.currentMonthYear = current;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        try {
            if (!TextUtils.isEmpty(currentMonthYear)) {
                calendar.setTime(new SimpleDateFormat(Constants.DATE_FORMATE_MMMM_YY).parse(currentMonthYear));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_month_year_picker, null);
        final NumberPicker npMonth = (NumberPicker) view.findViewById(R.id.dialog_month_year_picker_np_month);
        final NumberPicker npYear = (NumberPicker) view.findViewById(R.id.dialog_month_year_picker_np_year);

        // Month names as SimpleDateFormat's "MMMM" writes them in the same locale. getMonths()
        // has a 13th, empty entry, which is dropped.
        final String[] months = Arrays.copyOf(new DateFormatSymbols().getMonths(), 12);
        npMonth.setMinValue(0);
        npMonth.setMaxValue(11);
        npMonth.setDisplayedValues(months);
        npMonth.setValue(calendar.get(Calendar.MONTH));

        // NumberPicker clamps a year outside the range to its nearest end.
        npYear.setMinValue(thisYear - YEARS_BACK);
        npYear.setMaxValue(thisYear);
        npYear.setWrapSelectorWheel(false);
        npYear.setValue(calendar.get(Calendar.YEAR));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_month)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            listener.onMonthSelect(months[npMonth.getValue()], String.valueOf(npYear.getValue()));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
