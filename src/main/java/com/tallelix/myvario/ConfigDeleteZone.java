/*
 * Lists the zones of one module type and deletes the one the user picks, first on the device and
 * then in the local database. The module type comes from the launching Intent and selects both the
 * query command and the register arithmetic. Tapping a row stores the zone in mSelectedZone and
 * asks for confirmation, and a confirmed delete runs in DeleteZoneAsyncTask. That task queries the
 * device's zone list over UDP, writes 0 into the register that matches the zone's position, bumps
 * the sync counter and removes the database row. Failures on the worker thread reach the UI only
 * as messages to IncomingHandler, which shows the dialog whose id they carry.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConfigDeleteZone extends ListActivity {

	private static final String LOG_TAG = "ConfigDeleteZone";
	/**
	 * Dialog ids for showDialog; failure paths on the worker thread send them as arg1 of a what-0
	 * message.
	 */
	private final int DIALOG_CONFIRM_DELETION = 1;
	private final int DIALOG_COMMAND_ERROR = 2;
	private final static int DIALOG_NO_CONNECTION = 3;
	private int mModuleType;
	private List<Zone> mZonesWithMod;
	/**
	 * Set by onListItemClick and read later by the dialog buttons, the delete task and deleteZone,
	 * so a second tap before a task ends changes which zone the task removes from the list.
	 */
	private Zone mSelectedZone;
	private NexhoApplication mApplication = null;
	private IncomingHandler mInHandler;
	private ZoneAdapter mAdapter;
	protected boolean mmMustFinish = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		// getIntExtra returns -1 when the extra is absent, and that value is treated as a launch
		// without parameters.
		mModuleType = (Integer) this.getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);
		TextView titulo = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, titulo);

		TextView tvHeader = (TextView) findViewById(R.id.tv_simple_list_header);
		tvHeader.setText(R.string.select_zone_to_delete);

	}

	@Override
	protected void onResume() {
		// The list is reloaded on every resume, so zones changed elsewhere appear on return; a
		// null result leaves any earlier adapter in place.
		mZonesWithMod = Zone.getZonesWithMod(mApplication.getDb(), mModuleType);
		if (mZonesWithMod != null) {
			// The adapter keeps this same list object, so removing a zone from mZonesWithMod later
			// is enough to update the rows.
			mAdapter = new ZoneAdapter(this, mZonesWithMod);
			setListAdapter(mAdapter);
		} else {
			Log.d(LOG_TAG, "No hay zonas");
		}
		super.onResume();
		 // control de minimizar la APP
        if (MyLifecycleHandler.isApplicationInBackground()) {
        	// When the app comes back from the background, the flag is cleared first and
        	// MainActivity is relaunched as a fresh task rather than resuming this screen.
        	MyLifecycleHandler.setApplicationIsInForeground();
        	String Result1 = LOG_TAG;
        	Log.i(Result1, "#################################################");
        	Result1 = LOG_TAG;
        	Log.i(Result1, "####### RE-INICIO (!) venimos de BackGround #####");
        	Result1 = LOG_TAG;
        	Log.i(Result1, "#################################################\n\n");
        	Intent i = new Intent(getApplicationContext(),MainActivity.class);
        	ComponentName cn = i.getComponent();
        	Intent mainIntent = Intent.makeRestartActivityTask(cn);
        	startActivity(mainIntent);
        }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Crea el diálogo
		try {
			switch (id) {
			case DIALOG_CONFIRM_DELETION:
				// Both buttons dismiss the dialog; only the positive one starts the delete, using
				// whatever zone mSelectedZone holds at that moment.
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.delete)
						.setMessage(R.string.want_to_delete)
						.setPositiveButton(R.string.yes_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d(LOG_TAG,
												"Pulsado 'SI'. La zona se va a eliminar");
										new DeleteZoneAsyncTask()
												.execute(mSelectedZone);
									}
								})
						.setNegativeButton(R.string.no_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d(LOG_TAG,
												"Pulsado 'NO'. La zona no se va a eliminar");
									}
								}).create();
			case DIALOG_COMMAND_ERROR:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.command_error_title)
						.setMessage(R.string.command_error_msg)
						.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Pressing OK on the error dialog starts the deletion
										// again for the same zone; the other button closes the
										// dialog without retrying.
										Log.d(LOG_TAG,
												"Pulsado 'SI'. El sensor se va a eliminar");
										new DeleteZoneAsyncTask()
												.execute(mSelectedZone);
									}
								})
						.setNegativeButton(R.string.cancel_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d(LOG_TAG,
												"Pulsado 'NO'. La zona no se va a eliminar");
									}
								}).create();
			case DIALOG_NO_CONNECTION:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.impossible_conn)
						.setMessage(R.string.check_conn)
						.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).create();
			}
		} catch (WindowManager.BadTokenException ex) {
			// If the window is no longer valid, the error is only logged and control falls through
			// to the superclass result below.
			Log.e(LOG_TAG, "BadTokenException: " + ex.getMessage());
		}
		return super.onCreateDialog(id);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The item comes straight from the adapter's list, so it is the same object that
		// onPostExecute later removes from mZonesWithMod.
		mSelectedZone = (Zone) l.getItemAtPosition(position);
		Log.d(LOG_TAG, "Seleccionada para borrar la zona: "
				+ mSelectedZone.getName());
		showDialog(DIALOG_CONFIRM_DELETION);
	}

	private void handleMessage(Message msg) {
		// Only what 0 is used; arg1 carries the dialog id because dialogs must be shown on the
		// main thread, not from doInBackground.
		if (msg.what == 0) {
			showDialog(msg.arg1);
		}
	}

	/**
	 * Clase manejadora de los mensajes entrantes al hilo principal. Controlador
	 * estático para evitar fugas de memoria
	 */
	static class IncomingHandler extends Handler {
		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages arriving after that are dropped silently.
		 */
		private final WeakReference<ConfigDeleteZone> mActivity;

		IncomingHandler(ConfigDeleteZone activity) {
			mActivity = new WeakReference<ConfigDeleteZone>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ConfigDeleteZone activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	};

	private class DeleteZoneAsyncTask extends AsyncTask<Zone, Void, Boolean> {

		/**
		 * Built when the task object is created, which happens on the UI thread inside a dialog
		 * button handler.
		 */
		private ProgressDialog dialog = new ProgressDialog(ConfigDeleteZone.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Zone... params) {

			// Only the first zone passed to execute is used; every call site passes mSelectedZone.
			return deleteZone(params[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Dismissal is guarded and wrapped because the activity window may be gone by the
				// time the task finishes.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Excepción", e);
			}

			// On false nothing changes here, since the failing step has already posted its own
			// error dialog.
			if (result) {

				mZonesWithMod.remove(mSelectedZone);
				mAdapter.notifyDataSetChanged();
				Log.d(LOG_TAG, "Zona borrada con éxito");
			}

			super.onPostExecute(result);
		}
	}

	private boolean cleanModulePosition(Zone zone) {

		// regPosition is the 1-based index of the zone's code in the list the device returns.
		int regPosition = 0;
		int registerStartAdress = 0;
		int regValue = 0;
		String ModbusCommand = "";

		UDPConnection connexion = mApplication.getConnection();

		if (mModuleType == 200) {

			// Module type 200 has its own query and writes its register inside this branch; the
			// shared write further down is skipped for it.
			String rxMessage = connexion.sendDataAndRcvResp("OPS6/",
					5, 5000);

			if (rxMessage == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0)
						.sendToTarget();
				return false;
			} else if (!isSuccesfulOperation(rxMessage)
					|| !rxMessage.startsWith("OPOK,OPS6,")) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
						.sendToTarget();
				return false;
			} else {

				// Example for 200: a reply "OPOK,OPS6,7,12,3" leaves "7,12,3"; zone code 12 stops
				// the loop at regPosition 2, giving 490 and the command "OPMW610,0".
				String values = rxMessage.substring("OPOK,OPS6,".length());
				String[] registers = values.split(",");
				// buscamos la zona en la lista:
				for (regPosition = 1; regPosition <= registers.length; regPosition++) {

					regValue = Integer
							.parseInt(registers[regPosition - 1]);
					if (regValue == zone.getCode())
						break;
				}
				// After a full loop with no match regPosition is length + 1, so a code missing
				// from the device list is reported as a command error.
				if (regPosition > registers.length) {
					mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
							.sendToTarget();
					return false;
				}

				// Ya tenemos la posición 'regPosition' que tenemos que borrar
				// (pasadlo a 0)
				// Ahora tenemos que realizar la operación en los registros:
				registerStartAdress = 488 + regPosition;

				ModbusCommand = "OPMW" + (registerStartAdress + 120)
						+ "," + 0;

				String rxMessageWrite = connexion.sendDataAndRcvResp(
						ModbusCommand, 5, 5000);

				if (rxMessageWrite == null) {
					mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0)
							.sendToTarget();
					return false;
				}

				if (!isSuccesfulOperation(rxMessageWrite)) {
					mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
							.sendToTarget();
					return false;
				}
			}
		} else {

			ModbusCommand = "OPS2/";
			String rxMessage = connexion.sendDataAndRcvResp(ModbusCommand,
					5, 5000);

			if (rxMessage == null) {
				mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0)
						.sendToTarget();
				return false;
			} else if (!isSuccesfulOperation(rxMessage)
					|| !rxMessage.startsWith("OPOK,OPS2,")) {
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
						.sendToTarget();
				return false;
			} else {

				// Example for 201: a reply "OPOK,OPS2,5,9" and zone code 9 give regPosition 2,
				// base 8 + 2 = 10, then 10 + 240 = 250 and the command "OPMW250,0".
				String values = rxMessage.substring("OPOK,OPS2,".length());
				String[] registers = values.split(",");
				// buscamos la zona en la lista:
				for (regPosition = 1; regPosition <= registers.length; regPosition++) {

					regValue = Integer
							.parseInt(registers[regPosition - 1]);
					if (regValue == zone.getCode())
						break;
				}
				if (regPosition > registers.length) {
					mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
							.sendToTarget();
					return false;
				}

				// Ya tenemos la posición 'regPosition' que tenemos que borrar
				// (pasadlo a 0)
				// Ahora tenemos que realizar la operación en los registros:
				registerStartAdress = 8 + regPosition;
			}
		}

		// El registro depende del tipo de módulo que sea:
		switch (mModuleType) {
		// Each remaining type adds its own offset to the same 8 + position base taken from the
		// OPS2 list.
		case 199:
			registerStartAdress += 120;
			ModbusCommand = "OPMW" + registerStartAdress + "," + 0;
			break;
		case 201:
			registerStartAdress += 240;
			ModbusCommand = "OPMW" + registerStartAdress + "," + 0;
			break;
		case 202:
			registerStartAdress += 360;
			ModbusCommand = "OPMW" + registerStartAdress + "," + 0;
			break;
		default:
			break;
		}

		// Load zones wrote their register above; only the other types write it here.
		String rxMessageWrite = mModuleType == 200 ? "OPOK" : connexion.sendDataAndRcvResp(
				ModbusCommand, 5, 5000);

		// Null means no reply, which gets the no-connection dialog; a reply that does not start
		// with OPOK gets the command-error dialog.
		if (rxMessageWrite == null) {
			mInHandler.obtainMessage(0, DIALOG_NO_CONNECTION, 0)
					.sendToTarget();
			return false;
		}

		if (!isSuccesfulOperation(rxMessageWrite)) {
			mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
					.sendToTarget();
			return false;
		}

		// For type 202, PS data tied to this zone code is reset to 0, 0 after the device write
		// succeeds.
		if (mModuleType == 202){
			// Si la zona tiene una PS asociada, se resetean sus datos
			if (mApplication.getDbHelper().existsPs433withZoneID(zone.getCode()))
				mApplication.getDbHelper().updatePSdataForZoneIdent(zone.getCode(),0,0);
		}
		/*
		 Actualización del identificador de sincronización en la base de datos
		*/ 
			mApplication
				.getDb()
				.execSQL(
						"UPDATE General SET synchronizationId = synchronizationId + 1");
		
		// The sync counter in General is incremented only after a successful device write, before
		// the database row itself is removed.
		return true;
	}

	private boolean deleteZone(Zone zone2) {

		// The device is cleared before the database, so a failed device step leaves the zone
		// listed and still in the database.
		if (cleanModulePosition(zone2)) {
			// El módulo se ha reseteado, hay que borrar la zone de la DB

			if (!mSelectedZone.deleteZoneInDB(mApplication.getDb(),
					mModuleType)) {
				// A failed database delete after a successful device write is reported as a
				// command error, and the zone stays in the list.
				mInHandler.obtainMessage(0, DIALOG_COMMAND_ERROR, 0)
						.sendToTarget();
				return false;
			}
		} else 
			return false;
		return true;
	}

	private boolean isSuccesfulOperation(String rxMessageWrite) {
		// Any reply beginning with OPOK counts as success, whatever follows it.
		if (rxMessageWrite.startsWith("OPOK"))
			return true;
		return false;
	}

	private class ZoneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * This is the activity's mZonesWithMod list itself, not a copy, so getCount follows
		 * removals made by the delete task.
		 */
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> zoneList) {
			fullList = zoneList;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			// Positions serve as ids, so an id refers to a different zone after a removal shifts
			// the list.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled view without a holder tag is inflated again, so setTag is what makes
			// reuse possible.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = mInflater.inflate(R.layout.list_item_entry, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView
						.findViewById(R.id.tv_edit_zone_item_text);
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.iv_edit_zone_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());

			int TipoPS = 0;
			if (mModuleType == 202 )
				TipoPS = mApplication.getDbHelper().tipodePSof(holder.zone);
			if (TipoPS < 0 || TipoPS > 8)
				TipoPS = 0;

			setIcon(holder.ivIcon,TipoPS);
			
			convertView.setTag(holder);

			return convertView;
		}

		private void setIcon(ImageView iv,int TipoPS) {
			switch (mModuleType) {

			case 199:
				iv.setImageResource(R.drawable.icn_climatizacion);
				break;

			case 201:
				iv.setImageResource(R.drawable.icn_luces);
				break;

			case 202:
				// PS types 3, 7 and 8 have no icon of their own and use the plain blind icon, the
				// same as 0.
				switch (TipoPS) {
					case 1:
						iv.setImageResource(R.drawable.icn_persianas_eosx);
						break;
					case 2:
						iv.setImageResource(R.drawable.icn_persianas_eos);
						break;
					case 4:
						iv.setImageResource(R.drawable.icn_persianas_pujol);
						break;
					case 5:
						iv.setImageResource(R.drawable.icn_persianas_gerwin);
						break;
					case 6:
						iv.setImageResource(R.drawable.icn_persianas_doha);
						break;
					case 0:
					default:
						iv.setImageResource(R.drawable.icn_persianas);
				}
				break;

			default:
				// Types 200 and any other unlisted module type get the generic equipment icon.
				iv.setImageResource(R.drawable.icn_otros_equipos);
				break;
			}

		}

		private class ViewHolder {
			TextView tvZoneName;
			ImageView ivIcon;
			/**
			 * Set on each bind but not read in this class; the row text and icon come from
			 * getView.
			 */
			Zone zone;
		}
	}
}
