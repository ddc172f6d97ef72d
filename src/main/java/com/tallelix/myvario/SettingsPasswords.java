/*
 * Settings screen that shows and edits password options kept in the General table of the
 * application database. Five toggles write 1 or 0 into their own column, and setCurrentState loads
 * them at start. The configuration password is changed in the database after the current one is
 * checked and the new one is typed twice. The four-digit security code is checked and changed
 * through the gateway connection inside CommAsyncTask. Dialog callbacks and the task never call
 * the next step directly: they post a numeric code to IncomingHandler, and handleMessage opens the
 * next dialog.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.utils.DirectMessage;

import java.lang.ref.WeakReference;

public class SettingsPasswords extends Activity {

	private static final String			LOG_TAG				= "SettingsPasswords";
	private static final String			TABLE_GENERAL		= "General";

	/**
	 * Values of Message.what on the first Message given to CommAsyncTask; they tell doInBackground
	 * how to read the gateway reply. They are separate from the codes that handleMessage switches
	 * on.
	 */
	private static final int			COMPARE_PASS		= 5;
	private static final int			SET_SEC_PASS		= 6;
	/**
	 * Inclusive length bounds for a new configuration password: 5 and 15 characters pass, 4 and 16
	 * fail.
	 */
	private static final int			MIN_VALUE			= 5;
	private static final int			MAX_VALUE			= 15;
	/**
	 * Exact number of digits required for any security code, whether current or new.
	 */
	private static final int			SEC_PASS_LENGTH		= 4;

	private NexhoApplication			mApplication		= null;
	private ToggleButton				mTBgeneralPwd;
	private ToggleButton				mTBmodPwd;
	private ToggleButton				mTBscenesPwd;
	private ToggleButton				mTBsecPwd;
	private ToggleButton				mTBactSecPwd;
	private Button						mBchangeConfigPwd;
	private Button						mBchangeSecPwd;

	private AlertDialog.Builder			mAlertBox;
	private AlertDialog.Builder			mPasswordDialog;
	private AlertDialog.Builder			mNewPasswordDialog;
	private AlertDialog.Builder			mNumericPasswordDialog;
	private AlertDialog.Builder			mNewNumericPasswordDialog;
	/**
	 * Filled from the database each time the change-configuration button is pressed, just before
	 * askForPassword compares the typed text against it.
	 */
	private String						mCurrentInstalationPwd;
	/**
	 * Set only in doInBackground, after the gateway answers OPOK to an OPKT check.
	 * askForNewSecPassword reads it to build the change command, so the check must succeed first.
	 */
	private String						mCurrentSecPwd;

	private IncomingHandler				mInHandler;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_passwords);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.passwords);

		// Valores globales de la aplicación.
		mApplication = (NexhoApplication) getApplication();
		// Created on the main thread, so handleMessage always runs there, even when CommAsyncTask
		// results are posted through it.
		mInHandler = new IncomingHandler(this);  // Variable para recibir mensajes asíncronos

		// Must come before setListeners and the dialogs, because those callbacks set a title and
		// message on mAlertBox and then show it.
		createAlertBox();

		/*********************************************************
		 * Creación de los Alert Dialogs de las contraseñas.
		 *********************************************************/
		mPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNewPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNewNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);


		/******************************************
		 * Inicializaciones de las vistas y los listener
		 ******************************************/
		mTBgeneralPwd = (ToggleButton) findViewById(R.id.tb_pwd_general);
		mTBmodPwd = (ToggleButton) findViewById(R.id.tb_pwd_mod);
		mTBscenesPwd = (ToggleButton) findViewById(R.id.tb_pwd_scenes);
		mTBsecPwd = (ToggleButton) findViewById(R.id.tb_pwd_sec);
		mTBactSecPwd = (ToggleButton) findViewById(R.id.tb_pwd_act_sec);
		mBchangeConfigPwd = (Button) findViewById(R.id.b_change_config_pwd);
		mBchangeSecPwd = (Button) findViewById(R.id.b_change_sec_pwd);

		setListeners();
		// setChecked does not fire the OnClickListeners set just above, so loading the stored
		// state writes nothing back to the database.
		setCurrentState();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Si la aplicación viene de segundo plano, se reinicia desde MainActivity
		if(MyLifecycleHandler.isApplicationInBackground()){
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");        			

			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}

	/**
	 * First step of the configuration password change. It uses mCurrentInstalationPwd, so the
	 * caller must load that field first. The caller also sets the title on the reused builder.
	 */
	private void askForPassword(){
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
				InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Mostrar el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		mPasswordDialog.setView(editText);
		mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		mPasswordDialog.setPositiveButton(R.string.accept, new android.content.DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which) {
				// The check is an exact, case-sensitive match. Code 10 leads to
				// askForNewPassword(null), and code 9 reopens this dialog with the wrong-password
				// title.
				if(editText.getText().toString().compareTo(mCurrentInstalationPwd) == 0) {
					Log.d(LOG_TAG, "Login correcto");
					mInHandler.sendEmptyMessage(10);
				} else {
					Log.d(LOG_TAG, "Login incorrecto");
					mInHandler.sendEmptyMessage(9);
				}
			}
		});
		mPasswordDialog.show();
	}

	/**
	 * Asks for a new configuration password in two passes. With pass null it takes the first
	 * entry; otherwise pass is that first entry and the new text must repeat it.
	 */
	private void askForNewPassword(final String pass){
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
				InputType.TYPE_TEXT_VARIATION_FILTER);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// Mostrar el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		mNewPasswordDialog.setView(editText);
		mNewPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		mNewPasswordDialog.setPositiveButton(R.string.accept, new android.content.DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which) {
				String newPass = editText.getText().toString();
				// On the first pass, an entry of valid length goes back through the handler as
				// code 11 with the text in obj. That calls this method again with the text as
				// pass.
				if(pass == null) {
					if((newPass.length() < MIN_VALUE) || (newPass.length() > MAX_VALUE)) {
						Log.d(LOG_TAG, "Contraseña no valida");
						mAlertBox.setTitle(R.string.wrong_new_pass);
						mAlertBox.setMessage(R.string.pass_between_5_15);
						mInHandler.sendEmptyMessage(0);
					} else {
						Message m = new Message();
						m.obj = newPass;
						m.what = 11;
						mInHandler.sendMessage(m);
					}
				} else {
					// Second pass: the repeated entry is written to instalationPassword. The
					// update has no where clause, so it changes every row of General. No
					// confirmation dialog is shown on success.
					if(newPass.compareTo(pass) == 0) {
						Log.d(LOG_TAG, "Las contraseñas coinciden");
						try {
							ContentValues values = new ContentValues();
							values.put("instalationPassword", pass);
							mApplication.getDb().update(TABLE_GENERAL, values, null, null);
						} catch(Exception e) {
							e.printStackTrace();
							finish();
						}
					} else {
						Log.d(LOG_TAG, "Las contraseñas no coinciden");
						mAlertBox.setTitle(R.string.wrong_new_pass);
						mAlertBox.setMessage(R.string.pass_not_match);
						mInHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		mNewPasswordDialog.show();
	}

	/**
	 * Same two-pass flow as askForNewPassword, for the numeric security code. DigitsKeyListener
	 * limits input to digits, and the confirmed code is sent to the gateway rather than stored
	 * locally.
	 */
	private void askForNewSecPassword(final String pass){
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		// Mostrar el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		mNewNumericPasswordDialog.setView(editText);
		mNewNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		mNewNumericPasswordDialog.setPositiveButton(R.string.accept, new android.content.DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which) {
				String newPass = editText.getText().toString();
				if(pass == null) {
					// A valid first entry is posted as code 18 with the text, which reopens this
					// dialog titled repeat-new-password.
					if(newPass.length() != SEC_PASS_LENGTH) {
						Log.d(LOG_TAG, "Contraseña no valida");
						mAlertBox.setTitle(R.string.wrong_new_pass);
						mAlertBox.setMessage(R.string.pass_4_characters);
						mInHandler.sendEmptyMessage(0);
					} else {
						Message m = new Message();
						m.obj = newPass;
						m.what = 18;
						mInHandler.sendMessage(m);
					}
				} else {
					if(newPass.compareTo(pass) == 0) {
						Log.d(LOG_TAG, "Las contraseñas coinciden");
						String dataToSend = "";
						char [] newSecPass = newPass.toCharArray();
						char [] currentSecPass = mCurrentSecPwd.toCharArray();
						int len = currentSecPass.length;

						// The command lists the current then the new digits, comma-separated and
						// ending in a slash. For example, current 1234 and new 5678 give
						// "OPKW1,2,3,4,5,6,7,8/".
						dataToSend += "OPKW";
						for(int i = 0; i < len; ++i) {
							if(i != 0) {
								dataToSend += ("," + currentSecPass[i]);
							} else {
								dataToSend += currentSecPass[i];
							}
						}
						len = newSecPass.length;
						for(int i = 0; i < len; ++i) {
							dataToSend += ("," + newSecPass[i]);
						}
						dataToSend += "/";

						Message dat = new Message();
						dat.obj = dataToSend;
						dat.what = SET_SEC_PASS;

						// On OPOK the task marks synchronism and returns null, so no handler
						// message follows and the flow ends there.
						new CommAsyncTask().execute(dat);    // Envío bloqueante
					} else {
						Log.d(LOG_TAG, "Las contraseñas no coinciden");
						mAlertBox.setTitle(R.string.wrong_new_pass);
						mAlertBox.setMessage(R.string.pass_not_match);
						mInHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		mNewNumericPasswordDialog.show();
	}

	/**
	 * Asks for the current security code and checks it with the gateway. firsttime only picks the
	 * dialog title: the plain title on the first ask, and the wrong-password title when code 19
	 * brings the user back here.
	 */
	private void askForSecurityPassword(boolean firsttime){
		final EditText editText = new EditText(this);
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		editText.setKeyListener(new DigitsKeyListener());
		// Mostrar el teclado
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

		// The builder is rebuilt on every call, so the title comes from firsttime. The title that
		// handleMessage sets before calling with false is replaced here.
		mNumericPasswordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mNumericPasswordDialog.setCancelable(false);
		if(firsttime){
			mNumericPasswordDialog.setTitle(R.string.security_pwd);
		} else {
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
		}

		mNumericPasswordDialog.setView(editText);
		mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new android.content.DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which) {
				String currentSecPass = editText.getText().toString();
				// Wrong-length input only shows the alert and does not reopen the dialog.
				if(currentSecPass.length() != SEC_PASS_LENGTH) {
					Log.d(LOG_TAG, "Contraseña no valida");
					mAlertBox.setTitle(R.string.wrong_new_pass);
					mAlertBox.setMessage(R.string.pass_4_characters);
					mInHandler.sendEmptyMessage(0);
				} else {
					String dataToSend = "";
					char [] currentSecPassArray = currentSecPass.toCharArray();
					int len = currentSecPassArray.length;

					// Digits are sent comma-separated between the prefix and a trailing slash. For
					// example, 1234 becomes "OPKT1,2,3,4/", 12 characters long.
					dataToSend += "OPKT";
					for(int i = 0; i < len; ++i) {
						if(i != 0) {
							dataToSend += ("," + currentSecPassArray[i]);
						} else {
							dataToSend += currentSecPassArray[i];
						}
					}
					dataToSend += "/";

					Message m1 = new Message();
					m1.obj = dataToSend;
					m1.what = COMPARE_PASS;

					// The plain code travels as a second message so doInBackground can keep it in
					// mCurrentSecPwd once the gateway accepts it.
					Message m2 = new Message();
					m2.obj = currentSecPass;

					new CommAsyncTask().execute(m1, m2);	// Envío bloqueante
				}
			}
		});
		mNumericPasswordDialog.show();
	}

	private void createAlertBox(){
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new android.content.DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
	}

	/**
	 * Reads the first row of General into the five toggles: a stored 1 checks a toggle, and any
	 * other value unchecks it. If the table is empty, it returns and the layout defaults stay.
	 */
	private void setCurrentState() {
		Cursor c = null;

		try {
			String [] columns = {	"requestPasswdInConfiguration",
					"requestPasswdInModuleConf",
					"requestPasswdInSceneConf",
					"requestPasswdInSensorConf",
					"requestPasswdInSecurityActivation"};

			c = mApplication.getDb().query(TABLE_GENERAL, columns, null, null, null, null, null);

			if(!c.moveToFirst()) {
				return;
			}

			if(c.getInt(0) == 1) {
				mTBgeneralPwd.setChecked(true);
			} else {
				mTBgeneralPwd.setChecked(false);
			}

			if(c.getInt(1) == 1) {
				mTBmodPwd.setChecked(true);
			} else {
				mTBmodPwd.setChecked(false);
			}

			if(c.getInt(2) == 1) {
				mTBscenesPwd.setChecked(true);
			} else {
				mTBscenesPwd.setChecked(false);
			}

			if(c.getInt(3) == 1) {
				mTBsecPwd.setChecked(true);
			} else {
				mTBsecPwd.setChecked(false);
			}

			if(c.getInt(4) == 1) {
				mTBactSecPwd.setChecked(true);
			} else {
				mTBactSecPwd.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed query closes the screen. The finally block still closes the cursor on every
			// path, including the early return.
			finish();
		} finally {
			if((c != null) && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Each toggle saves immediately on click, writing 1 when checked and 0 otherwise to its own
	 * column in every row of General.
	 */
	private void setListeners(){
		mTBgeneralPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "ToggleButton de configuración general pulsado");
				boolean pressed = ((ToggleButton) v).isChecked();
				int val_to_put;
				if(pressed) {
					val_to_put = 1;
				} else {
					val_to_put = 0;
				}
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInConfiguration", val_to_put);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		mTBmodPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "ToggleButton de configuración de módulos pulsado");
				boolean pressed = ((ToggleButton) v).isChecked();
				int val_to_put;
				if(pressed){
					val_to_put = 1;
				} else {
					val_to_put = 0;
				}
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInModuleConf", val_to_put);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		mTBscenesPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "ToggleButton de configuración de escenas pulsado");
				boolean pressed = ((ToggleButton) v).isChecked();
				int val_to_put;
				if(pressed){
					val_to_put = 1;
				} else {
					val_to_put = 0;
				}
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInSceneConf", val_to_put);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		mTBsecPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "ToggleButton de configuración de seguridad pulsado");
				boolean pressed = ((ToggleButton) v).isChecked();
				int val_to_put;
				if(pressed){
					val_to_put = 1;
				} else {
					val_to_put = 0;
				}
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInSensorConf", val_to_put);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		mTBactSecPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "ToggleButton de activación de la seguridad pulsado");
				boolean pressed = ((ToggleButton) v).isChecked();
				int val_to_put;
				if(pressed){
					val_to_put = 1;
				} else {
					val_to_put = 0;
				}
				try {
					ContentValues values = new ContentValues();
					values.put("requestPasswdInSecurityActivation", val_to_put);
					mApplication.getDb().update(TABLE_GENERAL, values, null, null);
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});

		mBchangeConfigPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "'Cambiar contraseña de configuración' pulsado");
				Cursor c = null;

				try {
					String column = "instalationPassword";

					// Coger el login real en la base de datos
					c = mApplication.getDb().query(TABLE_GENERAL, new String [] {column}, null, null, null, null, null);

					// When there is no row or the stored value is null, a built-in default
					// password is used for the comparison.
					if (!c.moveToFirst()) {
						Log.e(LOG_TAG, "Error accediendo a " + TABLE_GENERAL + "." + column);
						mCurrentInstalationPwd = "myvario";
					} else {
						if(c.getString(0) == null) {
							mCurrentInstalationPwd = "myvario";
						} else {
							mCurrentInstalationPwd = c.getString(0);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					// On a query error, no password dialog is shown.
					return;
				} finally {
					if((c != null) && !c.isClosed()) {
						c.close();
					}
				}

				// Se muestra siempre la pregunta de la password
				mPasswordDialog.setTitle(R.string.config_pwd);
				askForPassword();
			}
		});

		mBchangeSecPwd.setOnClickListener(new View.OnClickListener(){
			public void onClick(final View v) {
				Log.d(LOG_TAG, "'Cambiar contraseña de seguridad' pulsado");

				// While communications are blocked, the user gets an alert instead of the security
				// code prompt, so no gateway request is started.
				if(mApplication.areCommunicationsBlocked()) {
					mAlertBox.setTitle(R.string.wrong_installation_title);
					mAlertBox.setMessage(R.string.wrong_installation_msg);
					mAlertBox.show();
				} else {
					askForSecurityPassword(true);
				}
			}
		});
	}


	/**
	 * Class to send synchronous messages to the Gateway.
	 */
	private class CommAsyncTask extends AsyncTask<Message, Void, Integer> {
		/**
		 * One ProgressDialog per task instance; every call site creates a new CommAsyncTask for
		 * each execute.
		 */
		private ProgressDialog dialog = new ProgressDialog(SettingsPasswords.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			/* Mostrar el diálogo de progreso con el mensaje correspondiente */
			this.dialog.setMessage(getString(R.string.checking));
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();

			super.onPreExecute();
		}

		// Método de ejecución en segundo plano
		@Override
		protected Integer doInBackground(Message... params) {
			// params[0] holds the command string and the mode in what. params[1] is passed only
			// for COMPARE_PASS and carries the plain code.
			Message msg = (Message) params[0];
			String data = (String) msg.obj;
			String serverAnswer;

			// For a COMPARE_PASS command shorter than 11 characters, the task returns 19 without
			// sending anything. The 4-digit case, for example "OPKT1,2,3,4/" at 12 characters,
			// passes.
			if((msg.what == COMPARE_PASS) && (data.length() < 11)) {
				Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
				return 19;
			}

			serverAnswer = mApplication.getConnection().sendDataAndRcvResp(data, 5, 5000);

			// No reply returns 2. handleMessage has no case for 2, so after the progress dialog
			// closes nothing else is shown.
			if(serverAnswer == null) {
				return 2;
			}

			/* Procesar la respuesta dada por la Gateway */
			switch(DirectMessage.getRespCode(serverAnswer)) {
			case OPOK:
				if(msg.what == COMPARE_PASS) {
					// Remembering the accepted code lets askForNewSecPassword include it in the
					// OPKW command. Code 17 opens the new-code dialog.
					mCurrentSecPwd = (String) params[1].obj;
					return 17;
				}
				if(msg.what == SET_SEC_PASS){
					mApplication.getDbHelper().updateSynchronism(1);
				}
				break;

			case OPER:
				// A rejected code check loops back to the prompt with code 19. A rejected change
				// returns code 0, which shows the op_err alert.
				if(msg.what == COMPARE_PASS) {
					return 19;
				} else {
					mAlertBox.setMessage(R.string.op_err);
					return 0;
				}

			default:
				Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				return 0;
			}
			// Reached only after OPOK for a non-compare command. A null result makes onPostExecute
			// skip the handler.
			return null;
		}

		// Método a ejecutar después de doInBackground()
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing can throw IllegalArgumentException, for example if the window is already
			// gone. The error is logged so the result below is still delivered.
			try {
				/* Ocultar el diálogo de progreso antes de finalizar */
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "CommAsyncTask", e);
			}

			if(result != null) {
				// Enviar un mensaje al Handler con cada tipo de respuesta
				mInHandler.sendEmptyMessage(result);
			}

			super.onPostExecute(result);
		}
	}//Fin CommAsyncTask

	/**
	 * Holds the activity only through a WeakReference, so pending messages do not keep it alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<SettingsPasswords> activity;

		IncomingHandler(SettingsPasswords settingsPasswords) {
			activity = new WeakReference<SettingsPasswords>(settingsPasswords);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsPasswords activity = this.activity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Maps step codes to the next dialog: 0 shows the prepared alert, 9 and 10 handle the current
	 * configuration password, 11 repeats the new one, 17 and 18 are the new security code steps,
	 * and 19 asks again for the current code. Other codes are ignored.
	 */
	private void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			mAlertBox.show();
			break;

		case 17:
			mNewNumericPasswordDialog.setTitle(R.string.new_pass);
			askForNewSecPassword(null);
			break;

		case 18:
			mNewNumericPasswordDialog.setTitle(R.string.repeat_new_pass);
			askForNewSecPassword((String) msg.obj);
			break;

		case 11:
			mNewPasswordDialog.setTitle(R.string.repeat_new_pass);
			askForNewPassword((String) msg.obj);
			break;

		case 9:
			mPasswordDialog.setTitle(R.string.wrong_pwd);
			askForPassword();
			break;

		case 19:
			mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
			askForSecurityPassword(false);		//False -> Título de "wrong_pwd"
			break;

		case 10:
			mNewPasswordDialog.setTitle(R.string.new_pass);
			askForNewPassword(null);
			break;

		default:
			break;
		}
	}
}//Fin Activity
