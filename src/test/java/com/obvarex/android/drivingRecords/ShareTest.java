package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Share now, share a past range (route and photos) and the photo chooser. */
public class ShareTest extends AppCase {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000;
    private MyDatabaseAdapter db;

    @Before
    public void openDbWithNickname() {
        db = new MyDatabaseAdapter(app);
        db.open();
        // Sharing needs a nickname; one test clears it to check that NicknameSetting opens
        // instead.
        GP.setPref(app, GP.PREFS_Nickname, "Tom");
    }

    @After
    public void closeDb() {
        db.close();
    }

    private ShareActivity share() {
        return Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ShareActivity later(long from, long to, int box) {
        ShareActivity a = share();
        // Switches to share-later first, so the later form's route name and times are the ones
        // read.
        a.findViewById(R.id.rbLaterShare).performClick();
        ((TextView) a.findViewById(R.id.route_name2)).setText("Past drive");
        ((TextView) a.findViewById(R.id.timefrom)).setText(GP.long2Date(from, 16));
        ((TextView) a.findViewById(R.id.timeto)).setText(GP.long2Date(to, 16));
        // box picks what to share: the route or the photos.
        a.findViewById(box).performClick();
        a.findViewById(R.id.btnUpload).performClick();
        return a;
    }

    // The app stamps rows with the time they are made; this moves one into the past.
    private void age(String table, long id, long ms) {
        // Writes makeTime straight in SQLite; id is the row id that savePhoto or saveTravelMessage
        // returned.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("drivingRecords01.sql").getPath(), null, 0);
        sql.execSQL("UPDATE " + table + " SET makeTime = makeTime - ? WHERE _id = ?", new Object[] {ms, id});
        sql.close();
    }

    private String line(String start) {
        for (String l : printed()) if (l.startsWith(start)) return l;
        // When no line matches, the whole list comes back, so a failed match shows everything the
        // server printed.
        return printed().toString();
    }

    @Test
    public void shareNowSendsTheStartShowsTheStopPanelNextTimeAndStopSendsTheEnd() throws Exception {
        String today = GP.long2Date(System.currentTimeMillis(), 10);
        ShareActivity a = share();
        ((TextView) a.findViewById(R.id.route_name1)).setText("Morning drive");
        a.findViewById(R.id.btnUpload).performClick();
        assertTrue(a.isFinishing());
        runServices(1);
        // Share-now sends the route name, the nickname, the start time to the minute and a fixed
        // far end date.
        assertTrue(line("message ATRI>").matches("message ATRI>Morning drive>~<Tom>~<" + today + " \\d\\d:\\d\\d>~<2112-01-01"));

        ShareActivity b = share();
        // While a route is being shared, the screen opens on the stop panel instead of the form.
        assertEquals(View.GONE, b.findViewById(R.id.setting_share_content).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.layoutShare2).getVisibility());
        assertEquals("Morning drive", text(b, R.id.routeName));
        assertEquals(GP.long2Date(GP.getPref(app, GP.PREFS_RouteBeginTime, 0L), 16), text(b, R.id.beginTime));
        b.findViewById(R.id.btnContinueShare).performClick();
        // Continue leaves the share running and only closes the screen.
        assertTrue(b.isFinishing());

        share().findViewById(R.id.btnStopShare).performClick();
        runServices(1);
        // Stop sends ATET with the route name and the stop time to the second, and the next screen
        // shows the form again.
        assertTrue(line("message ATET>").matches("message ATET>Morning drive>~<" + today + " \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, share().findViewById(R.id.setting_share_content).getVisibility());
    }

    @Test
    public void aBlankRouteNameSendsTheHintWithTheStartTime() throws Exception {
        share().findViewById(R.id.btnUpload).performClick();
        runServices(1);
        // A blank name falls back to a hint that begins with "Route from" and the start date.
        assertTrue(line("message ATRI>").startsWith("message ATRI>Route from " + GP.long2Date(System.currentTimeMillis(), 10)));
    }

    @Test
    public void aPastRangeSendsTheRouteMessageAndEveryGpsAndMessageRowOfItOnce() throws Exception {
        // from is rounded down to a whole minute three hours ago, so the minute-precision times
        // typed into the form match it exactly.
        long from = System.currentTimeMillis() / 60000 * 60000 - 3 * HOUR;
        for (int i = 1; i <= 3; i++) db.saveGpsInfo(from + i * 60000, 39.9f, 116.39f, 50f, 36f, 0f);
        // A fix one minute before from lies outside the range and must not be sent.
        db.saveGpsInfo(from - 60000, 39.9f, 116.39f, 50f, 36f, 0f);
        // The message is made now and then aged two hours, which puts it inside the range, which
        // ends 59 minutes ago.
        age("tMessage", db.saveTravelMessage(app, "Traffic jam"), 2 * HOUR);
        later(from, from + 2 * HOUR + 60000, R.id.cbxShareRoute);
        // Waits for and runs two service starts before reading the output.
        runServices(2);

        List<String> out = printed();
        assertTrue(out.contains("message ATRI>Past drive>~<Tom>~<" + GP.long2Date(from, 16) + ":00>~<"
                + GP.long2Date(from + 2 * HOUR + 60000, 16) + ":00"));
        assertEquals(3, out.stream().filter(l -> l.startsWith("gps ")).distinct().count());
        // A distinct count and a total count of 3 show that each in-range fix was sent exactly
        // once and the out-of-range fix not at all.
        assertEquals(3, out.stream().filter(l -> l.startsWith("gps ")).count());
        assertTrue(out.contains("message Traffic jam"));
    }

    @Test
    public void aWrongRangeIsRefusedAndNoNicknameAsksForOne() {
        long now = System.currentTimeMillis();
        String error = app.getString(R.string.errorOfFromtimeOrTotime);
        // A range that ends before it starts is refused, and so is one reaching a day ahead;
        // neither queues an upload.
        later(now - HOUR, now - 2 * HOUR, R.id.cbxShareRoute);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        later(now - HOUR, now + 24 * HOUR, R.id.cbxShareRoute);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        GP.setPref(app, GP.PREFS_Nickname, "");
        ShareActivity a = later(now - 2 * HOUR, now - HOUR, R.id.cbxShareRoute);
        // With the nickname cleared, Upload opens NicknameSetting and still queues nothing.
        assertEquals(NicknameSetting.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pastRangePhotosAreListedAndOnlyTheTickedOneIsSent() throws Exception {
        long now = System.currentTimeMillis();
        // Photos aged 1 h and 59 min fall in the last two hours, and the one aged 5 h does not.
        age("tPhoto", db.savePhoto(app, new byte[10], "Bridge"), HOUR);
        age("tPhoto", db.savePhoto(app, new byte[20], "Lake"), HOUR - 60000);
        age("tPhoto", db.savePhoto(app, new byte[30], "Old town"), 5 * HOUR);
        Intent chooser = shadowOf(later(now - 2 * HOUR, now, R.id.cbxSharePhoto2)).getNextStartedActivity();
        ChoosePhotoShare c = Robolectric.buildActivity(ChoosePhotoShare.class, chooser).setup().get();
        ListView list = c.getListView();
        // Only the two in-range photos are listed.
        assertEquals(2, list.getCount());
        // The rows follow the cursor, which lists the newer photo first, so Bridge, the older one,
        // is at position 1.
        assertTrue(list.getItemAtPosition(1).toString().endsWith("Bridge"));

        list.setItemChecked(1, true);
        c.findViewById(R.id.btnConfirm).performClick();
        assertTrue(c.isFinishing());
        // Runs two queued service starts, and the chooser's uploader is among them.
        runServices(2);
        List<String> out = printed();
        assertTrue(out.toString(), out.contains("photo Bridge bytes=10"));
        // Only the ticked photo, 10 bytes long, reaches the server.
        assertEquals(1, out.stream().filter(l -> l.startsWith("photo ")).count());
    }

    @Test
    public void theChooserSaysWhenTheRangeHasNoPhotoAndWhenNoneIsTicked() {
        ChoosePhotoShare c = Robolectric.buildActivity(ChoosePhotoShare.class, new Intent()
                .putExtra(GP.intentExtraName_fromTime, 0L).putExtra(GP.intentExtraName_toTime, 1000L)).setup().get();
        // The range 0–1000 ms holds no photo, so the chooser shows NoPhoto at once.
        assertEquals(app.getString(R.string.NoPhoto), ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.btnConfirm).performClick();
        assertEquals(app.getString(R.string.NoPhotoChoosed), ShadowToast.getTextOfLatestToast());
        // Confirm with nothing ticked shows a toast and keeps the chooser open.
        assertFalse(c.isFinishing());
    }
}
