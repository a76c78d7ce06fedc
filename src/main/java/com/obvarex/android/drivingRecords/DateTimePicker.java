package com.obvarex.android.drivingRecords;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Edits a date and time and returns it to the caller as "yyyy-MM-dd HH:mm" under the same extra
 * key, with result code 16.
 */
public class DateTimePicker extends Activity {
    private DatePicker dPicker;    
    private TimePicker  tPicker;
    
    private TextView    tTextView;
    private Button      btnConfirm;
    private StringBuilder sbDateTime;
    private String      oldDateTime;
    
    private Calendar  calendar;
    
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
 
    @Override 
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_picker);
        
        Bundle extras = getIntent().getExtras();
        
        // The incoming value has no seconds, and Timestamp.valueOf needs them, so ":00" is added
        // before parsing.
        oldDateTime = extras.getString(GP.intentExtraName_datetime) + ":00";
        
        dPicker = (DatePicker)findViewById(R.id.dPicker);
        tPicker = (TimePicker)findViewById(R.id.tPicker);
        tPicker.setIs24HourView(true);
        tTextView = (TextView)findViewById(R.id.tTextView);
        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        
        calendar = Calendar.getInstance();
        
        try {
            calendar.setTimeInMillis(Timestamp.valueOf(oldDateTime).getTime());
        }
        catch(Exception e) {
            calendar = Calendar.getInstance();
        }
   
        mYear = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11; updateTime adds 1 only for display and output.
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        // This fills sbDateTime before the confirm button can be pressed, so its handler never
        // sees null.
        updateTime();
        
        dPicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener(){
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateTime();
            }
        }); 

        tPicker.setCurrentHour(mHour);
        tPicker.setCurrentMinute(mMinute);
        tPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute){
                mHour = hourOfDay;
                mMinute = minute;
                updateTime();
            }
        });
        
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle b = new Bundle();
                b.putString(GP.intentExtraName_datetime, sbDateTime.toString());
                intent.putExtras(b);
                setResult(GP.RESULT_OK_DATETIME, intent);
                finish();
            }
        });
}

    private void updateTime(){
        sbDateTime  = new StringBuilder()
                    .append(mYear).append("-")
                    .append(formateTime(mMonth + 1)).append("-")
                    .append(formateTime(mDay)).append(" ")
                    .append(formateTime(mHour)).append(":")
                    .append(formateTime(mMinute));
        tTextView.setText(sbDateTime);
    }

    /**
     * Pads to two digits, e.g. 7 gives "07" and 12 stays "12".
     */
    private String formateTime(int time){
        String timeStr = null;
        if (time < 10){
            timeStr =  "0" + String.valueOf(time);
        } else {
            timeStr = String.valueOf(time);
        }
        return timeStr;
    }
}
