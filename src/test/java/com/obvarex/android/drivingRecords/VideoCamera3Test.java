/*
 * Runs VideoCamera3 under Robolectric: each test builds the activity through setup, then works its
 * buttons, menu, recorder listener and location provider. It checks the activities started, the
 * recorder state, stored GPS rows, screen text and what ServerStub printed. A shadow whose
 * Camera.open throws lets one test cover a camera that cannot be opened.
 */
package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Start, record, GPS log, photo, and a camera that cannot be opened. */
public class VideoCamera3Test extends AppCase {

    private VideoCamera3 start() {
        return Robolectric.buildActivity(VideoCamera3.class).setup().get();
    }

    /**
     * getNextStartedActivity takes the started intent off the queue, so successive calls see
     * successive starts.
     */
    private String nextActivity(VideoCamera3 a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startTakesSavedSettingsAndOpensShareVideoListAndSettings() {
        // The period is in minutes: 10 becomes 10 × 60000 = 600000 ms, and the 1 in the next test
        // gives 60000.
        GP.setPref(app, "pref_video_period", "10");
        GP.setPref(app, "pref_continuous_video", false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("354533081234567");
        VideoCamera3 a = start();
        assertEquals(600000, VideoCamera3.mMaxVideoDurationInMs);
        assertFalse(VideoCamera3.isContinuousVideo);
        assertEquals("354533081234567", GP.getIMEI(app));

        a.findViewById(R.id.btnShare).performClick();
        assertEquals(ShareActivity.class.getName(), nextActivity(a));
        a.findViewById(R.id.ivGallery).performClick();
        assertEquals(VideoFileList.class.getName(), nextActivity(a));
        shadowOf(a).clickMenuItem(R.string.miSetting);
        assertEquals(MyPreferencesActivity.class.getName(), nextActivity(a));
    }

    @Test
    public void recordsIntoTheCameraFolderAndGoesOnAtMaxDurationOnlyWhenContinuous() {
        GP.setPref(app, "pref_video_period", "1");
        VideoCamera3 a = start();
        Button btnVideo = a.findViewById(R.id.btnVideo);
        btnVideo.performClick();
        MediaRecorder first = a.mMediaRecorder;
        assertTrue(shadowOf(first).getOutputPath().startsWith(CAMERA.getPath() + "/VID_"));
        assertTrue(CAMERA.isDirectory());
        assertEquals(60000, shadowOf(first).getMaxDuration());
        assertEquals("Stop video", btnVideo.getText().toString());

        // With continuous recording left as the prefs give it, reaching the limit swaps in a new
        // recorder.
        shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNotNull(a.mMediaRecorder);
        assertNotSame(first, a.mMediaRecorder);

        // The static flag is read when the limit is reached, so clearing it here makes the next
        // limit stop recording and reset the button text.
        VideoCamera3.isContinuousVideo = false;
        MediaRecorder second = a.mMediaRecorder;
        shadowOf(second).getInfoListener().onInfo(second, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertNull(a.mMediaRecorder);
        assertEquals("Start video", btnVideo.getText().toString());

        // A start followed by a stop leaves no recorder behind.
        btnVideo.performClick();
        btnVideo.performClick();
        assertNull(a.mMediaRecorder);
    }

    /**
     * Longitude and speed are fixed: 10 m/s is 10 × 3.6 = 36 km/h, the speed the tests expect.
     * Elapsed realtime follows the fix time, in nanoseconds.
     */
    private static Location fix(long time, double latitude, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(latitude);
        l.setLongitude(116.39);
        l.setSpeed(10f);
        l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos(time * 1000000);
        return l;
    }

    @Test
    public void acceptedFixesAreLoggedShownMeasuredAndSharedLive() throws Exception {
        GP.setPref(app, GP.PREFS_IfUploading, true);
        VideoCamera3 a = start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Cut to whole seconds so the fix time matches what long2Date with 19 characters shows.
        long t = System.currentTimeMillis() / 1000 * 1000;
        for (Location l : new Location[] {fix(t - 5000, 39.9, 5f), fix(t, 39.9005, 5f), fix(t + 1000, 39.91, 100f)}) {
            shadowOf(lm).simulateLocation(l);
            // Idling the main looper delivers each fix before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }

        MyDatabaseAdapter db = new MyDatabaseAdapter(app);
        db.open();
        Cursor c = db.fetchGpsRecords(0, Long.MAX_VALUE, false);
        // Only two rows are stored: the third fix, with 100 m accuracy and a jump to 39.91, is not
        // among them, and the screen and distance reflect only the first two.
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(36.0f, c.getFloat(4), 0.01f);
        c.close();
        db.close();
        assertEquals(GP.long2Date(t, 19), ((TextView) a.findViewById(R.id.gpsTime)).getText().toString());
        assertEquals("36.0km/h", ((TextView) a.findViewById(R.id.gpsSpeed)).getText().toString());
        // The distance pref holds the distance between the two stored fixes.
        assertEquals(GP.getDistance(39.9f, 116.39f, 39.9005f, 116.39f), GP.getPref(app, GP.PREFS_GPSDistance, 0f), 0.01f);

        // With uploading on, the second fix is queued and sent, and ServerStub prints its latitude
        // as 39.90050.
        runServices(2);
        List<String> out = printed();
        assertTrue(out.toString(), out.contains("gps " + GP.long2Date(t, 19) + " lat=39.90050 lng=116.39000"));
    }

    @Test
    public void aPhotoIsStoredAndThePastRangeShareFindsIt() {
        VideoCamera3 a = start();
        a.findViewById(R.id.btnPhoto).performClick();
        ChoosePhotoShare chooser = Robolectric.buildActivity(ChoosePhotoShare.class, new android.content.Intent()
                .putExtra(GP.intentExtraName_fromTime, 0L)
                .putExtra(GP.intentExtraName_toTime, System.currentTimeMillis())).setup().get();
        // The range from 0 to now covers the photo just taken, so the chooser lists one item.
        assertEquals(1, chooser.getListView().getCount());
    }

    /**
     * Robolectric shadow that makes Camera.open throw; only the test that names it in its Config
     * uses it.
     */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotBeOpenedIsReportedAndTheOtherButtonsStillWork() {
        VideoCamera3 a = start();
        // The failure is shown as a toast. With no camera the video button creates no recorder,
        // while sharing still starts its activity.
        assertEquals("Cannot connect to the camera.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnVideo).performClick();
        assertNull(a.mMediaRecorder);
        a.findViewById(R.id.btnShare).performClick();
        assertEquals(ShareActivity.class.getName(), nextActivity(a));
    }
}
