/*
 * Builds the date and time spinners for an edit screen, each ending with a "choose exact" entry
 * that opens a picker dialog when selected. Adapters, spinners and the two exact entries live in
 * static fields so the static picker fragments can write their results back; the matching setUp
 * method must run before any update method or picker callback. Choosing the exact time opens a
 * start-time picker that chains into an end-time picker. Each update removes the exact entry,
 * changes it and appends it again.
 */
package com.prirelio.android.ui.details.edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.prirelio.android.R;
import com.prirelio.android.resources.ItemsHandler;
import com.prirelio.android.resources.models.Item;
import com.prirelio.android.resources.models.TimeRangeItem;
import com.prirelio.android.ui.find.SpinnersFactory;

import java.util.Calendar;

public class SpinnersFactoryEdit extends SpinnersFactory{


    /**
     * Shared between the setUp methods and the picker fragments; each setUp call replaces the
     * previous adapter, spinner and exact entry.
     */
    static ArrayAdapter<Item> datesAdapter;
    static ArrayAdapter<Item> timesAdapter;
	static Spinner timeSpinner;
	static Spinner datesSpinner;
	static Item exactDateItem;
	static TimeRangeItem exactTimeItem;
    /**
     * Read once when the class loads, so every picker opens at that moment and not at the current
     * time.
     */
    static final Calendar c = Calendar.getInstance();
    static final int year = c.get(Calendar.YEAR);
    static final int month = c.get(Calendar.MONTH);
    static final int day = c.get(Calendar.DAY_OF_MONTH);
	static final int hour = c.get(Calendar.HOUR_OF_DAY);
	static final int minute = c.get(Calendar.MINUTE);
    /**
     * Equal to hour and minute, so the end-time picker opens at the same time as the start-time
     * picker.
     */
    static final int endHour = c.get(Calendar.HOUR_OF_DAY);
    static final int endMinute = c.get(Calendar.MINUTE);
	
	/**
	 * Row layout for the closed spinner view; both adapters also use the shared dropdown layout.
	 */
	@Override
	public int getRowLayout() {
		return R.layout.spinner_row_edit;
	}

    /**
     * The month arrives zero-based from Calendar or the picker, hence the +1: month 0 is written
     * as 1. No zero padding is applied, so day 3 stays "3".
     */
    private static void updateDateInAdapter(int year, int month, int day) {
        String concreteDate = String.format("%d-%d-%d", year, month+1, day);
        updateDateInAdapter(concreteDate);
    }
	
	/**
	 * No padding either: hour 9 and minutes 5 give "9:5".
	 */
	private static void updateTimeInAdapter(int hour, int minutes) {
		String concreteTiem = String.format("%d:%d", hour, minutes);
		updateTimeInAdapter(concreteTiem);
	}
	
	/**
	 * Removing and then adding keeps the exact entry as the last adapter item, the position the
	 * selection listener checks. Display and server strings both hold the formatted date.
	 */
	public static void updateDateInAdapter(String formatedDate) {
		datesAdapter.remove(exactDateItem);
		exactDateItem.setDisplayString(formatedDate);
		exactDateItem.setServerString(formatedDate);
		datesAdapter.add(exactDateItem);
		datesSpinner.invalidate();
	}

    /**
     * Prefixes the start time stored by updateTimeInAdapter: start "9:5" with end 10 and 30
     * displays "9:5 - 10:30".
     */
    public static void updateEndTimeInAdapter(int endHour, int endMinute) {
        timesAdapter.remove(exactTimeItem);
        String endTime = String.format("%d:%d", endHour, endMinute);
        exactTimeItem.setDisplayString(exactTimeItem.getStartDateFormated() + " - " + endTime);
        exactTimeItem.setEndDateFormated(endTime);
        exactTimeItem.setServerString("exact");
        timesAdapter.add(exactTimeItem);
        timeSpinner.invalidate();

    }
	
	/**
	 * Start and end are both set to the same time, so the entry holds a zero-length range if no
	 * end time is chosen later.
	 */
	public static void updateTimeInAdapter(String formatedTime) {
		timesAdapter.remove(exactTimeItem);
		exactTimeItem.setStartDateFormated(formatedTime);
		exactTimeItem.setEndDateFormated(formatedTime);
		exactTimeItem.setDisplayString(formatedTime);
		exactTimeItem.setServerString("exact");
		timesAdapter.add(exactTimeItem);
		timeSpinner.invalidate();
	}

    /**
     * The header flag is passed to getIndex as well, so the selected index accounts for the
     * optional header row. The exact entry is appended after the selection is set and starts with
     * server string "today".
     */
    public void setUpDatesEditSpinner(Spinner datesSpinnerEdit, ItemsHandler itemsHandlerEdit, String selectedDate, boolean headerOnFilter) {
        datesAdapter = new ArrayAdapter<Item>(context, getRowLayout(), R.id.discipline_text);
        datesSpinner = datesSpinnerEdit;
        if (headerOnFilter) datesAdapter.add(itemsHandlerEdit.getHeader());
        for (Item item : itemsHandlerEdit.getItems()) {
            datesAdapter.add(item);
        }
        datesAdapter.setDropDownViewResource(R.layout.spinner_row_dropdown);
        datesSpinner.setAdapter(datesAdapter);
        datesSpinner.setSelection(itemsHandlerEdit.getIndex(selectedDate, headerOnFilter));
        exactDateItem = new Item();
        exactDateItem.setDisplayString(this.context.getString(R.string.choose_exact_time));
        exactDateItem.setServerString("today");
        datesAdapter.add(exactDateItem);
        // With a header and three items the exact entry sits at index 4; updates re-add it at the
        // end, so this index stays valid.
        final int exactDateItemPosition = datesAdapter.getCount() - 1;
        // The listener is attached in a Runnable posted to the spinner, so it runs only after this
        // setup code has finished.
        datesSpinner.post(new Runnable() {

            @Override
            public void run() {
                datesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (position == exactDateItemPosition) {
                            // Resets the entry to the class-load date before the dialog opens, so
                            // it shows a date even if the dialog is dismissed.
                            updateDateInAdapter(year, month, day);
                            DialogFragment newFragment = new DatePickerFragment();
                            // The inherited context must be a FragmentActivity, or this cast
                            // throws.
                            newFragment.show(((FragmentActivity)context).getSupportFragmentManager(),
                                    "datePicker");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });
    }

    /**
     * Same construction as the dates spinner, but the exact entry is a TimeRangeItem and starts
     * with server string "all-day".
     */
    public void setUpTimesEditSpinner(Spinner timesSpinnerEdit, ItemsHandler itemsHandlerEdit, String selectedTime, boolean headerOnFilter) {
        timesAdapter = new ArrayAdapter<Item>(context, getRowLayout(), R.id.discipline_text);
        timeSpinner = timesSpinnerEdit;
        if (headerOnFilter) timesAdapter.add(itemsHandlerEdit.getHeader());
        for (Item item : itemsHandlerEdit.getItems()) {
            timesAdapter.add(item);
        }
        timesAdapter.setDropDownViewResource(R.layout.spinner_row_dropdown);
        timeSpinner.setAdapter(timesAdapter);
        timeSpinner.setSelection(itemsHandlerEdit.getIndex(selectedTime, headerOnFilter));
        exactTimeItem = new TimeRangeItem();
        exactTimeItem.setDisplayString(this.context.getString(R.string.choose_exact_time));
        exactTimeItem.setServerString("all-day");
        timesAdapter.add(exactTimeItem);
        final int exactTimeItemPosition = timesAdapter.getCount() - 1;
        timeSpinner.post(new Runnable() {

            @Override
            public void run() {
                timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (position == exactTimeItemPosition) {
                            updateTimeInAdapter(hour, minute);
                            // The activity is handed to the fragment so it can open the end-time
                            // picker from the same fragment manager.
                            DialogFragment newFragment = new TimePickerFragment((FragmentActivity)context);
                            newFragment.show(((FragmentActivity)context).getSupportFragmentManager(),
                                    "timePicker");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });
    }

    /**
     * First of two chained dialogs: a chosen start time is written to the exact entry, then the
     * end-time picker opens.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Null when the framework recreates the fragment through the no-argument constructor.
         */
        private FragmentActivity context;

        /**
         * The framework recreates the fragment through the no-argument constructor; chaining then
         * goes through the activity the fragment is attached to.
         */
        public TimePickerFragment() {
        }

        public TimePickerFragment(FragmentActivity context) {
            this.context = context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker


            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
            dialog.setTitle(R.string.set_start_time);
            return dialog;
        }

        /**
         * Sets start and end to the chosen time before the end-time picker can overwrite the end.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            updateTimeInAdapter(hourOfDay, minute);
            DialogFragment newFragment = new EndTimePickerFragment();
            // Falls back to the attached activity when no activity was passed in.
            newFragment.show((context != null ? context : getActivity()).getSupportFragmentManager(),
                    "endTimePicker");
        }
    }
	
	/**
	 * Opens at the class-load date; a chosen date replaces the exact entry's text.
	 */
	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener {
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }


		/**
		 * The month here is zero-based; the conversion happens in updateDateInAdapter.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			updateDateInAdapter(year, month, day);
		}
	}

    /**
     * Second dialog in the time chain; it only changes the end of the range and the displayed
     * text.
     */
    public static class EndTimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker


            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, endHour, endMinute,
                    DateFormat.is24HourFormat(getActivity()));
            dialog.setTitle(R.string.set_end_time);
            return dialog;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            updateEndTimeInAdapter(hourOfDay, minute);
        }
    }
}
