/*
 * Shows and edits one camera passed in the launching intent (its name, alarm state, password,
 * indoor/outdoor mode and schedule) and keeps the local database in step with what the camera
 * reports. Network work runs in AsyncTask subclasses that share the Camera object and one lazily
 * created CameraConnection. Their results reach the UI in two ways: onProgressUpdate shows a
 * managed dialog or a password prompt, and IncomingHandler codes chain the multi-step flows.
 * StartupTask runs on every onStart except a return from the schedule screen, and a 401 reply
 * leads to a password prompt that reruns it. Arming or disarming may first need a numeric code
 * checked by the gateway, and then pushes the new state to the zone's other cameras and sensors.
 */
package com.tallelix.myvario.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.tallelix.myvario.DataBaseHelper;
import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.CameraEmail;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class CameraEdition extends Activity
{
	private String LOG_TAG = "CameraEdition";
	/**
	 * DIALOGS
	 */
	private final int DIALOG_NO_CONNECTION_WITH_CAMERA = 0;
	private final int DIALOG_CAMERA_ERROR = 1;
	private final int DIALOG_WRONG_PWD_LENGTH = 2;
	private final int DIALOG_WRONG_PWD = 3;
	/**
	 * DIALOG_REQUEST_PWD has no case in onCreateDialog; the onProgressUpdate of each task that can
	 * publish it routes it to askForPassword(false) instead of showDialog.
	 */
	private final int DIALOG_REQUEST_PWD = 4;
	private final int DIALOG_INFO = 7;
	private final static int DIALOG_OPER = 8;
	private final static int DIALOG_NO_CONNECTION = 9;
	private final static int DIALOG_COMMAND_ERROR = 10;
	private final static int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 11;

	/**
	 * The only mode CameraConnTask acts on; any other value leaves its response null.
	 */
	private final int CGI_SET_ALIAS = 1;

	/**
	 * Mensajes del handler
	 */
	private final static int MSG_SHOW_DIALOG = 0;
	/**
	 * Handler codes, read as msg.what in handleMessage. Their numbers overlap dialog ids such as
	 * DIALOG_NO_CONNECTION, but handler codes are only sent to the handler and dialog ids only
	 * reach showDialog, the latter through arg1 of MSG_SHOW_DIALOG.
	 */
	private final static int DIALOG_CHANGE_PASSWORD = 9;
	private final static int DIALOG_CHANGE_PASSWORD_ACCEPTED = 10;
	private final static int DIALOG_CHANGE_PASSWORD_REPEAT = 11;
	private final static int DIALOG_CAMERA_NAME_CHANGED = 13;
	private final static int DIALOG_WRONG_PASSWD = 19;
	private final static int DIALOG_COMPLETE_STARTUP = 20;
	private final static int DIALOG_ARMED = 27;

	private EditText mETname;
	private TextView mTVSatus;
	private Button mBtoggleStatus;
	/**
	 * Text of the name field, handed from mEditorListener to CameraConnTask and passed to
	 * updateName only when the camera answers 200.
	 */
	private String mNewAlias = "";
	private Button mBchangeMode;

	private NexhoApplication mApplication;

	/**
	 * Created once in onCreate and reused by askForNewPassword, which replaces its view and
	 * buttons on each call; handleMessage sets the title before each call.
	 */
	private AlertDialog.Builder mNewPasswordDialog;
	private AlertDialog.Builder mNumericPasswordDialog;
	private IncomingHandler mInHandler;

	/**
	 * True once StartupTask has read and stored the camera parameters; ChangePasswordTask reruns
	 * startup after a successful change when this is false.
	 */
	private boolean mStartupFlag = false;
	private Camera mCamera = null;
	/**
	 * Created by whichever task first needs it and shared by all later tasks; its password is
	 * updated after a successful change or a startup run with a typed password.
	 */
	private CameraConnection mCamConnection;
	/**
	 * Set when the schedule screen is opened so the next onStart skips StartupTask; cleared at the
	 * end of every onStart.
	 */
	private boolean mFromProgrammingActivity = false;

	@Override
	protected void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		Log.d( LOG_TAG , "++onCreate()++" );

		// requestWindowFeature has to come before setContentView, and the custom title layout can
		// only be applied after it.
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		setContentView( R.layout.camera_edition );
		this.getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE , R.layout.custom_title );

		((TextView) findViewById( R.id.textTitle )).setText( R.string.security_title );
		
		// No other result is set anywhere in this activity.
		setResult( RESULT_CANCELED );

		mApplication = (NexhoApplication) getApplication();
		mInHandler = new IncomingHandler( this );

		Intent i = getIntent();
		// The intent must carry a Camera under "Camera"; mCamera is dereferenced a few lines below
		// and by every task.
		mCamera = (Camera) i.getSerializableExtra("Camera");

		mTVSatus = (TextView) findViewById( R.id.tv_status_camera_alarm );

		mETname = (EditText) findViewById( R.id.et_camera_name );
		mETname.setOnEditorActionListener( mEditorListener );

		Button scheduleCamera = ((Button) findViewById( R.id.b_cam_schedule ));
		scheduleCamera.setOnClickListener( mListener );

		mBtoggleStatus = ((Button) findViewById( R.id.b_act_desact_alarm ));
		mBtoggleStatus.requestFocus();
		mBtoggleStatus.setOnClickListener( mListener );
		
		// If any of these lookups returns null, the NullPointerException is swallowed and the
		// buttons after it stay unwired.
		try
		{
			((Button) findViewById( R.id.b_pwd )).setOnClickListener( mListener );
			((Button) findViewById( R.id.b_wifi )).setOnClickListener( mListener );
			((Button) findViewById( R.id.b_email )).setOnClickListener( mListener );
			((Button) findViewById( R.id.b_info )).setOnClickListener( mListener );
			
			this.mBchangeMode = (Button) findViewById( R.id.b_change );
			registerForContextMenu( mBchangeMode );
			// mBchangeMode is the only view registered for a context menu, so a click opens the
			// indoor/outdoor menu built in onCreateContextMenu.
			mBchangeMode.setOnClickListener( new OnClickListener()
			{
				public void onClick( View v )
				{
					mBchangeMode.showContextMenu();
				}
			} );
		}
		catch( NullPointerException e )
		{
			
		}
		mNewPasswordDialog = new AlertDialog.Builder( this , R.style.MyDialogTheme );

		if( mCamera.getPort() == 88 ) // Cámara HD: se gestiona con HDcamConnect
		{
			// hdcam stays null for every other port, which is what the info button checks.
			hdcam = new HDcamConnect( mApplication );
			
			((Button) findViewById( R.id.b_email )).setVisibility( View.GONE );
			((Button) findViewById( R.id.b_change )).setVisibility( View.GONE );
			((Button) findViewById( R.id.b_cam_schedule )).setVisibility( View.GONE );
		}
	}

	@Override
	protected void onResume()
	{
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		mETname.setSelection( mETname.getText().length() );
		
		super.onResume();

		// Si venimos de background relanzar la actividad principal...
		if ( MyLifecycleHandler.isApplicationInBackground() ) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");

			Intent mStartActivity = new Intent( getApplicationContext() , MainActivity.class );
			// makeRestartActivityTask clears the task and starts MainActivity as its root, so this
			// screen does not stay on the back stack.
			Intent mainIntent = Intent.makeRestartActivityTask( mStartActivity.getComponent() );
			startActivity( mainIntent );
		}
	}

	@Override
	protected void onStart()
	{
		Log.d( LOG_TAG , "++onStart()++" );
		// On a normal start the parameters are read again from the camera. On a return from
		// ProgDaySelection, only the stored state is compared, and the screen is refreshed if the
		// state changed.
		if( !mFromProgrammingActivity )
		{
			new StartupTask().execute();

			doStatusUpdate();
			mETname.setText( mCamera.getName() );
		}
		else
		{
			Camera tempCamera = mApplication.getDbHelper().getCamera( mCamera.getId() );
			if( tempCamera != null && tempCamera.getState() != mCamera.getState() )
			{
				mCamera.setState( tempCamera.getState() );
				doStatusUpdate();
			}
		}
		// Reset so the next start reads the camera again.
		mFromProgrammingActivity = false;
		super.onStart();
	}

	/**
	 * Builds the managed dialogs opened by showDialog. Activity keeps each created dialog per id
	 * and reuses it, so the text is fixed when the dialog is first shown. Each one has a single
	 * button whose listener does nothing beyond the default dismiss. A BadTokenException while
	 * building returns null for that id.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch( id )
		{
			case DIALOG_NO_CONNECTION_WITH_CAMERA:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.impossible_conn_camera_title ).setMessage( R.string.impossible_conn_camera_msg )
							.setPositiveButton( R.string.accept , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_CAMERA_ERROR:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.camera_conn_error_title ).setMessage( R.string.camera_conn_error_msg )
							.setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_WRONG_PWD_LENGTH:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.wrong_camera_pwd_title ).setMessage( R.string.camera_pass_between_0_12 )
							.setPositiveButton( R.string.accept , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{

								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_WRONG_PWD:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.wrong_camera_pwd_title ).setMessage( R.string.wrong_camera_pwd_msg )
							.setPositiveButton( R.string.accept , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_INFO:
				try
				{
					// The only cancelable dialog. It is titled with the camera name, and its
					// message formats camera_info_data with the address and port, followed by
					// camera_info_msg; both are taken from mCamera at first creation.
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( true ).setTitle( mCamera.getName() )
							.setMessage(String.format( getString( R.string.camera_info_data ) , mCamera.getIpAddress() , mCamera.getPort() ) + "\n" + getString( R.string.camera_info_msg ) )
									.setPositiveButton( R.string.accept , new DialogInterface.OnClickListener()
									{
										public void onClick( DialogInterface dialog , int which )
										{
										}
									} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_OPER:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setMessage( R.string.op_err ).setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{
						}
					} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_NO_CONNECTION:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.impossible_conn ).setMessage( R.string.check_conn )
							.setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_COMMAND_ERROR:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.command_error_title ).setMessage( R.string.command_error_msg )
							.setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			case DIALOG_EMAIL_RECONFIGURATION_REQUIRED:
				try
				{
					dialog = new AlertDialog.Builder( this , R.style.MyDialogTheme ).setCancelable( false ).setTitle( R.string.attention ).setMessage( R.string.camera_emails_reconfiguration_required )
							.setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog , int which )
								{
								}
							} ).create();
				}
				catch( android.view.WindowManager.BadTokenException e )
				{
					Log.e( LOG_TAG , "BadTokenException: " + e.getMessage() );
				}
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu , View v , ContextMenuInfo menuInfo )
	{
		getMenuInflater().inflate( R.menu.camera_change_mode , menu );
		super.onCreateContextMenu( menu , v , menuInfo );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The indoor item sends mode 1 and the outdoor item mode 2 through SetModeTask.
		switch( item.getItemId() )
		{
			case R.id.menu_cam_mode_indoor:
				new SetModeTask().execute( new Integer[] { 1 } );
				return( true );
			case R.id.menu_cam_mode_outdoor:
				new SetModeTask().execute( new Integer[] { 2 } );
				return( true );
			default:
				return( super.onContextItemSelected( item ) );
		}
	}

	/**
	 * Lanza el dialog donde preguntamos por la password de la camara.
	 * 
	 * @param fromButton
	 */
	private void askForPassword( final boolean fromButton )
	{
		// With fromButton true, the typed text is compared with the stored password to begin a
		// change: a match posts DIALOG_CHANGE_PASSWORD_ACCEPTED and a miss posts
		// DIALOG_CHANGE_PASSWORD, which asks again. With false, startup is retried using the text
		// as the camera password.
		EditText et = new EditText( this );
		et.setInputType( 524464 );
		et.setTransformationMethod( PasswordTransformationMethod.getInstance() );

		AlertDialog.Builder ad = new AlertDialog.Builder( this , R.style.MyDialogTheme );
		ad.setTitle( R.string.camera_pwd );
		ad.setView( et );

		ad.setNegativeButton( R.string.cancel_alertbox , new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( et.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
			}
		} );

		ad.setPositiveButton( R.string.accept , new Dialog.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				String pass = et.getText().toString();
				if( fromButton )
				{
					if( mCamera.getPwd().equals( pass ) )
						mInHandler.sendEmptyMessage( DIALOG_CHANGE_PASSWORD_ACCEPTED );
					else
						mInHandler.sendEmptyMessage( DIALOG_CHANGE_PASSWORD );
				}
				else
				{
					// Clearing the flag first means a later password change will rerun startup if
					// this attempt fails too.
					mStartupFlag = false;
					new StartupTask().execute( pass );
				}
			}
		} );
		ad.show();
	}

	/**
	 * Lanza el dialog donde pedimos una nueva password de la camara. Nos permite
	 * introducir una password de 0 a 12 carácteres para despues repetir la misma
	 * password como forma de validación
	 * 
	 * @param newPass
	 */
	private void askForNewPassword( String newPass )
	{
		// Called twice per change: with null for the first entry, then with that entry so the
		// second entry can be compared with it.
		final String pass = newPass;
		final EditText et = new EditText( this );
		et.setInputType( 524464 );
		et.setTransformationMethod( PasswordTransformationMethod.getInstance() );

		// The builder is shared, so the view and both listeners are replaced here every time.
		mNewPasswordDialog.setView( et );

		mNewPasswordDialog.setNegativeButton( R.string.cancel_alertbox , new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( et.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
			}
		} );

		mNewPasswordDialog.setPositiveButton( R.string.accept , new Dialog.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				String newPass = et.getText().toString();
				// pass == null marks the first entry.
				if( pass == null )
				{
					// Empty up to 12 characters is accepted; 13 or more shows
					// DIALOG_WRONG_PWD_LENGTH and the flow stops there.
					if( newPass.length() > 12 )
					{
						showDialog( DIALOG_WRONG_PWD_LENGTH );
					}
					else
					{
						Message msg = new Message();
						msg.obj = newPass;
						msg.what = DIALOG_CHANGE_PASSWORD_REPEAT;
						mInHandler.sendMessage( msg );
					}
				}
				else
				{
					InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( et.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
					// A mismatch shows DIALOG_WRONG_PWD and ends the flow; the user must start
					// again from the password button.
					if( newPass.compareTo( pass ) != 0 )
					{
						Log.d( LOG_TAG , "Las contraseñas no coinciden" );
						showDialog( DIALOG_WRONG_PWD );
					}
					else
					{
						Log.d( LOG_TAG , "Las contraseñas coinciden" );
						// The confirmed text goes to ChangePasswordTask, which sends it to the
						// camera.
						new ChangePasswordTask().execute( et.getText().toString() );
					}
				}
			}
		} );
		mNewPasswordDialog.show();
	}

	/**
	 * first picks the title: security_pwd on the first request, wrong_pwd after a rejected code.
	 * The builder is rebuilt on each call and cannot be cancelled by tapping outside it.
	 */
	private void askForSecurityPassword( final boolean first )
	{
		final EditText et = new EditText( this );
		et.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		// DigitsKeyListener limits input to digits, so the command below is built only from digit
		// characters.
		et.setKeyListener( new DigitsKeyListener() );

		mNumericPasswordDialog = new AlertDialog.Builder( this , R.style.MyDialogTheme );
		mNumericPasswordDialog.setCancelable( false );

		if( first )
			mNumericPasswordDialog.setTitle( R.string.security_pwd );
		else
			mNumericPasswordDialog.setTitle( R.string.wrong_pwd );

		mNumericPasswordDialog.setView( et );

		mNumericPasswordDialog.setNegativeButton( R.string.cancel_alertbox , new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
			}
		} );

		mNumericPasswordDialog.setPositiveButton( R.string.ok_alertbox , new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog , int which )
			{
				InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( et.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );

				String temp = et.getText().toString();
				char[] pass = temp.toCharArray();
				int length = pass.length;

				// Builds OPKT followed by the digits separated by commas and a closing slash; for
				// example, 1234 gives OPKT1,2,3,4/ and empty input gives OPKT/, which
				// CheckSecurityPassTask rejects for length.
				String opkt = "OPKT";
				for( int j = 0 ; j < length ; j++ )
				{
					if( j != 0 )
						opkt += "," + pass[ j ];
					else
						opkt += pass[ 0 ];
				}

				opkt += "/";

				// The Message only carries the string to the task; it is never sent to a handler.
				Message msg = new Message();
				msg.obj = opkt;
				new CheckSecurityPassTask().execute( msg );
			}
		} );
		mNumericPasswordDialog.show();
	}

	/**
	 * Actualizamos los botones y el estado de la cámara con el nuevo estado.
	 */
	private void doStatusUpdate()
	{
		// Colour and text both come from Sensor helpers applied to the camera's current state.
		mTVSatus.setTextColor( Sensor.getColorRsrcID( this , mCamera ) );
		mTVSatus.setText( Sensor.getStateAsString( this , mCamera ) );
		// State 0 offers activation; any other value offers deactivation.
		if( mCamera.getState() == 0 )
			mBtoggleStatus.setText( R.string.camera_activate_button );
		else
			mBtoggleStatus.setText( R.string.camera_deactivate_button );

	}

	/**
	 * Writes the alias to the database and the Camera, then posts DIALOG_CAMERA_NAME_CHANGED. It
	 * is called from background tasks, so the name field is refreshed through the handler on the
	 * UI thread.
	 */
	private void updateName( String alias )
	{
		ContentValues values;
		values = new ContentValues();
		values.put( "name" , alias );
		mApplication.getDbHelper().update( mCamera , values );
		mCamera.setName( alias );

		mInHandler.obtainMessage( DIALOG_CAMERA_NAME_CHANGED ).sendToTarget();
	}

	/**
	 * Listeners
	 */

	private OnEditorActionListener mEditorListener = new OnEditorActionListener()
	{
		public boolean onEditorAction( TextView v , int actionId , KeyEvent event )
		{
			// Fires on the IME Done action, or on key-up of Enter or the 9 key; any other event is
			// left for default handling by returning false.
			if( actionId == EditorInfo.IME_ACTION_DONE || ( ( event != null ) && ( ( ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) || ( event.getKeyCode() == KeyEvent.KEYCODE_9 ) ) ) && ( event.getAction() == KeyEvent.ACTION_UP ) ) )
			{
				InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( mETname.getApplicationWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS );
				String ip = v.getText().toString();
				// The name is not stored yet; CameraConnTask passes it to updateName only after
				// the camera accepts it.
				mNewAlias = ip;
				new CameraConnTask().execute( new Integer[] { CGI_SET_ALIAS } );
				return( true );
			}
			return( false );
		}
	};

	/**
	 * One listener for all the buttons, dispatched on the view id; the email, wifi and schedule
	 * screens each receive the Camera as the "Camera" extra.
	 */
	private OnClickListener mListener = new OnClickListener()
	{
		public void onClick( View v )
		{
			Intent intent;
			switch( v.getId() )
			{
				case R.id.b_email:
					intent = new Intent( CameraEdition.this , EmailList.class );
					intent.putExtra( "Camera" , mCamera );
					startActivity( intent );
					break;

				case R.id.b_wifi:
					intent = new Intent( CameraEdition.this , WifiSelectionList.class );
					intent.putExtra( "Camera" , mCamera );
					startActivity( intent );
					break;

				case R.id.b_cam_schedule:
				{
						intent = new Intent( CameraEdition.this , ProgDaySelection.class );
						intent.putExtra( "Camera" , mCamera );
						startActivity( intent );
						// Tells onStart to skip the camera read when this screen comes back.
						mFromProgrammingActivity = true;
					}
					break;

				case R.id.b_act_desact_alarm:
				{
					// When the database requires a code for security activation, the toggle waits
					// for CheckSecurityPassTask to accept it; otherwise it starts at once.
					if( !mApplication.getDbHelper().requestPasswdInSecurityActivation() )
						new ToggleStateTask().execute();
					else
						askForSecurityPassword( true );
				}
				break;

				case R.id.b_pwd:
					askForPassword( true );
					break;

				case R.id.b_info:
					// hdcam solo existe para la cámara del puerto 88
					if( hdcam != null && hdcam.linkToCam( mCamera) == 0 )
					{
						// Only when hdcam exists and linkToCam returns 0: setHDcam_NexhoValues is
						// applied, setHDcam_fixIP is sent the address from getNexhoNTGateway, a
						// toast confirms it and the link is released.
						String nexhoNTIpAddress = mApplication.getDbHelper().getNexhoNTGateway();
						Log.i ( LOG_TAG, "NT Gateway:"+nexhoNTIpAddress);
						hdcam.setHDcam_NexhoValues();
						hdcam.setHDcam_fixIP (nexhoNTIpAddress);

						Toast.makeText(getApplicationContext(), "Updated!", Toast.LENGTH_LONG).show();
						hdcam.releaseLink();
					}
					// The info dialog is shown on every path, linked or not.
					showDialog( DIALOG_INFO );
					break;
			}
		}
	};

	// Camera Connection
	HDcamConnect hdcam;
	
	/**
	 * Tareas asincronas
	 */
	private class CameraConnTask extends AsyncTask<Integer , Integer , Integer>
	{
		/**
		 * Sends the alias in mNewAlias to the camera and, on 200, stores it through updateName.
		 * The progress dialog opens in onPreExecute and is closed in onPostExecute, whatever the
		 * outcome.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.progress_setting_camera ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		/**
		 * Only CGI_SET_ALIAS issues a request; any other mode leaves resp null and ends in the
		 * no-connection dialog.
		 */
		protected Integer doInBackground( Integer... params )
		{
			int mode = params[ 0 ];
			HttpResponse resp = null;
			if( mode == CGI_SET_ALIAS )
			{
				try
				{
					if( mCamConnection == null )
					{
						try
						{
							mCamConnection = CameraConnection.createConnection( mCamera , mApplication.getConnection() );
							resp = mCamConnection.setAliasCGI( mNewAlias );
						}
						catch( UnknownHostException e )
						{
							publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
							return( null );
						}
					}
					else
						resp = mCamConnection.setAliasCGI( mNewAlias );
				}
				catch( IllegalArgumentException e )
				{
					// The camera error dialog is published, and because resp is still null, the
					// no-connection dialog below is published as well.
					Log.i( LOG_TAG , "Nombre no válido" , e );
					publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
					// returns a message in the UI explaining what is happening
				}
			}

			if( resp == null )
			{
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				return( null );
			}

			Log.d( LOG_TAG , resp.getStatusLine().toString() );
			int status = resp.getStatusLine().getStatusCode();

			String message;
			try
			{
				message = EntityUtils.toString( resp.getEntity() );
			}
			catch( IOException e1 )
			{
			}

			if( status == HttpStatus.SC_OK )
			{
				if( mode == CGI_SET_ALIAS )
				{
					updateName( mNewAlias );
				}
			}
			else if( status == HttpStatus.SC_UNAUTHORIZED )
			{
				// 401 opens the password prompt, which reruns StartupTask with the typed password
				// rather than retrying the name change.
				publishProgress( new Integer[] { DIALOG_REQUEST_PWD } );
			}
			else
			{
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
			}

			return( null );
		}

		/**
		 * Runs on the UI thread. DIALOG_REQUEST_PWD is intercepted because onCreateDialog has no
		 * case for it; every other id goes to showDialog.
		 */
		protected void onProgressUpdate( Integer... progress )
		{
			if( progress[ 0 ] == DIALOG_REQUEST_PWD )
				askForPassword( false );
			else
				showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Integer result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "CameraConnTask" , e );
			}
			// This task's doInBackground returns null on every path, so nothing is posted here.
			if( result != null )
				mInHandler.sendEmptyMessage( result );
			super.onPostExecute( result );
		}
	}

	private class SetModeTask extends AsyncTask<Integer , Integer , Void>
	{
		/**
		 * Sends the indoor/outdoor mode chosen in the context menu; nothing is written to the
		 * database.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.progress_setting_camera ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		protected Void doInBackground( Integer... params )
		{
			int mode = params[ 0 ];

			if( mCamConnection == null )
			{
				try
				{
					mCamConnection = CameraConnection.createConnection( mCamera , mApplication.getConnection() );
				}
				catch( UnknownHostException e )
				{
					publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
					return( null );
				}
			}

			// The mode from the context menu (1 or 2) goes to cameraControlCGI together with the
			// fixed 3. On 200 the reply body is read and dropped.
			HttpResponse resp = mCamConnection.cameraControlCGI( 3 , mode );
			if( resp == null )
			{
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				return( null );
			}

			if( resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
			{
				String message;
				try
				{
					message = EntityUtils.toString( resp.getEntity() );
				}
				catch( IOException e )
				{
				}
			}
			else
			{
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
			}
			return( null );
		}

		protected void onProgressUpdate( Integer... progress )
		{
			if( progress[ 0 ] == DIALOG_REQUEST_PWD )
				askForPassword( false );
			else
				showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Void result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "SetModeTask" , e );
			}
			super.onPostExecute( result );
		}
	}

	private class ToggleStateTask extends AsyncTask<Void , Integer , Void>
	{
		/**
		 * Flips the alarm state of this camera and then of every other camera and sensor in its
		 * zone, writing each accepted change to the database. A 401 on the first camera starts the
		 * password prompt instead.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.progress_setting_camera ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		protected Void doInBackground( Void... arg0 )
		{
			// newState is 0 when the state is 1 and 1 for anything else; for example, a stored 2
			// becomes 1.
			int newState;
			if( mCamera.getState() == 1 )
				newState = 0;
			else
				newState = 1;

			boolean programFlag = false;
			int[] formattedDays = null;
			// The program is looked up by the camera's address. Without a program or its days, the
			// request carries a 0 flag and 21 zeros.
			CameraProgram prog = mApplication.getDbHelper().getCameraProgram( mCamera.getIpAddress() );

			if( prog != null )
			{
				List<CameraProgramDay> days = mApplication.getDbHelper().getCameraProgramDays( prog.id );
				if( days != null )
				{
					programFlag = true;
					// formattedDays must hold at least 21 values, because indices 0 to 20 are sent
					// below.
					formattedDays = CameraProgram.getFormattedDays( days );
				}
			}

			if( mCamConnection == null )
			{
				try
				{
					mCamConnection = CameraConnection.createConnection( mCamera , mApplication.getConnection() );
				}
				catch( UnknownHostException e )
				{
					publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
					return( null );
				}
			}

			HttpResponse resp = null;
			if( programFlag )
			{
				// The flag sent after the sensitivity is 1 when any of the values is nonzero; for
				// example, all zeros give 0.
				boolean active = false;
				for( int i = 0 ; i < formattedDays.length ; i++ )
				{
					if( formattedDays[ i ] != 0 )
					{
						active = true;
						break;
					}
				}

				resp = mCamConnection.setAlarmCGI( newState , mApplication.getCameraSensitivity( mCamera.getIpAddress() ) , 
							active ? 1 : 0 , 
							formattedDays[ 0 ] , formattedDays[ 1 ] , formattedDays[ 2 ] , formattedDays[ 3 ] , formattedDays[ 4 ] ,
							formattedDays[ 5 ] , formattedDays[ 6 ] , formattedDays[ 7 ] , formattedDays[ 8 ] , formattedDays[ 9 ] ,
							formattedDays[ 10 ] , formattedDays[ 11 ] , formattedDays[ 12 ] , formattedDays[ 13 ] , formattedDays[ 14 ] ,
							formattedDays[ 15 ] , formattedDays[ 16 ] , formattedDays[ 17 ] , formattedDays[ 18 ] , formattedDays[ 19 ] ,
							formattedDays[ 20 ] );
			}
			else
			{
				resp = mCamConnection.setAlarmCGI( newState , mApplication.getCameraSensitivity( mCamera.getIpAddress() ) , 0 , 
						0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 );
			}

			if( resp == null )
			{
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				return( null );
			}

			int statusCode = resp.getStatusLine().getStatusCode();
			if( statusCode == HttpStatus.SC_OK )
			{
				String message;
				try
				{
					message = EntityUtils.toString( resp.getEntity() );
				}
				catch( IOException e )
				{
				}

				// Saved only after the camera accepts. DIALOG_CAMERA_NAME_CHANGED is reused to
				// refresh the name field and the status from the UI thread.
				ContentValues values = new ContentValues();
				values.put( "alarmActivated" , newState );
				mApplication.getDbHelper().update( mCamera , values );
				mCamera.setState( newState );
				mInHandler.sendEmptyMessage( DIALOG_CAMERA_NAME_CHANGED );

				//Actualizamos las cámaras de la zona
				List<Camera> cameras = mApplication.getDbHelper().getCameraByZone( mCamera.getAssociatedZone().getCode() );
				// Pushes the same new state to the other cameras in the zone, each through its own
				// connection. The loop stops at the first camera that fails; cameras already
				// updated keep the new state.
				for( Camera c : cameras )
				{
					// The edited camera was already updated above; c.equals decides which entry
					// that is.
					if( c.equals( mCamera ) )
						continue;

					// Reset for each camera so that one camera's schedule never carries over to
					// the next.
					programFlag = false;
					formattedDays = null;
					prog = mApplication.getDbHelper().getCameraProgram( c.getIpAddress() );

					if( prog != null )
					{
						List<CameraProgramDay> days = mApplication.getDbHelper().getCameraProgramDays( prog.id );
						if( days != null )
						{
							programFlag = true;
							formattedDays = CameraProgram.getFormattedDays( days );
						}
					}
					
					CameraConnection camConn;
					try
					{
						camConn = CameraConnection.createConnection( c , mApplication.getConnection() );
					}
					catch( UnknownHostException e )
					{
						// The camera's name goes in obj so handleMessage builds a dialog titled
						// with it; break leaves later cameras unchanged.
						Message msg = mInHandler.obtainMessage( MSG_SHOW_DIALOG , c.getName() );
						msg.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
						msg.sendToTarget();
						break;
					}

					resp = null;
					if( programFlag )
					{
						boolean active = false;
						for( int i = 0 ; i < formattedDays.length ; i++ )
						{
							if( formattedDays[ i ] != 0 )
							{
								active = true;
								break;
							}
						}

						// The sensitivity is looked up by mCamera's address for each camera in the
						// zone.
						resp = camConn.setAlarmCGI( newState , mApplication.getCameraSensitivity( mCamera.getIpAddress() ) , 
								active ? 1 : 0 , 
								formattedDays[ 0 ] , formattedDays[ 1 ] , formattedDays[ 2 ] , formattedDays[ 3 ] , formattedDays[ 4 ] ,
								formattedDays[ 5 ] , formattedDays[ 6 ] , formattedDays[ 7 ] , formattedDays[ 8 ] , formattedDays[ 9 ] ,
								formattedDays[ 10 ] , formattedDays[ 11 ] , formattedDays[ 12 ] , formattedDays[ 13 ] , formattedDays[ 14 ] ,
								formattedDays[ 15 ] , formattedDays[ 16 ] , formattedDays[ 17 ] , formattedDays[ 18 ] , formattedDays[ 19 ] ,
								formattedDays[ 20 ] );
					}
					else
					{
						resp = camConn.setAlarmCGI( newState , mApplication.getCameraSensitivity( mCamera.getIpAddress() ) , 0 , 
								0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 );
					}

					if( resp == null )
					{
						Message msg = mInHandler.obtainMessage( MSG_SHOW_DIALOG , c.getName() );
						msg.arg1 = DIALOG_NO_CONNECTION_WITH_CAMERA;
						msg.sendToTarget();
						break;
					}
					else if( resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
					{
						try
						{
							message = EntityUtils.toString( resp.getEntity() );
						}
						catch( IOException e )
						{
						}

						// The same ContentValues is cleared and reused for each camera and, later,
						// for each sensor.
						values.clear();
						values.put( "alarmActivated" , newState );
						mApplication.getDbHelper().update( c , values );
						c.setState( newState );
						mInHandler.sendEmptyMessage( DIALOG_CAMERA_NAME_CHANGED );
					}
					else
					{
						Message msg = mInHandler.obtainMessage( MSG_SHOW_DIALOG , c.getName() );
						msg.arg1 = DIALOG_CAMERA_ERROR;
						msg.sendToTarget();
						break;
					}
				}

				//1 - Obtener los sensores asociados a la zona
				List<Sensor> pucks = mApplication.getDbHelper().getSensors( 211 , mCamera.getAssociatedZone().getCode() );
				// Each sensor from getSensors(211, zone) is switched at the gateway. A missing or
				// malformed gateway reply ends the task, and camera changes already saved are
				// kept.
				for( Sensor puck : pucks )
				{
					//2 - Obtener la lista de sensores OPS2 -> Obtener su memoryPosition
					String opkt = mApplication.getConnection().sendDataAndRcvResp( "OPS2/" , 5 , 5000 );
					
					// A null reply means the gateway did not answer; a reply that does not start
					// with OPOK,OPS2, is treated as a command error.
					if( opkt == null )
					{
						publishProgress( new Integer[] { DIALOG_NO_CONNECTION } );
						return( null );
					}
					else if( !opkt.startsWith( "OPOK,OPS2," ) )
					{
						publishProgress( new Integer[] { DIALOG_COMMAND_ERROR } );
						return( null );
					}
					
					String[] fields = opkt.split( "," );
					// A reply of only OPOK,OPS2, splits into two fields, leaving no module
					// positions, so the operation error dialog is shown.
					if( fields.length == 2 ) //Ningún módulo
					{
						publishProgress( new Integer[] { DIALOG_OPER } );
						return( null );
					}
					
					// The sensor finds its own position among the fields of the OPS2 reply; that
					// position is used in the OPMW command.
					int memoryPosition = puck.getMemoryPosition( fields );
					
					
					//3 - Enviar el OPMW correspondiente
					String send;
					// Example: position 3 gives OPMW3,1/ when disarming and OPMW3,2/ when arming.
					if( newState != 1 ) 
						send = "OPMW" + String.valueOf( memoryPosition ) + "," + String.valueOf( 1 ) + "/"; 
					else
						send = "OPMW" + String.valueOf( memoryPosition ) + "," + String.valueOf( 2 ) + "/"; 
					
					String response = mApplication.getConnection().sendDataAndRcvResp( send , 5 , 5000 );
					if( response == null )
					{
						publishProgress( new Integer[] { DIALOG_NO_CONNECTION } );
						return( null );
					}
					
					Constants.ServerRespCode respCode = DirectMessage.getRespCode( response );
					switch( respCode )
					{
						case OPOK:
							String where = "moduleType=" + puck.getType() + " AND associatedZone=" + puck.getAssociatedZone().getCode();
							
							// The suffix of the command sent picks the stored value, 2 for ...2/
							// and 1 otherwise. It is written to every SecurityModule row with this
							// sensor's type and zone.
							if( send.endsWith( "2/") )
							{
								values.clear();
								values.put( "state" , 2 );
								mApplication.getDb().update( "SecurityModule" , values , where , null );
							}
							else
							{
								values.clear();
								values.put( "state" , 1 );
								mApplication.getDb().update( "SecurityModule" , values , where , null );
							}
							
							break;
						// An unexpected reply shows the command error, but the loop goes on to the
						// next sensor.
						default:
							Log.d( LOG_TAG , "Comando recibido desconocido o ilógico" );
							publishProgress( new Integer[] { DIALOG_COMMAND_ERROR } );
							break;
					}
				}
			}
			else if( statusCode == HttpStatus.SC_UNAUTHORIZED )
			{
				// The prompt reruns StartupTask with the typed password; the toggle has to be
				// pressed again.
				publishProgress( new Integer[] { DIALOG_REQUEST_PWD } );
			}
			else
			{
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
			}
			return( null );
		}

		protected void onProgressUpdate( Integer... progress )
		{
			if( progress[ 0 ] == DIALOG_REQUEST_PWD )
				askForPassword( false );
			else
				showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Void result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "ToggleStateTask" , e );
			}
			super.onPostExecute( result );
		}
	}

	private class StartupTask extends AsyncTask<String , Integer , Integer>
	{
		/**
		 * Reads the camera's parameter page and mirrors it into the database: name and version
		 * fields, alarm state and schedule, and email accounts. It repoints the camera's FTP
		 * server when needed. With no argument it uses mCamConnection; with one String it tries
		 * that string as the password.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.progress_connecting_with_camera ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground( String... params )
		{
			boolean requestedPass = false;

			String param = null;
			if( params.length > 0 )
				param = params[ 0 ];

			HttpResponse resp = null;
			HttpResponse resp2 = null;

			// Port 88 cameras skip startup; returning null leaves onPostExecute only to close the
			// progress dialog.
			if( mCamera.getPort() == 88 )
			{
				return null;
			}
			
			// A typed password is tried over a fresh DefaultCameraConnection to the address from
			// getConnectionAddress. If that address is null, resp stays null and the no-connection
			// dialog follows.
			if( param != null )
			{
				requestedPass = true;
				DefaultCameraConnection conn = new DefaultCameraConnection( Camera.DEFAULT_USER , param );
				String address = DefaultCameraConnection.getConnectionAddress( mApplication.getConnection() , mCamera );

				if( address != null )
					resp = conn.getParamsCGI( address , mCamera.getPort() );
			}
			else
			{
				// Without a typed password, the shared connection is created if needed; an
				// UnknownHostException is treated like no reply.
				if( mCamConnection != null )
				{
					resp = mCamConnection.getParamsCGI();
				}
				else
				{
					try
					{
						mCamConnection = CameraConnection.createConnection( mCamera , mApplication.getConnection() );
						resp = mCamConnection.getParamsCGI();
					}
					catch( UnknownHostException e )
					{
						resp = null;
					}
				}
			}

			// mStartupFlag is cleared here and on the 401 and non-200 branches, so a later
			// successful ChangePasswordTask reruns startup.
			if( resp == null )
			{
				mStartupFlag = false;
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				return( null );
			}

			int statusCode = resp.getStatusLine().getStatusCode();
			if( statusCode == HttpStatus.SC_OK )
			{
				if( requestedPass )
				{
					// Only after a 200 is the typed password adopted by the Camera, the shared
					// connection and the database.
					mCamera.setPwd( param );
					mCamConnection.setPwd( param );

					ContentValues values = new ContentValues();
					values.put( "pwd" , param );
					mApplication.getDbHelper().update( mCamera , values );
				}
			}
			else if( statusCode == HttpStatus.SC_UNAUTHORIZED )
			{
				mStartupFlag = false;
				publishProgress( new Integer[] { DIALOG_REQUEST_PWD } );
				return( null );
			}
			else
			{
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
				mStartupFlag = false;
				return( null );
			}

			String message;
			try
			{
				// The body is read as UTF-8; a read failure shows the camera error and nothing is
				// parsed.
				message = EntityUtils.toString( resp.getEntity() , "utf-8" );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
				return( null );
			}

			// Set before parsing; a failed FTP update below clears it again.
			mStartupFlag = true;

			// The parameter, alarm and email parsers all read the same body; processFTPinfo runs
			// last because its result decides whether the FTP update is sent.
			updateCameraParams( message );
			processAlarmStatus( message );
			boolean ftpChange = processFTPinfo( message );

			// When the camera's FTP server differs from the gateway address, the camera is
			// repointed at that address, using the port from the camera_ftp_port preference (1033
			// when unset).
			if( ftpChange )
			{
				SharedPreferences prefs = Prefs.get( CameraEdition.this );
				String cameraFtpPort = prefs.getInt( "camera_ftp_port" , 1033 ) + "";
				resp2 = mCamConnection.setFtpCGI( mApplication.getDbHelper().getNexhoNTIpAddress() , Integer.parseInt( cameraFtpPort ) );

				if( resp2 == null )
				{
					mStartupFlag = false;
					publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				}
				else
				{
					try
					{
						message = EntityUtils.toString( resp2.getEntity() );
					}
					catch( IOException e1 )
					{
					}
					// A failed FTP update clears mStartupFlag, but everything parsed above stays
					// saved.
					if( resp2.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
					{
						mStartupFlag = false;
						publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
					}
				}
			}
			return( null );
		}

		private void processAlarmStatus( String message )
		{
			// Updates the stored motion alarm state when it differs, then replaces the schedule:
			// the program row is created or its status updated, its old days are deleted and up to
			// seven days are inserted again. program must hold at least 21 values.
			DataBaseHelper helper = mApplication.getDbHelper();
			int motionAlarmState = CameraConnection.getMotionAlarmStatusFromHttpResponse( message );
			int alarmScheduleStatus = CameraConnection.getAlarmScheduleStatusFromHttpResponse( message );
			List<Long> program = CameraConnection.getProgramFromHttpResponse( message );

			// Each day is three consecutive values, 96 slots in all. Values 3 to 5 become day 0,
			// and so on up to values 18 to 20 for day 5; values 0 to 2 are stored as day 6.
			char[] sun = getBits( program.get( 3 ) , program.get( 4 ) , program.get( 5 ) );
			char[] mon = getBits( program.get( 6 ) , program.get( 7 ) , program.get( 8 ) );
			char[] tue = getBits( program.get( 9 ) , program.get( 10 ) , program.get( 11 ) );
			char[] wed = getBits( program.get( 12 ) , program.get( 13 ) , program.get( 14 ) );
			char[] thu = getBits( program.get( 15 ) , program.get( 16 ) , program.get( 17 ) );
			char[] fri = getBits( program.get( 18 ) , program.get( 19 ) , program.get( 20 ) );
			char[] sat = getBits( program.get( 0 ) , program.get( 1 ) , program.get( 2 ) );

			// Only a change is written, and the handler refreshes the status from the UI thread.
			if( motionAlarmState != mCamera.getState() )
			{
				mCamera.setState( motionAlarmState );

				ContentValues values = new ContentValues();
				values.put( "alarmActivated" , motionAlarmState );
				helper.update( mCamera , values );
				mInHandler.sendEmptyMessage( DIALOG_CAMERA_NAME_CHANGED );
			}

			CameraProgram progMain = helper.getCameraProgram( mCamera.getIpAddress() );

			if( progMain == null )
			{
				progMain = new CameraProgram( 0 , CameraProgram.parseStatus( alarmScheduleStatus ) , mCamera.getIpAddress() );
				// insert returns the new row id, which the day rows below need as their foreign
				// key.
				progMain.setId( helper.insert( progMain ) );
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put( "status" , alarmScheduleStatus );
				helper.update( progMain , values );

				// Old days are deleted so that the seven days inserted below replace them rather
				// than adding to them.
				helper.deleteCameraProgramDays( progMain.getId() );
			}

			for( int i = 0 ; i < 7 ; i++ )
			{
				// The placeholder is always replaced, because the switch covers 0 to 6.
				char[] day = new char[ ] { 0 };

				switch( i )
				{
					case 0:
						day = sun;
						break;
					case 1:
						day = mon;
						break;
					case 2:
						day = tue;
						break;
					case 3:
						day = wed;
						break;
					case 4:
						day = thu;
						break;
					case 5:
						day = fri;
						break;
					case 6:
						day = sat;
						break;
				}

				// Days with no active slot insert nothing, so the program can end up with fewer
				// than seven day rows.
				createCameraProgramDayForCam( day , i , progMain.getId() );
			}
		}

		private char[] getBits( long a , long b , long c )
		{
			// Turns three values into 96 slot flags, '\1' or '\0'. Bit n of a, counted from the
			// least significant, becomes slot n; b fills slots 32 to 63 and c slots 64 to 95. For
			// example, a = 5 sets slots 0 and 2.
			char[] temp = new char[ 96 ];
			int index = 0;
			for( int i = 1 , n = 0 ; n < 32 ; i = i << 1 , n++ )
			{
				if( ( i & a ) > 0 )
					temp[ index++ ] = '\1';
				else
					temp[ index++ ] = '\0';
			}
			for( int i = 1 , n = 0 ; n < 32 ; i = i << 1 , n++ )
			{
				if( ( i & b ) > 0 )
					temp[ index++ ] = '\1';
				else
					temp[ index++ ] = '\0';
			}
			for( int i = 1 , n = 0 ; n < 32 ; i = i << 1 , n++ )
			{
				if( ( i & c ) > 0 )
					temp[ index++ ] = '\1';
				else
					temp[ index++ ] = '\0';
			}

			return( temp );
		}

		private boolean createCameraProgramDayForCam( char[] day , int dayNumber , long foreignKey )
		{
			// Turns 96 slot flags into on-blocks of minutes since midnight and stores up to six of
			// them as one CameraProgramDay with command 1. Returns false when the day has no block
			// or the insert fails.
			int startTime = 0;
			int endTime = 0;

			boolean start = false;
			// Slot 0 on opens a block at minute 0.
			if( day[ 0 ] == 0 )
				start = false;
			else
				start = true;

			List<Integer> bloqueOnInicio = new ArrayList<Integer>();
			List<Integer> bloqueOnFinal = new ArrayList<Integer>();

			if( start )
				bloqueOnInicio.add( 0 );

			// Each change from off to on opens a block and each change from on to off closes it,
			// so the start and end lists alternate.
			for( int i = 1 ; i < day.length ; i++ )
			{
				if( start == true )
				{
					if( day[ i ] == 0 )
					{
						// This works out to i*15 minutes; for example, i = 34 gives 2*15 + 8*60 =
						// 510, that is 08:30. Slots 32 to 35 on and 36 off give one block from 480
						// to 540.
						endTime = ( ( i % 4 ) * 15 ) + ( ( ( i - ( i % 4 ) ) / 4 ) * 60 );
						bloqueOnFinal.add( endTime );
						start = false;
					}
				}
				else
				{
					if( day[ i ] == 1 )
					{
						startTime = ( ( i % 4 ) * 15 ) + ( ( ( i - ( i % 4 ) ) / 4 ) * 60 );
						bloqueOnInicio.add( startTime );
						start = true;
					}
				}
			}

			// A block still open at the last slot is closed at midnight, 1440 minutes.
			if( bloqueOnInicio.size() != bloqueOnFinal.size() )
				bloqueOnFinal.add( 1440 );

			// At most six blocks are stored, so a seventh and later blocks are dropped. With no
			// block, modulus is 0 and nothing is inserted.
			int modulus = 6;
			if( bloqueOnInicio.size() < 6 )
				modulus = bloqueOnInicio.size();

			CameraProgramDay programDay = new CameraProgramDay();
			programDay.associatedProgram = foreignKey;
			programDay.day = dayNumber;
			if( modulus > 0 )
			{
				programDay.block1Init = bloqueOnInicio.get( 0 );
				programDay.block1Finish = bloqueOnFinal.get( 0 );
				programDay.block1Command = 1;

				if( modulus > 1 )
				{
					programDay.block2Init = bloqueOnInicio.get( 1 );
					programDay.block2Finish = bloqueOnFinal.get( 1 );
					programDay.block2Command = 1;
				}
				if( modulus > 2 )
				{
					programDay.block3Init = bloqueOnInicio.get( 2 );
					programDay.block3Finish = bloqueOnFinal.get( 2 );
					programDay.block3Command = 1;
				}
				if( modulus > 3 )
				{
					programDay.block4Init = bloqueOnInicio.get( 3 );
					programDay.block4Finish = bloqueOnFinal.get( 3 );
					programDay.block4Command = 1;
				}
				if( modulus > 4 )
				{
					programDay.block5Init = bloqueOnInicio.get( 4 );
					programDay.block5Finish = bloqueOnFinal.get( 4 );
					programDay.block5Command = 1;
				}
				if( modulus > 5 )
				{
					programDay.block6Init = bloqueOnInicio.get( 5 );
					programDay.block6Finish = bloqueOnFinal.get( 5 );
					programDay.block6Command = 1;
				}
			}
			else
				return( false );

			// A result of -1 is treated as a failed insert and logged.
			long resp = mApplication.getDbHelper().insert( programDay );

			if( resp != -1L )
				return( true );
			else
			{
				Log.e( LOG_TAG , "Error al insertar un CameraProgramDay" );
				return( false );
			}
		}

		private boolean processFTPinfo( String message )
		{
			// Parses the FTP server and email fields out of the parameter body and returns true
			// when the FTP server differs from the stored gateway address. The stored emails for
			// this camera are rebuilt from the same body.
			DataBaseHelper helper = mApplication.getDbHelper();
			boolean cameraFTPChange = false;

			// Obtener el servidor FTP configurado en la cámara
			String ftpInfo = message.substring( message.indexOf( "ftp_svr='" ) + "ftp_svr='".length() );
			// ftpInfo is the text between ftp_svr=' and the next ';.
			ftpInfo = ftpInfo.substring( 0 , ftpInfo.indexOf( "';" ) );
			String nexhoNTIpAddress = helper.getNexhoNTIpAddress();
			// With no gateway address stored, the FTP server is never reported as changed.
			if( nexhoNTIpAddress != null )
			{
				if( !( ftpInfo.equals( nexhoNTIpAddress ) ) )
				{
					cameraFTPChange = true;
				}
			}

			// All stored emails for this address are removed first; the sender (index 1, with its
			// password) and up to four receivers are then inserted from the body.
			helper.deleteCameraEmails( mCamera.getIpAddress() );
			int emailIndex = 1;

			String emailalert = message.substring( message.indexOf( "mail_user='" ) + "mail_user='".length() );
			String newAccount = emailalert.substring( 0 , emailalert.indexOf( "';" ) );

			// A sender equal to this fixed address is not stored; instead the user is told the
			// emails need reconfiguring.
			if( newAccount.trim().equals( "camalerts@camera-mail.example" ) )
			{
				// obtainMessage(what, arg1, arg2) leaves obj null, so handleMessage takes the
				// showDialog(arg1) path with DIALOG_EMAIL_RECONFIGURATION_REQUIRED.
				mInHandler.obtainMessage( MSG_SHOW_DIALOG , DIALOG_EMAIL_RECONFIGURATION_REQUIRED , 0 ).sendToTarget();
			}
			else if( !newAccount.trim().equals( "" ) )
			{
				// Insertar mail de la cuenta con la que se envian los mensajes
				emailalert = emailalert.substring( emailalert.indexOf( "mail_pwd='" ) + "mail_pwd='".length() );
				// The password is searched for after mail_user, so mail_pwd must follow it in the
				// body.
				String password_inner = emailalert.substring( 0 , emailalert.indexOf( "';" ) );

				CameraEmail e = new CameraEmail( 0 , newAccount , mCamera.getIpAddress() , emailIndex , password_inner );
				helper.insert( e );
			}

			// i from 2 to 5 reads mail_receiver1 to mail_receiver4, and empty receivers are
			// skipped.
			for( int i = 2 ; i < 6 ; i++ )
			{
				// Each search continues in the text left by the previous one, so the receivers
				// must appear in order. The skipped length is that of mail_receiver1=', which
				// matches all four because each index is one digit.
				emailalert = emailalert.substring( emailalert.indexOf( "mail_receiver" + ( i - 1 ) + "='" ) + ( "mail_receiver1='" ).length() );
				newAccount = emailalert.substring( 0 , emailalert.indexOf( "';" ) );
				if( newAccount.trim().equals( "" ) )
					continue;

				// Obtener cada mails de cada receiver
				CameraEmail e = new CameraEmail( 0 , newAccount , mCamera.getIpAddress() );
				helper.insert( e );
			}
			return( cameraFTPChange );
		}

		private void updateCameraParams( String message )
		{
			// An empty alias leaves the name alone. The id, firmware and web version are written
			// when they differ or nothing is stored yet, each in its own update.
			String alias = CameraConnection.getAliasFromHttpResponse( message );
			if( !alias.equals( "" ) )
			{
				if( !alias.equals( mCamera.getName() ) )
				{
					// updateName also posts DIALOG_CAMERA_NAME_CHANGED, so the field refreshes on
					// the UI thread.
					updateName( alias );
				}
			}

			String deviceId = CameraConnection.getDeviceIdFromHttpResponse( message );
			if( mCamera.getDeviceId() == null || !deviceId.equals( mCamera.getDeviceId() ) )
			{
				ContentValues values = new ContentValues();
				values.put( "deviceId" , deviceId );
				mApplication.getDbHelper().update( mCamera , values );
				mCamera.setDeviceId( deviceId );
			}

			String systemFirmware = CameraConnection.getFirmwareFromHttpResponse( message );
			if( mCamera.getSystemFirmware() == null || !systemFirmware.equals( mCamera.getSystemFirmware() ) )
			{
				ContentValues values = new ContentValues();
				values.put( "systemFirmware" , systemFirmware );
				mApplication.getDbHelper().update( mCamera , values );
				mCamera.setSystemFirmware( systemFirmware );
			}

			String webVersion = CameraConnection.getWebUIVersFromHttpResponse( message );
			if( mCamera.getWebVersion() == null || !webVersion.equals( mCamera.getWebVersion() ) )
			{
				ContentValues values = new ContentValues();
				values.put( "webVersion" , webVersion );
				mApplication.getDbHelper().update( mCamera , values );
				mCamera.setWebVersion( webVersion );
			}
		}

		protected void onProgressUpdate( Integer... progress )
		{
			if( progress[ 0 ] == DIALOG_REQUEST_PWD )
				askForPassword( false );
			else
				showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Integer result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "StartupTask" , e );
			}
			if( result != null )
				mInHandler.sendEmptyMessage( result );
			super.onPostExecute( result );
		}
	}

	private class ChangePasswordTask extends AsyncTask<String , Integer , Integer>
	{
		/**
		 * Sets the default user's password on the camera. On 200, the new password goes into the
		 * Camera, the shared connection and the database.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.progress_connecting_with_camera ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground( String... params )
		{
			String pwd = params[ 0 ];
			HttpResponse resp = null;

			if( mCamConnection == null )
			{
				try
				{
					mCamConnection = CameraConnection.createConnection( mCamera , mApplication.getConnection() );
				}
				catch( UnknownHostException e )
				{
					publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
					return( null );
				}
			}

			resp = mCamConnection.setUserCGI( Camera.DEFAULT_USER , pwd , Camera.DEFAULT_PRIV );

			if( resp == null )
			{
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION_WITH_CAMERA } );
				return( null );
			}

			Log.d( LOG_TAG , resp.getStatusLine().toString() );
			int status = resp.getStatusLine().getStatusCode();
			String cameraAlias = null;

			try
			{
				cameraAlias = EntityUtils.toString( resp.getEntity() );
			}
			catch( IOException e1 )
			{
			}

			if( status == HttpStatus.SC_OK )
			{
				mCamera.setPwd( pwd );
				mCamConnection.setPwd( pwd );

				ContentValues values = new ContentValues();
				values.put( "pwd" , pwd );
				mApplication.getDbHelper().update( mCamera , values );

				// If startup never completed, for example because it stopped at a 401, it is rerun
				// through the handler now that the new password is in place.
				if( !mStartupFlag )
					mInHandler.sendEmptyMessage( DIALOG_COMPLETE_STARTUP );
			}
			else if( status == HttpStatus.SC_UNAUTHORIZED )
			{
				// The prompt reruns StartupTask with the typed password, not this change.
				publishProgress( new Integer[] { DIALOG_REQUEST_PWD } );
			}
			else
			{
				publishProgress( new Integer[] { DIALOG_CAMERA_ERROR } );
			}
			return( null );
		}

		protected void onProgressUpdate( Integer... progress )
		{
			if( progress[ 0 ] == DIALOG_REQUEST_PWD )
				askForPassword( false );
			else
				showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Integer result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "ChangePasswordTask" , e );
			}
			if( result != null )
				mInHandler.sendEmptyMessage( result );
			super.onPostExecute( result );
		}
	}

	/**
	 * Runs on the UI thread through IncomingHandler, and each code is one step of a flow started
	 * elsewhere. A password change goes b_pwd, askForPassword(true),
	 * DIALOG_CHANGE_PASSWORD_ACCEPTED, askForNewPassword(null), DIALOG_CHANGE_PASSWORD_REPEAT
	 * carrying the first entry, askForNewPassword(first entry), then ChangePasswordTask.
	 */
	private void handleMessage( Message msg )
	{
		String name;
		switch( msg.what )
		{
			// The current password did not match; ask for it again.
			case DIALOG_CHANGE_PASSWORD:
				askForPassword( true );
				break;

			case DIALOG_CHANGE_PASSWORD_REPEAT:
				mNewPasswordDialog.setTitle( R.string.repeat_new_pass );
				askForNewPassword( (String) msg.obj );
				break;

			case DIALOG_CHANGE_PASSWORD_ACCEPTED:
				mNewPasswordDialog.setTitle( R.string.new_pass );
				askForNewPassword( null );
				break;

			// Reloads the name from mCamera, keeps the cursor at the end and refreshes the status;
			// ToggleStateTask and processAlarmStatus post this after a state change too.
			case DIALOG_CAMERA_NAME_CHANGED:
				mETname.setText( mCamera.getName() );
				mETname.setSelection( mETname.getText().length() );
				doStatusUpdate();
				break;

			case DIALOG_COMPLETE_STARTUP:
				new StartupTask().execute();
				break;

			// With a camera name in obj, a one-off dialog titled with that name is built; the zone
			// loop in ToggleStateTask uses this path. With obj null, arg1 is a managed dialog id
			// for showDialog.
			case MSG_SHOW_DIALOG:
				name = (String) msg.obj;
				if( name != null )
				{
					AlertDialog.Builder ad = new AlertDialog.Builder( CameraEdition.this , R.style.MyDialogTheme );
					ad.setPositiveButton( getString( R.string.ok_alertbox ) , new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog , int which )
						{

						}
					} );
					switch( msg.arg1 )
					{
						case DIALOG_NO_CONNECTION_WITH_CAMERA:
							ad.setTitle( name );
							ad.setMessage( R.string.impossible_conn_camera_msg );
							break;
						case DIALOG_CAMERA_ERROR:
							ad.setTitle( name );
							ad.setMessage( R.string.camera_conn_error_msg );
							break;
					}
					try
					{
						// show throws BadTokenException when the window is already gone; the
						// dialog is then skipped.
						ad.show();
					}
					catch( android.view.WindowManager.BadTokenException e )
					{
					}
				}
				else
					showDialog( msg.arg1 );
				break;

			// The gateway accepted the security code, so the toggle runs.
			case DIALOG_ARMED:
				new ToggleStateTask().execute();
				break;

			// The code was too short or rejected; ask again under the wrong-password title.
			case DIALOG_WRONG_PASSWD:
				askForSecurityPassword( false );
				break;
		}
	}

	private class CheckSecurityPassTask extends AsyncTask<Message , Integer , Integer>
	{
		/**
		 * Sends the OPKT command built in askForSecurityPassword to the gateway. It returns a
		 * handler code, DIALOG_ARMED on OPOK and DIALOG_WRONG_PASSWD on OPER or short input, that
		 * onPostExecute posts.
		 */
		private ProgressDialog dialog = new ProgressDialog( CameraEdition.this , R.style.MyDialogTheme );

		protected void onPreExecute()
		{
			dialog.setMessage( getString( R.string.waiting_for_module ) );
			dialog.setCancelable( false );
			dialog.setIndeterminate( true );
			dialog.show();
			super.onPreExecute();
		}

		protected Integer doInBackground( Message... params )
		{
			String opkt = (String) params[ 0 ].obj;

			// Each digit adds two characters except the first, so n digits give 2n+4 characters:
			// three digits give 10 and are rejected without a request, four give 12.
			if( opkt.length() < 11 )
			{
				Log.d( LOG_TAG , "Longitud OPKT no válida --> Pedir de nuevo" );
				return( DIALOG_WRONG_PASSWD );
			}

			Constants.ServerRespCode respCode;
			String responseString = mApplication.getConnection().sendDataAndRcvResp( opkt , 5 , 5000 );
			if( responseString == null )
			{
				publishProgress( new Integer[] { DIALOG_NO_CONNECTION } );
				return( null );
			}
			respCode = DirectMessage.getRespCode( responseString );

			// Any reply other than OPOK or OPER shows the command error and returns null, so the
			// flow stops.
			switch( respCode )
			{
				case OPOK:
					return( DIALOG_ARMED );

				case OPER:
					return( DIALOG_WRONG_PASSWD );

				default:
					Log.d( LOG_TAG , "Comando recibido desconocido o ilógico" );
					publishProgress( new Integer[] { DIALOG_COMMAND_ERROR } );
					break;
			}

			return( null );
		}

		/**
		 * This task only publishes DIALOG_NO_CONNECTION and DIALOG_COMMAND_ERROR, so no password
		 * interception is needed.
		 */
		protected void onProgressUpdate( Integer... progress )
		{
			showDialog( progress[ 0 ] );
			super.onProgressUpdate( progress );
		}

		protected void onPostExecute( Integer result )
		{
			try
			{
				if( dialog.isShowing() )
					dialog.dismiss();
			}
			catch( IllegalArgumentException e )
			{
				Log.e( LOG_TAG , "CheckSecurityPassTask" , e );
			}
			if( result != null )
				mInHandler.sendEmptyMessage( result );
			super.onPostExecute( result );
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive. Created in onCreate on
	 * the main thread, so messages posted from background tasks are handled on the UI thread.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<CameraEdition> mActivity;

		IncomingHandler( CameraEdition activity )
		{
			mActivity = new WeakReference<>( activity );
		}

		@Override
		public void handleMessage( Message msg )
		{
			// Messages arriving after the activity has been collected are dropped.
			CameraEdition activity = mActivity.get();
			if( activity != null )
			{
				activity.handleMessage( msg );
			}
		}
	}
}
