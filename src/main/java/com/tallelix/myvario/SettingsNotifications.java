/*
 * Lets the user turn push notifications on or off with a toggle and offers a password-protected
 * menu option for clearing notifications. A toggle click runs toggleNotifsAsyncTask. It reads the
 * "sentTokenToServer" preference and starts either the unregistration or the registration service.
 * That service's "registrationComplete" local broadcast triggers updateUI, which re-reads the
 * preference, updates the toggle and ends the progress state. flag_changingNotif is shared across
 * these steps, so a toast appears only for changes the user started. The menu path loads the
 * installation password from the database and shows the password dialog. The clear dialog opens
 * only if the typed text matches.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SettingsNotifications extends Activity
{

	private NexhoApplication mApplication = null;


	/**
	 * Cached copy of the "sentTokenToServer" preference, refreshed by updateEstadoNotificaciones.
	 * It decides whether a toggle click registers or unregisters.
	 */
	private boolean NotificacionesActivas = false;
	private static final String LOG_TAG = "FCM_SettingsNotif";
	
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private ProgressBar mRegistrationProgressBar;
    
	/**
	 * Request code passed to the Play Services error dialog built in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private ToggleButton toggleNotifications;
	
	AlertDialog.Builder mPasswordDialog;
	/**
	 * Expected password, loaded from the database each time the clear-notifications menu item is
	 * chosen; the password dialog compares the typed text against it.
	 */
	private String mClearNotifPwd;
	private AlertDialog.Builder mClearNotifsDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_notifications);

	    mApplication = (NexhoApplication) getApplication();
	    
	    createDialogs();

	    toggleNotifications = (ToggleButton)findViewById(R.id.tb_notifications);
	    updateEstadoNotificaciones();

	    
	    mRegistrationProgressBar = (ProgressBar) findViewById(R.id.registrationProgressBar);
	    // Runs updateUI on each "registrationComplete" broadcast sent while it is registered.
	    mRegistrationBroadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            updateUI();
	        }
	    };
	    
	    toggleNotifications.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new task is created per click, because an AsyncTask instance can only be
				// executed once.
				new toggleNotifsAsyncTask().execute();
			}
		});
	    
	    Log.d(LOG_TAG, getString(R.string.token_error_message));
	    
	    updateUI();
	}
	
	/**
	 * Set in onPreExecute and cleared by updateUI, so the result toast appears only once after a
	 * user-started change and not on plain screen refreshes.
	 */
	boolean flag_changingNotif = false;
	protected void onResume() {
		super.onResume();
		
	    // Registered here and unregistered in onPause, so broadcasts arriving while the screen is
	    // paused do not reach updateUI.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
	            new IntentFilter("registrationComplete"));

		if (MyLifecycleHandler.isApplicationInBackground())
		{
	        MyLifecycleHandler.setApplicationIsInForeground();
	        Log.i(LOG_TAG,"#################################################");
	        Log.i(LOG_TAG,"####### RE-INICIO (!) venimos de BackGround #####");
	        Log.i(LOG_TAG,"#################################################" + "\n\n");
			startActivity(
					Intent.makeRestartActivityTask(
							new Intent(getApplicationContext(),MainActivity.class).getComponent()));
	
		}
	}
	
	    

	
	@Override
	protected void onPause() {
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
	    super.onPause();
	}
	

	private void updateEstadoNotificaciones()
	{
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // A missing key reads as false, so a device that never sent its token counts as inactive.
	    NotificacionesActivas = sharedPreferences.getBoolean("sentTokenToServer", false);
	    
	    Log.i(LOG_TAG, "NotificacionesActivas:"+NotificacionesActivas);
	    Log.i(LOG_TAG, "Token:"+sharedPreferences.getString("", ""));
	    
	}
	
	   // Aqui actualizamos la UI en funcion del estado de las notificaciones
	   private void updateUI() {
		   
		   mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
		   toggleNotifications.setEnabled(true);
		   
		   
		    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		    // contains() is checked instead of the boolean so that an unset preference leaves the
		    // toggle as it is. For example, on first use with no key stored, a user-started change
		    // only shows the deactivated toast and clears the flag.
		    boolean isNotifsActive = sharedPreferences.contains("sentTokenToServer");
		    
		    if (isNotifsActive){
			    updateEstadoNotificaciones();
			    if (NotificacionesActivas) {
			    	toggleNotifications.setChecked(true);
			    	// A toast is shown only when this refresh follows a toggle click; the flag is
			    	// then cleared below.
			    	if (flag_changingNotif==true)
			    		Toast.makeText(getApplicationContext(), R.string.gcm_send_message, Toast.LENGTH_LONG).show();
			        Log.i(LOG_TAG, "FCM: ----- ***** Notificaciones Activas ***** -----");
			    }
			    else
			    {
			    	toggleNotifications.setChecked(false);
			    	if (flag_changingNotif==true)
			    		Toast.makeText(getApplicationContext(), R.string.notif_deactivate_title, Toast.LENGTH_LONG).show();
			        Log.i(LOG_TAG, "FCM: ----- ***** DESACTIVADAS las notificaciones ***** -----");
			    }
			    flag_changingNotif = false;
		    }
		    else
		    {
			    if (flag_changingNotif==true){
		    		Toast.makeText(getApplicationContext(), R.string.notif_deactivate_title, Toast.LENGTH_LONG).show();
		    		flag_changingNotif = false;
			    }
		    }
	    }


	private boolean checkPlayServices() {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    // Any result other than SUCCESS returns false, so the caller starts no registration
	    // service.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	            // The dialog is built and shown on the UI thread, as this runs inside
	            // doInBackground.
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    apiAvailability.getErrorDialog(SettingsNotifications.this, resultCode,
	                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
	                }
	            });
	        } else {
	            Log.i(LOG_TAG, "This device is not supported.");
	            // The device cannot be fixed by the user, so the screen is closed.
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}	
	

	
	// =======================================================================
	// PARTE PARA EL MENU CON LA OPCION DE BORRAR NOTIFICACIONES
	// =======================================================================
	// AL PULSAR LA OPCION DE MENU
	// 1-> MOSTRAMOS EL DIALOGO PARA INTRODUCIR LA CONTRASEÑA
	// 2-> SI LA CONTRASEÑA ES CORRECTA, MOSTRAMOS EL DIALOGO DE BORRADO
	// =======================================================================	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.clearnotifs_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The password is loaded before the dialog is built, so the Accept handler compares
        // against the current stored value.
        case R.id.menu_clear_notifs:

        	// Si estamos en blanco, utilizamos clave por defecto
        	mClearNotifPwd = getInstallationPassword();
        	
        	// Mostrar dialogo para pedir password
        	askForPassword(true);
            return true;
            
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}	
	
	private void askForPassword(boolean showRequest) {

        // Creando campo editable para introducir clave. Lo incluiremos al dialogo de contraseña
        final EditText editText = new EditText(this);
        // The password transformation masks the typed characters, and the flags turn off keyboard
        // suggestions for the field.
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
	    // Back and outside touches do not close the dialog; only Cancel or Accept do.
	    mPasswordDialog.setCancelable(false);
        
    
	    // The title switches to a wrong-password message when this is called with false; the menu
	    // handler always passes true.
	    if (showRequest)
		    mPasswordDialog.setTitle(R.string.config_pwd);
	    else
		    mPasswordDialog.setTitle(R.string.wrong_pwd);

	    mPasswordDialog.setView(editText);
	    mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        } // Si CANCEL pues nada
	    });
    	mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            // The keyboard is hidden before any further dialog is shown, so it does not stay
	            // over the next window.
	            imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	         // preparing password comparison
	            if (editText.getText().toString().equals(mClearNotifPwd)) {
                    Log.d(LOG_TAG,"Login correcto");
                    try {
	                	// BadTokenException is thrown when the activity window is no longer valid,
	                	// for example while it is finishing. It is caught and logged so the app
	                	// does not crash.
	                	mClearNotifsDialog.show();
	                } catch(WindowManager.BadTokenException e) {
	                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
	                }
	            }
                else {
                    Log.d(LOG_TAG,"Login incorrecto");
                }
	            
	        }
	    });  
	    try {
	    	mPasswordDialog.show();
	    } catch(WindowManager.BadTokenException e) {
	        Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
	    }  
	  }

    
    private void createDialogs()
    {
	    // Built once in onCreate and reused; it is shown only after a correct password.
	    mClearNotifsDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
	    mClearNotifsDialog.setTitle(R.string.clear_notifs);
	    mClearNotifsDialog.setMessage(R.string.clear_notifs_msg);
	    mClearNotifsDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        } // Si CANCEL pues nada
	    });
	    mClearNotifsDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
	        // Confirming only writes a log line.
	        public void onClick(DialogInterface dialog, int which) {
	        	Log.d(LOG_TAG,"PROCEDER A BORRAR LOS DATOS!!");
	        }
	    });
    }
    
    private String getInstallationPassword() {

    	String ret = null;
	    SQLiteDatabase db = mApplication.getDb();
	    Cursor cursor = null;
	    try {
	        // The query has no where clause, so only the first row of General is used.
	        cursor = db.query("General",		//  en tabla General
	                            new String[] { "instalationPassword" },			    // obtener el campo instalationPassword
	                            null,					// con condicion where
	                            null,					// sin argumentos al where
	                            null,					// sin group-by
	                            null,				    // sin having
	                            null);     				// sin especificar order-by
	          
	        if(cursor.moveToFirst()){
        	  //Si es null utilizamos la clave por defecto    
	    	  ret = cursor.getString(0);
	    	  // A stored null falls back to a fixed default password.
	    	  if (ret==null)
	    		  ret = "myvario";
	          // Returning from inside try still runs the finally block, so the cursor is closed on
	          // this path as well.
	          return ret;
	        }
	        
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	// On a query failure the screen closes and the method falls through to return null.
	    	finish();
	    } finally {
	        if (cursor != null && !cursor.isClosed()) {
	          cursor.close();
	        }
	    }
	    // Reached when General has no rows or the query failed.
	    return null;
    }	

	private class toggleNotifsAsyncTask extends AsyncTask<Void,Void,Integer>{

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the work starts. It shows progress and disables the
			// toggle so a second click cannot start a parallel change.
			mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
			toggleNotifications.setEnabled(false);
		    flag_changingNotif = true;
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			
		    // The preference is re-read rather than trusting the cached field, because another
		    // flow may have changed it since the last refresh.
		    updateEstadoNotificaciones();
		    
		    // For example, with sentTokenToServer true the click unregisters, and with it false or
		    // missing the click registers. The service then broadcasts "registrationComplete",
		    // which updateUI turns into the new toggle state.
		    if (NotificacionesActivas) {
		        Log.i(LOG_TAG, "FCM: Eliminando registro");
		        Intent intent = new Intent(SettingsNotifications.this, UnRegistrationIntentService.class);
		        startService(intent);
		        LocalBroadcastManager.getInstance(SettingsNotifications.this).registerReceiver(mRegistrationBroadcastReceiver,
		                    new IntentFilter("registrationComplete"));
		    } else {
		        Log.i(LOG_TAG, "FCM: Iniciando registro");
		        // Start IntentService to register this application.
		        if (checkPlayServices()) {
		            Intent intent = new Intent(SettingsNotifications.this, RegistrationIntentService.class);
		            startService(intent);
		            LocalBroadcastManager.getInstance(SettingsNotifications.this).registerReceiver(mRegistrationBroadcastReceiver,
		                    new IntentFilter("registrationComplete"));
		        }
		    }
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// This hides the bar while leaving its space in the layout. updateUI sets it to GONE
			// later, once the broadcast arrives.
			mRegistrationProgressBar.setVisibility(ProgressBar.INVISIBLE);
			super.onPostExecute(result);
		}
		
	}
}
