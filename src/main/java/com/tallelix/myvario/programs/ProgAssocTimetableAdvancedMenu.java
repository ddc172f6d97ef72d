package com.tallelix.myvario.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.dbentities.Zone;

public class ProgAssocTimetableAdvancedMenu extends Activity {
	
	private static final String LOG_TAG = "PrgAsocTimtabAdvMenu";
	
	private NexhoApplication mApplication = null;
	private CheckedTextView[] mChkBlockList = new CheckedTextView[5];
	private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[5];
	
	private boolean mAllDisabled, mAllEnabled;
	private int mDefaultInstruction, mStartHour, mStartMin, mEndHour, mEndMin, mProgramID, mDay;
	private int mModuleType = 201;	// De tipo Timetable
	
	private static final int START_TIME_DIALOG_ID = 0;
	private static final int END_TIME_DIALOG_ID = 1;
	
	private float mHourWidth, m1MinuteWidth;
	private int mStrokeMargin_px;
	
	private Zone mZone;
	private Button mBloadLastProgram;
	private Button mBplus, mBless;
	private TextView mTVstartTime, mTVendTime, mTVinstruction, mTVdayName;		// Hora de inicio, fin del bloque y consigna | Título del día seleccionado
	private Button mBsave;
	private AlertDialog.Builder mAlertBox;
	private TimePickerDialog mTPD_startTime;
	private TimePickerDialog mTPD_endTime;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.programs_assoc_timetable_advanced_menu);
        
        mApplication = (NexhoApplication) getApplication();
		
        createAlertBox();
        getExtras();
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title); // Selecciona la ventana personalizada para mostrar el título personalizado
        TextView title = (TextView) findViewById(R.id.textTitle);
        Zone.setModuleTypeString(mModuleType, title);
               
        // Must be set before referenceViews(), because each ScheduleBlock is built with this
        // instruction.
        mDefaultInstruction = 2;
        
        referenceViews();
        setValuesToDraw();
        setButtonsActions();
        
        // Both -5 and any other negative value leave the day title empty.
        if(mDay >= 0)	// Si se recibió un día válido
        	mTVdayName.setText(this.getDayString(mDay));
        
        
        // Estado inicial, depende de si ya se había editado este día en esta zona
        if(mZone != null) {
        	// The saved blocks are loaded only for an active program with an association on this
        	// day; otherwise every block is left undefined.
        	if(!checkInitialState())
        		this.defaultInitialState();
        	else
        		if(!setCurrentState())
        			defaultInitialState();
        } else {
        	defaultInitialState();
        }
        
        // The TimePicker cannot show 24:00, so an end at the end of the day is opened as 00:00.
        if(mEndHour == 24) {
        	mEndHour = 0;	// El TimePicker no admite las 24h
        	mEndMin = 0;
	    }
        
        // The dialogs are created only here, after the state is loaded. updateDisplayAndTime uses
        // them, so it must not be called before this point.
        mTPD_startTime = new TimePickerDialog(this, mStartTimeSetListener, mStartHour, mStartMin, true);
        mTPD_endTime = new TimePickerDialog(this, mEndTimeSetListener, mEndHour, mEndMin, true);
    }
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	// Si la aplicación vuelve de segundo plano, se reinicia desde MainActivity
	@Override
	protected void onResume(){
		super.onResume();
		
		// Coming back from the background restarts the task from MainActivity, and any unsaved
		// edits on this screen are lost.
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################" + "\n\n");
			ComponentName myComponent = new Intent(getApplicationContext(), MainActivity.class).getComponent(); 
			Intent mainIntent = Intent.makeRestartActivityTask(myComponent);
			startActivity(mainIntent);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	// Recibe la consigna elegida para el bloque seleccionado
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  
		Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);
		
		if(resultCode== Activity.RESULT_OK) {
		  
			switch(requestCode){
		  
				// Request code 1 is the instruction picker started from mTVinstruction.
				case 1:
					int currentBlockID = getCurrentBlockID();
					// -1 means the "Instruction" extra was missing. The current block is left
					// unchanged.
					int instruction = data.getIntExtra("Instruction", -1);
		      
					if(instruction == -1) {
						Log.e(LOG_TAG, "Error al obtener los valores del intent");
						return;
					} else {
						mSchedColorBlockArray[currentBlockID].scheduleBlock.instruction = instruction;
						this.updateInstructionText(mSchedColorBlockArray[currentBlockID]);
					}
					break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Returns the same dialog objects every time, so values set with updateTime still apply
		// when the dialog is shown again.
		switch (id) {
			case START_TIME_DIALOG_ID: return mTPD_startTime;
			case END_TIME_DIALOG_ID: return mTPD_endTime;
		}
		return null;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	// Comprueba si ya se ha editado esta zona/día anteriormente. Guarda el id del programa asociado
	// Devuelve true si el programa está activo y tiene asociación horaria para este día, false en caso contrario
	private boolean checkInitialState() {
		
		// A negative day is never looked up.
		if(mDay < 0)
			return false;
		
		int zoneCode = mZone.getCode();
		Cursor c = null;
		
		try {
	        // The query is built by joining ints into the string. Only the first matching program,
	        // by column 1, is used.
	        String selection = "programType=" + mModuleType + " AND associatedZone=" + zoneCode;
	        String[] columns = {"id", "status"};
	        
	        c = mApplication.getDb().query("Program", columns, selection, null, null, null, "1 ASC");
	        
	          // Si tiene programas asociados
	        if(c.moveToFirst()) {
	        	mProgramID = c.getInt(0);
	          
	        	// Returns true only if the program's status is non-zero and it has a timetable
	        	// association for mDay. mProgramID is set in both cases, so setCurrentState can
	        	// use it afterwards.
	        	if (c.getInt(1) != 0 && Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay)) {	// Si está activo
	        		return true;
	        	} else {
	        		return false;
	        	}
	        } 

		} catch(Exception ex) {
		    ex.printStackTrace();
		} finally {
			if((c != null)&&(!c.isClosed())) {
				c.close();
			}
		}
		
		return false;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	
	
	private void createAlertBox(){
		
		mAlertBox = new android.app.AlertDialog.Builder(this, R.style.MyDialogTheme);

		// With setCancelable(false), the error dialog can only be closed with its OK button.
		mAlertBox.setCancelable(false);	// Para que no se pueda cancelar con el botón back
		
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
	}
	
	
	// Deja todos los bloques sin definir y deshabilita los controles de edición
	private void defaultInitialState() {
		
		mStartHour = 0;
		mStartMin = 0;
		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		
		mEndHour = 0;
		mEndMin = 0;
		updateDisplay(mEndHour, mEndMin, mTVendTime);
		
		mSchedColorBlockArray[0].setDefined(false);
		mSchedColorBlockArray[1].setDefined(false);
		mSchedColorBlockArray[2].setDefined(false);
		mSchedColorBlockArray[3].setDefined(false);
		mSchedColorBlockArray[4].setDefined(false);
		
		// Se deshabilitan todos los bloques y los textos de inicio/fin y consigna
		disableAllBlocks();
		mAllDisabled = true;
		mTVstartTime.setEnabled(false);
		mTVstartTime.setText("");
		mTVendTime.setEnabled(false);
		mTVendTime.setText("");
		mTVinstruction.setEnabled(false);
		mTVinstruction.setText("");
	}
	
	
	// Desmarca y deshabilita todos los checkbox; sus ScheduleBlock mantienen los valores
	void disableAllBlocks() {
		
		for(int i=0; i<5; i++) {
			mChkBlockList[i].setChecked(false);
			mChkBlockList[i].setEnabled(false);
		}
	}
	
	
	// Dibuja los diferentes bloques
	private void drawBlockBar() {
		
		boolean firstDefined = true;
		RelativeLayout.LayoutParams lp;
		int initHour, initMin, finalHour, finalMin, width, begin;
		
		// Goes from last to first so the last defined block is the one drawn without the extra
		// compensation pixel. Every earlier block gets 1 px more width to cover the divider line.
		for(int i=4; i>=0; i--) {	// Del final al principio
			
			if(mSchedColorBlockArray[i].isDefined()) {
				
				// The duration is worked out as hours plus minutes with a borrow. Example: 08:45
				// to 10:15 gives 2 h and -30 min, which becomes 1 h 30 min.
				finalHour = mSchedColorBlockArray[i].scheduleBlock.finishHour - mSchedColorBlockArray[i].scheduleBlock.initHour;
				finalMin = mSchedColorBlockArray[i].scheduleBlock.finishMinute - mSchedColorBlockArray[i].scheduleBlock.initMinute;
				
				if(finalMin < 0) {
					finalHour -= 1;
					finalMin += 60;
				}

				// Posición de inicio del bloque en la barra
				begin = (int) (mSchedColorBlockArray[i].scheduleBlock.initHour*mHourWidth + mSchedColorBlockArray[i].scheduleBlock.initMinute*m1MinuteWidth);
				
				if(firstDefined) {	// El último bloque definido se dibuja sin el píxel de compensación
					
					width = (int) (finalHour*mHourWidth + finalMin*m1MinuteWidth);
					lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
					
					if(begin == 0)	// Primero, pegado a la izquierda del todo
						lp.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);	// Para que no lo tape el borde de 2 px que simula la sombra
					else
						lp.setMargins(begin + 1, mStrokeMargin_px, 0, mStrokeMargin_px); // Para que no lo tape el borde de 2 px que simula la sombra

					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(lp);
					
					firstDefined = false;
					
				} else {
					
					width = (int) (finalHour*mHourWidth + finalMin*m1MinuteWidth) + 1;	// Se compensa el dibujado de la raya de división
					lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
					
					if(begin == 0)	// Primero, pegado a la izquierda del todo
						lp.setMargins(mStrokeMargin_px, mStrokeMargin_px, 0, mStrokeMargin_px);	// Para que no lo tape el borde de 2 px que simula la sombra
					else
						lp.setMargins(begin + 1, mStrokeMargin_px, 0, mStrokeMargin_px); // Para que no lo tape el borde de 2 px que simula la sombra; además deja 1 px de separación entre bloques
					
					mSchedColorBlockArray[i].getColorImageView().setLayoutParams(lp);
				}
			}
		}
	}
	
	
	private String getDayString(int day) {
		
		switch(day) {
			case 0:
				return this.getString(R.string.monday);
			case 1:
				return this.getString(R.string.tuesday);
			case 2:
				return this.getString(R.string.wednesday);
			case 3:
				return this.getString(R.string.thursday);
			case 4:
				return this.getString(R.string.friday);
			case 5:
				return this.getString(R.string.saturday);
			default:
				return this.getString(R.string.sunday);
		}
	}
	
	
	// Lee el día y la zona del intent
	private void getExtras() {
		
		Intent intent = getIntent();	// The intent that has started this activity
		
		// -5 is the marker for a missing "Day" extra. finish() only schedules closing, so onCreate
		// keeps running with this value, and later code checks mDay >= 0.
		mDay = intent.getIntExtra("Day", -5);	// -5 indica que no se ha recibido el día
		mZone = (Zone) intent.getSerializableExtra("zones");
		
		if(mDay == -5) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
	}
	
	
	/**
	 * Returns the index of the first checked block. The code keeps at most one checked at a time
	 * through setCheckedState.
	 */
	private int getCurrentBlockID() {
		
		for(int i=0; i<5; i++){
			if(mChkBlockList[i].isChecked()){
				return i;
			}
		}
		
		// With no checkbox checked, edits go to block 0.
		return 0;	// Si no hay ninguno marcado, devolvemos el primer bloque
	}
	
	
	private int getNumberOfDefinedBlocks() {
		
		int blocks;
		
		// Counts defined blocks from the front only. The counting stops at the first undefined
		// block, so blocks must be defined as a contiguous prefix.
		for(blocks=0; blocks<5; blocks++) {
			if(!mSchedColorBlockArray[blocks].isDefined()) 
				break;
		}
		
		return blocks;
	}
		
	
	// Mueve un bloque a la izquierda para que termine donde empieza el siguiente. Devuelve false si no hay solape
	private boolean moveToLeft(int blockID) {
        
		int initHour = mSchedColorBlockArray[blockID+1].scheduleBlock.initHour;
        int initMinute = mSchedColorBlockArray[blockID+1].scheduleBlock.initMinute;
        
        // Si la hora de fin es menor o igual que el inicio del siguiente, damos el bloque hecho
        if(ScheduleBlock.timeDiff(initHour, initMinute, mSchedColorBlockArray[blockID].scheduleBlock.finishHour, mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) >= 0)
    		return false;
        
        // Su hora de fin pasa a ser el inicio del siguiente; si ya no queda hueco, se pone la hora de inicio mínima
        mSchedColorBlockArray[blockID].scheduleBlock.setFinishTime(initHour, initMinute);
        // If pulling the end back leaves the start at or after the new end, the start is reset to
        // the minimum for this block so the block keeps a positive length.
        if(ScheduleBlock.timeDiff(initHour, initMinute, mSchedColorBlockArray[blockID].scheduleBlock.initHour, mSchedColorBlockArray[blockID].scheduleBlock.initMinute) <= 0)
        	mSchedColorBlockArray[blockID].scheduleBlock.setMinimumInitTime();
        
        return true;
	}
	
	
	// Mueve un bloque a la derecha
    private boolean moveToRigth(int blockID) {
        
        int finishHour = mSchedColorBlockArray[blockID-1].scheduleBlock.finishHour;
        int finishMin = mSchedColorBlockArray[blockID-1].scheduleBlock.finishMinute;
        
        // Si el inicio de este es posterior o igual al fin del anterior, damos el bloque hecho
        if(ScheduleBlock.timeDiff(finishHour, finishMin, mSchedColorBlockArray[blockID].scheduleBlock.initHour, mSchedColorBlockArray[blockID].scheduleBlock.initMinute) <= 0) 
        	return false;
        
        mSchedColorBlockArray[blockID].scheduleBlock.setInitTime(finishHour, finishMin);
        
        // Si la hora de fin ya no es posterior al nuevo inicio, se pone la hora de fin mínima
        if(ScheduleBlock.timeDiff(finishHour, finishMin, mSchedColorBlockArray[blockID].scheduleBlock.finishHour, mSchedColorBlockArray[blockID].scheduleBlock.finishMinute) >= 0)
        	mSchedColorBlockArray[blockID].scheduleBlock.setMinimumFinishTime();
        
        return true;
    }
    
    
    private void referenceViews() {
    	
    	mBloadLastProgram = (Button) findViewById(R.id.b_assoc_timetable_load_last_program);
    	
        mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1_assoctime);
        mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2_assoctime);
        mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3_assoctime);
        mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4_assoctime);
        mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5_assoctime);
        
        mBplus = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_plus);
        mBless = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_menu_less);
        
        mTVdayName = (TextView) findViewById(R.id.tv_assoc_timetable_prog_adv_menu_day_name);
        
        mTVstartTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_start_time);
        mTVendTime = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_end_time);
        mTVinstruction = (TextView) findViewById(R.id.tv_prog_assoc_timetable_adv_instruction);
        
        mBsave = (Button) findViewById(R.id.b_prog_assoc_timetable_adv_save);
        
        mSchedColorBlockArray[0] = new ScheduleColorBlock(new ScheduleBlock(1, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block1),(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block1), (TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend1));
        mSchedColorBlockArray[1] = new ScheduleColorBlock(new ScheduleBlock(2, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block2),(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block2), (TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend2));
        mSchedColorBlockArray[2] = new ScheduleColorBlock(new ScheduleBlock(3, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block3),(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block3), (TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend3));
        mSchedColorBlockArray[3] = new ScheduleColorBlock(new ScheduleBlock(4, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block4),(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block4), (TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend4));
        mSchedColorBlockArray[4] = new ScheduleColorBlock(new ScheduleBlock(5, mModuleType, mDefaultInstruction), (ImageView) findViewById(R.id.tv_prog_assoc_timetable_color_block5),(LinearLayout) findViewById(R.id.ll_prog_assoc_timetable_block5), (TextView) findViewById(R.id.tv_prog_assoc_timetable_block_legend5));
        
        mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
        mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
        mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
    }
	
	
	// Funcionalidad de los diferentes botones
	private void setButtonsActions() {
    	
		mBloadLastProgram.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Cargar último programa' pulsado");
        		Cursor c = null;
        		
        		try {
        			
    				// Uses the literal 201, which is the value mModuleType is given at its
    				// declaration.
    				String selection = "programType=201";
    		        String[] columns = {"block1Command", "block1Init", "block1Finish", "block2Command", "block2Init", "block2Finish", "block3Command", "block3Init", "block3Finish", "block4Command", "block4Init", "block4Finish", "block5Command", "block5Init", "block5Finish",
    		        		"block6Command", "block6Init", "block6Finish"};
    		        
    		        c = mApplication.getDb().query("LastProgramBlock", columns, selection, null, null, null, "1 ASC");

    		        
    		          // Si hay un último programa guardado
    		        if(c.moveToFirst()) {
    		          // El primer registro guardado siempre es 0-1440 (o 0-0); si no, no se carga nada
    		        	
    		        	int init = c.getInt(1);
    		        	int finish = c.getInt(2);
    		        	// The row is loaded only if its first triple holds 0 as the start and 1440
    		        	// or 0 as the end. That is the header Save writes as -1,0,1440; any other
    		        	// row is ignored.
    		        	if(init != 0 || (finish != 1440 && finish != 0)) {
    		        		return;
    		        		
    		        	} else {	// Load all the saved blocks
    		        		
    		        		int counter, aux;
    		        		
    		        		for(counter=0; counter < 5; counter++) {
    		        			// Column 0..2 are a fixed first triple, so block k (0-based)
    		        			// starts at column (k+1)*3. Example: block 2 reads columns 9, 10
    		        			// and 11.
    		        			aux = c.getInt((counter+1)*3);	// x3 por el número de registros que guarda para cada bloque
    		        			
    		        			// A negative command marks the first unused block. It and every
    		        			// later block are left undefined.
    		        			if(aux < 0)
    		        				break;
    		        			else {
    		        				
    		        				mSchedColorBlockArray[counter].getScheduleBlock().setValuesFromDB(aux, c.getInt((counter+1)*3+1), c.getInt((counter+1)*3+2));	// Command, Init_time, Finish_time 
    	   							mChkBlockList[counter].setEnabled(true);
    	   							mSchedColorBlockArray[counter].setDefined(true);
    	   							updateInstructionText(mSchedColorBlockArray[counter]);	// Draw the text and the legend
    		        			}
    		        		}
    		        		
    		        		// Blocks after the last loaded one are cleared, so nothing from the
    		        		// previous state is left over.
    		        		for(int i=counter; i < 5; i++) {
    		        			mChkBlockList[i].setChecked(false);
    		        			mChkBlockList[i].setEnabled(false);
    		        			mSchedColorBlockArray[i].setDefined(false);
    		        		}
    		        		
    		        		if(counter == 0) {	// Todos desactivados
    		        			
    		        			mAllDisabled = true;
    		        			mTVstartTime.setEnabled(false);
    		                	mTVstartTime.setText("");
    		                	mTVendTime.setEnabled(false);
    		                	mTVendTime.setText("");
    		                	mTVinstruction.setEnabled(false);
    		        			mTVinstruction.setText("");
    		        			disableAllBlocks();
    		        			
    		        		} else {
    		        			
    		        			mChkBlockList[0].setEnabled(true);	// Se selecciona el primer bloque
				            	mChkBlockList[0].setChecked(true);
				            	
				            	mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
				            	mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
				            	mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
				            	mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
						        updateDisplay(mStartHour, mStartMin, mTVstartTime);
				                updateDisplay(mEndHour, mEndMin, mTVendTime);
				                updateInstructionText(mSchedColorBlockArray[0]);
				                mAllDisabled = false;
				                mTVstartTime.setEnabled(true);
				                mTVendTime.setEnabled(true);
				                mTVinstruction.setEnabled(true);
				                
				                
    		        		}
    		        		
    		        		drawBlockBar();
    		        	}
    		        	
    		        } else {
    		        	return;
    		        }
    			} catch(Exception ex) {
    			    ex.printStackTrace();
    			} finally {
    				if((c != null)&&(!c.isClosed())) {
    					c.close();
    				}
    			}
        	}
        });
		
        
		mBplus.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'1 bloque más' pulsado");
        		
        		if(mAllDisabled) {
        			
        			mChkBlockList[0].setEnabled(true);	// Se activa el primer bloque
    				mChkBlockList[0].setChecked(true);
    				mTVstartTime.setEnabled(true);
    				mTVendTime.setEnabled(true);
    				mTVinstruction.setEnabled(true);
    				
                	// The first block starts as 00:00-01:00 with the default instruction.
                	mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
                	
                	updateDisplayAndTime(0, 0, 1, 0);
                	updateInstructionText(mSchedColorBlockArray[0]);
                	mSchedColorBlockArray[0].setDefined(true);
                	drawBlockBar();
        			mAllDisabled = false;
        			
        		} else {
        			
        			// All five blocks are in use, so no block is added.
        			if(mAllEnabled)
        				return;
        			
        			// Works on the first disabled checkbox. Block i-1 is always defined here,
        			// because this branch runs only when block 0 is enabled.
        			for(int i=0; i<5; i++) {
        				
        				mChkBlockList[i].setChecked(false);	// Se desmarcan todos los que estuvieran marcados
        				
        				if(mChkBlockList[i].isEnabled())	// Si está habilitado
        					continue;
        				else {	// Si el check está deshabilitado
        					
        					mChkBlockList[i].setEnabled(true);		// Se habilitan
                        	mChkBlockList[i].setChecked(true);		// Y se marcan
                        	mSchedColorBlockArray[i].setDefined(true);
                        	
                        	int initHour = mSchedColorBlockArray[i-1].scheduleBlock.finishHour;
                        	int initMin = mSchedColorBlockArray[i-1].scheduleBlock.finishMinute;
                        	
                        	// Se establece como inicio del siguiente la fin del anterior y como fin del siguiente una hora después. Excepción para las 23h
                        	if(initHour == 23 || initHour == 24) {
                        		mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
                        		
                        		for(int j=i-1; j>=0; j--) {	// Se desplazan a la izquierda los bloques anteriores que se solapen
                        			if(moveToLeft(j))
                        				continue;
                        			else
                        				break;
                        		}
                        		
                        	} else {
                        		mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, initHour, initMin, initHour+1, initMin, true);
                        	}
                        	
                        	updateDisplayAndTime(mSchedColorBlockArray[i]);
                        	updateInstructionText(mSchedColorBlockArray[i]);
                        	drawBlockBar();
                        	
                        	if(i == 4)
                        		mAllEnabled = true;
                        	
                        	break;
        				}
        			}
        		}
        	}
        });
        

        mBless.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'1 bloque menos' pulsado");
        		
        		if(mAllDisabled)
        			return;
        		
        		// After any removal there is room for one more block.
        		mAllEnabled = false;
        		
        		// Removes the highest enabled block. The new last block is then selected and
        		// shown.
        		for(int i=4; i>=0; i--) {
        			
        			if(!mChkBlockList[i].isEnabled())
        				continue;
        			else {
        				
        				mChkBlockList[i].setEnabled(false);		// Se deshabilita
        				mChkBlockList[i].setChecked(false);		// Se desmarca y se cambian los valores
        				mSchedColorBlockArray[i].setDefined(false);
        				
        				// When block 0 is removed the screen goes back to the fully disabled
        				// state, and mAllDisabled makes the "+" button start over from block 0.
        				if(i == 0) {	// Si era el único bloque, se deshabilita todo
        					
        					mAllDisabled = true;
        					mTVstartTime.setEnabled(false);
        		        	mTVstartTime.setText("");
        		        	mTVendTime.setEnabled(false);
        		        	mTVendTime.setText("");
        		        	mTVinstruction.setEnabled(false);
        		        	mTVinstruction.setText("");
        		        	
        				} else {
        					
        					updateDisplayAndTime(mSchedColorBlockArray[i-1]);
        					updateInstructionText(mSchedColorBlockArray[i-1]);
        					drawBlockBar();
        					setCheckedState(i-1);
        				}
        				
        				break;
        			}
        		}
        	}
        });
        	
        
        mChkBlockList[0].setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Bloque horario 1' pulsado");

        		ScheduleColorBlock block = mSchedColorBlockArray[0];
        		
        		if(!mChkBlockList[0].isChecked()) {
        			
        			setCheckedState(0);	// Se marca como seleccionado el 1
        			updateDisplayAndTime(block);	// Se actualiza su texto hora inicio-fin
        			updateInstructionText(block);
        		}

        	}
        });
        
        
        mChkBlockList[1].setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Bloque horario 2' pulsado");
        		
        		ScheduleColorBlock block = mSchedColorBlockArray[1];
        		
        		if(!mChkBlockList[1].isChecked()) {
        			
        			setCheckedState(1);	// Marca el segundo como seleccionado
        			updateDisplayAndTime(block);	// Actualiza su texto hora inicio-fin
        			updateInstructionText(block);
        		}
        	}
        });
        
        
        mChkBlockList[2].setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Bloque horario 3' pulsado");
        		
        		ScheduleColorBlock block = mSchedColorBlockArray[2];
        		
        		if(!mChkBlockList[2].isChecked()) {
        			setCheckedState(2);	// Marca el tercero como seleccionado
        			updateDisplayAndTime(block);	// Actualiza su texto hora inicio-fin
        			updateInstructionText(block);
        		}
        	}
        });
        
        
        mChkBlockList[3].setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Bloque horario 4' pulsado");
        		
        		ScheduleColorBlock block = mSchedColorBlockArray[3];
        		
        		if(!mChkBlockList[3].isChecked()) {
        			setCheckedState(3);	// Marca el cuarto como seleccionado
        			updateDisplayAndTime(block);	// Actualiza su texto hora inicio-fin
        			updateInstructionText(block);
        		}
        	}
        });
        
        
        mChkBlockList[4].setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		Log.d(LOG_TAG, "'Bloque horario 5' pulsado");
        		
        		ScheduleColorBlock block = mSchedColorBlockArray[4];
        		
        		if(!mChkBlockList[4].isChecked()) {
        			setCheckedState(4);	// Marca el quinto como seleccionado
        			updateDisplayAndTime(block);	// Actualiza su texto hora inicio-fin
        			updateInstructionText(block);
        		}
        	}
        });
        
        
        mTVstartTime.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		Log.d(LOG_TAG, "'Hora de inicio' pulsado");
	    		
	    		showDialog(START_TIME_DIALOG_ID);
	    	}
        });
        
        
        mTVendTime.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		Log.d(LOG_TAG, "'Hora de fin' pulsado");
	    		
	    		showDialog(END_TIME_DIALOG_ID);
	    	}
        });
        
        
        mTVinstruction.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		Log.d(LOG_TAG, "'Consigna' pulsado");
	    		
	    		Intent intent = new Intent(ProgAssocTimetableAdvancedMenu.this, ProgAdvancedMenuPercentage.class);
	    		
	    		intent.putExtra("ModuleType", mModuleType);
	    		intent.putExtra("Instruction", mSchedColorBlockArray[getCurrentBlockID()].scheduleBlock.instruction);
	    		ProgAssocTimetableAdvancedMenu.this.startActivityForResult(intent, 1);
	    	}
        });
        
        
        mBsave.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		Log.d(LOG_TAG, "'Guardar' pulsado");
	    		
	    		// Only one LastProgramBlock row is kept per program type: the old one is deleted
	    		// before the insert.
	    		String selection = "programType=" + mModuleType;
	    		mApplication.getDb().delete("LastProgramBlock", selection, null);
	    		
	    		// This first triple is the fixed header, -1,0,1440, that the "load last program"
	    		// action checks before it loads anything. It is followed by the five block triples
	    		// of command, start and end, with undefined blocks written as -1,-1,-1.
	    		String insertString = "-1,0,1440";
	    	    
	    		for(ScheduleColorBlock block : mSchedColorBlockArray) {
	    			
	    			if(block.isDefined()) {
	    				insertString += "," + block.scheduleBlock.instruction + ",";
	    				insertString += block.getScheduleBlock().getInitTime() + ",";
	    				insertString += block.getScheduleBlock().getFinishTime();
	    			} else {
	    				insertString += ",-1,-1,-1";	// No block 
	    			}
	    		}
	    		
	    		// The closing parenthesis ends the VALUES list that the SQL string below opens.
	    		insertString += "," + mModuleType + ")";
	    		
	    		String sqlString = "INSERT INTO LastProgramBlock (block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish, block3Command, block3Init, block3Finish, block4Command, block4Init, block4Finish, block5Command, block5Init, block5Finish, block6Command, block6Init, block6Finish, programType) values ("
	        		+ insertString;
	        
	        	mApplication.getDb().execSQL(sqlString);

    		    Intent returnIntent = new Intent();
    		    
    			// Only the leading run of defined blocks is returned. The loop stops at the first
    			// undefined one, to keep the same contiguous-prefix rule used elsewhere.
    			for(int i=0; i<5; i++) {
    				if(mSchedColorBlockArray[i].isDefined()) {

    					returnIntent.putExtra(Constants.blockName[i], mSchedColorBlockArray[i].getScheduleBlock());
    				} else {
    					break;
    				}
    			}
    			
    			setResult(RESULT_OK, returnIntent);
    			ProgAssocTimetableAdvancedMenu.this.finish();
	    	}
        });
    }
    
    
    /**
     * Keeps exactly one checkbox checked. Checking a disabled box is not prevented here.
     */
    private void setCheckedState(int position) {
    	
    	for(int i=0; i<5; i++) {
    		mChkBlockList[i].setChecked(false);
    	}
    	
    	mChkBlockList[position].setChecked(true);
    }
	
	
	// Carga los bloques guardados para este día y programa, permitiendo así modificarlos - Devuelve true si se ha cargado algún bloque
	private boolean setCurrentState() {
		
		Cursor c = null;
		
		try {
	        String selection = "dayOfWeek=" + mDay + " AND associatedProgram=" + mProgramID;
	        String[] columns = {"block1Command", "block1Init", "block1Finish", "block2Command", "block2Init", "block2Finish", "block3Command", "block3Init", "block3Finish", "block4Command", "block4Init", "block4Finish", "block5Command", "block5Init", "block5Finish",
	        		"block6Command", "block6Init", "block6Finish"};
	        
	        c = mApplication.getDb().query("ProgramDayDB", columns, selection, null, null, null, "1 ASC");
	 
	          // Si tiene bloques guardados
	        if(c.moveToFirst()) {
	        	
	        	int counter, aux;
	        	
	        	// counter is 1-based here, so block counter-1 is read from column counter*3.
	        	// Example: block index 0 reads columns 3, 4 and 5.
	        	for(counter=1; counter < 6; counter++) {
	        		aux = c.getInt(counter*3);	// x3 por el número de registros que guarda para cada bloque
	        		
	        		if(aux < 0) {
	        			break;	// Se pondrá a false todos los que no tengan valor
	        		} else {
	        			
	        			// The blocks are given values here but not marked defined. That is set by
	        			// calls made outside this method.
	        			mSchedColorBlockArray[counter-1].getScheduleBlock().setValuesFromDB(aux, c.getInt(counter*3+1), c.getInt(counter*3+2));	// Command, Init_time, Finish_time
	        			updateInstructionText(mSchedColorBlockArray[counter-1]);
	        		}
	        	}
	        	
	        	// Si no hay ninguno guardado, se usará el estado por defecto
	        	if(counter == 1)
	        		return false;
	        	
	        	mChkBlockList[0].setChecked(true);	// Se selecciona el primero por defecto
            	
            	mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
            	mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;
            	mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
            	mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;
                updateDisplay(mStartHour, mStartMin, mTVstartTime);
                updateDisplay(mEndHour, mEndMin, mTVendTime);
                updateInstructionText(mSchedColorBlockArray[0]);
                drawBlockBar();
                
                // Starts at the first block that was not loaded; every block from there on is
                // unchecked, disabled and marked undefined.
                for(int i=counter-1; i<5; i++) {	// Se desactivan las que haya que desactivar
                	
                	mChkBlockList[i].setChecked(false);
                	mChkBlockList[i].setEnabled(false);
                	
                	mSchedColorBlockArray[i].setDefined(false);
                }
                
	        } else {
	        	Log.e(LOG_TAG, "Error estableciendo el estado inicial");
	        	return false;
	        }
        	
		} catch(Exception ex) {
		    ex.printStackTrace();
		    return false;
		} finally {
			if((c != null)&&(!c.isClosed())) {
				c.close();
			}
		}
		
		return true;
	}
	
	
	// Calcula el ancho de una hora y de un minuto en la barra y el margen del borde, que servirán para todos los que se dibujen
	private void setValuesToDraw() {
		
		// Converts dp to px using the display density. Example: at density 2.0 the margin is
		// (int)(4.5) = 4 px, the bar is 550 px, one hour is about 22.9 px and one minute about
		// 0.38 px.
		float scale = this.getResources().getDisplayMetrics().density;
		mStrokeMargin_px = (int) (2*scale + 0.5f);	// Necesitamos guardarlo para saber dónde empieza cada bloque
		
		// The 275 dp width must match the width of the bar in the layout, or the blocks will be
		// drawn out of scale.
		int strokeWidth_px = (int) ( 275*scale); // Ancho de la barra: 275 dp pasados a píxeles
		mHourWidth = strokeWidth_px/24.0f;	// 24h
    	m1MinuteWidth = mHourWidth / 60;
	}
    
    
    private void updateDisplayAndTime(int initHour, int initMin, int finalHour, int finalMin) {
		
		// Textos de inicio y fin
        updateDisplay(initHour, initMin, mTVstartTime);
        updateDisplay(finalHour, finalMin, mTVendTime);
        
        // Para el TimePicker,  para que ponga la hora en caso de volver a abrir y sea esa por defecto
        mTPD_startTime.updateTime(initHour, initMin);
        
        // An end of 24:00 is shown as 00:00 in the picker; the text view shows it as 24:00.
        if(finalHour >= 24)
        	finalHour = 0;
        
        mTPD_endTime.updateTime(finalHour, finalMin);
	}
	
	
	private void updateDisplayAndTime(ScheduleColorBlock block) {
		
		this.updateDisplayAndTime(block.scheduleBlock.initHour, block.scheduleBlock.initMinute, block.scheduleBlock.finishHour, block.scheduleBlock.finishMinute);
	}
    
    
    // Pone la hora y minutos en el TextView con formato HH:MM
    private void updateDisplay(int hour, int minute, TextView display) {
	       
    	display.setText(new StringBuilder()
	    	.append(pad(hour))
	    	.append(":")
	    	.append(pad(minute)));
    }
    
    
    /**
     * Pads to two digits. Example: 7 becomes "07" and 24 stays "24".
     */
    private static String pad(int c) {
    	if(c >= 10)
    		return String.valueOf(c);
    	else
    		return "0" + String.valueOf(c);
	}
	
	
	// Establece el texto de consigna, tanto en la leyenda del bloque como en el texto de consigna
	private void updateInstructionText(ScheduleColorBlock bloqueHorario) {
		  
		String instruction = bloqueHorario.getScheduleBlock().getTextualInstruction(0);
		
		bloqueHorario.getLegendText().setText(instruction);
		mTVinstruction.setText(instruction);
	}
	
	
	// Comprueba que el tiempo ajustado sea correcto. Si lo es, establece el tiempo y sino muestra que la hora introducida no es válida.
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minutes) {
            	
            	int currentBlockID = getCurrentBlockID();

            	// Si la hora de inicio no es anterior a la de fin
            	if(mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour < hour || (mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour == hour && mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute <= minutes)) {
            		
            		Log.d(LOG_TAG, "Hora de inicio mayor que la hora de fin");
					// The picker is reset to the block's stored start so that reopening it does
					// not show the rejected value.
					mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
	            	mAlertBox.setTitle(R.string.time_error);
	    			mAlertBox.setMessage(R.string.time_not_valid);
	    			mAlertBox.show();
            		
            	} else {
            		
            		// Antes del inicio debe quedar tiempo para los bloques anteriores (15 min por bloque)
            		if((hour*60+minutes)/15 < currentBlockID) {
            			
            			mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
                    	mAlertBox.setTitle(R.string.time_error);
            			mAlertBox.setMessage(R.string.time_not_valid);
            			mAlertBox.show();
            		
            		} else {
            			
            			mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hour, minutes);
	        			
	        			mStartHour = hour;
	        			mStartMin = minutes;
	        			
	        			// Se desplazan a la izquierda los bloques anteriores que se solapen
        				int colorBlock = currentBlockID;
        				while(colorBlock > 0) {
        					
        					if(!moveToLeft(--colorBlock))
        						break;
        				}
	        			
	        			updateDisplay(mStartHour, mStartMin, mTVstartTime);
	        			drawBlockBar();
            		}
            	}
            }
    };
    
    
    // Comprueba que el tiempo ajustado no se solape con otros y que quede sitio para los bloques siguientes
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minutes) {

    			int currentBlockID = ProgAssocTimetableAdvancedMenu.this.getCurrentBlockID();
    			
    			// An end of 00:00 is read as the end of the day, so the block can run up to 24:00
    			// and the comparisons below see it as the latest possible time.
    			if(hour == 0 && minutes == 0)	// Las 00:00 como hora de fin equivalen a las 24h
            		hour = 24;
    			
    			// Accepts only an end strictly after this block's start; an equal time counts as
    			// invalid.
    			if(!(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour > hour || (mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour == hour && mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute >= minutes))) {	// La hora es válida
    				
    				
    				int numBlockDefined = getNumberOfDefinedBlocks();
    				
    				// Remaining minutes after the new end must leave 15 minutes for each defined
    				// block after this one. Example: end 23:30 with two blocks after it gives
    				// (24-23)*60-30 = 30 >= 2*15, so it is accepted; 23:40 gives 20 and is
    				// rejected.
    				if((24-hour)*60-minutes >= (numBlockDefined-(currentBlockID+1))*15) {	// Queda tiempo para los bloques siguientes (15 min por bloque)

	    				mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(hour, minutes);
	            	
	    				mEndHour = hour;
	    				mEndMin = minutes;
	    				
	    				// Recolocamos a la derecha los bloques siguientes que se solapen
	    				for(int j=currentBlockID+1; j<numBlockDefined; j++) {
	    					if(moveToRigth(j))
	        					continue;
	        				else
	        					break;
	    				}
	    				
	    				updateDisplay(mEndHour, mEndMin, mTVendTime);
	    				drawBlockBar();
		    				
    				} else {
    					
    					// On rejection the block keeps its old end. 24 is shown as 0 because the
    					// TimePicker has no 24h.
    					int lastHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
	            		int lastMinute = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
	            		
	        			// Mostrará la hora anterior, que sigue siendo válida
	        			if(lastHour == 24)
	        				lastHour = 0;
	        			
	        			mTPD_endTime.updateTime(lastHour, lastMinute);
	        	    	mAlertBox.setTitle(R.string.time_error);
	        			mAlertBox.setMessage(R.string.time_not_valid);
	        			mAlertBox.show();
    				}
            	} else {
            		
            		Log.d(LOG_TAG, "Hora de fin menor que la hora de inicio");
            		
            		int lastHour = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
            		int lastMinute = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
            		
        			// Mostrará la hora anterior, que sigue siendo válida
        			if(lastHour == 24)
        				lastHour = 0;
        			
        			mTPD_endTime.updateTime(lastHour, lastMinute);
        	    	mAlertBox.setTitle(R.string.time_error);
        			mAlertBox.setMessage(R.string.time_not_valid);
        			mAlertBox.show();
            	}
            }
    };
}
