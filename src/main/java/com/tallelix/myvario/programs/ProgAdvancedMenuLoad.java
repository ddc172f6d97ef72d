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
import android.widget.ToggleButton;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.R;

/******************************************************************************************************
 ***                        Clase ProgAdvancedMenuLoad                                              ***
 ******************************************************************************************************
 *** Esta clase controla un Dialog que permite seleccionar la carga asignada a una acción concreta
 *** dentro de un módulo de Carga/IR en un determinado instante del programa.
 ***                                                                                                ***
 *** Al recibir el valor de la instrucción por el Intent, decide si poner el botón a ON u OFF.
 *** En caso de que no haya ningún parámetro se emite un mensaje de aviso por el sistema y se cierra
 *** el menú.                                                                                       ***
 ******************************************************************************************************
 *** Se podría crear una superclase de esta y de ProgAdvancedMenuTemp, para refactorizar código.   ***
 ******************************************************************************************************/
public class ProgAdvancedMenuLoad extends Activity {
	private static final String LOG_TAG = "ProgAdvancedMenuLoad";

    private AlertDialog.Builder mAlertBox;

    private ToggleButton mTBonOff;
    private Button mBdone, mBcancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or the platform throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_load_menu);
		
		createAlertBox();

        Intent intent = getIntent();
        // -1 is the "missing" marker: the caller must always send an Instruction extra, otherwise
        // the menu closes at once with no result set.
        int instruction = intent.getIntExtra("Instruction", -1);

        if (instruction == -1) {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            finish();
            return;
        }
		
		mTBonOff = (ToggleButton) findViewById(R.id.tb_prog_load);
		mBdone = (Button) findViewById(R.id.b_prog_load_made);
		mBcancel = (Button) findViewById(R.id.b_prog_load_cancel);

        // Only 1 turns the toggle on; any other received value (for example 2) shows it as off.
        if (instruction == 1) {
            mTBonOff.setChecked(true);
        }
        else mTBonOff.setChecked(false);
			
		setButtonsActions();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        //comprobamos si la app viene de BackGround:
        if(MyLifecycleHandler.isApplicationInBackground()) {
        	MyLifecycleHandler.setApplicationIsInForeground();
        	Log.i(LOG_TAG, "#################################################");
        	Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
        	Log.i(LOG_TAG, "#################################################\n\n");
        	//Relanzamos la aplicación:
            Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(restartIntent.getComponent()));
        }
    }
	
	/*********************************************
	 * Método para crear el AlertBox del Dialog
	 *********************************************/
	private void createAlertBox() {
		// The builder is only configured here, with an OK button that does nothing; no dialog is
		// shown from this class.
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
		
		mBdone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Hecho' pulsado");
            	//Instruction sobre si carga (on) o no (off)
            	int procInstruction;

            	
            	// The result uses 1 for on and 2 for off, so 2 rather than 0 is the value sent
            	// back for an unchecked toggle.
            	if (mTBonOff.isChecked()) {
            		procInstruction = 1;	//encendida
            	}
            	else procInstruction = 2;	//apagada
            	    	
            	//Preparamos los datos para devolverlos en forma de Intent
            	Intent intentToCaller = new Intent();
            	intentToCaller.putExtra("Instruction", procInstruction);
            	// -1 is Activity.RESULT_OK, so the caller reads the Instruction extra only from
            	// "Done".
            	setResult(-1, intentToCaller);
            	finish();
            }
        });
		
		mBcancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Cancelar' pulsado");
            	// Finishing without setResult gives the caller RESULT_CANCELED and no data, so the
            	// previous instruction is kept.
            	finish();
            }
        });
		
	}
	
}
