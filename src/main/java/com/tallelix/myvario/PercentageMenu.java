package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

//TODO Estilo de la AlertBox: borde redondo, icono redondo

//TODO ¡¡¡CUIDADO CON LOS MÚLTIPLES OBJETOS AlertBox ASIGNADOS A LA MISMA
//		CONSTANTE (TODAVÍA EXISTE LA POSIBILIDAD DE UTILIZARLOS SIMULTÁNEAMENTE)!!!
//TODO Controlar las rotaciones de pantalla: al girar la pantalla se vuelve a leer la configuración del dispositivo
//TODO Si por alguna razón se anula este Activity del stack de Activities, no deja volver al menú de acciones

public class PercentageMenu extends ListActivity {

	private static final String LOG_TAG = "PercentageMenu";
	
	private ImageView mMenuIcon;
	private TextView mTVmodulePerc, mTVroomPerc;
	private Button mBplus, mBless, mBhundred, mBzero, mBsaved, mBstop, mBmodify;
	private List<Zone> mZoneList;
	private ZoneAdapter mAdapter;
	private int mModuleType, mPercToSet;
	private DirectMessage mMessage;

	private AlertDialog.Builder mAlertBox;

	private IncomingHandler mInHandler;
	
	private boolean mFirstQueryFlag = true;
	private int mCurrentInstructionValue;

	//For sharing stuff through the app
	private NexhoApplication mApplication = null;

	//Codigos de los mensajes que se envian al Handler
	private final int UPDATE_ROOM_PERC = 1;
	private final int UPDATE_MOD_AND_ROOM_PERC = 2;
	private final int IMP_CONNECT = 3;
	private final int SHOW_ALERTBOX = 4;
	private final int QUERY_ERROR = 5;
	private final int ERROR = -1;
	
	//BEGIN OVERRIDED METHODS
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//requestWindowFeature() debe llamarse antes de setContentView()
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.action_percentage_menu);

		mApplication = (NexhoApplication) getApplication();

		//Creamos el Handler para mover al hilo UI el procesamiento de las respuestas de la caja
		mInHandler = new IncomingHandler(this);
		//Creamos el AlertBox y ya dejamos el listener pre-programado
		createAlertBox();

		//Recogemos los extras que nos vienen con el Intent
		Intent intent = getIntent();
		mZoneList = (List<Zone>) intent.getSerializableExtra("zones");
		// -1 marks a missing extra, and the check below closes the Activity on it.
		mModuleType = intent.getIntExtra("ModuleType", -1);

		//Comprobamos que los datos nos son validos
		if (mModuleType == -1 || mZoneList == null) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish(); //Cerramos el Activity
			return;
		}

		mMenuIcon = (ImageView) findViewById(R.id.iv_percentage);

		//Obtenemos los objetos de la interfaz que neesitaremos
		mBplus = (Button) findViewById(R.id.plus_button_ligths);
		mBless = (Button) findViewById(R.id.less_button_ligths);
		mBzero = (Button) findViewById(R.id.b_cero_ligths);
		mBhundred = (Button) findViewById(R.id.b_cien_ligths);
		mTVmodulePerc = (TextView) findViewById(R.id.tv_module_ligths);
		mTVroomPerc = (TextView) findViewById(R.id.tv_room_ligths);
		mBmodify = (Button) findViewById(R.id.modify_ligths);

		//Esto es para que se vea con las esquinas redondeadas :S
		mTVmodulePerc.setBackgroundResource(R.drawable.rounded_corners);
		
		//Obtenemos los Botones Salvado y Stop
		mBsaved = (Button) findViewById(R.id.b_pos_saved);
		mBstop = (Button) findViewById(R.id.b_stop);
		mBsaved.setVisibility(View.GONE);
		mBstop.setVisibility(View.GONE);
		
		//TODO Migrar toda esta batallita a un metodo que englobe tb. la rotacion de pantalla
		//Para persianas, los botones Salvado y Stop solo se muestran si alguna zona los admite
		if (mModuleType == 202) {
			for (int i = 0; i < mZoneList.size(); i++) {
				int car = mApplication.getDbHelper().tipodePSof(mZoneList.get(i));
				if (car == 7 || car == 8) {
					mBsaved.setVisibility(View.VISIBLE);
					mBstop.setVisibility(View.VISIBLE);
					break;
				}
			}
		}

		//Customizamos la barra del titulo de nuestro MenuPorcentaje sea
		//	porcentaje de Iluminacion o de posicion de persiana
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		setIconAndTitle((TextView) findViewById(R.id.textTitle));

		//Colocamos los listeners de los botones +, -, Guardar, Accionar, etc
		setButtonsActions();

		//Rellenamos el Adaptador de la listView de Acciones con las zonas que manejaremos
		mAdapter = new ZoneAdapter(PercentageMenu.this, mZoneList);
		setListAdapter(mAdapter);

		//Enviamos por primera vez una Query sobre la primera Zona de la Lista, ya
		//	que por defecto la View se engancha con esta posicion de la Lista
		mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);

		//Obtenemos el numero de modulos que tiene la Zona seleccionada
		mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(
				mApplication.getDb(), mModuleType));

		//Programamos el AsyncTask que se encargara de la comunicación con la caja
		new QueryAsyncTask().execute(mMessage);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Si veniamos de background 'nos vamos'
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			startActivity(Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsada la zona " + String.valueOf(position + 1));
		Zone zone = (Zone) l.getItemAtPosition(position);
		mMessage.setZone(zone);
		//Se fija a 1 mientras se crea el mensaje de consulta
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		//Obtenemos el numero de modulos asociados a la zona elegida
		mMessage.setModuleCount(mApplication.getDbHelper().
				getNumberOfModules(mModuleType, zone.getCode())); 

		//Comprobará primero que la caja es accesible y mostrará el valor en pantalla
		new QueryAsyncTask().execute(mMessage);
	}

	//----------------------------------------------------------------------------------------
	//METODOS PRIVADOS AUXILIARES
	//----------------------------------------------------------------------------------------	

	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Solo cierra el dialogo
			}
		});
	}

	private void setIconAndTitle(TextView tv){
		if (mModuleType == 201) {
			tv.setText(R.string.ligths); //Titulo ("Iluminación")
			mMenuIcon.setImageResource(R.drawable.img_luces);
		} else {
			tv.setText(R.string.motors); //Titulo ("Persianas")
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
	}

	//Establecemos las acciones que ejecutaran los botones
	private void setButtonsActions() {

		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer percentField = 0;
				String percentString = mTVmodulePerc.getText().toString();
				// "OFF" always steps to "10 %". Unparseable text resets the field to "10 %" as
				// well.
				if (percentString.equalsIgnoreCase("OFF")) {
					percentField = 0;
					mTVmodulePerc.setText("10 %");
					return;
				} else {
					try {
						percentField = Integer.parseInt(percentString.substring(0,
								percentString.indexOf(' ')));
					} catch (IndexOutOfBoundsException e) {
						Log.e(LOG_TAG, "Valor del campo 'Porcentaje del módulo' desconocido");
						mTVmodulePerc.setText("10 %");
						return;
					} catch (NumberFormatException e) {
						mTVmodulePerc.setText(10 + " %");
						return;
					}
				}

				// This rounds up to the next multiple of ten: 35 becomes 40 and 40 becomes 50. A
				// value of 100 or more is left unchanged.
				if (percentField < 10)
					percentField = 10;
				else if (percentField < 20)
					percentField = 20;
				else if (percentField < 30)
					percentField = 30;
				else if (percentField < 40)
					percentField = 40;
				else if (percentField < 50)
					percentField = 50;
				else if (percentField < 60)
					percentField = 60;
				else if (percentField < 70)
					percentField = 70;
				else if (percentField < 80)
					percentField = 80;
				else if (percentField < 90)
					percentField = 90;
				else if (percentField < 100)
					percentField = 100;
				else if (percentField >= 100)
					return;

				//... y una vez terminado el calculo colocamos el nuevo
				//	valor de porcentaje (ahora si) en el TextView
				mTVmodulePerc.setText(percentField.toString() + " %");
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Integer percentField = -1; 
				String percentString = mTVmodulePerc.getText().toString();

				if (percentString.equals("OFF"))
					return;
				try {
					// On a missing space the field shows "? %" and percentField stays -1. The
					// check below then returns without stepping.
					percentField = Integer.parseInt(percentString.substring(0,
							percentString.indexOf(' ')));
				} catch (StringIndexOutOfBoundsException e) {
					Log.e(LOG_TAG, "mBless.onClick", e);
					mTVmodulePerc.setText("? %");
				} catch (NumberFormatException e) {
					//La cadena no tiene formato de numero (p.e. '? %')
					if (mModuleType == 201)
						mTVmodulePerc.setText("OFF");
					else
						mTVmodulePerc.setText("0 %");
					return;
				}

				if (percentField <= 0)
					return;
				// This rounds down to the next lower multiple of ten: 45 becomes 40 and 40 becomes
				// 30. 0 stays where it is.
				if (percentField > 90)
					percentField = 90;
				else if (percentField > 80)
					percentField = 80;
				else if (percentField > 70)
					percentField = 70;
				else if (percentField > 60)
					percentField = 60;
				else if (percentField > 50)
					percentField = 50;
				else if (percentField > 40)
					percentField = 40;
				else if (percentField > 30)
					percentField = 30;
				else if (percentField > 20)
					percentField = 20;
				else if (percentField > 10)
					percentField = 10;
				else if (percentField > 0)
					percentField = 0;

				// For lights (type 201), zero is shown as "OFF". For other modules it is shown as
				// "0 %".
				if (percentField == 0 && mModuleType == 201)
					mTVmodulePerc.setText("OFF");
				else
					mTVmodulePerc.setText(percentField.toString() + " %");
			}
		});

		mBhundred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTVmodulePerc.setText("100 %");
				// Setting the text and then clicking mBmodify sends the value through the same
				// parse-and-send path as a manual change.
				mBmodify.performClick(); //...... Forzamos la ejecución del listener del otro botón.
			}
		});

		mBzero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mModuleType == 201)
					mTVmodulePerc.setText("OFF");
				else
					mTVmodulePerc.setText("0 %");

				mBmodify.performClick(); //...... Forzamos la ejecución del listener del otro botón.
			}
		});

		mBsaved.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTVmodulePerc.setText(">-<");
				mTVroomPerc.setText(">-<");
				// -1 asks for the saved position and -2 (below) for stop, in the same parameter
				// that normally carries a percentage. ">-<" stays on screen until a later query or
				// order replaces it.
				new OrderAsyncTask().execute(-1); //Posicion salvada
			}
		});

		mBstop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new OrderAsyncTask().execute(-2); //Stop
			}
		});

		mBmodify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// TODO (!!!!!) Esto tiene que ser parte de la clase DirectMessage
				String percentString = mTVmodulePerc.getText().toString();
				try {
					if (percentString.equalsIgnoreCase("OFF"))
						mPercToSet = 0;
					else {
						// The number is the text before the first space, so "40 %" gives 40. Any
						// text without a space, or with a non-number, ends the click silently and
						// nothing is sent.
						String tempString = percentString.substring(0, percentString.indexOf(' '));						
						mPercToSet = Integer.parseInt(tempString);
					}

				} catch (Exception e) {
					//Nada por hacer... salimos sin mostrar errores
					return;
				}

				//Actualizamos la consigna para pasarsela luego a los GUI Axiliary Threads
				mCurrentInstructionValue = DirectMessage.
						percentageToCode(mPercToSet, mModuleType);

				// The Handler message runs after this click handler returns. By then
				// mCurrentInstructionValue holds the code computed just above, so both TextViews
				// show the new set-point before the box answers.
				mInHandler.sendEmptyMessage(UPDATE_MOD_AND_ROOM_PERC);

				//LLamamos al AsyncTask que dialogueara con la caja Nexho
				new OrderAsyncTask().execute(mPercToSet);

				//No tiene sentido enviar una QueryMessage en este momento ya que correriamos el
				//	riesgo de recibir la contestación a la instrucción que ejecuto mBmodify y no la
				//	consigna que queriamos obtener.
			}
		});
	}

	//endregion Metodos privados Auxiliares

	//region AsyncTasks y Handler

	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {
		/**
		 * Each task builds its own ProgressDialog, so overlapping tasks each show and dismiss
		 * their own dialog.
		 */
		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this,
				R.style.MyDialogTheme);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking)); //Comprobando
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Integer doInBackground(final DirectMessage ... dmessage) {
			String response;

			response = mApplication.getConnection().sendDataAndRcvResp(dmessage[0].getMessageString(),
					5, 5000);

			// The shared AlertDialog.Builder is set up here on the worker thread and only shown
			// later on the UI thread through the Handler. Each failure path sets its own text
			// before returning its code.
			if (response == null) {
				mAlertBox.setTitle(R.string.impossible_conn); //No se puede establecer la conexion.
				mAlertBox.setMessage(R.string.check_conn); //Comprueba tu conexion.
				return IMP_CONNECT;
			}

			String[] respBreakDown = response.split(",");
			switch (DirectMessage.getRespCode(response)) {
			case OK_PARAM: //..................Recibimos un parámetro. En este caso, el valor actual del módulo
				try {
					// The current value is the second comma-separated field of the reply. A
					// non-numeric field stores -1, which the Handler shows as "? %".
					mCurrentInstructionValue = Integer.valueOf(respBreakDown[1]);
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
					mCurrentInstructionValue = -1;
				}
				return UPDATE_ROOM_PERC;
			case ER: //.........La caja devolvió un ER (ERror)
				// Only the message is set for an ER reply, so the dialog keeps whatever title an
				// earlier failure left on the builder. The first argument is the number of
				// comma-separated fields after the first one.
				mAlertBox.setMessage(String.format(getResources().
						getString(R.string.impossible_to_comm_with), (respBreakDown.length - 1),
						dmessage[0].getModuleCount(), dmessage[0].getZone().getName()));
				return QUERY_ERROR;

			default: //.......................Ninguno de los anteriores. Comando desconocido o no-procesable
				Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return SHOW_ALERTBOX;
			}
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Integer msg) {
			// dismiss can throw if the Activity's window is already gone when the task finishes.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException i) {
				//no need to do anything, view was no longer attached to window manager
				Log.e(LOG_TAG, "QueryCommAsyncTask: IllegalArgumentException");
			}
			if (msg != null)
				mInHandler.sendEmptyMessage(msg);
			super.onPostExecute(msg);
		}
	} //..............................FIN DE QueryCommAsyncTask

	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this,
				R.style.MyDialogTheme);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consignment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		//automatically done on worker thread (separate from UI thread)
		@Override
		protected Integer doInBackground(final Integer ... percToSet) {

			String response;

			//El ID de favorito solo se incrementa con la primera zona
			boolean isFirst = true;

			//Recorremos toda la lista de Zonas
			for (Zone zone : mZoneList) {

				//Obtenemos el numero de modulos asociados a la zona elegida
				int moduleCount = mApplication.getDbHelper()
						.getNumberOfModules(mModuleType, zone.getCode());
				if (moduleCount <= 0) {
					Log.e(LOG_TAG, "Error en getNumberOfModules");
					// Code 21 matches an empty case in handleMessage, so this failure aborts the
					// loop without showing anything.
					return 21; //El Handler no hace nada con este codigo
				}

				// The favorite ID is increased once per order, however many zones are sent.
				if (isFirst) {
					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
					isFirst = false;
				}
				// The last argument to saveFavorite is true only when the order covers two or more
				// zones.
				if (mZoneList.size() < 2)
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, percToSet[0],
							false, zone.getCode());
				else
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, percToSet[0],
							true, zone.getCode());

				// This replaces the shared mMessage, so after an order it refers to the last zone
				// sent.
				mMessage = new DirectMessage(moduleCount, zone, mModuleType, percToSet[0]);

				//Enviamos el comando y recibimos la respuesta al comando inicial
				response = mApplication.getConnection().
						sendDataAndRcvResp(mMessage.getMessageString(),
								5, 5000);

				if (response == null) {
					mAlertBox.setTitle(R.string.impossible_conn); //No se puede establecer la conexion.
					mAlertBox.setMessage(R.string.check_conn); //Comprueba tu conexion.
					return IMP_CONNECT;
				}

				String[] respBreakDown = response.split(",");

				switch (DirectMessage.getRespCode(response)) {
				case OK: //....................Comando ejecutado con exito
					break;
				case ER: //.........La caja devolvió un ER (ERror)
					mAlertBox.setMessage(String.format(getResources().
							getString(R.string.impossible_to_comm_with), (respBreakDown.length - 1),
							mMessage.getModuleCount(), mMessage.getZone().getName()));
					// An ER reply from one zone shows the alert but does not stop the loop, so the
					// other zones still get the order. An unknown reply aborts the remaining
					// zones.
					mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
					break;
				default: //.......................Comando desconocido o no-procesable
					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return IMP_CONNECT;
				}
			}

			// A null result sends nothing to the Handler.
			return null; //No hay mensaje que enviar al Handler
		}

		@Override
		protected void onPostExecute(final Integer msg) {
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException i) {
				Log.e(LOG_TAG, "OrderAsyncTask: IllegalArgumentException");
			}
			if (msg != null)
				mInHandler.sendEmptyMessage(msg);
			super.onPostExecute(msg);
		}
	}

	/**
	 * The WeakReference keeps pending messages from holding the Activity. Once it has been
	 * collected, messages are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<PercentageMenu> mActivity; 

		IncomingHandler(PercentageMenu activity) {
			mActivity = new WeakReference<PercentageMenu>(activity); 
		} 

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			PercentageMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {

		try {
			switch (msg.what){
			// *****************************************************************
			case UPDATE_ROOM_PERC: //....Actualizamos la consigna. Se contesta al query de consigna general
				String responseValue;
				// A negative value means the last reply could not be read.
				if (mCurrentInstructionValue < 0)
					responseValue = "? %";
				else
					responseValue = DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue,
							mModuleType, 0);

				mTVroomPerc.setText(responseValue);
				//En la consulta inicial tambien se rellena el TextView del modulo
				if (mFirstQueryFlag)
					mTVmodulePerc.setText(responseValue);

				mFirstQueryFlag = false;
				break;
				// *****************************************************************
			case IMP_CONNECT: //....................Conexion imposible o comando no procesable
				mAlertBox.show();
				break;
				// *****************************************************************
			case 21: //.........................Sin acción
				break;
				// *****************************************************************
			case QUERY_ERROR: //...Recibimos un ER (ERror) en la consulta
				mTVroomPerc.setText("? %");
			// QUERY_ERROR deliberately has no break. It marks the room value as unknown and then
			// falls through to show the alert prepared by the worker thread.
			case SHOW_ALERTBOX: //....Mostramos el AlertBox ya preparado
				mAlertBox.show();
				break;
				// *****************************************************************
			case UPDATE_MOD_AND_ROOM_PERC: //....Presentamos la consigna solicitada a todos los Botones
				String curInstrString = DirectMessage.getTextualInstruction(mModuleType,
						mCurrentInstructionValue, null);
				mTVroomPerc.setText(curInstrString);
				mTVmodulePerc.setText(curInstrString);
				break;
			}
		} catch (WindowManager.BadTokenException b) { 
			//Puede saltar si el Activity ya no tiene ventana al mostrar el dialogo
			Log.e(LOG_TAG, "BadTokenException: " + b.getMessage());
			return;
		}
	}
	//endregion

	//region ListView

	//ZONE ADAPTER
	private class ZoneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> autofilledList) {
			fullList = autofilledList;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullList.get(position); 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			ViewHolder holder;

			//- actions_percentage_menu
			//  - ZoneList
			//     - zonesrow_actionmenu
			//        - zone_name

			if (rowView != null && rowView.getTag() != null) { //Si la linea ya existía
				holder = (ViewHolder) rowView.getTag();
			} else { //Si no existía...
				rowView = (View) mInflater.inflate(R.layout.zonesrow_actionmenu, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) rowView.findViewById(R.id.zone_name);
				rowView.setTag(holder);
			}
			holder.zone = (Zone) this.getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());  //.....Nombre de la zona hija
			rowView.setTag(holder);
			return rowView;
		}
	} //.......................................................................ZoneAdapter

	private class ViewHolder {
		Zone zone;
		TextView tvZoneName;
	}
	//endregion


}
