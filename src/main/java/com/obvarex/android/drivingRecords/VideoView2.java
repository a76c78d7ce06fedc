/*
 * Plays the recorded videos in the camera folder one file at a time, with the same time and speed
 * overlay as the single-file player. onCreate lists the folder into paths and hooks the
 * controller's next and previous buttons. onStart plays the file whose index comes from the
 * intent. startVideoPlaying sets the URI, reads the file's start time through getVideoDetails, and
 * starts a self-rescheduling DISPLAY_TIME loop. Each tick looks up GPS records and posts the next
 * tick, timed to whole seconds after playback began. Completion steps to the previous index.
 * onPause stops the player and the loop, and onResume restarts the current file and seeks back.
 */
package com.obvarex.android.drivingRecords;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Full screen video playback that steps through the recorded video files
public class VideoView2 extends Activity implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	
	/**
	 * Folder scanned by getFiles in onCreate.
	 */
	private static final String VIDEO_FILE_PATH
		= Environment.getExternalStorageDirectory().toString()+"/drivingRecords/Camera/";
	private VideoView mVideoView;
	private int mPositionWhenPaused = -1;
	private MyDatabaseAdapter gpsDB = null;
	private Handler mHandler;
	private ContentResolver mContentResolver;
	private Uri mUri;
	private String[] mProjection;
	private Cursor mCursor, cursor;
	private long lVideoBeginTime;
	private long lVideoLastModified;
	private static final int DISPLAY_TIME = 7;
	private MediaController mMediaController;
	private TextView tvVideoTime,tvElapsedTime;
	private String strVideoDuration,strCurrentVideoFileName;
	private int iVideoDuration=0;
	private int iPosition = 0;
	private long lPosition=0L;
	/**
	 * Paths kept in the order listFiles returns them; iCurrentVideoFileNo indexes into this list.
	 */
	private List<String> paths = null;
	private int iCurrentVideoFileNo=0;
	/**
	 * Uptime when the current file started; the tick loop aligns its delays to whole seconds after
	 * this.
	 */
	private long lVideoPlayStartTime;
	/**
	 * Offset added to displayed times, 500 ms here.
	 */
	private static final int TIME_DIFFERENCE = 500;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        mContentResolver = this.getContentResolver();
        
        gpsDB = new MyDatabaseAdapter(this);
        gpsDB.open();        
        
        tvVideoTime = (TextView) findViewById(R.id.videoTime);
        tvElapsedTime = (TextView) findViewById(R.id.elapsedTime);
        
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(this);
        // Next and previous (in that order, as setPrevNextListeners takes them) step one file
        // through paths and do nothing at either end.
        mMediaController.setPrevNextListeners(new View.OnClickListener() {
            public void onClick(View v) {
            	if (iCurrentVideoFileNo < paths.size()-1) {
            		startVideoPlaying(++iCurrentVideoFileNo);
            	}
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
            	if (iCurrentVideoFileNo>0) {
            		startVideoPlaying(--iCurrentVideoFileNo);
            	}
            }
        });
        // paths must be filled here, before onStart first calls startVideoPlaying.
        getFiles(VIDEO_FILE_PATH);
        
        mHandler = new TimeHandler();
        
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
       // Returning false reports the error as unhandled, so MediaPlayer calls onCompletion, which
       // moves to the previous file.
       return false;
    }

    // Notify the user when playback is complete and play the previous file.
    public void onCompletion(MediaPlayer mp) {
    	GP.makeToast(getApplicationContext(), "video completed---");
    	// At index 0 nothing more is played and the activity stays open.
    	if (iCurrentVideoFileNo>0) {
    		startVideoPlaying(--iCurrentVideoFileNo);
    	}
    }

    // Start Video when we enter the activity
	public void onStart() {
		super.onStart();
    	Bundle extras = getIntent().getExtras();    	
        // onStart runs each time the activity becomes visible, so after a stop the index is reset
        // to the intent's value and that file starts again from the beginning.
        iCurrentVideoFileNo = extras.getInt(GP.intentExtraName_videoFileNo);	
		startVideoPlaying(iCurrentVideoFileNo);
	}  
	
	// Updates the time and speed display once a second
	private class TimeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY_TIME:
				// Update video time				
				if (mVideoView.isPlaying()) {
					if (iVideoDuration==0) {
						iVideoDuration = mVideoView.getDuration();
						strVideoDuration = GP.int2Time(iVideoDuration);
						// Example: a file last modified at L with 30,000 ms duration gets the
						// begin time L-30000.
						if (lVideoBeginTime==0L) {
							// could not find the creation time, use last modified time for calculation
							lVideoBeginTime=lVideoLastModified-iVideoDuration;
						}
					}
					iPosition = mVideoView.getCurrentPosition();		
					lPosition = lVideoBeginTime+iPosition;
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
				// send same msg one second later
				long next_update_delay = 1000 - (SystemClock.uptimeMillis() - lVideoPlayStartTime) % 1000;
				mHandler.sendEmptyMessageDelayed(DISPLAY_TIME,next_update_delay);
				break;
			default:
				Log.v(GP.TAG, "Unhandled message: "
						+ msg.what);
				break;
			}
		}		
	}

	// Stop Video when exit the activity
	@Override
	public void onPause() {
		super.onPause();
		// The position must be read before stopPlayback releases the player; removing the messages
		// stops the tick loop while paused.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		mHandler.removeMessages(DISPLAY_TIME);
        Log.d(GP.TAG,"OnStop: mPositionWhenPaused = " + mPositionWhenPaused +
        		"OnStop: video duration = "+mVideoView.getDuration());
	}

	// Play the file again from the same location when the activity comes back
	@Override
	public void onResume() {
		super.onResume();
		if (mPositionWhenPaused >= 0) {
			// startVideoPlaying reloads the file and restarts the loop; the seek then returns to
			// the saved position.
			startVideoPlaying(iCurrentVideoFileNo);
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gpsDB.close();
	}
	
	private void getFiles(String filePath) {
		// Files under 100 bytes are skipped, so indexes count only the remaining files.
		paths = new ArrayList<String>();
		File fDir = new File(filePath);
		File[] files = fDir.listFiles();
		for (int i=0;i<files.length;i++) {
			File file = files[i];
			if (file.length()>=100) { //ignore files smaller than 100 bytes
				paths.add(file.getPath());
			}
		}
	}
	
	// play a video file
	private void startVideoPlaying (int iFileNo) {
		// iFileNo must be within paths; the next, previous and completion callers check the bounds
		// before calling.
		strCurrentVideoFileName = paths.get(iFileNo);		
        mUri = Uri.parse( strCurrentVideoFileName );
		mVideoView.setVideoURI(mUri);
		getVideoDetails(strCurrentVideoFileName);
		lVideoPlayStartTime=SystemClock.uptimeMillis();
		// Resetting to 0 makes the next tick read the new file's duration and recompute the
		// fallback begin time.
		iVideoDuration=0;
		mVideoView.start();
		// keep a single update loop running
		mHandler.removeMessages(DISPLAY_TIME);
		mHandler.sendEmptyMessageDelayed(DISPLAY_TIME, 100);
	}
	
	// find video time information from media details
	private void getVideoDetails(String strVideo) {
		String strSelection=" "+MediaStore.Video.Media.DATA+"=?";
		mCursor = mContentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				mProjection,
				strSelection,
				new String[] { strVideo },
				MediaStore.Video.Media.DISPLAY_NAME);
		// lastModified is the fallback source when the media store has no row or no DATE_TAKEN
		// value for the file.
		File videoFile = new File(strVideo);
		lVideoLastModified=videoFile.lastModified();
		if (mCursor.moveToFirst()) {
			lVideoBeginTime=mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
		} else { // cannot find video details
			lVideoBeginTime=0L;
		}
		mCursor.close();
	}	
}
