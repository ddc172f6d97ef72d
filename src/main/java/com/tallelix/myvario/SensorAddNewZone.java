/*
 * Lets the user type a new zone name and returns it to the caller as the "ZoneName" extra with
 * RESULT_OK; Cancel finishes without setting a result. Save replaces the characters , < > & with
 * spaces and rejects an empty name with an alert. On resume it asks for the soft keyboard and,
 * when the lifecycle helper reports the app was in background, restarts the task at MainActivity.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SensorAddNewZone extends Activity {

	private static final String LOG_TAG = "SensorAddNewZone";

	private EditText mETnewZoneName;
	private AlertDialog.Builder mAlertBox;
	private String mNewZoneName = "";

	private Button mBsave;
	private Button mBcancel;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_zone);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		TextView textView = (TextView) findViewById(R.id.textTitle);
		textView.setText("");

		createAlertBox();

		mETnewZoneName = (EditText) findViewById(R.id.et_new_zone_name);
		mBsave = (Button) findViewById(R.id.b_new_zone_save);
		mBcancel = (Button) findViewById(R.id.b_new_zone_cancel);

		setButtonsActions();
	}

	/**
	 * Shows the keyboard and restarts the app if it comes from background
	 */
	protected void onResume() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mETnewZoneName, InputMethodManager.SHOW_IMPLICIT);

		super.onResume();

		// The flag is reset before the restart, so only one restart happens per return from
		// background.
		if (MyLifecycleHandler.isApplicationInBackground()) {

			MyLifecycleHandler.setApplicationIsInForeground();

			Log.i(LOG_TAG,
					"#################################################");
			Log.i(LOG_TAG,
					"####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG,
					"#################################################\n\n");

			startActivity(Intent
					.makeRestartActivityTask(new Intent(
							getApplicationContext(), MainActivity.class)
							.getComponent()));
		}
	}

	private void createAlertBox() {

		mAlertBox = new AlertDialog.Builder(SensorAddNewZone.this,
				R.style.MyDialogTheme);
		// Do nothing in the related click listener

		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	}

	private void setButtonsActions() {

		mETnewZoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only key-down events are handled, so one Enter press is not processed twice as
				// down and up. IME actions arrive with a null event and pass this check.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				
				// Done or Enter only hides the keyboard and consumes the event; it does not save.
				if( actionId == EditorInfo.IME_ACTION_DONE ||
						( event != null && 
								( event.getKeyCode() == KeyEvent.KEYCODE_ENTER || 
										event.getKeyCode() == KeyEvent.FLAG_EDITOR_ACTION)) ) {
        	   
					Log.d(LOG_TAG, "Enter/Hecho pulsado");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETnewZoneName
							.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});

		mBsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Guardar' pulsado");

				mNewZoneName = mETnewZoneName.getText().toString();

				// Each replacement keeps the length, so "a,b<c" becomes "a b c".
				mNewZoneName = mNewZoneName.replace(',', ' ');
				mNewZoneName = mNewZoneName.replace('<', ' ');
				mNewZoneName = mNewZoneName.replace('>', ' ');
				mNewZoneName = mNewZoneName.replace('&', ' ');

				// The field is refilled so the user sees the cleaned name.
				mETnewZoneName.setText(mNewZoneName);

				// Only the exact empty string is rejected; a name such as "," becomes " " and is
				// accepted.
				if (mNewZoneName.equalsIgnoreCase("")) {

					mAlertBox.setTitle(R.string.check_name);
					mAlertBox.setMessage(R.string.please_first_name);
					mAlertBox.show();

					return;
				}

				Intent i = new Intent();
				i.putExtra("ZoneName", mNewZoneName);
				setResult(RESULT_OK, i);

				finish();
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Cancelar' pulsado");
				finish();
			}
		});
	}
}
