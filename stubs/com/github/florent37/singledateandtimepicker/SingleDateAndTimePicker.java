// Stand-in for florent37's SingleDateAndTimePicker (library not served): a working date-and-time picker, three
// NumberPickers side by side (day, hour 00-23, minute), with the members the app calls. Written in Java like the
// library it replaces, so that OnDateChangedListener's arguments reach Kotlin as platform types: the app
// implements it both with nullable and with non-null parameters.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    /** Told each time the user changes the day, hour or minute: the text shown and the picked date. */
    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    /** The day column offers this many days before and after the day it is centred on. */
    private static final int DAYS_AROUND = 365;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final DateFormat dayFormat = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault());

    /** Midnight of the day at index 0 of the day column. */
    private Calendar firstDay;
    private Date defaultDate;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dayPicker = addColumn(context, 2f);
        hourPicker = addColumn(context, 1f);
        minutePicker = addColumn(context, 1f);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        NumberPicker.Formatter twoDigits = value -> String.format(Locale.getDefault(), "%02d", value);
        hourPicker.setFormatter(twoDigits);
        minutePicker.setFormatter(twoDigits);
        show(new Date());
    }

    private NumberPicker addColumn(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> dateChanged());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    /** Shows the date in the columns, centring the day column on it; listeners are not told. */
    private void show(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        firstDay = (Calendar) calendar.clone();
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        firstDay.set(Calendar.MINUTE, 0);
        firstDay.set(Calendar.SECOND, 0);
        firstDay.set(Calendar.MILLISECOND, 0);
        firstDay.add(Calendar.DAY_OF_MONTH, -DAYS_AROUND);

        String[] days = new String[2 * DAYS_AROUND + 1];
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < days.length; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // displayedValues must fit the current range before the range changes.
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days.length - 1);
        dayPicker.setDisplayedValues(days);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setValue(DAYS_AROUND);
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
    }

    private void dateChanged() {
        Date date = getDate();
        String displayed = dayFormat.format(date) + " "
                + String.format(Locale.getDefault(), "%02d:%02d", hourPicker.getValue(), minutePicker.getValue());
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }

    /** The date the columns show: the picked day at the picked hour and minute, seconds zero. */
    public Date getDate() {
        Calendar calendar = (Calendar) firstDay.clone();
        calendar.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue());
        return calendar.getTime();
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    /** Moves the picker to the date without telling the listeners; null leaves the picker as it is. */
    public void setDefaultDate(Date date) {
        defaultDate = date;
        if (date != null) {
            show(date);
        }
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }
}
