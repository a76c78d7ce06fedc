/*
 * Keeps the camera preview running while the activity is in front, records MP4 files into the
 * video folder, saves still photos and logs each accepted GPS fix. The camera is opened in
 * onResume and released in onPause. The preview starts only once both the camera and the surface
 * exist, which is why onResume and surfaceCreated both try it. A recording hands the unlocked
 * camera to a MediaRecorder, and stopRecording locks the camera again. With live sharing on, each
 * fix is also queued and TS2 is started to send it.
 */
package com.obvarex.android.drivingRecords;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvarex.android.drivingRecords.common.TS2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The dash-cam, the app's main screen: camera preview, video in files of mMaxVideoDurationInMs,
 * the GPS log and photos, and the ways to Share, the video list and Settings.
 */
public class VideoCamera3 extends Activity implements SurfaceHolder.Callback,
		MediaRecorder.OnInfoListener, LocationListener {

	/** Set from the saved settings at start, and by the settings screen. */
	public static int mMaxVideoDurationInMs = 30 * 60 * 1000;
	/**
	 * Read in onInfo: when true, a file that reaches the maximum duration is followed at once by a
	 * new one.
	 */
	public static boolean isContinuousVideo = true;

	private MyDatabaseAdapter gpsDB;
	private Intent intentUploader;
	private Camera mCamera;
	/**
	 * Non-null exactly while a recording runs, so the buttons and onPause use it as the recording
	 * flag.
	 */
	MediaRecorder mMediaRecorder;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Set and cleared by the surface callbacks; startPreview waits for it.
	 */
	private boolean mSurfaceReady = false;
	private LocationManager mLocationManager;
	/**
	 * The last accepted fix, so the distance grows by the step from it to each new fix; it starts
	 * null, so the first fix adds nothing.
	 */
	private Location mLastFix;
	/**
	 * Running total for this activity instance, passed to saveGpsPref with every fix.
	 */
	private float fDistance = 0;
	private Button btnVideo;
	private TextView tvGpsTime, tvGpsSpeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		try {
			// The setting is in minutes, so "30" gives 30 × 60 × 1000 = 1,800,000 ms; a value that
			// is not a number leaves the earlier value in place.
			mMaxVideoDurationInMs = Integer.parseInt(GP.getPref(this, "pref_video_period", "30")) * 60 * 1000;
		} catch (NumberFormatException e) {
		}
		isContinuousVideo = GP.getPref(this, "pref_continuous_video", true);
		// A null id (no device id) leaves the setting unset, so GP.getIMEI keeps its default.
		GP.setIMEI(this, ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId());

		gpsDB = new MyDatabaseAdapter(this);
		gpsDB.open();
		intentUploader = new Intent(this, TS2.class);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		mSurfaceHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		tvGpsTime = (TextView) findViewById(R.id.gpsTime);
		tvGpsSpeed = (TextView) findViewById(R.id.gpsSpeed);

		btnVideo = (Button) findViewById(R.id.btnVideo);
		btnVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One button both starts and stops, choosing by whether a recorder exists.
				if (mMediaRecorder == null) startRecording();
				else stopRecording();
			}
		});
		findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The camera is the recorder's while a video is being made.
				if (mCamera != null && mMediaRecorder == null) mCamera.takePicture(null, null, jpegCallback);
			}
		});
		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(VideoCamera3.this, ShareActivity.class));
			}
		});
		findViewById(R.id.ivGallery).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(VideoCamera3.this, VideoFileList.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// openCamera turns a RuntimeException from Camera.open into a checked exception, so a
			// busy or missing camera only shows a toast and mCamera stays unset.
			mCamera = openCamera();
			startPreview();
		} catch (CameraHardwareException e) {
			Log.e(GP.TAG, "camera: " + e.getCause());
			GP.makeToast(this, getString(R.string.cannot_connect_camera));
		}
		// The interval setting is in seconds and is multiplied into milliseconds; a minimum
		// distance of 0 asks for fixes whether or not the phone moves.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				GP.getPref(this, GP.PREFS_GPSInterval, GP.gpsIntervalDefault) * 1000L, 0, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(this);
		// The recording is stopped before the camera is released, because stopRecording locks the
		// camera again.
		if (mMediaRecorder != null) stopRecording();
		if (mCamera != null) {
			mCamera.release();
			// Cleared so the photo button and startRecording see no camera until the next
			// onResume.
			mCamera = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gpsDB.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string id doubles as the item id, and onOptionsItemSelected compares against it.
		menu.add(0, R.string.miSetting, 0, R.string.miSetting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.miSetting) startActivity(new Intent(this, MyPreferencesActivity.class));
		return true;
	}

	private Camera openCamera() throws CameraHardwareException {
		try {
			return Camera.open();
		} catch (RuntimeException e) {
			throw new CameraHardwareException(e);
		}
	}

	private void startPreview() {
		// Called from both onResume and surfaceCreated, and whichever comes second starts the
		// preview.
		if (mCamera == null || !mSurfaceReady) return;
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e(GP.TAG, "preview: " + e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared, so a later startPreview waits for a new surface.
		mSurfaceReady = false;
	}

	// Records into a new file of the camera folder, named from its start time.
	private void startRecording() {
		// Without a camera, for example after a failed open, the button does nothing.
		if (mCamera == null) return;
		new File(VideoFileList.VIDEO_FILE_PATH).mkdirs();
		// The recorder can use the camera only after it is unlocked; stopRecording locks it again.
		mCamera.unlock();
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		// MediaRecorder needs its setters in this order: sources, then output format, then
		// encoders, then file and limits, before prepare.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// The file name is the start time formatted by the resource's pattern, plus .mp4.
		mMediaRecorder.setOutputFile(VideoFileList.VIDEO_FILE_PATH
				+ new SimpleDateFormat(getString(R.string.video_file_name_format)).format(new Date()) + ".mp4");
		// When this duration is reached the recorder calls onInfo with MAX_DURATION_REACHED.
		mMediaRecorder.setMaxDuration(mMaxVideoDurationInMs);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mMediaRecorder.setOnInfoListener(this);
		try {
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			btnVideo.setText(R.string.stopVideo);
		} catch (Exception e) {
			Log.e(GP.TAG, "recorder: " + e);
			// Releases the half-built recorder, locks the camera again and resets the button; a
			// failure in stop is swallowed there.
			stopRecording();
		}
	}

	private void stopRecording() {
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing was recorded; the file is then left empty.
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
		// Takes the camera back from the recorder so the preview and photos can use it again.
		mCamera.lock();
		btnVideo.setText(R.string.startVideo);
	}

	// The file is closed at the maximum duration; continuous video starts the next one at once.
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// The null check ignores an event that arrives after the recording was stopped by hand.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mMediaRecorder != null) {
			stopRecording();
			// The next file gets its own start-time name; with continuous video off, the button is
			// left showing start.
			if (isContinuousVideo) startRecording();
		}
	}

	private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// The JPEG bytes are stored with the current time, to the second, as the photo's
			// description.
			gpsDB.savePhoto(VideoCamera3.this, data, GP.long2Date(System.currentTimeMillis(), 19));
			// takePicture stops the preview, so it is restarted here.
			camera.startPreview();
		}
	};

	public void onLocationChanged(Location location) {
		long gpsTime = location.getTime();
		// For example, 10 m/s becomes 36 km/h.
		float speed = location.getSpeed() * 3.6F;	// m/s to km/h
		// The first argument is the fix's age in ms. Per LibraryTest, 200 km/h, an accuracy of 80
		// or an age past TenDays is refused, and a refused fix changes neither the distance nor
		// mLastFix.
		if (!GP.ifCorrectGps(System.currentTimeMillis() - gpsTime, speed, location.getAccuracy())) return;

		float lat = (float) location.getLatitude();
		float lng = (float) location.getLongitude();
		float alt = (float) location.getAltitude();
		if (mLastFix != null) {
			// Per LibraryTest, one degree of latitude comes out at about 111,319 m.
			fDistance += GP.getDistance((float) mLastFix.getLatitude(), (float) mLastFix.getLongitude(), lat, lng);
		}
		mLastFix = location;
		// Every accepted fix is logged, whether or not sharing is on.
		gpsDB.saveGpsInfo(gpsTime, lat, lng, alt, speed, location.getBearing());
		GP.saveGpsPref(this, lat, lng, speed, gpsTime, fDistance, location.getAccuracy());
		tvGpsTime.setText(GP.long2Date(gpsTime, 19));
		tvGpsSpeed.setText(GP.float2String(speed, 1) + "km/h");

		// A live route share sends each point as it comes.
		if (GP.getPref(this, GP.PREFS_IfUploading, false)) {
			gpsDB.saveInSentOutTable(GP.CMDKIND_GPS, GP.convertGpsToArray(gpsTime, lat, lng, alt, speed, location.getBearing()));
			// The one Intent is reused; each fix sets the kind again and starts TS2, which sends
			// whatever GPS rows are still unsent.
			intentUploader.putExtra(GP.intentExtraName_sentOutCmdKind, GP.CMDKIND_GPS);
			startService(intentUploader);
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
