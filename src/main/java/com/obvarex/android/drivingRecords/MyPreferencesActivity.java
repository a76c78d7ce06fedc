/*
 * Settings screen that loads stored values from the shared-preferences file named by GP.PREFS_NAME
 * into its preference widgets and receives each edit through onPreferenceChange. GPS interval
 * edits go to GP prefs, and video edits set static fields on VideoCamera3. Nickname and login name
 * edits are checked, and once both are non-blank they are queued in the database's sent-out table
 * and the TS2 service is started to upload them. The password is built from the last six
 * characters of the stored IMEI and is shown read-only.
 */
package com.obvarex.android.drivingRecords;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvarex.android.drivingRecords.common.TS2;

public class MyPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private EditTextPreference gpsInterval, videoPeriod, nickname, loginName, pwd;
	private CheckBoxPreference continuousVideo;
	private SharedPreferences sp;
	private MyDatabaseAdapter gpsDB;
	private Intent intentUploader;
	private String strGpsInterval, strVideoPeriod, strNickname, strLoginName, strPwd, strIMEI;
	private boolean isContinuousVideo;
	private String strLocale;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mypreferences);	// set prefs
        
        // set default value 
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName(GP.PREFS_NAME);  
        sp = pm.getSharedPreferences();
        
        // Opened for the life of the screen because uploadPersonalInfo writes to it; onDestroy
        // closes it.
        gpsDB = new MyDatabaseAdapter(this);
		gpsDB.open();
        
        gpsInterval = (EditTextPreference) findPreference("pref_gps_interval");	// get reference to preference
        gpsInterval.setOnPreferenceChangeListener(this);	// set on change listener on that preference for receiving any value change
        // Stored values are copied into each widget by hand, falling back to these defaults when a
        // key is missing.
        strGpsInterval = sp.getString("pref_gps_interval", "1");	// read value	
        gpsInterval.setText(strGpsInterval);	// set default value
        
        videoPeriod = (EditTextPreference) findPreference("pref_video_period");	// get reference to preference
        videoPeriod.setOnPreferenceChangeListener(this);	// set on change listener on that preference 
        strVideoPeriod = sp.getString("pref_video_period", "30");
        videoPeriod.setText(strVideoPeriod);	// set default value
        
        continuousVideo = (CheckBoxPreference) findPreference("pref_continuous_video");	// get reference to preference
        continuousVideo.setOnPreferenceChangeListener(this);	// set on change listener on that preference 
        isContinuousVideo = sp.getBoolean("pref_continuous_video", true);
        continuousVideo.setChecked(isContinuousVideo);	// set default value
        
        nickname = (EditTextPreference) findPreference(GP.PREFS_Nickname);	// get reference to preference
        nickname.setOnPreferenceChangeListener(this);	// set on change listener on that preference 
        strNickname = GP.wellformedString(sp.getString(GP.PREFS_Nickname, ""));
        nickname.setText(strNickname);	// set default value
        
        loginName = (EditTextPreference) findPreference("pref_login_name");	// get reference to preference
        loginName.setOnPreferenceChangeListener(this);	// set on change listener on that preference 
        strLoginName = GP.wellformedString(sp.getString("pref_login_name", ""));
        loginName.setText(strLoginName);	// set default value
        
        pwd = (EditTextPreference) findPreference("pref_pwd");
        // substring(9, 15) takes characters 9 through 14 and throws if the IMEI is shorter than 15
        // characters; the default of fifteen zeros gives "000000".
        strIMEI = GP.getPref(this, GP.PREFS_IMEI, "000000000000000");
		strPwd = convertToDigital(strIMEI.substring(9, 15));
        pwd.setText(strPwd);
        // The password is appended to the summary text, and the field is disabled with no change
        // listener, so it can only be viewed.
        pwd.setSummary(pwd.getSummary() + strPwd);
        pwd.setEnabled(false);
        
        intentUploader = new Intent(this, TS2.class);
        // The display name of the locale picks which login-name length rule onPreferenceChange
        // applies.
        strLocale = getResources().getConfiguration().locale.getDisplayName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gpsDB.close();
    }
	
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false rejects the edit so the old value stays; only the nickname and
		// login-name checks do that.
		boolean result = true;
		if(preference == gpsInterval){  // gpsInterval_onChange
			try
			{
	    		// Non-numeric input is swallowed here: the edit is still accepted, but
	    		// GP.PREFS_GPSInterval keeps its old value.
	    		int num = Integer.parseInt(newValue.toString());
	    		GP.setPref(getApplicationContext(), GP.PREFS_GPSInterval, num);
			}
			catch(Exception e)
			{}
		} 
		
		if(preference == videoPeriod){  // videoPeriod_onChange
			try
			{
	    		int num = Integer.parseInt(newValue.toString());
	    		// Minutes become milliseconds, for example 30 gives 1,800,000; in int arithmetic,
	    		// values above 35791 overflow.
	    		VideoCamera3.mMaxVideoDurationInMs = num * 60  * 1000;
	    		Log.i(GP.TAG, "shared preference, video period=" + VideoCamera3.mMaxVideoDurationInMs);
			}
			catch(Exception e)
			{
				
			}
		}
		
		if(preference == continuousVideo){  // continuousVideo_onChange
			try
			{
	    		boolean value = (Boolean)newValue;
	    		VideoCamera3.isContinuousVideo = value;
			}
			catch(Exception e)
			{
				
			}
		}
		
		if(preference == nickname){  // nickname_onChange
			// The new value is passed in before it is saved, so the other field of the pair is
			// read from sp.
			strNickname = GP.wellformedString((String)newValue);
			if (strNickname.length() == 0)
			{
				GP.makeToast(this, this.getString(R.string.emptyString));
				return false;
			}
			uploadPersonalInfo(strNickname, sp.getString("pref_login_name", ""));
		}
		
		if(preference == loginName){  // loginName_onChange
			strLoginName = GP.wellformedString((String)newValue);
			// When the locale name contains that text, exactly 11 characters are required;
			// otherwise at least 8.
			if (strLocale.indexOf("中国") >= 0){
				if (strLoginName.length() != 11)
				{
					GP.makeToast(this, this.getString(R.string.inputCorrectMobileNo));
					return false;
				}
			}
			else
			{
				if (strLoginName.length() < 8)
				{
					GP.makeToast(this, this.getString(R.string.inputCorrectMobileNo));
					return false;
				}
			}
			uploadPersonalInfo(sp.getString(GP.PREFS_Nickname, ""), strLoginName);
		}
		
		return result;
	}
	
	private void uploadPersonalInfo(String nickname, String loginName){	
		// Nothing is sent until both fields are non-blank, so the first of the two to be set
		// triggers no upload.
		if (loginName.trim().length() == 0 || nickname.trim().length() == 0)
			return;

		// The record is the login name, the nickname and the password, joined by GP.seperator.
		StringBuilder strSms = new StringBuilder(loginName).append(GP.seperator).append(nickname).append(GP.seperator).append(strPwd);
		gpsDB.saveInSentOutTable(GP.CMDKIND_LOGINSETTING, GP.convertSmsToArrayNoGps(strSms.toString()));
		// The command kind is saved in the table and also passed as an extra, so the service can
		// tell which kind of record to send.
		intentUploader.putExtra(GP.intentExtraName_sentOutCmdKind, GP.CMDKIND_LOGINSETTING);
		startService(intentUploader);  // request service to upload
		Log.d(GP.TAG, "personal info: sent out....");
	}
	
	/**
	 * Maps each hex letter to a digit by its distance from 'A' or 'a', so A or a gives 0 and F or
	 * f gives 5; for example "1A2b3F" becomes "102135". replace changes every copy of a letter,
	 * and the length never changes.
	 */
	private String convertToDigital(String strValue)
	{
		String strResult=strValue;
		char var;

		int iLength = strValue.length();
		for(int i=0; i < iLength; i++)
		{
			var = strResult.charAt(i);
			if((var >= 'A') && (var <= 'F'))
				strResult = strResult.replace(var, (char)(var-'A'+'0'));
			else if((var >= 'a') && (var <= 'f'))
				strResult = strResult.replace(var, (char)(var-'a'+'0'));
		}
		
		return strResult;
	}
	
	
}
