/*
 * Drives the upload service TS2 against ServerStub: rows are queued in the sent-out table, one
 * service start is made per kind, and each test reads what the server printed and counts the rows
 * still unsent. The cases cover each kind of row, a server that refuses connections, a row queued
 * while its packet is being built, and GPS rows that need two packets.
 */
package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obvarex.android.drivingRecords.common.TS2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** TS2 takes the sent-out queue to the server stand-in and marks what it acknowledged. */
public class UploadTest extends AppCase {
    private MyDatabaseAdapter db;

    @Before
    public void openDb() {
        db = new MyDatabaseAdapter(app);
        db.open();
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Each call queues one service start, with the kind carried as an intent extra.
     */
    private void startUploader(int kind) {
        app.startService(new Intent(app, TS2.class).putExtra(GP.intentExtraName_sentOutCmdKind, kind));
    }

    @Test
    public void queuedRowsOfEachKindReachTheServerAndAreMarkedSent() throws Exception {
        long t = System.currentTimeMillis();
        db.saveInSentOutTable(70, GP.convertSmsToArray(app, "Hello road"));
        db.saveInSentOutTable(82, GP.convertSmsToArrayNoGps("13800000000>~<Tom>~<102135"));
        db.saveInSentOutTable(65, GP.convertGpsToArray(t, 39.9f, -116.39f, 50f, 36f, 90f));
        db.saveInSentOutTable(74, GP.convertPhotoDescLatlngToArray(new byte[1000], "Bridge", t, t, new float[] {39.9f, 116.39f}, 0));
        for (int kind : new int[] {70, 82, 65, 74}) startUploader(kind);
        // One run for each of the four starts above.
        runServices(4);

        List<String> out = printed();
        assertTrue(out.toString(), out.contains("message Hello road"));
        assertTrue(out.contains("personal info 13800000000>~<Tom>~<102135"));
        // A negative longitude keeps its sign through the packet and both coordinates print to
        // five decimals, so -116.39f reads -116.39000.
        assertTrue(out.contains("gps " + GP.long2Date(t, 19) + " lat=39.90000 lng=-116.39000"));
        assertTrue(out.contains("photo Bridge bytes=1000"));
        for (int kind : new int[] {70, 82, 65, 74}) assertEquals(0, unsent(db, kind));
    }

    @Test
    public void rowsStayUnsentWhileTheServerIsDownAndGoOutOnTheNextStart() throws Exception {
        int live = GP.getServerTCPport(app);
        // Port 0 takes a free port from the system, and closing the socket at once leaves a port
        // nobody listens on, so the first upload cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            GP.setServerTCPport(app, closed.getLocalPort());
        }
        db.saveInSentOutTable(70, GP.convertSmsToArray(app, "Kept for later"));
        startUploader(70);
        runServices(1);
        assertEquals(1, unsent(db, 70));

        GP.setServerTCPport(app, live);
        startUploader(70);
        runServices(1);
        assertEquals(0, unsent(db, 70));
        // Exactly one printed line shows that the failed try sent nothing and the retry sent the
        // row once.
        assertEquals(1, printed().stream().filter(l -> l.equals("message Kept for later")).count());
    }

    @Test
    public void aRowQueuedWhileAPacketIsOnItsWayStaysUnsentAndKind87BuildsAPacket() {
        long t = System.currentTimeMillis();
        db.saveInSentOutTable(65, GP.convertGpsToArray(t, 39.9f, 116.39f, 50f, 36f, 0f));
        byte[] buf = db.fetchRecordAndMakeBuf(65, GP.NumberOfGpsRecordsSendOutOneTime);
        db.saveInSentOutTable(65, GP.convertGpsToArray(t + 1000, 39.9f, 116.39f, 50f, 36f, 0f));
        // The id is rebuilt the way ServerStub reads it, from bytes 0, 1, 3 and 4 around the kind
        // at byte 2, so bytes 0, 0, 1, 44 give 300. The row saved after the buffer was built is
        // not in that packet and stays unsent.
        db.setSentTime(buf[2], (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[3] & 0xff) << 8 | buf[4] & 0xff);
        assertEquals(1, unsent(db, 65));

        db.saveInSentOutTable(87, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        buf = db.fetchRecordAndMakeBuf(87, 1);
        assertEquals(87, buf[2]);
        assertEquals(8, buf[22]);
    }

    @Test
    public void gpsRowsWithOneCreatedTimeGoInBatchesEachOnce() throws Exception {
        long t = System.currentTimeMillis() - 3600000;
        // 61 rows one second apart, copied to the sent-out table in one call. Each printed gps
        // line carries a different second, so a line seen twice means a row went out twice, and
        // two packets means the rows were split.
        for (int i = 0; i < 61; i++) db.saveGpsInfo(t + i * 1000, 39.9f, 116.39f, 50f, 36f, 0f);
        db.savePreviousInfoToSentOutTable(t, t + 61000);
        startUploader(71);
        runServices(1);

        Set<String> gps = new HashSet<>();
        int packets = 0;
        for (String line : printed()) {
            if (line.startsWith("gps ")) assertTrue(line, gps.add(line));
            if (line.startsWith("packet ")) packets++;
        }
        assertEquals(61, gps.size());
        assertEquals(2, packets);
        assertEquals(0, unsent(db, 65));
    }
}
