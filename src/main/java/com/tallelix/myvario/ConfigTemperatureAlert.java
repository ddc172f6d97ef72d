/*
 * Lets the user edit the temperature command of one alert passed in the launching Intent, and
 * returns the edited alert as the activity result. onCreate reads the ModuleType and Alert extras
 * and loads the units preference. It then builds the command-type spinner and derives the shown
 * value from the alert's command before wiring the buttons. The spinner, plus and minus handlers
 * all share mValueTodisplay and mDirectCommand: in direct mode the value is an absolute
 * temperature stepped within limits, in relative mode it is only +1 or -1. On Done the value is
 * turned back into a command and returned with RESULT_OK.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Alert;

public class ConfigTemperatureAlert extends Activity {

    private static final String LOG_TAG = "ConfigTemperatureAlert";

    private Alert mAlert;

    /**
     * Required extra; -1 marks it as missing, and onCreate then ends the activity.
     */
    private int mModuleType;
    /**
     * Units preference: 36 and 136 select the Fahrenheit texts and limits, and every other value,
     * including the -1 default, uses Celsius.
     */
    private int mUnits;

    private AlertDialog.Builder mAlertBox;

    private Spinner mSpinner;
    private TextView mTValertID;
    private TextView mTVcurrentValue;

    private Button mBmade;
    private Button mIBplus;
    private Button mIBless;

    /**
     * True from setInitalState until the spinner's first selection callback, so that the callback
     * Android delivers after the adapter is set does not overwrite the value loaded from the
     * alert.
     */
    private boolean initialState;
    /**
     * True when the value is an absolute temperature, false when it is a relative step of +1 or
     * -1; it decides how the plus and minus buttons behave.
     */
    private boolean mDirectCommand = true;
    /**
     * Current edited value, either a temperature in the chosen units or 1 / -1 for relative steps;
     * Done converts it into a command.
     */
    private int mValueTodisplay;

	/* -------------------------------------------------------------------------------------------
    	Restart from the main activity when coming back from background
    ------------------------------------------------------------------------------------------- */
	@Override
	protected void onResume() {
		super.onResume();

		// Only after the app returns from background: rearm the flag and restart the task from
		// MainActivity instead of continuing on this screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground(); //rearm

			Log.i(LOG_TAG,"#################################################");
			Log.i(LOG_TAG,"####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG,"#################################################\n\n");

			Intent intent = Intent.makeRestartActivityTask(
				new Intent(getApplicationContext(), MainActivity.class).getComponent()
			);
			startActivity(intent);
		}
	}


    /* -------------------------------------------------------------------------------------------
    	Creation
    ------------------------------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_alert_temp_menu);

        createAlertBox(); //prepare alert box

        // ---- Get data from Intent ------------------------
        Intent intent = getIntent();
        // Both extras are required; a missing one leaves -1 or null, and the check below ends the
        // activity before any view is touched.
        mModuleType = intent.getIntExtra("ModuleType", -1);
        mAlert = (Alert) intent.getSerializableExtra("Alert");

        if( mModuleType == -1 || mAlert == null ){
            Log.e( LOG_TAG, "Error al obtener parámetros del Intent" );
            finish(); //clear activity
            return;
        }

        // setFeatureInt only works because FEATURE_CUSTOM_TITLE was requested before
        // setContentView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView mTitle = (TextView) findViewById(R.id.textTitle); //customize title
        mTitle.setText(R.string.temp);

        //restore settings
        SharedPreferences mPrefs = Prefs.get(this);
        // Read before setInitalState and the listeners, which all branch on it; a missing key
        // gives -1, which means Celsius.
        mUnits = mPrefs.getInt("heating_units", -1);

        // ---- Assign all elements -------------------------
        mBmade = (Button) findViewById(R.id.b_alert_temp_made);
        mIBplus = (Button) findViewById(R.id.ib_alert_plus_temp);
        mIBless = (Button) findViewById(R.id.ib_alert_less_temp);
        mTValertID = (TextView) findViewById(R.id.tv_alert_id);
        mTVcurrentValue = (TextView) findViewById(R.id.tv_alert_temp);

        mTValertID.setBackgroundResource( R.drawable.rounded_corners );
        mTVcurrentValue.setBackgroundResource( R.drawable.rounded_corners );

        // Order matters: the spinner must exist before setInitalState calls setSelection on it,
        // and setInitalState sets the value that the button handlers then change.
        createSpinner();
        setInitalState();
        setButtonsActions();
    }

    /* -------------------------------------------------------------------------------------------
    	Create the Alert Box
    ------------------------------------------------------------------------------------------- */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // The OK button only closes the dialog; it takes no other action.
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
    }

    /* -------------------------------------------------------------------------------------------
    	Create and customize spinner elements
    ------------------------------------------------------------------------------------------- */
    private void createSpinner(){
        mSpinner = (Spinner) findViewById( R.id.spin_command_type );
        ArrayAdapter<CharSequence> mSpinAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.command_type,
                android.R.layout.simple_spinner_item
        );
        mSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mSpinAdapter);
        mSpinner.setOnItemSelectedListener( new CommandTypeListener() );
    }
    public class CommandTypeListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // A user change of mode resets the value. Position 0 is direct mode and starts at the
            // lowest direct value, 5 ºC or 41 ºF; any other position is relative mode and starts
            // at +1.
            if( initialState == false ){
                if( position == 0 ){
                    Log.d(LOG_TAG, "Spinner: Seleccionada consigna directa" );
                    if(     (mUnits != 36) &&
                            (mUnits != 136)  ){
                        mValueTodisplay = 5;
                        mTVcurrentValue.setText("5 ºC" );
                    } else {
                        mValueTodisplay = 41;
                        mTVcurrentValue.setText("41 ºF" );
                    }
                    mDirectCommand = true;
                } else {
                    Log.d(LOG_TAG, "Spinner: Seleccionada consigna porcentual" );
                    mValueTodisplay = 1;
                    mDirectCommand = false;
                    if(     (mUnits != 36) &&
                            (mUnits != 136)  ){
                        mTVcurrentValue.setText("+1 ºC" );
                    } else {
                        mTVcurrentValue.setText("+1 ºF" );
                    }
                }
            } else {
                // Swallows the first callback so the value loaded from the alert survives; every
                // later selection resets the value as above.
                initialState = false;
            }
        }
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /* -------------------------------------------------------------------------------------------
    	Set the initial state
    ------------------------------------------------------------------------------------------- */
    private void setInitalState() {
        initialState = true;

        mTValertID.setText( "( " + mAlert.getId() + " )" );

        // For example, a command that gives 20 with Celsius units shows "20 ºC" and stays in
        // direct mode, while one that gives 1 shows "+1 ºC" and switches the spinner to relative
        // mode below.
        mValueTodisplay = Alert.getTempToDisplayFromCommand(mAlert.getCommand(), mUnits);

        if(     (mUnits != 36) &&
                (mUnits != 136)  ){
            // Celsius display: 1 is the relative +1, -1 is the relative -1, any other value of
            // zero or below shows OFF, and anything else is a temperature.
            if( mValueTodisplay == 1  )
                mTVcurrentValue.setText("+1 ºC" );
            else if( mValueTodisplay == -1 )
                mTVcurrentValue.setText("-1 ºC" );
            else if( mValueTodisplay <= 0 )
                mTVcurrentValue.setText( "OFF" );
            else
                mTVcurrentValue.setText( "" + mValueTodisplay + " ºC" );
        } else {
            // Fahrenheit display: 1 is the relative +1, -1 is the relative -1, any other value of
            // 32 or below shows OFF, and anything else is a temperature.
            if( mValueTodisplay == 1  )
                mTVcurrentValue.setText("+1 ºF" );
            else if( mValueTodisplay == -1 )
                mTVcurrentValue.setText("-1 ºF" );
            else if( mValueTodisplay <= 32 )
                mTVcurrentValue.setText( "OFF" );
            else
                mTVcurrentValue.setText( "" + mValueTodisplay + " ºF" );
        }
        // Relative values select the spinner's second entry; the first callback is still swallowed
        // by initialState, so the loaded +1 or -1 is kept.
        if( mValueTodisplay == 1 || mValueTodisplay == -1 ){ //positive or negative
            mSpinner.setSelection( 1 );
            mDirectCommand = false;
        }
    }

    /* -------------------------------------------------------------------------------------------
    	Set all buttons actions
    ------------------------------------------------------------------------------------------- */
    private void setButtonsActions() {

        mBmade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Hecho' pulsado");

                // For example, +1 becomes command 3, -1 becomes 4, and a temperature such as 22 is
                // sent unchanged.
                int command = getCommandFromCurrentValue( mValueTodisplay );

                Intent dataAlert = new Intent();
                // The new Alert keeps the original id and carries the new command; the other two
                // arguments are always the same fixed values.
                dataAlert.putExtra("Alert",
                        new Alert(
                                mAlert.getId(),
                                command,
                                -1,
                                true
                        )
                );
                setResult(RESULT_OK, dataAlert);
                finish();
            }
        });

        mIBplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Más' pulsado");

                if(     (mUnits != 36) &&
                        (mUnits != 136)  ){
                    // Direct Celsius steps up by one, up to at most 30; relative mode just sets
                    // +1, and repeated presses change nothing.
                    if( mDirectCommand == true ){
                        if( mValueTodisplay < 30 ){
                            mValueTodisplay++;
                            mTVcurrentValue.setText( "" + mValueTodisplay + " ºC" );
                        }
                    } else {
                        if( mValueTodisplay != 1 ){
                            mValueTodisplay = 1;
                            mTVcurrentValue.setText( "+1 ºC" );
                        }
                    }
                } else {
                    if( mDirectCommand == true ) {
                        // Direct Fahrenheit steps up by one, up to at most 99.
                        if( mValueTodisplay < 99 ){
                            mValueTodisplay++;
                            mTVcurrentValue.setText( "" + mValueTodisplay + " ºF" );
                        }
                    } else {
                        if( mValueTodisplay != 1 ){
                            mValueTodisplay = 1;
                            mTVcurrentValue.setText( "+1 ºF" );
                        }
                    }
                }
            }
        });

        mIBless.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Menos' pulsado");

                if(     (mUnits != 36) &&
                        (mUnits != 136)  ){
                    if( mDirectCommand == true ) {
                        // Direct Celsius steps down by one, to no less than 5.
                        if( mValueTodisplay > 5 ){
                            mValueTodisplay--;
                            mTVcurrentValue.setText( "" + mValueTodisplay + " ºC" );
                        }
                    } else {
                        // Relative mode just sets -1, whatever the previous value.
                        if( mValueTodisplay != -1 ) {
                            mValueTodisplay = -1;
                            mTVcurrentValue.setText( "-1 ºC" );
                        }
                    }
                } else {
                    if( mDirectCommand == true ) {
                        if( mValueTodisplay > 33 ){ //33 - 1 = 32ºF, minimum value (OFF)
                            mValueTodisplay--;
                            mTVcurrentValue.setText( "" + mValueTodisplay + " ºF" );
                        } else {
                            // At 33 or below the value snaps to 32 and shows OFF, which matches
                            // setInitalState's rule that 32 or below displays OFF.
                            mValueTodisplay = 32;
                            mTVcurrentValue.setText( "OFF" );
                        }
                    } else {
                        if( mValueTodisplay != -1 ) {
                            mValueTodisplay = -1;
                            mTVcurrentValue.setText( "-1 ºF" );
                        }
                    }
                }
            }
        });
    }

    /* -------------------------------------------------------------------------------------------
    	Create command from current value
    ------------------------------------------------------------------------------------------- */
    protected int getCommandFromCurrentValue(int mValueToDisplay) {
        // Only 1 and -1 are remapped; every other value, including 32 for Fahrenheit OFF, passes
        // through unchanged as the command.
        switch( mValueToDisplay ){
            case 1: //relative increment
                return 3;

            case -1: //relative decrement
                return 4;

            default:
                return mValueToDisplay;
        }
    }
}
