/*
 * Shows the zones passed in the launching Intent and lets the user query the on/off state of their
 * loads or switch all of them on or off at once. onCreate reads the extras, builds the list
 * adapter and starts a QueryAsyncTask on the first zone. Tapping a zone queries that zone instead.
 * The toggle button starts an OrderAsyncTask, which saves a favorite and sends one order message
 * per zone over the application's connection until one fails. Both tasks report back by posting an
 * integer code to IncomingHandler, which runs handleMessage on the UI thread. handleMessage
 * refreshes the state text and toggle, or shows the shared alert builder whose title and message
 * the task set beforehand.
 */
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class LoadMenu extends ListActivity {

	/**--------------------------------------------------------------------------------------
	 * 								MEMBER & CONSTANTS
	 *----------------------------------------------------------------------------------------*/

	private NexhoApplication mApplication = null;
	private static final String LOG_TAG = "LoadMenu";
	private AlertDialog.Builder mAlertBox;
	private IncomingHandler mInHandler;
	/**
	 * These codes are both the values the tasks return and the `what` values that handleMessage
	 * switches on. ERROR also serves as the default when the ModuleType extra is missing.
	 */
	private final int UPDATE_ROOM_STATE = 1;
	private final int IMP_CONNECT = 2;
	private final int SHOW_ALERTBOX = 3;
	private final int QUERY_ERROR = 4;
	private final int ERROR = -1;

	/**
	 * The module type goes into every DirectMessage, every module-count lookup and every saved
	 * favorite.
	 */
	private int mModuleType;
	private List<Zone> mZoneList;
	private ZoneAdapter mAdapter;

	/**
	 * The message is built in onCreate and reused by list clicks. OrderAsyncTask replaces it with
	 * each order message it sends, so a later click edits the last order message.
	 */
	private DirectMessage mMessage;

	private LinearLayout mLLMainText;
	private ToggleButton mTBonOff;
	private TextView mTVcurrentState;

	/**
	 * Holds 1 for on, 2 for off and -1 for an unparsable reply. The toggle and QueryAsyncTask
	 * write it, and handleMessage reads it for UPDATE_ROOM_STATE.
	 */
	private int mCurrentInstructionValue;

	/**--------------------------------------------------------------------------------------*/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView and setFeatureInt after it, or
		// the custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.action_loads_menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.others);

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler(this);

		createAlertBox();
		// Must run before the adapter and message are created, because both read mZoneList and
		// mModuleType.
		getExtras();

		mTVcurrentState = (TextView) findViewById(R.id.tv_load_current_state);
		mLLMainText = (LinearLayout) findViewById(R.id.ll_on_off_loads);
		mTBonOff = (ToggleButton)findViewById(R.id.tb_on_off_loads);

		setViewActions();

		mAdapter = new ZoneAdapter(this, mZoneList);
		setListAdapter(mAdapter);

		//Preguntamos el estado actual de los loads a través de la primera zona de la lista
		mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
		// The first zone's module count comes from the database for the current module type.
		mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType));

		new QueryAsyncTask().execute(mMessage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the app is coming back from the background, the whole task is restarted at
		// MainActivity with a cleared back stack.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################"+"\n\n");
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsada la zona " + String.valueOf(position+1));

		Zone selectedZone = (Zone) l.getItemAtPosition(position);

		//Consulta del estado de la zona pulsada
		mMessage.setZone(selectedZone);
		// The count is 1 while createQueryMessage runs. It is then replaced by the zone's real
		// module count from the database, which QueryAsyncTask puts into its ER error text.
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, selectedZone.getCode()));

		new QueryAsyncTask().execute(mMessage);
	}

	private void createAlertBox(){
		// One builder is shared by every task. Each task sets the title and message, and
		// handleMessage shows the dialog. The OK button does nothing beyond closing the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {	}
				});
	}

	private void getExtras(){
		/**	Extras
		 * "zones" 		--> 	Serializable List<Zone>
		 * "ModuleType"	-->	 	int
		 * */
		Intent mIntent = getIntent();
		// A "zones" extra that is not a List throws ClassCastException at the cast. That case, or
		// a missing ModuleType read as ERROR, finishes the activity.
		try {
			@SuppressWarnings("unchecked")
			List<Zone>  rcvList = ( List<Zone>) mIntent.getSerializableExtra("zones");
			mZoneList = rcvList;

			mModuleType = mIntent.getIntExtra("ModuleType", ERROR);

		} catch(ClassCastException ex) {
			ex.printStackTrace();
			super.finish();
			return;
		}
		if(mModuleType == ERROR){
			Log.e(LOG_TAG, "Error al obtener los parámetros del Intent");
			super.finish();
			return;
		}
	}

	private void setViewActions() {
		mTBonOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state maps to instruction 1 or 2. The on-screen state is updated
				// before the order is sent, not after the reply.
				if (((ToggleButton) v).isChecked()) {
					mCurrentInstructionValue = 1;	//1 -> On
				} else {
					mCurrentInstructionValue = 2;	//2 -> Off
				}
				mInHandler.sendEmptyMessage(UPDATE_ROOM_STATE);

				new OrderAsyncTask().execute(mCurrentInstructionValue);
			}
		});
	}

	//Región donde se define la herramienta ProgressDialog para las peticiones a laplaca-------->
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * Each task instance gets its own progress dialog, shown in onPreExecute and dismissed in
		 * onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consignment));
			dialog.setCancelable(false);				//No se puede cancelar con el botón BACK
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... selectedState) {
			int state = selectedState[0];
			int loadZoneNumber = 0;
			boolean firstIterationPassed = false;

			for (Zone sTmpZone : mZoneList) {
				loadZoneNumber = mApplication.getDbHelper().getNumberOfModules(mModuleType, sTmpZone.getCode());
				// A zone whose module count is zero or negative aborts the whole order, including
				// zones not yet sent.
				if (loadZoneNumber <= 0){			//Comprobación de error
					Log.e(LOG_TAG, "Error en getNumberOfModules");
					return 21;				//Código no tratado por handleMessage()
				}

				// The favorite ID is increased only once per order, on the first zone that passes
				// the module check.
				if(!firstIterationPassed){
					firstIterationPassed = true;
					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
				}
				// saveFavorite gets false for a one-zone list and true when the order covers two
				// or more zones.
				if (mZoneList.size() < 2)
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, state, false, sTmpZone.getCode());
				else Favorite.saveFavorite(mApplication.getDb(), mModuleType, state, true, sTmpZone.getCode());

				// Each zone gets its own order message carrying its module count and the chosen
				// state. A null reply from sendDataAndRcvResp ends the loop with IMP_CONNECT.
				mMessage = new DirectMessage(loadZoneNumber, sTmpZone, mModuleType, state);
				String codeQueryResult = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5, 5000);
				if(codeQueryResult == null){
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return IMP_CONNECT;
				}
				// On ER, the number of comma-separated fields after the first is shown beside the
				// expected module count and the zone name. For example, a reply with three fields
				// gives 2.
				String [] arrayResponseLights = codeQueryResult.split(",");
				switch(DirectMessage.getRespCode(codeQueryResult)){
					case OK:
						break;
					case ER:
						mAlertBox.setMessage(
								String.format(getResources().getString(R.string.impossible_to_comm_with),
										arrayResponseLights.length-1,
										mMessage.getModuleCount(),
										mMessage.getZone().getName()
								));
						// ER posts SHOW_ALERTBOX at once and carries on with the next zone. A null
						// or unknown reply returns instead.
						mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
						break;
					default:
						Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return IMP_CONNECT;
				}
			}//end for() zonas

			// Null means every zone was handled, so onPostExecute posts nothing.
			return null;
		}

		protected void onPostExecute(Integer result) {
			try{
				// dismiss can throw IllegalArgumentException when the activity's window is already
				// gone. The exception is only logged.
				if (dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "OrderAsyncTask.onPostExecute()", e);
			}
			if(result != null)	mInHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
	}//end OrderAsyncTask

	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);				//No se puede cancelar con el botón BACK
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(DirectMessage... msg) {
			DirectMessage message = msg[0];
			String codeQueryResult = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(), 5, 5000);
			if(codeQueryResult == null){
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return IMP_CONNECT;
			}
			String [] arrayResponseLights = codeQueryResult.split(",");
			// ER maps to QUERY_ERROR, OK_PARAM maps to UPDATE_ROOM_STATE with the parsed state,
			// and any other code maps to SHOW_ALERTBOX with the command-error text.
			switch(DirectMessage.getRespCode(codeQueryResult)){
				case ER:
					mAlertBox.setMessage(
							String.format(getResources().getString(R.string.impossible_to_comm_with),
									arrayResponseLights.length-1,
									message.getModuleCount(),
									message.getZone().getName()
							));
					return QUERY_ERROR;
				case OK_PARAM:
					try{
						// The second comma-separated field is the state. For example, "1" shows
						// ON, "2" shows OFF, and a non-numeric field becomes -1 and shows "?".
						mCurrentInstructionValue = Integer.parseInt(arrayResponseLights[1]);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
						mCurrentInstructionValue = -1;
					}
					return UPDATE_ROOM_STATE;
				default:
					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return SHOW_ALERTBOX;
			}
		}

		protected void onPostExecute(Integer resultCode) {
			try{
				if (dialog.isShowing())
					dialog.dismiss();
			}catch(IllegalArgumentException e){
				Log.e(LOG_TAG, "QueryCommAsyncTask.onPostExecute()", e);
			}
			if(resultCode != null)	mInHandler.sendEmptyMessage(resultCode);
			super.onPostExecute(resultCode);
		}
	}//end QueryAsyncTask

	/**
	 * The adapter wraps the same list instance the activity holds, and each item's id is its
	 * position.
	 */
	private class ZoneAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> listFullZone){
			fullList = listFullZone;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
			// inflated and tagged.
			if(convertView != null && convertView.getTag() != null){
				holder = (ViewHolder) convertView.getTag();
			}else{
				convertView = mInflater.inflate(R.layout.zonesrow_actionmenu, null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			}
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			convertView.setTag(holder);
			return convertView;
		}
	}//end class ZoneAdapter

	private class ViewHolder{
		Zone zone;
		TextView tvZoneName;
	}//end class ViewHolder

	/**
	 * Runs on the main thread through IncomingHandler. Codes that match no case, such as 21 from
	 * OrderAsyncTask, are ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
			case UPDATE_ROOM_STATE:
				String currentInstructionString = "";
				// -1 shows "?", 1 shows ON and any other value shows OFF. The toggle is checked
				// only for ON.
				if(mCurrentInstructionValue == -1){
					currentInstructionString = "?";
					mTBonOff.setChecked(false);
				}else if(mCurrentInstructionValue == 1){
					currentInstructionString = "ON";
					mTBonOff.setChecked(true);
				}else{
					currentInstructionString = "OFF";
					mTBonOff.setChecked(false);
				}
				mTVcurrentState.setText(currentInstructionString);
				break;

			case IMP_CONNECT:
				// isFinishing is checked so the dialog is not shown for an activity that is
				// closing.
				if (!isFinishing()) {mAlertBox.show();}
				break;

			case SHOW_ALERTBOX:
				if (!isFinishing()) {mAlertBox.show();}
				break;

			case QUERY_ERROR:
				// Besides showing the alert, a failed query also resets the state text to "?".
				mTVcurrentState.setText("?");
				if (!isFinishing()) {mAlertBox.show();}
				break;
		}
	}

	/**
	 * The handler is static and holds only a weak reference, so queued messages don't keep the
	 * activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<LoadMenu> mActivity;
		IncomingHandler(LoadMenu callerCtx){mActivity = new WeakReference<>(callerCtx);}
		@Override
		public void handleMessage(Message msg) {
			LoadMenu callerActivity = mActivity.get();
			if (callerActivity != null) {
				callerActivity.handleMessage(msg);
			}
		}
	}//end class IncomingHandler
}//FIN Actividad LoadMenu
