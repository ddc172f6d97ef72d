package com.tallelix.myvario.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.IPInfo;
import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.List;

/**
 * Installs an HD camera in the zone chosen before (extra "zones"): its P2P UID is typed in
 * CameraTypeQRDialog (the code under its QR code), the camera is reached through HDcamConnect,
 * given the app's password, name and settings, registered with the controller (OPZI232) and stored
 * with port 88 and the UID in webVersion. RESULT_OK when installed.
 */
public class camGetQRcode extends Activity {

	private static final String LOG_TAG = "camGetQRcode";

	/**
	 * Only this request code is handled in onActivityResult.
	 */
	private static final int REQUEST_UID = 1;

	private static final int HD_PORT = 88;
	private static final String HD_DEVICE_ID = "FC1608P";
	private static final String HD_FIRMWARE = "HD";

	/**
	 * Results of InstallHDCameraTask; onPostExecute picks the dialog or the action shown for each.
	 */
	private static final int INSTALLED = 0;
	private static final int ERR_WIFI_NEEDED = 1;
	private static final int ERR_CAMERA_NOT_FOUND = 2;
	private static final int ERR_WRONG_PASSWORD = 3;
	private static final int ERR_ALREADY_INSTALLED = 4;
	private static final int ERR_NO_CONNECTION = 5;
	private static final int ERR_SERVER_REFUSED = 6;
	private static final int ERR_DB = 7;

	private NexhoApplication mApplication;
	private Zone mZoneChoice = null;
	private TextView mTVstatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.cam_get_qrcode);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_dialog_title);
		((TextView) findViewById(R.id.dialog_title)).setText(R.string.qr_title);

		// Leaving without installing a camera reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		mApplication = (NexhoApplication) getApplication();
		mZoneChoice = (Zone) getIntent().getSerializableExtra("zones");
		mTVstatus = (TextView) findViewById(R.id.tv_qr_status);

		((Button) findViewById(R.id.b_qr_enter_uid)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askForUID();
			}
		});
		((Button) findViewById(R.id.b_qr_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Nothing can be installed without a zone, so the screen closes with RESULT_CANCELED.
		if (mZoneChoice == null) {
			Log.e(LOG_TAG, "No zone given");
			finish();
			return;
		}
		// No QR scanner here: the UID is typed in.
		if (savedInstanceState == null) askForUID();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the background restarts the app from MainActivity, as the other camera
		// screens do.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Intent restartApp_intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(restartApp_intent.getComponent()));
		}
	}

	private void askForUID() {
		startActivityForResult(new Intent(this, CameraTypeQRDialog.class), REQUEST_UID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_UID) {
			String uid = (data == null) ? null : data.getStringExtra("RESULT_STRING");
			// A cancelled dialog or an empty UID leaves the screen open with its buttons.
			if (resultCode == RESULT_OK && uid != null && uid.length() > 0) {
				Log.d(LOG_TAG, "UID introducido: " + uid);
				new InstallHDCameraTask().execute(uid, null);
			}
		}
	}

	/**
	 * Asks for the camera's password when neither the factory one nor the app's one is accepted,
	 * then runs the installation again with it.
	 */
	private void askForPassword(final String uid) {
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());

		AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		ad.setTitle(R.string.camera_pwd);
		ad.setView(et);
		ad.setNegativeButton(R.string.cancel_alertbox, null);
		ad.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new InstallHDCameraTask().execute(uid, et.getText().toString());
			}
		});
		ad.show();
	}

	private void showError(int titleId, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		ad.setCancelable(false);
		if (titleId != 0) ad.setTitle(titleId);
		ad.setMessage(message);
		ad.setPositiveButton(R.string.ok_alertbox, null);
		ad.show();
	}

	/**
	 * params: UID, password typed by the user (null = try the factory password, then the app's).
	 */
	private class InstallHDCameraTask extends AsyncTask<String, Void, Integer> {

		private ProgressDialog dialog;
		/**
		 * Set in doInBackground and read in onPostExecute, which shows it or passes it to
		 * askForPassword.
		 */
		private String uid;

		private InstallHDCameraTask() {
			dialog = new ProgressDialog(camGetQRcode.this, R.style.MyDialogTheme);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.qr_installing));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			uid = params[0];
			// A password typed by the user is the only one tried. Otherwise DEFAULT_PWD is tried,
			// then DEFAULT_PWD_HD.
			String[] passwords = (params[1] != null)
					? new String[] {params[1]}
					: new String[] {Camera.DEFAULT_PWD, Camera.DEFAULT_PWD_HD};

			// The camera is installed on the LAN: checkIfHDcam only probes there.
			if (mApplication.getConnection().getConnectionType() != UDPConnection.ConnType.LAN) {
				return ERR_WIFI_NEEDED;
			}

			// 1. Reach the camera by its UID (address still unknown).
			HDcamConnect hdcam = new HDcamConnect(mApplication);
			// No address yet: GetIpInfo supplies it once the link is up.
			Camera camera = new Camera(0, HD_DEVICE_ID, "", 0, mZoneChoice.getName(), "", HD_PORT, 0, HD_FIRMWARE, uid, mZoneChoice);
			String pwd = null;
			for (String p : passwords) {
				camera.setPwd(p);
				// 0 means logged in. 2 moves on to the next password. Any other result stops at
				// once as not found. If every password gives 2, pwd stays null and the user is
				// asked for one.
				int login = hdcam.linkToCam(camera);
				if (login == 0) {
					pwd = p;
					break;
				}
				// Each failed link is released before the next linkToCam.
				hdcam.releaseLink();
				Log.i(LOG_TAG, "Login HD: " + login);
				if (login != 2) return ERR_CAMERA_NOT_FOUND;
			}
			if (pwd == null) return ERR_WRONG_PASSWORD;

			String camUid = hdcam.getFromHDcam_UID();
			IPInfo ipInfo = new IPInfo();
			int ret = FosSdkJNI.GetIpInfo(hdcam.getCamHandler(), 2000, ipInfo);
			// The UID the camera reports must equal the typed one, ignoring case; otherwise
			// another camera would be stored under it.
			if (camUid == null || !camUid.equalsIgnoreCase(uid) || ret != 0 || ipInfo.ip == null) {
				hdcam.releaseLink();
				return ERR_CAMERA_NOT_FOUND;
			}
			camera.setIpAddress(ipInfo.ip);
			// The last address field is needed for the name and for the OPZI232 message.
			if (camera.getLastIPField() < 0) {
				hdcam.releaseLink();
				return ERR_CAMERA_NOT_FOUND;
			}
			// A camera already stored at this address is not installed twice.
			List<Camera> sameIP = mApplication.getDbHelper().getCameraByIP(ipInfo.ip);
			if (sameIP != null && sameIP.size() > 0) {
				hdcam.releaseLink();
				return ERR_ALREADY_INSTALLED;
			}

			// 2. A camera with the factory (empty) password gets the app's password.
			if (pwd.length() == 0 && hdcam.setHDcam_password(Camera.DEFAULT_USER, pwd, Camera.DEFAULT_PWD_HD) == 1) {
				pwd = Camera.DEFAULT_PWD_HD;
			}
			camera.setPwd(pwd);

			// 3. The camera carries the same name as the app shows (the sync reads it back).
			String name = getString(R.string.qr_camera_name, mZoneChoice.getName(), camera.getLastIPField());
			// If the rename fails, the camera's own name is kept, or the generated name when the
			// camera gives none.
			if (hdcam.setHDcam_name(name) == 1) {
				camera.setName(name);
			} else {
				String camName = hdcam.getFromHDcam_Name();
				camera.setName((camName != null && camName.length() > 0) ? camName : name);
			}
			// Only a motion-detect state of 1 counts as on.
			camera.setState(hdcam.getFromHDcam_motionDetectState() == 1 ? 1 : 0);
			hdcam.setHDcam_NexhoValues();
			// Released before checkIfHDcam, which is handed only the address and password.
			hdcam.releaseLink();

			// 4. It must answer as an HD camera at its address on the LAN, with its password.
			Camera probe = new Camera(0, null, camera.getIpAddress(), 0, null, pwd, HD_PORT, 0, null, null, mZoneChoice);
			int isHD = hdcam.checkIfHDcam(probe);
			hdcam.releaseLink();
			Log.i(LOG_TAG, "checkIfHDcam(" + camera.getIpAddress() + "): " + isHD);
			if (isHD != 1) return ERR_CAMERA_NOT_FOUND;

			// 5. The controller associates the camera with the zone, as for MJPEG cameras.
			String msg = "OPZI232," + mZoneChoice.getCode() + "," + Integer.toString(camera.getLastIPField()) + "/";
			// For example, zone code 3 and an address ending in .57 give "OPZI232,3,57/".
			String response = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 45000);
			if (response == null) return ERR_NO_CONNECTION;
			if (DirectMessage.getRespCode(response) != Constants.ServerRespCode.OPOK) {
				Log.w(LOG_TAG, "Imposible añadir la cámara: " + response);
				return ERR_SERVER_REFUSED;
			}

			// 6. Stored with port 88 and the UID in webVersion, plus the zone's camera sensor.
			if (!(mApplication.getDbHelper().insert(camera) >= 1)) return ERR_DB;
			List<Sensor> sensorList = mApplication.getDbHelper().getSensors(211, mZoneChoice.getCode());
			// The zone's sensor is added only when it has none of this type, so a second camera
			// does not add another.
			if (sensorList == null || sensorList.size() <= 0) {
				mApplication.getDbHelper().insert(new Sensor(211, Sensor.getSensorTypeAsString(camGetQRcode.this, 211), 1, mZoneChoice));
			}
			mApplication.getDbHelper().updateSynchronism(1);
			return INSTALLED;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try { if (dialog.isShowing()) dialog.dismiss(); }
			catch (IllegalArgumentException ex) { Log.e(LOG_TAG, "InstallHDCameraTask.onPostExecute()", ex); }

			switch (result) {
				case INSTALLED:
					setResult(RESULT_OK);
					finish();
					break;
				case ERR_WRONG_PASSWORD:
					// The task runs again with the typed password and the same UID.
					askForPassword(uid);
					break;
				case ERR_WIFI_NEEDED:
					showError(0, getString(R.string.wifi_comm_required_title));
					break;
				case ERR_CAMERA_NOT_FOUND:
					showError(R.string.cam_installation_not_found_title, getString(R.string.qr_camera_not_found, uid));
					break;
				case ERR_ALREADY_INSTALLED:
					showError(R.string.op_err, getString(R.string.qr_already_installed));
					break;
				case ERR_NO_CONNECTION:
					showError(R.string.impossible_conn, getString(R.string.check_conn));
					break;
				case ERR_SERVER_REFUSED:
					showError(R.string.error_nexhont_firmware_title, getString(R.string.error_nexhont_firmware_msg));
					break;
				default:
					showError(R.string.op_err, getString(R.string.impossible_add_mod));
					break;
			}
			super.onPostExecute(result);
		}
	}
}
