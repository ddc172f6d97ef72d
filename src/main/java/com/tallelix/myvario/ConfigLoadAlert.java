/*
 * Edits one Alert passed in through the Intent: it turns it on or off and sets its delay in
 * 15-second steps. The result goes back to the caller as the "Alert" extra with RESULT_OK. The
 * delay is stored as a step count in the Alert, while mMinuteToDisplay and mSecondToDisplay hold
 * the same value as minutes and seconds for display. The plus and minus handlers update both. The
 * on/off checkbox changes only the label until Done writes the command.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tallelix.myvario.utils.dbentities.Alert;

public class ConfigLoadAlert extends Activity 
{

	// Logcat Tag
	private static final String LOG_TAG = "ConfigLoadAlert";
	
	private int mModuleType; 
	
	/**
	 * Alert received in the "Alert" extra; its command and delay are changed and the same object
	 * is returned.
	 */
	private Alert mAlert;
    
	// Referencias a las vistas
	private Button mBmade;
	private Button mIBplusDelay;
	private Button mIBlessDelay;
	private TextView mTVcurrentState;
	private TextView mTValertID;
	private TextView mTVcurrentDelayValue;
	private CheckBox mChkBoxonOff;
	
	
	/**
	 * Minute and second parts of the delay shown on screen, kept in step with mAlert's delay count
	 * by the plus and minus handlers.
	 */
	private Integer mMinuteToDisplay;
	private Integer mSecondToDisplay;

	
	//When the activity is created
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_load_menu);
		
		// Obtener los parámetros pasados por el Intent
		Intent intent = this.getIntent();
		
		mModuleType = intent.getIntExtra("ModuleType", -1);
		
		mAlert = (Alert) intent.getSerializableExtra("Alert");
		
		// Control de errores
		if (mModuleType == -1 || mAlert == null)
		{
			// The screen needs both the module type and the Alert, so it finishes when either is
			// missing.
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
		else
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    		TextView textTitle = (TextView)findViewById(R.id.textTitle);
    		textTitle.setText(R.string.others);
    		
			// The views must be looked up first, because the initial state and the listeners both
			// use these fields.
			referenceViews();

			setInitalState();
			
			setButtonsActions();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// When the app returns from the background, the task is restarted from MainActivity.
		if (MyLifecycleHandler.isApplicationInBackground()) 
		{			
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		}
	}

	
	/**
	 * Obtain all the references on the components
	 */
	protected void referenceViews()
	{
		mBmade = (Button) findViewById(R.id.b_alert_load_made);
		mChkBoxonOff = (CheckBox) findViewById(R.id.chkbox_conf_alert_load);
		mIBplusDelay = (Button) findViewById(R.id.ib_alert_plus_delay_load);
		mIBlessDelay = (Button) findViewById(R.id.ib_alert_less_delay_load);
		mTValertID = (TextView) findViewById(R.id.tv_alert_id_load);
		mTVcurrentDelayValue = (TextView) findViewById(R.id.tv_load_delay);
		mTVcurrentState = (TextView) findViewById(R.id.tv_alert_load_act);
	
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentState.setBackgroundResource(R.drawable.rounded_corners);
	}
	
	
	private void setButtonsActions()
	{
		//-------------------------------------------------------------------------------------------------
		// Botón HECHO
		//-------------------------------------------------------------------------------------------------
		mBmade.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// The checkbox is read only here: checked sets command 1, unchecked sets command
				// 2, and the Alert is returned to the caller.
				Log.d(LOG_TAG, "'Hecho' pulsado");
				Intent returnIntent = new Intent();
				
				if (mChkBoxonOff.isChecked())
					mAlert.setCommand(1);
				else
					mAlert.setCommand(2);
				
				returnIntent.putExtra("Alert", mAlert);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		
		//-------------------------------------------------------------------------------------------------
		// Botón INCREMENTAR RETARDO (plus_delay)
		//-------------------------------------------------------------------------------------------------
		mIBplusDelay.setOnClickListener(new View.OnClickListener() 
		{
			
			
			public void onClick(View v) 
			{
				Log.d(LOG_TAG, "'Más retardo' pulsado");
				int delayAct = mAlert.getDelay();
				// Each delay unit is 15 seconds, so 239 units is the 59:45 maximum.
				if (delayAct < 239) // 59m 45s
				{
					mAlert.setDelay(++delayAct);
					// Seconds go up by 15 and roll over at 60. For example, 0:45 (delay 3) becomes
					// delay 4, shown as 1:00.
					mSecondToDisplay = mSecondToDisplay += 15;
					if (mSecondToDisplay==60)
					{
						mSecondToDisplay = 00;
						mMinuteToDisplay = ++mMinuteToDisplay;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		
		//-------------------------------------------------------------------------------------------------
		// Botón DECREMENTAR RETARDO (less_delay)
		//-------------------------------------------------------------------------------------------------
		mIBlessDelay.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d(LOG_TAG, "'Menos retardo' pulsado");
				int delayAct = mAlert.getDelay();
				// The delay cannot go below 0.
				if (delayAct > 0)
				{
					mAlert.setDelay(--delayAct);
					mSecondToDisplay = mSecondToDisplay -= 15;
					// For example, 1:00 (delay 4) drops to -15 seconds, which becomes 0:45 with
					// delay 3.
					if (mSecondToDisplay==-15)
					{
						mSecondToDisplay = 45;
						mMinuteToDisplay = --mMinuteToDisplay;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		
		
		mChkBoxonOff.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Only updates the on/off label; the command itself is written when Done is
				// pressed.
				if (((CheckBox) v).isChecked())
					mTVcurrentState.setText(R.string.on);
				else
					mTVcurrentState.setText(R.string.off);
			}
		});
	}


	/**
	 * Actualiza todos los valores de la pantalla de configuración con los que contiene el 
	 * parámetro mAlert
	 */
	private void setInitalState() 
	{
		mTValertID.setText("( "+mAlert.getId()+" )");
		
		// Only command 1 counts as on; any other value shows off and leaves the box unchecked.
		if (mAlert.getCommand() == 1)
		{
			mTVcurrentState.setText(R.string.on);
			
			mChkBoxonOff.setChecked(true);
		}
		else
		{
			mTVcurrentState.setText(R.string.off);
			
			mChkBoxonOff.setChecked(false);
		}
		
		int delayAct = mAlert.getDelay();
		// A zero delay is shown directly as 00:00 without going through Alert's formatting
		// helpers.
		if (delayAct == 0)
		{
			this.mMinuteToDisplay = 0;
			this.mSecondToDisplay = 0;
			
			this.mTVcurrentDelayValue.setText("00:00");
		}	
		else
		{
			// Four units per minute. For example, delay 9 gives 2 minutes, and the remainder 1 is
			// turned into seconds by Alert.getSecondToDisplay.
			this.mMinuteToDisplay = delayAct/4;
			this.mSecondToDisplay = Alert.getSecondToDisplay(delayAct%4);
			
			this.mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
		}		
	}
}
