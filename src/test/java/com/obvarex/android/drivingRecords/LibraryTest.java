/*
 * Checks the byte layouts GP builds for GPS, heartbeat, reply, SMS and photo records, its
 * formatting, distance, fix-check and sample-size helpers, and SMS splitting. It also checks how
 * MyDatabaseAdapter turns queued rows into packets and marks them sent. Each test builds its input
 * by hand and compares exact bytes or strings. The shared base class provides the application.
 */
package com.obvarex.android.drivingRecords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.sql.Timestamp;
import java.util.Arrays;

/** The GP calls and the database adapter, on input the tests make. */
public class LibraryTest extends AppCase {
    /**
     * A fixed local time whose fields, two digits to a byte, make up the first seven bytes of the
     * expected GPS record.
     */
    private static final long T = Timestamp.valueOf("2026-03-05 08:07:09").getTime();

    /**
     * Lets expected bytes be written as ints 0–255; values above 127 wrap, so 255 becomes the byte
     * -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void aGpsRecordPacksTimeCoordinatesAltitudeSpeedAndDirection() {
        byte[] record = GP.convertGpsToArray(T, 116.39f, -39.9f, 123.4f, 45.6f, 7.8f);
        // A negative value is marked by the top bit, as 3 + 128 for the negative coordinate shows;
        // bytes 15–17 hold the altitude, checked below for large, small and negative values.
        assertArrayEquals(bytes(20, 26, 3, 5, 8, 7, 9, 11, 63, 90, 0, 3 + 128, 99, 0, 0, 0, 12, 34, 4, 56, 0, 78), record);
        assertArrayEquals(bytes(17, 23, 45), Arrays.copyOfRange(GP.convertGpsToArray(T, 0f, 0f, 1234.5f, 0f, 0f), 15, 18));
        assertArrayEquals(bytes(0, 2, 55), Arrays.copyOfRange(GP.convertGpsToArray(T, 0f, 0f, 25.5f, 0f, 0f), 15, 18));
        assertArrayEquals(bytes(128, 0, 55), Arrays.copyOfRange(GP.convertGpsToArray(T, 0f, 0f, -5.5f, 0f, 0f), 15, 18));
    }

    @Test
    public void theHeartbeatCarriesTheImeiTwoCharactersPerByte() {
        GP.setIMEI(app, "35123456789012A");
        // The fifteen IMEI characters are packed as hex digits, two per byte, and the odd last one
        // is padded with a low 0, so "35" is 0x35 and "A" is 0xA0; byte 6 holds 15, the packet's
        // length.
        assertArrayEquals(bytes(55, 101, 64, 0, 0, 0, 15, 0x35, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0xA0), GP.makeHeartbeatBuf(app));
    }

    @Test
    public void replyAndPositionPacketsFollowTheirLayouts() {
        // The -2 lands as the 32-bit value 255, 255, 255, 254 in bytes 22–25, and the 20-byte text
        // is cut to 14 bytes.
        byte[] reply = GP.convertReplyToArray(T, 1f, 2f, T, -2, "abcdefghijklmnopqrst".getBytes());
        assertArrayEquals(bytes(255, 255, 255, 254), Arrays.copyOfRange(reply, 22, 26));
        assertEquals("abcdefghijklmn", new String(reply, 26, 14));
        assertArrayEquals(bytes(9, 0, 0, 0, 18, 0, 0, 0), GP.convertLatLngToArray(app));
        byte[] sms = GP.convertSmsToArray(T, 1f, 2f, T, "123456789012345678901234567890");
        // The first two bytes give this 30-character SMS record's length, 54, which comes back in
        // the queue test as 15 + 54.
        assertArrayEquals(bytes(0, 54), Arrays.copyOf(sms, 2));
        byte[] photo = GP.convertPhotoAndDescToArray(app, bytes(7, 8, 9), "desc", T, 1);
        // After a 26-byte head come the bytes 0 and 6 for the four-character description, then the
        // text, then the photo bytes.
        assertArrayEquals(bytes(0, 6, 'd', 'e', 's', 'c', 7, 8, 9), Arrays.copyOfRange(photo, 26, photo.length));
    }

    @Test
    public void formattingHelpersGiveWhatTheirCommentsSay() {
        // int2Time takes milliseconds: 3,725,000 ms is 1 h 2 min 5 s, and under an hour the hours
        // field is dropped, so 65,000 ms shows 01:05.
        assertEquals("01:02:05", GP.int2Time(3725000));
        assertEquals("01:05", GP.int2Time(65000));
        assertEquals("10:00:00", GP.int2Time(36000000));
        assertEquals("3.14", GP.float2String(3.14159f, 2));
        // float2String rounds, so 3.6 with no decimals gives 4.
        assertEquals("4", GP.float2String(3.6f, 0));
        // Trims, turns ' and both " into `, # into @, and the newline into a space.
        assertEquals("it`s `@1` x", GP.wellformedString("  it's \"#1\"\nx "));
        // The second argument is how many characters of the formatted time are kept, and 16 stops
        // at the minutes.
        assertEquals("2026-03-05 08:07", GP.long2Date(T, 16));
    }

    @Test
    public void distanceAndTheFixRulesFollowTheirLimits() {
        // One degree of latitude along a meridian is about 111,319 m, with a tolerance of 1 m.
        assertEquals(111319f, GP.getDistance(39f, 116f, 40f, 116f), 1f);
        // Each limit is tested from both sides: an age of TenDays, 199.9 km/h and an accuracy of
        // 79.9 pass, while 200 km/h, an age past -TenDays or an accuracy of 80 fail.
        assertTrue(GP.ifCorrectGps(GP.TenDays, 199.9f, 79.9f));
        assertFalse(GP.ifCorrectGps(0, 200f, 5f));
        assertFalse(GP.ifCorrectGps(-GP.TenDays - 1L, 36f, 5f));
        assertFalse(GP.ifCorrectGps(0, 36f, 80f));
    }

    @Test
    public void sampleSizesRoundToPowersOfTwoThenToMultiplesOfEight() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        o.outHeight = 3000;
        // 4000 × 3000 is 12,000,000 pixels, and a 1,000,000-pixel cap needs a side factor of about
        // 3.5, which becomes the power of two 4; -1 means no limit.
        assertEquals(4, GP.computeSampleSize(o, -1, 1000000));
        // 3000 / 480 = 6.25, which rounds up to the power of two 8.
        assertEquals(8, GP.computeSampleSize(o, 480, -1));
        // The factor of about 11 needed for 100,000 pixels is above 8, so it rounds up to the
        // multiple of eight 16.
        assertEquals(16, GP.computeSampleSize(o, -1, 100000));
        assertEquals(1, GP.computeSampleSize(o, -1, -1));
    }

    @Test
    public void longSmsTextGoesToTheStoredAddressInSeveralMessages() {
        GP.setSmsAddressToServer(app, "5550100");
        // 100 characters split by DividingSmsManager into 67 + 33, so the last message sent holds
        // text.substring(67).
        String text = "0123456789".repeat(10);
        GP.smsSender(app, text);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("5550100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text.substring(67), sms.getLastSentTextMessageParams().getText());
        GP.smsSender(app, "short");
        assertEquals("short", sms.getLastSentTextMessageParams().getText());
    }

    private static int recordId(byte[] b) {
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[3] & 0xff) << 8 | b[4] & 0xff;
    }

    @Test
    public void theQueueMakesPacketsOfTheNewestRowsAndMarksExactlyThem() {
        MyDatabaseAdapter db = new MyDatabaseAdapter(app);
        db.open();
        // An empty queue gives a heartbeat packet, which is how TS2 knows to stop.
        assertEquals(GP.CMDKIND_HEARTBEAT, db.fetchRecordAndMakeBuf(65, 60)[2]);
        for (int i = 0; i < 5; i++) db.saveInSentOutTable(65, GP.convertGpsToArray(T + i * 1000, 39.9f, 116.39f, 0f, 0f, 0f));
        // Takes the two newest of the five rows, and the packet carries id 4.
        byte[] batch = db.fetchRecordAndMakeBuf(65, 2);
        // A 15-byte header plus 22 bytes per GPS record makes 59, the value byte 6 also holds.
        assertEquals(15 + 22 * 2, batch.length);
        assertEquals(4, recordId(batch));
        assertEquals(15 + 22 * 2, batch[6]);
        assertTrue(db.setSentTime(65, recordId(batch)));
        // Marking id 4 sent clears exactly the two rows in the packet, and the three older rows
        // stay unsent.
        assertEquals(3, unsent(db, 65));

        db.saveInSentOutTable(70, GP.convertSmsToArray(app, "123456789012345678901234567890"));
        assertEquals(15 + 54, db.fetchRecordAndMakeBuf(70, 1)[6]);

        db.saveInSentOutTable(74, GP.convertPhotoDescLatlngToArray(bytes(1, 2), "p", T, T, new float[] {1f, 2f}, 0));
        byte[] photo = db.fetchRecordAndMakeBuf(74, 0);
        // A row queued as kind 74 comes out as a packet of kind 75, and setSentTime with 75 still
        // clears the kind-74 row.
        assertEquals(75, photo[2]);
        assertTrue(db.setSentTime(75, recordId(photo)));
        assertEquals(0, unsent(db, 74));
        db.close();
    }
}
