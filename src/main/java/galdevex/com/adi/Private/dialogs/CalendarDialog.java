/*
 * Shows a date picker in a dialog with a year header and a "Day, date Month" label, starting at
 * the date passed in and tracking each date the user selects. The constructor stores the start
 * date, wires the views, moves the CalendarView to that date and draws the header.
 * onSelectedDayChange then updates the stored fields and redraws the header, and getYear, getMonth
 * and getDay return the latest selection. Months are zero-based throughout, as in Calendar and
 * CalendarView. show, cancel and dismiss act on the inner AlertDialog built from the layout.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.icu.util.Calendar;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import galdevex.com.chat.R;

public class CalendarDialog extends AlertDialog implements CalendarView.OnDateChangeListener, View.OnClickListener {
    private CalendarView calendarView;
    private TextView yearText, dateText;
    private String monthName, dayName;
    private View content;
    /**
     * Last selected date, starting as the constructor's arguments; month runs from 0 to 11.
     */
    private int year,month,day;
    @SuppressLint("InflateParams")
    public CalendarDialog(Context context, int year, int month, int day) {
        super(context);
        try{
            content = LayoutInflater.from(context).inflate(R.layout.custom_calender_dialog,null);
            Builder builder = new Builder(context);
            Calendar calendar = Calendar.getInstance();
            // month is zero-based, so a month argument of 0 with day 15 means the 15th of January.
            calendar.set(year, month, day);
            this.day = day;
            this.month = month;
            this.year = year;
            initViews();
            // Moves the calendar to the start date, animated and centered on it.
            calendarView.setDate(calendar.getTimeInMillis(), true, true);
            updateDisplay(year, month, day);
            builder.setView(content);
            dialog = builder.create();
        }catch (Exception e){
            System.err.println(CalendarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateDisplay(int year, int month, int day){
        try{
            // A separate Calendar set to the same date is used only to find the weekday.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year,month,day);
            yearText.setText(String.valueOf(year));
            // Adding 1 to the zero-based month maps 0 to case 1, "Jan", and 11 to case 12, "Dec".
            // A value outside 0 to 11 matches no case, so monthName keeps its previous value,
            // which is null on first use.
            switch (month+1){
                case 1:
                    monthName = "Jan";
                    break;
                case 2:
                    monthName = "Feb";
                    break;
                case 3:
                    monthName = "Mar";
                    break;
                case 4:
                    monthName = "Apr";
                    break;
                case 5:
                    monthName = "May";
                    break;
                case 6:
                    monthName = "June";
                    break;
                case 7:
                    monthName = "July";
                    break;
                case 8:
                    monthName = "Aug";
                    break;
                case 9:
                    monthName = "Sept";
                    break;
                case 10:
                    monthName = "Oct";
                    break;
                case 11:
                    monthName = "Nov";
                    break;
                case 12:
                    monthName = "Dec";
                    break;
            }

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; a date falling on a Wednesday
            // yields 4 and the label "Wed".
            switch (calendar.get(Calendar.DAY_OF_WEEK)){
                case 1:
                    dayName = "Sun";
                    break;
                case 2:
                    dayName = "Mon";
                    break;
                case 3:
                    dayName = "Tue";
                    break;
                case 4:
                    dayName = "Wed";
                    break;
                case 5:
                    dayName = "Thus";
                    break;
                case 6:
                    dayName = "Fri";
                    break;
                case 7:
                    dayName = "Sat";
                    break;
            }
            System.out.println("Day "+dayName+","+day+" "+monthName);
            // With day 5 in month 0 on a Monday, the label reads "Mon, 5 Jan"; the day is not
            // zero-padded.
            dateText.setText(dayName+", "+day+" "+monthName);
        }catch(Exception e){
            System.err.println(CalendarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    private void initViews(){
        try{
            calendarView = content.findViewById(R.id.dob_calender);
            yearText = content.findViewById(R.id.calender_year);
            dateText = content.findViewById(R.id.calender_date);
            Button cancelBtn = content.findViewById(R.id.calender_cancel_btn);
            cancelBtn.setOnClickListener(this);
            calendarView.setOnDateChangeListener(this);
        }catch (Exception e){
            System.err.println(CalendarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    /**
     * Returns the start day until a selection is made, then the last selected day of the month.
     */
    public int getDay() {
        return day;
    }

    /**
     * Returns the zero-based month of the current selection.
     */
    public int getMonth() {
        return month;
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    public int getYear() {
        return year;
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
    private AlertDialog dialog;

    /**
     * Only the cancel button uses this listener, so any click closes the dialog and leaves the
     * stored date unchanged.
     */
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    /**
     * CalendarView calls this on each user selection with a zero-based month. The fields are
     * updated before the header is redrawn, so the getters return the new date even if redrawing
     * fails.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        try{
            System.out.println("Changed: year: "+year+" month: "+month+" day: "+dayOfMonth);
            this.year = year;
            this.month = month;
            this.day = dayOfMonth;
            updateDisplay(year, month, dayOfMonth);
        }catch (Exception e){
            System.err.println(CalendarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    @Override
    public void show() {
        dialog.show();
    }

    /**
     * Exposes the inflated layout so callers can reach its views.
     */
    public View getContentView(){
        return content;
    }
}
