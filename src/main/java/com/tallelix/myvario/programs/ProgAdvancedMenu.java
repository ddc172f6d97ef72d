package com.tallelix.myvario.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Zone;

/**
 * Pantalla de programación avanzada.
 * <p>El usuario podrá programar hasta un máximo de 6 bloques. para ello dispondrá de 6 checkbox que
 * indicarán qué bloques se pueden modificar. A medida que se vaya agregando cada bloque horario, se
 * dibuja una barra horizontal con cada uno de los bloques definidos.</p>
 * <p>El usuario después elegirá una hora de inicio y una de final y finalmente elegirá una consigna.</p>
 */
public class ProgAdvancedMenu extends Activity {

    private static final String LOG_TAG = "ProgAdvancedMenu";

    private Button mBsave;

    private CheckedTextView[] mChkBlockList = new CheckedTextView[6];
    private TextView mTV_heatingLeyend;
    private Button mBloadLastProgram, mBplus, mBless;

    private LinearLayout mLLdefaultLegend;

    private ScheduleColorBlock[] mSchedColorBlockArray = new ScheduleColorBlock[6];

    /* Valores de tiempos para dibujar los ColorBlock */
    private float mHourWidth, m1MinuteWidth;
    private int mStrokeMargin_px;

    private TimePickerDialog mTPD_startTime, mTPD_endTime;
    /* Variables para el TimePickerDialog de horas de inicio y fin */
    private static final int START_TIME_DIALOG_ID = 0,
                             END_TIME_DIALOG_ID   = 1;

    private int mStartHour, mStartMin,
                mEndHour, mEndMin;

    private TextView mTVstartTime, mTVendTime, mTVdayName, mTVinstruction;

    private int mDay,               // Día de la semana
                mModuleType,        // Tipo de Módulo
                mDefaultInstruction,// Instrucción por defecto según el tipo de módulo
                mUnits;             // Unidades de temperatura del usuario

    private boolean mAllDisabled, mAllEnabled;

    private AlertDialog.Builder mAlertBox;

    private NexhoApplication mApplication = null;

    private Zone mZone;

    // ID del programa actual
    private int mProgramID;

    /**
     * Acciones al crear la Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.programs_advanced_menu);

	// Obtenemos la referencia a la Base de datos
	mApplication = (NexhoApplication) getApplication();

	// Creamos la alertBox
	createAlertBox();

	// Obtenemos los Extras que vienen del Intent
	getExtras();

	// Título
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	TextView tv_title = (TextView) findViewById(R.id.textTitle);

	// Tipo de Módulo
	Zone.setModuleTypeString(mModuleType, tv_title);

	// Iniciamos los elementos de la interfaz, asignando listeners a los botones, etc.
	setup();

	// Inicializamos el OnTimeSetListener para las horas de inicio y fin
	mTPD_startTime = new TimePickerDialog(this, mStartTimeSetListener, mStartHour, mStartMin, true);

	// Con el tipo 202, el selector de la hora de final se inicia a las 23:59
	if (mModuleType == 202) {
	    mEndHour = 23;
	    mEndMin = 59;
	}

	// Limitamos las horas a end-of-the-day
	if (mEndHour == 24) {
	    mEndHour = 0;
	    mEndMin = 0;
	}

	mTPD_endTime = new TimePickerDialog(this, mEndTimeSetListener, mEndHour, mEndMin, true);
    }

    @Override protected void onResume() {
        super.onResume();

        // Cuando la App vuelve del background reiniciar toda la App para pedir de nuevo identificarse.
        // MainActivity es la Activity principal y desde ella se desencadenará todo lo demás
        if(MyLifecycleHandler.isApplicationInBackground()) {
            // Indicar que ya estamos en FOREGROUND
            MyLifecycleHandler.setApplicationIsInForeground();

            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            // This restarts the whole task from MainActivity, so the user has to identify again
            // after the app returns from the background.
            startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
        }
    }

    /**
     * Obtenemos los datos necesarios para llevar a cabo la programación.
     */
    private void getExtras() {

	Intent intent = getIntent();

	mModuleType = intent.getIntExtra("ModuleType", -1);
	mDay = intent.getIntExtra("Day", -5);
	mZone = (Zone) intent.getSerializableExtra("zones");

	// Missing extras fall back to these values, and the screen then closes. Note that onCreate()
	// keeps running after finish().
	if (mModuleType == -1 || mDay == -5) {
	    Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
	    finish();
	}
    }

    /*** LIFECYCLE ***/

    /**
     * Si el usuario selecciona la opción 'Consigna', se cargará la nueva pantalla de consigna
     * según sea el tipo de módulo. Por lo tanto, cuando la pantalla de Consigna se cierre, esta
     * devolverá un resultCode indicando si se ha seleccionado alguna consigna
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);

	// Request code 1 is the instruction screen opened from mTVinstruction.
	if (resultCode == Activity.RESULT_OK && requestCode == 1) {

	    // Obtenemos el ID del bloque actual
	    int currentBlockID = getCurrentBlockID();

	    // Obtenemos la variable contenida en el Intent
	    int tmpInstruction = data.getIntExtra("Instruction", -1);
	    if (tmpInstruction == -1) {
		Log.e(LOG_TAG, "Error al obtener los valores del intent");
		return;
	    }

	    mSchedColorBlockArray[currentBlockID].scheduleBlock.instruction = tmpInstruction;
	    updateInstructionText(mSchedColorBlockArray[currentBlockID]);

	}

	super.onActivityResult(requestCode, resultCode, data);
    }

    /*** DIALOG CREATION ***/

    /**
     * Creamos el TimePickerDialog
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {

	switch (id) {
	case START_TIME_DIALOG_ID:
	    return mTPD_startTime;
	case END_TIME_DIALOG_ID:
	    return mTPD_endTime;
	default:
	    return null;
	}
    }

    /**
     * Definimos los listeners para los TimePickerDialogs de las horas de inicio y fin
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	    int currentBlockID = getCurrentBlockID();

	    // Comprobar si la hora a la que queremos mover la hora de inicio es mayor que la hora de fin
	    if (mModuleType == 202) {
		// For type 202 the day is split into 15-minute slots and each block below the current one
		// needs at least one slot, so a start slot lower than the block index would leave earlier
		// blocks no room. Example: 00:30 gives slot 2, so block 3 cannot start there.
		int initialTime = (hourOfDay * 60) + minute;
		initialTime = initialTime / 15;

		// Impedir que podamos mover el tiempo inicial comiendo bloques-slot de ejecución
		if (initialTime < currentBlockID) {
		    mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
		    mAlertBox.setTitle(R.string.time_error);
		    mAlertBox.setMessage(R.string.time_not_valid);
		    mAlertBox.show();
		    return;
		}

		// Si llegamos aquí la acción es válida
		mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
		mStartHour = hourOfDay;
		mStartMin = minute;

		// Mover los bloques a la izquierda si hay bloques que comen
		for (int i = currentBlockID - 1; i >= 0; i--) {

		    // Earlier blocks are pushed left one by one until one no longer overlaps. For type 202
		    // that first non-overlapping block is then stretched to end where the next block
		    // starts, so the day keeps no gap.
		    if (!moveToLeft(i)) {
			int initHour = mSchedColorBlockArray[i + 1].scheduleBlock.initHour;
			int initMinute = mSchedColorBlockArray[i + 1].scheduleBlock.initMinute;
			mSchedColorBlockArray[i].scheduleBlock.setFinishTime(initHour, initMinute);
			break; // Salir del bucle
		    }
		}

		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		drawBlockBar();

	    }
	    // Detectar si se solapan las horas (en las programaciones normales)
	    else if (mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour < hourOfDay || (mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour == hourOfDay && mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute <= minute)) {
		Log.d(LOG_TAG, "Hora de inicio mayor que la hora de fin");

		mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
		mAlertBox.setTitle(R.string.time_error);
		mAlertBox.setMessage(R.string.time_not_valid);
		mAlertBox.show();
		return;
	    } else {

		int initialTime = (hourOfDay * 60) + minute;
		initialTime = initialTime / 15;

		// For the other module types the same slot rule applies: with 15-minute slots, block N
		// cannot start before slot N, which keeps one slot free for each earlier block.
		if (initialTime >= currentBlockID) {
		    // Actualizar el tiempo del SchedBlock a los nuevos valores
		    mSchedColorBlockArray[currentBlockID].scheduleBlock.setInitTime(hourOfDay, minute);
		    mStartHour = hourOfDay;
		    mStartMin = minute;
		} else {
		    mTPD_startTime.updateTime(mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour, mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute);
		    mAlertBox.setTitle(R.string.time_error);
		    mAlertBox.setMessage(R.string.time_not_valid);
		    mAlertBox.show();
		    return;
		}

		// Mover los bloques a la izquierda si hay bloques que comen
		for (int i = currentBlockID - 1; i >= 0; i--) {

		    if (!moveToLeft(i)) {
			break; // Salir del bucle
		    }
		}

		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		drawBlockBar();
	    }
	} // onTimeSet()
    }; // OnTimeSetListener

    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	    int currentBlockID = getCurrentBlockID();

	    // Las 00:00 como hora de fin equivalen a las 24:00
	    if (hourOfDay == 0 && minute == 0) {
		hourOfDay = 24;
	    }

	    // Detector de error con la programación. Comprobar si se solapan las horas de inicio y fin
	    if ((mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour > hourOfDay) || (mSchedColorBlockArray[currentBlockID].scheduleBlock.initHour == hourOfDay && mSchedColorBlockArray[currentBlockID].scheduleBlock.initMinute >= minute)) {
		Log.d(LOG_TAG, "Hora de fin menor que la hora de inicio");

		// Restaurar los valores correctos
		hourOfDay = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
		minute = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;

		if (hourOfDay == 24)
		    hourOfDay = 0;

		mTPD_endTime.updateTime(hourOfDay, minute);

		mAlertBox.setTitle(R.string.time_error);
		mAlertBox.setMessage(R.string.time_not_valid);
		mAlertBox.show();
		return;
	    } else {

		int numberOfDefinedBlocks = getNumberOfDefinedBlocks();

		// Si no sobran suficientes tiempo-slots para contener los bloques
		if (((24 - hourOfDay) * 60 - minute) / 15 < (numberOfDefinedBlocks - (currentBlockID + 1))) {

		    // Restaurar los valores correctos
		    hourOfDay = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishHour;
		    minute = mSchedColorBlockArray[currentBlockID].scheduleBlock.finishMinute;
		    if (hourOfDay == 24)
			hourOfDay = 0;
		    mTPD_endTime.updateTime(hourOfDay, minute);

		    mAlertBox.setTitle(R.string.time_error);
		    mAlertBox.setMessage(R.string.time_not_valid);
		    mAlertBox.show();
		    return;
		} else {

		    // Si llegamos hasta aquí las horas son consistentes y el tiempo es suficiente,
		    // se actualiza con los nuevos tiempos los SchedBlock
		    mSchedColorBlockArray[currentBlockID].scheduleBlock.setFinishTime(hourOfDay, minute);
		    mEndHour = hourOfDay;
		    mEndMin = minute;
		}

		// Mover a la derecha los bloques siguientes si se solapan
		for (int i = currentBlockID + 1; i < numberOfDefinedBlocks; i++) {

		    if (!moveToRigth(i)) {
			break; // Salir del bucle
		    }
		}

		updateDisplay(mEndHour, mEndMin, mTVendTime);
		drawBlockBar();
	    }
	}
    };

    /*** INITIAL STATE ***/

    /**
     * Comprueba si existe un programa para el día seleccionado
     *
     * @return <code>true</code> si existe. En caso contrario <code>false</code> indicando el error.
     */
    private boolean checkInitialState() {

	if (mDay < 0)
	    return false;

	// Obtenemos el cursor que apuntará a la tabla de Program o de ProgramLoad según el tipo de módulo
	Cursor cursor = null;
	String mProgDB, mSelection;

	String mProgDayDB;
	String mProgDaySelection;

	int associatedZoneLoad;

	associatedZoneLoad = mZone.getCode();

	if (mModuleType == 200) {
	    mProgDB = "ProgramLoad";

	    mSelection =  "programType=" + mModuleType;
	    mSelection += " AND associatedZoneLoad=" + associatedZoneLoad;
	} else {
	    mProgDB = "Program";

	    mSelection =  "programType=" + mModuleType;
	    mSelection += " AND associatedZone=" + associatedZoneLoad;
	}

	try {
	    // Seleccionamos todas las entradas de la tabla para la consulta
	    String[] projection = { "id", "status" };
	    cursor = mApplication.getDb().query(mProgDB, projection, mSelection, null, null, null, "1 ASC");

	    // Si el cursor apunta a algo...
	    if (cursor.moveToFirst()) {

		// Obtenemos el ID del programa
		mProgramID = cursor.getInt(0);

		// Comprobamos si está activo o no, ya que es posible tener programas 'ghost' almacenados
		int isActive = cursor.getInt(1);

		// A stored program with status 0 is a 'ghost'. It is deleted together with its entry for
		// this day, and the screen then starts from the default state.
		if (isActive == 0) {
		    // Eliminar este programa 'ghost' de la tabla
		    mApplication.getDb().delete(mProgDB, mSelection, null);

		    if (mModuleType == 200) {
			mProgDayDB = "ProgramLoadDayDB";
			mProgDaySelection = "associatedProgramLoad=" + mProgramID;
			mProgDaySelection += " AND dayOfWeek=" + mDay;
		    } else {
			mProgDayDB = "ProgramDayDB";
			mProgDaySelection = "associatedProgram=" + mProgramID;
			mProgDaySelection += " AND dayOfWeek=" + mDay;
		    }

		    // Eliminar el programa del día
		    mApplication.getDb().delete(mProgDayDB, mProgDaySelection, null);
		} else {

		    if (mModuleType == 201) {
			// For type 201 a program for this day counts as existing only when it is not
			// associated with a timetable.
			return !(Program.isTimetableAssociation(mApplication.getDb(), mProgramID, mDay));
		    } else {
			// Comprobar si tiene programa para el día actual
			if (mModuleType == 200) {
			    mProgDayDB = "ProgramLoadDayDB";
			    mProgDaySelection = "associatedProgramLoad=" + mProgramID;
			    mProgDaySelection += " AND dayOfWeek=" + mDay;
			} else {
			    mProgDayDB = "ProgramDayDB";
			    mProgDaySelection = "associatedProgram=" + mProgramID;
			    mProgDaySelection += " AND dayOfWeek=" + mDay;
			}

			cursor = mApplication.getDb().query(mProgDayDB, null,
			                                    mProgDaySelection, null, null, null, null);
			// When the program has no entry for this day, the program row is deleted too, and the
			// default state is used.
			if (cursor.moveToFirst() == false) {
			    // Si no tiene un programa, eliminarlo de la tabla
			    mApplication.getDb().delete(mProgDayDB, mProgDaySelection, null);

			    // Eliminamos también el programa
			    mApplication.getDb().delete(mProgDB, mSelection, null);

			    return false;
			} else {
			    return true;
			}
		    }
		}

	    } else {
		return false;  // El cursor no apunta a nada
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}

	return false;
    }

    /**
     * Crea el diálogo de alerta.
     */
    private void createAlertBox() {
	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

	mAlertBox.setCancelable(false);
	mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		// nothing
	    }
	});
    }

    /**
     * Establece las horas de inicio y fin a por defecto (00:00 - 01:00). Activa además el primer
     * bloque y deshabilita el resto. Dibuja la barra de bloques y actualiza la consigna. <p/> La
     * consigna por defecto depende del tipo de módulo.
     */
    private void defaultInitialState() {

	if (mModuleType == 202) {
	    // Actualizar la hora de inicio
	    mStartHour = 0;
	    mStartMin = 0;
	    updateDisplay(mStartHour, mStartMin, mTVstartTime);

	    // Actualizar la hora de fin
	    updateDisplay(mEndHour, mEndMin, mTVendTime);

	} else {
	    // Actualizar la hora de inicio
	    mStartHour = 0;
	    mStartMin = 0;
	    updateDisplay(mStartHour, mStartMin, mTVstartTime);

	    // Actualizar la hora de fin
	    mEndHour = 1;
	    mEndMin = 0;
	    updateDisplay(mEndHour, mEndMin, mTVendTime);
	}

	// Asegurarnos de que en un inicio están todos los bloques a undefined
	mSchedColorBlockArray[1].setDefined(false);
	mSchedColorBlockArray[2].setDefined(false);
	mSchedColorBlockArray[3].setDefined(false);
	mSchedColorBlockArray[4].setDefined(false);
	mSchedColorBlockArray[5].setDefined(false);

	// Establecer los valores del bloque-horario
	mSchedColorBlockArray[0].getScheduleBlock().setValues(mStartHour, mStartMin, mEndHour, mEndMin, true);

	// Actualizar la consigna
	updateInstructionText(mSchedColorBlockArray[0]);

	// Dibujar la barra y deshabilitar los checkbox
	drawBlockBar();
	disableBlocks(true);
    }

    /*** BOTONERA ***/

    /**
     * Habilita y marca el primer bloque, o lo deshabilita y desmarca. El resto de bloques siempre
     * se desmarcan y deshabilitan.
     *
     * @param enable
     *            Elige si se habilita o deshabilita el primer bloque/checkbox.
     */
    void disableBlocks(boolean enable) {

	/*
	 * Si el parámetro 'enable' es true, marcar y habilitar el primer bloque-horario. En caso
	 * contrario deshabilitar la lista y desmarcar todos los bloques.
	 */
	if (enable) {
	    mChkBlockList[0].setEnabled(true);
	    mChkBlockList[0].setChecked(true);
	} else {
	    mChkBlockList[0].setEnabled(false);
	    mChkBlockList[0].setChecked(false);
	}

	for (int i = 1; i < 6; i++) {
	    mChkBlockList[i].setChecked(false);
	    mChkBlockList[i].setEnabled(false);
	}
    }

    /*** BLOCK_BAR ***/

    /**
     * Función que se encarga de pintar la barra horizontal de los bloques horarios.
     */
    private void drawBlockBar() {
	boolean firstDefinedBlock = true;
	int blockWidth, blockMargin, hours, minutes;

	for (int i = 6 - 1; i >= 0; i--) {

	    if (mSchedColorBlockArray[i].isDefined()) {

		// Si la resta de minutos es negativa, se resta una hora y se suman los
		// minutos de una hora.

		hours = mSchedColorBlockArray[i].scheduleBlock.finishHour - mSchedColorBlockArray[i].scheduleBlock.initHour;
		minutes = mSchedColorBlockArray[i].scheduleBlock.finishMinute - mSchedColorBlockArray[i].scheduleBlock.initMinute;
		if (minutes < 0) {
		    hours -= 1;
		    minutes += 60;
		}

		// The left margin is the start time in pixels. Example: with a bar 550 px wide, mHourWidth
		// is about 22.9, so 06:30 gives about 149 px.
		blockMargin = (int) ((mHourWidth * mSchedColorBlockArray[i].scheduleBlock.initHour) + (m1MinuteWidth * mSchedColorBlockArray[i].scheduleBlock.initMinute));

		if (firstDefinedBlock) {

		    blockWidth = (int) ((mHourWidth * hours) + (m1MinuteWidth * minutes));

		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(blockWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		    lp.setMargins(blockMargin+1, mStrokeMargin_px, 0, mStrokeMargin_px);
		    mSchedColorBlockArray[i].getColorImageView().setLayoutParams(lp);

		    firstDefinedBlock = false;

		} else {

		    blockWidth = 1 + (int) ((mHourWidth * hours) + (m1MinuteWidth * minutes));

		    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(blockWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		    lp.setMargins(blockMargin+1, mStrokeMargin_px, 0, mStrokeMargin_px);
		    mSchedColorBlockArray[i].getColorImageView().setLayoutParams(lp);
		}

	    }
	}
    }

    /*** PRIVATE FUNCTIONS ***/

    /**
     * Obtenemos el día como <code>String</code> según su índice.
     *
     * @param dayIndex
     *            Índice del día de la semana.
     * @return El día de la semana como <code>String</code>.
     */
    private String getDayString(int dayIndex) {
	String day = null;

	switch (dayIndex) {
	case 0:
	    day = getString(R.string.monday);
	    break;

	case 1:
	    day = getString(R.string.tuesday);
	    break;

	case 2:
	    day = getString(R.string.wednesday);
	    break;

	case 3:
	    day = getString(R.string.thursday);
	    break;

	case 4:
	    day = getString(R.string.friday);
	    break;

	case 5:
	    day = getString(R.string.saturday);
	    break;

	default:
	    day = getString(R.string.sunday);
	    break;
	}

	return day;
    }

    /**
     * Obtenemos el ID del bloque actual seleccionado según el que tenga el checkbox marcado.
     *
     * @return El ID del bloque actual.
     */
    private int getCurrentBlockID() {
	for (int i = 0; i < 6; i++) {
	    if (mChkBlockList[i].isChecked()) {
		return i;
	    }
	}

	// If no checkbox is checked, block 0 is returned, so callers never get an index outside 0-5.
	return 0; // Valor por defecto
    }

    /**
     * Obtenemos el número de bloques lógicos definidos.
     *
     * @return El número de bloques lógicos definidos
     */
    private int getNumberOfDefinedBlocks() {

	int numberOfBlocks = 0;

	// This counts defined blocks from index 0 and stops at the first undefined one. It relies on
	// defined blocks always being contiguous from block 0.
	for (numberOfBlocks = 0; numberOfBlocks < 6; numberOfBlocks++) {
	    if (!mSchedColorBlockArray[numberOfBlocks].isDefined()) {
		break;
	    }
	}

	return numberOfBlocks;
    }

    /**
     * Estira a la izquierda finish time del bloque, limitado por el bloque más cercano.
     * Estira a la izquierda init time del bloque si el bloque no puede estirarse más
     *
     * @param index
     *            Indice del bloque a mover
     * @return <code>false</code> si no se debe avanzar con los siguientes bloques. <code>true</code>
     *         para seguir.
     */
    private boolean moveToLeft(int index) {

	// PREVIOUS ---------------------------- CURRENT
	// INIT ---- FINISH]---- [INIT ---- FINISH

	int previousInitTime_h = mSchedColorBlockArray[index + 1].scheduleBlock.initHour;
	int previousInitTime_m = mSchedColorBlockArray[index + 1].scheduleBlock.initMinute;

	// Si el bloque anterior empieza después que el actual termine, no es necesario seguir
	// avanzando
	int tmp = ScheduleBlock.timeDiff(
	    previousInitTime_h,
	    previousInitTime_m,
	    mSchedColorBlockArray[index].scheduleBlock.finishHour,
	    mSchedColorBlockArray[index].scheduleBlock.finishMinute);

	// If the following block starts at or after this block's finish, there is no overlap, and no
	// block further to the left needs moving.
	if (tmp >= 0) {
	    return false;
	}

	mSchedColorBlockArray[index].scheduleBlock.setFinishTime(previousInitTime_h, previousInitTime_m);

	tmp = ScheduleBlock.timeDiff(
	    previousInitTime_h,
	    previousInitTime_m,
	    mSchedColorBlockArray[index].scheduleBlock.initHour,
	    mSchedColorBlockArray[index].scheduleBlock.initMinute);

	// El bloque desaparece por completo
	if (tmp <= 0)
	    mSchedColorBlockArray[index].scheduleBlock.setMinimumInitTime();
	// El bloque no desaparece pero tomo espacio del anterior
	return true;
    }

    /**
     * Estira a la derecha init time del bloque, limitado por el bloque más cercano. Estira a la
     * derecha finish time del bloque si el bloque no puede estirarse más
     *
     * @param index
     *            Indice del bloque a mover
     * @return <code>true</code> si se debe avanzar con el resto de bloques. <code>false</code> en
     *         caso contrario.
     */
    private boolean moveToRigth(int index) {
	// PREVIOUS ---------------------------- CURRENT
	// INIT ---- FINISH]---- [INIT ---- FINISH

	int previousFinishTime_h = mSchedColorBlockArray[index - 1].scheduleBlock.finishHour;
	int previousFinishTime_m = mSchedColorBlockArray[index - 1].scheduleBlock.finishMinute;

	// Si el bloque anterior termina después del inicio del actual no es necesario seguir
	// avanzando
	int tmp = ScheduleBlock.timeDiff(
	    previousFinishTime_h,
	    previousFinishTime_m,
	    mSchedColorBlockArray[index].scheduleBlock.initHour,
	    mSchedColorBlockArray[index].scheduleBlock.initMinute);

	// If the previous block's finish is at or before this block's start, there is no overlap, and
	// the blocks after this one stay as they are.
	if (tmp <= 0)
	    return false;

	mSchedColorBlockArray[index].scheduleBlock.setInitTime(previousFinishTime_h, previousFinishTime_m);

	tmp = ScheduleBlock.timeDiff(
	    previousFinishTime_h,
	    previousFinishTime_m,
	    mSchedColorBlockArray[index].scheduleBlock.finishHour,
	    mSchedColorBlockArray[index].scheduleBlock.finishMinute);

	// El bloque desaparece por completo
	if (tmp >= 0)
	    mSchedColorBlockArray[index].scheduleBlock.setMinimumFinishTime();

	// El bloque no desaparece pero tomo espacio del anterior
	return true;
    }

    /**
     * Asigna a cada una de las variables, su correspondiente objeto en XML a través de su ID
     */
    private void referenceViews() {

	// Cargar último programa
	mBloadLastProgram = (Button) findViewById(R.id.b_load_last_program);

	// Checkbox para seleccionar los bloques
	mChkBlockList[0] = (CheckedTextView) findViewById(R.id.chktv1);
	mChkBlockList[1] = (CheckedTextView) findViewById(R.id.chktv2);
	mChkBlockList[2] = (CheckedTextView) findViewById(R.id.chktv3);
	mChkBlockList[3] = (CheckedTextView) findViewById(R.id.chktv4);
	mChkBlockList[4] = (CheckedTextView) findViewById(R.id.chktv5);
	mChkBlockList[5] = (CheckedTextView) findViewById(R.id.chktv6);

	// Botón para agregar y quitar bloques
	mBplus = (Button) findViewById(R.id.b_prog_adv_menu_plus);
	mBless = (Button) findViewById(R.id.b_prog_adv_menu_less);

	// Nombre del día
	mTVdayName = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);

	// Para modificar la hora de inicio y fin
	mTVstartTime = (TextView) findViewById(R.id.tv_prog_adv_start_time);
	mTVendTime = (TextView) findViewById(R.id.tv_prog_adv_end_time);

	// Instrucción
	mTVinstruction = (TextView) findViewById(R.id.tv_prog_adv_instruction);

	// Leyenda por defecto en el lado derecho
	mTV_heatingLeyend = (TextView) findViewById(R.id.tv_temp_def_value);
	mLLdefaultLegend = (LinearLayout) findViewById(R.id.ll_prog_adv_bottom_default_legend);

	// Guardar
	mBsave = (Button) findViewById(R.id.b_prog_adv_save);

	// Instancias para el control de cada bloque-horario-color
	mSchedColorBlockArray[0] = new ScheduleColorBlock(
	new ScheduleBlock(0, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block1),
	(LinearLayout) findViewById(R.id.ll_prog_block1),
	(TextView) findViewById(R.id.tv_prog_block_legend1));

	mSchedColorBlockArray[1] = new ScheduleColorBlock(
	new ScheduleBlock(1, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block2),
	(LinearLayout) findViewById(R.id.ll_prog_block2),
	(TextView) findViewById(R.id.tv_prog_block_legend2));

	mSchedColorBlockArray[2] = new ScheduleColorBlock(
	new ScheduleBlock(2, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block3),
	(LinearLayout) findViewById(R.id.ll_prog_block3),
	(TextView) findViewById(R.id.tv_prog_block_legend3));

	mSchedColorBlockArray[3] = new ScheduleColorBlock(
	new ScheduleBlock(3, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block4),
	(LinearLayout) findViewById(R.id.ll_prog_block4),
	(TextView) findViewById(R.id.tv_prog_block_legend4));

	mSchedColorBlockArray[4] = new ScheduleColorBlock(
	new ScheduleBlock(4, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block5),
	(LinearLayout) findViewById(R.id.ll_prog_block5),
	(TextView) findViewById(R.id.tv_prog_block_legend5));

	mSchedColorBlockArray[5] = new ScheduleColorBlock(
	new ScheduleBlock(5, mModuleType, mDefaultInstruction),
	(ImageView) findViewById(R.id.tv_prog_color_block6),
	(LinearLayout) findViewById(R.id.ll_prog_block6),
	(TextView) findViewById(R.id.tv_prog_block_legend6));

	// Asignamos el background Selector a todos los TextViews clickables
	mTVstartTime.setBackgroundResource(R.drawable.tv_stroke_selector);
	mTVendTime.setBackgroundResource(R.drawable.tv_stroke_selector);
	mTVinstruction.setBackgroundResource(R.drawable.tv_stroke_selector);
    }

    /**
     * Por último establecemos los listeners para los botones de la botonera y al resto de elementos.
     */
    private void setButtonsActions() {

	// Listener que escucha si el usuario pulsa el botón de Cargar último programa
	mBloadLastProgram.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Cargar último programa' pulsado");

		Cursor cursor = null;
		String[] projection;

		try {
		    projection = new String[] { "block1Command", "block1Init",
		                                "block1Finish", "block2Command", "block2Init",
		                                "block2Finish", "block3Command", "block3Init",
		                                "block3Finish", "block4Command", "block4Init",
		                                "block4Finish", "block5Command", "block5Init",
		                                "block5Finish", "block6Command", "block6Init",
		                                "block6Finish" };

		    String selection = "programType=" + mModuleType;
		    cursor = mApplication.getDb().query("LastProgramBlock", projection, selection, null, null, null, "1 ASC");

		    // Si cursor apunta a algo entonces se recuperan los valores
		    if (!cursor.moveToFirst()) {
			return;
		    } else {

			if (mModuleType == 201) {

			    // Para el tipo 201 no se carga un último programa que empiece a las 00:00 y
			    // termine a las 00:00 o a las 24:00
			    int init_time = cursor.getInt(1), finish_time = cursor.getInt(2);

			    // This is an empty body on purpose: loading goes on unless the saved first block
			    // is 00:00-00:00 or 00:00-24:00 (1440 minutes).
			    if ((init_time != 0 || finish_time != 1440) && (init_time != 0 || finish_time != 0)) {

			    } else {
				return;
			    }
			}

			int i, command, tmpInitTime, tmpFinishTime;

			// Establecer los SchedBlock's con los valores de origen
			for (i = 0; i < 6; i++) {
			    // Each block takes three columns: command, init, finish. A negative command marks
			    // the first unused block. This matches the "-1,-1,-1" that the save button writes.
			    command = cursor.getInt(i * 3);     // Cada tres columnas, comienza un nuevo bloque
			    if (command < 0)
				break;

			    tmpInitTime = cursor.getInt((i * 3) + 1);
			    tmpFinishTime = cursor.getInt((i * 3) + 2);
			    mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(command, tmpInitTime, tmpFinishTime);

			    mChkBlockList[i].setEnabled(true);
			    mSchedColorBlockArray[i].setDefined(true);
			    updateInstructionText(mSchedColorBlockArray[i]);
			}

			// Deshabilitar los bloques que no se han cargado
			for (int j = i; j < 6; j++) {
			    mChkBlockList[j].setChecked(false);
			    mChkBlockList[j].setEnabled(false);
			    mSchedColorBlockArray[j].setDefined(false);
			}

			// Si se cargó al menos el primer bloque, dibujar los cambios
			if (i != 0) {

			    // Habilitar sólo el primer bloque y seleccionarlo
			    mChkBlockList[0].setEnabled(true);
			    mAllDisabled = false;
			    mTVstartTime.setEnabled(true);
			    mTVendTime.setEnabled(true);
			    mTVinstruction.setEnabled(true);
			    setCheckedState(0);

			    // Los valores por defecto son los obtenidos del primer bloque del usuario
			    mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
			    mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;

			    mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
			    mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;

			    // Actualizar datos del primer bloque
			    updateDisplay(mStartHour, mStartMin, mTVstartTime);
			    updateDisplay(mEndHour, mEndMin, mTVendTime);
			    updateInstructionText(mSchedColorBlockArray[0]);

			} else {
			    mAllDisabled = true;

			    mTVstartTime.setEnabled(false);
			    mTVstartTime.setText("");

			    mTVendTime.setEnabled(false);
			    mTVendTime.setText("");

			    mTVinstruction.setEnabled(false);
			    mTVinstruction.setText("");

			    disableBlocks(false);
			}

			// In any case draw block bar
			drawBlockBar();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		    }
		}
	    }
	});

	/*
	 * Listener que establece el siguiente bloque horario a continuación
	 */
	mBplus.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'1 bloque más' pulsado");

		// Si no hay ningún bloque definido, habilitar el primero
		if (mAllDisabled) {

		    // Activar el primer bloque
		    mChkBlockList[0].setEnabled(true);
		    mChkBlockList[0].setChecked(true);

		    // Habilitamos el resto de opciones
		    mTVstartTime.setEnabled(true);
		    mTVendTime.setEnabled(true);
		    mTVinstruction.setEnabled(true);

		    if (mModuleType == 202) {
			mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 24, 0, true);
			// For type 202 a block always runs to the end of the day, so the first block covers
			// the whole day, 00:00-24:00.
			updateDisplayAndTime(0, 0, 24, 0);
		    } else {
			// Establecer las horas a por defecto y actualizar
			mSchedColorBlockArray[0].getScheduleBlock().setValues(mDefaultInstruction, 0, 0, 1, 0, true);
			updateDisplayAndTime(0, 0, 1, 0);
		    }
		    // Actualizar los textos
		    updateInstructionText(mSchedColorBlockArray[0]);
		    mSchedColorBlockArray[0].setDefined(true);

		    drawBlockBar();

		    mAllDisabled = false;
		} else if (mAllEnabled) {
		    return;
		} else {

		    for (int i = 0; i < 6; i++) {
			mChkBlockList[i].setChecked(false);

			// Si ya está habilitado, entonces continuar
			if (!mChkBlockList[i].isEnabled()) {
			    mChkBlockList[i].setEnabled(true);
			    mChkBlockList[i].setChecked(true);
			    mSchedColorBlockArray[i].setDefined(true);

			    if (mModuleType == 202) {
				// Establecer los valores por defecto y mover los bloques a la izquierda
				mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);
				for (int j = i - 1; j >= 0; j--) {
				    if (!moveToLeft(j))
					break; // Salir del bucle
				}

			    } else {
				int finishHour = mSchedColorBlockArray[i - 1].scheduleBlock.finishHour;
				int minute = mSchedColorBlockArray[i - 1].scheduleBlock.finishMinute;

				// Only when the previous block ends before 23:00 can a one-hour block follow it
				// without passing 24:00. Otherwise the new block takes 23:00-24:00 and earlier
				// blocks are pushed left.
				if (finishHour != 23 && finishHour != 24) {

				    // Establecer los SchedBlocks por defecto
				    mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, finishHour, minute, finishHour + 1, minute, true);
				} else {
				    // Establecer los valores por defecto y mover los bloques a la izquierda
				    mSchedColorBlockArray[i].getScheduleBlock().setValues(mDefaultInstruction, 23, 0, 24, 0, true);

				    for (int j = i - 1; j >= 0; j--) {
					if (!moveToLeft(j))
					    break; // Salir del bucle
				    }
				}
			    }

			    // Actualizar las horas de inicio y fin
			    updateDisplayAndTime(mSchedColorBlockArray[i]);

			    // Actualizar la instrucción
			    updateInstructionText(mSchedColorBlockArray[i]);

			    drawBlockBar();

			    // Si ya hemos llegado al último bloque (índice 5)
			    if (i == 5)
				mAllEnabled = true;

			    break;

			} // if

		    } // for

		}

	    }
	});

	/*
	 * Listener para limpiar el último bloque
	 */
	mBless.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'1 bloque menos' pulsado");

		// Si no hay ningún bloque definido, no hay nada que quitar
		if (mAllDisabled) {
		    // nothing

		} else {

		    mAllEnabled = false;

		    // Eliminamos el último bloque más a la derecha de la lista habilitado
		    for (int i = 6 - 1; i >= 0; i--) {
			if (mChkBlockList[i].isEnabled()) {

			    mChkBlockList[i].setEnabled(false);
			    mChkBlockList[i].setChecked(false);
			    mSchedColorBlockArray[i].setDefined(false);

			    if (i != 0) {
				if (mModuleType == 202) {
				    // For type 202 the block that is now last is stretched to 24:00, so the day
				    // stays covered with no gap.
				    mSchedColorBlockArray[i - 1].scheduleBlock.setFinishTime(24, 0);
				}
				updateDisplayAndTime(mSchedColorBlockArray[i - 1]);
				updateInstructionText(mSchedColorBlockArray[i - 1]);
				drawBlockBar();
				setCheckedState(i - 1);
			    } else {
				mAllDisabled = true;

				// Reset last block
				mTVstartTime.setEnabled(false);
				mTVstartTime.setText("");
				mTVendTime.setEnabled(false);
				mTVendTime.setText("");
				mTVinstruction.setEnabled(false);
				mTVinstruction.setText("");
			    }
			    break; // break del bucle
			}

		    }

		}

	    }
	});

	/*
	 * Listeners para cada uno de los checkbox. Cuando uno de ellos es seleccionado, se
	 * actualizan los valores mostrados en XML y se marca el botón seleccionado.
	 */

	// Bloque horario 1
	mChkBlockList[0].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 1' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[0];

		if (!mChkBlockList[0].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(0);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);

		}
	    }
	});

	// Bloque horario 2
	mChkBlockList[1].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 2' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[1];

		if (!mChkBlockList[1].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(1);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);
		}
	    }
	});

	// Bloque horario 3
	mChkBlockList[2].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 3' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[2];

		if (!mChkBlockList[2].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(2);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);
		}
	    }
	});

	// Bloque horario 4
	mChkBlockList[3].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 4' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[3];

		if (!mChkBlockList[3].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(3);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);

		}
	    }
	});

	// Bloque horario 5
	mChkBlockList[4].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 5' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[4];

		if (!mChkBlockList[4].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(4);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);

		}
	    }
	});

	// Bloque horario 6
	mChkBlockList[5].setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Bloque horario 6' pulsado");

		ScheduleColorBlock schedColorBlock = mSchedColorBlockArray[5];

		if (!mChkBlockList[5].isChecked()) {
		    // Establece el estado al actual para 'mark' el botón seleccionado y acomodar el resto
		    setCheckedState(5);
		    // Actualizamos la hora de inicio y fin según las horas almacenadas del bloque seleccionado
		    updateDisplayAndTime(schedColorBlock);
		    // Actualizar la instrucción
		    updateInstructionText(schedColorBlock);

		}
	    }
	});

	/*
	 * Listener para el 'mTVstartTime', de forma que al pulsarlo se pueda modificar la hora de
	 * inicio del bloque actual.
	 */

	mTVstartTime.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Hora de inicio' pulsado");
		showDialog(START_TIME_DIALOG_ID);
	    }
	});

	/*
	 * Listener para el 'mTVendTime', de forma que al pulsarlo, se pueda modificar la hora final
	 * del bloque actual
	 */

	mTVendTime.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Hora de fin' pulsado");
		showDialog(END_TIME_DIALOG_ID);
	    }
	});

	/*
	 * Listener para el 'mTVinstruction' o lo que es lo mismo, la consigna. Pulsar el botón
	 * llevará a una pantalla donde se pueda elegir la consigna del bloque actual.
	 */

	mTVinstruction.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Consigna' pulsado");
		Intent intent = null;

		// Crear el Intent de una forma u otra dependiendo del tipo de módulo.
		switch (mModuleType) {

		case 199:
		    intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuTemp.class);
		    break;

		case 200:
		    intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuLoad.class);
		    break;

		default:
		    intent = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuPercentage.class);

		    // Se agrega el ModuleType
		    intent.putExtra("ModuleType", mModuleType);
		    break;
		}

		// A través de mBlockID obtenemos el bloque actualmente seleccionado
		int mBlockID = getCurrentBlockID();

		// Agregamos la instrucción y se inicia la siguiente pantalla para elegir la consigna
		intent.putExtra("Instruction", mSchedColorBlockArray[mBlockID].scheduleBlock.instruction);
		startActivityForResult(intent, 1); // 1 es el RequestCode
	    }
	});

	/*
	 * Listener para el 'mBsave' que al pulsarlo se pueden guardar los cambios establecidos por
	 * el usuario para este programa.
	 */

	mBsave.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Guardar' pulsado");

		// Eliminar el contenido actual en la tabla LastProgramBlock
		mApplication.getDb().delete("LastProgramBlock", "programType=" + mModuleType, null);

		// Construimos el string para la consulta a la Base de Datos
		String sqlQuery = "";

		int i = 0;
		for (ScheduleColorBlock schedColorBlock : mSchedColorBlockArray) {

		    // Every block after the first is preceded by a comma, so the values line up with the
		    // 18 block columns plus programType in the INSERT.
		    if (schedColorBlock.getId() != 0) {
			sqlQuery += ",";
		    }

		    if (schedColorBlock.isDefined()) {
			sqlQuery += schedColorBlock.scheduleBlock.instruction + ",";
			sqlQuery += schedColorBlock.getScheduleBlock().getInitTime() + ",";
			sqlQuery += schedColorBlock.getScheduleBlock().getFinishTime();

		    } else {
			sqlQuery += "-1,-1,-1";
		    }
		}

		sqlQuery += "," + mModuleType + ")";
		sqlQuery = "INSERT INTO LastProgramBlock ("
			+ "block1Command, "
			+ "block1Init, "
			+ "block1Finish, "

			+ "block2Command, "
			+ "block2Init, "
			+ "block2Finish, "

			+ "block3Command, "
			+ "block3Init, "
			+ "block3Finish, "

			+ "block4Command, "
			+ "block4Init, "
			+ "block4Finish, "

			+ "block5Command, "
			+ "block5Init, "
			+ "block5Finish, "

			+ "block6Command, "
			+ "block6Init, "
			+ "block6Finish, "
			+ "programType) "
			+ "values (" + sqlQuery;

		// Insertar la última programación para la próxima vez
		mApplication.getDb().execSQL(sqlQuery);

		// devolvemos a la pantalla anterior solamente el número
		// de bloques definidos por el usuario
		Intent intent = new Intent();

		// Devolver cada array de bloques...
		for (i = 0; i < 6; i++) {
		    // Only the defined blocks, which are contiguous from block 0, are returned. The caller
		    // learns how many there are from the extras that are present.
		    if (!mSchedColorBlockArray[i].isDefined()) {
			break;
		    }
		    intent.putExtra(Constants.blockName[i], mSchedColorBlockArray[i].getScheduleBlock());
		}

		// Aquí le pasamos el código indicando que se ha creado un programa y
		// Terminamos la Activity
		setResult(RESULT_OK, intent);

		finish();

	    }
	});

    }

    /**
     * Marca únicamente el bloque indicado y desmarca el resto.
     *
     * @param blockIndex
     *            Índice del bloque a marcar (0-5).
     */
    private void setCheckedState(int blockIndex) {

	// Desmarcar todos los bloques
	for (int i = 0; i < 6; i++)
	    mChkBlockList[i].setChecked(false);

	// Marcar el bloque a mostrar
	mChkBlockList[blockIndex].setChecked(true);
    }

    /**
     * Establece el estado actual del primer programa y del día indicado.
     *
     * @return <code>true</code> si se recuperó correctamente el programa. <code>false</code> indicando
     *         error.
     */
    private boolean setCurrentState() {

	// Array proyección para las consultas a la tabla
	String[] projection = new String[] { "block1Command", "block1Init",
	                                     "block1Finish", "block2Command", "block2Init",
	                                     "block2Finish", "block3Command", "block3Init",
	                                     "block3Finish", "block4Command", "block4Init",
	                                     "block4Finish", "block5Command", "block5Init",
	                                     "block5Finish", "block6Command", "block6Init",
	                                     "block6Finish"};

	// Obtenemos el cursor que apuntará a la tabla de ProgramLoadDayDB o de ProgramDayDB
	// según el tipo de módulo
	Cursor cursor = null;
	String tableName;
	String selection;

	if (mModuleType == 200) {
	    tableName = "ProgramLoadDayDB";

	    selection = "dayOfWeek=" + mDay;
	    selection += " AND associatedProgramLoad=" + mProgramID;
	} else {
	    tableName = "ProgramDayDB";

	    selection = "dayOfWeek=" + mDay;
	    selection += " AND associatedProgram=" + mProgramID;
	}

	try {
	    // The default state is used when this returns false, whether because there is no row, no
	    // first block, or an exception.
	    cursor = mApplication.getDb().query(tableName, projection, selection, null, null, null, "1 ASC");

	    // Si el cursor apunta a algo entonces se recuperan los valores
	    if (!cursor.moveToFirst()) {
		Log.e(LOG_TAG, "Error estableciendo el estado inicial");
		return false;
	    } else {
		int i = 0, command;

		// Establecer los SchedBlock's con los valores de origen
		for (i = 0; i < 6; i++) {
		    // Cada tres columnas, comienza un nuevo bloque
		    command = cursor.getInt(i * 3);
		    if (command < 0)
			break;

		    int tmpInitTime = cursor.getInt((i * 3) + 1);
		    int tmpFinishTime = cursor.getInt((i * 3) + 2);

		    mSchedColorBlockArray[i].getScheduleBlock().setValuesFromDB(command, tmpInitTime, tmpFinishTime);
		    updateInstructionText(mSchedColorBlockArray[i]);

		} // for

		// Llegados a este punto, indicar el estado de los bloques
		if (i == 0)
		    return false;

		// Seleccionar como bloque actual el primero
		mChkBlockList[0].setChecked(true);

		// Actualizar los valores para las horas
		mStartHour = mSchedColorBlockArray[0].scheduleBlock.initHour;
		mStartMin = mSchedColorBlockArray[0].scheduleBlock.initMinute;

		mEndHour = mSchedColorBlockArray[0].scheduleBlock.finishHour;
		mEndMin = mSchedColorBlockArray[0].scheduleBlock.finishMinute;

		updateDisplay(mStartHour, mStartMin, mTVstartTime);
		updateDisplay(mEndHour, mEndMin, mTVendTime);

		updateInstructionText(mSchedColorBlockArray[0]);

		// Dibujar los bloques
		drawBlockBar();

		// Deshabilitar el resto de bloques-listas
		for (int j = i; j < 6; j++) {
		    mChkBlockList[j].setChecked(false);
		    mChkBlockList[j].setEnabled(false);

		    mSchedColorBlockArray[j].setDefined(false);
		}

		return true;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    return false; // Error

	} finally { // En cualquier caso, cerrar el cursor
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}

    }

    /**
     * Según el tipo de módulo, establece su consigna por defecto de forma interna.
     */
    private void setDefaultInstruction() {

	switch (mModuleType) {

	case 199:

	    // La consigna por defecto depende de las unidades de temperatura
	    if ((mUnits == 36) || (mUnits == 136)) {
		mDefaultInstruction = 41;
	    } else {
		mDefaultInstruction = 5;
	    }

	    break;

	case 202:
	    mDefaultInstruction = 5;
	    break;

	case 201:
	    mDefaultInstruction = 2;
	    break;

	default:
	    mDefaultInstruction = 2;
	}
    }

    /**
     * Establecemos los diferentes valores de conversión para dibujar los <code>ScheduleColorBlocks</code>.
     */
    private void setValuesToDraw() {
	// Obtenemos las propiedades de la pantalla
	DisplayMetrics metrics = getResources().getDisplayMetrics();

	// Factor de conversión de escala
	float scale_px = metrics.density;

	// Ancho de la barra (275dp) pasado a píxeles
	int barWidth_px = (int) (scale_px * 275);

	// Margen stroke en píxeles
	mStrokeMargin_px = (int) (2 * scale_px + 0.5f);

	// Ancho para 1h y el ancho por minuto
	mHourWidth = (float) barWidth_px / 24;
	m1MinuteWidth = mHourWidth / 60;
    }

    /**
     * Actualiza las horas de inicio y final nuevas.
     *
     * @param initHour
     * @param initMinute
     * @param finishHour
     * @param finishMinute
     */
    private void updateDisplayAndTime(int initHour, int initMinute, int finishHour, int finishMinute) {
	// Actualizamos la hora de inicio
	updateDisplay(initHour, initMinute, mTVstartTime);

	// Actualizamos la hora de fin y su control
	updateDisplay(finishHour, finishMinute, mTVendTime);

	mTPD_startTime.updateTime(initHour, initMinute);

	// The picker cannot show 24, so an end of the day is shown in it as 00:00. The text view still
	// shows 24:00.
	if (finishHour >= 24) {
	    finishHour = 0;
	}

	mTPD_endTime.updateTime(finishHour, finishMinute);
    }

    /**
     * Actualizamos la hora de inicio y final nuevas del <code>ScheduleColorBlock</code> proporcionado.
     *
     * @param block
     *            <code>ScheduleColorBlock</code> del que obtenemos los campos sus datos: initHour
     *            initMinute, finishHour, finishMinute.
     */
    private void updateDisplayAndTime(ScheduleColorBlock block) {

	// Sacamos todos los datos a variables auxiliares para usar el método anterior
	int auxInitHour = block.scheduleBlock.initHour;
	int auxInitMinute = block.scheduleBlock.initMinute;
	int auxFinishHour = block.scheduleBlock.finishHour;
	int auxFinishMinute = block.scheduleBlock.finishMinute;

	updateDisplayAndTime(auxInitHour, auxInitMinute, auxFinishHour, auxFinishMinute);
    }

    /**
     * Actualiza en un <code>TextView</code> las horas de inicio y fin de la programación.
     *
     * @param hour
     * @param minuto
     * @param timeView <code>TextView</code> a actualizar
     */
    private void updateDisplay(int hour, int minuto, TextView timeView) {
	timeView.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minuto)));
    }

    /**
     * Antepone un 0 a los números menores que 10.
     *
     * @param c Número a formatear.
     * @return Número en String con el 0 añadido si hace falta.
     */
    private static String pad(int c) {
	return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    /**
     * Establece el comportamiento de los diferentes elementos de la IU.
     */
    private void setup() {

	if (mModuleType == 199) {
	    mUnits = Prefs.get(this).getInt("heating_units", -1);
	}

	// This must run before referenceViews(), because every ScheduleBlock is built with
	// mDefaultInstruction.
	setDefaultInstruction();

	referenceViews();

	// This must run before any block is drawn, because it sets the pixel widths that
	// drawBlockBar() uses.
	setValuesToDraw();

	// Para el tipo 202 se oculta la hora de fin y se fija a las 24:00
	if (202 == mModuleType) {
	    View llEndHour = findViewById(R.id.ll_prog_end_hour);
	    llEndHour.setVisibility(View.GONE);
	    // Set 24 as new end hour
	    mEndHour = 24;
	    mEndMin = 0;
	}

	/*
	 * Esconder LinearLayout de la leyenda por defecto cuando no se trata de consigna de
	 * temperatura
	 */
	if (mModuleType != 199) {
	    mLLdefaultLegend.setVisibility(View.INVISIBLE);
	} else {
	    if ((mUnits == 36) || (mUnits == 136))
		mTV_heatingLeyend.setText("41 ºF");
	    else
		mTV_heatingLeyend.setText("5 ºC");
	}

	// Establecer los botones al bloque-activity
	setButtonsActions();

	// Nombre del día
	if (mDay >= 0)
	    mTVdayName.setText(getDayString(mDay));

	// Cargamos la información actual
	if (mZone != null) {
	    if (!checkInitialState()) {
		defaultInitialState();
	    } else {

		if (!setCurrentState()) {
		    defaultInitialState();
		}

	    }
	} else {
	    defaultInitialState();
	}

    }

    /**
     * Actualiza la instrucción de un <code>ScheduleColorBlock</code>
     *
     * @param schedColorBlock
     */
    private void updateInstructionText(ScheduleColorBlock schedColorBlock) {
	String text = schedColorBlock.getScheduleBlock().getTextualInstruction(mUnits);
	schedColorBlock.getLegendText().setText(text);
	mTVinstruction.setText(text);
    }

} // class
