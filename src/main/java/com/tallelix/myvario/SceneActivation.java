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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.SceneItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one scene and its items, and asks the module to run the scene when the button is pressed;
 * the scene arrives as the "Scene" serializable extra.
 */
public class SceneActivation extends ListActivity {

	/**
	 * The tag reads "SensorActivation", so log lines from this screen appear under that name.
	 */
	private static final String LOG_TAG = "SensorActivation";

	private NexhoApplication mApplication = null;		// Referencia a la aplicación global
	private TextView mTVname;							// Campo con el nombre de la escena
	private Button mBactivate;							// Botón para activar escena
	private Scene mScene;								// Escena a controlar

	private List<SceneItem> mSceneItemList = null;		// Elementos de la escena
	private SceneItemAdapter mAdapter;					// Manejador del listview
	/**
	 * Read from preferences with -1 when unset; it is passed unchanged to the action text so every
	 * row is worded for the same heating units.
	 */
	private int mHeatingUnits;							// Últimas unidades conocidas para calefacción
	
	// Para los mensajes
	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scene_activation);

		mApplication = (NexhoApplication) this.getApplication();
		mInHandler = new IncomingHandler(this);

		// Crea el AlertBox para más.
		createAlertBox();
		// Obtiene referencia de parámetro del Intent creador
		getExtras();
		// getExtras has already called finish() when the extra is missing; returning here keeps
		// the rest of setup from dereferencing a null scene.
		if (mScene == null) {
			return;
		}

		// Formatea el Título
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView mTitle = (TextView) findViewById(R.id.textTitle);
		mTitle.setText(R.string.scenes_title);

		// Obtiene referencias a los objetos
		mTVname = (TextView) findViewById(R.id.tv_scene_activation_name);
		mBactivate = (Button) findViewById(R.id.b_scene_activation);

		// Pone campos por defecto
		mTVname.setText(mScene.getName());

		// Obtiene a la última tipología de calefacción conocida
		mHeatingUnits = Prefs.get(SceneActivation.this).getInt(
				"heating_units", -1);

		// Asocia las acciones a todos los botones y campos
		setButtonAction();

		// Obtiene los elementos de la escena a partir de la BBDD
		mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(
				mScene.getId());

		// Si no hay elementos de escena, usa una lista vacía
		if (mSceneItemList == null) {
			// A null result from the database becomes an empty list, so the adapter never sees
			// null and the list simply shows no rows.
			Log.d(LOG_TAG, "No hay items de escena");
			// Crea lista vacía
			mSceneItemList = new ArrayList<SceneItem>();
		}

		// Crea el adaptador
		mAdapter = new SceneItemAdapter(this, mSceneItemList);

		// Añade el adaptador a la lista
		setListAdapter(mAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the app comes back from background, the whole task is restarted at MainActivity
		// instead of resuming this screen.
		boolean mIsAppInBackGround = MyLifecycleHandler
				.isApplicationInBackground();
		if (mIsAppInBackGround) {
			// Seteamos estado en Foreground
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG,
					"####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(),
					MainActivity.class);
			mStartActivity = Intent.makeRestartActivityTask(mStartActivity
					.getComponent());
			startActivity(mStartActivity);
		}
	}

	/**
	 * Crea el cuadro de dialogo de mensaje por defecto
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
					}
				});
	}

	/**
	 * Recoge los parámetros pasados a la Activity en el intent
	 */
	protected void getExtras() {
		/*
		 * Obtiene la escena a activar
		 */
		mScene = (Scene) getIntent().getSerializableExtra(
				"Scene");

		// Si hay fallo al obtener el objeto del intent, vuelve
		if (mScene == null) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}
	}

	/**
	 * Asocia tarea a cada botón
	 */
	private void setButtonAction() {
		mBactivate.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Activar' pulsado");
				// Each press starts a new task; the non-cancelable progress dialog shown in
				// onPreExecute keeps a second press from arriving while one is running.
				new ActivateSceneAsyncTask().execute();
			}
		});
	}

	/*
	 * Handler que gestiona mensajes
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SceneActivation> mActivity;

		IncomingHandler(SceneActivation activity) {
			mActivity = new WeakReference<SceneActivation>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SceneActivation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

	}

	/**
	 * Result codes: null means OPOK with nothing to show, 0 means the alert box is already filled
	 * and only needs showing, 2 means no reply at all.
	 */
	private class ActivateSceneAsyncTask extends
			AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(SceneActivation.this,
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Crea el mensaje para activar la escena
			String message = "OPE" + String.valueOf(mScene.getIdGeneralScene()) + "/";
			// Envía el mensaje y recibe la respuesta
			String resp = mApplication.getConnection().sendDataAndRcvResp(
					message, 5, 45000);
			// A null reply is the only case treated as a connection failure; any reply that is not
			// OPOK or OPER is reported as an unknown command.
			if (resp == null) {
				// Sin respuesta: fallo de conexión
				return 2;

			} else {
				Constants.ServerRespCode code = DirectMessage.getRespCode(resp);
				switch (code) {
				case OPOK:
					// No hay nada que mostrar
					return null;
				case OPER:
					Log.d(LOG_TAG, "Error en al activación de la escena");
					// The alert builder is filled here on the background thread, and only shown
					// later on the UI thread when code 0 reaches handleMessage.
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);
					return 0;
				default:
					// Lanza el cuadro de dialogo por comando error
					Log.d(LOG_TAG,
							"Comando recibido desconocido o ilógico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing can throw IllegalArgumentException if the window is gone; it is logged so
			// the result is still delivered.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ActivateSceneAsyncTask: IllegalArgumentException");
			}
			// Procesado del resultado
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Adaptador personalizado para los elementos de la escena
	 */
	private class SceneItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		// Lista completa de elementos
		List<SceneItem> fullList;

		public SceneItemAdapter(Context context, List<SceneItem> fullList) {
			this.fullList = fullList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				// Si viene con el tag relleno, pues lo cogemos
				holder = (ViewHolder) convertView.getTag();
			} else { // Crea vista
				convertView = mInflater.inflate(R.layout.scene_item_row, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_scene_item_zone_name);
				holder.tvInstruction = (TextView) convertView.findViewById(R.id.tv_scene_item_instruction);

				convertView.setTag(holder);
			}

			// Extrae el item de la lista de esta posición
			holder.sceneItem = (SceneItem) getItem(position);

			// Each scene item must carry a zone, because its name is read without a null check.
			holder.tvZoneName.setText(holder.sceneItem.getZone().getName());

			// Mediante la clase de utilidades, consigue la cadena correcta
			String instruction = new Utils(SceneActivation.this)
					.getActionAsString(holder.sceneItem.getModType(),
							holder.sceneItem.getCommand(), mHeatingUnits);
			holder.tvInstruction.setText(instruction);

			convertView.setTag(holder);

			return convertView;
		}

	} // Fin SceneItemAdapter

	/**
	 * Clase "holder" para los elementos del adaptador
	 */
	public class ViewHolder {
		SceneItem sceneItem;
		TextView tvZoneName;
		TextView tvInstruction;
	}

	private void handleMessage(Message msg) {

		switch (msg.what) {

		// Only codes 0 and 2 produce anything; any other code is ignored.
		case 0:
			// Muestra cuadro de alerta
			mAlertBox.show();
			break;

		case 2:
			// Falló la conexión
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
			break;
		}

	}

}
