/*
 * Drives a settings screen for a module the code calls a veleta, talking to a device through the
 * application's connection. It detects whether the module is present, installs or removes it, and
 * reads or writes its wind and sun levels. Each action builds a Message whose obj is a command
 * string and whose what is the request kind, then runs it in a new NTcommAsyncTask. That task
 * blocks on sendDataAndRcvResp behind a progress dialog and turns the reply into an integer result
 * code. onPostExecute posts the code to IncomingHandler, which forwards it to handleMessage to
 * update views and veletaIDstate.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class ConfigVeleta extends Activity {

   	private static final String LOG_TAG = "ConfigVeleta";
   	
   	// 0: desconocido, 1: veleta instalada, 2: veleta no instalada
   	private int veletaIDstate = 0;
	/**
	 * ID text taken from the second comma field of the ID reply; set only when that reply names an
	 * installed module, and shown in mTVveletaID.
	 */
	private String veletaID;
   	/*
   	 * Declaracion de botones
   	 */
   	private Button mBwindLevelIncrease;
   	private Button mBwindLevelDecrease;
   	private Button mBwindAdvanced;
   	private Button mBsunLevelIncrease;
   	private Button mBsunLevelDecrease;
   	private Button mBsunAdvanced;
   	private Button mBaddVeleta;
   	private Button mBwindGetLevel;
   	private Button mBwindApplyLevel;
   	private Button mBsunGetLevel;
   	private Button mBsunApplyLevel;
   	
   	private TextView mTVsunLevel;
   	private TextView mTVwindLevel;
   	private TextView mTVveletaID;
   	
   	private LinearLayout mLLwindView;
   	private LinearLayout mLLsunView;
   	
   	/**
   	 * 10 acts as the "unknown" level: updateTextLevels shows "?" for any value above 9, and the
   	 * plus/minus buttons jump from there to 5.
   	 */
   	private int windLevel;
   	private int sunLevel;
   	
	private NexhoApplication mApplication = null;

	/**
	 * Request kinds carried in Message.what; they choose the timeout and how doInBackground parses
	 * the reply. The result codes later posted to mInHandler are a separate number space, even
	 * where values coincide.
	 */
	private static final int MSG_GETVELETAID = 0;
	private static final int MSG_GETLEVELS = 1;
    private static final int MSG_SETLEVELS = 2;
    private static final int MSG_INSTALLVELETA = 3;
    private static final int MSG_DELETEVELETA = 4;

	private IncomingHandler mInHandler;

	private AlertDialog.Builder mAlertBox;
	
	private AlertDialog.Builder mDeleteModulesAlertBox;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
        // custom title layout is not applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.config_veleta);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView myTitle = (TextView) findViewById(R.id.textTitle);
        myTitle.setText(R.string.veleta_model);
                
		mApplication = (NexhoApplication)getApplication();
		// Created before any task starts, because every task's onPostExecute posts its result
		// here.
		mInHandler = new IncomingHandler(this);
		
		// Builders must exist before getVeletaID runs, since its result may show mAlertBox.
		createAlertBox();
		
		mLLwindView = (LinearLayout) findViewById(R.id.ll_veleta_wind);
		mLLsunView = (LinearLayout) findViewById(R.id.ll_veleta_sun);
   		
		mBwindAdvanced = (Button) findViewById(R.id.b_windadvanced);
		mBwindLevelIncrease = (Button) findViewById(R.id.b_windlevel_plus);
		mBwindLevelDecrease = (Button) findViewById(R.id.b_windlevel_less);
		mTVwindLevel = (TextView) findViewById(R.id.tv_windlevel);   		
		mBwindGetLevel = (Button) findViewById(R.id.b_windget);
		mBwindApplyLevel = (Button) findViewById(R.id.b_windapply);
		
		mBaddVeleta = (Button) findViewById(R.id.b_config_add);
		
		mBsunAdvanced = (Button) findViewById(R.id.b_sunadvanced);
		mBsunLevelIncrease = (Button) findViewById(R.id.b_sunlevel_plus);
		mBsunLevelDecrease = (Button) findViewById(R.id.b_sunlevel_less);
		mTVsunLevel = (TextView) findViewById(R.id.tv_sunlevel);
		mBsunGetLevel = (Button) findViewById(R.id.b_sunget);
		mBsunApplyLevel = (Button) findViewById(R.id.b_sunapply);

		mTVveletaID = (TextView) findViewById(R.id.tv_veletaid);
		
	   	getIntent();
        
	   	initScreen();
   			   	
	   	setButtonsActions();
	   	
	   	// First ID query; its result decides whether the level panels are shown or the button
	   	// offers to add the module.
	   	getVeletaID();
	   	
	}
	
	/**
	 * Resets to the unknown state: both levels 10 (shown as "?"), button text "?", state 0, and
	 * panels hidden until an ID reply arrives.
	 */
	private void initScreen() {
		windLevel = 10;
		sunLevel = 10;
		updateTextLevels();
		mBaddVeleta.setText("?");
		veletaIDstate = 0;
		hideControls();
    }

    private void hideControls() {
		mLLwindView.setVisibility(View.GONE);
		mLLsunView.setVisibility(View.GONE);
    	mTVveletaID.setVisibility(View.GONE);
    }

    private void showControls() {
		mBaddVeleta.setText(R.string.remove);
		mLLwindView.setVisibility(View.VISIBLE);
		mLLsunView.setVisibility(View.VISIBLE);
    	mTVveletaID.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike hideControls, this also hides the add/remove button. Only result 21 makes it visible
     * again as a retry; after result 2 it stays hidden.
     */
    private void hideControlsERROR() {
    	hideControls();    
    	veletaIDstate = 0;
    	mBaddVeleta.setVisibility(View.GONE);
    }
    
   	/**
   	 * Install waits up to 45000 ms, against 5000 ms for the other commands. An "OPOK" reply gives
   	 * 43, no reply gives 2, and anything else gives 44.
   	 */
   	private void installVeleta() {
  		Message msgNex;
   		
	   	msgNex = new Message();
		msgNex.obj = "OPZI218,1,1/";
		msgNex.what = MSG_INSTALLVELETA;

		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

   	/**
   	 * Reached only from the delete confirmation dialog. "OPOK" gives 45, no reply gives 2, and
   	 * anything else gives 1.
   	 */
   	private void deleteVeleta() {
  		Message msgNex;
   		
	   	msgNex = new Message();
		msgNex.obj = "OPVD/";
		msgNex.what = MSG_DELETEVELETA;
		
		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

   	/**
   	 * Expected reply: four comma fields, the second an ID of three dash-separated numbers.
   	 */
   	private void getVeletaID() {
  		Message msgNex;
  		
	   	msgNex = new Message();
		msgNex.obj = "OPVG/";
		msgNex.what = MSG_GETVELETAID;
		
		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

   	/**
   	 * The third and fourth comma fields of the reply become windLevel and sunLevel.
   	 */
   	private void getVeletaLevels() {
  		Message msgNex;
   		
	   	msgNex = new Message();
		msgNex.obj = "R#218#1#1#0#0*V#65#0#0/";
		msgNex.what = MSG_GETLEVELS;
		
		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

   	private void setWindLevelTo(int levelTo) {
  		Message msgNex;
   		
	   	String msgLevelTo;
	   	// The level goes in as a decimal, so 7 gives "R#218#1#1#0#0*V#51#7#0/". A successful set
	   	// makes doInBackground return null, so nothing is posted; a failure posts 1.
	   	msgLevelTo = "R#218#1#1#0#0*V#51#" + String.valueOf(levelTo) + "#0/";
	   	
	   	msgNex = new Message();
		msgNex.obj = msgLevelTo;
		msgNex.what = MSG_SETLEVELS;
		
		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

   	private void setSunLevelTo(int levelTo) {
  		Message msgNex;
   		
	   	String msgLevelTo;
	   	// Same as setWindLevelTo, but with 52 in place of 51.
	   	msgLevelTo = "R#218#1#1#0#0*V#52#" + String.valueOf(levelTo) + "#0/";
	   	
	   	msgNex = new Message();
		msgNex.obj = msgLevelTo;
		msgNex.what = MSG_SETLEVELS;
		
		NTcommAsyncTask ntAsync = new NTcommAsyncTask();
		ntAsync.execute(msgNex);    		
    }

    /**
     * Sun 0 shows "-". Wind 0 is rewritten to 1 in the field itself, so wind never shows "-". For
     * example, a levels reply of "a,b,0,0" leaves wind at 1 and shows sun as "-". Values below 0
     * are shown as numbers.
     */
    public void updateTextLevels() {

    	if(sunLevel == 0)
    		mTVsunLevel.setText("-");
    	else if(sunLevel > 9)
    		mTVsunLevel.setText("?");
    	else
    		mTVsunLevel.setText(String.valueOf(sunLevel));

    	if(windLevel == 0)
    		windLevel = 1;   		
    	
    	if(windLevel > 9)
    		mTVwindLevel.setText("?");
    	else
    		mTVwindLevel.setText(String.valueOf(windLevel));
    	
    }

	/**
	 * Both builders are reused. handleMessage resets mAlertBox's title and message before each
	 * show.
	 */
	private void createAlertBox(){
		
        mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        mDeleteModulesAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        mDeleteModulesAlertBox.setTitle(R.string.delete);
        mDeleteModulesAlertBox.setMessage(R.string.want_to_delete);
        mDeleteModulesAlertBox.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No borrar la veleta
            }
        });        				        
        // Deletion only starts from this positive button, so it always follows a confirmation.
        mDeleteModulesAlertBox.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {                        	  
                deleteVeleta();
            }
        });        				        
	}
   
	@Override
	protected void onResume(){
	    super.onResume();
	    
	    // If the app returns from background, this clears the task and restarts it at MainActivity
	    // instead of keeping this screen.
	    if(MyLifecycleHandler.isApplicationInBackground()){
	    	  MyLifecycleHandler.setApplicationIsInForeground();
	    	  Log.i(LOG_TAG, "#################################################");
	    	  Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
	    	  Log.i(LOG_TAG, "#################################################\n\n");

	      //Restart your application from here
	         Intent restartIntent = Intent.makeRestartActivityTask(new Intent(getApplicationContext(),MainActivity.class).getComponent());
	         startActivity(restartIntent);
	    } 
  
	}
	
    private void setButtonsActions() {

       mBwindLevelIncrease.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'Aumentar WIND level'");
    		   // Range 1–9: below 9 it increments, at 9 it stays, and from the unknown 10 it jumps
    		   // to 5.
    		   if(windLevel < 9)
    			   windLevel++;
    		   else if (windLevel > 9)
    			   windLevel = 5;   			   
    		   updateTextLevels();
    	   }
       });

       mBwindLevelDecrease.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'Disminuir WIND level'");
    		   // Floor is 1 for wind; the unknown 10 jumps to 5.
    		   if(windLevel > 9)
    			   windLevel = 5;
    		   else if (windLevel > 1)
    			   windLevel--;
    		   updateTextLevels();
    	   }
        });
    
       mBsunLevelIncrease.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'Aumentar SUN level'");
    		   // Same as wind, except that 0 (shown "-") can be raised to 1.
    		   if(sunLevel < 9)
    			   sunLevel++;
    		   else if (sunLevel > 9)
    			   sunLevel = 5;
    		   updateTextLevels();
    	   }
       });

       mBsunLevelDecrease.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'Disminuir SUN level'");
    		   // Sun can go down to 0, which displays as "-".
    		   if(sunLevel > 9)    			   
    			   sunLevel = 5;    			   
    		   else if (sunLevel > 0)
    			   sunLevel--;
    		   updateTextLevels();
    	   }
       });
       
       mBwindGetLevel.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'GET LEVELS' WIND");
    		   // Both get buttons send the same query, which refreshes wind and sun together.
    		   getVeletaLevels();
    	   }
        });

       mBsunGetLevel.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'GET LEVELS' SUN");
    		   getVeletaLevels();
    	   }
        });

       mBwindApplyLevel.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'SET LEVELS' WIND");
    		   setWindLevelTo(windLevel);
    	   }
        });

       mBsunApplyLevel.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'SET LEVELS' SUN");
    		   setSunLevelTo(sunLevel);
    	   }
        });

       mBaddVeleta.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'ADD/REMOVE VELETA'");
    		   // The button's role depends on state. At 1 (installed) it asks to confirm deletion,
    		   // at 2 (not installed) it installs, and at 0 (unknown) it repeats the ID query.
    		   switch (veletaIDstate){
    		   case 1:
    			   if(!isFinishing())
    				   mDeleteModulesAlertBox.show();
    			   break;
    		   case 2:
    			   installVeleta();
    			   break;
    		   default:
    			   getVeletaID();
    			   break;
    		   }
    	   }
        });

       mBwindAdvanced.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'ADVANCED SETTINGS WIND'");
    	   }
        });

       mBsunAdvanced.setOnClickListener(new View.OnClickListener() {
    	   public void onClick(View v) {
    		   Log.d(LOG_TAG, "Pulsado 'ADVANCED SETTINGS SUN'");
    	   }
        });
	}

	/**
	 * Single-use task: each command creates and executes a fresh instance. Its Integer result is a
	 * handleMessage code, or null when there is nothing to report.
	 */
	private class NTcommAsyncTask extends AsyncTask<Message, Void, Integer> {

		/**
		 * Built at construction time. Every caller creates the task from UI code, so the dialog is
		 * created on the UI thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(ConfigVeleta.this,R.style.MyDialogTheme); 

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			// Non-cancelable, so the user cannot send another command until onPostExecute
			// dismisses it.
			dialog.show();    
			super.onPreExecute();
		}

		/*
		 * Envia el comando de MiVario y devuelve el codigo a procesar
		 * en handleMessage (null si no hay nada que procesar)
		 */
		@Override
		protected Integer doInBackground(Message... messages) {

			Message msgNexho = messages[0];

			// Recuperar el comando de MiVario del mensaje
	    	String dataSent = (String)msgNexho.obj;

			String dataRx;

	    	// Install and delete skip DirectMessage and only test the "OPOK" prefix, returning
	    	// early.
	    	if(msgNexho.what == MSG_INSTALLVELETA) {
	    		dataRx = mApplication.getConnection().sendDataAndRcvResp(dataSent,
	    				5,
	    				45000);

	    		if(dataRx == null)
	    			return 2;

	    		if (dataRx.startsWith("OPOK"))
	    			return 43;
   
	    		return 44;
	    		
	    	}

	    	if(msgNexho.what == MSG_DELETEVELETA) {
	    		dataRx = mApplication.getConnection().sendDataAndRcvResp(dataSent,
	    				5,
	    				5000);

	    		if(dataRx == null)
	    			return 2;

	    		if (dataRx.startsWith("OPOK"))
	    			return 45;
   
	    		return 1;
	    		
	    	}

			// Comandos que deben ir por DirectMessage
			String dataReceivedMM;
	    	dataReceivedMM = mApplication.getConnection().sendDataAndRcvResp(dataSent,
					5,
					5000);
	    	
			// No reply to the ID query means a connection failure (2), which hides everything. For
			// level commands it is reported as a command error (1).
			if (dataReceivedMM==null){
				if (msgNexho.what == MSG_GETVELETAID)
					return 2;
				else
					return 1;
			}
	    	
			// DirectMessage classifies the reply. OPER and ER are treated as errors, OK and
			// OK_PARAM are split on commas, and anything else falls to the default branch.
			switch(DirectMessage.getRespCode(dataReceivedMM)) {
			case OPER:
			case ER:
				switch (msgNexho.what){
				case MSG_GETVELETAID:
					return 2;
				case MSG_GETLEVELS:
					// A failed level read restores the unknown 10. The resulting code 1 calls
					// updateTextLevels, which then shows "?".
					windLevel = 10;   		
					sunLevel = 10;
					break;
				default:
					break;    				
				}
				return 1;
			case OK_PARAM:
			case OK: {
				String[] campos;
				campos = dataReceivedMM.split(",");

				switch (msgNexho.what){
				case MSG_GETVELETAID: {
					// For example, "X,12-34-56,3,4" splits into four fields with ID "12-34-56".
					// Any other field count gives 21.
					if(campos.length != 4) {
						Log.d(LOG_TAG, "La respuesta no es la esperada (!)");
						return 21;
					}

					Log.d(LOG_TAG, "ID veleta:"+campos[1]);
					Log.d(LOG_TAG, "     - Viento:"+campos[2]);
					Log.d(LOG_TAG, "     - Sol:"+campos[3]);

					String[] idParts = campos[1].split("-");
					if(idParts.length != 3) {
						Log.d(LOG_TAG, "Veleta ID error (!)");
						return 21;
					}

					// Un ID 0-0-0 o 255-255-255 indica que no hay veleta instalada
					if ((Integer.parseInt(idParts[0]) == 0 && Integer.parseInt(idParts[1]) == 0
							&& Integer.parseInt(idParts[2]) == 0)
							|| (Integer.parseInt(idParts[0]) == 255 && Integer.parseInt(idParts[1]) == 255
							&& Integer.parseInt(idParts[2]) == 255)) {
						Log.d(LOG_TAG, "Veleta NOT installed");
						// veletaID keeps its previous value here. Result 29 takes the hide path
						// because the state is 2.
						veletaIDstate = 2;
					} else {
						veletaID = campos[1];
						veletaIDstate = 1;
					}
					// Both outcomes return 29; handleMessage then branches on veletaIDstate.
					return 29;
				}
				case MSG_GETLEVELS: {
					if(campos.length != 4) {
						Log.d(LOG_TAG, "La respuesta no es la esperada (!)");
						windLevel = 10;   		
						sunLevel = 10;
						return 1;
					}
				
					Log.d(LOG_TAG, "Retornado:");
					Log.d(LOG_TAG, "     - Level Viento:"+campos[2]);
					Log.d(LOG_TAG, "     - Level Sol:"+campos[3]);

					// Written from the background thread and read on the UI thread only after
					// result 13 is handled.
					windLevel = Integer.valueOf(campos[2]);
					sunLevel = Integer.valueOf(campos[3]);					

					// Actualizamos el UI
					return 13;
				}
				default:
					// Reached by MSG_SETLEVELS on success, so a successful set shows no message.
					return null;
				}
			}
			default:
				Log.d(LOG_TAG, "Comando recibido desconocido o il\u00f3gico");
				// An unrecognised reply code is treated as an invalid ID (21) for the ID query and
				// as a command error (1) otherwise.
				if (msgNexho.what == MSG_GETVELETAID)
					return 21;
				else
					return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer msgIn) {

			// An IllegalArgumentException from dismissing the dialog is only logged, so the result
			// is still posted.
			try {
				if(dialog.isShowing())
					dialog.dismiss();			
			}catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "NTcommAsyncTask", e);
			}

			// A null result (a successful set) posts nothing.
			if (msgIn!=null)
				mInHandler.sendEmptyMessage(msgIn);
			super.onPostExecute(msgIn);
		}
	}

	/**
	 * Static, with a weak reference, so queued messages do not keep the activity alive. Messages
	 * that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		
		private final WeakReference<ConfigVeleta> mActivity; 

		IncomingHandler(ConfigVeleta activity) {
			mActivity = new WeakReference<ConfigVeleta>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ConfigVeleta activity = mActivity.get();
			if (activity != null) {
	        	activity.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Maps result codes to UI changes. 2 means no connection, 1 a command error, 43/44 install
	 * success or failure, 45 deleted, 29 ID received, 13 levels received, and 21 an invalid ID
	 * reply.
	 */
	private void handleMessage(Message msg){

		switch(msg.what)
		{
		case 2: {
			// Imposible conectar
			hideControlsERROR();
			
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			if(!isFinishing())
				mAlertBox.show();
			break;
		}
		case 1:{
			// Error de comando

			updateTextLevels();
			
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			if(!isFinishing())
				mAlertBox.show();			
			break;
		}
		case 43:{
			// Veleta instalada: pasaremos a obtener el ID de la veleta
			
			windLevel = 5;   		
			sunLevel = 5;
			updateTextLevels();				
			// Starts a new ID query. The state is set to 1 immediately, but that query's reply
			// sets it again before its 29 arrives.
			getVeletaID();
			
			veletaIDstate = 1;
			break;
		}
		case 45:{
			// Veleta borrada
			
			mBaddVeleta.setText(R.string.add);
			veletaIDstate = 2;
			hideControls();
			
			break;
		}
		// veletaIDstate was already set by doInBackground, which decides between showing the ID
		// with the panels and offering to add.
		case 29: {
			// ID de la veleta recibido
			if (veletaIDstate == 1)
			{
				mTVveletaID.setText(veletaID);
				showControls();
			}
			else
			{
				veletaIDstate = 2;
				mBaddVeleta.setText(R.string.add);
				
				hideControls();
			}
			break;
		}
		case 13: {
			// Niveles recibidos
			updateTextLevels();			
			break;
		}
		// Install failed: the module is treated as not installed, so the button offers to add it
		// again.
		case 44:{
			// No se pudo instalar la veleta
			
			mAlertBox.setTitle(R.string.add_module);
			mAlertBox.setMessage(R.string.impossible_add_mod);
			if(!isFinishing())
				mAlertBox.show();			
			
			mBaddVeleta.setText(R.string.add);
			hideControls();
			veletaIDstate = 2;
			break;
		}
		// Shows the button again as a retry. In state 0, pressing it repeats the ID query.
		case 21:{
			// Respuesta de ID no valida

			hideControlsERROR();
			mBaddVeleta.setVisibility(View.VISIBLE);
			mBaddVeleta.setText(R.string.retry);
			veletaIDstate = 0;
			
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			if(!isFinishing())
				mAlertBox.show();
			
			break;
		}
		default:
			break;
		}		
	}   
	
}
