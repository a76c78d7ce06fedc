/*
 * Tests VideoFileList, VideoView2 and VideoView1 against a camera folder rebuilt before each test
 * with three files of set sizes and one modification time. A ContentProvider registered under the
 * media authority supplies start time and duration. play() seeds a GPS fix, builds a player and
 * lets its clock tick before the tests check the URI, time and speed text, and the next and
 * previous handling.
 */
package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The video list, playing the files in order (VideoView2), playing one file (VideoView1). */
public class VideoTest extends AppCase {
    /**
     * An hour ago, cut to whole seconds, so long2Date of T matches the files' last-modified time
     * as the list shows it.
     */
    private static final long T = (System.currentTimeMillis() / 1000 - 3600) * 1000;

    @Before
    public void makeVideos() throws IOException {
        clearCameraFolder();
        CAMERA.mkdirs();
        // Each entry is name:size, and setLength makes the file that long without writing data.
        // The 50-byte file falls under the 100-byte cut, so only two videos are listed.
        for (String name : new String[] {"a.mp4:512000", "b.mp4:3145728", "c.mp4:50"}) {
            File f = new File(CAMERA, name.split(":")[0]);
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                r.setLength(Long.parseLong(name.split(":")[1]));
            }
            f.setLastModified(T);
        }
    }

    // The videos as the app numbers them: in the folder's order, 100 bytes or more.
    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        // listFiles gives no fixed order, so the tests look files up here by index instead of by
        // name.
        for (File f : CAMERA.listFiles()) if (f.length() >= 100) paths.add(f.getPath());
        return paths;
    }

    private static List<String> rows(VideoFileList a) {
        List<String> rows = new ArrayList<>();
        ListView list = a.getListView();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        return rows;
    }

    @Test
    public void theListNumbersEachVideoWithItsTimeAndSizeAndOpensTheClickedOne() {
        VideoFileList a = Robolectric.buildActivity(VideoFileList.class).setup().get();
        List<String> rows = rows(a);
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            // The size text depends on which file landed at index i: 512000 / 1024 gives 500.0K,
            // and 3145728 / 1048576 gives 3.0M.
            String size = paths().get(i).endsWith("a.mp4") ? "500.0K" : "3.0M";
            assertEquals((i + 1) + ". " + GP.long2Date(T, 19) + "      " + size, rows.get(i));
        }
        // Clicking position 1 passes 1 to VideoView2 as the file number.
        a.getListView().performItemClick(null, 1, 1);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoView2.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra(GP.intentExtraName_videoFileNo, -1));
        a.findViewById(R.id.btnConfirm).performClick();
        assertTrue(a.isFinishing());

        // With no camera folder at all, the list is built empty.
        clearCameraFolder();
        CAMERA.delete();
        assertEquals(0, rows(Robolectric.buildActivity(VideoFileList.class).setup().get()).size());
    }

    /**
     * Registered under the media authority, each query answers one row placed by position into the
     * projection asked for: 65000 ms, two hours before T, and the first selection argument echoed
     * back. Each cursor handed out is kept in given so the test can check that all were closed.
     */
    public static class MediaStoreThatKnowsTheVideos extends ContentProvider {
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {65000, T - 7200000, args[0]});
            given.add(c);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aVideoTheMediaStoreKnowsShowsItsStartTimeAndDuration() {
        Robolectric.setupContentProvider(MediaStoreThatKnowsTheVideos.class, "media");
        List<String> rows = rows(Robolectric.buildActivity(VideoFileList.class).setup().get());
        // 65000 ms shows as 01:05, and the start time comes from the provider, not from the file's
        // date.
        assertEquals("1. " + GP.long2Date(T - 7200000, 19) + "      01:05", rows.get(0));
        // One query per listed video: two files of 100 bytes or more.
        assertEquals(2, MediaStoreThatKnowsTheVideos.given.size());
        for (Cursor c : MediaStoreThatKnowsTheVideos.given) assertTrue(c.isClosed());
    }

    // Starts a player whose videos last a minute, with a GPS fix at 36 km/h in its first second.
    private <A extends Activity> ActivityController<A> play(Class<A> player, Intent intent) throws InterruptedException {
        MyDatabaseAdapter db = new MyDatabaseAdapter(app);
        db.open();
        // The fix lies 300 ms past T minus the 60000 ms duration, inside the first second the
        // player shows.
        db.saveGpsInfo(T - 60000 + 300, 39.9f, 116.39f, 50f, 36f, 0f);
        db.close();
        ActivityController<A> c = Robolectric.buildActivity(player, intent).create();
        // The duration is set between create and start so the player already sees 60000 ms when it
        // starts.
        shadowOf((VideoView) c.get().findViewById(R.id.videoview)).setDuration(60000);
        c.start().resume();
        // A real 300 ms sleep plus 100 ms of looper time let the player's clock run before the
        // text is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlayerStepsThroughTheFilesAndShowsTimeAndSpeed() throws Exception {
        VideoView2 a = play(VideoView2.class, new Intent().putExtra(GP.intentExtraName_videoFileNo, 1)).get();
        VideoView video = a.findViewById(R.id.videoview);
        assertEquals(paths().get(1), shadowOf(video).getVideoURIString());
        // long2Date with 19 characters keeps whole seconds, so T - 60000 + 500 shows the same
        // second as the fix.
        assertEquals(GP.long2Date(T - 60000 + 500, 19) + "        36.0km/h", text(a, R.id.videoTime));
        assertEquals("00:00 / 01:00", text(a, R.id.elapsedTime));

        // The next and previous listeners are private fields of MediaController, so they are read
        // by reflection.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        View.OnClickListener next = ReflectionHelpers.getField(controller, "mNextListener");
        View.OnClickListener previous = ReflectionHelpers.getField(controller, "mPrevListener");
        // Next on the last of the two files keeps it, and previous stops at the first; after a
        // next, completion brings back the first file.
        next.onClick(null);
        assertEquals(paths().get(1), shadowOf(video).getVideoURIString());
        previous.onClick(null);
        previous.onClick(null);
        assertEquals(paths().get(0), shadowOf(video).getVideoURIString());
        next.onClick(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(paths().get(0), shadowOf(video).getVideoURIString());
    }

    @Test
    public void oneFileGivenByPathPlaysWithTimeAndSpeed() throws Exception {
        String path = paths().get(0);
        ActivityController<VideoView1> c = play(VideoView1.class, new Intent().putExtra(GP.intentExtraName_videoFileName, path));
        VideoView1 a = c.get();
        VideoView video = a.findViewById(R.id.videoview);
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertEquals(GP.long2Date(T - 60000 + 700, 19) + "        36.0km/h", text(a, R.id.videoTime));

        // Leaving the screen and coming back plays the same file again.
        c.pause().stop().restart().resume();
        assertEquals(path, shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(a.isFinishing());

        // Once the player is gone, its clock ticks no more.
        c.destroy();
        // After destroy, draining the looper and waiting 1100 ms of real time must leave nothing
        // posted, so no tick is still scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1100);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
