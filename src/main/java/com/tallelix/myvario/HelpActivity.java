/*
 * Shows information about the connected device: app version, server address and port, firmware and
 * installation identifiers. onCreate first checks the application's installation and blocking
 * state, and in either case shows only an alert. Otherwise it shows the connection address and
 * runs QueryAsyncTask. That task sends a query in the background, stores the reply fields in
 * member strings and returns a code. The code goes to IncomingHandler, whose handleMessage shows
 * the fields or an error alert on the UI thread. Two text links open web pages in a browser.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.DirectMessage;

import java.lang.ref.WeakReference;

/**
 * 
 * Pantalla de información del dispositivo Nexho
 * 
 *
 */
public class HelpActivity extends Activity {

	
	// TAG para logs en runtime
	/** Declared in code to filterLogs */
	private String LOG_TAG = "HelpActivity";
	
	private TextView mTVinstId;
	private TextView mTVip;
	private TextView mTVport;
	private TextView mTVfirmware;
	private TextView mTVidu;
	private TextView mTVwebLink;
	private TextView mTVwebLinkPrivacyPolicy;
	
	// Instancia de la clase Application (usada para mantener la conexión)
	private NexhoApplication mApplication = null;
	/**
	 * A single builder is reused: each show() builds a new dialog from whatever title and message
	 * were set last.
	 */
	private AlertDialog.Builder mAlertBox;
	
	private IncomingHandler mInHandler;
	
	/**
	 * Filled in the background by QueryAsyncTask and read only after its onPostExecute sends code
	 * 14.
	 */
	private String mIdaIdb;
	private String mIdu;
	private String mFirmware;

	/**
	 * Creamos los elementos del layout
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help_info);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView tv= (TextView)findViewById(R.id.textTitle);
        tv.setText(R.string.help_title);
		
		// Obtenemos la referencia al objeto global
        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);
        
        // AlertDialog
        createAlertDialog();
        
        mTVwebLink = (TextView)findViewById(R.id.tv_web_link);
        mTVwebLinkPrivacyPolicy = (TextView) findViewById(R.id.tv_web_link_privacy_policy);
        mTVfirmware =  (TextView)findViewById(R.id.tv_help_firmware);
        mTVinstId = (TextView)findViewById(R.id.tv_help_inst_id);
        mTVip = (TextView)findViewById(R.id.tv_help_ip);
        mTVport = (TextView)findViewById(R.id.tv_help_port);
        mTVidu = (TextView)findViewById(R.id.tv_help_idu);
        
        TextView tvVersionName = (TextView)findViewById(R.id.tv_version_name);
        try {
			// Shown as "v" plus the package's version name; on failure the view keeps its layout
			// text.
			tvVersionName.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        setListeners();
        
        //Mostramos mensaje de desincronizacion y bloqueo respectivamente
        if(mApplication.isWrongInstallation()) {
        	mAlertBox.setTitle(R.string.resynchronization_title);
        	mAlertBox.setMessage(R.string.resynchronization_msg);
        	mAlertBox.show();
        } else if(mApplication.areCommunicationsBlocked()) {
        	mAlertBox.setTitle(R.string.wrong_installation_title);
        	mAlertBox.setMessage(R.string.wrong_installation_msg);
        	mAlertBox.show();
        }
        else {
        	// Mostramos información de conexión
        	setURLInfo();
        	 		
			new QueryAsyncTask().execute();	 
        }
	}
	
	@Override
	protected void onResume() {
        super.onResume();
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
	
	/**
	 * Creación de dialogo alertbox.
	 */
	private void createAlertDialog() {
		// Only the positive button is set here; the title and message are set before each show().
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
	}
	
	/**
	 * Setting click listener to the web-link below.
	 */
	private void setListeners() {
		mTVwebLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.heating-vendor.example"); 
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		
		mTVwebLinkPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.url_privacy_policy)); 
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});		
	}
	
	/**
	 * Shows the server's address and port.
	 */
	private void setURLInfo() {
		// The address stays an empty string if getAddressAsString throws, so the IP view is left
		// unchanged.
		String url = "";
		try {
			url = mApplication.getConnection().getAddressAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int port = mApplication.getConnection().getPort();
		
		// When getNT_IP returns a value, it replaces the connection address and the port is fixed
		// to 6653; through the gateway type a tag marks the server, so server index 1 gives "<ip>
		// [S2]".
		if(mApplication.getNT_IP() != null) {
			
			url = mApplication.getNT_IP();
			port = 6653;
			if(mApplication.getConnection().getConnectionType() == UDPConnection.ConnType.GATEWAY_NODE_JS) {
				if(mApplication.getNodeServerInUse() == 0) {
					url += " [S1]";
				} else {
					url += " [S2]";
				}
			}
		}
		
		// A zero port or an empty address leaves the matching view with its layout text.
		if(port != 0)
			mTVport.setText(String.valueOf(port));
		
		if(url != null && !url.equalsIgnoreCase(""))
			mTVip.setText(url);
	}
		
	private void handleMessage(Message msg) {
		switch (msg.what) {
			// Code 0 reshows the alert with its current title and message.
			case 0:
					if(!isFinishing()) {
						mAlertBox.show();
					} 
					break;
			case 1:
				// Error de comando
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				if(!isFinishing()) {
					mAlertBox.show();
				}
					
				break;
			case 2:
				// Sin conexión
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				if(!isFinishing()) {
					mAlertBox.show();
				}
					break;
			// Code 14 is the success code returned by QueryAsyncTask.
			case 14:
				// Consulta correcta
				mTVfirmware.setText(mFirmware);
				mTVinstId.setText(mIdaIdb + "/" + mIdu);
	         	mTVidu.setText(mIdu);
	         	break;
		}
	}
	
	           
	/**
	 *
	 *  Tarea asíncrona que consulta el firmware y los identificadores de la instalación
	 *
	 */
	private class QueryAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		private ProgressDialog dialog = new ProgressDialog(HelpActivity.this, R.style.MyDialogTheme);
		 
		@Override
	    protected void onPreExecute() {
			// Se despliega el spinner de carga
	        dialog.setMessage(getString(R.string.checking));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        dialog.show();
	        super.onPreExecute();
	    }

	    /**
	     * Returns 14 on a valid reply, 1 on a short or unexpected reply, and 2 when no reply
	     * arrives.
	     */
	    protected Integer doInBackground(Void... params) {    	 
	    	// OPF/
	         String resp = mApplication.getConnection().sendDataAndRcvResp("OPF/", 5, 5000);
	                   
	        if(resp != null) {
	        	String[] fields = resp.split(",");
            
	            switch (DirectMessage.getRespCode(resp)) {
	             case OK_PARAM:
	            	
	            	 // Index 3 is read, so at least four fields are required; fields 1 to 3 are
	            	 // firmware and the two identifier parts.
	            	 if(fields.length < 4){
	     					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
	     					return 1;
	     				} else {				 
				    		mFirmware = fields[1];
				    		mIdaIdb = fields[2];
				    		mIdu = fields[3];
				    		
				    		return 14;
	     				}
	            	 
	             default: 
		                Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
		                return 1;
		            }
	            
	        }
	        else {
	        	return 2;
	        }                           	        
	    }
	    
	    
	    protected void onPostExecute(Integer id) {
	    	// Ocultamos el spinner de refresco
	    	 try {
	        	if (dialog.isShowing()) {
	                dialog.dismiss();
	            }
			   } catch (IllegalArgumentException e) {
				   Log.e(LOG_TAG, "QueryAsyncTask.onPostExecute()", e);
		    }
	        
	    	// The result code becomes Message.what, and handleMessage maps it to an alert or to
	    	// filling the views.
	    	if(id != null) mInHandler.sendEmptyMessage(id);   
	                       
	        super.onPostExecute(id);
	    }
	};

	 static class IncomingHandler extends Handler {
	        /**
	         * Weak reference, so a message posted after the activity is gone is ignored.
	         */
	        private final WeakReference<HelpActivity> mActivity;
	        IncomingHandler(HelpActivity activity) {
	          mActivity = new WeakReference<HelpActivity>(activity);
	        }
	        
	        @Override
	        public void handleMessage(Message msg) {
	        	HelpActivity activity = mActivity.get();
	            if (activity != null) {
	                activity.handleMessage(msg);
	            }
	        }
	    }
}
