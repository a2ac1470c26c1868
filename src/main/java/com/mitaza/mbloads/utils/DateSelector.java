/*
 * Callbacks for picked dates; DatePickerFragment calls the from variant with its request code, or
 * the to variant.
 */
package com.mitaza.mbloads.utils;

import android.widget.DatePicker;

public interface DateSelector {
    void onFromDateSelect(DatePicker datePicker, int requestForDate);

    void onToDateSelect(DatePicker datePicker);

    void onMonthSelect(String month, String year);
}
