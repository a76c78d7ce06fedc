/*
 * Plays a single video whose path arrives in the launching intent, and overlays the wall-clock
 * time of the frame on screen and, when a GPS record exists, the speed. onCreate opens the GPS
 * database, wires the VideoView and starts a timer thread that posts a DISPLAY_TIME message every
 * second. TimeHandler handles that message on the main thread: it adds the playback position to
 * the video's start time and looks up GPS records for the following second. onStart sets the URI
 * and calls getVideoDetails so the start time is known. onPause and onResume save and restore the
 * position, and completion finishes the activity.
 */
package com.obvarex.android.drivingRecords;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoView1 extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	private VideoView mVideoView;
	/**
	 * -1 means there is no position to restore; onPause sets it and onResume consumes it and
	 * resets it to -1.
	 */
	private int mPositionWhenPaused = -1;
	private MyDatabaseAdapter gpsDB = null;
	private Handler mHandler;
	private ContentResolver mContentResolver;
	private Uri mUri;
	private String[] mProjection;
	private String mSelection, mVideoFileName;
	private Cursor mCursor, cursor;
	/**
	 * Epoch milliseconds of the first frame, taken from the media store's DATE_TAKEN, or derived
	 * from the last-modified time when that is 0.
	 */
	private long mVideoBeginTime;
	private long mVideoLastModified;
	private static final int DISPLAY_TIME = 7;
	private TimerTask videoTimeTask;
	private Timer videoTimer;
	private MediaController mMediaController;
	private TextView tvVideoTime,tvElapsedTime;
	private String strVideoDuration;
	private int iVideoDuration=0;
	private int iPosition = 0;
	private long lPosition=0L;
	/**
	 * Milliseconds added to the position before both labels are shown, so the displayed times run
	 * 700 ms ahead of the player.
	 */
	private static final int TIME_DIFFERENCE = 700;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mContentResolver = this.getContentResolver();
        
        gpsDB = new MyDatabaseAdapter(this);
        gpsDB.open();
        
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(this);
        
        Bundle extras = getIntent().getExtras();
    	
        mVideoFileName = extras.getString(GP.intentExtraName_videoFileName);
        
        mUri = Uri.parse( mVideoFileName );
        
        tvVideoTime = (TextView) findViewById(R.id.videoTime);
        tvElapsedTime = (TextView) findViewById(R.id.elapsedTime);
        
        // The handler is created on the main thread, so messages posted from the timer thread are
        // handled where the TextViews may be changed.
        mHandler = new TimeHandler();
        videoTimeTask = new TimerTask(){

			@Override
			public void run() {
				Message message = Message.obtain();
				message.what = DISPLAY_TIME;
				mHandler.sendMessage(message);
			}
        };
        // true makes the timer thread a daemon; onDestroy cancels it.
        videoTimer=new Timer(true);
        // Scheduled once, since a TimerTask can be scheduled only once: the first tick runs at
        // once, then every 1000 ms.
        videoTimer.schedule(videoTimeTask, 0, 1000);
        mProjection = new String[] {
        		MediaStore.Video.Media.DURATION,
        		MediaStore.Video.Media.DATE_TAKEN,
        		MediaStore.Video.Media.DATA
        };  	
    }
  
    /*
     * Called on errors.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
       // Returning false reports the error as unhandled, which makes MediaPlayer call onCompletion
       // and so finish the activity.
       return false;
    }

    // Leave the player when playback is complete.
    public void onCompletion(MediaPlayer mp) {
    	this.finish(); // Go back after video complete
    }

    // Start Video when we enter the activity
	public void onStart() {
		// getVideoDetails must run before ticks can use mVideoBeginTime; ticks that arrive before
		// playback starts are ignored by the isPlaying check.
		mVideoView.setVideoURI(mUri);
		getVideoDetails();
		mVideoView.start();			
		super.onStart();
	}  
	
	// Updates the time and speed display once a second
	private class TimeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY_TIME:		
				// Update video time				
				if (mVideoView.isPlaying()) {
					// 0 means the duration has not been read yet; it is read once, on the first
					// tick while playing. With no DATE_TAKEN, a file last modified at L with a
					// 60,000 ms duration gets a begin time of L-60000, treating the last write as
					// the end of recording.
					if (iVideoDuration==0) {
						iVideoDuration = mVideoView.getDuration();
						strVideoDuration = GP.int2Time(iVideoDuration);
						if (mVideoBeginTime==0) {
							mVideoBeginTime=mVideoLastModified-iVideoDuration;
						}
					}
					// Example: begin time T and position 12,345 ms give lPosition T+12345; the
					// label then shows T+13045.
					iPosition = mVideoView.getCurrentPosition();		
					if (mVideoBeginTime>0) {
						lPosition = mVideoBeginTime+iPosition;
					} else {
						// could not find the creation time, use last modified time for calculation
						mVideoBeginTime=mVideoLastModified-iVideoDuration;						
					}

					// Looks up GPS records from lPosition to lPosition+1000; the first row's
					// column 4 is shown as km/h with one decimal, otherwise only the time is
					// shown. The cursor is closed on every tick.
					cursor = gpsDB.fetchGpsRecords(lPosition, lPosition+1000,false);
					if (cursor.moveToFirst()) {
						tvVideoTime.setText(GP.long2Date(lPosition+TIME_DIFFERENCE, 19)
							+"        "+GP.float2String(cursor.getFloat(4),1)+"km/h");
					} else {
						tvVideoTime.setText(GP.long2Date(lPosition+TIME_DIFFERENCE, 19));
					}
					cursor.close();				
					tvElapsedTime.setText(GP.int2Time(iPosition+TIME_DIFFERENCE)+" / "+strVideoDuration);
				}
				break;
			default:
				Log.v(GP.TAG, "Unhandled message: "
						+ msg.what);
				break;
			}
		}		
	}

	@Override
	public void onPause() {
		// The position must be read before stopPlayback, which releases the player.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
        Log.d(GP.TAG,"OnStop: mPositionWhenPaused = " + mPositionWhenPaused);
        Log.d(GP.TAG,"OnStop: video duration = "+mVideoView.getDuration());
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mPositionWhenPaused >= 0) {
			// onPause released the player: open the file again and play on from there.
			mVideoView.setVideoURI(mUri);
			mVideoView.seekTo(mPositionWhenPaused);
			mVideoView.start();
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer ends the thread, so no more messages are posted after the activity
		// is gone.
		videoTimer.cancel();
		gpsDB.close();
	}
	
	private void getVideoDetails() {
		// The path is bound as a selection argument rather than concatenated into the query.
		mSelection=" "+MediaStore.Video.Media.DATA+"=?";
		mCursor = mContentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				mProjection,
				mSelection,
				new String[] { mVideoFileName },
				MediaStore.Video.Media.DISPLAY_NAME);
		// get the last modified time as the best estimate, for a file without a DATE_TAKEN value
		File videoFile = new File(mVideoFileName);
		// File.lastModified returns 0 when the file does not exist.
		mVideoLastModified=videoFile.lastModified();
		if (mCursor.moveToFirst()) {
			// DATE_TAKEN is in milliseconds since the epoch, the same scale as lastModified and
			// the GPS record times.
			mVideoBeginTime=mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
			strVideoDuration=mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));			
		} else { // cannot find video details
			mVideoBeginTime=0L;
			strVideoDuration="";
		}
		mCursor.close();
	}
}
