/*
 * Shows a dialog-style screen for choosing a thermostat target temperature, and returns the choice
 * to the caller as an integer "Instruction" extra. onCreate reads the starting value from the
 * Intent and picks Fahrenheit or Celsius from the "heating_units" preference (36 or 136 means
 * Fahrenheit). It then writes either "OFF" or "N ºF"/"N ºC" into the text view. The plus and minus
 * listeners keep no separate number: they parse the text view's current contents, step by one
 * degree and write it back. "Done" turns that text into the returned integer.
 */
package com.tallelix.myvario.programs;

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

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Prefs;

/******************************************************************************************************
 ***                        Clase ProgAdvancedMenuTemp                                              ***
 ******************************************************************************************************
 *** Esta clase controla un Dialog que permite seleccionar la temperatura objetivo del módulo de Termostato
 *** dentro de un determinado instante del programa.
 ***                                                                                                ***
 *** Al recibir el valor por el Intent decide si mostrar OFF o la temperatura (ºC o ºF)
 *** En caso de que no haya ningún parámetro se emite un mensaje de aviso por el sistema y se cierra
 *** el menú.                                                                                       ***
 ******************************************************************************************************
 *** Se podría crear una superclase de esta y de ProgAdvancedMenuLoad, para refactorizar código.   ***
 ******************************************************************************************************/
public class ProgAdvancedMenuTemp extends Activity {
	private String LOG_TAG = "ProgAdvancedMenuTemp";

    private AlertDialog.Builder mAlertBox;

    private Button mBplus, mBless, mBmade, mBcancel;
    
    /**
     * Holds the only copy of the current selection, as text such as "OFF", "21 ºC" or "70 ºF";
     * every listener reads its value from here.
     */
    private TextView mTVinstruction;
    /**
     * Units code from preferences: 36 or 136 selects Fahrenheit, and any other value, including
     * the -1 default when unset, selects Celsius.
     */
    private int mUnits;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_temp_menu);
		
		createAlertBox();
		
		// Reference UI from xml
		mBplus = (Button) findViewById(R.id.b_prog_plus_temp); 
		mBless = (Button) findViewById(R.id.b_prog_less_temp);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_menu_temp);
		mBmade = (Button) findViewById(R.id.b_prog_made_temp);
		mBcancel = (Button) findViewById(R.id.b_prog_cancel_temp);
		
		mTVinstruction.setBackgroundResource(R.drawable.rounded_corners);

        Intent intent = getIntent();
        int instruction = intent.getIntExtra("Instruction", -1);
        
        // A missing "Instruction" extra closes the screen before any listener is attached, so the
        // caller gets no result data.
        if (instruction == -1) {
        	Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
        	finish();
        	return;
        }

        // Attaching the listeners before mUnits is read is harmless, because they only read mUnits
        // when clicked, after onCreate has finished.
        setButtonsActions();
        
        mUnits = Prefs.get(this).getInt("heating_units", -1);
		
		// In Fahrenheit any value up to 32 is shown as OFF; in Celsius any value up to 0 is. For
		// example, instruction 32 gives "OFF" and 33 gives "33 ºF".
		if (mUnits == 36 || mUnits == 136) {
			if (instruction <= 32)	mTVinstruction.setText("OFF");
			else mTVinstruction.setText(String.valueOf(instruction)+" ºF");
		}
		else {
			if (instruction <= 0)	mTVinstruction.setText("OFF");
			else mTVinstruction.setText(String.valueOf(instruction)+" ºC");
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        //comprobamos si la app viene de BackGround:
        if(MyLifecycleHandler.isApplicationInBackground()) {
        	// Clears the background flag first, so the restart below happens once per return from
        	// background.
        	MyLifecycleHandler.setApplicationIsInForeground();
        	Log.i(LOG_TAG, "#################################################");
        	Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
        	Log.i(LOG_TAG, "#################################################\n\n");
        	//Relanzamos la aplicación:
            Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
            // makeRestartActivityTask builds an intent that relaunches MainActivity as the root of
            // a fresh task, discarding this screen.
            startActivity(Intent.makeRestartActivityTask(restartIntent.getComponent()));
        }
    }
	
	/*********************************************
	 * Método para crear el AlertBox del Dialog
	 *********************************************/
	private void createAlertBox() {
		// Builds a themed alert builder whose OK button only dismisses the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
	}
	
	/*********************************************
	 * Método que asigna las acciones de
	 * los botones
	 *********************************************/
	private void setButtonsActions() {
		
		// Raises the temperature by one degree, from 33 to 99 in Fahrenheit or from 1 to 30 in
		// Celsius; from OFF it jumps to the lowest value.
		mBplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {     
            	String instructionToDisplay = mTVinstruction.getText().toString();
            	int instructionToProcess = 0;
            	
            	//Comprobamos si estamos en grados Fareheit o centígrados
            	if (mUnits == 36 || mUnits == 136) {
            		if (instructionToDisplay.equalsIgnoreCase("OFF")) {
            			mTVinstruction.setText(String.valueOf(33)+" ºF");
            			return;
            		}
            		// Keeps the text before the first space, so "70 ºF" becomes "70" for parsing.
            		instructionToDisplay = instructionToDisplay.substring(0, instructionToDisplay.indexOf(' '));
            	
	            	try {
	            		instructionToProcess = Integer.parseInt(instructionToDisplay);
	            		// At the 99 ºF ceiling the click does nothing; for example, "98 ºF"
	            		// becomes "99 ºF", and a further press leaves it there.
	            		if (instructionToProcess >= 99) return;
	            		instructionToProcess++;
	            	} catch (NumberFormatException e) {
	            		// Text that is not a number resets the display to the lowest Fahrenheit
	            		// value, 33 ºF.
	            		instructionToProcess = 33;
	            	}
	            	mTVinstruction.setText(String.valueOf(instructionToProcess)+" ºF");
            	}
            	else {
            		if (instructionToDisplay.equalsIgnoreCase("OFF")) {
            			mTVinstruction.setText(String.valueOf(1)+" ºC");
            			return;
            		}
            		
            		instructionToDisplay = instructionToDisplay.substring(0, instructionToDisplay.indexOf(' '));
            		
            		try {
	            		instructionToProcess = Integer.parseInt(instructionToDisplay);
	            		// At the 30 ºC ceiling the click does nothing; below it, "29 ºC" becomes
	            		// "30 ºC".
	            		if (instructionToProcess >= 30) return;
	            		instructionToProcess++;
	            	} catch (NumberFormatException e) {
	            		instructionToProcess = 1;
	            	}
	            	
	            	mTVinstruction.setText(String.valueOf(instructionToProcess)+" ºC");
            	}
            	
            }
		});
		
		// Lowers the temperature by one degree; pressing at the lowest value turns the display to
		// OFF, and pressing at OFF does nothing.
		mBless.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String instructionToDisplay = mTVinstruction.getText().toString();
            	int instructionToProcess = 0;
            	
            	//Comprobamos si estamos en grados Fareheit o centígrados
            	if (mUnits == 36 || mUnits == 136) {
            		if (instructionToDisplay.equalsIgnoreCase("OFF")) return;
            		
            		instructionToDisplay = instructionToDisplay.substring(0, instructionToDisplay.indexOf(' '));
            	
	            	try {
	            		instructionToProcess = Integer.parseInt(instructionToDisplay);
	            		// The value 33 or below becomes OFF rather than 32, so "33 ºF" goes to
	            		// "OFF" and "34 ºF" goes to "33 ºF".
	            		if (instructionToProcess <= 33) {
	            			//si es menor es OFF
	            			mTVinstruction.setText("OFF");
	            			return;
	            		}
	            		instructionToProcess--;
	            	} catch (NumberFormatException e) {
	            		return;
	            	}
	            	mTVinstruction.setText(String.valueOf(instructionToProcess)+" ºF");
            	}
            	else {
            		if (instructionToDisplay.equalsIgnoreCase("OFF")) return;
            		instructionToDisplay = instructionToDisplay.substring(0, instructionToDisplay.indexOf(' '));
            		
            		try {
	            		instructionToProcess = Integer.parseInt(instructionToDisplay);
	            		// In Celsius, 1 or below becomes OFF; "2 ºC" goes to "1 ºC", and a further
	            		// press shows "OFF".
	            		if (instructionToProcess <= 1) {
	            			//si es menor es OFF
	            			mTVinstruction.setText("OFF");
	            			return;
	            		}
	            		instructionToProcess--;
	            	} catch (NumberFormatException e) {

	            		return;
	            	}
	            	
	            	mTVinstruction.setText(String.valueOf(instructionToProcess)+" ºC");
            	}
            	
            }
		});
		
		// Converts the displayed text back to an integer and returns it.
		mBmade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Hecho' pulsado");    
            	int instructionToProcess;
            	String instructionToDisplay = mTVinstruction.getText().toString();
            	// OFF is encoded as 32 in Fahrenheit and 0 in Celsius, the same values onCreate
            	// treats as OFF on the way in.
            	if (instructionToDisplay.equalsIgnoreCase("OFF")) {
            		if (mUnits == 136 || mUnits == 36) instructionToProcess = 32;
            		else instructionToProcess = 0;
            	}
            	else {
            		try {
                		// Any failure while cutting or parsing the text yields 0; for example, "21
                		// ºC" yields 21.
                		instructionToProcess = Integer.parseInt(instructionToDisplay.substring(0, instructionToDisplay.indexOf(' ')));
	            	} catch (Exception e) {
	            		instructionToProcess = 0;
	            	}
            	}
            	
            	//Preparamos los datos para devolverlos en forma de Intent
            	Intent intentToCaller = new Intent();
            	intentToCaller.putExtra("Instruction", instructionToProcess);	//Envío un entero con la temperatura seleccionada
            	// -1 equals Activity.RESULT_OK, so the caller sees a successful result that
            	// carries the new instruction.
            	setResult(-1, intentToCaller);
            	finish();
            }
        });
		
		// Cancelling finishes without calling setResult, so the caller receives a cancelled result
		// and no Intent data.
		mBcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Cancelar' pulsado");
            	finish();
            }
        });
		
	}
	
}
