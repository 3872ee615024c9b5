package com.alibaba.aliedu.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.wheel.widget.OnWheelChangedListener;
import com.wheel.widget.WheelView;
import com.wheel.widget.adapter.NumericWheelAdapter;

/**
 * Dialog used to ask user to choose do not disturb time range.
 * This time range picker dialog use WheelView as time slider.
 *
 */
public class TimeRangePicker extends CustomDialog {
    WheelView startHour;
    WheelView startMinute;

    WheelView endHour;
    WheelView endMinute;

    TextView cancelButton;
    TextView okButton;

    View.OnClickListener cancelListener;
    View.OnClickListener okListener;

    private String startTime;
    private String endTime;
    public int textSize = 16;
    
    OnWheelChangedListener listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView view, int oldValue, int newValue) {
            updateTimes();
        }
    };

    Context context2;

    /**
     * Constructor method.
     *
     * @param context       Context from caller
     * @param startTimeArg  start time string, format: hh:mm
     * @param endTimeArg    end time string, format: hh:mm
     */
    public TimeRangePicker(Context context, String startTimeArg, String endTimeArg) {
        super(context, true);

        // With a null context no views are built, so the getters return null.
        if(context != null) {
            startTime = startTimeArg;
            endTime = endTimeArg;
            context2 = context;
            setupViews();
            this.setCancelable(true);
        }
    }

    /**
     * Setup time picker dialog.
     * Add wheel callbacks, set hour and minute ranges,
     * set wheels to the given start and end times.
     */
    private void setupViews(){
        // Inflate view that will be used for time picker.
        LayoutInflater inflater = (LayoutInflater)context2.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edu_dnd_time_picker, null);

        // Both strings need a colon with digits on each side, e.g. "22:30" gives 22 and 30; any
        // other form makes parsing throw.
        String startWhs[] = startTime.split(":");
        int shour = Integer.valueOf(startWhs[0]);
        int smin = Integer.valueOf(startWhs[1]);

        String endWhs[] = endTime.split(":");
        int ehour = Integer.valueOf(endWhs[0]);
        int emin = Integer.valueOf(endWhs[1]);

        // find views
        startHour = (WheelView) layout.findViewById(R.id.start_hour);
        startMinute = (WheelView) layout.findViewById(R.id.start_minute);
        endHour = (WheelView) layout.findViewById(R.id.end_hour);
        endMinute = (WheelView) layout.findViewById(R.id.end_minute);
        cancelButton = (TextView) layout.findViewById(R.id.cancel_reminder);
        okButton = (TextView) layout.findViewById(R.id.okay);

        // add listener to cancel button.
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }

                dismiss();
            }
        });

        // add listener to okay button
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss, so it can still read getStartTime and
                // getEndTime from the chosen wheels.
                if (okListener != null) {
                    okListener.onClick(v);
                }

                dismiss();
            }
        });

        // set adapters and current items of each wheel view.
        startHour.setViewAdapter(new NumberRangeAdapter(context2, 0, 23, shour));
        startMinute.setViewAdapter(new NumberRangeAdapter(context2, 0, 59, smin));
        startHour.setCurrentItem(shour);
        startMinute.setCurrentItem(smin);


        endHour.setViewAdapter(new NumberRangeAdapter(context2, 0, 23, ehour));
        endMinute.setViewAdapter(new NumberRangeAdapter(context2, 0, 59, emin));
        endHour.setCurrentItem(ehour);
        endMinute.setCurrentItem(emin);


        // add wheel callbacks
        startHour.addChangingListener(listener);
        startMinute.addChangingListener(listener);
        endHour.addChangingListener(listener);
        endMinute.addChangingListener(listener);

        // set layout to dialog.
        setCustomView(layout);
        // Resource id 0 removes the container's background.
        getView().findViewById(R.id.dialog_container).setBackgroundResource(0);
        setFullWidth(true);
    }

    /**
     * Set the visibility of reminder cancel button.
     * @param show whether the cancel button is visible
     */
    public void setReminderVisible(boolean show) {
        // Needs the views built by setupViews, so only call it on a picker made with a non-null
        // context.
        cancelButton.setVisibility(show?View.VISIBLE : View.GONE);
    }

    /**
     * Update times string
     */
    private void updateTimes() {
        // Both strings are rebuilt on any wheel change, e.g. hours 7 and 23 with minutes 5 and 0
        // give "07:05" and "23:00".
        startTime = formatTwoDigits(startHour.getCurrentItem()) + ":" +  formatTwoDigits(startMinute.getCurrentItem());
        endTime = formatTwoDigits(endHour.getCurrentItem()) + ":" + formatTwoDigits(endMinute.getCurrentItem());
    }

    /**
     * Make time string to 2-digit. 3:8 -> 03:08
     *
     * @param t hour or minute
     * @return 2-digit hour or minute time
     */
    private String formatTwoDigits(int t){
        if(t < 10) {
            return "0" + Integer.toString(t);
        }else{
            return Integer.toString(t);
        }
    }

    /**
     * Add listener to cancel button click.
     *
     * @param listener VIew.onClickListener
     */
    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    /**
     * Add listener to ok button click.
     *
     * @param listener VIew.onClickListener
     */
    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }

    /**
     * Getter for start time, format: hh:mm
     *
     * @return start time
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Getter for end time, format: hh:mm.
     *
     * @return end time
     */
    public String getEndTime() {
        return  endTime;
    }

    /**
     * Wheel adapter that shows each number in two digits with a sans-serif typeface.
     */
    private class NumberRangeAdapter extends NumericWheelAdapter {

        /**
         * Constructor
         *
         * @param context the current context
         * @param minValue the wheel min value
         * @param maxValue the wheel max value
         * @param current the current value
         */
        public NumberRangeAdapter(Context context, int minValue, int maxValue, int current) {
            this(context, minValue, maxValue, current, null);
        }

        /**
         * Constructor
         *
         * @param context the current context
         * @param minValue the wheel min value
         * @param maxValue the wheel max value
         * @param currentValue the current value of this adapter
         * @param label the label to append to the item
         */
        public NumberRangeAdapter(Context context, int minValue, int maxValue, int currentValue, String label) {
            super(context, minValue, maxValue, label);

            // textSize is read here, while the constructor builds the adapters, so changing it
            // afterwards leaves these wheels unchanged.
            setTextSize(textSize);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            view.setTypeface(Typeface.SANS_SERIF);
        }

        @Override
        public int getCurrentItemTextColor() {
            return context2.getResources().getColor(R.color.alm_black);
        }

        @Override
        public int getItemTextColor() {
            return context2.getResources().getColor(R.color.alm_calendar_wheel_item_gray);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent){
            return super.getItem(index, convertView, parent);
        }

        @Override
        public CharSequence getItemText(int index) {
            String text;
            // Indexes outside this range show "00" rather than a computed value.
            if (index >= 0 && index < getItemsCount()) {
                // The item text is minValue plus the index in two digits, e.g. minValue of 0 and
                // index 7 gives "07".
                int value = minValue + index;
                text = formatTwoDigits(value);

            } else {
                text = "00";
            }
            return text;
        }
    }
}
