/*
 * Shows an in-screen panel for choosing when a trip runs: a leave-now, leave-at or arrive-by mode
 * plus a date and time. onViewCreated reads a RouteTimeSettings from the arguments, binds the
 * controls in initUI, fills them from the settings and fades the panel in. The date and time
 * buttons open DatePickerFragment and TimePickerFragment dialogs, which report back through
 * DateTimeCallback. onDateSelected and onTimeSelected update pickedTime and timeSettings together
 * and refresh the labels. Confirm passes the settings to the receiver; cancel notifies the
 * receiver and fades the panel out before popping the activity's back stack.
 */
package com.branevia.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.TransitDateTimePickerReceiver;
import com.branevia.mobile.transit.utils.RouteTimeSettings;
import com.branevia.mobile.transit.utils.TimeMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements DateTimeCallback so the nested picker dialogs can hand their results back.
 * timeSettings and pickedTime are kept in step and together hold the current choice.
 */
public class TransitDateTimePickerFragment extends Fragment implements DateTimeCallback{
        View dateTimeWrap;
        RadioButton leaveAt, arriveBy, leaveNow;
        RadioGroup timingButtons;
        RelativeLayout dateButton, timeButton;
        Button cancelButton, confirmButton;
        TextView dateLabel, timeLabel, differentTimeZone;
        RouteTimeSettings timeSettings;
        /**
         * The date and time currently chosen, in the device time zone. The date and time pickers
         * change separate fields of it, so a new date keeps the hour and minute already set, and a
         * new time keeps the date.
         */
        Calendar pickedTime = new GregorianCalendar(TimeZone.getDefault());
        ObjectAnimator fadeAnimator;
        /**
         * Optional; when it is null, confirm does nothing and cancel only dismisses the panel.
         */
        TransitDateTimePickerReceiver receiver;
        /**
         * The most recently opened dialogs; each button click creates a new instance.
         */
        DatePickerFragment dateFragment;
        TimePickerFragment timeFragment;
        
        @Override
        public View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
                // Inflated with attachToRoot false because the fragment manager adds the returned
                // view to container itself.
                return inflater.inflate(R.layout.fragment_transit_date_time_picker, container, false);
        }
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                
                // get time settings from passed in Bundle
                timeSettings = getRouteTimeSettingsFromArguments();
                
                // initialize UI elements
                dateTimeWrap = view.findViewById(R.id.dateTimeWrap);
                
                // initUI calls getView(), which returns the view only after onCreateView has
                // returned, so it must run here rather than in onCreateView.
                initUI();
                
                // animate the fragment in
                fadeIn();
        }

        /**
         * Fades the whole view from alpha 0 to 1 over 250 ms while sliding it vertically from -20
         * to 10 pixels with an overshoot. Fill-after keeps the view at the 10-pixel offset once
         * the slide ends.
         */
        private void fadeIn(){
                // Kept in a field so that dismiss can run the same animator in reverse.
                fadeAnimator = ObjectAnimator.ofFloat(getView(), "alpha", 0f, 1f);
                fadeAnimator.setDuration(250);
                fadeAnimator.start();
                
                TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f
                , Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, -20f, Animation.ABSOLUTE, 10f);
                anim.setDuration(250);
                anim.setRepeatMode(0);
                anim.setInterpolator(new OvershootInterpolator());
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation a) {
                                // Sends a focus event for the wrapper to accessibility services
                                // once the slide has finished.
                                dateTimeWrap.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED); 
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {

                        }

                        @Override
                        public void onAnimationStart(Animation a) {

                        }
                });
                final View view = getView();
                if(view != null) {
                        view.startAnimation(anim);
                }
        }


        /**
         * Requires the fragment's view to exist. Listeners are attached only after setTimeAndMode,
         * so checking the radio for the initial mode does not run onCheckedChanged and does not
         * overwrite the time.
         */
        public void initUI() {
                leaveAt = (RadioButton)getView().findViewById(R.id.leaveAt);
                arriveBy = (RadioButton)getView().findViewById(R.id.arriveBy);
                leaveNow = (RadioButton)getView().findViewById(R.id.leaveNow);
                timingButtons = (RadioGroup)getView().findViewById(R.id.timeModes);
                dateButton = (RelativeLayout)getView().findViewById(R.id.dateButton);
                timeButton = (RelativeLayout)getView().findViewById(R.id.timeButton);
                cancelButton = (Button)getView().findViewById(R.id.cancelButton);
                confirmButton = (Button)getView().findViewById(R.id.confirmButton);
                dateLabel = (TextView)getView().findViewById(R.id.date);
                timeLabel = (TextView)getView().findViewById(R.id.time);
                differentTimeZone = (TextView)getView().findViewById(R.id.differentTimeZone);

                // set text of buttons and labels
                leaveNow.setText(StringUtil.getString(R.string.info_first_search_leave_now));
                leaveAt.setText(StringUtil.getString(R.string.info_first_search_leave_by));
                arriveBy.setText(StringUtil.getString(R.string.info_first_search_arrive_by));
                confirmButton.setText(StringUtil.getString(R.string.info_first_map_timer_set));
                cancelButton.setText(StringUtil.getString(R.string.info_first_map_timer_cancel));
                
                // let user know if in different timezone
                if(isInSeparateTimeZone()){
                        differentTimeZone.setText(StringUtil.getString(R.string.info_first_gantt_different_timezone));
                        differentTimeZone.setVisibility(View.VISIBLE);
                } else 
                        differentTimeZone.setVisibility(View.GONE);
                // set current values of UI elements
                setTimeAndMode();

                // set UI listeners
                timingButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Any newly checked radio updates the mode; only Leave now also
                                // resets the time to the current moment, and pickedTime and both
                                // labels follow.
                                timeSettings.setMode(getModeFromRadioId(checkedId));
                                
                                if(checkedId == R.id.leaveNow)
                                { // if the user selects "Leave now" just set the time
                                        Calendar cal = Calendar.getInstance();
                                        timeSettings.setDateTime(cal.getTimeInMillis());
                                        pickedTime.setTimeInMillis(cal.getTimeInMillis());
                                        setDateTimeLabelsFromTime(cal);
                                }
                        }
                });
                
                dateButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                                // The current pickedTime goes into the Bundle so the dialog opens
                                // on the date already chosen.
                                Bundle b = new Bundle();
                                if (pickedTime != null)
                                        b.putSerializable(DatePickerFragment.PICKED_TIME, pickedTime);
                                dateFragment = new DatePickerFragment();
                                dateFragment.setArguments(b);
                                // The callback is held only in this instance's field; a
                                // DatePickerFragment with no callback ignores the chosen date.
                                dateFragment.setCallback(TransitDateTimePickerFragment.this);

                                // Shown through the child fragment manager, so the dialog is
                                // managed by this fragment rather than by the activity.
                                dateFragment.show(getChildFragmentManager(), "datePicker");
                        }
                });

                timeButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                                Bundle b = new Bundle();
                                if (pickedTime != null)
                                        b.putSerializable(TimePickerFragment.PICKED_TIME, pickedTime);
                                timeFragment = new TimePickerFragment();
                                timeFragment.setArguments(b);
                                timeFragment.setCallback(TransitDateTimePickerFragment.this);

                                timeFragment.show(getChildFragmentManager(), "timePicker");
                        }
                });

                confirmButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                                // Only hands over the settings; the panel is not dismissed here.
                                if(receiver != null) receiver.dateTimeSettingsReceived(timeSettings);
                        }
                });

                cancelButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                                if(receiver != null) receiver.dateTimePickerCanceled();
                                // Starts the fade-out, and the fade-out pops the back stack when
                                // it ends.
                                dismiss();
                        }
                });
        }


		/**
		 * Compares the operator zone and the device zone by their offsets at the current instant,
		 * so zones with different IDs but the same current offset count as the same.
		 * TimeZone.getTimeZone returns GMT for an ID it does not recognise.
		 */
		private boolean isInSeparateTimeZone() {
			String timeZoneName = IFToolBox.getOperatorSettings(getActivity()).getTimeZone();
			TimeZone tzOperator = TimeZone.getTimeZone(timeZoneName);
			TimeZone tzDevice = TimeZone.getDefault();
			long now = System.currentTimeMillis();
			
			if (tzOperator.getOffset(now) == tzDevice.getOffset(now)){
				return false;
			}
			return true;
		}

        /**
         * Runs the animator created in fadeIn from 1 back to 0, so fadeIn must have run first.
         * When the animation ends it hides the view and pops the activity's fragment back stack,
         * which requires the fragment to still be attached at that point.
         */
        public void dismiss() {
                fadeAnimator.setFloatValues(1f, 0f);
                fadeAnimator.addListener(new Animator.AnimatorListener(){
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }
                        @Override
                        public void onAnimationEnd(Animator arg0) {
                                if(getView() != null) getView().setVisibility(View.INVISIBLE);
                                getActivity().getFragmentManager().popBackStack();
                        }
                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }
                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                });
                fadeAnimator.start();
        }

        /**
         * With no arguments the mode is LEAVE_NOW at the current time. With arguments, the
         * Parcelable under "timeSettings" is used; if that key is absent the result is null and
         * setTimeAndMode leaves the controls as inflated.
         */
        private RouteTimeSettings getRouteTimeSettingsFromArguments() {
                RouteTimeSettings settings;
                if (this.getArguments() == null)   // default to leaving now
                {
                        settings = new RouteTimeSettings(TimeMode.LEAVE_NOW, Calendar.getInstance().getTimeInMillis());
                }
                else
                {
                        settings = getArguments().getParcelable("timeSettings");
                }
                return settings;
        }

        /**
         * Maps a checked radio id to a mode. Any other id, such as the -1 a RadioGroup reports
         * when it is cleared, falls back to LEAVE_AT.
         */
        private TimeMode getModeFromRadioId(int radioId) {
                TimeMode mode = TimeMode.LEAVE_AT;

                if (radioId == R.id.leaveAt)
                        mode = TimeMode.LEAVE_AT;
                else if (radioId == R.id.arriveBy)
                        mode = TimeMode.ARRIVE_BY;
                else if (radioId == R.id.leaveNow)
                        mode = TimeMode.LEAVE_NOW;

                return mode;
        }

        /**
         * Checking one radio inside the group unchecks the others, so only the button for this
         * mode stays checked.
         */
        private void checkRadioForMode(TimeMode mode) {
                switch (mode)
                {
                case LEAVE_AT:
                        leaveAt.setChecked(true);
                        break;
                case ARRIVE_BY:
                        arriveBy.setChecked(true);
                        break;
                case LEAVE_NOW:
                        leaveNow.setChecked(true);
                        break;
                }
        }

        /**
         * Does nothing when timeSettings is null, which leaves pickedTime at the moment the
         * fragment was constructed.
         */
        private void setTimeAndMode() {
                if (timeSettings != null)
                {
                        pickedTime.setTimeInMillis(timeSettings.getDateTime());
                        setDateTimeLabelsFromTime(pickedTime);
                        checkRadioForMode(timeSettings.getMode());
                }
        }

        /**
         * Always formats in US English and the device time zone. "MMMM d, yyyy" gives the full
         * month name, an unpadded day and a four-digit year. "hh:mm a" gives a zero-padded 12-hour
         * clock, so 15:05 shows as "03:05 PM" whatever the device's 24-hour setting is.
         */
        private void setDateTimeLabelsFromTime(Calendar cal) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                dateFormatter.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.US);
                timeFormatter.setTimeZone(TimeZone.getDefault());
                
                String dateString = dateFormatter.format(cal.getTime());
                String timeString = timeFormatter.format(cal.getTime());
                
                Log.i("DateString", dateString);
                
                // reset labels for UI
                dateLabel.setText(dateString);
                timeLabel.setText(timeString);
        }

        @Override
        public void onTimeSelected(int hour, int minute) {
                if (timeSettings.getMode() == TimeMode.LEAVE_NOW)
                {   // they selected a time while leaving now was selected, so set to leave at
                        timeSettings.setMode(TimeMode.LEAVE_AT);
                        leaveAt.setChecked(true);
                }
                // Only the hour and minute change; the date stays, and seconds and milliseconds
                // carry over from earlier values.
                pickedTime.set(Calendar.HOUR_OF_DAY, hour);
                pickedTime.set(Calendar.MINUTE, minute);
                
                // check for old time
                if(pickedTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && timeSettings.getMode() != TimeMode.LEAVE_NOW)
                        pickedTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());

                // The mode cannot be LEAVE_NOW at this point, so a past result has already been
                // replaced by the current time. For example, picking 08:00 when it is 09:30 today
                // stores now instead.
                timeSettings.setDateTime(pickedTime.getTimeInMillis());
                setDateTimeLabelsFromTime(pickedTime);
        }

        @Override
        public void onDateSelected(int year, int month, int day) {
                if (timeSettings.getMode() == TimeMode.LEAVE_NOW)
                {
                        timeSettings.setMode(TimeMode.LEAVE_AT);
                        leaveAt.setChecked(true);
                }
                // Calendar months are 0-based, which matches what DatePickerDialog reports, so
                // month 0 is January.
                pickedTime.set(Calendar.YEAR, year);
                pickedTime.set(Calendar.MONTH, month);
                pickedTime.set(Calendar.DAY_OF_MONTH, day);
                
                // check for old time
                if(pickedTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() && timeSettings.getMode() != TimeMode.LEAVE_NOW)
                        pickedTime.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                
                // As with the time, a date in the past has been replaced by the current moment
                // before it is stored.
                timeSettings.setDateTime(pickedTime.getTimeInMillis());
                setDateTimeLabelsFromTime(pickedTime);
        }

        /**
         * Must be called before confirm or cancel for the choice to reach the caller.
         */
        public void setReceiver(TransitDateTimePickerReceiver receiver) {
                this.receiver = receiver;
        }

        /**
         * Date dialog that opens on the Calendar passed under PICKED_TIME, or on today when that
         * is absent. onDateSet forwards the chosen date to the callback, if one is set.
         */
        public static class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
                public static final String PICKED_TIME = "picked_time";

                private DateTimeCallback callback;

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                        Bundle b = this.getArguments();

                        Calendar pickedTime = null;
                        if (b != null)
                                pickedTime = (Calendar)b.getSerializable(PICKED_TIME);

                        Calendar c;
                        if (pickedTime != null) {
                                c = pickedTime;
                        } else {
                                c = Calendar.getInstance();
                        }

                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);
                        return new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
                }

                public void setCallback(DateTimeCallback callback) {
                        this.callback = callback;
                }

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                        if (callback != null) {
                                callback.onDateSelected(year, month, day);
                        }
                }
        }



        /**
         * Works like DatePickerFragment but for hour and minute; the dialog shows a 24-hour clock
         * when the device is set to use one.
         */
        public static class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
                public static final String PICKED_TIME = "picked_time";

                private DateTimeCallback callback;

                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                        Bundle b = this.getArguments();

                        Calendar pickedTime = null;
                        if (b != null)
                                pickedTime = (Calendar)b.getSerializable(PICKED_TIME);

                        Calendar c;
                        if (pickedTime != null) {
                                c = pickedTime;
                        } else {
                                c = Calendar.getInstance();
                        }

                        // HOUR_OF_DAY gives a value from 0 to 23, which TimePickerDialog expects
                        // whatever the display format.
                        int hour = c.get(Calendar.HOUR_OF_DAY);
                        int minute = c.get(Calendar.MINUTE);
                        return new TimePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this
                        , hour, minute, DateFormat.is24HourFormat(getActivity()));
                }

                public void setCallback(DateTimeCallback callback) {
                        this.callback = callback;
                }

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                int minute) {
                        if (callback != null) {
                                callback.onTimeSelected(hourOfDay, minute);
                        }
                }
        }

}
