/*
 * Shows one security sensor taken from the launching intent and lets the user activate or
 * deactivate it, or rename it when opened in edit mode. A button click either sends the order at
 * once or first asks for a numeric password, which CheckSecurityPassTask checks with the module.
 * OrderAsyncTask then finds the sensor's memory position and sends the order. It writes the new
 * state to the SecurityModule table and, for type 211 sensors, switches alarm or motion detection
 * on the cameras of the sensor's zone. Background tasks report back through integer codes sent to
 * IncomingHandler, which handleMessage turns into UI changes, and through dialog ids passed to
 * showDialog.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallelix.myvario.camera.CameraConnection;
import com.tallelix.myvario.camera.CameraProgram;
import com.tallelix.myvario.camera.CameraProgramDay;
import com.tallelix.myvario.camera.HDcamConnect;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class SensorActivation extends Activity {

	private static final String LOG_TAG = "SensorActivation";
	/**
	 * OrderAsyncTask takes these as its parameter and turns them into the trailing digit of its
	 * OPMW command: DEACTIVATE sends 1, ACTIVATE sends 2.
	 */
	private static final int ACTIVATE = 1;
	private static final int DEACTIVATE = 2;

	/**
	 * The dialog ids here and the camera ids below (0 to 6) share the single id space of
	 * showDialog and onCreateDialog, so each value must stay distinct or one dialog would shadow
	 * another.
	 */
	private static final int DIALOG_OPER = 4;
	private static final int DIALOG_NO_CONNECTION = 5;
	//-- Dialogo para indicar que el comando es incorrecto
	private static final int DIALOG_COMMAND_ERROR = 6;
	//-- Dialogos para las camaras
	private final int DIALOG_NO_CONNECTION_WITH_CAMERA	= 0x00;
	private final int DIALOG_CAMERA_ERROR 				= 0x01;

	private final int DIALOG_WRONG_PWD_LENGTH 			= 0x02;
	private final int DIALOG_WRONG_PWD 					= 0x03;

	private TextView mTVname, mTVstatus, mTVzone;
	private EditText mETname;
	private Button mBactivate;

	private Sensor mSensor;
	/**
	 * Read from the "EditionFlag" extra and false when it is absent; when true, the name is
	 * editable and leaving with Back skips the state write in onKeyUp.
	 */
	private boolean mEditionCaseFlag = false;
	private NexhoApplication mApplication = null;
	/**
	 * Built in onCreate on the main thread, so messages posted to it from AsyncTask background
	 * threads are handled on the UI thread.
	 */
	private IncomingHandler mInHandler;
	
	/**
	 * Rebuilt on every askForSecurityPassword call, so it only ever holds the builder of the
	 * latest prompt.
	 */
	private AlertDialog.Builder mNumericPasswordDialog;  

	//-- Resultado de la conexion con la camara HD
	public int LOGIN_STATE = -3;

	/**
	 * getExtras must run before setInitialState and setButtonsActions, because both read mSensor.
	 * The custom title feature is requested before setContentView because window features must be
	 * requested before content is added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.sensor_activation);

		//-- Application data
		mApplication = (NexhoApplication)getApplication();
		//-- Handler
		mInHandler = new IncomingHandler(this);
		//-- Conseguimos los parámetros que nos llegan en el intent
		getExtras();
		//-- Title
		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText( R.string.security_title);

		//-- UI widgets
		mTVname = (TextView) this.findViewById(R.id.tv_sensor_activation_name);
		mTVzone = (TextView) this.findViewById(R.id.tv_activate_sensor_zone);
		mTVstatus = (TextView) this.findViewById(R.id.tv_activate_sensor_state);
		mETname = (EditText) this.findViewById(R.id.et_sensor_activate_name);
		mBactivate = (Button) this.findViewById(R.id.b_sensor_activate);

		setInitialState();

		setButtonsActions();

	}

	@Override
	protected void onResume() {

		// Teclado oculto al entrar en la pantalla
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onResume();

		// Si la aplicacion vuelve de segundo plano se reinicia desde el MainActivity
		if (MyLifecycleHandler.isApplicationInBackground())
		{			
			// When MyLifecycleHandler reports a return from background, the flag is cleared first
			// so this runs once. MainActivity is then started through makeRestartActivityTask,
			// which clears the current task, so this screen does not stay on top of it.
			MyLifecycleHandler.setApplicationIsInForeground();

			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");

			Intent intent = new Intent(getApplicationContext(), MainActivity.class);  
			ComponentName cn = intent.getComponent();  
			Intent mainIntent = Intent.makeRestartActivityTask(cn);  
			startActivity(mainIntent);
		}			

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false on the Back press-down skips the default handling; the leave logic runs
		// on key release in onKeyUp.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			//-- En caso de haber cambiado el estado hay que modificarlo también en la BDD
			if (mSensor.getState() == 3 && !mEditionCaseFlag) {
				// A sensor still in state 3 outside edit mode is written as state 2 before
				// leaving. The row is picked by module type plus zone code, the same condition
				// used by the other SecurityModule writes.
				ContentValues values = new ContentValues();
				values.put("state", 2);
				String service_conditions = 
					"moduleType" + "=" + String.valueOf(mSensor.getType() + " AND " +
					"associatedZone" + "=" + String.valueOf(mSensor.getAssociatedZone().getCode()));
				mApplication.getDb().update(
						"SecurityModule", values, service_conditions, 
						null);
			}
			SensorActivation.this.finish();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Every known id builds a non-cancelable alert whose only button just closes it. An unknown
	 * id, or a BadTokenException raised while building, falls through to the Activity default,
	 * which returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		try {
			switch(id) {
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.impossible_conn_camera_title)
				.setMessage(R.string.impossible_conn_camera_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_OPER:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setMessage(R.string.op_err)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_NO_CONNECTION:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.impossible_conn)
				.setMessage(R.string.check_conn)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_COMMAND_ERROR:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.command_error_title)
				.setMessage(R.string.command_error_msg)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_CAMERA_ERROR:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.camera_conn_error_title)
				.setMessage(R.string.camera_conn_error_msg)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_WRONG_PWD_LENGTH:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.wrong_camera_pwd_title)
				.setMessage(R.string.camera_pass_between_0_12)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			case DIALOG_WRONG_PWD:
				dialog = new AlertDialog.Builder(this,R.style.MyDialogTheme)
				.setCancelable(false)
				.setTitle(R.string.wrong_camera_pwd_title)
				.setMessage(R.string.wrong_camera_pwd_msg)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				return dialog;
			}
		} catch (WindowManager.BadTokenException e){
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		
		return super.onCreateDialog(id);
	}

	/**
	 * firstTime picks the title: true shows the normal prompt, false shows the wrong-password
	 * title. The false case is used when handleMessage receives code 19 after a rejection or a
	 * too-short entry.
	 */
	private void askForSecurityPassword(boolean firstTime) {
		// Inicializamos la caja de edicion de texto
		final EditText editPass = new EditText(this);
		editPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The default DigitsKeyListener accepts only the digits 0 to 9, so the formatting below
		// only ever sees digits.
		editPass.setKeyListener(new DigitsKeyListener());

		// Y se prepara la caja de dialogo
		mNumericPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mNumericPasswordDialog.setCancelable(false);
		if (firstTime)
			mNumericPasswordDialog.setTitle(R.string.security_pwd);
		else
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
			
		mNumericPasswordDialog.setView(editPass);
			
		// Cancel only closes the dialog; no command is sent and the sensor state is left as it
		// was.
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
			});

		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// Formateamos la cadena de password: OPKTd,d,...,d/
						String pass = editPass.getText().toString();										
						char[] passchar = pass.toCharArray();										

						// Each digit is separated by a comma and the result is closed with a
						// slash: "1234" becomes "OPKT1,2,3,4/" (12 characters), while an empty
						// entry gives just "OPKT/".
						int length = passchar.length; 
						String passformat = "OPKT";
						for( int i=0; i<length; i++ )
						{
							if( i != 0 )
								passformat += "," + passchar[i];
							else // La primera vez no ponemos la coma
								passformat += passchar[0];
						}											
						passformat += "/"; 
						
						// The command travels in msg.obj to CheckSecurityPassTask; its result
						// comes back as a handler code, not through this listener.
						Message msg = new Message();
						msg.obj = passformat;										
						new CheckSecurityPassTask().execute(msg);
					}
				});
		mNumericPasswordDialog.show();
	}

	private void getExtras() {
		Intent intent = getIntent();
		// The sensor must arrive as a Serializable under the "Sensor" key; when it is missing, the
		// error is logged and the activity asks to finish.
		mSensor = (Sensor)intent.getSerializableExtra("Sensor");
		if (mSensor == null) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			SensorActivation.this.finish();
			return;
		}
		mEditionCaseFlag = intent.getBooleanExtra("EditionFlag",false);
	}

	private void setButtonsActions() {
		// In state 0 the order button is hidden, so no order can be started from this screen.
		if (mSensor.getState() == 0)
			mBactivate.setVisibility(View.INVISIBLE);
		
		mBactivate.setOnClickListener(new View.OnClickListener() {			 
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Activar/Desactivar' pulsado");
				// When the database helper reports that no password is needed, the order is sent
				// at once. State 1 sends ACTIVATE and any other state sends DEACTIVATE, the same
				// rule used by handleMessage code 20 and by the button label in setInitialState.
				if (!mApplication.getDbHelper().requestPasswdInSecurityActivation())				
				{
					if (mSensor.getState() != 1) {
						new OrderAsyncTask().execute(DEACTIVATE);
					}
					else {
						new OrderAsyncTask().execute(ACTIVATE);
					}
				}
				else
				{
					askForSecurityPassword(true);
				}
			}
		});

		mETname.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A submit is either the IME Done action or the release of the Enter or 9 key;
				// checking ACTION_UP keeps a single key stroke from running this twice.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && 
								(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_9) &&
								event.getAction() == KeyEvent.ACTION_UP)
				) {
					//-- Ocultamos el teclado
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETname.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					Log.d(LOG_TAG, "Enter pulsado");
					//-- Formateamos la cadena de texto eliminando ciertos caracteres
					String text = mETname.getText().toString();
					// The four characters ',', '<', '>' and '&' each become a space, so "A,B&C" is
					// kept as "A B C". After that, one leading newline is dropped.
					text = text.replace(',', ' ');
					text = text.replace('<', ' ');
					text = text.replace('>', ' ');
					text = text.replace('&', ' ');
					//-- Eliminamos el salto de linea inicial
					if (text.startsWith("\n"))
						text = text.substring(1);
					mETname.setText(text);
					// Outside edit mode, returning true consumes the action and nothing is saved.
					// In edit mode, the database is written only when the cleaned text differs
					// from the current name, and false lets the editor continue with its default
					// handling.
					if (!mEditionCaseFlag)
						return true;
					//-- En el caso de edición cogemos el texto de la caja como el nombre
					if (mSensor.getName().compareTo(text) != 0)
						updateSensorName(text);
				}
				
				return false;
			}
		});
	}

	private void setInitialState() {
		mTVstatus.setText(Sensor.getStateAsString(SensorActivation.this,mSensor));
		// Same rule as the click handler: only state 1 offers "activate", and every other state
		// offers "deactivate".
		if (mSensor.getState() != 1)
			mBactivate.setText(R.string.deactivate);
		else
			mBactivate.setText(R.string.activate);
		mTVstatus.setTextColor(Sensor.getColorRsrcID(SensorActivation.this, mSensor));
		// In edit mode the EditText takes the place of the label, and the cursor is put after the
		// last character so typing continues the name.
		if (mEditionCaseFlag) {
			mTVname.setVisibility(View.INVISIBLE);
			mETname.setText(mSensor.getName());
			mETname.setSelection(mETname.getText().length());
		}
		else {
			mETname.setVisibility(View.INVISIBLE);
			mTVname.setText(mSensor.getName());
		}
		mTVzone.setText(mSensor.getAssociatedZone().getName());
	}

	/**
	 * Renames the SecurityModule row matched by module type and zone code. mSensor and the label
	 * change only after update returns without an SQLiteException; when it throws, the stack trace
	 * is printed and both keep the old name.
	 */
	private void updateSensorName(String newName) {
		int module_zone = mSensor.getAssociatedZone().getCode();

		ContentValues values = new ContentValues();
		values.put("name", newName);
		String service_conditions = 
			"moduleType" + "=" + mSensor.getType() + " AND " +
			"associatedZone" + "=" + module_zone;
		try {
			int rowsAffected = mApplication.getDb().update(
					"SecurityModule", values, service_conditions, 
					null);
			if (rowsAffected < 0) {
				Log.w(LOG_TAG, "Error al modificar el nombre del sensor ");
				return ;
			}
			mSensor.setName(newName);
			mTVname.setText(newName);
			Log.d(LOG_TAG, "Nombre del sensor modificado");
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread through IncomingHandler. Codes 19 and 20 are results of
	 * CheckSecurityPassTask: 19 asks for the password again with the wrong-password title, and 20
	 * sends the order. Codes 7 and 8 come from OrderAsyncTask after a successful state write.
	 * Codes not listed here change nothing.
	 */
	private void handleMessage(Message msg) {

		switch (msg.what) {
		case 19:
			askForSecurityPassword(false);
			break;
			
		case 20:
			if (mSensor.getState() != 1) {
				new OrderAsyncTask().execute(DEACTIVATE);
			}
			else {
				new OrderAsyncTask().execute(ACTIVATE);
			}			
			break;			
			
		case 7:
			mBactivate.setText(R.string.deactivate);
			mTVstatus.setText(getString(R.string.active));
			mTVstatus.setTextColor(getResources().getColor(R.color.green_active));
			// Keeping mSensor in step matters because the next click picks ACTIVATE only for state
			// 1: after code 7 the state is 2, so the next click sends DEACTIVATE.
			mSensor.setState(2);
			break;
		case 8:
			mBactivate.setText(R.string.activate);
			mTVstatus.setText(getString(R.string.inactive));
			mTVstatus.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
			mSensor.setState(1);
			break;
		}
	}
	
	/**
	 * Returns a handler code, 19 to ask again or 20 to send the order, or null when an error
	 * dialog has already been shown through publishProgress.
	 */
	private class CheckSecurityPassTask extends AsyncTask<Message, Integer, Integer> {

		/**
		 * Created with the task, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(SensorActivation.this,R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {			
			dialog.setMessage(getString(R.string.waiting_for_module));			
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Message... params) {
			int response = -1;
			Message msg = params[0];
			
			String command = (String)msg.obj;
			// Too-short commands ask again without contacting the module. With n digits the
			// command has 2n + 4 characters, so three digits ("OPKT1,2,3/", 10 characters) are
			// refused and four digits (12) are sent.
			if (command.length() < 11) {
				Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
				return 19;
			}
			
			// A null reply means no answer came back, so the no-connection dialog is shown and no
			// handler code follows.
			String data = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);
			if (data == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}
			
			// OPER asks for the password again, OPOK lets the order go ahead, and any other code
			// shows the command-error dialog.
			switch (DirectMessage.getRespCode(data))
			{
			case OPER:
				// Se vuelve a pedir la clave de desactivación
				return 19;
				
			case OPOK:
				response = 20;
				break;
				
			default:
				Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;						
			}
			
			return response;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; the published value is one of the dialog ids handled by
			// onCreateDialog.
			SensorActivation.this.showDialog((Integer)values[0]);
			super.onProgressUpdate(values);
		} 
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckSecurityPassTask", e);
			}
			
			// A null result means an error dialog was already shown, so nothing more is posted.
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			
			super.onPostExecute(result);
		}
		
	}
	/**	
	 * Clase encargada de realizar las peticiones de activación o desactivación de un sensor.
	 * Ejecuta cada orden por separado en cada invocación.
	 * Si todo va ok, se actualiza la BDD en consecuencia
	 * Los parámetros que se le deben pasar son las constantes ACTIVATE o DEACTIVATE.
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Handles one order per execution; the progress dialog blocks the screen until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog dialog = new ProgressDialog(SensorActivation.this,R.style.MyDialogTheme);
		
		@Override
		protected void onPreExecute() {			
			dialog.setMessage(getString(R.string.waiting_for_module));			
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int op = params[0];
			String command = "";
			int sensorPosition;

			//-- Averiguamos la posicion de memoria del sensor en el módulo
			//-- Realizamos la petición de número de sensores en el módulo
			String ops2Response = mApplication.getConnection().sendDataAndRcvResp("OPS2/", 5, 5000);
			if (ops2Response == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}

			//-- Interpretamos la respuesta
			String ops2[] = null;
			if (ops2Response.startsWith("OPOK,OPS2,")) {
				ops2 = ops2Response.split(",");
				// split drops trailing empty fields, so a bare "OPOK,OPS2," gives two fields and
				// shows the operation-error dialog, while "OPOK,OPS2,x" gives three and goes on.
				if (ops2.length == 2) {
					publishProgress(DIALOG_OPER);
					return null;
				}
			}
			else {
				publishProgress(DIALOG_COMMAND_ERROR);
				return null;
			}

			// Ya tenemos el numero de sensores en la matriz ops2
			// Buscamos la posición de memoria:
			sensorPosition = mSensor.getMemoryPosition(ops2);
			// The whole split reply, including the "OPOK" and "OPS2" fields, goes to
			// getMemoryPosition. For position 3, ACTIVATE builds "OPMW3,2/" and DEACTIVATE builds
			// "OPMW3,1/".
			switch(op) {
			case DEACTIVATE:
				command = "OPMW" + String.valueOf(sensorPosition) + "," + String.valueOf(1) + "/";
				break;
			case ACTIVATE:
				command = "OPMW" + String.valueOf(sensorPosition) + "," + String.valueOf(2) + "/";
				break;

			}

			// Se manda la cadena OPMWxx,i de activación o desactivación
			String response =mApplication.getConnection().sendDataAndRcvResp(command , 5, 5000);
			if (response == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			}

			Constants.ServerRespCode code = DirectMessage.getRespCode(response);
			switch (code) {
			case OPOK:
				// Se hacen las operaciones con la BDD
				String service_conditions = 
					"moduleType" + "=" + mSensor.getType() + " AND " +
					"associatedZone" + "=" + mSensor.getAssociatedZone().getCode();
				// The trailing digit of the command is also the state stored. "2/" writes state 2
				// and posts code 7, and otherwise state 1 is written and code 8 is posted. A code
				// is posted only when at least one row changed.
				if (command.endsWith("2/")) {
					ContentValues values = new ContentValues();
					values.put("state", 2);
					int rowsAffected = mApplication.getDb().update(
							"SecurityModule", values, service_conditions, 
							null);
					if (rowsAffected > 0) {
						mInHandler.sendEmptyMessage(7);
					}					
				}
				else {
					ContentValues values = new ContentValues();
					values.clear();
					values.put("state", 1);
					int rowsAffected = mApplication.getDb().update(
							"SecurityModule", values, service_conditions, 
							null);
					if (rowsAffected > 0) {						
						mInHandler.sendEmptyMessage(8);
					}					
				}
				//-- Se aplica el estado de las camaras de la zona segun el estado del sensor
				// Unicamente para sensores de tipo SEG
				if (mSensor.getType() == 211)
				{
					// Obtenemos la lista de camaras asociadas a la zona del sensor
					int action = (op == ACTIVATE)? 1 : 0;	
					// For each camera in the sensor's zone, action is 1 for ACTIVATE and 0
					// otherwise, and the same value is sent to the camera and stored in its
					// alarmActivated column.
					List<Camera> camera_list = mApplication.getDbHelper().getCameraByZone(mSensor.getAssociatedZone().getCode());
					for( Camera camara : camera_list ) 
					{
						// La operación es distinta si es una HDCam o es una IPCam
						if (camara.getPort() != 88 )
						{
							CameraProgram mProgram = mApplication.getDbHelper().getCameraProgram(camara.getIpAddress());
							List<CameraProgramDay> mProgramDays;
							// The scheduled path needs both a program and its day list; if either
							// is missing, the all-zero branch below is used.
							if (mProgram != null
									&& (mProgramDays = mApplication.getDbHelper().getCameraProgramDays(mProgram.id)) != null)
							{
								//-- En caso de existir un programa asociado se obtienen los dias del mismo
								int[] camDays = CameraProgram.getFormattedDays(mProgramDays);
								//-- Se envía la orden de grabación programada
								HttpResponse response_cgi = null;
								CameraConnection camera_conn;
								try {
									// A host that cannot be resolved ends the whole task, so later
									// cameras in the list are not updated, while the sensor's new
									// state is already saved.
									camera_conn = CameraConnection.createConnection(camara, mApplication.getConnection());
								} catch (UnknownHostException e1) {
									publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
									return null;
								}
								//-- Se indica si algun dia tiene programacion
								int scheduled = 0;
								// scheduled becomes 1 as soon as any entry of camDays is non-zero;
								// all entries 0 send 0.
								for (int day : camDays) {
									if (day != 0) {
										scheduled = 1;
										break;
									}
								}
								//-- Se envía la orden al dispositivo de almacenamiento
								response_cgi = camera_conn.setAlarmCGI(	action,
										mApplication.getCameraSensitivity(camara.getIpAddress()), scheduled,
										camDays[0], camDays[1], camDays[2], camDays[3], camDays[4],
										camDays[5], camDays[6], camDays[7], camDays[8], camDays[9],
										camDays[10], camDays[11], camDays[12], camDays[13], camDays[14],
										camDays[15], camDays[16], camDays[17], camDays[18], camDays[19],
										camDays[20]
								);   					
								// A null HTTP response also ends the task for the remaining
								// cameras.
								if (response_cgi == null) {
									publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
									return null;
								}
								// On status 200 the body is read to the end, so the HttpClient
								// connection is released before the camera row and its in-memory
								// state are updated. Any other status shows the camera-error
								// dialog and the loop moves to the next camera.
								if( response_cgi.getStatusLine().getStatusCode() == 200 )
								{
									try { EntityUtils.toString(response_cgi.getEntity()); } catch (IOException e) {} // Consumimos la entrada
									//-- En caso de existir orden hay que modificarlo también en la BDD
									ContentValues values = new ContentValues();
									values.put("alarmActivated", action);
									mApplication.getDbHelper().update(camara, values);
									camara.setState(action);
									mInHandler.sendEmptyMessage(13);
								}
								else
								{
									publishProgress(DIALOG_CAMERA_ERROR);
								}	
							}
							else
							{
								//-- La camara no tiene ningun programa asociado
								//-- en este caso se envian todos los dias a 0
								HttpResponse response_cgi = null;
								CameraConnection camera_conn;
								try {
									camera_conn = CameraConnection.createConnection(camara, mApplication.getConnection());
								} catch (UnknownHostException e1) {
									publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
									return null;
								}
								//-- Se envía la orden al dispositivo de almacenamiento
								response_cgi = camera_conn.setAlarmCGI(	action,mApplication.getCameraSensitivity(camara.getIpAddress()),
										0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
								);   					
								// Handled like the scheduled branch above: a null response ends
								// the task, status 200 stores the action, and any other status
								// shows the camera-error dialog.
								if (response_cgi == null) {
									publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
									return null;
								}
								if( response_cgi.getStatusLine().getStatusCode() == 200 )
								{
									try { EntityUtils.toString(response_cgi.getEntity()); } catch (IOException e) {} // Consumimos la entrada
									//-- En caso de existir orden hay que modificarlo también en la BDD
									ContentValues values = new ContentValues();
									values.put("alarmActivated", action);
									mApplication.getDbHelper().update(camara, values);
									camara.setState(action);
									mInHandler.sendEmptyMessage(13);
								}
								else
								{
									publishProgress(DIALOG_CAMERA_ERROR);
								}
							}
						}
						else
						{
							// Cameras on port 88 go through HDcamConnect. linkToCam's result is
							// kept in LOGIN_STATE, and only 0 goes on to set motion detection.
							// releaseLink is called on each of the three outcomes, and failures
							// here show a dialog but let the loop continue.
							HDcamConnect hdcam_connect = new HDcamConnect(mApplication);
							LOGIN_STATE = hdcam_connect.linkToCam( camara );

							if(LOGIN_STATE == 0)
							{
								// Se cambia el estado de la deteccion de movimiento
								if(hdcam_connect.setHDcam_motionDetectState((op == ACTIVATE)? 1 : 0) != 1)
								{
									hdcam_connect.releaseLink();
									Log.i(LOG_TAG, "toggleSEG_HDCam: offline or command error");
									publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
								}
								else
								{		
									// A return of 1 from setHDcam_motionDetectState counts as
									// success; only then are the camera row and its in-memory
									// state changed.
									hdcam_connect.releaseLink();
									ContentValues values = new ContentValues();
									values.put("alarmActivated", (op == ACTIVATE)? 1 : 0);
									mApplication.getDbHelper().update(camara, values);
									camara.setState((op == ACTIVATE)? 1 : 0);
									mInHandler.sendEmptyMessage(13);
								}
							}
							else
							{
								hdcam_connect.releaseLink();
								Log.i(LOG_TAG, "toggleSEG_HDCam: offline or command error");
								publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
							}
						}
					}						
				}
				break;
			default:
				Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
				publishProgress(DIALOG_COMMAND_ERROR);
			}					

			// This task always ends with null; its UI changes arrive through the handler messages
			// posted during doInBackground, so onPostExecute only dismisses the progress dialog.
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// showDialog can throw BadTokenException when the activity window is gone by the time
			// progress is published; it is logged and ignored.
			try {
			SensorActivation.this.showDialog((Integer)values[0]);
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG + ".orden","BTE: " + e.getMessage());
			}
			super.onProgressUpdate(values);
		} 
		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG,"OrderAsyncTask",e);
			}
			
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			
			super.onPostExecute(result);
		}

	} 

	/**
	 * Holds the activity through a WeakReference, so pending messages do not keep a finished
	 * activity in memory; once it has been collected, incoming messages are dropped.
	 */
	static class IncomingHandler extends Handler {
	    private final WeakReference<SensorActivation> mActivity; 

	    IncomingHandler(SensorActivation activity) { 
	        mActivity = new WeakReference<SensorActivation>(activity); 
	    }

	    @Override
	    public void handleMessage(Message msg) 
	    { 
	        SensorActivation activity = mActivity.get(); 
	        if (activity != null) 
	        { 
	            activity.handleMessage(msg); 
	        } 
	    }
	};
}
