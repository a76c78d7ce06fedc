/*
 * Lists the files in the drivingRecords/Camera folder on external storage that are at least 100
 * bytes long. Each row shows a number, a start time and either a duration or a file size. A file's
 * MediaStore row, found by matching its full path, supplies the capture time and duration; without
 * one, the file's last-modified time and size are used. items and paths are filled in step, so a
 * list position indexes both, and a click passes that position to VideoView2.
 */
package com.obvarex.android.drivingRecords;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFileList extends ListActivity{

	/**
	 * Parallel to paths: entry n here is the label for the file at paths entry n.
	 */
	private List<String> items = null;
	private List<String> paths = null;
	/**
	 * Ends with a slash because file names are appended directly to it to build the _data value
	 * for the MediaStore query.
	 */
	static final String VIDEO_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/drivingRecords/Camera/";

	private Intent intentVideoView1;
	private Intent intentVideoView2;

	private ContentResolver mContentResolver;
	private Cursor mCursor;
	private String mVideoFileName;
	private String[] mProjection;
	private String mSelection;
	private long mVideoStartTime = 0;
	private int mVideoDuration = 0;
	
	private Button btnConfirm;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_file_list);
		
		mContentResolver = getContentResolver();

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		
		mProjection = new String[] {
	            MediaStore.Video.VideoColumns.DURATION,
	            MediaStore.Video.VideoColumns.DATE_TAKEN,
	            MediaStore.Video.VideoColumns.DATA
		    };
		
		intentVideoView1 = new Intent(this, VideoView1.class);
		intentVideoView2 = new Intent(this, VideoView2.class);

		getFileDir(VIDEO_FILE_PATH);
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(paths.get(position));

		if (file.canRead()){
			if (!file.isDirectory()){
				// Passes the list position rather than the path, so VideoView2 has to see the same
				// ordering and filtering to reach the same file.
				intentVideoView2.putExtra(GP.intentExtraName_videoFileNo, position);
				startActivity(intentVideoView2);
			} 
		}
	}

	private void getFileDir(String filePath) {
		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		File f = new File(filePath);
		File[] files = f.listFiles();
		// Directory missing or unreadable: show an empty list
		if (files == null) files = new File[0];
		
		// Row numbers start at 1 and count only listed files, not skipped ones.
		int iLine = 1;
		
		for(int i=0; i < files.length; i++){
			File file = files[i];

			// Smaller files are skipped completely, both label and path, which keeps the two lists
			// aligned.
			if (file.length() >= 100) {
				// Matches the _data column exactly against the full path built from
				// VIDEO_FILE_PATH and the name.
				mSelection = " _data=?";
				
				mCursor = mContentResolver.query(
			    		MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
			            mProjection,  
			            mSelection,
			            new String[] { VIDEO_FILE_PATH + file.getName() },
			            MediaStore.Video.VideoColumns.DISPLAY_NAME
			    );
				
				if (mCursor.moveToFirst()) {
					mVideoStartTime = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN));
				}
				else {
					mVideoStartTime = file.lastModified();
				}
				
				// The same first row gives the duration; with no row the label shows the file size
				// from fileSizeToString instead.
				if (mCursor.moveToFirst()) {
					mVideoDuration = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
					items.add(new StringBuilder()
							.append(iLine++).append(". ")
							.append(GP.long2Date(mVideoStartTime, 19))
							.append("      ")
							.append(GP.int2Time(mVideoDuration)).toString());
				}					
				else {
					items.add(new StringBuilder()
							.append(iLine++).append(". ")
							.append(GP.long2Date(mVideoStartTime, 19))  
							.append("      ")
							.append(fileSizeToString(file.length())).toString());
				}
				mCursor.close();
				
				paths.add(file.getPath());
			}
		}

		ArrayAdapter<String> fileList =
			new ArrayAdapter<String>(this, R.layout.video_file_row, R.id.videoFileRow, items);
		setListAdapter(fileList);
	}

	/**
	 * Sizes above 1,048,576 bytes are shown in M, the rest in K; for example, 3,145,728 / 1024 /
	 * 1024 = 3.0 before GP.float2String, and exactly 1,048,576 goes to the K branch as 1024.
	 */
	private String fileSizeToString(long lSize){
		String s;
		if (lSize > 1048576){			
			float f = (float)lSize / 1024 / 1024;
			s = GP.float2String(f, 1) + "M";
		}
		else {
			float f = (float)lSize / 1024;
			s = GP.float2String(f, 1) + "K";
		}
		return s;
	}
}
