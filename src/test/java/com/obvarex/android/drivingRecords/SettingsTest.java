package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Settings, set nickname, pick date and time. */
public class SettingsTest extends AppCase {

    // What the preference's dialog does with a value the user typed.
    private static boolean change(EditTextPreference p, String value) {
        // A refused value never reaches setText, so the stored text stays as it was.
        if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) return false;
        p.setText(value);
        return true;
    }

    @Test
    public void settingsStoreEachValueRefuseBadOnesAndUploadThePersonalInfo() throws Exception {
        GP.setIMEI(app, "351234567AbCdEf");
        MyPreferencesActivity a = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        assertTrue(change((EditTextPreference) a.findPreference("pref_gps_interval"), "5"));
        // The value typed as text comes back from the preferences as the int 5.
        assertEquals(5, GP.getPref(app, GP.PREFS_GPSInterval, 0));
        assertTrue(change((EditTextPreference) a.findPreference("pref_video_period"), "10"));
        // Ten minutes is 10 × 60 × 1000 = 600,000 ms, written straight into VideoCamera3's static
        // field.
        assertEquals(600000, VideoCamera3.mMaxVideoDurationInMs);
        CheckBoxPreference continuous = (CheckBoxPreference) a.findPreference("pref_continuous_video");
        assertTrue(continuous.getOnPreferenceChangeListener().onPreferenceChange(continuous, false));
        // Accepting false also clears the static flag that VideoCamera3.onInfo reads.
        assertFalse(VideoCamera3.isContinuousVideo);

        EditTextPreference pwd = (EditTextPreference) a.findPreference("pref_pwd");
        // No password is stored in this test, so the field shows 012345 and its summary ends with
        // it.
        assertEquals("012345", pwd.getText());
        assertTrue(pwd.getSummary().toString().endsWith("012345"));

        EditTextPreference nickname = (EditTextPreference) a.findPreference(GP.PREFS_Nickname);
        // A nickname made only of spaces is refused with the emptyString toast.
        assertFalse(change(nickname, "  "));
        assertEquals(app.getString(R.string.emptyString), ShadowToast.getTextOfLatestToast());
        assertTrue(change(nickname, "Tom"));
        EditTextPreference loginName = (EditTextPreference) a.findPreference("pref_login_name");
        // Seven digits are refused and eight accepted.
        assertFalse(change(loginName, "1234567"));
        assertEquals(app.getString(R.string.inputCorrectMobileNo), ShadowToast.getTextOfLatestToast());
        assertTrue(change(loginName, "12345678"));

        // peek leaves the intent queued so runServices can still take it, and kind 82 is the
        // personal-info upload.
        Intent uploader = shadowOf(app).peekNextStartedService();
        assertEquals(82, uploader.getIntExtra(GP.intentExtraName_sentOutCmdKind, 0));
        runServices(1);
        // The server line joins login name, nickname and password with >~<.
        assertTrue(printed().contains("personal info 12345678>~<Tom>~<012345"));
    }

    @Test
    public void aNicknameIsRefusedWhenBlankStoredForShareAndSettingsAndExitSavesNothing() {
        NicknameSetting a = Robolectric.buildActivity(NicknameSetting.class).setup().get();
        EditText name = a.findViewById(R.id.nickname);
        name.setText("  ");
        a.findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.inputCorrectNickname), ShadowToast.getTextOfLatestToast());
        // A refused nickname keeps the screen open.
        assertFalse(a.isFinishing());
        name.setText("Tom");
        a.findViewById(R.id.btnConfirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals("Tom", GP.getPref(app, GP.PREFS_Nickname, ""));
        MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        // The settings screen reads the same key, so it shows what NicknameSetting saved.
        assertEquals("Tom", ((EditTextPreference) settings.findPreference(GP.PREFS_Nickname)).getText());

        NicknameSetting b = Robolectric.buildActivity(NicknameSetting.class).setup().get();
        ((EditText) b.findViewById(R.id.nickname)).setText("Ann");
        // Exit finishes without saving, so Ann is dropped and Tom stays.
        b.findViewById(R.id.btnExit).performClick();
        assertTrue(b.isFinishing());
        assertEquals("Tom", GP.getPref(app, GP.PREFS_Nickname, ""));
    }

    private static DateTimePicker picker(String value) {
        return Robolectric.buildActivity(DateTimePicker.class,
                new Intent().putExtra(GP.intentExtraName_datetime, value)).setup().get();
    }

    @Test
    public void thePickerShowsTheValueFollowsChangesAndReturnsItWithCode16() {
        DateTimePicker a = picker("2026-03-05 08:07");
        TextView shown = a.findViewById(R.id.tTextView);
        assertEquals("2026-03-05 08:07", shown.getText().toString());
        ((DatePicker) a.findViewById(R.id.dPicker)).updateDate(2026, 3, 9);
        ((TimePicker) a.findViewById(R.id.tPicker)).setCurrentHour(21);
        // DatePicker months count from 0, so the month 3 set above shows as 04; only the hour was
        // changed, so the minutes stay 07.
        assertEquals("2026-04-09 21:07", shown.getText().toString());
        a.findViewById(R.id.btnConfirm).performClick();
        // The result intent returns the chosen time under the same extra name it came in with.
        assertEquals(16, shadowOf(a).getResultCode());
        assertEquals("2026-04-09 21:07", shadowOf(a).getResultIntent().getStringExtra(GP.intentExtraName_datetime));

        String today = GP.long2Date(System.currentTimeMillis(), 10);
        // A value that cannot be parsed falls back to the current time, so the field starts with
        // today's date.
        assertTrue(((TextView) picker("soon").findViewById(R.id.tTextView)).getText().toString().startsWith(today));
    }
}
