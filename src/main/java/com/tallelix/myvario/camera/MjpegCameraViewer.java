/*
 * Shows the live MJPEG stream of the single camera passed in the starting Intent, and sends that
 * camera pan, patrol, flip, mirror, infrared, snapshot and alarm commands. A UI listener stores a
 * command code in mActionState, sets the state field to WAIT, and hands the HTTP request to a
 * worker thread or an AsyncTask. responseManager then consumes the reply, may send one follow-up
 * code, and sets state back to RELEASE. Workers report back only through IncomingHandler messages
 * or AsyncTask progress values, which become managed dialogs, password prompts or a refresh of the
 * alarm button. StartupTask must succeed before a video source is attached, and pausing the screen
 * finishes the activity.
 */
package com.tallelix.myvario.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Implementing MjpegView.ConnectionChecker lets the stream view created in onResume call
 * isReachable on this activity to learn whether the camera still answers.
 */
public class MjpegCameraViewer extends Activity implements MjpegView.ConnectionChecker {

    protected static final String LOG_TAG = "MjpegCameraViewer";

    /* ------------------------------------------
     * -------------------------------- DIALOG IDS
	 * ------------------------------------------ */
    private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 1;
    /**
     * These ids are the numbers handed to showDialog and matched in onCreateDialog. Tasks also
     * publish them as raw integers: ToggleStateTask publishes 1 and 2, and CheckSecurityPass
     * publishes 3 and 4, so the values must stay distinct and unchanged.
     */
    private final int DIALOG_CAMERA_ERROR         = 2;
    private final int DIALOG_COMMAND_ERROR        = 3;
    private final int DIALOG_NEXHONT_NO_CONNECTION = 4;

    /**
     * Both ids are published only by ToggleStateTask while it writes the alarm state to the zone
     * modules.
     */
    private static final int DIALOG_OPER = 8;
    private static final int DIALOG_NO_CONNECTION = 9;

	/* ------------------------------
     * -------------- CAMERA STATES
	 * ------------------------------ */
    private static int WAIT = 1;
    /**
     * state holds one of these two values. The flip, mirror, IR, patrol and menu handlers refuse
     * to send while it is WAIT, and the worker threads or responseManager set it back to RELEASE.
     * The movement buttons never read it.
     */
    private static int RELEASE = 2;

    /* ----------------------------------
     * ------------- RUNTIME PERMISSIONS
     * ---------------------------------- */
    // Identificador (código) de petición
    private static final int STORAGE_PERMISSION_REQUEST =1;


	/* ---------------------
     * ---------- VARIABLES
	 * --------------------- */
    private MjpegView mv;
    /* -----
     * ------------- FLAGS
	 * ----- */
    private int mActionState = -1;
    /**
     * Paired with mActionState, which is the code the next request will send and is -1 when
     * nothing is pending. This field holds the code of the movement most recently started; -2
     * means no movement request is in flight. The touch listener compares the two to tell whether
     * a press or release overlaps a running move.
     */
    private int mActionState_ANT = -2;
    /**
     * Starts as RELEASE. StartupTask.initialState switches it to WAIT until the first parameters
     * reply has been handled.
     */
    private int state = RELEASE;
    /**
     * True when the layout holds the flip, mirror and IR buttons. When false, the same actions are
     * offered through the options menu instead.
     */
    private boolean mAllButtons;
    /**
     * mFlipped and mMirrored are a local copy of the image orientation. responseManager reads them
     * from the camera parameters at startup, and the flip and mirror handlers combine them into a
     * single command code.
     */
    private boolean mFlipped;
    private boolean mMirrored;

    /* ----------
     * ------ UI
	 * ---------- */
    private Button mBtoggle;
    /**
     * Supplies the database helper, the shared server connection and the per-camera sensitivity
     * that every task reads.
     */
    private NexhoApplication mApplication;
    /**
     * Created on the UI thread in onCreate, so messages posted by worker threads are handled on
     * that thread.
     */
    private IncomingHandler mInHandler;

    /* ---------------------------
     * -------- CONNECTION CLASSES
	 * --------------------------- */
    private Camera mCamera         = null;
    /**
     * Created lazily by whichever worker needs it first: StartupTask, SenderThread, the move
     * thread, the patrol thread, SnapshotTask or ToggleStateTask. All of them then share it. Each
     * creator catches UnknownHostException and reports it rather than retrying.
     */
    private CameraConnection mCamConn       = null;
    // Used only for «isReachable()»
    private CameraConnection checkerConnection = null;

    /* -----------------------------------------------------
     * ------------------------------------------ ON'S BLOCK
	 * ----------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The movement listener launches requests only while GlobalVars.movementReleased is true,
        // so it is reset here for each new viewer.
        GlobalVars.movementReleased = true;

        // Window features must be requested before setContentView. Large tablets keep a custom
        // title bar, while other screens drop the title.
        if (!Utils.isXlargeScreen(this)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }
        setContentView(R.layout.camera_viewer);

        // The custom title layout can only be installed after setContentView, and only once
        // FEATURE_CUSTOM_TITLE has been requested above.
        if (Utils.isXlargeScreen(this)) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
            TextView title = (TextView)findViewById(R.id.textTitle);
            title.setText(R.string.security_title);
        }

        mApplication = (NexhoApplication)getApplication();

        mInHandler = new IncomingHandler(this);

        // -------------
        // ------ Flechas
        // -------------
        ((Button)findViewById(R.id.b_cv_top_left)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_top)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_top_right)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_left)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_right)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_bottom_left)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_bottom)).setOnTouchListener(mMovementListener);
        ((Button)findViewById(R.id.b_cv_bottom_right)).setOnTouchListener(mMovementListener);

        // Botón «Centrar» y patrullas:
        ((Button)findViewById(R.id.b_cv_center_round)).setOnClickListener(mCommandListener);

        ((Button)findViewById(R.id.b_cv_vertical_patrol)).setOnClickListener(mCommandListener);
        ((Button)findViewById(R.id.b_cv_vert_stop)).setOnClickListener(mCommandListener);

        ((Button)findViewById(R.id.b_cv_horizontal_patrol)).setOnClickListener(mCommandListener);
        ((Button)findViewById(R.id.b_cv_horiz_stop)).setOnClickListener(mCommandListener);


        // -------------
        // --- Botonera
        // -------------
        ((Button)findViewById(R.id.b_cv_snap_right)).setOnClickListener(mButtonListener);

        // Kept as a field because doStatusUpdate rewrites this button's label whenever the alarm
        // state changes.
        mBtoggle = (Button)findViewById(R.id.b_cv_activate_alarm);
        mBtoggle.setOnClickListener(mButtonListener);

        // In layouts without flip, mirror or IR buttons, findViewById returns null and
        // setOnClickListener throws NullPointerException. That case clears mAllButtons so the
        // options menu carries these actions. Listeners attached before the failing lookup stay
        // attached.
        try {
            ((Button)findViewById(R.id.b_cv_flip)).setOnClickListener(mButtonListener);
            ((Button)findViewById(R.id.b_cv_mirror)).setOnClickListener(mButtonListener);
            ((Button)findViewById(R.id.b_cv_ir_off)).setOnClickListener(mButtonListener);
            ((Button)findViewById(R.id.b_cv_ir_on)).setOnClickListener(mButtonListener);
            mAllButtons = true;
        } catch (NullPointerException ex) {
            mAllButtons = false;
        }

        // The Camera arrives as a Serializable extra under the key "Camera". Later methods
        // dereference mCamera with no null check, so the activity has to be started with it.
        mCamera = (Camera)getIntent().getSerializableExtra("Camera");

    }


    /**
     * Completes the snapshot flow started by testStoragePermission. SnapshotTask runs only when
     * the first grant result is PERMISSION_GRANTED. An empty result array counts as a denial and
     * shows a toast, and request codes other than STORAGE_PERMISSION_REQUEST are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(LOG_TAG, "se ha llegado a la comprobación del resultado de la solicitud de permiso");

        switch (requestCode){
            case STORAGE_PERMISSION_REQUEST: {
                // Si el array de grantResults es > 0 y el primer parámetro está concedido, hay permiso.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d(LOG_TAG, "Se acaba de aceptar la petición de permisos");
                    // Permiso concedido. Puede proceder a hacer la foto.
                    new SnapshotTask().execute();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_storage_permission, Toast.LENGTH_LONG).show();
                    Log.d(LOG_TAG, "No se ha aceptado la petición de permisos");
                }
                return;
            }
        }
    }


    /**
     * Gate for the snapshot button. SnapshotTask starts at once when WRITE_EXTERNAL_STORAGE needs
     * no runtime grant (API below M) or is already granted. Otherwise the permission is requested
     * and onRequestPermissionsResult starts the task later.
     */
    private void testStoragePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Log.d(LOG_TAG, "No es necesario solicitar el permiso. Ya se solicitó durante la instalación de la app.");
            // No necesario pedir el permiso.
            new SnapshotTask().execute();
        } else {
            // Both rationale branches make the same request; no explanation dialog is shown before
            // asking.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.d(LOG_TAG, "Mostrando informacion y solicitando el permiso");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST);
                } else {
                    // No explanation needed; request the permission
                    Log.d(LOG_TAG, "Solicitando el permiso sin mostrar información");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            STORAGE_PERMISSION_REQUEST);
                }
            } else {
                Log.d(LOG_TAG, "El permiso para acceder al almacenaje ya estaba concedido");
                // Permission has already been granted
                new SnapshotTask().execute();
            }
        }
    }


    // Checks whether the camera answers a parameters request
    @Override
    public boolean isReachable() {
        // isReachable uses its own connection, separate from mCamConn. If creating it fails, the
        // method returns false and leaves the field null, so the next call tries to create it
        // again.
        if (checkerConnection == null) {
            try {
                checkerConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
            } catch(UnknownHostException uhe) {
                return false;
            }
        }
        // Any non-null reply counts as reachable, whatever its status code. The body is read and
        // discarded so the connection's content is released.
        HttpResponse rp = checkerConnection.getCameraParamsCGI();
        if (rp == null) {
            return false;
        } else {
            try {
                EntityUtils.toString(rp.getEntity());
            } catch (IOException e) {
                // Nothing to log
            }
            return true;
        }
    }


    /**
     * On each resume the alarm label is refreshed from mCamera first. Then a fresh MjpegView in
     * display mode 4 fills the container, and StartupTask connects to the camera. onPause finishes
     * the activity, so a later visit gets a new instance and a new view.
     */
    @Override
    protected void onResume() {
        doStatusUpdate();
        mv = new MjpegView(this, this);
        mv.setDisplayMode(4);
        ((ViewGroup) findViewById(R.id.mjpeg_container)).addView(mv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new StartupTask().execute();
        super.onResume();

        // If MyLifecycleHandler reports that the app was in the background, it is marked as in the
        // foreground and the whole task restarts from MainActivity. makeRestartActivityTask clears
        // this viewer from the task.
        if (MyLifecycleHandler.isApplicationInBackground() ) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i("MjpegCameraViewer", "#################################################");
            Log.i("MjpegCameraViewer", "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i("MjpegCameraViewer", "#################################################\n\n");
            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
        }
    }


    /**
     * Playback stops before the activity finishes, so the stream reader ends with the screen.
     * Finishing on every pause means coming back requires a relaunch and a new StartupTask
     * handshake. The isFinishing check avoids calling finish a second time while the activity is
     * already closing.
     */
    @Override
    public void onPause() {
        super.onPause();
        mv.stopPlayback();
        if (!isFinishing()) {
            finish();
        }
    }


    /* --------------------------------------
     * --------------------- DIALOG CREATION
     * -------------------------------------- */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the managed dialogs requested through showDialog. Each one is a message with an
        // OK button whose click handler does nothing beyond closing it. The Activity caches the
        // result per id, so this normally runs once per id for each instance.
        AlertDialog alert = null;
        try {
            // While finishing, or when the builder throws BadTokenException, alert stays null. The
            // base implementation's null is then returned, and no dialog appears.
            if (!isFinishing()) {
                switch (id) {
                    case DIALOG_NO_CONNECTION_WITH_CAMERA:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setTitle(R.string.impossible_conn_camera_title)
                                .setMessage(R.string.impossible_conn_camera_msg)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;
                    case DIALOG_CAMERA_ERROR:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setTitle(R.string.camera_conn_error_title)
                                .setMessage(R.string.camera_conn_error_msg)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;
                    case DIALOG_COMMAND_ERROR:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setTitle(R.string.command_error_title)
                                .setMessage(R.string.command_error_msg)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;
                    case DIALOG_NEXHONT_NO_CONNECTION:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setTitle(R.string.impossible_conn)
                                .setMessage(R.string.check_conn)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;

                    // DIALOG_OPER has no title; ToggleStateTask shows it when the zone module list
                    // comes back empty.
                    case DIALOG_OPER:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setMessage(R.string.op_err)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;

                    // Same title and message as DIALOG_NEXHONT_NO_CONNECTION under a separate id.
                    // ToggleStateTask uses this one, while CheckSecurityPass publishes 4.
                    case DIALOG_NO_CONNECTION:
                        alert = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                                .setCancelable(true)
                                .setTitle(R.string.impossible_conn)
                                .setMessage(R.string.check_conn)
                                .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).create();
                        break;
                }
            }

        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
        return (alert != null)? alert : super.onCreateDialog(id);
    }


    // ---------------------
    // ---------------- MENU
    // ---------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only when the layout lacks the extra buttons. The method returns
        // true either way, so with mAllButtons set the menu stays empty.
        if (!mAllButtons) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.camera_viewer, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action is ignored while a command is pending, and false lets the framework
        // handle the item.
        if (state != RELEASE) {
            return false;
        }

        boolean isControlThread = false;
        int command = 0;

        // Flip and mirror send one combined orientation code. Matching SenderThread's mapping, 1
        // is flipped only, 2 is mirrored only, 3 is both and 0 is neither.
        switch (item.getItemId()) {
            case R.id.menu_flip:
                // 101 falls into responseManager's default branch, which clears mActionState to -1
                // after the control reply, so no follow-up decoder command is sent.
                mActionState = 101; // Get param
                isControlThread = true;

                // The new code is the orientation after toggling flip. Example: not flipped and
                // mirrored gives 3 and sets mFlipped. The flag changes before the request, and
                // SenderThread sets both flags again from the code once the camera answers 200.
                if (!mFlipped) {
                    if (mMirrored) {
                        command = 3;
                        mFlipped = true;
                    } else {
                        command = 1;
                        mFlipped = true;
                    }
                } else if (!mMirrored) {
                    command = 0;
                    mFlipped = false;
                } else {
                    command = 2;
                    mFlipped = false;
                }
                break;

            case R.id.menu_ir:
                // Not implemented yet
                break;

            // The IR codes go out with isControlThread false, so SenderThread passes mActionState
            // to decoderControlCGI. responseManager's default branch then clears the code without
            // any follow-up.
            case R.id.menu_ir_on:
                mActionState = 95; // Turn on IR
                break;

            case R.id.menu_ir_off:
                mActionState = 94; // Turn off IR
                break;

            case R.id.menu_mirror:
                mActionState = 101; // Get param
                isControlThread = true;

                // Toggles mirror while keeping the current flip. Example: flipped and not mirrored
                // gives 3 and sets mMirrored.
                if (mFlipped) {
                    if (mMirrored) {
                        command = 1;
                        mMirrored = false;
                    } else {
                        command = 3;
                        mMirrored = true;
                    }
                } else {
                    if (mMirrored) {
                        command = 0;
                        mMirrored = false;
                    } else {
                        command = 2;
                        mMirrored = true;
                    }
                }
                break;

            default:
                return false;
        }

        // When no item set a code and nothing was pending, mActionState is still -1 and there is
        // nothing to send.
        if (mActionState == -1) {
            return true;
        }

        // WAIT is set on the UI thread before the thread starts, so a second tap is refused until
        // SenderThread or responseManager sets RELEASE again.
        state = WAIT;

        new SenderThread(command, isControlThread).start();

        return true;
    }

    // --------------------------
    // ------------- Listeners
    // --------------------------
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        // The alarm and snapshot buttons run whatever the state field holds. The flip, mirror and
        // IR buttons follow the same rules and code mapping as onOptionsItemSelected.
        public void onClick(View v) {
            Log.d(LOG_TAG,"mButtonListener");
            boolean isControlThread = true;
            int command = 0;

            switch (v.getId()) {
                // When the database setting asks for a password, the PIN goes through
                // CheckSecurityPass first. Both paths end in toggleState.
                case R.id.b_cv_activate_alarm:
                    if (mApplication.getDbHelper().requestPasswdInSecurityActivation()) {
                        askForSecurityPassword(true);
                    } else {
                        toggleState();
                    }
                    return;

                // The snapshot never touches state, so it can run alongside a pending command.
                case R.id.b_cv_snap_right:
                    testStoragePermission();
                    return;

                case R.id.b_cv_flip:
                    if (state != RELEASE)
                        return;

                    mActionState = 101; // Get param
                    isControlThread = true;

                    // Same flip-to-code mapping as the menu item. Example: flipped and mirrored
                    // gives 2 and clears mFlipped.
                    if (!mFlipped) {
                        if (mMirrored) {
                            command = 3;
                            mFlipped = true;
                        } else {
                            command = 1;
                            mFlipped = true;
                        }
                    } else if (!mMirrored) {
                        command = 0;
                        mFlipped = false;
                    } else {
                        command = 2;
                        mFlipped = false;
                    }
                    break;

                case R.id.b_cv_mirror:
                    if (state != RELEASE)
                        return;

                    mActionState = 101; // Get param
                    isControlThread = true;

                    // Same mirror-to-code mapping as the menu item. Example: neither flag set
                    // gives 2 and sets mMirrored.
                    if (mFlipped) {
                        if (mMirrored) {
                            command = 1;
                            mMirrored = false;
                        } else {
                            command = 3;
                            mMirrored = true;
                        }
                    } else {
                        if (mMirrored) {
                            command = 0;
                            mMirrored = false;
                        } else {
                            command = 2;
                            mMirrored = true;
                        }
                    }
                    break;

                // IR codes use the decoder path, so isControlThread is cleared here, overriding
                // its initial value of true.
                case R.id.b_cv_ir_on:
                    if (state != RELEASE)
                        return;

                    isControlThread = false;
                    mActionState = 95;
                    break;

                case R.id.b_cv_ir_off:
                    if (state != RELEASE)
                        return;

                    isControlThread = false;
                    mActionState = 94;
                    break;

                default:
                    return;
            }

            if (mActionState == -1) {
                return;
            }

            // Set before starting SenderThread so a second press of any state-checked button is
            // refused until the reply is handled.
            state = WAIT;

            new SenderThread(command, isControlThread).start();
        }
    };


    /**
     * True from a press that starts a move until a 200 reply arrives while the pending code is 5.
     * While it stays true, a new press does not start another move.
     */
    private boolean movementBotPulsado = false;

    /**
     * Recomputed on each down and up event. When set, it blocks the launch check at the end of
     * onTouch for that event.
     */
    private boolean noLaunch = false;

    private View.OnTouchListener mMovementListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // A press maps its arrow button to a movement code; ids outside the eight arrows give
            // 1. If the new code equals mActionState_ANT, a move with that code is still in flight
            // and is not sent again. Example: pressing left sets 6 and starts a request only when
            // no earlier press is still active.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Log.i("MjpegCameraViewer", "\n\n-------- PULSADO vvv\n\n");
                if (movementBotPulsado) {
                    noLaunch = true;
                } else {
                    movementBotPulsado = true;
                    noLaunch = false;
                    switch (v.getId()) {
                        case R.id.b_cv_top_left:
                            mActionState = 91;
                            break;
                        case R.id.b_cv_top:
                            mActionState = 0;
                            break;
                        case R.id.b_cv_top_right:
                            mActionState = 90;
                            break;
                        case R.id.b_cv_left:
                            mActionState = 6;
                            break;
                        case R.id.b_cv_right:
                            mActionState = 4;
                            break;
                        case R.id.b_cv_bottom_left:
                            mActionState = 93;
                            break;
                        case R.id.b_cv_bottom:
                            mActionState = 2;
                            break;
                        case R.id.b_cv_bottom_right:
                            mActionState = 92;
                            break;
                        default:
                            mActionState = 1;
                            break;
                    }
                    if (mActionState == mActionState_ANT) {
                        noLaunch = true;
                    }
                    mActionState_ANT = mActionState;
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Log.i("MjpegCameraViewer", "\n\n<<<<<<<<<< SOLTADO ^^\n\n");
                // mActionState_ANT is reset to -2 only when the move thread finishes. A release
                // that arrives while the move request is still in flight finds both values equal
                // and only marks the stop, which the move thread sends when its request ends.
                if (mActionState == mActionState_ANT) {
                    mActionState = 5;
                    noLaunch = true;
                } else {
                    // No move request is in flight here, because the move thread has already reset
                    // the pair to -1 and -2, so a separate request for 5 is launched. Example:
                    // press top sends 0, its reply arrives while the finger is still down, then
                    // the release finds -1 against -2 and launches 5 alone.
                    mActionState = 5;
                    mActionState_ANT = 5;
                    noLaunch = false;
                }
            }

            // A launch needs a pending code of at least 0, noLaunch cleared and
            // GlobalVars.movementReleased true. Other touch actions, such as ACTION_MOVE, change
            // nothing above and reach this check with the state left by the previous event.
            Log.i("MjpegCameraViewer", "\n\n >>>>> ESTADO: " + mActionState + " ) >>>>>>>>>>>>>>>>");

            // Check available a movementCGI action
            if ((mActionState >= 0) && (!noLaunch) && (GlobalVars.movementReleased)) {
                // The code is copied into a final local because the anonymous thread needs a fixed
                // value, and mActionState can change to 5 while the request runs.
                final int action = mActionState;

                Thread moveThread = new Thread() {
                    @Override
                    public void run() {

                        // The shared connection is created here if no other worker has made it.
                        // When the host cannot be resolved, connection dialog 1 is posted and the
                        // thread ends.
                        if (mCamConn == null) {
                            Log.i("MjpegCameraViewer", "\n\n (info) (mCamConn == null)(!)(!)(!) -----------------\n\n");
                            try {
                                mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());

                            } catch (UnknownHostException this_ex) {
                                mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                                return;
                            }
                        }

                        HttpResponse rp = null;

                        // Recording the code as the request starts means a release during the
                        // request finds both values equal and leaves the stop to this thread.
                        mActionState_ANT = action;
                        rp = mCamConn.decoderControlCGI(action);
                        // A release that happened during the request has set mActionState to 5,
                        // and the stop is sent here, replacing rp. Example: pressing right sends
                        // 4, releasing mid-request sets 5, this sends 5, and a 200 reply then
                        // clears movementBotPulsado.
                        if (action != 5 && mActionState == 5) { // Soltado durante el movimiento
                            rp = mCamConn.decoderControlCGI(5);
                        }

                        if (rp == null) {
                            // Fallo (!)
                            Log.i("MjpegCameraViewer", " >>>>> RESPUESTA ERROR (!) [\"+mActionState+\"]>>>>>>>>>>>>>>>>");
                        } else {
                            // Only a 200 reply while the pending code is 5 ends the press. A
                            // missing or non-200 reply leaves movementBotPulsado true.
                            if (rp.getStatusLine().getStatusCode() == 200) {
                                //Ok!
                                Log.i("MjpegCameraViewer", " >>>>> - OK - [" + mActionState + "]>>>>>>>>>>>>>>>>");
                                if (mActionState == 5) { // Stop!
                                    movementBotPulsado = false;
                                }
                            }
                        }
                        // Resetting to -1 and -2 marks that no move request is in flight, which
                        // the release branch of onTouch relies on.
                        mActionState = -1;
                        mActionState_ANT = -2;
                    }
                };

                moveThread.start();
            }

            return true;
        }

    };


    // -------------------------------
    // ------ Listener for Patrol
    // -------------------------------
    private View.OnClickListener mCommandListener = new View.OnClickListener() {
        // Centre and patrol buttons send codes 25 to 29 through decoderControlCGI and share the
        // state gate with the other command buttons.
        public void onClick(View v) {
            if (state != RELEASE){
                return;}

            switch (v.getId()) {
                case R.id.b_cv_center_round:
                    mActionState = 25;
                    break;

                case R.id.b_cv_vertical_patrol:
                    mActionState = 26;
                    break;

                case R.id.b_cv_vert_stop:
                    mActionState = 27;
                    break;

                case R.id.b_cv_horizontal_patrol:
                    mActionState = 28;
                    break;

                case R.id.b_cv_horiz_stop:
                    mActionState = 29;
                    break;

                default:
                    mActionState = -1; // No es uno de los botones
                    break;
            }

            state = WAIT;

            if (mActionState == -1) {
                return;
            }

            // The request runs off the UI thread. Errors post connection dialog 1 for no reply or
            // dialog 2 for a non-200 status, then set RELEASE.
            new Thread() {
                @Override
                public void run() {
                    if (mCamConn == null) {
                        try {
                            mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                        } catch (UnknownHostException e) {
                            mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                            state = RELEASE;
                            return;
                        }
                    }
                    HttpResponse rp = mCamConn.decoderControlCGI(mActionState);

                    if (rp == null) {
                        mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                        state = RELEASE;
                    } else {
                        // On 200, responseManager sees a code from 25 to 29 and takes its default
                        // branch. It consumes the body, clears mActionState to -1, sends nothing
                        // more and sets RELEASE.
                        if (rp.getStatusLine().getStatusCode() == 200) {
                            responseManager(rp);
                        } else {
                            mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(2)).sendToTarget();
                            try {
                                EntityUtils.toString(rp.getEntity());
                            } catch (IOException e) {
                                Log.e("MjpegCameraViewer", "rp.getEntity(): " + e.getMessage());
                            }
                            state = RELEASE;
                        }
                    }
                }
            }.start();
        }
    };


    /* ------------------------------------------------------------
     * ---------------- A) TASKS BLOCK / B) METHODS&FUN / C) CLASS
     * ------------------------------------------------------------ */
    private class StartupTask extends AsyncTask<String, Void, Boolean> {
        /**
         * A non-cancelable spinner is shown while the first parameters request runs; onPostExecute
         * dismisses it.
         */
        private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.progress_connecting_with_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            /* Two posibilities here: no params: we try default user:pass, with params:
             * it comes from «password input dialog» (may be OK or KO).
             * ----------------------------------------------------------------- */
            String password = null;
            // With no argument the connection's stored credentials are tried. One argument is the
            // password typed into askForCameraPassword.
            boolean usingDefaultPasswd = true;
            if (params.length > 0) {
                password = params[0];
                usingDefaultPasswd = false;
            }

            // If the host cannot be resolved, dialog 1 is posted and the task reports failure, so
            // no stream is opened.
            if (mCamConn == null) { // This happens only the first time the camera is contacted
                try {
                    mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                } catch (UnknownHostException e) {
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                    return false;
                }
            }

            /* With the above code, mCamConn is not null, so, try to access to the camera
             * with…
             * ---------------------------------------------------------------------- */
            if (initialState(mCamConn, usingDefaultPasswd, password)) {
                // A typed password is stored in the Camera object, the live connection and the
                // database "pwd" column only after the camera accepted it, so later requests and
                // launches reuse it.
                if (password != null) { // …if password != null, we have a new password from arg !
                    mCamera.setPwd(password);
                    mCamConn.setPwd(password);
                    ContentValues values = new ContentValues();
                    values.put("pwd", password);
                    mApplication.getDbHelper().update(mCamera, values);
                }
                return true;
            }
            return false;
        }

        /**
         * Sets mActionState to 100 so that responseManager parses the flip setting from a 200
         * reply. A 200 returns true with the orientation loaded. A 401 posts the camera password
         * prompt and returns false. Other outcomes return false, posting dialog 1 when there is no
         * reply.
         */
        private boolean initialState(CameraConnection connection, boolean usingDefaultPasswd, String password) {
            HttpResponse response;
            mActionState = 100;
            state = WAIT;

            // The default path asks through mCamConn, with whatever credentials it was created
            // with.
            if (usingDefaultPasswd) {
                response = connection.getCameraParamsCGI();

                if (response == null) {
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                    state = RELEASE;
                    return false;
                } else {
                    if (response.getStatusLine().getStatusCode() == 200) {
                        responseManager(response);
                        return true;
                    } else if (response.getStatusLine().getStatusCode() == 401) {
                        // The error body is still read so the response content is released before
                        // the prompt appears.
                        try {
                            EntityUtils.toString(response.getEntity());
                        } catch (IOException e) {
                            // Nothing important to log
                        }
                        // DEFAULT username:password not work, try with specifics
                        mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ID_ASK_FOR_CAMERA_PASSWORD);
                        state = RELEASE;
                        return false;
                    } else {
                        // On the default path, any status other than 200 or 401 posts dialog 2.
                        mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(2)).sendToTarget();
                        try {
                            EntityUtils.toString(response.getEntity());
                        } catch (IOException e) {
                            // Nothing important to log
                        }
                        state = RELEASE;
                        return false;
                    }
                }
            } else { /* Using the password entered by the user
                     * ---------------------------------------------------------------------- */
                if (password != null) {
                    // A typed password is tested on a throwaway DefaultCameraConnection using
                    // Camera.DEFAULT_USER, so mCamConn keeps its old password until this check
                    // passes.
                    DefaultCameraConnection dummyConnection = new DefaultCameraConnection(Camera.DEFAULT_USER, password);
                    String address = "";
                    response = null;
                    // When no address can be resolved for the camera, response stays null and
                    // dialog 1 is posted below.
                    if (null != (address = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), mCamera))) {
                        response = dummyConnection.getCameraParamsCGI(address, mCamera.getPort());
                    }
                    if (response == null) {
                        mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                        state = RELEASE;
                        return false;
                    } else {
                        if (response.getStatusLine().getStatusCode() == 200) {
                            responseManager(response);
                            return true;
                        } else if (response.getStatusLine().getStatusCode() == 401) {
                            try {
                                EntityUtils.toString(response.getEntity());
                            } catch (IOException e) {
                                // Nothing important to log
                            }
                            // Another 401 reopens the password prompt, so the user can keep
                            // retrying until the password is accepted or they cancel.
                            mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ID_ASK_FOR_CAMERA_PASSWORD);
                            state = RELEASE;
                            return false;
                        } else {
                            // On this path, statuses other than 200 or 401 end the attempt without
                            // posting any dialog.
                            try {
                                EntityUtils.toString(response.getEntity());
                            } catch (IOException e) {
                                // Nothing important to log
                            }
                            state = RELEASE;
                            return false;
                        }
                    }
                }
                // If we are here, «password» isn't set
                return false;
            }
        }

        /**
         * dismiss can throw IllegalArgumentException once the dialog's window is no longer
         * attached, as after the activity has finished.
         */
        protected void onPostExecute(Boolean result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "StartupTask", e);
            }

            // The stream opens only after a successful handshake. The URL is resolved and
            // MjpegInputStream.read connects on a separate thread, because network I/O is not
            // allowed on the UI thread. Any exception there is printed, and the view keeps no
            // source.
            if (result) {
                try {
                    Thread getStreamThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                String videoStreamAddress = DefaultCameraConnection.getVideoStreamUrl(mApplication.getConnection(), mCamera);
                                mv.setSource(MjpegInputStream.read(videoStreamAddress));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    getStreamThread.start();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                }
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Downloads one still frame from the camera's snapshot URL and saves it to external storage.
     * Each progress value is a message string shown as a toast.
     */
    private class SnapshotTask extends AsyncTask<String, String, Void> {
        private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(MjpegCameraViewer.this.getString(R.string.progress_connecting_with_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Failing to create the shared connection only shows the snapshot error toast; no
            // dialog is used.
            if (mCamConn == null) {
                try {
                    mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                } catch (UnknownHostException e) {
                    publishProgress(new String[]{getString(R.string.camera_snapshot_error)});
                    return null;
                }
            }

            // The connection supplies the full snapshot URL as a string. A malformed value ends
            // the task with the error toast.
            String snapshotRequest = mCamConn.getSnapshotRequest();

            URL url;
            try {
                url = new URL(snapshotRequest);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                publishProgress(new String[]{getString(R.string.camera_snapshot_error)});
                return null;
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Solo activo el input (no el output)
                connection.setDoInput(true);
                // decodeStream returns null when the downloaded bytes are not an image, and that
                // case falls to the error toast below.
                connection.connect();
                Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                if (null != myBitmap) {
                    // Guardo la imagen en una carpeta con el nombre de la app
                    String path = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name);
                    OutputStream fOutputStream = null;
                    // The mkdir result is not checked; an existing folder is left as it is.
                    new File(path).mkdir();
                    // The name is the cleaned camera name followed by the current time in
                    // milliseconds. Example: camera "Door" gives Door, then the millisecond count,
                    // then .jpg.
                    File file = new File(path, MjpegCameraViewer.this.getValidCameraName() + new Date().getTime() + ".jpg");
                    fOutputStream = new FileOutputStream(file);

                    // The frame is re-encoded as JPEG at quality 100 rather than written as the
                    // received bytes.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);

                    fOutputStream.flush();
                    fOutputStream.close();

                    // The stored toast is published before insertImage adds the saved file to the
                    // system media store.
                    publishProgress(new String[]{getString(R.string.camera_snapshot_stored)});
                    MediaStore.Images.Media.insertImage(MjpegCameraViewer.this.getContentResolver(),
                            file.getAbsolutePath(), file.getName(), file.getName());

                } else {
                    publishProgress(new String[]{getString(R.string.camera_snapshot_error)});
                }
            } catch (Exception e) {
                // Any failure in download, writing or the media insert lands here. An unmounted
                // external storage gets its own message, and every other failure gets the generic
                // error.
                e.printStackTrace();
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    publishProgress(new String[]{getString(R.string.camera_snapshot_error)});
                } else {
                    publishProgress(new String[]{getString(R.string.camera_snapshot_sd_error)});
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread with the string published from the background. The show call is
         * guarded because the activity window may already be gone.
         */
        protected void onProgressUpdate(String... values) {
            try {
                Toast.makeText(MjpegCameraViewer.this, values[0], Toast.LENGTH_LONG).show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e(LOG_TAG, "BadTokenException: " + ex.getMessage());
            }
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Void result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "SnapshotTask", e);
            }
            super.onPostExecute(result);
        }
    }

    // Used by SnapshotTask for the file name
    private String getValidCameraName() {
        // Strips characters not allowed in file names. Example: "Hall: 1/2" becomes "Hall 12". Any
        // exception, such as a null name making replace throw, yields "", and the file name then
        // carries only the timestamp.
        String[] invalidChars = new String[]{"|", "/", "\\", "?", "*", "<", "\"", ":", ">", "+", "[", "]", "'"};
        // me voy a quedar con el nombre de camara, para no complicarme demasiado
        String name = mCamera.getName();
        try {
            for (String token : invalidChars) {
                name = name.replace(token, "");
            }
        } catch(Exception e) {
            name = "";
        }
        return name;
    }

    /**
     * Sets the alarm on the viewed camera, then on the other cameras of its zone, then on that
     * zone's modules of type 211. Progress values are dialog ids shown through showDialog.
     */
    private class ToggleStateTask extends AsyncTask<Integer, Integer, Integer> {
        /* --------------------
         * ----------- ATRIBUTES
         * -------------------- */
        private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

        /* ------------------------------------------------------
         * ----------------------------------- TASK ASYNC METHODS
         * ------------------------------------------------------ */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.progress_setting_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            HttpResponse response;
            // The argument is the target alarm state; toggleState passes 0 or 1.
            Integer alarmState = params[0];

            // Schedules are stored by camera address. A schedule counts only when both the program
            // and its day list exist, and the days are then flattened into an int array.
            CameraProgram program = mApplication.getDbHelper().getCameraProgram(mCamera.getIpAddress());
            boolean hasProgram = false;
            List<CameraProgramDay> daysDb = null;
            int[] daysFmt = null;
            if (program != null) {
                daysDb = mApplication.getDbHelper().getCameraProgramDays(program.id);
                if (daysDb != null) {
                    daysFmt = CameraProgram.getFormattedDays(daysDb);
                    hasProgram = true;
                }
            }

            // A connection failure publishes dialog 1 and ends the task before anything is sent.
            if (mCamConn == null) {
                try {
                    mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                } catch (UnknownHostException e) {
                    publishProgress(1);
                    return null;
                }
            }

            // The schedule flag is 1 when any formatted value is non-zero. The first 21 entries
            // are always passed, so getFormattedDays must return at least 21 values.
            if (hasProgram) {
                response = null;
                boolean anyProgram = false;
                for (int i = 0; i < daysFmt.length; i++) {
                    if (daysFmt[i] != 0) {
                        anyProgram = true;
                        break;
                    }
                }
                response = mCamConn.setAlarmCGI(alarmState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), anyProgram? 1: 0, daysFmt[0], daysFmt[1],
                        daysFmt[2], daysFmt[3], daysFmt[4], daysFmt[5], daysFmt[6], daysFmt[7], daysFmt[8], daysFmt[9], daysFmt[10], daysFmt[11], daysFmt[12],
                        daysFmt[13], daysFmt[14], daysFmt[15], daysFmt[16], daysFmt[17], daysFmt[18], daysFmt[19], daysFmt[20]);
            } else {
                // Without a schedule, the flag and all 21 slots are sent as 0.
                response = mCamConn.setAlarmCGI(alarmState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            }

            // No reply publishes dialog 1 and stops the task before any other camera or module is
            // touched.
            if (response == null) {
                publishProgress(1);
                return null;
            }

            // On 200, the body is consumed, the new state is written to the alarmActivated column
            // and to mCamera, and the handler refreshes the label. A non-200 reply skips this
            // block and reaches publishProgress(2), which shows DIALOG_CAMERA_ERROR.
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    EntityUtils.toString(response.getEntity());
                } catch (final IOException e) {
                    // Nothing important to log
                }
                ContentValues values = new ContentValues();
                values.put("alarmActivated", alarmState);
                mApplication.getDbHelper().update(mCamera, values);
                mCamera.setState(alarmState);
                mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ID_DO_STATUS_UPDATE);

                // BEGIN Apply to other same zone cameras
                List<Camera> cams = mApplication.getDbHelper().getCameraByZone(mCamera.getAssociatedZone().getCode());
                // Every other camera of the zone gets its own schedule and connection, but the
                // sensitivity is always looked up by the viewed camera's address. The first
                // failure stops the loop, so cameras already updated keep the new state and the
                // rest keep the old one.
                for (Camera camera : cams) {
                    if (camera.equals(mCamera)) {
                        continue;
                    }
                    program = mApplication.getDbHelper().getCameraProgram(camera.getIpAddress());
                    hasProgram = false;
                    daysDb = null;
                    daysFmt = null;
                    if (program != null) {
                        daysDb = mApplication.getDbHelper().getCameraProgramDays(program.id);
                        if (daysDb != null) {
                            daysFmt = CameraProgram.getFormattedDays(daysDb);
                            hasProgram = true;
                        }
                    }
                    CameraConnection connection;
                    try {
                        connection = CameraConnection.createConnection(camera, mApplication.getConnection());
                    } catch (UnknownHostException e) {
                        // A String obj makes handleMessage's Integer cast fail, so it builds an
                        // alert titled with this camera's name; arg1 1 selects the connection
                        // message.
                        Message msg = mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, camera.getName());
                        msg.arg1 = 1;
                        msg.sendToTarget();
                        break;
                    }

                    if (hasProgram) {
                        response = null;
                        boolean anyProgram = false;
                        for (int i = 0; i < daysFmt.length; i++) {
                            if (daysFmt[i] != 0) {
                                anyProgram = true;
                                break;
                            }
                        }
                        response = connection.setAlarmCGI(alarmState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), anyProgram? 1: 0, daysFmt[0], daysFmt[1],
                                daysFmt[2], daysFmt[3], daysFmt[4], daysFmt[5], daysFmt[6], daysFmt[7], daysFmt[8], daysFmt[9], daysFmt[10], daysFmt[11], daysFmt[12],
                                daysFmt[13], daysFmt[14], daysFmt[15], daysFmt[16], daysFmt[17], daysFmt[18], daysFmt[19], daysFmt[20]);
                    } else {
                        response = connection.setAlarmCGI(alarmState, mApplication.getCameraSensitivity(mCamera.getIpAddress()), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                    }

                    if (response == null) {
                        Message msg = mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, camera.getName());
                        msg.arg1 = 1;
                        msg.sendToTarget();
                        break;
                    }

                    // A non-200 reply is reported with arg1 2, the command-error message, under
                    // the camera's name.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        Message msg = mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, camera.getName());
                        msg.arg1 = 2;
                        msg.sendToTarget();
                        break;
                    }

                    try {
                        EntityUtils.toString(response.getEntity());
                    } catch (final IOException e) {
                        // Nothing important to log
                    }
                    // The ContentValues from the first camera is reused. Clearing it ensures only
                    // alarmActivated is written for this camera.
                    values.clear();
                    values.put("alarmActivated", alarmState);
                    mApplication.getDbHelper().update(camera, values);
                    camera.setState(alarmState);
                    mInHandler.sendEmptyMessage(IncomingHandler.MESSAGE_ID_DO_STATUS_UPDATE);
                }
                // END

                // BEGIN Apply to broadlets
                List<Sensor> broadlets = mApplication.getDbHelper().getSensors(211, mCamera.getAssociatedZone().getCode());
                // For each module, the module list is requested again with "OPS2/". The reply must
                // start with "OPOK,OPS2,". No reply publishes DIALOG_NO_CONNECTION and a wrong
                // prefix publishes DIALOG_COMMAND_ERROR, and either one ends the whole task.
                for (Sensor sensor : broadlets) {

                    String msgToWrite = "";
                    String msgReceived = mApplication.getConnection().sendDataAndRcvResp("OPS2/", 5, 5000);
                    if (msgReceived == null) {
                        publishProgress(DIALOG_NO_CONNECTION);
                        return null;
                    } else if (!msgReceived.startsWith("OPOK,OPS2,")) {
                        publishProgress(DIALOG_COMMAND_ERROR);
                        return null;
                    } else {
                        String[] msgTrozitos = msgReceived.split(",");
                        // split drops trailing empty strings, so a bare "OPOK,OPS2," gives exactly
                        // two parts. That means an empty list, and DIALOG_OPER ends the task.
                        if (msgTrozitos.length == 2) {
                            // OPOK,OPS2 -- Lista vacía
                            publishProgress(DIALOG_OPER);
                            return null;
                        } else {
                            int myPos = sensor.getMemoryPosition(msgTrozitos);
                            // Value 2 is written when alarmState is 1, and 1 otherwise. Example:
                            // alarmState 1 and memory position 3 give "OPMW3,2/".
                            if (alarmState != 1){
                                msgToWrite = "OPMW" + String.valueOf(myPos) + "," + String.valueOf(1) + "/";
                            }else{
                                msgToWrite = "OPMW" + String.valueOf(myPos) + "," + String.valueOf(2) + "/";
                            }

                            msgReceived = mApplication.getConnection().sendDataAndRcvResp(msgToWrite, 5, 5000);
                            if (msgReceived == null) {
                                publishProgress(DIALOG_NO_CONNECTION);
                                return null;
                            }

                            // On OPOK, every SecurityModule row with this module's type and zone
                            // gets the state that was written, read back from the command's
                            // suffix. Any other code publishes DIALOG_COMMAND_ERROR, and the loop
                            // moves on to the next module.
                            Constants.ServerRespCode code = DirectMessage.getRespCode(msgReceived);
                            switch (code) {
                                case OPOK:
                                    String where = "moduleType=" + sensor.getType() + " AND associatedZone="
                                            + sensor.getAssociatedZone().getCode();
                                    if (msgToWrite.endsWith("2/")) {
                                        values.clear();
                                        values.put("state", Integer.valueOf(2));
                                        mApplication.getDb().update("SecurityModule", values, where, null);
                                    } else {
                                        values.clear();
                                        values.put("state", Integer.valueOf(1));
                                        mApplication.getDb().update("SecurityModule", values, where, null);
                                    }
                                    break;
                                default:
                                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                                    publishProgress(DIALOG_COMMAND_ERROR);
                                    break;
                            }
                        }
                    }
                }
                // END Apply to broadlets
                return null;
            }

            // Reached only when the viewed camera answered with a non-200 status; 2 is
            // DIALOG_CAMERA_ERROR.
            publishProgress(2);
            return null;
        }

        /**
         * Values published here are dialog ids: 1, 2, DIALOG_COMMAND_ERROR, DIALOG_OPER or
         * DIALOG_NO_CONNECTION.
         */
        protected void onProgressUpdate(Integer... values) {
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Dismissing is guarded the same way as in StartupTask, since the activity may have
         * finished while the task ran.
         */
        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "ToggleStateTask", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Sends the PIN string built by askForSecurityPassword over the shared connection and turns
     * the reply into a handler message. OPOK leads to toggleState. OPER or a too-short string
     * reopens the prompt with the wrong-password title.
     */
    private class CheckSecurityPass extends AsyncTask<String, Integer, Integer> {
        /* --------------------
         * ----------- ATRIBUTES
         * -------------------- */
        private ProgressDialog dialog = new ProgressDialog(MjpegCameraViewer.this, R.style.MyDialogTheme);

        /* ------------------------------------------------------
         * ----------------------------------- TASK ASYNC METHODS
         * ------------------------------------------------------ */
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String opkt = params[0];
            // The string is "OPKT", n digits, n−1 commas and "/", which is 2n+4 characters. A
            // length below 11 rejects three digits or fewer. Example: "1234" becomes
            // "OPKT1,2,3,4/", which is 12 characters and is sent, while an empty PIN gives "OPKT/"
            // and is asked again.
            if (opkt.length()< 11) {
                Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
                return IncomingHandler.MESSAGE_ID_ASK_FOR_SECURITY_PASSWORD;
            }
            // A blocking exchange with the server, so it stays in doInBackground. The 5 and 5000
            // arguments are passed through unchanged.
            String msgReceived = mApplication.getConnection().sendDataAndRcvResp(opkt, 5, 5000);

            // No reply publishes 4, which is DIALOG_NEXHONT_NO_CONNECTION, and returns null so no
            // handler message follows.
            if (msgReceived == null) {
                publishProgress(4);
                return null;
            }

            Constants.ServerRespCode code = DirectMessage.getRespCode(msgReceived);
            switch (code) {
                case OPOK:
                    return IncomingHandler.MESSAGE_ID_ACCEPTABLE_SECURITY_PASSWORD;
                case OPER:
                    // Pedir de nuevo
                    return IncomingHandler.MESSAGE_ID_ASK_FOR_SECURITY_PASSWORD;
                // An unexpected code publishes 3, which is DIALOG_COMMAND_ERROR. The null return
                // then leaves the alarm unchanged.
                default:
                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                    publishProgress(3);
                    break;
            }

            return null;
        }

        protected void onProgressUpdate(Integer... values) {
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Unlike the progress values, the result is a handler message id, and it is posted only
         * when doInBackground produced one.
         */
        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CheckSecurityPass", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Static and holding only a WeakReference, so queued messages do not keep a finished activity
     * alive. Messages arriving after the activity has been collected are dropped.
     */
    static class IncomingHandler extends Handler {

        /**
         * Message to show the error connecting with the camera.
         * <p>
         * Arg1:
         * 1 -> Connection error
         * 2 -> Server command error
         */
        public static final int MESSAGE_ID_ERROR_CONNECTION_CAMERA = 0;
        /**
         * Message ids. MESSAGE_ID_ERROR_CONNECTION_CAMERA carries either an Integer dialog id in
         * obj, or a String camera name in obj with the error kind in arg1.
         */
        public static final int MESSAGE_ID_ASK_FOR_CAMERA_PASSWORD = 10;
        public static final int MESSAGE_ID_DO_STATUS_UPDATE = 13;
        public static final int MESSAGE_ID_ASK_FOR_SECURITY_PASSWORD = 19;
        public static final int MESSAGE_ID_ACCEPTABLE_SECURITY_PASSWORD = 20;

        private final WeakReference<MjpegCameraViewer> mActivity;

        IncomingHandler(MjpegCameraViewer activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MjpegCameraViewer activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Runs on the UI thread for every worker message. A status update refreshes the label, the two
     * password ids open their prompts, and an accepted security password toggles the alarm.
     * Unknown ids are ignored.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case IncomingHandler.MESSAGE_ID_DO_STATUS_UPDATE:
                doStatusUpdate();
                break;
            case IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA:
                // An Integer obj, which is 1 or 2 in the posts shown here, opens the managed
                // dialog with that id. A String obj fails the cast, and the catch builds a one-off
                // alert for that camera instead.
                try {
                    showDialog((Integer) msg.obj);
                } catch (ClassCastException e) {
                    String camera = (String) msg.obj;
                    if (camera == null) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme);
                    builder.setPositiveButton(getString(R.string.ok_alertbox), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert = null;
                    // Any arg1 other than 1 or 2 leaves the alert with only its OK button.
                    switch (msg.arg1) {
                        case 1:
                            builder.setTitle(camera);
                            builder.setMessage(R.string.impossible_conn_camera_msg);
                            break;
                        case 2:
                            builder.setTitle(camera);
                            builder.setMessage(R.string.camera_conn_error_msg);
                            break;
                    }
                    alert = builder.create();
                    // The alert is unmanaged, so it is shown directly. BadTokenException is
                    // ignored when the window is already gone.
                    try {
                        alert.show();
                    } catch (WindowManager.BadTokenException ex) {
                        // Don't care, we tried
                    }
                }
                break;
            case IncomingHandler.MESSAGE_ID_ASK_FOR_CAMERA_PASSWORD:
                askForCameraPassword();
                break;
            case IncomingHandler.MESSAGE_ID_ASK_FOR_SECURITY_PASSWORD:
                askForSecurityPassword(false);
                break;
            case IncomingHandler.MESSAGE_ID_ACCEPTABLE_SECURITY_PASSWORD:
                toggleState();
                break;
            default:
                break;
        }
    }


    /**
     * Prompts for the camera password in a masked field. Accept reruns StartupTask with the typed
     * text, which tests it and saves it only if the camera accepts it. Cancel leaves the viewer
     * without a stream.
     */
    private void askForCameraPassword() {
        final EditText edittext = new EditText(this);
        edittext.setInputType(524464);
        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme);
        builder.setTitle(R.string.camera_pwd);
        builder.setView(edittext);
        builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String value = edittext.getText().toString();

                // An empty entry is still sent, and the camera's reply then decides whether the
                // prompt appears again.
                new StartupTask().execute(value);
            }
        });

        // Showing fails with BadTokenException when the activity window no longer exists, and the
        // prompt is then skipped.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }

    }

    // Add password input screen
    private void askForSecurityPassword(boolean firstTime) {

        // Takes the security PIN as masked digits only. The dialog cannot be cancelled by back or
        // an outside tap, so only its buttons close it. firstTime chooses between the normal and
        // the wrong-password title.
        final EditText edittext = new EditText(this);

        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        edittext.setKeyListener(new DigitsKeyListener());

        AlertDialog.Builder builder = new AlertDialog.Builder(MjpegCameraViewer.this, R.style.MyDialogTheme);
        builder.setCancelable(false);

        if(firstTime){
            builder.setTitle(R.string.security_pwd);
        } else {
            builder.setTitle(R.string.wrong_pwd);
        }

        builder.setView(edittext);
        builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The keyboard is hidden before the background check starts, so it does not stay
                // over the progress dialog.
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Builds "OPKT" followed by the digits separated by commas. Example: "1234"
                // becomes "OPKT1,2,3,4", and the "/" added below completes it.
                char[] temp = edittext.getText().toString().toCharArray();
                String finalOPKT = "OPKT";
                for (int i = 0; i < temp.length; i++){
                    if(i != 0){
                        finalOPKT = finalOPKT + ","+ temp[i];
                    } else{
                        finalOPKT = finalOPKT + temp[0];
                    }
                }
                /// Rematamos
                finalOPKT = finalOPKT + "/";
                // Enviar a comprobar
                new CheckSecurityPass().execute(finalOPKT);

            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
    }

    /**
     * The label pair is chosen from the current text. If the button already reads activate or
     * deactivate, that pair is used; otherwise on and off are used. Camera state 0 gives on or
     * activate, and any other state gives off or deactivate. Example: text "activate" with state 1
     * becomes deactivate.
     */
    private void doStatusUpdate() {
        int btoggle = 0;
        if (mBtoggle.getText().toString().equals(getString(R.string.activate)) ||
                mBtoggle.getText().toString().equals(getString(R.string.deactivate))) {
            btoggle = 1;
        }
        if (mCamera.getState() == 0) {
            if (btoggle == 0) {
                btoggle = R.string.on;
            } else {
                btoggle = R.string.activate;
            }
            mBtoggle.setText(btoggle);
        } else {
            if (btoggle == 0) {
                btoggle = R.string.off;
            } else {
                btoggle = R.string.deactivate;
            }
            mBtoggle.setText(btoggle);
        }
    }

    /**
     * Consumes the reply body, advances mActionState by a fixed table, sends at most one follow-up
     * code, and sets RELEASE. Codes 0, 2, 4 and 6 become 1, 3, 5 and 7; codes 90 to 93 become 1;
     * 100 parses the orientation; anything else becomes -1. Every call shown here comes from a
     * background thread because of the network follow-up.
     */
    private void responseManager(HttpResponse rp) {
        try {
            if (mActionState == 0) {
                mActionState = 1;
                EntityUtils.toString(rp.getEntity());
            } else if (mActionState == 2) {
                mActionState = 3;
                EntityUtils.toString(rp.getEntity());
            } else if (mActionState == 4) {
                mActionState = 5;
                EntityUtils.toString(rp.getEntity());
            } else if (mActionState == 6) {
                mActionState = 7;
                EntityUtils.toString(rp.getEntity());
            } else if (mActionState == 100) {
                // Example: a body containing "flip=3;" gives "3", because the cut starts five
                // characters after "flip", which skips the name and one separator. 3 then sets
                // both flags. Any parse exception leaves value at 0, which clears both flags.
                int value = 0;
                try {
                    String content = EntityUtils.toString(rp.getEntity());
                    int i = content.indexOf("flip");
                    content = content.substring(i + 5);
                    i = content.indexOf(";");
                    content = content.substring(0, i);
                    value = Integer.parseInt(content);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Parseo del estado del flip", e);
                }
                switch (value) {
                    case 1:
                        mFlipped = true;
                        mMirrored = false;
                        break;
                    case 2:
                        mFlipped = false;
                        mMirrored = true;
                        break;
                    case 3:
                        mFlipped = true;
                        mMirrored = true;
                        break;
                    default:
                        mFlipped = false;
                        mMirrored = false;
                }
                // Setting -1 after reading the orientation means the startup handshake sends no
                // follow-up command.
                mActionState = -1;
            } else {
                switch (mActionState) {
                    case 90:
                        mActionState = 1;
                        EntityUtils.toString(rp.getEntity());
                        break;
                    case 91:
                        mActionState = 1;
                        EntityUtils.toString(rp.getEntity());
                        break;
                    case 92:
                        mActionState = 1;
                        EntityUtils.toString(rp.getEntity());
                        break;
                    case 93:
                        mActionState = 1;
                        EntityUtils.toString(rp.getEntity());
                        break;
                    default:
                        mActionState = -1;
                        EntityUtils.toString(rp.getEntity());
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "responseManager()", e);
        } catch(IllegalStateException ex) {
            Log.e(LOG_TAG, "responseManager()", ex);
            // An IllegalStateException from the body sets RELEASE and returns without a follow-up
            // command.
            state = RELEASE;
            return;
        }

        // Example: code 4 became 5 above, so 5 is sent 100 ms later. An error in the follow-up
        // posts dialog 1 or 2, but state is still set to RELEASE.
        if (mActionState != -1) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Nothing to log
            }
            rp = mCamConn.decoderControlCGI(mActionState);
            if (rp == null) {
                mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
            } else {
                if (rp.getStatusLine().getStatusCode() == 200) {
                    try {
                        EntityUtils.toString(rp.getEntity());
                    } catch (IOException ex) {
                        // Nothing to log
                    }
                } else {
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(2)).sendToTarget();
                }
            }
        }
        state = RELEASE;
    }

    /**
     * State 1 sends 0, and any other value sends 1; the task stores whichever state the camera
     * accepts.
     */
    private void toggleState() {
        if (mCamera.getState() == 1) {
            new ToggleStateTask().execute(0);
        } else {
            new ToggleStateTask().execute(1);
        }
    }

    /**
     * Sends one flip, mirror or IR request. Flip and mirror use cameraControlCGI with parameter 5
     * and the orientation code, while IR passes the pending mActionState to decoderControlCGI.
     */
    private class SenderThread extends Thread {
        private int mmCommand;
        private boolean mmIsControlThread;

        public SenderThread(int command, boolean isControlThread) {
            mmCommand = command;
            mmIsControlThread = isControlThread;
        }

        @Override
        public void run() {
            HttpResponse rp = null;

            // Creating the shared connection here follows the same rule as the other workers: an
            // unresolvable host posts dialog 1 and sets RELEASE.
            if (mCamConn == null) {
                try {
                    mCamConn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
                } catch (UnknownHostException e) {
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                    state = RELEASE;
                    return;
                }
            }
            if (mmIsControlThread) {
                rp = mCamConn.cameraControlCGI(5, mmCommand);
            } else {
                rp = mCamConn.decoderControlCGI(mActionState);
            }
            if (rp == null) {
                mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(1)).sendToTarget();
                state = RELEASE;
            } else {
                if (rp.getStatusLine().getStatusCode() == 200) {
                    responseManager(rp);
                    // After responseManager has set RELEASE, a control request sets both flags
                    // from the code the camera accepted: 1 flipped, 2 mirrored, 3 both, 0 neither.
                    if (mmIsControlThread) {
                        switch (mmCommand) {
                            case 1:
                                mFlipped = true;
                                mMirrored = false;
                                break;
                            case 2:
                                mFlipped = false;
                                mMirrored = true;
                                break;
                            case 3:
                                mFlipped = true;
                                mMirrored = true;
                                break;
                            default:
                                mFlipped = false;
                                mMirrored = false;
                        }
                    }
                } else {
                    // A non-200 reply posts dialog 2, and the body is read so the response content
                    // is released before RELEASE is set.
                    mInHandler.obtainMessage(IncomingHandler.MESSAGE_ID_ERROR_CONNECTION_CAMERA, Integer.valueOf(2)).sendToTarget();
                    try {
                        EntityUtils.toString(rp.getEntity());
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "rp.getEntity(): " + e.getMessage());
                    }
                    state = RELEASE;
                }
            }
        }
    }
}
