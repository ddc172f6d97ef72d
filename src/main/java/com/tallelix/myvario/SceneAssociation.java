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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a scene for each alert slot reported in "AssocResp" and sends the whole table
 * to the module with Save.
 */
public class SceneAssociation extends ListActivity {

	private final static String LOG_TAG = "SceneAssociation";

	private NexhoApplication mApplication = null; // Referencia a la
													// aplicación global

	// RECURSO ID DECLARACION DE ICONO DE ESCENA (POR DEFECTO)
	private int mIconRsrcId;

	List<Scene> mSceneList;
	private SceneAdapter mAdapter;

	private int mIDassoc;
	private int mNumberOfAlerts;

	private Button mBmade;

	// Para los mensajes
	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;
	/**
	 * Set when the server reply cannot be used, so that pressing OK on the alert closes the
	 * screen.
	 */
	private boolean mMustFinish = false; // Para saber si finalizar al cerrar el
									// cuadro de alerta

	private int mCurrentPosition = 0; // Posición actual en la lista
	private int mTopOffset = 0; // altura desde la parte superior
	private int mSelectedPosition;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_assoc_act_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// Formatea el Título
		TextView mTitle = (TextView) findViewById(R.id.textTitle);
		mTitle.setText(R.string.scenes_title);

		mApplication = (NexhoApplication) this.getApplication();
		mInHandler = new IncomingHandler(this);

		// Crea el AlertBox para más.
		createAlertBox();

		// Obtiene los datos necesarios para las asociaciones
		String assoc_resp = getIntent()
				.getStringExtra("AssocResp");

		// Without the "AssocResp" extra there is nothing to associate, so the screen closes at
		// once.
		if (assoc_resp == null) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}

		// Procesa el mensaje
		String[] aComponents = assoc_resp.split(",");
		// El mensaje debe tener 7 elementos, sino es por fallo de comunicación
		// por canal
		if (aComponents.length == 7) {
			// Recoge el campo de ID de asociación
			mIDassoc = Integer.parseInt(aComponents[1]);
			// Obtiene el número de alertas
			mNumberOfAlerts = Integer.parseInt(aComponents[6]);

		} else {
			// Permanece en la activity, pero lanza el mensaje de error
			Log.d(LOG_TAG,
					"La respuesta del servidor es desconocida: " + assoc_resp);
			// Para finalizar la Activity al cerrar el cuadro de alerta
			mMustFinish = true;
			// With a malformed reply the buttons are never wired and the list is never set; the
			// alert's OK then closes the activity through mMustFinish.
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			mAlertBox.show();
			return;
		}

		// Oculta el botón cancelar, no interesa aquí
		((Button) findViewById(R.id.b_associate_cancel)).setVisibility(View.GONE);
		mBmade = (Button) findViewById(R.id.b_associate_made);
		mBmade.setText(R.string.save);
		// Centra el botón
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		mBmade.setLayoutParams(lp);

		// Asocia las acciones a todos los botones y campos
		setButtonsActions();

		// Slots are numbered from 1, so with 3 alerts the list holds scenes 1, 2 and 3, none
		// associated yet; the id is later shown as "n -> (…)" in unassigned rows.
		mIconRsrcId = R.drawable.icn_escena;
		// Crea una lista con alertas necesarias para mostrar
		if (mNumberOfAlerts > 0) {

			// Crea la lista
			mSceneList = new ArrayList<Scene>();

			// Genera las alertas secuencialmente (IDs: 1 - n)
			for (int i = 1; i <= mNumberOfAlerts; i++) {
				// Zero or a negative alert count leaves mSceneList null and shows an error that
				// closes the screen, so later code that touches the list never runs.
				mSceneList
						.add(new Scene(i, 0, 0, "", false));
			}

			// Crea el adaptador
			mAdapter = new SceneAdapter(this, mSceneList);

			// Añade el adaptador a la lista
			setListAdapter(mAdapter);

			// Pero si no hay ninguna alerta asociada al sensor se avisa
		} else {
			Log.e(LOG_TAG, "No hay alertas asociadas al sensor");
			Log.d(LOG_TAG,
					"La respuesta del servidor es desconocida: " + assoc_resp);
			// Permanece en la activity, pero lanza el mensaje de error
			// Para finalizar la Activity al cerrar el cuadro de alerta
			mMustFinish = true;
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			mAlertBox.show();
		}

	}

	@Override
	protected void onResume() {

		// Necesario para reposicionarse al volver de otras activities
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();

		boolean mIsAppInBackGround = MyLifecycleHandler
				.isApplicationInBackground();
		if (mIsAppInBackGround) {
			// Seteamos estado en Foreground
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(),
					MainActivity.class);
			mStartActivity = Intent.makeRestartActivityTask(mStartActivity
					.getComponent());
			startActivity(mStartActivity);
		}

	}

	@Override
	protected void
	onPause() {
		// La primera posición visible
		mCurrentPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no visible rows the offset is 0, which restores the list to the top.
		mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Log.d(LOG_TAG, "Pulsado la alerta " + (String.valueOf(position + 1)));
		// Remembered so that onActivityResult knows which alert slot the chosen scene belongs to.
		mSelectedPosition = position;

		// Lanza la activity para seleccionar la escena correspondiente
		Intent configAssocActivationActivity = new Intent(this,
				MenuSelectScene.class);
		// Esto significa que es para una asociación por lo que se debe leer el
		// resulActivity
		configAssocActivationActivity.putExtra("AssociationFlag", true);
		// Request code 1 is the only one onActivityResult accepts.
		startActivityForResult(configAssocActivationActivity,
				1);
	}

	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK
				&& requestCode == 1) {
			Log.d(LOG_TAG, "onActivityResult() y resultCode = RESULT_OK");
			// Extrae la escena seleccionada
			Scene scene = (Scene) data
					.getSerializableExtra("Scene");
			// A missing scene in the result closes the whole screen and discards any associations
			// already made.
			if (scene == null) {
				Log.e(LOG_TAG, "Error al obtener resultados del Intent");
				finish();
				return;
			}
			// Only the general scene id, the name and the associated flag are copied; the slot
			// keeps its own id so its number stays the same.
			mSceneList.get(mSelectedPosition).setIdGeneralScene(scene.getIdGeneralScene());
			mSceneList.get(mSelectedPosition).setName(scene.getName());
			mSceneList.get(mSelectedPosition).setAssociated(true);
			mAdapter.notifyDataSetChanged();

		} else {
			// Es por defecto, por si acaso llega un resultCode desconocido
			Log.d(LOG_TAG, "onActivityResult() y resultCode != RESULT_OK");
		}

		super.onActivityResult(requestCode, resultCode, data);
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
						if (mMustFinish) {
							// Closes through finishFromChild when mMustFinish is set; otherwise OK
							// only dismisses the alert.
							finishFromChild(SceneAssociation.this);
						}
					}
				});
	}

	/**
	 * Crea el mensaje de asociación
	 */
	private String createMessage() {

		// Each alert adds one pair after the header, the general scene id and 0 when associated or
		// "0,0" when not. With id 12 and two alerts where only the first is set to scene 5:
		// "OPZA203,0,0,2,12,K,2,5,0,0,0/".
		String message = "OPZA203,0,0,2," + mIDassoc + ",K," + mNumberOfAlerts;

		// Añade la información de asociación de cada alerta
		for (Scene scene : mSceneList) {
			if (scene.isAssociated()) {
				// The order of the pairs follows the list order, which matches alert numbers 1 to
				// n.
				message += "," + scene.getIdGeneralScene() + ",0";
			} else {
				message += ",0,0";
			}
		}

		message += "/";

		Log.d(LOG_TAG, "Mensaje creado: " + message);
		return message;
	}

	/**
	 * Asocia tarea a cada botón
	 */
	private void setButtonsActions() {

		// El botón HECHO
		mBmade.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Hecho' pulsado");
				// Construye el mensaje de asociación
				String assoc_message = createMessage();
				// Envía el mensaje mediante una tarea asíncrona
				new AssocAsyncTask().execute(assoc_message);
			}
		});
	}

	/*
	 * Handler que gestiona mensajes
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SceneAssociation> mActivity;

		IncomingHandler(SceneAssociation activity) {
			mActivity = new WeakReference<SceneAssociation>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SceneAssociation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

	}

	private class AssocAsyncTask extends
			AsyncTask<String, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(
				SceneAssociation.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Five tries with 5000 each, compared with 45000 per try for scene activation.
			final int timeout = 5000;
			final int retries = 5;
			// Obtiene el mensaje de asociación a enviar
			String message = params[0];
			// Envía el mensaje y obtiene la respuesta
			String resp = mApplication.getConnection().sendDataAndRcvResp(
					message, retries, timeout);
			if (resp == null) {
				// No se ha encontrado respuesta
				return 2;
			} else {
				// La respuesta pues es correcta y hay que procesarla
				Constants.ServerRespCode code = DirectMessage.getRespCode(resp);
				switch (code) {
				case OPOK:
					// Asociación correcta, se cierra la activity
					return 22;
				case OPER:
					// Error en la asociación
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.assoc_err);
					return 0;
				default:
					// Lanza el cuadro de dialogo por comando error
					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Dismissing can throw if the window is already gone; the error is logged and the
				// result is still sent on.
				Log.e(LOG_TAG, "AssocAsyncTask", e);
			}
			// Procesado del resultado
			if (result != null)
				mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}

	private void handleMessage(Message msg) {

		switch (msg.what) {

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

		case 22:
			// Cierra la activity
			finish();
			break;

		}

	}

	/**
	 * Adaptador personalizado para la lista de alertas
	 */
	private class SceneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		List<Scene> sceneList;

		public SceneAdapter(Context context, List<Scene> sceneList) {
			this.sceneList = sceneList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return sceneList.size();
		}

		public Object getItem(int position) {
			return sceneList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {
				// ViewHolder pattern.
				holder = (ViewHolder) convertView.getTag();
			} else { // Crea vista
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.conf_assoc_act_list_row,
						null);

				holder.tvAction = (TextView) convertView
						.findViewById(R.id.tv_action);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_icon);

				convertView.setTag(holder);
			}

			holder.scene = (Scene) getItem(position);

			// Unassociated slots show their slot number and a not-defined label instead of a name.
			if (holder.scene.isAssociated()) {

				holder.tvAction
						.setText(holder.scene.getName());
			} else {

				holder.tvAction.setText(holder.scene.getId()
						+ " -> (" + getString(R.string.not_defined) + ")");
			}

			// Icono de escena
			holder.ivIcon.setImageResource(mIconRsrcId);

			convertView.setTag(holder);
			return convertView;

		} // End getView()
	}

	private class ViewHolder {
		Scene scene;
		TextView tvAction;
		ImageView ivIcon;
	}

}
