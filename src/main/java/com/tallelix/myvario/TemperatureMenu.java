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
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the room temperature and the module set point for a list of zones passed in the intent,
 * and sends a new set point to every zone in that list.
 */
public class TemperatureMenu extends ListActivity {
	
	private NexhoApplication mApplication = null;
	private ZoneAdapter mAdapter;
	private List<Zone> mZoneList;
	private Button mBplus, mBless, mBmodify;
	private TextView mTVroomTemp;
	private TextView mTVmoduleTemp;
	private IncomingHandler mInHandler;
	private int mModuleType;
	private DirectMessage mMessage;
	private String LOG_TAG = TemperatureMenu.class.getSimpleName();
	private AlertDialog.Builder mAlertBox;
	private int mUnits;
	private int mCurrentRoomValueInDegrees;
	private int mCurrentModValueInDegrees;
	private int mCurrentInstructionValue;
	/**
	 * Set point limits per scale; the minimum of each scale is shown and sent as "OFF", not as a
	 * number.
	 */
	public static final int CELSIUS_MIN_VALUE = 0;
	public static final int CELSIUS_MAX_VALUE = 30;
	public static final int FAHRENHEIT_MIN_VALUE = 32;
	public static final int FAHRENHEIT_MAX_VALUE = 99;
    /**
     * Marks a reading that could not be parsed; only the display code tests for it and shows "?"
     * instead.
     */
    public static final int ERROR_VALUE = -1;
    
    /**---------------------------------------------------------------------------
     * 								 'ZoneAdapter'
     * 
     * A concrete ListAdapter that manages a ListView backed by a list of Zones. 
     *----------------------------------------------------------------------------*/ 
	private class ZoneAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		List<Zone> fullList;

		public ZoneAdapter(Context context, List<Zone> fullList) {
			this.fullList = fullList;
			this.mInflater = LayoutInflater.from(context);
			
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
			// A recycled row without a tag has no holder yet, so it is inflated again rather than
			// cast to a null holder.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = mInflater.inflate(R.layout.zonesrow_actionmenu,
						null);
				holder = new ViewHolder();
				holder.tvZoneName = (TextView) convertView
						.findViewById(R.id.zone_name); 
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();
			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());
			
			convertView.setTag(holder);
			return convertView;
		}

		  
	
	}
	
	/**---------------------------------------------------------------------------
     * 								 'ViewHolder'
     * 
     * Clase auxiliar para mantener Items en la vista de la List View (Zonas)
     *----------------------------------------------------------------------------*/
	private class ViewHolder {
		public TextView tvZoneName;
		public Zone zone;
		
	}
	
	/********************************************************************************
	 * 							OnCreate()
	 *              
	 * - Se captura la llamada al método Create de la actividad. Realiza las 
	 * inicializaciones y declaraciones pertinentes, inicializaciones necesarias 
	 * para el correcto funcionamiento de la aplicación
	 ********************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Para una barra de título personalizada
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.action_temperature_menu);
		mApplication = (NexhoApplication) TemperatureMenu.this.getApplication();
		
		//Para la gestión en la vista de la interfaz de usuario
		mInHandler = new IncomingHandler(this);
		
		//Para una barra de título personalizada
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView centerTitle = (TextView) findViewById(R.id.textTitle);
        centerTitle.setText(R.string.temp);

		// Tipo de módulo de temperatura
		mModuleType = 199;
		
		//Inicialización del cuadro de diálogo de alerta
        createAlertDialog();
                	
		// The "zones" extra must hold at least one zone, since the first entry is queried right
		// away and an empty list throws here.
		mZoneList = (List<Zone>)TemperatureMenu.this.getIntent().getSerializableExtra("zones");
		// -1 when the preference is missing; any value other than 36 or 136 is treated as Celsius.
		mUnits = Prefs.get(TemperatureMenu.this).getInt("heating_units", -1);
		
		mBplus = (Button) findViewById(R.id.plus_button_temp);
		mBless = (Button) findViewById(R.id.less_button_temp);
		mTVmoduleTemp = (TextView) findViewById(R.id.tv_module_temp);
		mTVroomTemp =(TextView) findViewById(R.id.tv_room_temp);
		mBmodify = (Button) findViewById(R.id.modify_temp);
		
		mTVmoduleTemp.setBackgroundResource(R.drawable.rounded_corners);
		setButtonsActions();
		
		mAdapter = new ZoneAdapter(this, mZoneList);
		setListAdapter(mAdapter);
		
		//Obtener el valor actual de temperatura ambiente y consigna del módulo
		mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
		mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(
		mApplication.getDb(), mModuleType));
		new QueryAsyncTask().execute(mMessage);
	}
	
	
	/********************************************************************************
	 * 					onResume
	 *              
	 * - Se captura la llamada al método ONRESUME de la actividad. Si la aplicación
	 * vuelve del segundo plano, se reinicia desde MainActivity
	 ********************************************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from background restarts the task stack at MainActivity, so this screen is
		// not reused with old state.
		if (MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
			
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}

	
	/********************************************************************************
	 * 					onListItemClick
	 *              
	 * - Se captura la llamada a este método correspondiente a cada una de las filas 
	 * insertadas en la Lista Zonas (implementación del comportamiento tras ser 
	 * pulsado el elemento, realizándose la información por el Log.d 
	 * (Imprime la Zona seleccionada) y consultando los valores de la zona
	 ********************************************************************************/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsada la zona " + String.valueOf(position + 1));
		Zone currentZone = (Zone) l.getItemAtPosition(position);
		mMessage.setZone(currentZone);
		// The query string is rebuilt while the count is 1, and only then is the count set to the
		// zone's real number of modules.
		mMessage.setModuleCount(1);
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper()
				.getNumberOfModules(mModuleType, currentZone.getCode()));
		new QueryAsyncTask().execute(mMessage);
	}

	
	private void createAlertDialog() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
	}

	
	/********************************************************************************
	 * 					setButtonActions
	 *              
	 * - Se insertan los comportamientos esperados por cada botón creado y 
	 * su evento asociado, cuando el evento es capturado o se desea realizar las 
	 * operaciones que contiene.
	 * Las unidades 36 y 136 corresponden a grados Fahrenheit.
	 ********************************************************************************/
	private void setButtonsActions() {
		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int realValue;
				String strTemp = mTVmoduleTemp.getText().toString();
				// 36 and 136 mean Fahrenheit; every other unit code uses the Celsius limits.
				if (mUnits == 36 || mUnits == 136) {
					if(strTemp.equalsIgnoreCase("OFF")){
						// From "OFF" the first step up is one above the minimum, e.g. 33 ºF, since
						// the minimum itself stands for "OFF".
						mTVmoduleTemp.setText(String.valueOf(FAHRENHEIT_MIN_VALUE+1) + " ºF");
					} else {
						try {
							// The number is the text before the first space, e.g. "21 ºC" gives
							// 21; text without a space or number throws and falls back to minimum
							// + 1.
							realValue = Integer.parseInt(strTemp.substring(0,
									strTemp.indexOf(' ')));
							// Stops at the maximum, 99 ºF or 30 ºC, without changing the text.
							if(realValue >= FAHRENHEIT_MAX_VALUE) return;
							realValue++;
							mTVmoduleTemp.setText(realValue + " ºF");
						} catch (Exception e) {
							mTVmoduleTemp.setText(String.valueOf((FAHRENHEIT_MIN_VALUE+1)) + " ºF");
						}
					}
				} else {
					if(strTemp.equalsIgnoreCase("OFF")){
						mTVmoduleTemp.setText(String.valueOf((CELSIUS_MIN_VALUE+1)) + " ºC");
					} else {
						try {
							realValue = Integer.parseInt(strTemp.substring(0,
									strTemp.indexOf(' ')));
							if(realValue >= CELSIUS_MAX_VALUE) return;
							realValue++;
							mTVmoduleTemp.setText(realValue + " ºC");
						} catch (Exception e) {
							mTVmoduleTemp.setText(String.valueOf((CELSIUS_MIN_VALUE+1)) + " ºC");
						}
					}
				}
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int realValue;
				String strTemp = mTVmoduleTemp.getText().toString();
				if (mUnits == 36 || mUnits == 136) {					
					if(strTemp.equalsIgnoreCase("OFF")){
						return;
					} else {
						try {
							realValue = Integer.parseInt(strTemp.substring(0,
									strTemp.indexOf(' ')));
							// At minimum + 1 (33 ºF or 1 ºC) or below, the next step down becomes
							// "OFF".
							if(realValue <= FAHRENHEIT_MIN_VALUE+1) {
								mTVmoduleTemp.setText("OFF");
							} else {
								realValue--;
								mTVmoduleTemp.setText(realValue + " ºF");
							}
						} catch (Exception e) {
							mTVmoduleTemp.setText("OFF");;
						}
					}							
				} else {
					if(strTemp.equalsIgnoreCase("OFF")){
						return;
					} else {
						try {
							realValue = Integer.parseInt(strTemp.substring(0,
									strTemp.indexOf(' ')));
							if(realValue <= CELSIUS_MIN_VALUE+1) {
								mTVmoduleTemp.setText("OFF");
							} else {
								realValue--;
								mTVmoduleTemp.setText(realValue + " ºC");
							}
						} catch (Exception e) {
							mTVmoduleTemp.setText("OFF");;
						}
					}
				}
			}
		});

		mBmodify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int parsedTemp = 0;
				String strTemp = mTVmoduleTemp.getText().toString();
				// "OFF" is sent as the scale minimum, 32 for Fahrenheit or 0 for Celsius.
				if(strTemp.equalsIgnoreCase("OFF")){
					if (mUnits == 36) {
						parsedTemp = FAHRENHEIT_MIN_VALUE;
					} else if (mUnits == 136) {
						parsedTemp = FAHRENHEIT_MIN_VALUE;
					} else {
						parsedTemp = CELSIUS_MIN_VALUE;
					}					
				} else {
					try {
						parsedTemp = Integer.parseInt(strTemp.substring(0, strTemp.indexOf(' ')));			
						if (mUnits == 36 || mUnits == 136) {
							// Values out of range or unparsable are dropped silently and nothing
							// is sent.
							if (parsedTemp < FAHRENHEIT_MIN_VALUE || parsedTemp > FAHRENHEIT_MAX_VALUE) {
								return;
							}
						} else {
							if (parsedTemp < CELSIUS_MIN_VALUE || parsedTemp > CELSIUS_MAX_VALUE) {
								return;
							}
						}
					} catch (Exception e){
						return;
					}
				}	
				mCurrentInstructionValue = parsedTemp;		
				// Message 4 shows the chosen value before the order goes out, so the display
				// changes even if sending later fails.
				mInHandler.sendEmptyMessage(4);
				new OrderAsyncTask().execute(parsedTemp);
			}
		});
	}

	
	/**---------------------------------------------------------------------------
     * 								 QueryAsyncTask 
     * 
     * 	AsyncTask enables proper and easy use of the UI thread. This class
     * allows to perform background operations and publish results on the UI 
     * thread without having to manipulate threads and/or handlers.
     *  	An asynchronous task is defined by a computation that runs on a background
     * thread and whose result is published on the UI thread.An asynchronous task 
     * is defined by 3 generic types, called Params, Progress and Result, and 4 steps, 
     * called onPreExecute, doInBackground, onProgressUpdate and onPostExecute.
     * Used to avoid NetworkOnMainThreadException 
     *
     * QueryAsyncTask queries the room temperature and the instruction value
     * of the module
     *----------------------------------------------------------------------------*/ 
	
	 private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {
	        private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);
	
	        @Override
	        protected void onPreExecute() {
	                dialog.setMessage(getString(R.string.checking));
	                dialog.setCancelable(false);
	                dialog.setIndeterminate(true);
	                dialog.show();
	                super.onPreExecute();
	        }
	
	        @Override
	        protected Integer doInBackground(DirectMessage... params) {
	        	Log.d(LOG_TAG, "QueryAsyncTask.doInBackground()");
	            Integer result = null;
	            DirectMessage message = params[0];
	            // Sends with 5 and 5000 as the last two arguments; a null reply is taken as no
	            // connection.
	            String strResp = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(),5,5000);
	            if (strResp == null) {
	                // The shared alert builder is filled in on the background thread and only
	                // shown later by the handler on the UI thread.
	                mAlertBox.setTitle(R.string.impossible_conn);
	                mAlertBox.setMessage(R.string.check_conn);
	                result = 2;
	            } else {
	                String[] strParts = strResp.split(",");
	                // The result codes match handleMessage: 3 shows values, 1 is a partial
	                // failure, 2 and 0 show the alert.
	                switch (DirectMessage.getRespCode(strResp)) {
	                case OK_PARAM:
	                    try {
                            // The reply is split on commas; field 1 is the room value and field 2
                            // the set point.
                            mCurrentRoomValueInDegrees = Integer.valueOf(strParts[1]);
                        } catch (NumberFormatException e) {
                            mCurrentRoomValueInDegrees = ERROR_VALUE;
                        }
	                    try {
                            mCurrentModValueInDegrees = Integer.valueOf(strParts[2]);
                            // A set point below the scale minimum is clamped to it, so the display
                            // shows it as "OFF".
                            if (mUnits == 36 || mUnits == 136) {
                                if (mCurrentModValueInDegrees < FAHRENHEIT_MIN_VALUE)
                                    mCurrentModValueInDegrees = FAHRENHEIT_MIN_VALUE;
                            } else {
                                if (mCurrentModValueInDegrees < CELSIUS_MIN_VALUE)
                                    mCurrentModValueInDegrees = CELSIUS_MIN_VALUE;
                            }
                        } catch (NumberFormatException e) {
                            mCurrentModValueInDegrees = ERROR_VALUE;
                        }
                        
	                    result = 3;
	                    break;
	                case ER:
	                    mAlertBox.setMessage(String.format(
	                            getResources().getString(R.string.impossible_to_comm_with),
	                            strParts.length - 1, message.getModuleCount(), message.getZone().getName()));
	                    result = 1;
	                    break;
	                default:
	                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
	                    mAlertBox.setTitle(R.string.command_error_title);
	                    mAlertBox.setMessage(R.string.command_error_msg);
	                    result = 0;
	                    break;
	                }
	            }
	            return result;
	        }
	        
	        @Override
	        protected void onPostExecute(Integer result) {
	            try {
	                // The dialog may no longer be attached to a window if the activity has gone,
	                // which throws IllegalArgumentException.
	                if (dialog.isShowing()) {
	                    dialog.dismiss();
	                }
	            } catch (IllegalArgumentException e) {
	                Log.e(LOG_TAG, "QueryCommAsyncTask", e);
	            }
	            if (result != null) {
	                mInHandler.sendEmptyMessage(result);
	            }
	            super.onPostExecute(result);
	        }
	    
	 }
	 
	    
	 /**---------------------------------------------------------------------------
	     * 								 'OrderAsyncTask'
	     * 
	     * 	AsyncTask enables proper and easy use of the UI thread. This class
	     * allows to perform background operations and publish results on the UI 
	     * thread without having to manipulate threads and/or handlers.
	     *  	An asynchronous task is defined by a computation that runs on a background
	     * thread and whose result is published on the UI thread.An asynchronous task 
	     * is defined by 3 generic types, called Params, Progress and Result, and 4 steps, 
	     * called onPreExecute, doInBackground, onProgressUpdate and onPostExecute.
	     * Used to avoid NetworkOnMainThreadException 
	     *
	     * For every zone selected it will be sent an order message with the new value of temperature.
	     * After it display if every thing was correct. 
	     *----------------------------------------------------------------------------*/ 
	
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
				
        private ProgressDialog dialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);


        @Override
        protected void onPreExecute() {
                dialog.setMessage(getString(R.string.sending_consignment));
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
                super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int modTemp = params[0].intValue();
        	// Makes sure the favourite ID is increased only once per order, before the first zone
        	// is saved.
        	boolean isusingFavs = true;

            Integer result = null;
            for (Zone currentZone : mZoneList) {
                int moduleCount = mApplication.getDbHelper()
                        .getNumberOfModules(mModuleType, currentZone.getCode());
                // A zone with no modules of this type stops the whole order and returns 21, which
                // the handler ignores.
                if (moduleCount <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules");
                    result = 21;
                    return result;
                }
                if (isusingFavs) {
                	Favorite.increaseFavID(mApplication.getDb(), mModuleType);
                	isusingFavs = false;
            	}
                // One zone saves a single favourite; several zones save parts of a compound
                // favourite under the same ID.
                if (mZoneList.size() <2 ) {
                	//Guarda Favorito Único
                	Favorite.saveFavorite(mApplication.getDb(), mModuleType, modTemp, false, currentZone.getCode());
                } else {
                	//Guarda Favorito Compuesto
                	Favorite.saveFavorite(mApplication.getDb(), mModuleType, modTemp, true, currentZone.getCode());
                }
                // Replaces the shared message field, so later list clicks use the last zone
                // ordered here.
                mMessage = new DirectMessage(moduleCount,
                        currentZone, mModuleType, modTemp);
                String strResp = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(), 5,5000);
                // Without a reply the loop stops, leaving the later zones unsent.
                if (strResp == null) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    result = 2;
                    break;
                } else {
                    String[] strParts = strResp.split(",");
                    switch (DirectMessage.getRespCode(strResp)) {
                    case OK:
                        break;
                    case ER:
                        mAlertBox.setMessage(String.format(
                                getResources().getString(R.string.impossible_to_comm_with),
                                strParts.length - 1, mMessage.getModuleCount(), mMessage.getZone().getName()));
                        // An ER reply shows the alert right away and the loop goes on with the
                        // next zone.
                        mInHandler.sendEmptyMessage(0);
                        break;
                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        result = 2;
                        return result;
                    }
                }
            }
            // Stays null when every zone answered, so no handler message is sent after success.
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "OrderAsyncTask", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }
        

    }
	 
	    
	 
	/**---------------------------------------------------------------------------
	 * 								 IncomingHandler
	 * Handler to recieve messages from other threads
	 *----------------------------------------------------------------------------*/
	static class IncomingHandler extends Handler {
		/**
		 * Holds the activity only weakly, so a message still pending cannot keep a finished
		 * activity alive.
		 */
		private final WeakReference<TemperatureMenu> mActivity;

		IncomingHandler(TemperatureMenu activity) {
			mActivity = new WeakReference<TemperatureMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TemperatureMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}

	}
	/// End of IncomingHandler (static class) ///
	
	
	/**---------------------------------------------------------------------------
	 * 								 handleMessage
	 * Method implemented in Handler to recieve tasks and display the output
	 * in the UI in the main thread
	 * @param msg the result code of AsyncTask
	 *----------------------------------------------------------------------------*/
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 21:
				break;
			
			case 3:
				String scale;
				if (mUnits == 36
						|| mUnits == 136) {
					scale = "F";
				} else {
					scale = "C";
				}
				
				if (mCurrentRoomValueInDegrees == ERROR_VALUE) {
	                mTVroomTemp.setText("? º" + scale);
	            } else {
	                mTVroomTemp.setText(String.valueOf(mCurrentRoomValueInDegrees) + " º" + scale);
	            }
	            // A set point equal to either scale minimum, 0 or 32, is shown as "OFF" whatever
	            // the units.
	            if (mCurrentModValueInDegrees == CELSIUS_MIN_VALUE 
	                    || mCurrentModValueInDegrees == FAHRENHEIT_MIN_VALUE) {
	                mTVmoduleTemp.setText("OFF");
	            } else if (mCurrentModValueInDegrees == ERROR_VALUE) {
	                mTVmoduleTemp.setText("? º" + scale);
	            } else {
	                mTVmoduleTemp.setText(String.valueOf(mCurrentModValueInDegrees) + " º" + scale);
	            }
				break;

			case 4:
				String completeValue
						= null;
				completeValue
				= DirectMessage.getValueToDisplayFromResp(mCurrentInstructionValue
						, mModuleType, mUnits);
				mTVmoduleTemp.setText(completeValue);
				break;
			case 2:
				mAlertBox.show();
				break;

			case 0:
				mAlertBox.show();
				break;
			
			case 1:
				if (mUnits == 36
						|| mUnits == 136) {		
					mTVroomTemp.setText("? ºF");
					if (mTVmoduleTemp.getText().toString().equals("?")) {
						mTVmoduleTemp.setText("? ºF");
					}
				} else {
					mTVroomTemp.setText("? ºC");
					if (mTVmoduleTemp.getText().toString().equals("?")) {
						mTVmoduleTemp.setText("? ºC");
					}
				}
				mAlertBox.show();
				break;
			
			
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}
	

}
