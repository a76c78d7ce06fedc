/*
 * Asks the user for a nickname and stores it through GP.setPref under GP.PREFS_Nickname, the same
 * key the preferences screen edits. On confirm, the text is normalized with GP.wellformedString; a
 * result that is empty brings up a toast and keeps the screen open for another try. Exit closes
 * the screen without saving.
 */
package com.obvarex.android.drivingRecords;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NicknameSetting extends Activity{
	private EditText etNickname;
	private Button btnConfirm, btnExit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.nickname_setting);
		etNickname = (EditText) findViewById(R.id.nickname);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnExit = (Button) findViewById(R.id.btnExit);
		
		btnConfirm.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				String strNickname = GP.wellformedString(etNickname.getText().toString());
				
				if (strNickname.equals(""))
				{
					GP.makeToast(view.getContext(), NicknameSetting.this.getResources().getString(R.string.inputCorrectNickname));
				}
				else
				{
					// Stored under the key "NickName", which the preferences screen edits too.
					GP.setPref(view.getContext(), GP.PREFS_Nickname, strNickname);
					// The screen closes only after a successful save.
					NicknameSetting.this.finish();
				} 			
			}
		});
		
		btnExit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				NicknameSetting.this.finish();
			}
		});		
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
