/*
 * Lets the user start sharing a driving route, or, when GP.getPref reports PREFS_IfUploading as
 * true, continue or stop a share already running. onCreate picks one of two layouts from that flag
 * and wires every button and field. In immediate mode the upload button joins route name, nickname
 * and start time into one message, stores it through gpsDB and starts the TS2 service. In later
 * mode it parses the from/to fields as Timestamps, checks them, and then may queue a past route on
 * a worker thread and open ChoosePhotoShare. The date fields are filled from DateTimePicker
 * results, and a preference records which field asked.
 */
package com.obvarex.android.drivingRecords;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvarex.android.drivingRecords.common.TS2;

import java.sql.Timestamp;

public class ShareActivity extends ActivityGroup{

	private Context context;
	private MyDatabaseAdapter gpsDB;

	private Resources res;

	private Button btnUpload;
	private Button btnExit;
	private Button btnContinueShare;
	private Button btnStopShare;
	private Intent intentUploader;
	private Intent intentChoosePhotoShare;
	private Intent intentDateTimePicker;

	private RadioGroup rg0;
	private RadioButton rb01,rb02;
	private LinearLayout llShare1, llShare2, ll31, ll32;
	private EditText etRouteName1, etRouteName2, etFromTime, etToTime;
	private TextView tvRouteName, tvBeginTime;
	private CheckBox cbxShareRoute, cbxSharePhoto1, cbxSharePhoto2;
	
	/**
	 * Set only by the radio listener; the rb01.setChecked(true) call in onCreate fires that
	 * listener, so immediate mode is active before any click.
	 */
	private Boolean bImmediateShare = false;
	/**
	 * Shared by the upload and stop handlers; near the end of onCreate it is reloaded from
	 * PREFS_RouteName, so the stop button sends the stored route name.
	 */
	private String strRouteName = "";
	private String strFromTime = "";
	private String strToTime = "";
	private long lFromTime = 0; 
	private long lToTime = 0; 
	private long lCurrentTime = 0;

    
    //Called when the activity is first created 
	@Override 
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState); 
		setContentView(R.layout.share);
		
		// Opened here and closed in onDestroy; uploadMessageToServer writes through this instance,
		// so it must stay open while the activity lives.
		gpsDB = new MyDatabaseAdapter(this);
		gpsDB.open();

		context = this;
		res = getResources();
				
	    // Intent for uploading files to server
		intentUploader = new Intent(this, TS2.class);
	    intentDateTimePicker = new Intent(this, DateTimePicker.class);
	    intentChoosePhotoShare = new Intent(this, ChoosePhotoShare.class);

	    llShare1 = (LinearLayout) findViewById(R.id.setting_share_content);
	    llShare2 = (LinearLayout) findViewById(R.id.layoutShare2);
	    if(GP.getPref(this, GP.PREFS_IfUploading, false)) {
	    	llShare1.setVisibility(View.GONE);
	    	llShare2.setVisibility(View.VISIBLE);
	    }
	    else {
	    	llShare1.setVisibility(View.VISIBLE);
	    	llShare2.setVisibility(View.GONE);
	    }

	    ll31 = (LinearLayout) findViewById(R.id.layout31);
	    ll32 = (LinearLayout) findViewById(R.id.layout32);
	    rg0 = (RadioGroup) findViewById(R.id.radioGroup0);
	    rb01 = (RadioButton) findViewById(R.id.rbImmediateShare);
	    rb02 = (RadioButton) findViewById(R.id.rbLaterShare);
	    // Registered before rb01.setChecked(true) so that call runs the first branch. The second
	    // branch uses etFromTime, which is assigned further down, and it cannot run before then.
	    rg0.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == rb01.getId()) {
					ll31.setVisibility(View.VISIBLE);
					ll32.setVisibility(View.GONE);
					bImmediateShare = true;
				}
				else if(checkedId == rb02.getId()) {
					ll31.setVisibility(View.GONE);
					ll32.setVisibility(View.VISIBLE);
					bImmediateShare = false;
					etFromTime.requestFocus();
				}
			}});
	    rb01.setChecked(true);
		
		etRouteName1 = (EditText) findViewById(R.id.route_name1);
		etRouteName2 = (EditText) findViewById(R.id.route_name2);
		etFromTime = (EditText) findViewById(R.id.timefrom);
		etToTime = (EditText) findViewById(R.id.timeto);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		btnExit = (Button) findViewById(R.id.btnExit);
		cbxShareRoute = (CheckBox) findViewById(R.id.cbxShareRoute);
		cbxSharePhoto1 = (CheckBox) findViewById(R.id.cbxSharePhoto1);
		cbxSharePhoto2 = (CheckBox) findViewById(R.id.cbxSharePhoto2);
		
		long current = System.currentTimeMillis();
		// Default range is the last 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms before now.
		etFromTime.setText(GP.long2Date(current - 24 * 60 * 60 * 1000, 16));
		etToTime.setText(GP.long2Date(current, 16));
		
        etFromTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields launch the same picker with the same request code, so this
				// preference is the only thing that tells onActivityResult which field to fill.
				GP.setPref(v.getContext(), GP.PREFS_FromTimeOrToTime, "fromTime");
				intentDateTimePicker.putExtra(GP.intentExtraName_datetime, etFromTime.getText().toString());
				ShareActivity.this.startActivityForResult(intentDateTimePicker, GP.RESULT_OK_DATETIME);
			}});
        etToTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GP.setPref(v.getContext(), GP.PREFS_FromTimeOrToTime, "toTime");
				intentDateTimePicker.putExtra(GP.intentExtraName_datetime, etToTime.getText().toString());
				ShareActivity.this.startActivityForResult(intentDateTimePicker, GP.RESULT_OK_DATETIME);
			}});
        
        btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				StringBuilder strSms = new StringBuilder(GP.BeginOfRouteInfo);
				String strNickname = GP.getPref(context, GP.PREFS_Nickname, "");
				Boolean bRightTime = true;			
				
				// With no nickname the handler only opens NicknameSetting and returns; the screen
				// stays open so the user can press upload again.
				if(strNickname.equals("")) {
					startActivity(new Intent(context, NicknameSetting.class));
				}
				else {
					// Blocks repeat clicks while the handler runs; it is restored just before
					// finish.
					btnUpload.setClickable(false);
					if(bImmediateShare) {
						strRouteName = GP.wellformedString(etRouteName1.getText().toString());
						strFromTime = GP.long2Date(System.currentTimeMillis(), 16);
						strToTime = "2112-01-01"; // Forcely setting this to a very late date
						// An empty name falls back to the routeBeginHint text followed by the
						// start time.
						if(strRouteName.equals(""))
							strRouteName = new StringBuilder(100).append(res.getString(R.string.routeBeginHint)).append(strFromTime).toString();
						GP.setPref(context, GP.PREFS_RouteName, strRouteName);
						GP.setPref(context, GP.PREFS_RouteBeginTime, System.currentTimeMillis());
						// Together with the begin time and name stored above, this makes the next
						// opening of this screen show the continue/stop layout.
						GP.setPref(context, GP.PREFS_IfUploading, true); // It's set back to "false" when user decides to stop share his/her info.
						
						cbxSharePhoto1.isChecked();
						// Message layout: GP.BeginOfRouteInfo, then name, nickname, from time and
						// to time, each separated by GP.seperator.
						strSms.append(strRouteName)
								.append(GP.seperator).append(strNickname)
								.append(GP.seperator).append(strFromTime)
								.append(GP.seperator).append(strToTime);
						uploadMessageToServer(strSms.toString());
						GP.makeToast(context, new StringBuilder(100)
							.append(res.getString(R.string.routeHint11)).append(res.getString(R.string.routeHint12)).toString());
					}
					else{
						strFromTime = GP.wellformedString(etFromTime.getText().toString());
						strToTime = GP.wellformedString(etToTime.getText().toString());
						// Timestamp.valueOf needs seconds (yyyy-[m]m-[d]d hh:mm:ss), so a
						// 16-character value gets ":00" appended to give 19 characters.
						if(strFromTime.length() == 16) strFromTime += ":00";
						if(strToTime.length() == 16) strToTime += ":00";
						
						lCurrentTime = System.currentTimeMillis();
						try{
							lFromTime = Timestamp.valueOf(strFromTime).getTime();
							lToTime = Timestamp.valueOf(strToTime).getTime();
						}
						catch(IllegalArgumentException e){
							bRightTime = false;
						}
			
						// Validity check
						if(lFromTime > lCurrentTime || lToTime > lCurrentTime || lFromTime >= lToTime) {
							bRightTime = false;
						}
			
						if(!bRightTime) {
							GP.makeToast(context, res.getString(R.string.errorOfFromtimeOrTotime));
						}
						else {
							strRouteName = GP.wellformedString(etRouteName2.getText().toString());
							if(strRouteName.equals(""))
								strRouteName = new StringBuilder(100).append(res.getString(R.string.routeBeginHint)).append(strFromTime).toString();

							GP.setPref(context, GP.PREFS_RouteName, strRouteName);
							GP.setPref(context, GP.PREFS_Nickname, strNickname);
							
							// If neither box is checked, nothing is sent, but the handler still
							// reaches finish below.
							if(cbxShareRoute.isChecked() || cbxSharePhoto2.isChecked()) {
								strSms.append(strRouteName)
										.append(GP.seperator).append(strNickname)
										.append(GP.seperator).append(strFromTime)
										.append(GP.seperator).append(strToTime);
								uploadMessageToServer(strSms.toString());
								// Runs on a separate thread via PreviousInfoUploader, so the click
								// handler does not wait for the copy.
								if(cbxShareRoute.isChecked()) uploadPreviousRoute(lFromTime, lToTime);
								if(cbxSharePhoto2.isChecked()) {
									intentChoosePhotoShare.putExtra(GP.intentExtraName_fromTime, lFromTime);
									intentChoosePhotoShare.putExtra(GP.intentExtraName_toTime, lToTime);
									startActivity(intentChoosePhotoShare);
								}
							}						
						}
					}	    
					
					btnUpload.setClickable(true);
					// Reached on every path past the nickname check, including failed validation,
					// so an error toast shows as the screen closes.
					finish();
				}
			}});
        
        btnExit.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}});
        
        strRouteName = GP.getPref(this,GP.PREFS_RouteName, "");
        // With no stored begin time the default is 0L, which is passed to GP.long2Date as is.
        strFromTime = GP.long2Date(GP.getPref(this, GP.PREFS_RouteBeginTime, 0L), 16);
        tvRouteName = (TextView) findViewById(R.id.routeName);
    	tvBeginTime = (TextView) findViewById(R.id.beginTime);
    	tvRouteName.setText(strRouteName);
    	tvBeginTime.setText(strFromTime);
    	
    	btnContinueShare = (Button) findViewById(R.id.btnContinueShare);
    	btnStopShare = (Button) findViewById(R.id.btnStopShare);
    	btnContinueShare.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		finish();
        	}});
    	btnStopShare.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// Stop message is GP.BeginOfRouteEndTime, the route name, GP.seperator and the
				// current time; the flag is then cleared so the next opening shows the start
				// layout again.
				strToTime = GP.long2Date(System.currentTimeMillis(), 19);
				uploadMessageToServer(GP.BeginOfRouteEndTime + strRouteName + GP.seperator + strToTime);
				
				GP.setPref(context, GP.PREFS_IfUploading, false);
				GP.makeToast(context, 
						new StringBuilder(100).append(res.getString(R.string.routeHint11)).append(res.getString(R.string.routeHint13)).toString());
        		finish();
        	}});
    			
	}
			
	@Override
    protected void onResume() {
    	super.onResume();
    }
	
	@Override 
	public void onDestroy() { 
		super.onDestroy(); 
		if(gpsDB != null) gpsDB.close();
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result without data is ignored, and only the GP.RESULT_OK_DATETIME result code is
    	// handled; the request code is not checked.
    	if (data != null) {
    		Bundle b = data.getExtras();
    		switch (resultCode) {
    		case GP.RESULT_OK_DATETIME: // date/time chosen in DateTimePicker
    			String strDateTime;
    			String strT;
    			strDateTime = b.getString(GP.intentExtraName_datetime);
    			// Defaults to "fromTime" if the preference was never set; any other stored value
    			// fills the to field.
    			strT = GP.getPref(this, GP.PREFS_FromTimeOrToTime,"fromTime");
    			if(strT.equals("fromTime")) {
    				etFromTime.setText(strDateTime);
    				etToTime.requestFocus();
    			}
    			else {
    				etToTime.setText(strDateTime);
    			}
    			break;
    		} 
    	} 
    }
	
	/**
	 * The message is stored first and the service started afterwards; intentUploader is shared, so
	 * its command-kind extra is overwritten on each call.
	 */
	private void uploadMessageToServer(String sms) {
		gpsDB.saveInSentOutTable(GP.CMDKIND_SMS, GP.convertSmsToArray(context, sms));
		intentUploader.putExtra(GP.intentExtraName_sentOutCmdKind, 
				GP.CMDKIND_SMS);
		startService(intentUploader);
	}
	
	private void uploadPreviousRoute(long lFromTime, long lToTime) {
		new Thread(new PreviousInfoUploader(this, lFromTime, lToTime)).start();
	}
	
	/**
	 * Opens its own MyDatabaseAdapter in the constructor, on the calling thread, and closes it
	 * when run ends, separately from the activity's gpsDB, which onDestroy may close earlier.
	 */
	private class PreviousInfoUploader implements Runnable {
    	MyDatabaseAdapter gpsDB;
    	long ft, tt;
    	
    	public PreviousInfoUploader(Context ctx, long ft, long tt) {
    		gpsDB = new MyDatabaseAdapter(ctx);
    		gpsDB.open();
    		this.ft = ft;
    		this.tt = tt;
    	}
    	
    	@Override
    	public void run() {
    		gpsDB.savePreviousInfoToSentOutTable(ft, tt);
    		gpsDB.close();
    		intentUploader.putExtra(GP.intentExtraName_sentOutCmdKind, 
					GP.CMDKIND_SENDPREVIOUSINFO);
    		// Started only after the rows for the ft–tt range have been saved, with kind
    		// CMDKIND_SENDPREVIOUSINFO.
    		startService(intentUploader);
    	}
    }
}
