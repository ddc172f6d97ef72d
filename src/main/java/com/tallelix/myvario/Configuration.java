/*
 * Shows the configuration actions for one module type, taken from the launching Intent's
 * "ModuleType" extra; without that extra the activity finishes at once. onCreate binds the views
 * and may gate the screen behind a password read from the General table. It then picks the icon
 * and the optional box to show, and wires each button to open a sub-screen. A wrong password is
 * routed through IncomingHandler as message 9, which reopens the prompt with a different title, so
 * the prompt repeats until the password matches or the user cancels. onResume restarts the task
 * from MainActivity when the app returns from background.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class Configuration extends Activity {
	/**
	 * Cast of getApplication(); its getDb() supplies the database that both password queries read.
	 */
	private NexhoApplication mApplication = null;
	private ImageView mIVicon;
	private Button mBaddZone, mBeditZone, mBdelZone, mBconfigVeleta, mBpwrControl;
	private LinearLayout mLLfullScreen, mLLveletaBox;
	/**
	 * Holds only a weak reference back to this activity, so queued messages do not keep a finished
	 * screen alive.
	 */
	private IncomingHandler mInHandler;
	/**
	 * -1 marks a missing Intent extra; any other value selects the icon in setIcon and is
	 * forwarded to the add, edit and delete screens.
	 */
	private int mModuleType;
	/**
	 * Expected password, loaded by requestPassword before the prompt opens; stays null if no
	 * password could be read.
	 */
	private String mConfPassword;
	private static final String LOG_TAG = "Configuration";
	private AlertDialog.Builder mAlertBox;
	/**
	 * Rebuilt by every askForPassword call rather than reused, so each prompt gets a fresh
	 * EditText.
	 */
	AlertDialog.Builder mPasswordDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_actions);

		this.mApplication = (NexhoApplication)getApplication();
		this.mInHandler = new IncomingHandler(this);

		this.createAlertBox();

		this.mLLfullScreen = (LinearLayout)this.findViewById(R.id.ll_conf_actions);
		this.mLLveletaBox = (LinearLayout)this.findViewById(R.id.ll_conf_veleta);
		this.mIVicon = (ImageView)this.findViewById(R.id.iv_conf_icon);
		this.mBaddZone = (Button)this.findViewById(R.id.b_config_add);
		this.mBeditZone = (Button)this.findViewById(R.id.b_config_edit);
		this.mBdelZone = (Button)this.findViewById(R.id.b_config_rmv);
		this.mBpwrControl = (Button)this.findViewById(R.id.b_power_control);
		this.mBconfigVeleta = (Button)this.findViewById(R.id.b_veleta_config);
		// The early return below skips the password prompt, the icon and the button wiring when
		// the extra is absent.
		this.mModuleType = getIntent().getIntExtra("ModuleType", -1);

		if (this.mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}

		// requestPassword only shows the dialog and returns, so setIcon and setButtonsActions
		// still run while the prompt is open.
		this.requestPassword();
		this.setIcon();
		this.setButtonsActions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before the restart is launched; makeRestartActivityTask clears the
		// existing task and starts MainActivity as its root.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			// La aplicación viene de estar en background, entonces se reinicia
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################" + "\n\n");
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
		}
	}

	/**
	 * Runs on the main thread, because the handler is created in onCreate. Message 0 shows the
	 * generic alert box unless the activity is finishing, message 9 reopens the prompt in its
	 * wrong-password form, and other codes are ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (!isFinishing()) {
				this.mAlertBox.show();
			}
			break;
		case 9:
			this.askForPassword(false);
			break;

		default:
			break;
		}
	}

	/**
	 * The OK button has an empty listener, so pressing it only dismisses the dialog.
	 */
	private void createAlertBox() {
		this.mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		this.mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
	}

	/**
	 * Reads instalationPassword from the first row of General. It returns null if the table is
	 * empty or the query throws, and the cursor is closed on every path.
	 */
	private String getConfPwd() {
		Cursor c = null;
		String password = null;

		try {
			// Recuperamos la password de instalacion
			String columns[] = { "instalationPassword" };
			c = this.mApplication.getDb().query("General", columns, null, null, null, null, null);

			if (c.moveToFirst()) {
				password = c.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return password;
	}

	/**
	 * Reads requestPasswdInModuleConf from the first row of General, where a non-zero value means
	 * the screen must be unlocked. With no row the method returns early and no prompt is shown,
	 * although the finally block still closes the cursor. Any exception finishes the activity.
	 */
	private void requestPassword() {
		Cursor c = null;
		boolean hasPasswdActivated = false;

		try {
			// Identificamos si la instalación ha activado el control del acceso a la configuración por password
			String columns[] = { "requestPasswdInModuleConf" };
			c = this.mApplication.getDb().query("General", columns, null, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				hasPasswdActivated = c.getInt(0) != 0;
			} else {
				return;
			}

			// Si la password está activada preguntamos por ella
			if (hasPasswdActivated) {
				// Recuperamos la password de configuración
				this.mConfPassword = this.getConfPwd();

				// true selects the first-prompt title; the wrong-password path passes false
				// through message 9.
				this.askForPassword(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	private void askForPassword(boolean configuring) {
		// Se preguntará por la password antes de proceder con la configuración
		final EditText et = new EditText(this);
		et.setInputType(524464);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());

		this.mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		// Not cancelable, so back or an outside tap cannot close the prompt; only its two buttons
		// do.
		this.mPasswordDialog.setCancelable(false);
		if (configuring) {
			this.mPasswordDialog.setTitle(R.string.config_pwd);
		} else {
			this.mPasswordDialog.setTitle(R.string.wrong_pwd);
		}
		this.mPasswordDialog.setView(et);

		// Cancelamos la operación y ocultamos la configuración.
		this.mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mLLfullScreen.setVisibility(View.GONE);
				mBaddZone.setVisibility(View.GONE);
				mBdelZone.setVisibility(View.GONE);
				mBeditZone.setVisibility(View.GONE);
				mBpwrControl.setVisibility(View.GONE);
			}
		});

		this.mPasswordDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Realizamos el login con la password introducida
				String password = et.getText().toString();
				// equals is false if mConfPassword is null, which happens when getConfPwd found
				// no row or failed.
				if (password.equals(mConfPassword)) {
					Log.d(LOG_TAG, "Login correcto");
				} else {
					Log.d(LOG_TAG, "Login incorrecto");
					// Posted through the handler instead of calling askForPassword directly, so
					// the new dialog is built in a later pass of the message loop, after this
					// click callback returns.
					mInHandler.sendEmptyMessage(9);
				}
			}
		});

		// Showing a dialog on a finishing activity can fail with a bad window token, hence the
		// check.
		if (!this.isFinishing()) {
			this.mPasswordDialog.show();
		}
	}

	/**
	 * Each listener opens a sub-screen. Add, edit and delete forward mModuleType as the
	 * "ModuleType" extra, while power control and the veleta screen get no extras.
	 */
	private void setButtonsActions() {
		// Definimos los listeners de los botones

		this.mBaddZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d(LOG_TAG, "Pulsado 'Añadir Zona'");

				Intent i = new Intent(Configuration.this, ConfigZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		this.mBeditZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d(LOG_TAG, "Pulsado 'Editar Zona'");

				Intent i = new Intent(Configuration.this, ConfigEditZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		this.mBdelZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d(LOG_TAG, "Pulsado 'Añadir Zona'");

				Intent i = new Intent(Configuration.this, ConfigDeleteZone.class);
				i.putExtra("ModuleType", mModuleType);
				startActivity(i);
			}
		});

		this.mBpwrControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d(LOG_TAG, "Pulsado 'Control de potencia'");

				Intent i = new Intent(Configuration.this, HeatingPowerControl.class);
				startActivity(i);
			}
		});

		this.mBconfigVeleta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.d(LOG_TAG, "Pulsado 'Configurar Veleta'");

				Intent i = new Intent(Configuration.this, ConfigVeleta.class);
				startActivity(i);
			}
		});
	}

	/**
	 * The veleta box is hidden first so that only type 202 shows it again. Type 199 makes the
	 * power-control button visible, and every other value, including unknown ones, gets the
	 * default icon.
	 */
	private void setIcon() {
		// Establecemos el icono adecuado según el tipo de modulo y comprobamos
		// si mostrar el botón de configuración de la veleta o el de control de potencia
		this.mLLveletaBox.setVisibility(View.GONE);
		switch (this.mModuleType) {
		case 201:
			this.mIVicon.setImageResource(R.drawable.img_luces);
			break;
		case 202:
			this.mIVicon.setImageResource(R.drawable.img_persianas);
			this.mLLveletaBox.setVisibility(View.VISIBLE);
			break;
		case 199:
			this.mIVicon.setImageResource(R.drawable.img_climatizacion);
			this.mBpwrControl.setVisibility(View.VISIBLE);
			break;
		default:
			this.mIVicon.setImageResource(R.drawable.img_otros_equipos);
			break;
		}
	}

	/**
	 * Static, so it keeps no implicit reference to the activity; messages that arrive after the
	 * activity is collected are dropped because get() returns null.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<Configuration> mActivity;

		IncomingHandler(Configuration activity) {
			mActivity= new WeakReference<Configuration>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Configuration activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}
}
