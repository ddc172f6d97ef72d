/*
 * Shows the settings menu under a custom title bar and sends each of its three buttons to its own
 * settings activity. onCreate must request the custom title feature before setContentView, and
 * only then fills in the title and wires the buttons. Each onResume restarts the task at
 * MainActivity if MyLifecycleHandler reports that the app was in the background. The passwords and
 * notifications buttons do nothing while the application reports a wrong installation.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Settings extends Activity
{
	private static final String LOG_TAG="Settings";
	private Button mBcomm;
	private Button mBpasswords;
	private Button mBnotifications;
	private AlertDialog.Builder mAlertBox;
	private NexhoApplication mApplication = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView; the title layout itself can
		// only be applied afterwards, which happens a few lines below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings);

		createAlertBox();	
		
	    mApplication = (NexhoApplication) getApplication();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    TextView myTitle = (TextView) findViewById(R.id.textTitle);
	    myTitle.setText(R.string.configuration_title);
		mBcomm = (Button)findViewById(R.id.b_settings_comm);
		mBpasswords = (Button)findViewById(R.id.b_settinsg_pwd);
		mBnotifications = (Button)findViewById(R.id.b_settings_notif);
		setButtonsActions();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The app is marked as in the foreground before the restart so that later resumes do not
		// restart it again. MainActivity is then relaunched as the root of a fresh task, which
		// clears this screen's back stack.
		if (MyLifecycleHandler.isApplicationInBackground())
		{
	        MyLifecycleHandler.setApplicationIsInForeground();
	        Log.i(LOG_TAG,"#################################################");
	        Log.i(LOG_TAG,"####### RE-INICIO (!) venimos de BackGround #####");
	        Log.i(LOG_TAG,"#################################################" + "\n\n");
			startActivity(
					Intent.makeRestartActivityTask(
							new Intent(getApplicationContext(),MainActivity.class).getComponent()));

		}
	}	

	
	private void createAlertBox()
	{
		// The OK listener is empty, so pressing it just dismisses the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {					
			}
		});
	}

	private void setButtonsActions()
	{
		mBcomm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d(LOG_TAG,"'Comunicaciones' pulsado");

				Intent intent = new Intent(Settings.this,SettingsCommunications.class);
				startActivity(intent);
			
			}
		});		
		mBpasswords.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d(LOG_TAG,"'Contraseñas' pulsado");
			    // With a wrong installation the click is logged and then ignored, and no screen
			    // opens.
			    if (mApplication.isWrongInstallation())
			    	return;
				Intent intent = new Intent(Settings.this,SettingsPasswords.class);
				startActivity(intent);
			
			}
		});	
		mBnotifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d(LOG_TAG,"'Notificaciones' pulsado");


			    if (mApplication.isWrongInstallation())
			    	return;
				Intent intent = new Intent(Settings.this,SettingsNotifications.class);
				startActivity(intent);
			
			}
		});
	}
}
