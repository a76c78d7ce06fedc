/*
 * Reads the photo rows between the fromTime and toTime extras into a cursor and shows one
 * multiple-choice row per photo. On Confirm it copies each ticked photo's bytes, description,
 * times and position into the sent-out table, then starts TS2 once for that kind. The cursor stays
 * open for the whole life of the activity, because Confirm goes back to ticked positions in it.
 * onDestroy closes the cursor and then the database.
 */
package com.obvarex.android.drivingRecords;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvarex.android.drivingRecords.common.TS2;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the photos taken in the range ShareActivity passes, to tick any number of them; Confirm
 * queues each ticked photo as kind 74 and starts the uploader for it.
 */
public class ChoosePhotoShare extends ListActivity {

	private MyDatabaseAdapter gpsDB;
	/**
	 * Kept open after the list is built, because Confirm reads each ticked row back from it by
	 * list position.
	 */
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_file_list);

		gpsDB = new MyDatabaseAdapter(this);
		gpsDB.open();
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras; a missing time extra reads as 0.
		cursor = gpsDB.fetchPhotoRecords(extras.getLong(GP.intentExtraName_fromTime), extras.getLong(GP.intentExtraName_toTime));

		// Rows follow the cursor, so a list position is also a cursor position.
		List<String> items = new ArrayList<String>();
		while (cursor.moveToNext()) {
			items.add(GP.long2Date(cursor.getLong(cursor.getColumnIndex("makeTime")), 19)
					+ "  " + cursor.getString(cursor.getColumnIndex("photoInfo")));
		}
		// An empty range still shows the screen with a toast, and Confirm then reports that
		// nothing was ticked.
		if (items.isEmpty()) GP.makeToast(this, getString(R.string.NoPhoto));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, items));
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Holds every position that was ever toggled, true or false, so each entry's value
				// is checked and not only its key.
				SparseBooleanArray checked = getListView().getCheckedItemPositions();
				int iChosen = 0;
				for (int i = 0; i < checked.size(); i++) {
					// moveToPosition returns false for a position past the cursor's rows, and such
					// a row is skipped.
					if (checked.valueAt(i) && cursor.moveToPosition(checked.keyAt(i))) {
						float[] latlng = { cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lng")) };
						// One sent-out row is queued for each ticked photo.
						gpsDB.saveInSentOutTable(GP.CMDKIND_PHOTO, GP.convertPhotoDescLatlngToArray(
								cursor.getBlob(cursor.getColumnIndex("photo")),
								cursor.getString(cursor.getColumnIndex("photoInfo")),
								cursor.getLong(cursor.getColumnIndex("makeTime")),
								cursor.getLong(cursor.getColumnIndex("gpsTime")), latlng, 0));
						iChosen++;
					}
				}
				// When nothing is queued the screen stays open, so the user can tick a row and
				// confirm again.
				if (iChosen == 0) {
					GP.makeToast(v.getContext(), getString(R.string.NoPhotoChoosed));
					return;
				}
				// The uploader is started once, after all rows are queued, and it sends every
				// unsent photo row.
				startService(new Intent(v.getContext(), TS2.class).putExtra(GP.intentExtraName_sentOutCmdKind, GP.CMDKIND_PHOTO));
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database that produced it.
		cursor.close();
		gpsDB.close();
	}
}
