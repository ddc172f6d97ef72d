/*
 * Shows the configuration menu for either scenes (module type 203) or sensors (any other type).
 * The "ModuleType" extra picks the icon, the button texts, which buttons are shown and which list
 * activity each button opens. On start it reads a flag from the "General" table; when the flag is
 * set it shows a password dialog, and each wrong entry posts message 9 to the handler, which
 * reopens the dialog with a "wrong password" title. The scene-association button runs a background
 * task that sends a command over the application's connection and turns the reply into handler
 * messages, which are processed on the thread that created the handler in onCreate.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallelix.myvario.camera.AlertConfiguration;
import com.tallelix.myvario.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class SecTabBarConfigureMenu extends Activity {

	private static final String LOG_TAG = "SecTabBarConfigureMenu";
	private NexhoApplication mApplication = null;

	AlertDialog.Builder mPasswordDialog;

	private AlertDialog.Builder mAlertBox;

	private String mConfigPwd;

	private IncomingHandler mInHandler;

	private int mModuleType;

	private LinearLayout mLLfullScreen;
	private ImageView mIVicon;
	private Button mBadd;
	private Button mBedit;
	private Button mBdel;
	private Button mBassocScenes;
	private Button mBeditalerts;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.second_tabbar_config_menu);

		mApplication = (NexhoApplication) getApplication();

		mInHandler = new IncomingHandler(this);

		createAlertBox();

		// A missing extra yields -1, which is treated as a launch error, so the activity finishes
		// before any view is looked up.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}

		mLLfullScreen = (LinearLayout) findViewById(R.id.ll_sec_tabar_conf);
		
		mIVicon = (ImageView) findViewById(R.id.iv_second_tabbar_config_icon);

		mBadd = (Button) findViewById(R.id.b_second_tabbar_config_add);
		mBedit = (Button) findViewById(R.id.b_secod_tabbar_config_edit);
		mBdel = (Button) findViewById(R.id.b_second_tabbar_config_rmv);
		mBassocScenes = (Button) findViewById(R.id.b_second_tabbar_config_assoc);
		mBeditalerts = (Button) findViewById(R.id.b_second_tabbar_edit_alerts);

		setIconAndTexts();

		// Runs only after every view is found, because cancelling the password dialog hides those
		// views.
		requestPassword();
		
		setButtonsActions();
	}
	
	
	/**
	 * Shows the dialog that asks for the configuration password
	 */
	private void askForConfigPassword(boolean firstTry) {

		// Declared final so the OK listener can read it; the transformation masks the typed
		// characters.
		final EditText pass = new EditText(this);
		pass.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_FILTER);
		pass.setTransformationMethod(PasswordTransformationMethod.getInstance());

		mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// Not cancelable, so the back key cannot dismiss it; only the two buttons close it.
		mPasswordDialog.setCancelable(false);

		if (firstTry == true)
			mPasswordDialog.setTitle(R.string.config_pwd);
		else
			mPasswordDialog.setTitle(R.string.wrong_pwd);

		mPasswordDialog.setView(pass);

		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox,
				new DialogInterface.OnClickListener() {

					// Cancelling does not finish the activity; it hides the layout and every
					// button, so the tab stays empty.
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
						mLLfullScreen.setVisibility(View.GONE);
						mBadd.setVisibility(View.GONE);
						mBdel.setVisibility(View.GONE);
						mBedit.setVisibility(View.GONE);
						mBassocScenes.setVisibility(View.GONE);
						mBeditalerts.setVisibility(View.GONE);
					}
				});

		mPasswordDialog.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						String mPwd = pass.getText().toString();

						// Access needs a stored password and an exact, case-sensitive match. If
						// getConfPwd returned null (no row or a read error), every entry fails. On
						// success the dialog simply closes and leaves the menu usable.
						if (mConfigPwd != null && mPwd.compareTo(mConfigPwd) == 0) {
							Log.d(LOG_TAG, "Login correcto");
						} else {
							Log.d(LOG_TAG, "Login incorrecto");
							// The retry goes through the handler instead of a direct call, so the
							// new dialog is built after this click returns. This repeats until a
							// correct entry or a cancel.
							mInHandler.sendEmptyMessage(9); // msg in handler
						}
					}
				});

		mPasswordDialog.show();
	}

	/**
	 * One builder is shared: the handler and the async task set its title and message and then
	 * show it, so text from an earlier use stays until it is replaced.
	 */
	private void createAlertBox() {

		mAlertBox = new AlertDialog.Builder(SecTabBarConfigureMenu.this,
				R.style.MyDialogTheme);
		// Do nothing in the related click listener

		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	}

	/**
	 * 
	 * @return the persistent configuration password
	 */
	private String getConfPwd() {

		Cursor c = null;
		String configPwd = null;

		try {
			// Only the first row's "instalationPassword" column is used. An empty table or any
			// exception gives null. The finally block closes the cursor on every path, including
			// the early returns.
			String[] mFrom = { "instalationPassword" };
			c = mApplication.getDb().query("General", mFrom, null, null, null,
					null, null);

			if (c.moveToFirst()) {
				configPwd = c.getString(0);
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return configPwd;
	}

	/**
	 * Look in db to know if it is necessary to ask for password or not
	 */
	private void requestPassword() {

		// The flag column depends on the module type. A null cursor, an empty table or a value of
		// 0 skips the password. Any other value loads the password and asks for it. An exception
		// finishes the activity.
		Cursor c = null;

		// Internal try/catch deals with exceptions in db operations

		try {
			// If requestPasswdInSensorConf == 1, request pwd.
			// If requestPasswdInSensorConf == 0 we don't need pwd

			if (mModuleType == 203) {
				c = mApplication.getDb()
						.query("General",
								new String[] { "requestPasswdInSceneConf" },
								null, null, null, null, null);
			} else {
				c = mApplication.getDb()
						.query("General",
								new String[] { "requestPasswdInSensorConf" },
								null, null, null, null, null);
			}

			if (c == null)
				return;

			if (!c.moveToFirst())
				return;

			if (c.getInt(0) == 0)
				return;

			// Loaded before the dialog is shown, so the OK listener compares against it.
			mConfigPwd = getConfPwd();
			askForConfigPassword(true);

		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}
	}

	private void setButtonsActions() {

		mBadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Pulsado 'Añadir'");

				Intent i;

				if (mModuleType == 203) {
					i = new Intent(SecTabBarConfigureMenu.this,
							SceneSelectionList.class);
				} else {
					i = new Intent(SecTabBarConfigureMenu.this,
							SensorSelectionList.class);
				}

				// Every target screen gets the same module type, so it can tell scenes from
				// sensors.
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBedit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Pulsado 'Editar'");

				Intent i;

				// For scenes, Edit and Delete open the same SceneEditSelectionList and differ only
				// by EditionFlag (true or false). Sensors use separate activities that receive no
				// flag.
				if (mModuleType == 203) {
					i = new Intent(SecTabBarConfigureMenu.this,
							SceneEditSelectionList.class);
					i.putExtra("EditionFlag", true);
				} else {
					i = new Intent(SecTabBarConfigureMenu.this,
							SensorEditSelectionList.class);
				}

				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBdel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOG_TAG, "Pulsado 'Eliminar'");

				Intent i;

				if (mModuleType == 203) {
					i = new Intent(SecTabBarConfigureMenu.this,
							SceneEditSelectionList.class);
					i.putExtra("EditionFlag", false);
				} else {
					i = new Intent(SecTabBarConfigureMenu.this,
							SensorDeleteSelectionList.class);
				}

				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		mBassocScenes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A new task is created per click because an AsyncTask instance can be executed
				// only once.
				AssocAsyncTask mAssoc = new AssocAsyncTask();
				mAssoc.execute();
			}
		});

		mBeditalerts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SecTabBarConfigureMenu.this,
						AlertConfiguration.class));
			}
		});
	}

	private void setIconAndTexts() {
		// Sensors hide the association button and scenes hide the alerts button.
		if (mModuleType != 203) {
			mIVicon.setImageResource(R.drawable.img_configuracion);
			mBadd.setText(R.string.add_sensor);
			mBedit.setText(R.string.edit_sensor);
			mBdel.setText(R.string.delete_sensor);

			mBassocScenes.setVisibility(View.GONE);
		} else {
			mIVicon.setImageResource(R.drawable.img_escena);
			mBadd.setText(R.string.add_scene);
			mBedit.setText(R.string.edit_scene);
			mBdel.setText(R.string.delete_scene);

			mBeditalerts.setVisibility(View.GONE);
		}
	}

	/**
	 * Get messages from other component of the app
	 * 
	 * @param msg
	 */
	private void handleMessage(Message msg) {

		try {
			// Codes: 0 shows the alert box with the text the task already set; 2 shows
			// connection-failure text; 20 carries the association reply; 9 reopens the password
			// prompt. The BadTokenException catch covers showing a dialog after the activity's
			// window is gone.
			switch (msg.what) {
			case 0:
				mAlertBox.show();
				break;

			case 2:
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				mAlertBox.show();
				break;

			case 20:

				Intent i = null;

				if (mModuleType == 203) {
					i = new Intent(SecTabBarConfigureMenu.this,
							SceneAssociation.class);
					// The raw module reply travels in msg.obj and is passed on unchanged as
					// "AssocResp".
					i.putExtra("AssocResp", (String) msg.obj);
				}

				startActivity(i);
				break;

			case 9:
				askForConfigPassword(false);
				break;

			default:
				break;
			}

		} catch (WindowManager.BadTokenException ex) {
			Log.e(LOG_TAG, "Imposible mostrar el diálogo", ex);

		}
	}

	/**
	 * Inner class for receiving messages from another part of the app
	 * 
	 */
	static class IncomingHandler extends Handler {
		/**
		 * The weak reference keeps a pending message from holding a finished activity. Messages
		 * that arrive after the activity is collected are dropped.
		 */
		private final WeakReference<SecTabBarConfigureMenu> mActivity;

		IncomingHandler(SecTabBarConfigureMenu o) {
			mActivity = new WeakReference<SecTabBarConfigureMenu>(o);
		}

		public void handleMessage(Message msg) {
			SecTabBarConfigureMenu service = mActivity.get();

			if (service != null) {
				service.handleMessage(msg);
			}
		}

	}

	/**
	 * Inner class that asynchronously asks the module for the scene
	 * association data
	 */
	private class AssocAsyncTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog dialog = new ProgressDialog(
				SecTabBarConfigureMenu.this,
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			String cmd = "OPZA203,0,0,1/";

			String respCmd = mApplication.getConnection().sendDataAndRcvResp(
					cmd, 5, 45000);

			// A missing reply maps to code 2, which onPostExecute posts to show the
			// connection-failure alert.
			if (respCmd == null)
				return 2;

			// OK_PARAM posts message 20 itself and returns null, so onPostExecute adds nothing.
			// OPER and unknown codes only set the alert text and return 0, so onPostExecute posts
			// 0 and the handler shows it.
			switch (DirectMessage.getRespCode(respCmd)) {
			case OK_PARAM:
				Message m = new Message();
				m.obj = respCmd;
				m.what = 20;
				mInHandler.sendMessage(m);
				return null;

			case OPER:
				mAlertBox.setTitle(R.string.op_err);
				mAlertBox.setMessage(R.string.op_err);
				return 0;

			default:
				Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Dismissal can throw IllegalArgumentException when the dialog's window is no longer
			// attached; that case is logged and skipped.
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException ex) {
				Log.e(LOG_TAG, "AssocAsyncTask", ex);
			}

			// A null result means the task already sent its message.
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}

			super.onPostExecute(result);
		}
	}
}
