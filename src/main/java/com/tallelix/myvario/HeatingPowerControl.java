/*
 * Lets the user view and set the heating power of a module, in watts, with a toggle for on/off,
 * plus and minus buttons and a save button. Each time the screen starts, setup() shows a
 * placeholder value and runs ReadStatusTask, which queries the module over the application's
 * connection. ReadStatusTask stores the power in mCurrentValue and posts a message to
 * IncomingHandler, which clamps and displays it on the UI thread. The listener changes
 * mCurrentValue in STEP increments, and save runs WriteStatusTask, which sends the value, or zero
 * when the toggle is off, and on success stores it in preferences. Errors from either task reach
 * onCreateDialog through publishProgress and showDialog.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;

/**
 *
 * Pantalla de control de potencia de caldera.
 *
 */
public class HeatingPowerControl extends Activity {

	
	// TAG para logs en runtime
	private String LOG_TAG = "HeatingPowerControl";
	
	/**
	 * Power range and increment, in watts; the module protocol carries the value divided by 10, so
	 * 15000 W travels as 1500.
	 */
	public static final int MIN_POWER = 1100;
	public static final int MAX_POWER = 15000;
    public static final int STEP = 100;
	
    /**
     * Fallback when the module reports off and no power has been saved to preferences yet.
     */
    public static final int DEFAULT_POWER = 3300;
	
	private Button mBplus;
	private Button mBless;
	private Button mBsave;
	
	private TextView mTVvalue;
	
	/**
	 * Written by ReadStatusTask in the background, then read and clamped by handleMessage on the
	 * UI thread, and changed by the plus and minus buttons.
	 */
	private int mCurrentValue = DEFAULT_POWER;
	
	private ToggleButton mTBstatus;

    /**
     * Ids passed to showDialog; the tasks publish them as progress values so the dialog opens on
     * the UI thread.
     */
    private final int DIALOG_OPERATION_ERROR = 2;
	private final int DIALOG_COMMAND_ERROR = 3;
	private final int DIALOG_NEXHONT_NO_CONNECTION = 4;
	
	/**
	 * Values of Message.what handled by handleMessage.
	 */
	private final int MESSAGE_UPDATE_VALUE_AND_STATUS = 1;
	private final int MESSAGE_STATUS_SAVED = 2;
	
	private IncomingHandler mInHandler;
	
	// Instancia de la clase Application (usada para mantener la conexión)
	private NexhoApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or the later
		// setFeatureInt call has no effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.temp_power_config);

		mApplication = (NexhoApplication)getApplication();
		mInHandler = new IncomingHandler(this);
		
		//Change title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		//Set cabecera
		TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		Zone.setModuleTypeString(199, tvTitle);
		
		mBplus = (Button)findViewById(R.id.b_plus);
		mBplus.setOnClickListener(mListener);
		mBless = (Button)findViewById(R.id.b_less);
		mBless.setOnClickListener(mListener);
		mBsave = (Button)findViewById(R.id.b_save);
		mBsave.setOnClickListener(mListener);
		
		mTVvalue = (TextView)findViewById(R.id.tv_lapse);
		
		mTBstatus = (ToggleButton)findViewById(R.id.tb_pwr_status);
		mTBstatus.setOnClickListener(mListener);
		
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // When the app returns from background, the whole task is restarted at MainActivity
        // instead of resuming this screen.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName cn = i.getComponent();
            i = Intent.makeRestartActivityTask(cn);
            startActivity(i);
        }
    }
	
	@Override
	protected void onStart() {
		// setup runs on every onStart, so the module is re-queried each time the screen becomes
		// visible again.
		setup();
		super.onStart();
	}
	
	/**
	 * Configureable dialogs by given Id
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the three error dialogs on demand; any other id, a finishing activity or a
		// BadTokenException falls through to the base implementation.
		try {
			if(!isFinishing()) {
				AlertDialog.Builder builder;
		    	switch(id) {
				case DIALOG_OPERATION_ERROR:
					 builder  = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false)
					.setTitle(R.string.op_err)
					.setMessage(R.string.op_err)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_COMMAND_ERROR:
					 builder  = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				case DIALOG_NEXHONT_NO_CONNECTION:
					 builder  = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				default:
					break;
				}
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
	}
	
	private void setup() {
		// Placeholder shown while ReadStatusTask runs; the value read from the module replaces it.
		mCurrentValue = MIN_POWER;
		
		mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
		
		// Save stays disabled until the user touches any control, and is disabled again once a
		// write succeeds.
		mBsave.setEnabled(false);
		
		new ReadStatusTask().execute();
	}
	
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Any click enables save, including a plus or minus press at a bound that leaves the
			// value unchanged.
			if(!mBsave.isEnabled()) mBsave.setEnabled(true);
				
			switch (v.getId()) {
			case R.id.b_plus:
				
				// The bound is checked before adding, and the sum is capped at MAX_POWER so this
				// never exceeds 15000. A value read from the module is clamped in
				// handleMessage, but it may still be off-step.
				if(mCurrentValue < MAX_POWER) {
					mCurrentValue = Math.min(mCurrentValue + STEP, MAX_POWER);
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				
				break;
				
			case R.id.b_less:
				// Mirrors plus: from an off-step 1150, minus gives max(1050, 1100) = 1100.
				if(mCurrentValue > MIN_POWER) {
					mCurrentValue = Math.max(mCurrentValue - STEP, MIN_POWER);
					mTVvalue.setText(String.valueOf(mCurrentValue) + " W");
				}
				break;
				
			case R.id.b_save:
				new WriteStatusTask().execute();
				break;

			case R.id.tb_pwr_status:
				
				// Plus and minus are usable only while the toggle is on; turning it off does not
				// change mCurrentValue.
				if(((ToggleButton)v).isChecked()) {
					mBless.setEnabled(true);
					mBplus.setEnabled(true);
				} 
				else {
					mBless.setEnabled(false);
					mBplus.setEnabled(false);
				}
				
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Tarea asíncrona que lee el valor de potencia al módulo.
	 * 
	 *
	 */
	private class ReadStatusTask extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Spinner shown for the whole read and dismissed in onPostExecute.
		 */
		private ProgressDialog dialog = new ProgressDialog(HeatingPowerControl.this, R.style.MyDialogTheme);
		
		@Override
	    protected void onPreExecute() {
	       // Se inicia el spinner de progreso
	            dialog.setMessage(getString(R.string.waiting_for_module));
	            dialog.setCancelable(false);
	            dialog.setIndeterminate(true);
	            dialog.show();
	            super.onPreExecute();
	    }
		
	    /**
	     * Sends the power query; a null response means no reply, so the no-connection dialog is
	     * shown and the toggle is forced off.
	     */
	    protected Void doInBackground(Void... params) {
	    	// OPMPR/
	         String resp = mApplication.getConnection().sendDataAndRcvResp("OPMPR/", 5, 5000);
	                   
	        if(resp != null) {
	        	String[] fields = resp.split(",");
				
				switch (DirectMessage.getRespCode(resp)) {
				case OK_PARAM:
					// A valid reply needs at least five comma-separated fields, because index 3 is
					// read below.
					if(fields.length < 5){
						publishProgress(DIALOG_OPERATION_ERROR);
					} else {
						try {
							boolean status = false;
							// Field 1 is the status, where 0 means off; any other number means on.
							if(Integer.parseInt(fields[1]) == 0) {
								// Apagada: se recupera la última potencia guardada
								int value = Prefs.get(HeatingPowerControl.this).getInt("heating_current_power", DEFAULT_POWER);
								mCurrentValue = value;
								status = false;
							} else { //Si está encendida sacamos la potencia actual
								// Field 3 is in tens of watts: "250" gives 2500 W, and "2000"
								// gives 20000, which handleMessage later clamps to 15000.
								mCurrentValue = Integer.parseInt(fields[3]) * 10;
								status = true;
							}
							
							// The status travels as msg.obj so handleMessage can set the toggle on
							// the UI thread.
							mInHandler.obtainMessage(MESSAGE_UPDATE_VALUE_AND_STATUS, status).sendToTarget();
							
						} catch (NumberFormatException e) {
							publishProgress(DIALOG_OPERATION_ERROR);
						}
					}		
	                 
					break;
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				default: 
					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
	                    
	        }else {
	        	publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
	        	mInHandler.obtainMessage(MESSAGE_UPDATE_VALUE_AND_STATUS, false).sendToTarget();
	        }                      	  
	        return null;
	    }
	    
	    /**
	     * Runs on the UI thread, so showDialog is called safely from here.
	     */
	    protected void onProgressUpdate(Integer... values) {	    	
	    	showDialog(values[0]);	    	
	        super.onProgressUpdate(values);
	    }
	    
	    protected void onPostExecute(Void params) {
	    	// Se oculta el spinner de progreso
	        try {
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (IllegalArgumentException e) {
	            Log.e(LOG_TAG, "ReadStatusTask", e);
	        }
	        super.onPostExecute(params);
	    }
	};
	
	/**
	 * Tarea asíncrona que escribe el valor de potencia al módulo.
	 * 
	 *
	 */
	private class WriteStatusTask extends AsyncTask<Void, Integer, Void> {
		
		private ProgressDialog dialog = new ProgressDialog(HeatingPowerControl.this, R.style.MyDialogTheme);
		
		@Override
	    protected void onPreExecute() {
	       // Se inicia el spinner de progreso
	            dialog.setMessage(getString(R.string.connecting_nexho));
	            dialog.setCancelable(false);
	            dialog.setIndeterminate(true);
	            dialog.show();
	            super.onPreExecute();
	    }
		
	    protected Void doInBackground(Void... params) {
	    	// OPMPW<potencia/10>/ (OPMPW0/ si está apagada)
	    	int p = 0;
	    	String msg = null;
	    	
			// Example: toggle on with 2500 W sends "OPMPW250/"; toggle off sends "OPMPW0/"
			// whatever mCurrentValue holds.
			if(mTBstatus.isChecked()) {
				p = mCurrentValue/10;
				msg = "OPMPW" + String.valueOf(p) + "/";
			}
			else {
				msg = "OPMPW" + "0/";
			}
			
			String resp = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
	                   
	        if(resp != null) {
				switch (DirectMessage.getRespCode(resp)) {
				case OPOK:
					// On success the value is stored even when the toggle is off, so the next read
					// of an off module restores it.
					mApplication.getDbHelper().updateSynchronism(1);
					
					SharedPreferences.Editor editor = Prefs
							.get(HeatingPowerControl.this).edit();
					editor.putInt("heating_current_power", mCurrentValue);
					editor.commit();
					
					// Disables save on the UI thread through the handler.
					mInHandler.sendEmptyMessage(MESSAGE_STATUS_SAVED);
					
					break;
				case OPER:
					publishProgress(DIALOG_OPERATION_ERROR);
					break;

				default: 
					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					publishProgress(DIALOG_OPERATION_ERROR);
					break;
				}
	            
	        }
	        else {
	        	publishProgress(DIALOG_NEXHONT_NO_CONNECTION);
	        }                      	  
	        return null;
	    }
	    
	    protected void onProgressUpdate(Integer... values) {	    	
	    	showDialog(values[0]);	    	
	        super.onProgressUpdate(values);
	    }
	    
	    protected void onPostExecute(Void params) {
	    	// Se oculta el spinner de progreso
	        try {
	            if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        } catch (IllegalArgumentException e) {
	            Log.e(LOG_TAG, "WriteStatusTask", e);
	        }
	        super.onPostExecute(params);
	    }
	};
	
	/**
	 * Maneja los mensajes procedentes de los hilos conectados
	 */
	static class IncomingHandler extends Handler {
        /**
         * Weak reference, so a pending message does not keep a destroyed activity alive; messages
         * arriving after that are dropped.
         */
        private final WeakReference<HeatingPowerControl> mActivity;
        IncomingHandler(HeatingPowerControl activity) {
          mActivity = new WeakReference<HeatingPowerControl>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	HeatingPowerControl activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
	
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_UPDATE_VALUE_AND_STATUS:

			// Clamps values read from the module: 900 becomes 1100 and 20000 becomes 15000.
			if (mCurrentValue > MAX_POWER)
				mCurrentValue = MAX_POWER;
			else if (mCurrentValue < MIN_POWER)
				mCurrentValue = MIN_POWER;

			mTVvalue.setText(String.valueOf(mCurrentValue) + " W");

			if (msg.obj != null) {
				mTBstatus.setChecked((Boolean) msg.obj);
			}

			// When the status is off, plus and minus are disabled to match what the toggle
			// listener does.
			if (mTBstatus.isChecked()) {
				mTBstatus.setChecked(true);
			} else {
				mTBstatus.setChecked(false);
				mBplus.setEnabled(false);
				mBless.setEnabled(false);
			}

			break;
		case MESSAGE_STATUS_SAVED:
			mBsave.setEnabled(false);
			break;

		default:
			break;
		}
	}
}
