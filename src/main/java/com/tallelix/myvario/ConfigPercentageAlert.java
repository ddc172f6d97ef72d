/*
 * Lets the user edit an Alert, received in the launching Intent, as a percentage target plus a
 * delay, and returns the edited Alert to the caller. onCreate reads the extras, looks up the
 * views, builds the command-type spinner, loads the alert's command and delay into the screen
 * fields, and only then attaches the button listeners. The buttons change mPercentageToDisplay and
 * the alert's delay counter, and keep the minute and second display fields in step with that
 * counter. When the user presses done, the percentage is turned into a command through
 * getCommandFromValueToDisplay and the alert is sent back with RESULT_OK. For module type 201 the
 * spinner picks either a direct value (position 0) or a relative step (position 1); in relative
 * mode the percentage can only be +10 or -10.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelix.myvario.utils.dbentities.Alert;
import com.tallelix.myvario.utils.dbentities.Zone;

public class ConfigPercentageAlert extends Activity{

	private final static String LOG_TAG = "ConfigPercentageAlert";
	private TextView mTValertID;
	private ImageView mIVicon;
	private TextView mTVcurrentPercValue;
	private TextView mTVcurrentDelayValue;
	private Button mBmade;
	private Button mIBplusPerc;
	private Button mIBlessPerc;
	private Button mIBplusDelay;
	private Button mIBlessDelay;
	private Button mIB100;
	private Button mIB0;
	private Spinner mSpinner;
	private LinearLayout mLLalertPercDelay;

	/**
	 * Read from the Intent; the value 201 selects the spinner, the OFF label and one set of
	 * commands, and any other value takes the else branches.
	 */
	private int mModuleType;
	/**
	 * The alert is changed in place and handed back whole in the result Intent.
	 */
	private Alert mAlert;

	/**
	 * In direct mode this runs 0 to 100 in steps of 10; in relative mode it holds only 10 or -10.
	 */
	private int mPercentageToDisplay;
	/**
	 * This field and mSecondToDisplay mirror the alert's delay, which counts 15-second steps, so a
	 * delay of 5 shows as minute 1, second 15.
	 */
	private Integer mMinuteToDisplay;
	private Integer mSecondToDisplay;
	
	/**
	 * Set to true in setInitalState so that the first onItemSelected call is skipped and does not
	 * reset the values loaded from the alert.
	 */
	private boolean initialState; 

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_perc_menu);

		/**Obtenemos tipo de modulo y alerta del Intent**/ 
		Intent intent = getIntent();
		// -1 is the default returned when the extra is absent.
		mModuleType = intent.getIntExtra("ModuleType", -1);
		mAlert = (Alert) intent.getSerializableExtra("Alert");
		
		// Ends the activity before any view is set up, because every later step dereferences
		// mAlert.
		if(mModuleType == -1 || mAlert == null){

			Log.e(LOG_TAG, "Error al obtener par\u00e1metros del Intent");
			finish();
			return;  
		}
		
		// Set custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView mTtitle = (TextView)findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, mTtitle);
		
 		// setInitalState reads mSpinner and the text views, so it must run after referenceViews
 		// and createSpinner; listeners are attached last, once the fields hold the loaded values.
 		referenceViews();
		createSpinner();
		setInitalState();
		setButtonsActions();
		setIcon();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the app has just come back from the background, it is marked as in the foreground and
		// MainActivity is restarted as a fresh task.
		if (MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG,"#################################################");
			Log.i(LOG_TAG,"####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG,"#################################################\n\n");
			Intent mainIntent = new Intent(getApplicationContext(),MainActivity.class);
			Intent restartMainIntent = Intent.makeRestartActivityTask(mainIntent.getComponent());
			startActivity(restartMainIntent);
		}
	}

	private void createSpinner(){

		mSpinner = (Spinner) findViewById(R.id.spin_ligths_command_type);
		// Only type 201 gets an adapter and the listener; for other types the spinner is just
		// hidden.
		if(mModuleType == 201){ // LUCES

			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					R.array.command_type, android.R.layout.simple_spinner_item );

			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mSpinner.setAdapter(adapter);		
			mSpinner.setOnItemSelectedListener(new CommandTypeListener());

		}
		else{ // PERSIANAS
			mSpinner.setVisibility(View.INVISIBLE);
		}
	}

	/** Devuelve el comando de alerta dado un %, teniendo en cuenta 
	 * el valor del spinner (luces) y el tipo de modulo (persiana/luces) **/
	protected int getCommandFromValueToDisplay(int value){

		// Maps the displayed value to a command number: 90 down to 20 give value/10 + 5, so 70
		// gives 12. For example, 100 gives 1 for type 201 and 15 otherwise, -10 gives 4, and any
		// other value, including 0, gives 2 or 5.
		switch( value ){

		case(100):
		{
			if(mModuleType == 201)
				return 1;
			else // PERSIANAS
				return 15;
		}
		case(90):
			return 14;
		case(80):
			return 13;
		case(70):
			return 12;
		case(60):
			return 11;
		case(50):
			return 10;
		case(40):
			return 9;
		case(30):
			return 8;
		case(20):
			return 7;
		case(10):
		{
			// Relative +10 (command 3) is told apart from an absolute 10 % (command 6) only by the
			// spinner position.
			if( mModuleType == 201 && mSpinner.getSelectedItemPosition() == 1)
				return 3;
			else
				return 6;
		}
		case (-10):
			return 4;
		default:
		{
			if(mModuleType == 201)
				return 2;
			else { // PERSIANAS
				return 5;
			}
		}
		}
	}

	/**
	 * Looks up every widget used by the other methods and gives the three text fields a rounded
	 * background.
	 */
	private void referenceViews(){

		mBmade = (Button) findViewById(R.id.b_alert_perc_made);
		mIBplusPerc = (Button) findViewById(R.id.ib_alert_plus_perc);
		mIBlessPerc = (Button) findViewById(R.id.ib_alert_less_perc);
		mIBplusDelay = (Button) findViewById(R.id.ib_alert_plus_delay);
		mIBlessDelay = (Button) findViewById(R.id.ib_alert_less_delay);
		mIB100 = (Button) findViewById(R.id.ib_alert_perc_100);
		mIB0 = (Button) findViewById(R.id.ib_alert_perc_0);
		mTValertID = (TextView) findViewById(R.id.tv_alert_id_perc);
		mTVcurrentPercValue = (TextView) findViewById(R.id.tv_alert_perc);
		mTVcurrentDelayValue = (TextView) findViewById(R.id.tv_perc_delay);
		mLLalertPercDelay = (LinearLayout) findViewById(R.id.ll_alert_perc_delay);		
		mIVicon = (ImageView) findViewById(R.id.iv_alert_perc);

		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentPercValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
	}

	private void setButtonsActions(){

		mBmade.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'Hecho' pulsado");

				Intent resultIntent = new Intent();

				// Ponemos el comando correspondiente al porcentaje escogido y guardamos la alerta
				mAlert.setCommand( getCommandFromValueToDisplay(mPercentageToDisplay) );

				// Relative mode stores -1 as its delay, marked in the code as no delay.
				if(mSpinner.getSelectedItemPosition() == 1)
					mAlert.setDelay(-1);// SET SIN DELAY
				
				// Pasamos al padre la alerta modificada
				resultIntent.putExtra("Alert", mAlert);
				ConfigPercentageAlert.this.setResult(RESULT_OK, resultIntent);
				finish();
			} 
		});

		mIBplusPerc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'M\u00e1s porcentaje' pulsado");

				// Direct mode steps up by 10 and stops at 100; relative mode only switches the
				// step to +10.
				if( (mModuleType == 202) || (mSpinner.getSelectedItemPosition() == 0) ){

					if(mPercentageToDisplay < 100 ){ 

						mPercentageToDisplay += 10;
						mTVcurrentPercValue.setText( mPercentageToDisplay +" %");
					}
				}
				else{

					if(mPercentageToDisplay != 10) { // Luces con consigna de porcentaje

						mPercentageToDisplay = 10;
						mTVcurrentPercValue.setText( "+10 %");
					}
				}
			} 
		});

		mIBlessPerc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'Menos porcentaje' pulsado");

				if( (mModuleType == 202) || (mSpinner.getSelectedItemPosition() == 0) ){

					// Stops at 0; for type 201 a result of 0 is shown as OFF rather than "0 %".
					if(mPercentageToDisplay > 0){

						mPercentageToDisplay -= 10;
						if( (mPercentageToDisplay == 0) && (mModuleType == 201) )
							mTVcurrentPercValue.setText( "OFF" );
						else
							mTVcurrentPercValue.setText( mPercentageToDisplay + " %" );


					}
				}
				else{

					// Relative mode only switches the step to -10.
					if(mPercentageToDisplay != -10) { // Luces con consigna de porcentaje

						mPercentageToDisplay = -10;
						mTVcurrentPercValue.setText( "-10 %");
					}
				}
			} 
		});

		mIB100.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'100%' pulsado");

				mPercentageToDisplay = 100;
				mTVcurrentPercValue.setText( "100 %");
			} 
		});

		mIB0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'0%' pulsado");

				// The 100 and 0 buttons jump straight to the ends of the direct range.
				mPercentageToDisplay = 0;

				if(mModuleType == 201) // LUCES
					mTVcurrentPercValue.setText( "OFF" );
				else // PERSIANAS
					mTVcurrentPercValue.setText( "0 %");
			} 
		});

		mIBplusDelay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'M\u00e1s retardo' pulsado");

				int alert_delay = mAlert.getDelay(); 
				// 239 steps of 15 seconds is the 59:45 maximum. Each press adds one step and 15
				// seconds, and 60 seconds rolls over, so 0:45 becomes 1:00.
				if( alert_delay < 239 ){ // Pasos de 15 segundos, maximo 59:45

					mAlert.setDelay( alert_delay + 1 );
					mSecondToDisplay += 15;

					if( mSecondToDisplay == 60 ){
						
						mSecondToDisplay = 0;
						mMinuteToDisplay++;
					}
					
					mTVcurrentDelayValue.setText( Alert.getDelayToDisplay( mMinuteToDisplay, mSecondToDisplay) );
				}
			} 
		});

		mIBlessDelay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(LOG_TAG, "'Menos retardo' pulsado");

				int alert_delay = mAlert.getDelay();
				// Each press removes one step; -15 seconds rolls back to 45 of the previous
				// minute, so 1:00 becomes 0:45, and the delay never goes below 0.
				if( alert_delay > 0 ){

					mAlert.setDelay( alert_delay - 1 );
					mSecondToDisplay -= 15;

					
					if( mSecondToDisplay == -15 ){
						
						mSecondToDisplay = 45;
						mMinuteToDisplay--;
					}

					mTVcurrentDelayValue.setText( Alert.getDelayToDisplay( mMinuteToDisplay, mSecondToDisplay) );
				}
			} 
		});
	}


	/**
	 * The image is chosen only from the module type.
	 */
	private void setIcon(){

		if(mModuleType == 201) // LUCES
			mIVicon.setImageResource(R.drawable.img_luces);
		else // PERSIANAS
			mIVicon.setImageResource(R.drawable.img_persianas);
	}

	/**
	 * Switches the screen between direct and relative mode when the spinner changes, except for
	 * the first call.
	 */
	public class CommandTypeListener implements OnItemSelectedListener {

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

			if( !initialState ){ // Se ignora la primera seleccion, hecha al iniciar

				if(pos == 0){ // consigna directa

					Log.d(LOG_TAG, "Spinner: Seleccionada consigna directa");

					mLLalertPercDelay.setVisibility(View.VISIBLE);
					mIB0.setVisibility(View.VISIBLE);
					mIB100.setVisibility(View.VISIBLE);

					// Choosing direct mode resets both the value and the delay to zero, counter
					// included.
					mPercentageToDisplay = 0;
					mMinuteToDisplay = 0;
					mSecondToDisplay = 0;
					mAlert.setDelay(0); // Reseteamos delay a instantaneo

					if(mModuleType == 201) // Luces
						mTVcurrentPercValue.setText( "OFF" );
					else // PERSIANAS
						mTVcurrentPercValue.setText( "0 %");

					mTVcurrentDelayValue.setText( "00:00" );
				}
				else{ // consigna porcentual

					Log.d(LOG_TAG, "Spinner: Seleccionada consigna porcentual");

					// Relative mode hides the delay row and the 0 and 100 buttons, since done
					// replaces its delay with -1.
					mLLalertPercDelay.setVisibility(View.INVISIBLE);
					mIB0.setVisibility(View.INVISIBLE);
					mIB100.setVisibility(View.INVISIBLE);		

					// Reseteamos el porcentaje a +10%
					mPercentageToDisplay = 10;
					mTVcurrentPercValue.setText( "+10 %");
				}
			}
			else
				initialState = false;
		}

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}		
	}	

	private void setInitalState(){

		initialState = true;

		// The Intent extras are copied into the screen fields here; mPercentageToDisplay gets the
		// percentage that Alert derives from the stored command.
		mTValertID.setText("( "+ mAlert.getId() +" )");

		int alertCommand = mAlert.getCommand(); 
		int percDisplayed = Alert.getPercToDisplayFromCommand(alertCommand);

		mPercentageToDisplay = percDisplayed;

		// Command 3 is the relative +10 produced by getCommandFromValueToDisplay, so it is shown
		// as a step, not as an absolute percentage.
		if( alertCommand == 3 ){ // CONSIGNA PORCENTUAL

			mTVcurrentPercValue.setText(  "+10 %");
		}
		else{

			if( (percDisplayed == 0) && (mModuleType == 201) )
				mTVcurrentPercValue.setText( "OFF" );
			else
				mTVcurrentPercValue.setText( percDisplayed + " %" );
		}

		// Commands 3 and 4 are the two relative commands (+10 and -10), so the spinner is moved to
		// relative mode and the delay row is hidden.
		if( (alertCommand == 3) || (alertCommand == 4) ){

			mSpinner.setSelection(1); // porcentual
			mLLalertPercDelay.setVisibility(View.INVISIBLE);
		}

		// The delay is loaded only where it is shown: for types other than 201, or for 201 in
		// direct mode.
		if( (mModuleType == 202) || ((mModuleType == 201) && (mSpinner.getSelectedItemPosition() == 0))) {

			int last_alert_delay = mAlert.getDelay();
			if( last_alert_delay == 0){

				mMinuteToDisplay = 0;
				mSecondToDisplay = 0;
				
				mTVcurrentDelayValue.setText( "00:00" );
			}
			else{
				
				// Four steps make a minute, so a delay of 9 gives minute 2, and the remainder 1 is
				// converted to seconds by Alert.getSecondToDisplay.
				mMinuteToDisplay = last_alert_delay/4;
				mSecondToDisplay = Alert.getSecondToDisplay(last_alert_delay%4);
				
				mTVcurrentDelayValue.setText( Alert.getDelayToDisplay( mMinuteToDisplay, mSecondToDisplay) );
			}
		}
	}
}
