/*
 * Shows the zones passed in by the launching Intent as a list and lets the user drive their motors
 * through a touchable base image. Tapping a list row queries that zone's state over the
 * application's connection in QueryAsyncTask. Pressing and releasing the up or down region of the
 * image sends an order to every listed zone in OrderAsyncTask, and the stop region queries every
 * zone in MultipleQueryTask. The background tasks fill the shared alertBox builder and fields such
 * as currentInstructionValue, then return a code that onPostExecute posts to IncomingHandler, so
 * handleMessage reacts on the main thread. percToSet joins the two halves of a touch: ACTION_DOWN
 * chooses it and ACTION_UP acts on it.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The activity is its own touch listener for the base image, so onTouch below receives that
 * image's events.
 */
public class PercentageMenuEurot extends ListActivity implements View.OnTouchListener {
	
	private static final String LOG_TAG = "PercentageMenuEurot";

	private NexhoApplication appContext = null;
	
	private ZoneAdapter adapter;
	private List<Zone> zoneList;	
	private ImageView baseImg;		// eurotbase
	private int moduleType;
	private DirectMessage msg;
	
	/**
	 * QueryAsyncTask writes this from a reply, using -1 when the value is "--" or cannot be
	 * parsed. onTouch writes it from percentageToCode before an order, and handleMessage reads it.
	 */
	private int currentInstructionValue;	// % (o no, valor potencialmente desconocido) de apertura
	private boolean firstQueryFlag = true;
	/**
	 * ACTION_DOWN sets this to 100 for up, 0 for down and -1 for stop. It stays Integer.MIN_VALUE
	 * when the touch hits none of the three colours, so the matching ACTION_UP sends nothing.
	 */
	private int percToSet;
	
	private IncomingHandler inHandler;
	private AlertDialog.Builder alertBox;
	/**
	 * These codes are returned by the tasks and posted to inHandler, so handleMessage reacts on
	 * the main thread. A task that returns null posts nothing.
	 */
	private final int UPDATE_ROOM_PERC = 1;
	private final int UPDATE_MOD_AND_ROOM_PERC = 2;
	private final int IMP_CONNECT = 3;
	private final int SHOW_ALERTBOX = 4;
	private final int QUERY_ERROR = 5;
	/**
	 * This is the default for a missing ModuleType extra, which makes onCreate finish the
	 * activity.
	 */
	private final int ERROR = -1;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Android requires requestWindowFeature before setContentView and setFeatureInt after it,
		// so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.action_percentage_menu_eurotronic);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
        // Título de la ventana
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.motors);

        appContext = (NexhoApplication) getApplication();
        inHandler = new IncomingHandler(this);
        createAlertBox();
        
        Intent intent = getIntent();
        // The extra is a serialized List<Zone>, which is why the cast is unchecked and onCreate
        // carries SuppressWarnings.
        zoneList = (List<Zone>) intent.getSerializableExtra("zones");
        moduleType = intent.getIntExtra("ModuleType", ERROR);
        
        // When either parameter is missing, the activity finishes without the touch listener or
        // the adapter being set up.
        if ((moduleType == ERROR) || (zoneList == null)) {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            finish();
        }
        else {
        	// Inicializo el objeto que maneja la imagen base del motor
        	this.baseImg = (ImageView) findViewById(R.id.iv_eurotbase);
		    if (this.baseImg != null) {
		    	this.baseImg.setOnTouchListener(this);	// 'this' es el Activity
		    } 
		    
	        setButtonsActions();
	        
	        adapter = new ZoneAdapter(this, zoneList);
			setListAdapter(this.adapter);
        } 
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Si al volver la instancia de la aplicación a primer plano, se comprueba que
		// la aplicación estaba en background, quiere decir que estamos
		// volviendo de una instancia previa en background y entonces llamo a MainActivity
		// como si fuera el inicio de la app, en Task nuevo (así pierde las pantallas anteriores).
		
		if (MyLifecycleHandler.isApplicationInBackground()) {
			
			// The flag is reset first, so only the first onResume after coming back from
			// background restarts the app.
			MyLifecycleHandler.setApplicationIsInForeground();

			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			Intent startMainIntent = new Intent(getApplicationContext(), MainActivity.class);
			// makeRestartActivityTask makes MainActivity the root of a fresh task and clears the
			// screens stacked above it.
			Intent mainIntent = Intent.makeRestartActivityTask(startMainIntent.getComponent());
			startActivity(mainIntent);
		}		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.d(LOG_TAG, "Pulsada la zona " + String.valueOf(position + 1));
		// The ListView returns ZoneAdapter.getItem(position), which is the Zone shown in that row.
		Zone selectedZone = (Zone) l.getItemAtPosition(position);
	
		// One DirectMessage is reused across taps, and OrderAsyncTask can also replace it. The
		// zone and module count are therefore reset before each new query message is built.
		if (msg == null) {
			msg = new DirectMessage(1, selectedZone, moduleType);
		}
		else {												// Si el msg ya había sido creado anteriormente, le
			msg.setZone(selectedZone);							// establece la nueva zona y resetea moduleCount a 1.
			msg.setModuleCount(1);				
		}
		msg.createQueryMessage();		
		
		// Una vez creado o reseteado el objeto DirectMessage, antes de mandarlo, tengo
		// que conseguir cuántos módulos hay en la habitación elegida...
		msg.setModuleCount(appContext.getDbHelper().getNumberOfModules(moduleType, selectedZone.getCode()));
		
		// Each AsyncTask instance can run only once, so every tap creates a new task.
		new QueryAsyncTask().execute(msg);
	}
	
	private void createAlertBox() {
		
		// The builder is shared by all tasks: they set its title or message in the background, and
		// handleMessage shows it later on the main thread.
		this.alertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		// The OK button only closes the dialog.
		this.alertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				;  
			}	
		});
	}
		
	public boolean onTouch(View v, MotionEvent event) {
		
		int eventAction, x, y;		
		boolean mActionDone = false;
		
		eventAction = event.getAction();
		x = (int) event.getX();
		y = (int) event.getY();
		
		// Cojo el imageview de la base del motor
		ImageView baseImg = (ImageView) v.findViewById(R.id.iv_eurotbase);
		// The view passed in is the base image itself, and View.findViewById returns the view when
		// its own id matches. This returns false only for events from other views.
		if ( baseImg == null ) return false;
		
		Integer i = (Integer) baseImg.getTag();
		if ( i != null ) {
			int iCurValue = i.intValue();
		}
		// Any event that is not a matched ACTION_DOWN puts the plain base image back, so releasing
		// a button restores it.
		int currImgNumber = R.drawable.eurotbase;
		
		switch (eventAction) {
		
			case MotionEvent.ACTION_DOWN:
				
				// Returning true on ACTION_DOWN claims the gesture, even when the touch misses
				// every button, so this view still receives the ACTION_UP.
				mActionDone = true;
				percToSet = Integer.MIN_VALUE;
				// The colour is read from the overlay image at the touch coordinates of the base
				// image. The overlay must line up with the base image for the regions to match.
				int iAux = getHotspotColor(R.id.iv_eurotbase_overlay, x, y);
				ColorTool ct = new ColorTool();
				// Red selects up (100) and green selects stop (-1). Blue, tested below, selects
				// down (0).
				if ( ct.closeMatch(Color.RED, iAux, 25) ) {
					percToSet = 100;
					currImgNumber = R.drawable.eurotbotup;
					mActionDone = true;
				}
				else if ( ct.closeMatch(Color.GREEN, iAux, 25) ) {
					percToSet = -1;
					currImgNumber = R.drawable.eurotbotstop;
					mActionDone = true;
				}
				else {
					if ( ct.closeMatch(Color.BLUE, iAux, 25) ) {
						percToSet = 0;
						currImgNumber = R.drawable.eurotbotdown;
						mActionDone = true;						
					}
				}
				
				break;
			
			case MotionEvent.ACTION_UP:
				
				mActionDone = true;
				// Si se ha soltado y percToSet no vale -1 (porque haya sido STOP), proceder a enviar el pedido.
				if ( percToSet >= 0 ) {
					// The percentage is converted to the device code before sending. For example,
					// releasing on red stores percentageToCode(100, moduleType) and orders 100 for
					// all zones.
					currentInstructionValue = DirectMessage.percentageToCode(percToSet, moduleType);
					new OrderAsyncTask().execute(percToSet);
				}
				else if ( percToSet == -1 ) {
					// paramétrico: queremos conocer el estado de todas las zonas
					new MultipleQueryTask().execute();
				}	

				break;
		} ///// switch
		
		// On ACTION_DOWN this shows the pressed image or the base image, and on ACTION_UP it
		// restores the base image. The tag records which resource is shown.
		if ( mActionDone && (currImgNumber > 0)) {
			baseImg.setImageResource(currImgNumber);
			baseImg.setTag(Integer.valueOf(currImgNumber));
		}

		return mActionDone;
	}
	
	/**
	 * Método de comprobación del color del pixel pulsado
	 */
	public int getHotspotColor (int imgOverlayId, int x, int y) {
		
		// The method returns 0 when the overlay view or its bitmap is missing.
		ImageView img = (ImageView) findViewById(imgOverlayId);
		if (img == null) {
			Log.d("ImageAreasActivity", "Hot spot image not found");
			return 0;
		} 

		// Enabling the drawing cache makes getDrawingCache render the view, and the bitmap is
		// taken before the cache is turned off again. x and y must lie inside the bitmap, or
		// getPixel throws.
		img.setDrawingCacheEnabled(true);
		Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
		if (hotspots == null) {
			Log.d("ImageAreasActivity", "Hot spot bitmap was not created");
			return 0;
		}
		
		img.setDrawingCacheEnabled(false);
		return hotspots.getPixel(x, y);
	}
	
	
	/** 
	 * Clases para asincronismo
	 */
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {

		/**
		 * A new progress dialog is built for each task. It cannot be cancelled, so the screen
		 * stays blocked until onPostExecute dismisses it.
		 */
		private ProgressDialog dialog = new ProgressDialog(PercentageMenuEurot.this, R.style.MyDialogTheme);
		
		@Override
	    protected void onPreExecute() {
			dialog.setMessage(PercentageMenuEurot.this.getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
	        super.onPreExecute();
	    }
		
		@Override
		protected Integer doInBackground(DirectMessage... args) {
			
			DirectMessage msg = (DirectMessage) args[0];
			
			String msgToSend = msg.getMessageString();
			// A null reply means no answer came back. The connection alert text is prepared here
			// and shown later through IMP_CONNECT.
			String msgReceived = appContext.getConnection().sendDataAndRcvResp(msgToSend, 5, 5000);
		
			if ( msgReceived == null) {
				alertBox.setTitle(R.string.impossible_conn);
				alertBox.setMessage(R.string.check_conn);
				return IMP_CONNECT;
			}
			else {
				
				// [1] porcentaje de apertura, o '--' si es desconocido
		    	String[] tableResponse = msgReceived.split(",");
				
				// The reply is split on commas, and field 1 carries the opening value. For
				// example, a second field of "75" stores 75, while "--" or a non-numeric field
				// stores -1.
				switch(DirectMessage.getRespCode(msgReceived)) {
				
					case ER:
						// The first format argument is the number of reply fields minus one. For
						// example, a reply that splits into three fields gives 2.
						alertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
								tableResponse.length -1, msg.getModuleCount(), msg.getZone().getName()));
						return QUERY_ERROR;
						
					case OK_PARAM:
						try {
							if (tableResponse[1].equals("--")) {
								currentInstructionValue = -1;
							}
							else {
								currentInstructionValue = Integer.valueOf(tableResponse[1]);
							}
						}
						catch(NumberFormatException e) {
							Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
							currentInstructionValue = -1;
						}
						return UPDATE_ROOM_PERC;  

					default:
						Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
						alertBox.setTitle(R.string.command_error_title);
						alertBox.setMessage(R.string.command_error_msg);
						return SHOW_ALERTBOX;
				}
			}
		}

		@Override
	    protected void onPostExecute(Integer arg) {
			
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryCommAsyncTask: IllegalArgumentException");
			}
			// onPostExecute runs on the main thread and forwards the result code to the handler.
			if (arg != null) inHandler.sendEmptyMessage(arg);
			super.onPostExecute(arg);
	    }	
	}
	
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(PercentageMenuEurot.this, R.style.MyDialogTheme);
		
		@Override
	    protected void onPreExecute() {
			dialog.setMessage(PercentageMenuEurot.this.getString(R.string.sending_consignment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
	        super.onPreExecute();
	    }
		
		@Override
		protected Integer doInBackground(Integer... args) {
			
			boolean firstRun = true;
			int perc = (Integer) args[0];
			
			// The same percentage is sent to every zone in the list, one zone after another. Each
			// zone needs at least one module in the database, or the task stops with 21, which
			// handleMessage does not act on.
			for ( Zone z : zoneList) {
				
				int totalModules = appContext.getDbHelper().getNumberOfModules(moduleType, z.getCode());
				if ( totalModules <= 0 ) {
					// Algo fue mal, vuelvo...
					Log.e(LOG_TAG, "Error en getNumberOfModules");
					return 21;
				} else {

					// increaseFavID is called only once per order, before the first saveFavorite.
					if ( firstRun ) {
						Favorite.increaseFavID(appContext.getDb(), moduleType);
						firstRun = false;
					}
					
					// The boolean passed to saveFavorite is true only when the order covers two or
					// more zones.
					if( zoneList.size() < 2 )
						Favorite.saveFavorite(appContext.getDb(), moduleType, perc, false, z.getCode());
					else
						Favorite.saveFavorite(appContext.getDb(), moduleType, perc, true, z.getCode());
				}
			
				// This replaces the activity's msg field, so a later tap in onListItemClick reuses
				// this object.
				msg = new DirectMessage( totalModules, z, moduleType, perc);
		
				String response = appContext.getConnection().sendDataAndRcvResp(msg.getMessageString(), 5, 5000);

				if( response == null) {
					alertBox.setTitle(R.string.impossible_conn);
					alertBox.setMessage(R.string.check_conn);
					return IMP_CONNECT;
				}
				else {
					String[] tableResponse = response.split(",");

					// OK moves on to the next zone. ER posts SHOW_ALERTBOX straight from this
					// background thread, which works because the handler was created on the main
					// thread, and then continues. Any other code stops the loop.
					switch(DirectMessage.getRespCode(response)) {
						case OK:
							continue;
						case ER:
							alertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
									tableResponse.length -1, msg.getModuleCount(), msg.getZone().getName()));
							inHandler.sendEmptyMessage(SHOW_ALERTBOX);
							continue;
						default:
							Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
							alertBox.setTitle(R.string.command_error_title);
							alertBox.setMessage(R.string.command_error_msg);
							return IMP_CONNECT;
					}
				}
			} ///// for
		
			// Reaching the end of the loop returns null, so onPostExecute posts nothing.
			return null;
		}
		
		@Override
	    protected void onPostExecute(Integer arg) {
			
			try {
				if (dialog.isShowing()) dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask: IllegalArgumentException");
			}
			if (arg != null) inHandler.sendEmptyMessage(arg);
			super.onPostExecute(arg);
		}
	}
	
	
	private class MultipleQueryTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(PercentageMenuEurot.this, R.style.MyDialogTheme);
		private int values[];
		
		@Override
	    protected void onPreExecute() {
			dialog.setMessage(PercentageMenuEurot.this.getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			// The array has one slot per zone, indexed in the list's iteration order by i.
			values = new int[PercentageMenuEurot.this.zoneList.size()];
			super.onPreExecute();
		}
	
		@Override
		protected Integer doInBackground(Void...arg0) {
			
			Log.i(LOG_TAG, "MultipleQueryTask.doInBackground()");
			int i = -1;
			
			for (Zone z: zoneList) {
				
				i++;
				int totalModules = appContext.getDbHelper().getNumberOfModules(moduleType, z.getCode());
				if ( totalModules <= 0 ) {
					// Algo fue mal, vuelvo...
					Log.e(LOG_TAG, "Error en getNumberOfModules");
					return 21;
				}
				
				// Each zone is queried with a module count of 1, whatever totalModules holds.
				DirectMessage queryMsg = new DirectMessage(1, z, moduleType);
				queryMsg.createQueryMessage();

				String response = appContext.getConnection().sendDataAndRcvResp(queryMsg.getMessageString(), 2, 5000);
				if ( response == null ) {
					alertBox.setTitle(R.string.impossible_conn);
					alertBox.setMessage(R.string.check_conn);
					// A missing reply ends the loop with the connection text already set in
					// alertBox.
					return UPDATE_MOD_AND_ROOM_PERC;
				}
				else {
					String[] tableResponse = response.split(",");
					switch( DirectMessage.getRespCode(response) ) {
						
						case ER:
							alertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
									tableResponse.length -1, queryMsg.getModuleCount(), queryMsg.getZone().getName()));
							// Code 0 matches none of the handler cases, so this post only moves on
							// to the next zone.
							inHandler.sendEmptyMessage(0);
							values[i] = 0;
							continue;

						case OK_PARAM:
							values[i] = 0;
							continue;
						
						default:
							Log.i(LOG_TAG, "Comando recibido desconocido o ilógico");
							alertBox.setTitle(R.string.command_error_title);
							alertBox.setMessage(R.string.command_error_msg);
							return 0;
					
					} ///// switch
				}
			} ///// for
			
			return null;
		}
	
		@Override
	    protected void onPostExecute(Integer arg) {

	        try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
	        } catch (IllegalArgumentException e) {
	        	Log.e(LOG_TAG, "MultipleQueryTask", e);
	        }      
			if (arg != null) inHandler.sendEmptyMessage(arg);
			super.onPostExecute(arg);
		}
	}
	
	private void setButtonsActions() {
		;
	}
		
	/** 
	 * Métodos para asincronismo (manejador)
	 */
	static class IncomingHandler extends Handler {
	
		/**
		 * The weak reference lets a finished activity be collected while messages are still
		 * queued. Messages that arrive after that are dropped.
		 */
		private final WeakReference<PercentageMenuEurot> mActivity; 

		IncomingHandler(PercentageMenuEurot activity) {
			mActivity = new WeakReference<PercentageMenuEurot>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {

			PercentageMenuEurot activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}		
	}
	
	/**
	 * alertBox.show() throws BadTokenException when the activity's window is already gone. The
	 * exception is caught and only logged.
	 */
	private void handleMessage(Message msg) {
		
		try {
			switch (msg.what) {
			
				// Hay que actualizar la UI (% de apertura y/o estado ON/OFF)
				case UPDATE_ROOM_PERC:
					// Only a known value (zero or more) is converted. The -1 used for an unknown
					// value is skipped.
					if (currentInstructionValue >= 0) {
						DirectMessage.getValueToDisplayFromResp(currentInstructionValue, moduleType, 0);
					}
					// The flag is cleared after the first query reply that carried an opening
					// value.
					firstQueryFlag = false;
					break;
		
				case UPDATE_MOD_AND_ROOM_PERC:
					DirectMessage.getTextualInstruction(moduleType, currentInstructionValue, null);
					break;
		
				case IMP_CONNECT:
					alertBox.show();
					break;
		
				case SHOW_ALERTBOX:
					alertBox.show();
					break;
		
				case QUERY_ERROR:
					alertBox.show();
					break;

				default:
					break;
			}
		}
		catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	} 
	
	/** 
	 * Clases auxiliares (adapter para la lista)
	 */
	private class ViewHolder {
		/**
		 * This holds the row's text view, so a recycled row skips findViewById.
		 */
		TextView tvZoneName;
		Zone zone;
	}

	/**
	 * The adapter wraps the same zoneList passed to the activity. Row ids are the positions.
	 */
	private class ZoneAdapter extends BaseAdapter {

		List<Zone> fullList;
		private LayoutInflater mInflater;
	
		public ZoneAdapter(Context context, List<Zone> fullList) {
			this.fullList = fullList; 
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

			ViewHolder holder = null;
			
			// Si la vista no existe, se infla utilizando el layout y se cargan los campos.
			if (convertView == null || convertView.getTag() == null) {

				convertView = mInflater.inflate(R.layout.zonesrow_actionmenu, null);

				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row can show a different zone, so the zone is set again on every bind.
			holder.zone = (Zone) getItem(position);

			// Actualizamos los datos en la fila
			holder.tvZoneName.setText(holder.zone.getName());

			// Fijamos el control padre en la etiqueta
			convertView.setTag(holder);

			return convertView;
		}
	}
	
} ///// Class
