/*
 * Settings screen that runs the app's communication jobs: pairing a fresh installation,
 * resynchronizing, sending the current time, and sending the local configuration to another app
 * instance or receiving one from it. Button and menu handlers check WiFi state or the installation
 * flags held by mApplication, then start one of several AsyncTasks. These tasks talk through
 * mApplication.getConnection(), the CloningManager or raw UDP sockets on port 6654. They report
 * back either through publishProgress, which shows a numbered dialog, or by posting integer codes
 * to IncomingHandler, whose handleMessage starts the next step. For a transfer, CheckSyncAsyncTask
 * stores the server's sync and installation IDs in shared fields, handleMessage checks them
 * against the General table, then WantToSendTask or WantToReceiveTask negotiates roles before
 * SendDataAsyncTask or ReceiveDataAsyncTask moves the data.
 */
package com.tallelix.myvario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.programs.Program;
import com.tallelix.myvario.programs.ProgramDay;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.List;

public class SettingsCommunications extends Activity {

	private ImageButton mBreinstalll;
	private Button mBsend, mBrecv, mBresync, mBsendTime;
	private ToggleButton mTBsendDataExtServer;

	/**
	 * Set in onCreate from getApplication(); holds the database, the shared connection and the
	 * wrong-installation and communications-blocked flags that the button handlers consult.
	 */
	private NexhoApplication mApplication = null;

	/**
	 * Filled from an OPS1 reply by CheckSyncAsyncTask and read afterwards by chekNT and checkSync
	 * on the main thread; until that task has run they hold whatever an earlier run left, or 0.
	 */
	private int mIdA, mIdB, mServerSyncID;
	/**
	 * Created in SynchronizationAsyncTask.onPreExecute and advanced by handler code 26, so
	 * handleMessage needs a synchronization to have been started before that code arrives.
	 */
	private ProgressDialog mProgressBar;
	/**
	 * Set by CommAsyncTask when an OK_PARAM reply carries 1 in its second field; any other number
	 * clears it.
	 */
	private boolean mSendConnectivityDataFlag = false;
	/**
	 * Created once in onCreate and finished in onDestroy; the receive, initial-installation and
	 * synchronization tasks all work through this one instance.
	 */
	private CloningManager mCM = null;

	private static final String LOG_TAG = "SettingsCommunications";

	/**
	 * Public because the receiving side sends it in WantToReceiveTask and the sending side, in
	 * WantToSendTask, accepts any datagram that starts with it.
	 */
	public static final String MSG_RCVR_READY = "RCVR_READY";

	/**
	 * Value of Message.what that makes CommAsyncTask pass 45000 instead of 5000 and, on an OPER
	 * reply, report the module list through handler code 0 instead of a plain error dialog.
	 */
	private static final int SEND_HOUR = 1;
	private static final int DATA_TO_EXTERNAL_SERVER = 2;

	// Identificadores de los dialogos
	private static final int DIALOG_OPER = 1;
	/**
	 * Ids for the legacy showDialog API, which calls onCreateDialog once per id and reuses the
	 * dialog afterwards. DIALOG_RECEPTION_ERROR also serves as a handler code: posting it makes
	 * handleMessage reopen the password prompt.
	 */
	private static final int DIALOG_NO_CONNECTION = 2;
	private static final int DIALOG_COMMAND_ERROR = 3;
	private static final int DIALOG_COMMUNICATIONS_ERROR = 4;
	private static final int DIALOG_INITIAL_WIFI_REQUIRED = 5;
	private static final int DIALOG_SOCKET_BIND_ERROR = 6;
	private static final int DIALOG_WRONG_INSTALLATION = 7;
	private static final int DIALOG_WIFI_REQUIRED = 8;
	private static final int DIALOG_RECEPTION_ERROR = 9;
	private static final int DIALOG_FIRMWARE_ERROR = 10;

	/**
	 * Created in onCreate before anything can post to it; background tasks and the CloningManager
	 * send integer codes here so that follow-up work runs on the main thread.
	 */
	private IncomingHandler mInHandler;
	/**
	 * Loaded by getInstallationPassword just before askForPassword; the accept button compares the
	 * typed text against it, so it must be non-null whenever the prompt is shown.
	 */
	private String mInstalationPwd;

	/**
	 * Kept as builders rather than dialogs, so each show() call builds and displays a fresh
	 * dialog.
	 */
	private AlertDialog.Builder mSyncDialog, mNewInstallationDialog;
	AlertDialog.Builder mPasswordDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView or the platform throws;
		// setFeatureInt can only install the custom title layout after the content is set.
		super.onCreate(savedInstanceState);

		/* Cabecera personalizada */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.settings_communications);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_settings);

		mApplication = (NexhoApplication) getApplication();

		// The Handler is created on the main thread, so its messages are handled there even when
		// they are posted from doInBackground.
		mInHandler = new IncomingHandler(this);

		// The builders must exist before any click listener or handler code calls show() on them.
		createDialogs();

		mBresync = (Button) findViewById(R.id.b_settings_comm_resync);
		mBsend = (Button) findViewById(R.id.b_settinsg_comm_send_data);
		mBrecv = (Button) findViewById(R.id.b_settings_comm_recv_data);
		mBsendTime = (Button) findViewById(R.id.b_settings_comm_send_time);
		mBreinstalll = (ImageButton) findViewById(R.id.title_reinstall);

		setButtonsActions();

		// The guard keeps a single manager per activity instance.
		if (mCM == null)
			mCM = new CloningManager(this, mApplication);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Comprobamos si estamos en background
		if (MyLifecycleHandler.isApplicationInBackground()) {
			// La aplicacion esta en background, volvemos al foreground
			MyLifecycleHandler.setApplicationIsInForeground();

			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");

			// When the lifecycle tracker reports the app as backgrounded, the whole task is
			// restarted from MainActivity instead of resuming this screen; the flag is flipped
			// first so the restarted activities see the app as foreground.
			startActivity(Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}

	@Override
	protected void onDestroy() {
		// mCM is null only if onCreate did not reach its last statement; the manager is finished
		// before the activity is torn down.
		if (mCM != null)
			mCM.finish();
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Each case builds a non-cancelable alert whose only button has an empty listener, so
		// pressing it just dismisses. A BadTokenException is logged and the method falls through
		// to super, which returns null for these ids.
		try {

			AlertDialog.Builder builder;
			switch (id) {
				case DIALOG_OPER:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.error)
							.setMessage(R.string.op_err)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_NO_CONNECTION:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.impossible_conn)
							.setMessage(R.string.check_conn)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_COMMAND_ERROR:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.command_error_title)
							.setMessage(R.string.command_error_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									})
							.create();


				case DIALOG_COMMUNICATIONS_ERROR:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.error)
							.setMessage(R.string.server_comm_error_title)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_INITIAL_WIFI_REQUIRED:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.initial_installation)
							.setMessage(R.string.wifi_comm_required_title)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_SOCKET_BIND_ERROR:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.socket_bind_error_title)
							.setMessage(R.string.socket_bind_error_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_WRONG_INSTALLATION:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.wrong_installation_title)
							.setMessage(R.string.wrong_installation_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_WIFI_REQUIRED:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.wifi_comm_required_title)
							.setMessage(R.string.wifi_comm_required_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_RECEPTION_ERROR:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false).setTitle(R.string.not_received_error_title)
							.setMessage(R.string.not_received_error_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();


				case DIALOG_FIRMWARE_ERROR:
					builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					return builder.setCancelable(false)
							.setTitle(R.string.error_nexhont_firmware_title)
							.setMessage(R.string.error_nexhont_firmware_msg)
							.setPositiveButton(R.string.ok_alertbox,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									}).create();
			}

		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The initial-installation item runs the same sequence as the reinstall title button: WiFi
		// must be connected, then installation starts at once when no password can be read, or the
		// stored password is asked for first.
		switch (item.getItemId()) {
			case R.id.menu_initial_installation:
				ConnectivityManager connManager =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Comprobamos si el WiFi está "on"
				if (wifi == null || !wifi.isConnected()) {
					// No hay WiFi encendido
					showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
					return true;
				}

				// Obtener la contraseña de la instalación
				mInstalationPwd = getInstallationPassword();

				// Null means the General table has no row or could not be read, so no password is
				// required.
				if (mInstalationPwd == null)
					new InitialInstallationAsyncTask().execute();
				else
					askForPassword(true);

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a password prompt; initialPwd true gives the first-time title and message, false the
	 * wrong-password title. A correct entry wipes the local database and preferences and offers a
	 * new installation. A wrong one posts DIALOG_RECEPTION_ERROR, whose handler case calls this
	 * method again with false, so the prompt repeats until the user cancels or gets it right.
	 */
	private void askForPassword(boolean initialPwd) {

		// Para el PasswordTransformationMethod
		final EditText editText = new EditText(SettingsCommunications.this);
		// The flags turn off input suggestions, and the transformation method masks the typed
		// characters.
		editText.setInputType(
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mPasswordDialog.setCancelable(false);
		if (initialPwd) {
			mPasswordDialog.setTitle(R.string.config_pwd);
			mPasswordDialog.setMessage(R.string.unpair_app);
		} else
			mPasswordDialog.setTitle(R.string.wrong_pwd);
		mPasswordDialog.setView(editText);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		mPasswordDialog.setPositiveButton(R.string.accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Esconder el teclado
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(editText.getApplicationWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);

						// compareTo returns 0 only for identical strings, so the match is exact
						// and case-sensitive.
						if (editText.getText().toString().compareTo(mInstalationPwd) == 0) {

							// The database and preferences are cleared before
							// mNewInstallationDialog is shown, so accepting it starts
							// InitialInstallationAsyncTask on an empty store.
							Log.d(LOG_TAG, "Login correcto");
							// Borrar BD actual
							mApplication.getDbHelper().cleanDatabase();

							// Borrar los datos en SharedPreferences
							SharedPreferences sharedPref = PreferenceManager
									.getDefaultSharedPreferences(
											mApplication);
							sharedPref.edit().putString("", "").apply();
							sharedPref.edit().putString("", "").apply();

							sharedPref.edit().putBoolean("sentTokenToServer", false).apply();

							// Volver a emparejar con un nexho
							try {
								mNewInstallationDialog.show();
							} catch (WindowManager.BadTokenException e) {
								Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
							}

						} else {
							Log.d(LOG_TAG, "Login incorrecto");
							// The retry goes through the handler rather than calling
							// askForPassword directly, so the new prompt is built after this click
							// callback has returned.
							mInHandler.sendEmptyMessage(DIALOG_RECEPTION_ERROR);
						}
					}
				});

		try {
			mPasswordDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	// Comprobar si ya estamos sincronizados
	private boolean checkSync() {
		// Returns true only when the server's installation IDs match the General table and the
		// stored synchronizationId differs from mServerSyncID. Example: matching IDs with a stored
		// id of 41 against a server id of 42 gives true. A foreign installation shows
		// DIALOG_WRONG_INSTALLATION, sets the wrong-installation flag and returns false; a query
		// exception also returns false.
		boolean res = true;

		// Primero comprobamos que si se trata del mismo nexho
		if (chekNT()) {
			// Comprobar los Ids de sincronizacion
			Cursor c = null;
			try {
				c = mApplication.getDb().query("General", new String[] {"synchronizationId"}, null,
						null, null, null, null);

				if (c.moveToFirst()) {
					int APP_syncId = c.getInt(0);
					Log.d(LOG_TAG, "App_SyncId " + APP_syncId + " y Server_syncId " + mServerSyncID);
					if (APP_syncId == mServerSyncID) {
						Log.d(LOG_TAG, "Sincronización con la centralita no necesaria");
						res = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				res = false;
			} finally {
				if ((c != null) && (!c.isClosed()))
					c.close();
			}
		} else {
			showDialog(DIALOG_WRONG_INSTALLATION);
			res = false;
			mApplication.setWrongInstallation(true);
		}

		return res;
	}

	/**
	 * Compares the first General row's instalationIdA and instalationIdB with mIdA and mIdB. An
	 * empty table or a query exception gives false, which checkSync treats as a different
	 * installation.
	 */
	private boolean chekNT() {
		boolean res = false;

		Cursor c = null;
		try {
			c = mApplication.getDb().query("General", new String[] {"instalationIdA", "instalationIdB"}, null, null, null,
					null, null);

			if (c.moveToFirst()) {
				int APP_idA = c.getInt(0);
				int APP_idB = c.getInt(1);

				Log.d(LOG_TAG, "App_idA = " + APP_idA + ", App_idB " + APP_idB);
				Log.d(LOG_TAG, "Server_idA = " + mIdA + ", Server_idB = " + mIdB);

				if (APP_idA == mIdA && APP_idB == mIdB)
					res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			if ((c != null) && (!c.isClosed()))
				c.close();
		}

		return res;
	}

	/**
	 * The new-installation dialog's OK starts InitialInstallationAsyncTask; the resync dialog's
	 * yes starts SynchronizationAsyncTask and its no only logs. Neither builder disables
	 * cancelling, so back also dismisses them.
	 */
	private void createDialogs() {

		mNewInstallationDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNewInstallationDialog.setTitle(R.string.initial_installation);
		mNewInstallationDialog.setMessage(R.string.initial_installation_msg);
		mNewInstallationDialog.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new InitialInstallationAsyncTask().execute();
					}
				});


		mSyncDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mSyncDialog.setTitle(R.string.resynchronization_title);
		mSyncDialog.setMessage(R.string.resynchronization_msg);
		mSyncDialog.setPositiveButton(R.string.yes_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							new SynchronizationAsyncTask().execute();
						} catch (WindowManager.BadTokenException e) {
							Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
						}
					}
				});
		mSyncDialog.setNegativeButton(R.string.no_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(LOG_TAG, "Sincronización cancelada por el usuario");
					}
				});
	}

	/**
	 * Reads instalationPassword from the first General row. A row whose column is null yields a
	 * fixed default string, so any row leads to a prompt, while no row gives null. On a query
	 * exception the activity is finished and null is returned.
	 */
	private String getInstallationPassword() {
		String res = null;

		Cursor c = null;

		try {
			c = mApplication.getDb().query("General", new String[] {"instalationPassword"}, null, null, null,
					null, null);

			if (c.moveToFirst()) {
				res = c.getString(0);
				if (res == null)
					res = "myvario";
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();

			res = null;
		} finally {
			if ((c != null) && (!c.isClosed()))
				c.close();
		}
		return res;
	}

	// Devuelve la direccion de broadcast de la red local
	@SuppressLint("DefaultLocale")
	private String getLocalNetMask() {

		// Builds a broadcast address from the WiFi IPv4 address by keeping its first three octets
		// and setting the last to 255: a.b.c.d becomes a.b.c.255, which matches a /24 subnet.
		// Without a connected WiFi network it returns the all-ones broadcast address.
		ConnectivityManager connManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi != null && mWifi.isConnected()) {
			WifiManager wm =
					(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = wm.getConnectionInfo().getIpAddress();

			// WifiManager packs the first octet into the lowest byte, so ip & 0xff is the first
			// octet and each 8-bit shift moves to the next one.
			String mask = String.format("%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));

			mask += ".255";

			return mask;
		}

		return "255.255.255.255";
	}

	/**
	 * Wires the five buttons. Send and receive first require connected WiFi. Resync and send-time
	 * go straight to the installation flags: a wrong installation leads to the new-installation
	 * dialog, and blocked communications to DIALOG_WRONG_INSTALLATION.
	 */
	private void setButtonsActions() {
		// Same flow as the initial-installation menu item; this button ignores the installation
		// flags.
		mBreinstalll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "RESETEAR APLICACIÓN (!)' pulsado");

				ConnectivityManager connManager =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Comprobamos si el WiFi está "on"
				if (wifi == null || !wifi.isConnected()) {
					// No hay WiFi encendido
					showDialog(DIALOG_INITIAL_WIFI_REQUIRED);
					return;
				}

				// Obtener la contraseña de la instalación
				mInstalationPwd = getInstallationPassword();

				if (mInstalationPwd == null)
					new InitialInstallationAsyncTask().execute();
				else
					askForPassword(true);
			}
		});

		mBresync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Resincronizar instalación' pulsado");

				// A wrong installation has to be repaired by a new installation before a resync is
				// offered; blocked communications show the wrong-installation dialog instead.
				if (mApplication.isWrongInstallation()) {
					try {
						mNewInstallationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				} else {
					if (!mApplication.areCommunicationsBlocked()) {
						try {
							new SynchronizationAsyncTask().execute();
						} catch (WindowManager.BadTokenException e) {
							Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
						}
					} else {
						showDialog(DIALOG_WRONG_INSTALLATION);
					}
				}
			}
		});

		mBsend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Enviar información a otra aplicación' pulsado");

				ConnectivityManager connManager =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Comprobamos si el WiFi está "on"
				if (wifi != null && wifi.isConnected()) {
					if (!mApplication.isWrongInstallation()) {

						if (!mApplication.areCommunicationsBlocked()) {
							// The string tells CheckSyncAsyncTask which code to return: enviar
							// yields 23, which leads to sending, and anything else yields 24,
							// which leads to receiving.
							new CheckSyncAsyncTask().execute("enviar");
						} else {
							showDialog(DIALOG_WRONG_INSTALLATION);
						}
					} else {
						mNewInstallationDialog.show();
					}
				} else {
					showDialog(DIALOG_WIFI_REQUIRED);
				}
			}
		});

		mBrecv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Recibir información de otra aplicación' pulsado' pulsado");

				ConnectivityManager connManager =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Comprobamos si el WiFi está "on"
				if (wifi != null && wifi.isConnected()) {
					if (!mApplication.isWrongInstallation()) {

						if (!mApplication.areCommunicationsBlocked()) {
							new CheckSyncAsyncTask().execute("recibir");
						} else {
							showDialog(DIALOG_WRONG_INSTALLATION);
						}
					} else {
						mNewInstallationDialog.show();
					}
				} else {
					showDialog(DIALOG_WIFI_REQUIRED);
				}
			}
		});

		mBsendTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "'Enviar la hora' pulsado");

				if (mApplication.isWrongInstallation()) {
					try {
						mNewInstallationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
					}
				} else {
					if (!mApplication.areCommunicationsBlocked()) {
						Calendar cal = Calendar.getInstance();
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int minute = cal.get(Calendar.MINUTE);
						int second = cal.get(Calendar.SECOND);
						int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

						// Calendar numbers Sunday 1 and Monday 2, so Sunday maps to 6 and the
						// other days subtract 2, making Monday 0 and Saturday 5.
						if (dayOfTheWeek == 1)
							dayOfTheWeek = 6;
						else
							dayOfTheWeek -= 2;

						// Example: 09:05:07 on a Wednesday (Calendar day 4, mapped to 2) gives
						// OPH0905072/. The year part is YEAR minus 2000 and is appended without
						// padding.
						String date = "OPH";
						date += pad(hour) + pad(minute) + pad(second) + dayOfTheWeek + "/";

						int day = cal.get(Calendar.DAY_OF_MONTH);
						// Calendar.MONTH counts from 0, hence the +1.
						int month = cal.get(Calendar.MONTH) + 1;
						int year = cal.get(Calendar.YEAR) - 2000;

						date += pad(day) + "," + pad(month) + "," + year + "/";

						/*
						 * OPHhhmmssd/dd,mm,aa/
						 * 
						 * donde:
						 * 
						 * hh, horas mm, minutos ss, segundos d, dia de la semana (0-6, lunes es 0)
						 * dd, día (1-31) mm, mes (1-12) aa, año (0-99)
						 * 
						 */

						Message msg = new Message();
						msg.obj = date;
						msg.what = SEND_HOUR;

						// A reply that DirectMessage classes as OPER comes back as handler code 0,
						// carrying the module list.
						new CommAsyncTask().execute(msg);

					} else {
						showDialog(DIALOG_WRONG_INSTALLATION);
					}
				}
			}

			// Adds a leading zero to any value below 10, so 7 becomes 07 and 23 stays 23.
			private String pad(int i) {
				return (i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i));
			}
		});

	}

	/**
	 * Dispatches the codes posted to IncomingHandler on the main thread. Codes without a case
	 * here, such as 13 from CommAsyncTask and 21 from ReceiveDataAsyncTask, are dropped.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case 2:
					showDialog(DIALOG_NO_CONNECTION);
					break;

				// Code 0 comes from CommAsyncTask on an OPER reply to the time command; msg.obj
				// holds the comma-joined module names, which are formatted into
				// send_time_error_msg.
				case 0: // Error al enviar la hora
					String aux = (String) msg.obj;
					try {
						android.app.AlertDialog.Builder builder1 =
								new android.app.AlertDialog.Builder(SettingsCommunications.this,
										R.style.MyDialogTheme);
						builder1.setPositiveButton(R.string.ok_alertbox,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						builder1.setTitle(R.string.send_time_error_title);
						String msgToShow = this.getResources().getString(R.string.send_time_error_msg);
						builder1.setMessage(String.format(msgToShow, aux));
						builder1.show();
					} catch (Exception e) {
						Log.e(LOG_TAG, "mHandler", e);
					}
					break;

				// Code 15 is posted by InitialInstallationAsyncTask on success; both flags are
				// cleared before the synchronization so later button presses are no longer
				// redirected.
				case 15: // Instalación inicial finalizada
					// Arrancar el modo resincronizar
					mApplication.setWrongInstallation(false);
					mApplication.setCommunicationsBlocked(false);

					new SynchronizationAsyncTask().execute();
					break;

				case 32:
					showDialog(DIALOG_SOCKET_BIND_ERROR);
					break;

				// Codes 23 and 24 come from CheckSyncAsyncTask after it has stored mServerSyncID,
				// mIdA and mIdB, which checkSync reads. When no resync is needed the transfer
				// negotiation starts; otherwise the user is asked to resynchronize first.
				case 23: // Enviar datos a otra aplicación
					if (!checkSync()) {
						new WantToSendTask().execute();
					} else {
						Log.d(LOG_TAG, "Sincronización con la centralita necesaria");
						mSyncDialog.show();
					}
					break;

				case 24: // Recibir datos de otra aplicación
					if (!checkSync()) {
						new WantToReceiveTask().execute();
					} else {
						Log.d(LOG_TAG, "Sincronización con la centralita necesaria");
						mSyncDialog.show();
					}
					break;

				// Each step moves the bar toward the maximum of 45 that SynchronizationAsyncTask
				// sets.
				case 26: // Avance de la sincronización
					mProgressBar.incrementProgressBy(1);
					break;

				// Posted by the password prompt after a mismatch.
				case DIALOG_RECEPTION_ERROR:
					askForPassword(false);
					break;

			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	/* Handler que reenvia los mensajes a la actividad */
	static class IncomingHandler extends Handler {

		/**
		 * A weak reference lets the activity be collected while messages are still queued.
		 */
		private final WeakReference<SettingsCommunications> mActivity;

		IncomingHandler(SettingsCommunications activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the activity has been collected are dropped.
			SettingsCommunications activity = mActivity.get();
			if (activity != null)
				activity.handleMessage(msg);
		}
	}

	/* Clases "helpers" para contactar con el servidor y enviar/recibir datos */
	@SuppressLint("StaticFieldLeak")
	private class SendDataAsyncTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Indeterminate and not cancelable; shown while the XML is built and sent.
		 */
		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.connecting_nexho));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... args) {
			Log.w(LOG_TAG, "SendDataAsyncTask...");

			String moserverip = null;

			// args[0] is the peer address chosen by WantToSendTask. Null means broadcast to the
			// local subnet, and in that case a single send round counts as success without waiting
			// for any reply.
			if (args != null && args.length > 0)
				moserverip = args[0];

			if (moserverip == null)
				Log.d(LOG_TAG, "Envío 'a la antigua'");
			else
				Log.d(LOG_TAG, "Envío de la nueva manera");

			DatagramSocket aSocket = null;
			InetAddress aHost = null;
			boolean answerRcvd = false;

			try {

				// The XML is built by string concatenation in a fixed order: zones, zone loads,
				// security modules, scenes, then heating programs.
				int serverPort = 6654;
				String data =
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
								+ "<zones>";

				// The second argument selects the group passed to Zone.getAllZones: 0 here for
				// zones, 200 below for zone loads.
				List<Zone> zones = Zone.getAllZones(mApplication.getDb(), 0);
				for (Zone z : zones) {
					data +=
							"<zone><identifier>" + z.getCode() + "</identifier><zonename>"
									+ z.getName() + "</zonename></zone>";
				}

				data += "</zones>";
				data += "<zoneloads>";

				zones = Zone.getAllZones(mApplication.getDb(), 200);
				for (Zone l : zones) {
					data +=
							"<zoneload><zoneloadidentifier>" + l.getCode()
									+ "</zoneloadidentifier><zoneloadname>" + l.getName()
									+ "</zoneloadname></zoneload>";
				}

				data += "</zoneloads>";
				data += "<securitymodules>";

				List<Sensor> sensors = Sensor.getAllSecurityModules(mApplication.getDb());
				for (Sensor s : sensors) {
					data +=
							"<securitymodule><type>" + s.getType() + "</type><associatedzoneid>"
									+ s.getAssociatedZone().getCode() + "</associatedzoneid><sensorname>"
									+ s.getName() + "</sensorname></securitymodule>";
				}

				data += "</securitymodules>";
				data += "<scenes>";

				List<Scene> genScenes = Scene.getAllGeneralScenes(mApplication.getDb());
				for (Scene genSce : genScenes) {
					data +=
							"<scene><sceneidentifier>" + genSce.getIdGeneralScene()
									+ "</sceneidentifier><scenename>" + genSce.getName()
									+ "</scenename></scene>";
				}

				data += "</scenes>";
				data += "<heatingprograms>";

				// One heatingprogram element is written per program day, repeating the program's
				// zone and status. Block 1 is always filled; blocks 2 to 6 are written as empty
				// elements when their init is -1. Each filled block has start, finish and a
				// command suffixed with °C.
				List<Program> progs = Program.getPrograms(mApplication.getDb(), 199);
				for (Program prog : progs) {
					List<ProgramDay> progDays = ProgramDay.getProgramDays(mApplication.getDb(), prog.getId());
					for (ProgramDay progDay : progDays) {
						data +=
								"<heatingprogram><associatedheatingzoneid>"
										+ prog.getAssociatedZone()
										+ "</associatedheatingzoneid><heatingprogramstatus>"
										+ prog.getStatus() + "</heatingprogramstatus>";
						data += "<dayofweek>" + progDay.day + "</dayofweek>";

						// Block times are minutes since midnight and are rendered by formatTime,
						// for example 450 as 07:30:00.
						data +=
								"<block1init>" + formatTime(progDay.block1Init)
										+ "</block1init><block1finish>" + formatTime(progDay.block1Finish)
										+ "</block1finish><block1command>" + progDay.block1Command
										+ "°C</block1command>";

						if (progDay.block2Init != -1) {
							data +=
									"<block2init>" + formatTime(progDay.block2Init)
											+ "</block2init><block2finish>" + formatTime(progDay.block2Finish)
											+ "</block2finish><block2command>" + progDay.block2Command
											+ "°C</block2command>";
						} else {
							data +=
									"<block2init></block2init><block2finish></block2finish>"
											+ "<block2command></block2command>";
						}

						if (progDay.block3Init != -1) {
							data +=
									"<block3init>" + formatTime(progDay.block3Init)
											+ "</block3init><block3finish>" + formatTime(progDay.block3Finish)
											+ "</block3finish><block3command>" + progDay.block3Command
											+ "°C</block3command>";
						} else {
							data +=
									"<block3init></block3init><block3finish></block3finish>"
											+ "<block3command></block3command>";
						}

						if (progDay.block4Init != -1) {
							data +=
									"<block4init>" + formatTime(progDay.block4Init)
											+ "</block4init><block4finish>" + formatTime(progDay.block4Finish)
											+ "</block4finish><block4command>" + progDay.block4Command
											+ "°C</block4command>";
						} else {
							data +=
									"<block4init></block4init><block4finish></block4finish>"
											+ "<block4command></block4command>";
						}

						if (progDay.block5Init != -1) {
							data +=
									"<block5init>" + formatTime(progDay.block5Init)
											+ "</block5init><block5finish>" + formatTime(progDay.block5Finish)
											+ "</block5finish><block5command>" + progDay.block5Command
											+ "°C</block5command>";
						} else {
							data +=
									"<block5init></block5init><block5finish></block5finish>"
											+ "<block5command></block5command>";
						}

						if (progDay.block6Init != -1) {
							data +=
									"<block6init>" + formatTime(progDay.block6Init)
											+ "</block6init><block6finish>" + formatTime(progDay.block6Finish)
											+ "</block6finish><block6command>" + progDay.block6Command
											+ "°C</block6command>";
						} else {
							data +=
									"<block6init></block6init><block6finish></block6finish>"
											+ "<block6command></block6command>";
						}

						data += "</heatingprogram>";
					}
				}

				data += "</heatingprograms>";
				data += "</configuration>";

				Log.d(LOG_TAG, "XML a enviar: " + data);
				Log.d(LOG_TAG, "Tamaño del XML: " + data.length());

				// On Android the default charset is UTF-8, so this byte round trip gives back the
				// same text.
				byte utf8_bytes[] = data.getBytes();
				data = new String(utf8_bytes, "UTF-8");

				/* Definimos el socket */
				aSocket = new DatagramSocket();

				// Without a peer address the packets go to the subnet broadcast address, which
				// needs setBroadcast(true).
				if (moserverip == null) {
					/* Definimos un DatagramPacket para enviar el datagrama */
					aSocket.setBroadcast(true);
					aHost = InetAddress.getByName(getLocalNetMask());
				} else {
					aHost = InetAddress.getByName(moserverip);
				}

				// Vamos a separar el mensaje en paquetes de 1400 bytes
				int length = data.length();
				Log.d(LOG_TAG, "Tamaño de los datos: " + length);

				int mtu = 1400; // Numero de bytes por paquete

				// Splitting counts characters, not bytes. nPkts = length/1400 + 1: 3000 characters
				// give 3 packets of 1400, 1400 and 200; exactly 2800 also give 3, the last with an
				// empty payload.
				int nPkts = (length / mtu) + 1; // Numero de paquetes a enviar

				Log.d(LOG_TAG, "Numero de paquetes a enviar: " + nPkts);

				DatagramPacket request;
				int i = 0;
				int j = 0;

				// i is incremented at the top of the body, so it runs at most six times (i from 1
				// to 6), and each round resends every packet.
				while (i <= 5 && !answerRcvd) {

					i++;
					// Enviar todos los paquetes menos el ultimo
					for (j = 0; j < nPkts - 1; j++) {
						// Header is ,,index,lastIndex,, followed by the payload; the first of
						// three packets starts with ,,0,2,,.
						String s = ",," + j + "," + (nPkts - 1) + ",," + data.substring(j * mtu, (j + 1) * mtu);

						request =
								new DatagramPacket(s.getBytes(), s.getBytes().length);
						request.setAddress(aHost);
						request.setPort(serverPort);
						aSocket.send(request); /* Enviamos el datagrama */
						Log.d(LOG_TAG, "Envío " + j + ": " + s);
					}

					// Ultimo paquete
					String s = ",," + (nPkts - 1) + "," + (nPkts - 1) + ",," + data.substring((nPkts - 1) * mtu);
					request =
							new DatagramPacket(s.getBytes(), s.getBytes().length);
					request.setAddress(aHost);
					request.setPort(serverPort);

					DatagramSocket temp = null;

					try {
						/* Definimos un DatagramPacket para recibir la respuesta */
						byte[] buffer = new byte[8];
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);

						// The reply socket is bound to 6654 before the last packet goes out, so an
						// answer sent right after it is not missed. The 5 s timeout ends the
						// round, and a bind failure lands in the generic catch, which also ends
						// the round without success.
						temp = new DatagramSocket(6654);

						temp.setSoTimeout(5000);

						aSocket.send(request); /* Enviamos el datagrama */

						Log.d(LOG_TAG, "Envío " + (nPkts - 1) + ": " + s);

						// Only a directed send waits for an answer. Datagrams beginning with ,,
						// are skipped, and only ACK marks success; any other text ends the round
						// unanswered.
						if (moserverip != null) {
							Log.d(LOG_TAG, "Esperando confirmación de " + moserverip + "...");

							String str;
							do {
								temp.receive(reply); // Esperamos la respuesta del servidor
								str = new String(reply.getData(), 0, reply.getLength());
								Log.d(LOG_TAG, "Recibido: " + str + " desde ip "
										+ reply.getAddress().getHostAddress());
							} while (str.startsWith(",,"));

							if (str.equals("ACK"))
								answerRcvd = true;
						} else
							answerRcvd = true;

					} catch (SocketTimeoutException ste) {

						Log.w(LOG_TAG, "SendDataAsyncTask --> Timeout");

					} catch (Exception e) {

						Log.e(LOG_TAG, "SendDataAsyncTask", e);

					} finally {
						if (temp != null)
							temp.close();
					}
				}

				// After six unanswered rounds i is 6, so the communications error dialog is shown.
				if (!answerRcvd && i > 5)
					publishProgress(DIALOG_COMMUNICATIONS_ERROR);

				// OPBI/ is sent on every path that reaches this line, whether or not an answer
				// arrived.
				mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);

			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(DIALOG_COMMUNICATIONS_ERROR);
			} finally {
				if (aSocket != null)
					aSocket.close();
			}

			// Always null, so onPostExecute never posts to the handler.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			// The progress value is a dialog id, not a percentage.
			int d = dialog[0];
			showDialog(d);
			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (dialog.isShowing())
				dialog.dismiss();

			if (result != null)
				mInHandler.sendEmptyMessage(result);

			super.onPostExecute(result);
		}

		/**
		 * Converts minutes since midnight to hh:mm:00, for example 450 to 07:30:00.
		 */
		private String formatTime(int time) {
			int hour = time / 60;
			int minute = time % 60;

			return pad(hour) + ":" + pad(minute) + ":" + pad(0);
		}

		private String pad(int i) {
			return (i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i));
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class ReceiveDataAsyncTask extends AsyncTask<Boolean, Integer, Integer> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Boolean... args) {
			Log.d(LOG_TAG, "ReceiveDataAsyncTask...");

			// rcvNotified is true when WantToReceiveTask registered this side as receiver
			// (NEWWAY); only then does a connection error also send OPBI/. An ER result shows
			// DIALOG_OPER.
			boolean rcvNotified = false;

			if (args != null && args.length > 0)
				rcvNotified = args[0];

			Log.d(LOG_TAG, "Sincronizando con otra app...");

			Constants.ServerRespCode ret = mCM.cloneInfoFromAnotherApp();

			if (ret == Constants.ServerRespCode.CONN_ERR) {

				publishProgress(DIALOG_RECEPTION_ERROR);
				if (rcvNotified) {
					try {
						mApplication.getConnection().sendDatagram("OPBI/");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else if (ret == Constants.ServerRespCode.APP_ERROR) {
				// 21 is posted to the handler by onPostExecute.
				return 21;
			} else if (ret == Constants.ServerRespCode.ER) {
				publishProgress(DIALOG_OPER);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			try {
				int d = dialog[0];
				showDialog(d);
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "ReceiveDataAsyncTask onProgressUpdate", e);
			}

			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// An IllegalArgumentException from dismiss is logged instead of being allowed to crash
			// the post-execute step.
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ReceiveDataAsyncTask", e);
			}

			if (result != null)
				mInHandler.sendEmptyMessage(result);

			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class WantToSendTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		/**
		 * needUpdateFlag marks an OP reply and commErr any reply not recognised below;
		 * onPostExecute reads both on the main thread.
		 */
		private boolean needUpdateFlag = false, commErr = false;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... args) {
			Log.d(LOG_TAG, "WantToSendTask...");

			String ip = null;

			// Handles the OPBS/ reply. Null leaves ip null, so the data is broadcast. OPOK makes
			// this side wait for the receiver's ready message. OPOK,X, unless it starts with
			// OPOK,OPS, gives X as the address. OP sets needUpdateFlag, and anything else sets
			// commErr.
			String ret =
					mApplication.getConnection().sendDataAndRcvResp("OPBS/", 5, 5000);

			if (ret == null)
			{
				// Imposible conectar con la centralita --> Envío 'a la antigua'
				Log.d(LOG_TAG, "Imposible conectar con la centralita --> Envío 'a la antigua'");
			} else if (ret.equals("OPOK")) {

				// Nadie a la espera --> Ponerse a la escucha hasta que llegue un RCVR_READY del otro Nexho
				Log.d(LOG_TAG, "Nadie a la espera --> Ponerse a la escucha hasta que llegue un "
						+ "RCVR_READY del receptor");

				byte[] b = new byte[16];
				DatagramPacket request = new DatagramPacket(b, b.length);

				DatagramSocket udpaeshareSocket = null;

				try {
					// Waits up to 30 s on port 6654 for one datagram of at most 16 bytes.
					udpaeshareSocket = new DatagramSocket(6654);

					udpaeshareSocket.setSoTimeout(30000);
					udpaeshareSocket.receive(request);

					String input = new String(request.getData(), 0, request.getLength());
					Log.d(LOG_TAG,
							"Recibido: " + input + " desde la ip " + request.getAddress()
									.getHostAddress());

					// startsWith lets extra text follow the marker; any other datagram leaves ip
					// null, so the send falls back to broadcast.
					if (input.startsWith(MSG_RCVR_READY))
						ip = request.getAddress().getHostAddress(); // El otro Nexho ha confirmado que esta
					// dispuesto a recibir
				} catch (SocketTimeoutException ste) {
					Log.w(LOG_TAG, "Timeout");
					// On a timeout OPBI/ goes out as a single datagram; on other errors it goes
					// through sendDataAndRcvResp. Either way ip stays null.
					try {
						mApplication.getConnection().sendDatagram("OPBI/");
					} catch (IOException e) {

					}

				} catch (Exception se) {
					Log.e(LOG_TAG, "WantToSendTask", se);
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
				} finally {
					if (udpaeshareSocket != null)
						udpaeshareSocket.close();
				}
			} else if (ret.startsWith("OPOK,") && !ret.startsWith("OPOK,OPS")) {
				// The second comma field is taken as the address; OPOK,X gives X.
				ip = ret.split(",")[1];
			} else if (ret.equals("OP")) {
				needUpdateFlag = true;
			} else {
				commErr = true;
			}

			// getByName checks that the text resolves; on failure OPBI/ is sent and ip is reset to
			// null. The 3 s pause happens before the address is handed to onPostExecute.
			if (ip != null) {
				try {
					// Validar la direccion recibida
					InetAddress.getByName(ip);
					Thread.sleep(3000);

				} catch (UnknownHostException ex) {
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
					ip = null;
				} catch (InterruptedException e) {

				}
			}

			return ip;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only commErr stops the send. An OP reply still starts SendDataAsyncTask with a null
			// address and also shows the firmware dialog.
			try {
				if (commErr)
					showDialog(DIALOG_COMMAND_ERROR);
				else
					new SendDataAsyncTask().execute(result);

				if (needUpdateFlag)
					showDialog(DIALOG_FIRMWARE_ERROR);

				if (dialog.isShowing())
					dialog.dismiss();

			} catch (Exception e) {
				Log.e(LOG_TAG, "WantToSendTask", e);
			}
			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class WantToReceiveTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		private boolean needUpdateFlag = false;

		/**
		 * Result codes for onPostExecute. ret starts as OLDWAY, so null and OP replies end in a
		 * ReceiveDataAsyncTask started with false.
		 */
		private static final int OLDWAY = 2;
		private static final int COMMANDERR = 3;
		private static final int NEWWAY = 1;

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... args) {
			Log.d(LOG_TAG, "WantToReceiveTask...");

			int ret = OLDWAY; // Tipo de transferencia

			String msg =
					mApplication.getConnection().sendDataAndRcvResp("OPBR/", 5, 5000);

			if (msg == null) {
				// Imposible conectar con la centralita --> Envío ambos Nexho 'a la antigua'

			} else if (msg.equals("OPOK")) {
				// Nadie a la espera --> Este Nexho es el receptor --> Ponerse a la escucha
				ret = NEWWAY;

			} else if (msg.startsWith("OPOK,")
					&& !msg.startsWith("OPOK,OPS")) { // Hay un Nexho a la espera
				// The other side is already waiting. Its address is the second field, and
				// RCVR_READY is sent to it on port 6654 over a LAN UDPConnection; if that throws,
				// OPBI/ is sent and ret stays OLDWAY.
				String moserverip = msg.split(",")[1]; // Obtenemos la IP del otro Nexho

				try {
					// Procedemos a enviar un datagrama para avisar al otro Nexho de que ya puede enviar
					UDPConnection conn =
							new UDPConnection(Prefs.getIdu(SettingsCommunications.this),
									mApplication.getNodeServerInUse(), 6654, moserverip,
									UDPConnection.ConnType.LAN);
					conn.sendDatagram(MSG_RCVR_READY);

					ret = NEWWAY;
				} catch (Exception se) {
					Log.e(LOG_TAG, "WantToReceiveTask", se);
					mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
				}

			} else if (msg.equals("OP")) {
				needUpdateFlag = true;
			} else {
				// An unrecognised reply sends OPBI/ and leads to the command error dialog.
				mApplication.getConnection().sendDataAndRcvResp("OPBI/", 2, 3000);
				ret = COMMANDERR;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {

			try {
				// The boolean passed to ReceiveDataAsyncTask becomes its rcvNotified flag: true
				// for NEWWAY, false for OLDWAY.
				switch (result) {
					case NEWWAY: // Nueva manera
						// Este Nexho es el receptor, recibimos los datos
						new ReceiveDataAsyncTask().execute(true);
						break;

					case OLDWAY: // Antigua manera
						// Recibir datos con el servidor

						new ReceiveDataAsyncTask().execute(false);
						break;

					case COMMANDERR: // Comando inesperado
						showDialog(DIALOG_COMMAND_ERROR);
						break;
					default:
						showDialog(DIALOG_OPER);
						break;
				}

				if (dialog.isShowing())
					dialog.dismiss();

				if (needUpdateFlag)
					showDialog(DIALOG_FIRMWARE_ERROR);
			} catch (Exception e) {
				Log.e(LOG_TAG, "WantToReceiveTask", e);
			}

			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	/* Clase helper para reinstalar */
	private class InitialInstallationAsyncTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.waiting));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {

			// startInitialInstallation returning null, or throwing, counts as failure and sets the
			// wrong-installation flag; an exception also shows DIALOG_OPER. Success posts code 15,
			// whose handler case clears the flags and starts synchronization.
			boolean error = false;

			// Arrancar el Cloning Manager
			try {
				if (mCM.startInitialInstallation(mInHandler) == null)
					error = true;

			} catch (Exception e) {
				publishProgress(DIALOG_OPER);
				error = true;
				mApplication.setWrongInstallation(true);
			}

			if (!error) {
				mInHandler.sendEmptyMessage(15);
			} else {
				mApplication.setWrongInstallation(true);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			try {
				int d = dialog[0];
				showDialog(d);
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "ReceiveDataAsyncTask onProgressUpdate", e);
			}

			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "InitialInstallationAsyncTask", e);
			}

			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class SynchronizationAsyncTask extends AsyncTask<Void, Integer, Integer> {

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// Stored in the mProgressBar field rather than locally because cloneInfo receives
			// mInHandler and handler code 26 advances this bar, up to a maximum of 45.
			mProgressBar = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
			mProgressBar.setMessage(getString(R.string.synchronizing));
			mProgressBar.setCancelable(false);
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressBar.setProgress(0);
			mProgressBar.setMax(45);

			// Context.getDrawable is used from LOLLIPOP_MR1 upward; older versions use the
			// deprecated Resources.getDrawable, hence the suppression.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
			} else {
				mProgressBar.setProgressDrawable(
						getResources().getDrawable(R.drawable.customprogressbar));
			}

			mProgressBar.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... args) {

			try {
				Log.d(LOG_TAG, "Sincronizando con el servior central...");

				// CONN_ERR and OPER map to dialogs, NumberFormatException to the command error,
				// and any other exception finishes the activity. The task returns null, so
				// onPostExecute only dismisses the bar.
				Constants.ServerRespCode ret = mCM.cloneInfo(mInHandler);

				if (ret == Constants.ServerRespCode.CONN_ERR) {

					publishProgress(DIALOG_NO_CONNECTION);

				} else if (ret == Constants.ServerRespCode.OPER) {

					publishProgress(DIALOG_OPER);

				}
			} catch (NumberFormatException e) {

				publishProgress(DIALOG_COMMAND_ERROR);

			} catch (Exception e) {
				e.printStackTrace();
				finish();

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			try {
				int d = dialog[0];
				showDialog(d);
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "ReceiveDataAsyncTask onProgressUpdate", e);
			}

			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (mProgressBar.isShowing())
					mProgressBar.dismiss();

				if (result != null)
					mInHandler.sendEmptyMessage(result);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Excepción: " + e.getMessage());
			}

			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class CheckSyncAsyncTask extends AsyncTask<String, Integer, Integer> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking_sync));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... args) {

			// Preguntar en el servidor si estamos sincronizados
			String aux =
					mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 5000);

			if (aux == null) {
				publishProgress(DIALOG_NO_CONNECTION);
			} else {
				// A usable reply starts with OPOK,OPS1, has at least nine fields and is classed
				// OK_PARAM. Field 2 is the server sync id, and fields 7 and 8 are the installation
				// IDs: OPOK,OPS1,42,a,b,c,d,7,9 gives 42, 7 and 9. Any parse failure shows the
				// command error dialog and returns null.
				String[] localArray = aux.split(",");
				if (aux.startsWith("OPOK,OPS1") && localArray.length >= 9) {

					try {
						switch (DirectMessage.getRespCode(aux)) {

							case OK_PARAM:
								mServerSyncID = Integer.parseInt(localArray[2]);

								mIdA = Integer.parseInt(localArray[7]);
								mIdB = Integer.parseInt(localArray[8]);

								// args[0] must be present; enviar returns 23, anything else
								// returns 24, and onPostExecute posts that code.
								if (args[0].equals("enviar"))
									return 23; // Enviar datos a otra aplicación
								else
									return 24; // Recibir datos de otra aplicación

							default:

								Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
								publishProgress(DIALOG_COMMAND_ERROR);

								break;
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "CheckSyncAsyncTask. " + e.getMessage());
						publishProgress(DIALOG_COMMAND_ERROR);
					}
				} else {

					Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					publishProgress(DIALOG_COMMAND_ERROR);

				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			int d = dialog[0];
			showDialog(d);
			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				if (dialog.isShowing())
					dialog.dismiss();

			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CheckSyncAsyncTask", e);
			}

			if (result != null)
				mInHandler.sendEmptyMessage(result);

			super.onPostExecute(result);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class CommAsyncTask extends AsyncTask<Message, Integer, Integer> {

		private ProgressDialog dialog =
				new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Message... msg) {

			Message _msg = msg[0];

			String msgToSend = (String) _msg.obj;
			String ret = null;

			// SEND_HOUR passes 45000 instead of 5000 as the last argument and switches the
			// progress text.
			if (_msg.what == SEND_HOUR) {
				// The dialog is changed on the UI thread because this runs inside doInBackground.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.setMessage(getString(R.string.setting_time));
					}
				});
				ret =
						mApplication.getConnection().sendDataAndRcvResp(msgToSend, 5, 45000);
			} else
				ret =
						mApplication.getConnection().sendDataAndRcvResp(msgToSend, 5, 5000);

			if (ret == null) {
				publishProgress(DIALOG_NO_CONNECTION);
			} else {
				String[] localArray = ret.split(",");
				// OPER yields the module list for the time command, otherwise DIALOG_OPER.
				// OK_PARAM needs field 1 to parse as an integer, where 1 sets
				// mSendConnectivityDataFlag, and returns 13 for the handler. OPOK does nothing,
				// and anything else shows the command error.
				switch (DirectMessage.getRespCode(ret)) {
					case OPER:

						if (_msg.what == SEND_HOUR) {
							String auxString = getModString(localArray);

							Message msgAux = new Message();
							msgAux.obj = auxString;
							msgAux.what = 0;
							mInHandler.sendMessage(msgAux);
						} else
							publishProgress(DIALOG_OPER);

						break;

					case OK_PARAM:

						int contexto;
						try {
							contexto = Integer.parseInt(localArray[1]);
						} catch (Exception e) {
							publishProgress(DIALOG_COMMAND_ERROR);
							return null;
						}

						if (contexto == 1) {
							mSendConnectivityDataFlag = true;
						} else {
							mSendConnectivityDataFlag = false;
						}

						return 13;

					case OPOK:

						break;

					default:
						Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
						publishProgress(DIALOG_COMMAND_ERROR);
						break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... dialog) {
			try {
				int d = dialog[0];
				showDialog(d);
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "ReceiveDataAsyncTask onProgressUpdate", e);
			}

			super.onProgressUpdate(dialog);
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				if (dialog.isShowing())
					dialog.dismiss();

			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CommAsyncTask", e);
			}

			if (result != null)
				mInHandler.sendEmptyMessage(result);

			super.onPostExecute(result);
		}

		/**
		 * Joins the names for every field after the first with a comma and space; fields X,199,202
		 * give the temp and motors strings. A reply with only one field gives an empty string.
		 */
		private String getModString(String[] localArray) {
			String toReturn = "";
			int length = localArray.length;

			for (int i = 1; i < length; i++) {
				if (i != 1)
					toReturn += ", " + getModuleTypeString(Integer.parseInt(localArray[i]));
				else
					toReturn += getModuleTypeString(Integer.parseInt(localArray[i]));
			}

			return toReturn;
		}

		/**
		 * Maps module type codes 199 to 202 to string resources; any other code becomes ?.
		 */
		private String getModuleTypeString(int type) {

			switch (type) {
				case 199:
					return getString(R.string.temp);

				case 200:
					return getString(R.string.others);

				case 201:
					return getString(R.string.ligths);

				case 202:
					return getString(R.string.motors);

				default:
					return "?";
			}
		}
	}
}
