package com.obvarex.android.drivingRecords;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * All tables here share one rule: a sent-out row with sentTime below 10000 (default 0) counts as
 * unsent, since any real millisecond timestamp is far larger.
 */
public class MyDatabaseAdapter {
    private static final String DATABASE_FILE_NAME = "drivingRecords01.sql";
                  private static String DATABASE_NAME = "";

    //GPS table
    private static final String GPS_TABLE_NAME = "tGps";
    private static final String CREATE_GPS_TABLE =  "CREATE TABLE " + GPS_TABLE_NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY," +
        "lat REAL," +
        "lng REAL," +
        "alt REAL," +
        "speed REAL," +
        "bearing REAL," +
        "gpsTime INTEGER default 0" + ")";    
    
    //message table
    private static final String MESSAGE_TABLE_NAME = "tMessage";
    private static final String CREATE_MESSAGE_TABLE =  "CREATE TABLE " + MESSAGE_TABLE_NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY," +
        "message TEXT," +
        "address TEXT," +
        "makeTime INTEGER default 0," +
        "lat REAL," +
        "lng REAL," +
        "gpsTime INTEGER default 0" + ")";

    //photo table
    private static final String PHOTO_TABLE_NAME = "tPhoto";
    private static final String CREATE_PHOTO_TABLE =  "CREATE TABLE " + PHOTO_TABLE_NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY," +
        "photo BLOB," +
        "photoInfo TEXT," +
        "address TEXT," +
        "makeTime INTEGER default 0," +
        "lat REAL," +
        "lng REAL," +
        "gpsTime INTEGER default 0" + ")";

    //sent-out table
    private static final String SENTOUT_TABLE_NAME = "tSentout";
    private static final String CREATE_SENTOUT_TABLE =  "CREATE TABLE " + SENTOUT_TABLE_NAME + " (" +
        BaseColumns._ID + " INTEGER PRIMARY KEY," +
        "cmdKind INTEGER default 0," +
        "cmdData BLOB," +
        "createdTime INTEGER default 0," +
        "SentTime INTEGER default 0" + ")";    

    private static final int DATABASE_VERSION = 3;
    private Context mContext = null;
    private SQLiteDatabase mSQLiteDatabase = null;
    private DatabaseHelper mDatabaseHelper = null;
    // The newest row id in the packet fetchRecordAndMakeBuf built last.
    private int lastPacketTopId;

    /**
     * onUpgrade drops every table and recreates it, so any version change discards all stored
     * records.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_MESSAGE_TABLE);
            db.execSQL(CREATE_PHOTO_TABLE);
            db.execSQL(CREATE_GPS_TABLE);
            db.execSQL(CREATE_SENTOUT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PHOTO_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + GPS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + SENTOUT_TABLE_NAME);
            
            onCreate(db);
        }
    }

    //constructor
    public MyDatabaseAdapter(Context context) {
        // Polls every 200 ms, blocking the caller, until external storage leaves the checking
        // state.
        while (Environment.getExternalStorageState().equals(
                Environment.MEDIA_CHECKING)) {
            try {
                Thread.sleep(200);
                Log.i(GP.TAG, "external storage checking...!");
            } catch (Exception e) {
            }
        }

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String dbDirPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/drivingRecords";
            File dbDir = new File(dbDirPath);
            dbDir.mkdirs();
            DATABASE_NAME = dbDirPath + "/" + DATABASE_FILE_NAME;
        } else {
            DATABASE_NAME = DATABASE_FILE_NAME;
        }

        DATABASE_NAME = DATABASE_FILE_NAME;
        mContext = context;
    }

    //open
    public void open() throws SQLException {
        // On SQLiteException this only logs and shows a toast, and mSQLiteDatabase stays null, so
        // the query and save methods would then fail.
        mDatabaseHelper = new DatabaseHelper(mContext);
        try {
            mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(GP.TAG, "Couldn't get database " + e);
            Toast.makeText(mContext, DATABASE_NAME + "------" + e.toString(),
                    Toast.LENGTH_LONG).show();
        }
    }

    //close
    public void close() {
        mDatabaseHelper.close();
    }
    
    public boolean isOpen() {
        return mSQLiteDatabase.isOpen();
    }

    //set sent time
    public boolean setSentTime(int cmdKeyword, int recordId) {
        ContentValues args = new ContentValues();
        
        // Kind 75 is only a header marker that fetchRecordAndMakeBuf uses when counts is 0; those
        // rows are stored under 74.
        cmdKeyword = (cmdKeyword == GP.CMDKIND_PHOTO_CONTINUOUSSEND) ? GP.CMDKIND_PHOTO : cmdKeyword;
        // The schema column is SentTime; SQLite matches column names without regard to case.
        args.put("sentTime", System.currentTimeMillis());
        // Only the rows of the packet built last: rows queued since then stay unsent.
        return mSQLiteDatabase.update(SENTOUT_TABLE_NAME, args, 
                " cmdKind=" + cmdKeyword + " and sentTime<10000 and " + 
                BaseColumns._ID + ">=" + recordId + " and " + BaseColumns._ID + "<=?",
                new String[] {"" + lastPacketTopId}) > 0;
    }

    //SaveInSentOutTable
    public long saveInSentOutTable(int cmdKeyword, byte[] cmdContent) {
        ContentValues cv = new ContentValues();
        cv.put("cmdKind",   cmdKeyword);
        cv.put("cmdData",   cmdContent);
        cv.put("createdTime",  System.currentTimeMillis());
        return mSQLiteDatabase.insert(SENTOUT_TABLE_NAME, BaseColumns._ID, cv);
    }

    public void saveEditedTask(int recordId) {
    }
    
    //fetch latest records
    public Cursor fetchLatestRecords(int cmdKeyword, int latestDays, int counts) {
        long iTime;  
        iTime = System.currentTimeMillis();
        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(iTime);
        // Example: latestDays 2 at 14:30:15 gives yesterday 00:00:00 plus the current
        // milliseconds. The day span is computed in int, so latestDays must stay at or below 25.
        long iFromTime = iTime - (latestDays-1)*24*3600*1000 - today.get(Calendar.HOUR_OF_DAY)*3600*1000 - today.get(Calendar.MINUTE)*60*1000 - today.get(Calendar.SECOND)*1000;
        return (counts == 0) ? 
            mSQLiteDatabase.query(
                SENTOUT_TABLE_NAME, 
                new String[] {
                        BaseColumns._ID, 
                        "cmdKind",
                        "cmdData"
                }, 
                " cmdKind=" + cmdKeyword + " and sentTime<10000 and createdTime>=" + iFromTime, 
                null, 
                null, 
                null, 
                " _id DESC ",
                null
            )
            : 
            mSQLiteDatabase.query(
                SENTOUT_TABLE_NAME, 
                new String[] {
                        BaseColumns._ID, 
                        "cmdKind",
                        "cmdData"
                }, 
                " cmdKind=" + cmdKeyword + " and sentTime<10000 and createdTime>=" + iFromTime, 
                null, 
                null, 
                null, 
                " _id DESC ",
                "" + counts
            );       
    }
        
    //fetch available GPS records
    public Cursor fetchGpsRecords(long from, long to, boolean ifDESC) {
        // Both bounds are inclusive, and ifDESC only changes the sort order.
        return (ifDESC) ? 
            mSQLiteDatabase.query(
                GPS_TABLE_NAME, 
                new String[] {
                        BaseColumns._ID, 
                        "gpsTime", 
                        "lat", 
                        "lng", 
                        "speed", 
                        "bearing", 
                        "alt"
                }, 
                " gpsTime>=" + from + " and gpsTime<=" + to, 
                null, 
                null, 
                null, 
                " gpsTime DESC ",
                null
            )
            : 
            mSQLiteDatabase.query(
                    GPS_TABLE_NAME, 
                    new String[] {
                            BaseColumns._ID, 
                            "gpsTime", 
                            "lat", 
                            "lng", 
                            "speed", 
                            "bearing", 
                            "alt"
                    }, 
                    " gpsTime>=" + from + " and gpsTime<=" + to, 
                    null, 
                    null, 
                    null, 
                    " gpsTime ASC ",
                    null
            )
            ;
    }
        
    //fetch available message records
    public Cursor fetchMessageRecords(long from, long to) {
        return mSQLiteDatabase.query(
                MESSAGE_TABLE_NAME, 
                new String[] {
                        BaseColumns._ID, 
                        "gpsTime", 
                        "lat",
                        "lng",
                        "message", 
                        "makeTime",
                        "datetime(makeTime/1000,\'unixepoch\',\'localtime\')"
                }, 
                " makeTime>=" + from + " and makeTime<=" + to, 
                null, 
                null, 
                null, 
                " makeTime DESC ",
                null
        );
    }
        
    //fetch available photo records
    public Cursor fetchPhotoRecords(long from, long to) {
        return mSQLiteDatabase.query(
                PHOTO_TABLE_NAME, 
                new String[] {
                        BaseColumns._ID, 
                        "gpsTime", 
                        "lat",
                        "lng",
                        "photo", 
                        "photoInfo", 
                        "makeTime",
                        "address"
                }, 
                " makeTime>=" + from + " and makeTime<=" + to, 
                null, 
                null, 
                null, 
                " makeTime DESC ",
                null
        );
    }
    
    public long saveGpsInfo(long gpsTime, float latitude, float longitude, float altitude, float speed, float bearing) {
        ContentValues cv = new ContentValues();
        cv.put("gpsTime",   gpsTime);
        cv.put("lat",  latitude);
        cv.put("lng", longitude);
        cv.put("alt",   altitude);
        cv.put("speed",   speed);
        cv.put("bearing",  bearing);
        return mSQLiteDatabase.insert(GPS_TABLE_NAME, BaseColumns._ID, cv);
    }

    public long saveTravelMessage(Context context, String strWriter) {
        ContentValues cv = new ContentValues();
        cv.put("message",   strWriter);
        cv.put("makeTime",  System.currentTimeMillis());
        cv.put("gpsTime",   GP.getPref(context, GP.PREFS_GPSTime,  0L));
        cv.put("lat",  GP.getPref(context, GP.PREFS_GPSLatitude,  90.0F));
        cv.put("lng", GP.getPref(context, GP.PREFS_GPSLongitude, 180.0F));
        return mSQLiteDatabase.insert(MESSAGE_TABLE_NAME, BaseColumns._ID, cv);
    }

    public long savePhoto(float latitude, float longitude, long gpsTime, String strAddress, byte[] photo, String strPhotoInfo) {
        ContentValues cv = new ContentValues();
        cv.put("lat",  latitude);
        cv.put("lng", longitude);
        cv.put("gpsTime",   gpsTime);
        cv.put("address",   strAddress);
        cv.put("photo",   photo);
        cv.put("photoInfo",   strPhotoInfo);
        cv.put("makeTime",  System.currentTimeMillis());
        return mSQLiteDatabase.insert(PHOTO_TABLE_NAME, BaseColumns._ID, cv);
    }

    public long savePhoto(Context context, byte[] photo, String strPhotoInfo) {
        ContentValues cv = new ContentValues();
        cv.put("photo",   photo);
        cv.put("photoInfo",   strPhotoInfo);
        cv.put("makeTime",  System.currentTimeMillis());
        cv.put("gpsTime",   GP.getPref(context, GP.PREFS_GPSTime,  0L));
        cv.put("lat",  GP.getPref(context, GP.PREFS_GPSLatitude,  90.0F));
        cv.put("lng", GP.getPref(context, GP.PREFS_GPSLongitude, 180.0F));
        return mSQLiteDatabase.insert(PHOTO_TABLE_NAME, BaseColumns._ID, cv);
    }

    /**
     * Copies stored GPS rows (kind 65) and message rows (kind 70) from the inclusive time range
     * into the sent-out table as unsent rows. All of them share one createdTime, and each group is
     * read newest first.
     */
    public void savePreviousInfoToSentOutTable(long lFromTime, long lToTime) {
        Cursor cursor;
        // One ContentValues is reused: cmdKind and createdTime stay set, and only cmdData changes
        // per row.
        ContentValues cv = new ContentValues();
        float lat, lon, alt, spd, bearing;
        float lat2, lon2;
        long  gpsTime;
            
        long lCurrentTime = System.currentTimeMillis();
        
        cursor = fetchGpsRecords(lFromTime, lToTime, true);
        cv.put("cmdKind", GP.CMDKIND_GPS);
        cv.put("createdTime", lCurrentTime);
        while(cursor.moveToNext()){
            lat = cursor.getFloat(cursor.getColumnIndex("lat"));
            lon = cursor.getFloat(cursor.getColumnIndex("lng"));
            alt = cursor.getFloat(cursor.getColumnIndex("alt"));
            spd = cursor.getFloat(cursor.getColumnIndex("speed"));
            bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
           
            cv.put("cmdData",  GP.convertGpsToArray(cursor.getLong(cursor.getColumnIndex("gpsTime")), lat, lon, alt, spd, bearing)); 
            
            mSQLiteDatabase.insert(SENTOUT_TABLE_NAME, BaseColumns._ID, cv);
        }
        cursor.close();
            
        cursor = fetchMessageRecords(lFromTime, lToTime);
        cv.put("cmdKind", GP.CMDKIND_SMS);
        while(cursor.moveToNext()) {
            lat2 = cursor.getFloat(cursor.getColumnIndex("lat"));
            lon2 = cursor.getFloat(cursor.getColumnIndex("lng"));
            gpsTime = cursor.getLong(cursor.getColumnIndex("gpsTime")); 
            
            long iTime  = cursor.getLong(cursor.getColumnIndex("makeTime"));
            String strMessage = cursor.getString(cursor.getColumnIndex("message"));
            
            cv.put("cmdData",  GP.convertSmsToArray(gpsTime, lat2, lon2, iTime, strMessage)); 
            
            mSQLiteDatabase.insert(SENTOUT_TABLE_NAME, BaseColumns._ID, cv);
            }
        cursor.close();
    }

    /**
     * Builds one outgoing packet from unsent rows of this kind from today and yesterday. The first
     * 15 bytes are header and the record data follows. With no rows it returns a heartbeat packet
     * instead.
     */
    public byte[] fetchRecordAndMakeBuf(int command, int counts) {
        Cursor cursor;
        int subBufLength = 0;//每条记录可能的字节数
        int bufLength = 15;//发出之buf全长
        int recordNumber = 0, iLoop = 0, recordIdLocal = -1;
        byte[] tcpBuf = null, cmdData;

        // Kinds 74, 82, 86 and 87 send only the newest row.
        if(command != GP.CMDKIND_PHOTO && command != GP.CMDKIND_LOGINSETTING && command != GP.CMDKIND_DOWNLOADMESSAGES && command != GP.CMDKIND_DOWNLOADPHOTOES) {
            cursor = fetchLatestRecords(command, GP.days_resendData, counts);
        }
        else {
            cursor = fetchLatestRecords(command, GP.days_resendData, 1);
        }
        recordNumber = cursor.getCount();
        if(recordNumber == 0) {
            tcpBuf = GP.makeHeartbeatBuf(mContext);
        } else if(command != GP.CMDKIND_PHOTO) {
            // allocate the buffer; subBufLength is the fixed record size where one exists
            switch (command){
                case GP.CMDKIND_GPS:
                    subBufLength = GP.length_gpsPacket;
                    tcpBuf = new byte[bufLength + subBufLength * recordNumber];
                    break;
                // Fixed record sizes make the size exact, e.g. three kind-65 rows need 15 + 22 * 3
                // = 81 bytes.
                case GP.CMDKIND_REPLY:
                    subBufLength = GP.length_replyPacket;
                    tcpBuf = new byte[bufLength + subBufLength * recordNumber];
                    break;
                // Kinds 70 and 82 have variable-length records, so a fixed maximum is allocated.
                case GP.CMDKIND_SMS:
                    tcpBuf = new byte[65536];
                    break;
                case GP.CMDKIND_LOGINSETTING:
                    tcpBuf = new byte[600];
                    break;
                case GP.CMDKIND_DOWNLOADMESSAGES:
                case GP.CMDKIND_DOWNLOADPHOTOES:
                    subBufLength = 8;
                    // 23 = 15 header bytes + one 8-byte record, which matches the one-row fetch
                    // for these kinds.
                    tcpBuf = new byte[23];
                    break;
            }

            tcpBuf[0] = GP.firstByteInSendoutPacket;
            tcpBuf[1] = '8';
            tcpBuf[2] = (byte)(command & 0xff);
            
            GP.sendIMEIToBuf(mContext, tcpBuf);
    
            while(cursor.moveToNext()){
                // Column 0 is _ID and column 2 is cmdData, following the projection in
                // fetchLatestRecords.
                recordIdLocal = cursor.getInt(0);
                if(iLoop == 0) lastPacketTopId = recordIdLocal;
                cmdData = cursor.getBlob(2);
                
                if(command == GP.CMDKIND_SMS || command == GP.CMDKIND_LOGINSETTING){
                    // variable-length record: length is in the first two bytes
                    subBufLength = ((cmdData[0]&0xff)<<8) + (cmdData[1]&0xff);
                }
                for(int i=0; i<subBufLength; i++) tcpBuf[bufLength + i] = cmdData[i]; 
                // bufLength becomes the write offset for the next record and, at the end, the
                // total packet length.
                bufLength += subBufLength;
                iLoop++;
            }
            tcpBuf[3] = (byte)(iLoop >> 8);//高字节在前，低字节在后 (高字节低位在前，低字节高位在后)
            tcpBuf[4] = (byte)(iLoop &0xff);
            // 16-bit big-endian total length, e.g. 81 gives 0x00 0x51.
            tcpBuf[5] = (byte)(bufLength >> 8 & 0xff);//高字节在前，低字节在后 (高字节低位在前，低字节高位在后)
            tcpBuf[6] = (byte)(bufLength      & 0xff);
            tcpBuf[4] = (byte)(recordIdLocal & 0xff);//recordId: 高字节在前，低字节在后 (高字节高位在前，低字节在后)
            tcpBuf[3] = (byte)(recordIdLocal >> 8 & 0xff);
            tcpBuf[1] = (byte)(recordIdLocal >> 16 & 0xff);
            tcpBuf[0] = (byte)(recordIdLocal >> 24 & 0xff);
        } else {
            if (cursor.moveToNext()){
                recordIdLocal = cursor.getInt(0);
                lastPacketTopId = recordIdLocal;
                cmdData = cursor.getBlob(2);
                // Kind 74 sends the whole blob of the newest row, so the buffer is sized to fit it
                // exactly.
                subBufLength  = cmdData.length;
                tcpBuf        = new byte[bufLength + subBufLength];
                tcpBuf[0]     = GP.firstByteInSendoutPacket;
                tcpBuf[1]     = GP.secondByteInSendoutPacket;
                
                // counts 0 marks the header with 75; setSentTime maps 75 back to 74 when the row
                // is marked sent.
                if(counts == 0) {
                    tcpBuf[2]     = GP.CMDKIND_PHOTO_CONTINUOUSSEND;
                } else {
                    tcpBuf[2]     = GP.CMDKIND_PHOTO;
                }
                
                GP.sendIMEIToBuf(mContext, tcpBuf);
                
                for(int i=0; i < subBufLength; i++) tcpBuf[bufLength + i] = cmdData[i];                            
                bufLength += subBufLength;
                
                tcpBuf[3] = (byte)(bufLength >> 24 & 0xff);
                tcpBuf[4] = (byte)(bufLength >> 16 & 0xff);
                tcpBuf[5] = (byte)(bufLength >>  8 & 0xff);
                tcpBuf[6] = (byte)(bufLength       & 0xff);
                
                tcpBuf[4] = (byte)(recordIdLocal & 0xff);
                tcpBuf[3] = (byte)(recordIdLocal >> 8 & 0xff);
                tcpBuf[1] = (byte)(recordIdLocal >> 16 & 0xff);
                tcpBuf[0] = (byte)(recordIdLocal >> 24 & 0xff);
            }
        }
        cursor.close();
                
        return tcpBuf;
    }
}
