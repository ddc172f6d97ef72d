package com.tallelix.myvario.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

/** 
 * Menú de opciones de programación.
 */
public class ProgOptionsMenu extends Activity {

    /**
     * Tag shared by every log line of this screen and of its background task.
     */
    private static final String LOG_TAG = "ProgOptionsMenu";

    /**
     * Action codes passed to OrderAsyncTask; they select the ON or OFF suffix of the command sent
     * per zone.
     */
    private static final int ACTIVATE = 1;
    private static final int DEACTIVATE = 2;

    /** Clase/Aplicación */
    private NexhoApplication mApplication = null;

    // Views
    private TextView mTVzones, mTVstatus;
    private Button mBactivate, mBdeactivate, mBedit, mBassociationsTimetable;

    /** Handler para gestionar los mensajes provenientes de otros hilos */
    private IncomingHandler mInHandler;

    // Parámetros
    private int mModuleType; // Tipo de módulo
    /**
     * Filled from the "zones" extra and passed on unchanged to ProgDaySelection; a status line is
     * only shown when it holds exactly one zone.
     */
    private List<Zone> mZoneList; // Zones to be programmed

    /** Cuadro de diálogo genérico */
    private AlertDialog.Builder mAlertBox;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The custom title feature has to be requested before setContentView, and setFeatureInt
	// further down fills it in afterwards.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	setContentView(R.layout.programs_options);

	mApplication = (NexhoApplication) this.getApplication();

	mInHandler = new IncomingHandler(this);

	createAlertBox();

	// Parámetros intent
	getExtras();

	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

	// Asignamos, gráficamente, el tipo de módulo
	TextView mTVtitle = (TextView) findViewById(R.id.textTitle);
	Zone.setModuleTypeString(mModuleType, mTVtitle);

	// Views
	mTVzones = (TextView) findViewById(R.id.tv_zones_to_be_prog);
	mTVstatus = (TextView) findViewById(R.id.tv_zone_is_prog);
	mBactivate = (Button) findViewById(R.id.b_prog_activate);
	mBdeactivate = (Button) findViewById(R.id.b_prog_deactivate);
	mBedit = (Button) findViewById(R.id.b_prog_edit);
	mBassociationsTimetable = (Button) findViewById(R.id.b_prog_assoc_timetable);

	// Asignación de acciones a los Button
	setButtonsActions();

	// Asignamos el Text
	boolean firstzone = true;
	String text = "";
	// Joins the zone names with ", ", so three zones show as "A, B, C" with no leading separator.
	for (Zone zone : mZoneList) {
	    if (firstzone) {
		firstzone = false;
		text = text + zone.getName();
	    } else
		text = text + ", " + zone.getName();
	}
	mTVzones.setText(text);

	// El botón de 'horario de asociaciones' sólo se muestra para el tipo
	// de módulo 201
	if (mModuleType != 201) {
	    mBassociationsTimetable.setVisibility(View.GONE);
	}
    }

    @Override
    protected void onResume() {
	super.onResume();

	// Coming back from background restarts the task at MainActivity instead of resuming this
	// screen.
	if (MyLifecycleHandler.isApplicationInBackground()) {
	    MyLifecycleHandler.setApplicationIsInForeground();
	    Log.i(LOG_TAG, "#################################################");
	    Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
	    Log.i(LOG_TAG, "#################################################\n\n");
	    startActivity(Intent.makeRestartActivityTask(new Intent(
		    this.getApplicationContext(), MainActivity.class)
		    .getComponent()));
	}
    }

    @Override
    protected void onStart() {
	// The status is read from the database each time the screen becomes visible, so changes made
	// in ProgDaySelection show on return.
	if (mZoneList.size() == 1) {
	    String status = getProgramStatus(mZoneList.get(0).getCode());

	    mTVstatus.setText(status);
	}
	super.onStart();
    }

    /**
     * Crea y configura una caja de alerta flotante sobre la Activity para
     * avisar al usuario cuando la aplicación requiera su atención.
     * 
     */
    private void createAlertBox() {
	mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

	// The OK button only closes the dialog; title and message are set later by the background task
	// before it is shown.
	mAlertBox.setPositiveButton(R.string.ok_alertbox,
		new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
    }

    /**
     * Gestionamos los parámetros pasados al Intent
     * 
     */
    @SuppressWarnings("unchecked")
    protected void getExtras() {
	Intent intent = getIntent();
	// -1 marks a missing ModuleType; with either extra missing the activity logs the error and
	// finishes.
	mModuleType = intent.getIntExtra("ModuleType", -1);
	mZoneList = (List<Zone>) intent
		.getSerializableExtra("zones");

	if (mModuleType == -1 || mZoneList == null) {
	    Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
	    finish();
	}
    }

    /**
     * Returns the String describing the program status of the given zone
     * 
     * @param zoneCode
     *            the code of the zone
     * @return a String that describes the Program status
     */
    private String getProgramStatus(int zoneCode) {
	// Returned when no row matches or the query throws.
	String defStatus = Zone.getProgramStatusAsString(this,
		Constants.PROGRAM_STATUS.NOT_PROGRAMMED);

	// Sacamos el estado de la programación de la zona.
	Cursor cursor = null;
	String table;
	String where;

	// Type 200 keeps its programs in ProgramLoad, keyed by zone only; every other type shares
	// Program and is also filtered by programType.
	if (mModuleType == 200) {
	    table = "ProgramLoad";
	    where = "associatedZoneLoad=" + zoneCode;
	} else {
	    table = "Program";
	    where = "associatedZone=" + zoneCode + " AND programType="
		    + mModuleType;
	}

	try {
	    cursor = mApplication.getDb().query(table, new String[] { "status" },
		    where, null, null, null, null);

	    // Only the first matching row is read.
	    if (cursor.moveToFirst()) {
		int programStatus = cursor.getInt(0);

		String statusString = Zone
			.getProgramStatusAsString(this, programStatus);

		return statusString;
	    } else {
		return defStatus;
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}

	return defStatus;
    }

    /**
     * Asignamos y configuramos los Button
     * 
     */
    private void setButtonsActions() {
	mBactivate.setOnClickListener(new View.OnClickListener() {

	    @SuppressWarnings("unchecked")
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Activar programación' pulsado");

		// Hacemos el envío en un nuevo hilo, y mostrando un diálogo de
		// 'Progress'
		new OrderAsyncTask().execute(ACTIVATE);
	    }
	});

	mBdeactivate.setOnClickListener(new View.OnClickListener() {

	    @SuppressWarnings("unchecked")
	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Desactivar programación' pulsado");

		// Hacemos el envío en un nuevo hilo, y mostrando un diálogo de
		// 'Progress'
		new OrderAsyncTask().execute(DEACTIVATE);
	    }
	});

	mBedit.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Editar programación' pulsado");

		Intent intent = new Intent(ProgOptionsMenu.this,
			ProgDaySelection.class);

		intent.putExtra("ModuleType", mModuleType);
		// The list is passed back as a Serializable extra, so the next screen gets it under the
		// same "zones" key.
		intent.putExtra("zones", (Serializable) mZoneList);

		startActivity(intent);
	    }
	});

	mBassociationsTimetable.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Log.d(LOG_TAG, "'Horario de asociaciones' pulsado");

		Intent intent = new Intent(ProgOptionsMenu.this,
			ProgDaySelection.class);

		// Same target as Edit; the only difference is the AssocTimetable flag.
		intent.putExtra("AssocTimetable", true);
		intent.putExtra("ModuleType", mModuleType);
		intent.putExtra("zones", (Serializable) mZoneList);

		startActivity(intent);
	    }
	});

    }

    /*******************************************************************************************
     * HANDLER
     ******************************************************************************************/
    /** Clase estática para gestionar los mensajes provenientes de otros hilos */
    static class IncomingHandler extends Handler {
	/**
	 * A weak reference lets a destroyed activity be collected while messages are still queued;
	 * those messages are then dropped.
	 */
	private final WeakReference<ProgOptionsMenu> mActivity;

	IncomingHandler(ProgOptionsMenu activity) {
	    mActivity = new WeakReference<ProgOptionsMenu>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
	    ProgOptionsMenu activity = mActivity.get();
	    if (activity != null) {
		activity.handleMessage(msg);
	    }
	}

    }

    /********************************************************************
     * METHODS FOR @handleMessage
     * 
     */
    private void handleMessage(Message msg) {
	// The codes are the values posted by OrderAsyncTask: 0 and 2 show the alert prepared in the
	// background, 7 and 8 update the single-zone status, and any other code, 21 included, shows
	// nothing.
	switch (msg.what) {

	// Imposible comunicar con los módulos
	case 0:
	    mAlertBox.show();
	    break;

	// Error de conexión o de comando
	case 2:
	    mAlertBox.show();
	    break;

	// Programación activada
	case 7:
	    if (mZoneList.size() == 1)
		mTVstatus.setText(getString(R.string.prog_active));
	    break;

	// Programación desactivada
	case 8:
	    if (mZoneList.size() == 1)
		mTVstatus.setText(getString(R.string.prog_inactive));
	    break;

	default:
	    break;
	}
    }

    /**
     * AsyncTask para lanzar en paralelo al hilo principal el envío de la
     * programación.
     * 
     * AsyncTask enable proper and easy use of the UI thread. This class allows
     * to perform background operations and publish results on the UI thread
     * without having to manipulate threads and/or handlers.
     */
    private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

	/** Progress dialog mostrando el estado de envío de la programación */
	private ProgressDialog dialog = new ProgressDialog(ProgOptionsMenu.this,
		R.style.MyDialogTheme);

	@Override
	protected void onPreExecute() {
	    dialog.setMessage(ProgOptionsMenu.this
		    .getString(R.string.sending_consignment));
	    dialog.setCancelable(false);
	    dialog.setIndeterminate(true);
	    dialog.show();
	    super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Integer... params) {

	    String table;
	    String where;

	    String cmd = null;
	    boolean doSendSyncData = false;

	    int syncData = 0;
	    String syncDB = "programsClimaSyncId";
	    
	    Cursor cursor;

	    int action = params[0];

	    // Zones are processed in order, and the first connection, protocol or module-count failure
	    // returns at once, leaving later zones unsent.
	    for (Zone zone : mZoneList) {
		if (mModuleType == 200) {
		    table = "ProgramLoad";
		    where = "associatedZoneLoad=" + zone.getCode();
		} else {
		    table = "Program";
		    where = "programType=" + mModuleType
			    + " AND associatedZone =" + zone.getCode();
		}

		// Primero comprobamos el estado de la programación de la zona
		String[] columns = { "status" };

		// A zone with no row or with status 0 is skipped without sending anything.
		long status = 0;
		cursor = mApplication.getDb().query(table, columns, where, null,
			null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
		    status = cursor.getLong(0);
		}
		if (cursor != null) {
		    cursor.close();
		}

		// After a confirmed send the status is stored as 2 for ON and 1 for OFF.
		if (status != 0) {

		    // Comprobamos que no haya problemas de número de módulos.
		    int realNumberOfModules = mApplication.getDbHelper()
			    .getNumberOfModules(mModuleType, zone.getCode());

		    // With zero modules nothing is sent and the task ends with 21, for which handleMessage
		    // shows nothing.
		    if (realNumberOfModules > 0) {

			if (mModuleType != 199) {
			    // Example: type 201, zone 3, 2 modules, ACTIVATE gives "D#201#3#2#0#0*ON/"; for
			    // type 199 the type is left out, as in "D#3#2#0#0*ON/".
			    cmd = "D#" + mModuleType + "#";
			} else {
			    cmd = "D#";
			}

			switch (action) {
			// Activate the program. Msg from button 'Activar prog'
			case ACTIVATE:
			    cmd = cmd + zone.getCode() + "#"
				    + realNumberOfModules + "#0#0" + "*ON"
				    + "/";
			    break;

			// Deactivate the program.
			case DEACTIVATE:
			    cmd = cmd + zone.getCode() + "#"
				    + realNumberOfModules + "#0#0" + "*OFF"
				    + "/";
			    break;

			default:
			    break;
			}

			// Repetir envío de comando 5 veces con 5 segundos de
			// timeout por cada comando
			String responseString = mApplication.getConnection()
				.sendDataAndRcvResp(cmd, 5, 5000);
			if (responseString != null) {
			    String[] response = responseString.split(",");

			    // The response codes OK and ER are taken from the whole response string, and only
			    // the split is used for the ER count.
			    switch (DirectMessage.getRespCode(responseString)) {
			    case OK:
				doSendSyncData = true;

				// The suffix of the command sent decides which status is stored, not the action
				// code.
				if (cmd.endsWith("ON" + "/")) {
				    ContentValues values = new ContentValues();
				    values.put("status", 2);
				    int res = mApplication.getDb().update(
					    table, values, where, null);
				    if (res > 0)
					mInHandler.sendEmptyMessage(7);
				} else {
				    ContentValues values = new ContentValues();
				    values.put("status", 1);
				    int res = mApplication.getDb().update(
					    table, values, where, null);
				    if (res > 0)
					mInHandler.sendEmptyMessage(8);
				}
				break;

			    case ER:
				// The alert builder is configured here, on the worker thread, and shown later on
				// the UI thread through message 0; the first value is the number of
				// comma-separated fields after the first.
				mAlertBox
					.setMessage(String.format(
						getResources()
							.getString(
								R.string.impossible_to_comm_with),
						response.length - 1,
						realNumberOfModules, zone
							.getName()));

				mInHandler.sendEmptyMessage(0);
				// ER still requests synchronisation, as the other zones may have been updated.
				doSendSyncData = true;
				break;

			    default:
				Log.d(LOG_TAG,
					"Comando recibido desconocido o ilógico");
				mAlertBox
					.setTitle(R.string.command_error_title);
				mAlertBox
					.setMessage(R.string.command_error_msg);
				// Returning 2 makes onPostExecute post message 2, which shows the alert set up
				// just above.
				return 2;
			    }
			} else {
			    mAlertBox
				    .setTitle(R.string.impossible_conn);
			    mAlertBox
				    .setMessage(R.string.check_conn);
			    return 2;
			}

		    } else {
			Log.e(LOG_TAG, "Error en getNumberOfModules");
			return 21;
		    }
		}
	    }

	    // Sincronización de datos
	    if (doSendSyncData) {
		String responseString = mApplication.getConnection()
			.sendDataAndRcvResp("OPS1" + "/", 5, 5000);
		if (responseString != null) {
		    if (responseString.startsWith("OPOK,OPS1")) {
			String[] response = responseString.split(",");

			// Each module type reads its own field of the OPS1 reply, at positions 3 to 6, and
			// stores it in its own column of General.
			switch (mModuleType) {
			case 199:
			    syncDB = "programsClimaSyncId";
			    syncData = Integer.parseInt(response[3]);
			    break;
			case 201:
			    syncDB = "programsLucesSyncId";
			    syncData = Integer.parseInt(response[4]);
			    break;
			case 202:
			    syncDB = "programsPersianasSyncId";
			    syncData = Integer.parseInt(response[5]);
			    break;
			case 200:
			    syncDB = "programsCargasSyncId";
			    syncData = Integer.parseInt(response[6]);
			    break;
			}
			Log.d(LOG_TAG, "El nuevo valor de sincronización es: "
				+ syncData + "  -> para: " + syncDB);

			// The statement has no WHERE clause, so it updates every row of General.
			mApplication.getDb().execSQL(
				"UPDATE General SET " + syncDB + " = "
					+ syncData);
		    } else {
			Log.e(LOG_TAG, "Respuesta a OPS1 incorrecta");
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			return 2;
		    }
		} else {
		    mAlertBox.setTitle(R.string.impossible_conn);
		    mAlertBox.setMessage(R.string.check_conn);
		    return 2;
		}
	    }

	    // A null result means success, and onPostExecute then posts no message.
	    return null;
	}

	@Override
	protected void onPostExecute(Integer result) {

	    try {
		// The dialog can be detached from its window by the time this runs;
		// IllegalArgumentException from dismiss is logged and ignored.
		if (dialog.isShowing()) {
		    dialog.dismiss();
		}
	    }
	    // Controlamos las posibles excepciones
	    catch (IllegalArgumentException ex) {
		Log.e(LOG_TAG, "OrderAsyncTask", ex);
	    }

	    if (result != null)
		mInHandler.sendEmptyMessage(result);

	    super.onPostExecute(result);
	}
    }

}
