/*
 * Finds cameras on the current Wi-Fi network, lists them, and installs the one the user taps.
 * onCreate starts DiscoverCamerasTask. That task asks the application's server connection for the
 * cameras' last IP octets and ports, probes each camera over HTTP, and hands the ones that answer
 * to CameraAdapter. A tap starts AddCameraTask, which pushes the gateway and DNS to the camera,
 * reboots it, and polls until it answers. It then registers the camera with the server under the
 * chosen zone, stores it, and posts message 22 through IncomingHandler to open CameraEdition. Both
 * tasks report failures by publishing dialog ids that the UI thread turns into showDialog calls.
 */
package com.tallelix.myvario.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.DataBaseHelper;
import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Actividad donde se busca y se muestra la lista de cámaras disponibles
 *
 */
@SuppressLint("DefaultLocale")
public class CameraSelectionList extends ListActivity {

	/**
	 * Outer log tag; DiscoverCamerasTask declares its own LOG_TAG that hides this one, and
	 * AddCameraTask names this one explicitly through CameraSelectionList.this.
	 */
	private static final String LOG_TAG = "CameraSelectionList";
	
	/**
	 * Request code for CameraEdition; onActivityResult acts on it whatever result code comes back.
	 */
	private static final int REQUEST_CAMERA_EDITION = 1;
	
	/**
	 * Dialog ids for showDialog; the tasks publish them as progress values, and onCreateDialog
	 * builds the matching alert.
	 */
	private static final int DIALOG_NO_CONNECTION = 0;
	private static final int DIALOG_OPER = 2;
	private static final int DIALOG_NO_CAMERAS = 3;
	private static final int DIALOG_WIFI_NEEDED = 4;
	private static final int DIALOG_RESTART_CAMERA = 5;
	private static final int DIALOG_NEXHONT_FIRMWARE_ERROR = 6;
	private static final int DIALOG_SERVER_COMM_ERROR = 7;
	private static final int DIALOG_CAMERA_NOT_FOUND = 8;
	
	/**
	 * Progress value that is not a dialog id: AddCameraTask.onProgressUpdate only changes the
	 * progress text for it, so it must stay distinct from every DIALOG_ value.
	 */
	private static final int REBOOTING_CAMERA = 10;
	
	/**
	 * Milliseconds slept after the reboot request before the first poll of the camera.
	 */
	private static final int FIRST_TIMETOUT = 20000;
	/**
	 * Milliseconds used twice: as the timeout given to the polling CameraConnection and as the
	 * sleep after each failed poll.
	 */
	private static final int RETRY_TIMETOUT = 5000;
	/**
	 * Poll limit; besides the first 20 s, the sleeps alone add up to 10 × 5 s = 50 s before
	 * installation is given up, plus the time each failed request takes.
	 */
	private static final int INSTALLATION_RETRIES = 10;
	
	/**
	 * Created in onCreate on the UI thread, so messages posted from a task's doInBackground are
	 * handled on that thread.
	 */
	private IncomingHandler	mInHandler;
	/**
	 * Read from the "zones" extra; each discovered Camera gets it, and AddCameraTask uses its code
	 * to look up sensors.
	 */
	private Zone mZoneChoice = null;					// Zona elegida previamente para la instalación
	/**
	 * List handed to the adapter at creation; after a discovery the adapter is pointed at the
	 * task's own list through setList.
	 */
	private List<Camera> mCameraList;					// Lista de cámaras encontradas
	private CameraAdapter mCameraAdapter;				// Adaptador para el listview con cámaras
	private NexhoApplication mApplication;				// Entorno de la Aplicación
	/**
	 * Uses the default camera credentials; serves the parameter probe, the network setup and the
	 * reboot request.
	 */
	private DefaultCameraConnection mCamConn; 			// Comunicaciones con la cámara
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, or
		// the custom title is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.camera_selection_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);
		((TextView) findViewById(R.id.dialog_title)).setText(R.string.camera_new_cameras_available);
		
		// Leaving through Cancel or Back reports RESULT_CANCELED; only onActivityResult switches
		// the result to RESULT_OK.
		setResult(RESULT_CANCELED);
		
		mApplication = (NexhoApplication) this.getApplication();
		mInHandler  = new IncomingHandler(this);

		mZoneChoice = (Zone) getIntent().getSerializableExtra("zones");
		mCameraList = new ArrayList<Camera>();
		mCameraAdapter = new CameraAdapter(this, R.layout.camera_list_item, R.id.tv_camera_list_name, mCameraList);
		setListAdapter(mCameraAdapter);
		
		((Button) findViewById(R.id.b_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The connection must exist before discovery starts, because
		// DiscoverCamerasTask.doInBackground uses it.
		mCamConn = new DefaultCameraConnection(Camera.DEFAULT_USER, Camera.DEFAULT_PWD);
		
		(new DiscoverCamerasTask()).execute();
	}
	

	@Override
	protected void onResume() {
		
		super.onResume();
		// When the app returns from background, the foreground flag is set first and the whole
		// task is restarted at MainActivity. makeRestartActivityTask clears the existing task,
		// this activity included.
		if(MyLifecycleHandler.isApplicationInBackground())
		{
			MyLifecycleHandler.setApplicationIsInForeground();
			
			Log.i("CameraSelectionList", "#################################################");
			Log.i("CameraSelectionList", "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i("CameraSelectionList", "#################################################\n\n");

			Intent restartApp_intent = new Intent(getApplicationContext(), MainActivity.class);

			startActivity(Intent.makeRestartActivityTask(restartApp_intent.getComponent()));

		}
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.new_cameras, menu);
		return true;
		
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
	        case R.id.menu_refresh:
	        	// Empties the adapter before rediscovering, so stale entries are not shown during
	        	// the new search.
	        	mCameraAdapter.clear();
	        	(new DiscoverCamerasTask()).execute();
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
        }
		
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {

		// Each id gets a non-cancelable alert whose OK button only dismisses it. If a builder
		// throws BadTokenException, the case breaks out and the method falls through to super,
		// which returns no dialog.
		switch (id)
		{
			case DIALOG_NO_CONNECTION:
			
				try {
					return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
							.setCancelable(false)
							.setTitle(R.string.impossible_conn)
							.setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									// No hacemos nada especial 
								}
							})		
							.create();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
				break;
				
	    	case DIALOG_OPER:
	    	
	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setTitle(R.string.op_err)
	    					.setMessage(R.string.impossible_add_mod)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
	    					.create();
	    		} catch (WindowManager.BadTokenException e) {
	    			Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
	    		}
	    		break;
	    	
	    	case DIALOG_NO_CAMERAS:

	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setMessage(R.string.cameras_not_found_msg)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
				    		.create();
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
	    		break;
	    		
	    	case DIALOG_WIFI_NEEDED:

	    			try {
	    				return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    						.setCancelable(false)
	    						.setTitle(R.string.wifi_comm_required_title)
	    						.setMessage(R.string.wifi_comm_required_title)
	    						.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
					    			public void onClick(DialogInterface dialog, int which) {
					    				// No hacemos nada especial 
					    			}
				    			})		
					    		.create();
	    			} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
					}
	    			break;
					
	    	case DIALOG_RESTART_CAMERA:
	    	
	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setTitle(R.string.reset_camera_title)
	    					.setMessage(R.string.reset_camera_msg)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
	    					.create();
	    		} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
	    		break;
	    		
	    	case DIALOG_NEXHONT_FIRMWARE_ERROR:
	    	
	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setTitle(R.string.error_nexhont_firmware_title)
	    					.setMessage(R.string.error_nexhont_firmware_msg)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
	    					.create();
	    		} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
	    		break;
	    		
	    	case DIALOG_SERVER_COMM_ERROR:
	    	
	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setTitle(R.string.server_comm_error_title)
	    					.setMessage(R.string.server_comm_error_msg)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
	    					.create();
	    		} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
	    		break;
	    		
	    	case DIALOG_CAMERA_NOT_FOUND:
	    	
	    		try {
	    			return (new AlertDialog.Builder(this, R.style.MyDialogTheme))
	    					.setCancelable(false)
	    					.setTitle(R.string.cam_installation_not_found_title)
	    					.setMessage(R.string.cam_installation_not_found_ms)
	    					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
				    			public void onClick(DialogInterface dialog, int which) {
				    				// No hacemos nada especial 
				    			}
				    		})		
	    					.create();
	    		} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "BadTokenException: " +e.getMessage());
				}
	    		break;
				
			default:
		    	return super.onCreateDialog(id);
		}
		
		// Reached only after a BadTokenException was caught in one of the cases above.
		return super.onCreateDialog(id);
		
	}
	

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		
		// Position is zero-based, so the log shows it plus one.
		Log.d(LOG_TAG, "Pulsada la cámara " +String.valueOf(position + 1));
		
		// The tapped Camera comes straight from the adapter's getItem and is installed in the
		// background.
		Camera camera = (Camera)l.getItemAtPosition(position);
		(new AddCameraTask()).execute(camera);
		
	}
	
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Any outcome of CameraEdition ends this screen with RESULT_OK, because AddCameraTask has
    	// already stored the camera before CameraEdition opens.
    	if (requestCode == REQUEST_CAMERA_EDITION) {

    		setResult(RESULT_OK);
    		finish();
    		
    	}
    	
    }
    	
    
    private String getGatewayIP() {
    	
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (mWifi != null && mWifi.isConnected()) {

    		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    		int ipAddress = dhcpInfo.gateway;

    		String ip = String.format("%d.%d.%d.%d", 
    									(ipAddress & 0xFF),
    									(ipAddress >> 8 & 0xFF), 
    									(ipAddress >> 16 & 0xFF),
    									(ipAddress >> 24 & 0xFF));
    		
    		
    		return ip;
    		
    	}

    	return null;
    	
    }
    
    
    /**
     * Same decoding as getGatewayIP but for the first DNS server; AddCameraTask needs both values
     * to be non-null.
     */
    private String getDnsIP() {
    	
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (mWifi != null && mWifi.isConnected()) {

    		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    		int ipAddress = dhcpInfo.dns1;

    		String ip = String.format("%d.%d.%d.%d", 
    									(ipAddress & 0xFF),
    									(ipAddress >> 8 & 0xFF), 
    									(ipAddress >> 16 & 0xFF),
    									(ipAddress >> 24 & 0xFF));		
    		
    		return ip;
    		
    	}
    	
    	return null;
    	
    }

    
	/**
	 * Manejador de mensajes de la activity
	 *
	 */
	static class IncomingHandler extends Handler {
		
		/**
		 * Weak reference, so a queued message does not keep a finished activity alive; if the
		 * activity is gone, the message is dropped.
		 */
		private final WeakReference<CameraSelectionList> mActivity;
		
		IncomingHandler(CameraSelectionList activity) { mActivity = new WeakReference<CameraSelectionList>(activity); }

		@Override
		public void handleMessage(Message msg) {
			
			CameraSelectionList activity = mActivity.get();
			if (activity != null) activity.handleMessage(msg);
			
		}
		
	}

	
	/**
	 * Función a la que se llama desde IncomingHandler que trata los mensajes recibidos
	 * 
	 * @param msg mensaje recibido
	 */
    private void handleMessage (Message msg) {

    	// Only message 22 is acted on; any other what value, such as 16 from updateCameraParams or
    	// a code from AddCameraTask.onPostExecute, is ignored here.
    	switch (msg.what) {

    		// Cámara instalada: se abre su edición
    		case 22:
    			if (msg.obj != null) {
    				Camera camera = (Camera) msg.obj;
    				// The camera in msg.obj was already inserted into the database by
    				// AddCameraTask; the edition screen's result returns through onActivityResult.
    				Intent intent = new Intent(CameraSelectionList.this, CameraEdition.class);
    				intent.putExtra("Camera", camera);
    				startActivityForResult(intent, REQUEST_CAMERA_EDITION);
    			}
    			break;

    	}    	
    	
    }
    
    
	/**
	 * AsyncTask que busca las cámaras que hay conectadas a la red wifi
	 * 
	 *
	 */
    private class DiscoverCamerasTask extends AsyncTask<Void, Integer, List<Camera>> {

		private final String LOG_TAG = "CameraSelectionList.DiscoverCamerasTask";

		/**
		 * Built in the constructor, which runs wherever execute() is called; here that is always
		 * the UI thread.
		 */
		private ProgressDialog dialog;
		
		
        /**
         * Constructor
         * 
         */
    	private DiscoverCamerasTask () {
    		dialog = new ProgressDialog(CameraSelectionList.this, R.style.MyDialogTheme);
    	}

        @Override
        protected void onPreExecute() {
        	
        		dialog.setMessage(getString(R.string.buscando));
        		dialog.setCancelable(false);
        		dialog.setIndeterminate(true);
        		dialog.show();
        	
        		super.onPreExecute();
           	
        }

        
    	@SuppressLint("LongLogTag") @Override
    	protected List<Camera> doInBackground (Void... nothing) {
			
    		List<Camera> camList = new ArrayList<Camera>();
    				
			// A null reply means no server connection. A bare "OPOK" means no cameras, and the
			// empty list leads to DIALOG_NO_CAMERAS. "OPOK," followed by octet,port pairs lists
			// cameras. Anything else is an operation error.
			String response = mApplication.getConnection().sendDataAndRcvResp("OPJ/", 5, 5000);
			if (response == null) {
				publishProgress(DIALOG_NO_CONNECTION);
				return null;
			} else if (response.equals("OPOK")) {
				return camList;
			} else if (response.startsWith("OPOK,")) {
				
				// Drops the "OPOK," prefix. For "OPOK,20,80,21,81" this gives four fields and two
				// cameras. "OPOK," alone splits to one empty field, an odd count, and so shows
				// DIALOG_OPER.
				String cams = response.substring(5);
				String[] camsInfo = cams.split(",");
				int length = camsInfo.length;
				
				if ((length % 2) != 0) {
					publishProgress(DIALOG_OPER);
					return null;
				}
				
				// Salimos si no hay conexión wifi
				String ipAddress = getGatewayIP();
				if (ipAddress == null) {
					publishProgress(DIALOG_WIFI_NEEDED);
					return null;
				}
				
				String baseIPAddress = Camera.get3FirstIPFields(ipAddress);
				for (int i=0; i < (length/2); i++) {
					
					// Even indexes hold the last IP octet and odd indexes the port, so pair i
					// reads fields 2i and 2i+1.
					String lastIPField = camsInfo[i * 2];
					ipAddress = baseIPAddress + "." + lastIPField;
					
					String port = camsInfo[(i * 2) + 1];
					
					// Se descartan las entradas que no son numéricas
					try {
						// Parsing here only validates the pair: a non-numeric pair is skipped and
						// the rest are still probed.
						Integer.parseInt(lastIPField);
						Integer.parseInt(port);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "Excecpión en la búsuqeda de cámaras", e);
						continue;
					}
					
					// A null response means the camera did not answer; it is logged and left out
					// of the list.
					HttpResponse httpResponse = mCamConn.getParamsCGI(ipAddress, Integer.parseInt(port));
					if (httpResponse == null) {
						
						Log.d(LOG_TAG, "Imposible comunicarse con la cámara " +ipAddress);
						
					} else {
						
						int responseCode = httpResponse.getStatusLine().getStatusCode();
						if (responseCode == HttpStatus.SC_OK) {
							
							String status;
							try {
								// The body is read once as UTF-8; a read failure skips only this
								// camera.
								status = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
							} catch (IOException e) {
								e.printStackTrace();
								Log.d(LOG_TAG, "Error al procesar la respuesta de la cámara " +ipAddress);
								continue;
							}
							
							// Unsaved Camera with id 0, the default name and password, the
							// server-given port and the chosen zone; updateCameraParams then fills
							// in the details read from the camera.
							Camera camera = new Camera (0L, null, ipAddress, 0, mApplication.getString(R.string.camera_name_unknown), 
															Camera.DEFAULT_PWD, Integer.parseInt(port), 0, null, null, mZoneChoice);
															
							updateCameraParams(camera, status);
							
							String idU = Prefs.get(CameraSelectionList.this).getString("idU", null);
							
							// Se ponen las cámaras como 'validadas'
							camera.setIsValidated(1);
							
							// Only cameras that answered 200 with a readable body reach the list.
							camList.add(camera);
							
						} else {
							
							Log.d(LOG_TAG, "Código HTTP " +responseCode + " para la cámara " +ipAddress);
							
						}
						
					}
					
				}
								
			} else {
				publishProgress(DIALOG_OPER);
				return null;
			}
			
			return camList;					
				
    	}        
    	
    	
    	/**
    	 * For each value parsed from the body (alarm state, alias, device id, firmware, web UI
    	 * version), the camera object and a database update are changed only when the value
    	 * differs from the current one. A null current device id, firmware or web version always
    	 * counts as different. An empty alias keeps the default name, and a new name also posts
    	 * message 16 to the handler.
    	 */
    	private void updateCameraParams (Camera camera, String cameraParams) {
    		
    		DataBaseHelper dbHelper = mApplication.getDbHelper();
    		ContentValues values;
    		
			int state = CameraConnection.getMotionAlarmStatusFromHttpResponse(cameraParams);
			if (state != camera.getState()) {
				camera.setState(state);
				values = new ContentValues();
				values.put("alarmActivated", state);
				dbHelper.update(camera, values);
			}
			
			String name = CameraConnection.getAliasFromHttpResponse(cameraParams);
			if (!name.equals("") && !name.equals(camera.getName())) {
				values = new ContentValues();
				values.put("name", name);
				dbHelper.update(camera, values);
				camera.setName(name);
				mInHandler.obtainMessage(16).sendToTarget();
			}
			
			String deviceId = CameraConnection.getDeviceIdFromHttpResponse(cameraParams);
			if (camera.getDeviceId() == null || !deviceId.equals(camera.getDeviceId())) {
				values = new ContentValues();
				values.put("deviceId", deviceId);
				dbHelper.update(camera, values);
				camera.setDeviceId(deviceId);
			}

			String systemFirmware = CameraConnection.getFirmwareFromHttpResponse(cameraParams);
			if (camera.getSystemFirmware() == null || !systemFirmware.equals(camera.getSystemFirmware())) {
				values = new ContentValues();
				values.put("systemFirmware", systemFirmware);
				dbHelper.update(camera, values);
				camera.setSystemFirmware(systemFirmware);
			}
			
			String webVersion = CameraConnection.getWebUIVersFromHttpResponse(cameraParams);
			if (camera.getWebVersion() == null || !webVersion.equals(camera.getWebVersion())) {
				values = new ContentValues();
				values.put("webVersion", webVersion);
				dbHelper.update(camera, values);
				camera.setWebVersion(webVersion);
			}
    		
    	}
    	
    	
        @Override
        protected void onProgressUpdate(Integer... err) {

        	// Values published from doInBackground are dialog ids, shown here on the UI thread.
        	if (err.length > 0) showDialog(err[0]);
        	
        	super.onProgressUpdate(err);
        	
        }
    	
        
    	@Override
    	protected void onPostExecute(List<Camera> camList) {
    		
			// Dismissing can throw IllegalArgumentException when the dialog's window is already
			// gone; it is only logged.
			try { if (dialog.isShowing()) dialog.dismiss(); }
			catch (IllegalArgumentException e) { Log.e(LOG_TAG, "DiscoverCamerasTask.onPostExecute()", e); }

    		// A null list means an error dialog was already shown from doInBackground, so nothing
    		// more is done.
    		if (camList != null) {
    			if (camList.size() <= 0) {

    				Log.d(LOG_TAG, "No se han encontrado nuevas cámaras");
    				showDialog(DIALOG_NO_CAMERAS);

    			} else {				

    				try {
    					
    					Log.d(LOG_TAG, "Nuevas cámaras encontradas: " +camList.size());					
    					for (int i=0; i<camList.size(); i++) {
    						Log.d(LOG_TAG, " " +(i+1) +" - " +camList.get(i).toString());
    					}
    					
    				} catch (Exception e) {
    					Log.e(LOG_TAG, "Excecpión", e);
    				}

    				// The adapter reads its own list field in getCount and getItem, so swapping
    				// the list and then notifying is enough to redraw the rows.
    				mCameraAdapter.setList(camList);
    				mCameraAdapter.notifyDataSetChanged();
    				
    			}
    		}

    		super.onPostExecute(camList);
    		
    	}
    	
    }
    
    
	/**
	 * AsyncTask que comunica la IP a asignar a la cámara y la conecta a la red wifi
	 *
	 */
	private class AddCameraTask extends AsyncTask<Camera, Integer, Integer> {
		
		private ProgressDialog dialog;

		
		/**
		 * Constructor
		 * 
		 */
		private AddCameraTask() {
			
			dialog = new ProgressDialog(CameraSelectionList.this, R.style.MyDialogTheme);
			
		}

		
        @Override
        protected void onPreExecute() {
        	
        	dialog.setMessage(getString(R.string.waiting));
        	dialog.setCancelable(false);
        	dialog.setIndeterminate(true);
        	dialog.show();
        	
        	super.onPreExecute();
        	
        }

        
        @Override
        protected Integer doInBackground(Camera... params) {
            
        	// Only the first camera passed to execute() is installed.
        	Camera camera = params[0];

        	String gatewayIP = getGatewayIP();
        	String dnsIP = getDnsIP();
        	if (gatewayIP != null && dnsIP != null) {

        		// Sends the phone's gateway and DNS to the camera; no response means
        		// DIALOG_CAMERA_NOT_FOUND.
        		HttpResponse httpResponse = mCamConn.setNetworkCGI(camera, gatewayIP, dnsIP);
	            if (httpResponse == null) {
	            	publishProgress(DIALOG_CAMERA_NOT_FOUND);
	            	return null;
	            }
	            
	            int responseCode = httpResponse.getStatusLine().getStatusCode();
	            if (responseCode == HttpStatus.SC_OK) {
	            	
	            	Log.d(CameraSelectionList.this.LOG_TAG, "Establecidos los parámetros de red de la cámara");
	            	
	            	try {
						// The body is read and discarded so the response is fully consumed before
						// the next request.
						EntityUtils.toString(httpResponse.getEntity());
					} catch (IOException e) {}
	
	        		// Reboot uses the address and port the camera had during discovery; a missing
	        		// or non-200 reply shows DIALOG_RESTART_CAMERA.
	        		httpResponse = mCamConn.reboot(camera.getIpAddress(), camera.getPort());
		            if (httpResponse == null || (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
		            	publishProgress(DIALOG_RESTART_CAMERA);
	            		return null;
		            }
		            
	        	} else {
	            	publishProgress(DIALOG_RESTART_CAMERA);
            		return null;
	            }
	            
        		try {
					EntityUtils.toString(httpResponse.getEntity());
				} catch (IOException e) {}
	            
	            // After the reboot the camera is reached on BASE_PORT plus its last IP octet. That
	            // port is used for polling and is stored when the camera is inserted.
	            camera.setPort(Camera.BASE_PORT + camera.getLastIPField());

	            // Changes the progress text rather than opening a dialog; see onProgressUpdate.
	            publishProgress(REBOOTING_CAMERA);
	            
	            // An interrupt only cuts the wait short; polling starts anyway.
	            try { Thread.sleep(FIRST_TIMETOUT);	} catch (InterruptedException e) {}
	            
	            CameraConnection conn = new CameraConnection(camera, RETRY_TIMETOUT);
	            
	            int counter = 0;
	            // Any non-null reply counts as the camera being back, whatever its status code.
	            // Each null reply costs a 5 s sleep and one step of the counter.
	            while (counter < INSTALLATION_RETRIES) {

	            	httpResponse = conn.cameraControlCGI(0, 32);
		            
	            	if (httpResponse == null) {       		
	            		try { Thread.sleep(RETRY_TIMETOUT); } catch (InterruptedException e) {}
        				counter++;
	            		continue;
	            	}
	            	
	            	Log.d(CameraSelectionList.this.LOG_TAG, "Reseteo finalizado");

	        		try {
						EntityUtils.toString(httpResponse.getEntity());
					} catch (IOException e) {}
        			
	        		break;
	            	
	            }
	            
	            // The loop leaves counter below the limit whenever it breaks, so equality means
	            // all ten polls went unanswered.
	            if (counter == INSTALLATION_RETRIES) {
	            	
	            	publishProgress(DIALOG_RESTART_CAMERA);
	        		return null;
	        		
	        	}

	            // Se envía al servidor la acción de asociar la cámara con la instalación
	        	String msg = "OPZI232," + camera.getAssociatedZone().getCode() +
        							 	"," + Integer.toString(camera.getLastIPField()) +
        								"/";

	    		// No reply from the server shows DIALOG_NO_CONNECTION and abandons the
	    		// installation.
	    		String response = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 45000);
	    		if (response == null) {
	    			publishProgress(DIALOG_NO_CONNECTION);
	    			return null;
	    		}

	    		Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);
	    		
	    		switch (respCode) {
		            case OPOK:

		            	// If the insert returns less than 1, the result is 21, which onPostExecute
		            	// forwards to the handler as an empty message.
		            	if (!(mApplication.getDbHelper().insert(camera) >= 1)) {
		            		return 21;
		            	}
		            	
		            	// Comprobamos si existe el sensor de la cámara y lo añadimos en caso de que no exista
		    			List<Sensor> sensorList = mApplication.getDbHelper().getSensors(211, mZoneChoice.getCode());		    			
		    			if (sensorList == null || sensorList.size() <= 0) {
		    				mApplication.getDbHelper().insert(new Sensor (211, Sensor.getSensorTypeAsString(CameraSelectionList.this, 211), 1, mZoneChoice));
		    			}
		    			mApplication.getDbHelper().updateSynchronism(1);
		    			
		            	// Si todo ha ido bien con el servidor se abre CameraEdition
	            		mInHandler.obtainMessage(22, camera).sendToTarget();
		    			return null;
		    			
		            default:
		            	
		            	Log.w(CameraSelectionList.this.LOG_TAG, "Imposible añadir la cámara");
		            	publishProgress(DIALOG_NEXHONT_FIRMWARE_ERROR);
		            	return null;
	    		}
	            		            	            
        	} else {
        		
        		// Reached when either the gateway or the DNS address is null, meaning Wi-Fi is not
        		// connected.
        		publishProgress(DIALOG_WIFI_NEEDED);
        		
        	}
            
    		return null;
        	
        }
        
        
        @Override
        protected void onProgressUpdate(Integer... err) {
        	
        	// REBOOTING_CAMERA only updates the progress text; any other value is a dialog id.
        	if (err[0] == REBOOTING_CAMERA) dialog.setMessage(getString(R.string.reiniciando_cam));
        	else showDialog(err[0]);
        	
        	super.onProgressUpdate(err);
        	
        }

        
        @Override
        protected void onPostExecute(Integer err) {

        	try { if (dialog.isShowing()) dialog.dismiss(); }
			catch (IllegalArgumentException ex) { Log.e(CameraSelectionList.this.LOG_TAG, "AddCameraTask.onPostExecute()", ex); }
        	
        	// A non-null result is sent to the handler as the message's what value; in this task
        	// only 21 is ever returned.
        	if (err != null) mInHandler.sendEmptyMessage(err);
        	
    		super.onPostExecute(err);
    		
    	}

	}

	
	/**
	 * Holds just the row's Camera; getView looks the name TextView up on every call.
	 */
	private static class ViewHolder {
		
		Camera camera;	
        
    }    
    
    
	/**
	 * Adaptador para la ListView que contiene las cámaras encontradas 
	 * 
	 *
	 */
	private class CameraAdapter extends ArrayAdapter<Camera> {
    	
		private LayoutInflater mInflater;
		
		private int resource;
		private int textViewResourceName;
	    /**
	     * getCount and getItem read this field instead of ArrayAdapter's own storage, so setList
	     * changes what the list shows.
	     */
	    private List<Camera> cameraList;
	    
	    
	    /**
	     * Constructor
	     * 
	     * @param context activity donde está el listview
	     * @param resource identificador del layout de cada ítem
	     * @param textViewResourceName identificador del TextView donde se muestra el nombre de la cámara
	     * @param objects lista de cámaras
	     */
	    public CameraAdapter(Context context, int resource, int textViewResourceName, List<Camera> objects) {
	    	
	        super(context, resource, textViewResourceName, objects);
	        
	        this.cameraList = objects;
	        this.resource = resource;
	        this.textViewResourceName = textViewResourceName;
	        
	        mInflater = LayoutInflater.from(context);
	        
	    }
	    
	    
		@Override
		public int getCount() {
			return cameraList.size();
		}

		
		@Override
		public Camera getItem(int position) {
			
			return cameraList.get(position);
			
		}

		
		@Override
		public long getItemId(int position) {
			
			// The row position doubles as the id, since discovered cameras have no database id
			// yet.
			return position;
			
		}
    	
		
		public void setList(List<Camera> cameraList) {
			
	        this.cameraList = cameraList;
	        
	    }
	    
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        ViewHolder holder;

	        // Inflates a new row when nothing can be recycled or the recycled row carries no
	        // holder.
	        if (convertView == null || (convertView.getTag() == null)) {
	        	
	            convertView = mInflater.inflate(resource, null);
	
	            holder = new ViewHolder();
	            
	            convertView.setTag(holder);
	            
	        } else {
	        	
	            holder = (ViewHolder) convertView.getTag();
	            
	        }

	        // The name is set on every call, because a recycled row may still show another
	        // camera's name.
	        holder.camera = getItem(position);
	        ((TextView) convertView.findViewById(textViewResourceName)).setText(holder.camera.getName());

	        convertView.setTag(holder);

	        return convertView;
	        
	    }

	}
	
}
