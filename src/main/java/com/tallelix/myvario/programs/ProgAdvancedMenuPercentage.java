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
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.DirectMessage;

/******************************************************************************************************
 ***                           Clase ProgAdvancedMenuPercentage                                     ***
 ******************************************************************************************************
 *** Clase que muestra un menú (dialog) en el que se dan 2 opciones predefinidas de porcentaje (0 y 100).
 *** Además de las 2 opciones posibles, está la integración de un panel +/- para aumentar resolución.
 *** En su método onCreate recibe un intent con las intrucciones:
 *** #1: tipo de módulo => luces o persianas
 *** #2: intruccion propiamente dicha.                                                              ***
 ******************************************************************************************************/
public class ProgAdvancedMenuPercentage extends Activity {
	private static final String LOG_TAG = "PrgAdvcdMenuPercent";

	private AlertDialog.Builder mAlertBox;
	private int mModuleType;
	private int mPercentage;								//procentaje actualmente mostrado
	
	private ImageView mMenuIcon;
	private Button mBplus, mBless;
	private Button mBzero, mBhundred;
	private TextView mTVpercentage;
	private Button mBmade, mBcancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_perc_menu);

		createAlertBox();

		//Extraigo el tipo de módulo de las instrucciones pasadas incrustadas en el Intent
		Intent intent = getIntent();
		mModuleType = intent.getIntExtra("ModuleType", -1);
		int instruction = intent.getIntExtra("Instruction", -1);
		
		// Both extras are required, and -1 marks either one as missing. The menu closes before any
		// view is looked up, so the listeners are never set.
		if (mModuleType == -1 || instruction == -1) {
		   Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
        	finish();
        	return;
        }
		
		//Obtengo el valor porcentual a partir de la instrucción codificada
		mPercentage = DirectMessage.codeToPercentage(instruction);

		mMenuIcon = (ImageView) findViewById(R.id.iv_prog_perc_menu);
		mBplus = (Button) findViewById(R.id.b_prog_plus_perc); 
		mBless = (Button) findViewById(R.id.b_prog_less_perc);
		mBzero = (Button) findViewById(R.id.b_prog_zero); 
		mBhundred = (Button) findViewById(R.id.b_prog_hundred);
		mTVpercentage = (TextView) findViewById(R.id.tv_prog_percentage);
		mBmade = (Button) findViewById(R.id.b_prog_made_perc);
		mBcancel = (Button) findViewById(R.id.b_prog_cancel_perc);
		
		mTVpercentage.setBackgroundResource(R.drawable.rounded_corners);
				
		// The first text comes from the encoded instruction, but after any button press it is
		// rebuilt from mPercentage. The two must give the same format, "N %" or "OFF".
		mTVpercentage.setText(DirectMessage.getTextualInstruction(mModuleType, instruction, null));
		//Fijamos el ícono
		setIconAndTitle();
		//fijamos las reacciones a las pulsaciones de los diferentes botones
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
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
	}
	
	/*********************************************
	 * Método para establecer el ícono del menú
	 *********************************************/
	private void setIconAndTitle() {		
		//Gestiona el ícono para tipo Luces o Persiana
		if (mModuleType == 201) {
			mMenuIcon.setImageResource(R.drawable.img_luces);
		}
		else {
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
		
	}
	
	/*********************************************
	 * Método que asigna las acciones de
	 * los botones
	 *********************************************/
	private void setButtonsActions() {
		
		mBplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Más porcentaje' pulsado");
            	// Steps are 10 points, so starting from 0 the values run 0, 10, ..., 100 and stop
            	// there.
            	if (mPercentage >= 100) return;	//no puede pasar de 100
            	mPercentage += 10;
            	mTVpercentage.setText(String.valueOf(mPercentage)+" %");
            }
		});
		
		mBless.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Menos porcentaje' pulsado");
            	if (mPercentage <= 0) return;	//no puede bajar de 0
            	mPercentage -= 10;
            	// Only lights (201) show 0 as "OFF", while other modules show "0 %". The 0% button
            	// keeps the same rule.
            	if (mPercentage == 0 && mModuleType == 201) {
            		mTVpercentage.setText("OFF");
            	}
            	else {
            		mTVpercentage.setText(String.valueOf(mPercentage)+" %");
            	}
            }
		});
		
		mBhundred.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'100%' pulsado");
            	mPercentage = 100;
            	mTVpercentage.setText("100 %");
            }
		});
		
		mBzero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'0%' pulsado");
            	if (mModuleType == 201)	mTVpercentage.setText("OFF");
            	else mTVpercentage.setText("0 %");
            	mPercentage = 0;
            }
		});
		
		mBmade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.d(LOG_TAG, "'Hecho' pulsado");
            	
            	Intent intentToCaller = new Intent();
            	// The module type goes into the encoding, so the same percentage can give
            	// different codes for lights and other modules.
            	intentToCaller.putExtra("Instruction", DirectMessage.percentageToCode(mPercentage, mModuleType));	//Instrucción codificada a partir del porcentaje y el tipo de módulo
            	// -1 is Activity.RESULT_OK; Cancel finishes without a result, so the caller gets
            	// RESULT_CANCELED.
            	setResult(-1, intentToCaller);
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
