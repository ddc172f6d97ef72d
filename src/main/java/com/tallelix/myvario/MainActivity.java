/*
 * Shows the six-entry module menu and drives the startup chain: connect to the home unit, compare
 * its installation and synchronization ids with the local database, install or clone its data when
 * needed, then check its clock. Tasks report by sending integer codes to IncomingHandler, and
 * handleMessage turns each code into the next task or dialog: 29 starts the sync check, 12
 * evaluates installationStatus, 25 retries remotely, 46 switches node server. Ids from the unit
 * and the time and update flags are fields shared by tasks and handler. Application flags for
 * wrong installation and blocked communications gate menu navigation.
 */
package com.tallelix.myvario;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelix.myvario.comms.NMSConnection;
import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.comms.UDPConnection.ConnType;
import com.tallelix.myvario.dialogs.DialogClicks;
import com.tallelix.myvario.dialogs.DisclaimerDialog;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;
import com.fos.sdk.FosSdkJNI;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ListActivity implements DialogClicks {

    private static final String LOG_TAG = "MainActivity";

    /**
     * Ids for the managed showDialog/onCreateDialog mechanism. GetRaisedAlertTask publishes 0, 1
     * and 2 as progress and passes them straight to showDialog, so those three values must keep
     * matching these constants. They are a separate number space from the handler codes in
     * handleMessage, even where the integers coincide.
     */
    private static final int DIALOG_CONNECTION_RESTORED = 0;
    private static final int DIALOG_CONNECTION_LOST = 1;
    private static final int DIALOG_SVR_COMM_ERROR = 2;
    private static final int DIALOG_NEW_INSTALLATION = 3;
    private static final int DIALOG_WRONG_INSTALLATION = 4;
    private static final int DIALOG_RESYNC = 5;
    private static final int DIALOG_TIMEWRONG = 6;
    private static final int DIALOG_NEW_INSTALLATION_NEEDS_WIFI = 7;
    private static final int DIALOG_NT_RESET = 8;

    /**
     * DIALOG_APP_UPDATE is shown when installationStatus reports APP_UDATED. Its onCreateDialog
     * case also starts the automatic countdown.
     */
    private static final int DIALOG_APP_UPDATE = 9;
    private static final int DIALOG_APP_UPDATE_AUTOSTART_DELAY = 10;

    /**
     * Horizontal progress dialog of the running SynchronizationAsyncTask. It is created anew in
     * that task's onPreExecute and advanced by handler code 26, so it stays null until the first
     * synchronization starts.
     */
    private ProgressDialog mProgressBar;
    /**
     * Single builder shared by most simple messages. Callers set title and message, sometimes from
     * a background thread, then either show it at once or send handler code 0, which shows
     * whatever the builder holds at that moment. Title and message persist between uses, so each
     * caller sets both.
     */
    private AlertDialog.Builder mAlertBox;
    /**
     * Rebuilt on every askForPassword call. mConfPassword holds the installation password that
     * requestPassword loads before the first prompt, and the typed text is compared with it.
     */
    private AlertDialog.Builder mPasswordDialog;
    private String mConfPassword;

    /**
     * Filled from the OPS1 reply in CheckSyncAsyncTask. They are read by installationStatus when
     * handler code 12 arrives, so they are only meaningful after that task has succeeded.
     */
    private int mServerSyncID;
    private int mIdA;
    private int mIdB;
    private int mIdU;

    /**
     * Set by the update dialog, through its button or its countdown, before
     * SynchronizationAsyncTask starts. That task writes the current version to lastVersion and
     * clears the flag only when the clone ends without an error code.
     */
    private boolean mAppUpdate = false; // Actualizaciones no críticas

    /**
     * Application object holding the database, the current UDPConnection, the node server choice
     * and the wrong-installation and blocked-communications flags used throughout this class.
     */
    private NexhoApplication mApplication = null;

    /**
     * initOptions replaces this reference with a new list. The adapter keeps the list created in
     * onCreate and receives the same entries through add, so getView reads that first list.
     */
    private ArrayList<ItemHolder> m_options = null;

    private IconListViewAdapter m_adapter;

    // Para implementar el uso de handlers
    private IncomingHandler mInHandler;

    /**
     * counterBKG toggles between 0 and 1 in changeImage. bkgImgHandler runs changeImage on the
     * main thread, and crossfader blends the two background drawables.
     */
    private int counterBKG = 0;
    private Handler bkgImgHandler;
    private TransitionDrawable crossfader;
    private ImageView backgroundImage;

    // Alto de cada fila de la tabla
    private int rowTableHEIGHT = 40;
    /**
     * Root layout, used only to post the row-height calculation so that it runs after the first
     * layout pass.
     */
    private RelativeLayout root;
    private ImageButton settingsIcon;
    private ImageButton infoIcon;

    /**
     * Selects the mode of CheckTimeAsyncTask. False only compares the unit's clock with the
     * phone's, and true sends the phone's time to the unit. The wrong-time dialog sets it to true,
     * and handler codes 37 and 39 and the SYNC_OK path reset it to false.
     */
    private boolean flagSetTime = false;

    /**
     * Set when the user presses the update dialog's button. The countdown runnable then returns on
     * its next tick instead of starting a second synchronization.
     */
    private boolean button_app_update_pressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView and filled with its
        // layout after it. Requesting a window feature after content is set makes the framework
        // throw.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_custom_title);
        // Get the root view
        root = (RelativeLayout) findViewById(R.id.mainroot);

        // REQUIRED to get valid values of a view parameters at onCreate
        root.post(new Runnable() { // use root.post(Runnable) method to perform
            // action after the layout is initialized

            public void run() {
                // These values are read inside the posted runnable, where layout has completed and
                // the decor frame and content top hold real sizes. The title bar height is the
                // distance from the bottom of the status bar, rectgle.top, down to the top of the
                // content view.
                Rect rectgle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                int StatusBarHeight = rectgle.top;
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                int TitleBarHeight = contentViewTop - StatusBarHeight;


                Log.i("MY", "titleHeight = " + TitleBarHeight + " statusHeight = " + StatusBarHeight + " contentViewTop = " + contentViewTop);

                // Check the height of the screen
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                Log.i("MY", "Actual Screen Height = " + height + " Width = " + metrics.widthPixels);

                int softButtonsHeight = getSoftButtonsBarHeight();
                Log.i("MY", "SoftButtons Height = " + softButtonsHeight);

                // Height left for the menu: the screen height minus the title bar, the status bar
                // and half the navigation bar. For example, a screen height of 1920 with a 63
                // status bar, an 84 title bar and no soft buttons gives 1920 - 147 = 1773.
                int layout_height = height - (TitleBarHeight + StatusBarHeight + (softButtonsHeight / 2));

                Log.i("MY", "Layout Height = " + layout_height);

                //Adaptar la altura de las filas al ancho de pantalla
                Log.i(LOG_TAG, "[Row] Tamaño de fila HEIGHT [DEFAULT]:" + rowTableHEIGHT);
                rowTableHEIGHT = calculaAlturaFilaConDISP(layout_height);
                Log.i(LOG_TAG, "[Row] Tamaño de fila HEIGHT:" + rowTableHEIGHT);
                // getView reads rowTableHEIGHT every time it binds a row, so notifying the adapter
                // makes the rows bind again with the new height. Rows bound before this runnable
                // runs use the default of 40.
                m_adapter.notifyDataSetChanged();


            }
        });

        settingsIcon = (ImageButton) findViewById(R.id.title_settings);
        infoIcon = (ImageButton) findViewById(R.id.title_info);
        backgroundImage = (ImageView) findViewById(R.id.mainbkgimage);

        // Must run after settingsIcon and infoIcon are looked up, since it sets listeners on both.
        setButtonsActions();

        // Eliminar los logs de la librería de comunicaciones
        FosSdkJNI.SetLogLevel(0);

        // The cast requires the application class to be NexhoApplication. Its flags and database
        // are used by every step that follows.
        mApplication = (NexhoApplication) getApplication();

        // The handler is created on the main thread. Every code the background tasks send through
        // it is therefore handled on the UI thread by handleMessage.
        mInHandler = new IncomingHandler(MainActivity.this);

        // Background image handler
        bkgImgHandler = new Handler();
        // Layer 0 is bkg_img_1 and layer 1 is bkg_img_0. startTransition(0) below jumps straight
        // to layer 1, so bkg_img_0 is the first image shown.
        Drawable[] drawableArray = new Drawable[2];
        Resources res = getResources();
        drawableArray[0] = res.getDrawable(R.drawable.bkg_img_1);
        drawableArray[1] = res.getDrawable(R.drawable.bkg_img_0);

        crossfader = new TransitionDrawable(drawableArray);
        backgroundImage.setImageDrawable(crossfader);
        crossfader.startTransition(0);
        // Post first image after 5 seconds
        bkgImgHandler.postDelayed(changeImage, 5000);

        // Both flags are cleared before the connection chain starts. Later steps set them again on
        // failure, and onListItemClick refuses navigation while either one is set.
        mApplication.setCommunicationsBlocked(false);
        mApplication.setWrongInstallation(false);

        // mAlertBox must exist before any task runs, because the tasks fill it and handler code 0
        // shows it.
        createDialogs();

        // The adapter is bound to this list. initOptions then adds the menu entries through the
        // adapter, so the list ends up holding all six.
        m_options = new ArrayList<ItemHolder>();
        this.m_adapter = new IconListViewAdapter(this, R.layout.main_row, m_options);
        setListAdapter(this.m_adapter);

        initOptions();

        // Starts the connection chain. It tries the local path when WiFi is up and the remote path
        // otherwise, and the result comes back through mInHandler.
        launchConnectionProcess(true); // Local

    }

    @Override
    protected void onResume() {

        Log.i(LOG_TAG, "\n\n__COMPROBANDO ALERTAS__\n\n");

        try {
            // Si hay instalación correcta y comunicaciones habilitadas..., miramos si
            // hay alertas en el servidor que recuperar
            if (!mApplication.isWrongInstallation() && !mApplication.areCommunicationsBlocked()) {

                // Two stores are used here. Prefs.get holds the raised-alert flag, while the
                // default shared preferences hold the token state, which this method only logs.
                SharedPreferences prefs = Prefs.get(this);
                Log.i(LOG_TAG, "__AL_1");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                Log.i(LOG_TAG, "NotificacionesActivas:" + sentToken + "");
                Log.i(LOG_TAG, "Token:" + sharedPreferences.getString("", ""));
                // GetRaisedAlertTask clears this flag as soon as the server answers. A raised
                // alert is therefore fetched on each resume until one request gets a reply.
                if (prefs.getBoolean("alertRaisedFlag", false)) // Al valor
                // “false” se
                // devuelve en
                // caso de que
                // no exista
                {
                    // Hay una alerta pendiente
                    Log.i(LOG_TAG, "Hay alguna alerta disparada, hay que recuperar la información del servidor...");
                    new GetRaisedAlertTask().execute();
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the super.onResume() call below still runs. The
            // framework throws if an activity's onResume does not reach the superclass.
            Log.e(LOG_TAG, "onResume()", e);
        }

        super.onResume();

        // Si venimos de segundo plano se reinicia la actividad
        if (MyLifecycleHandler.isApplicationInBackground()) {
            // The background mark is cleared before restarting, so one return from background
            // causes one restart. makeRestartActivityTask clears the current task and starts
            // MainActivity as its new root, which runs onCreate and the whole connection chain
            // again.
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName mComponentName = mStartActivity.getComponent();
            Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
            startActivity(mIntent);
        }

    }

    /**
     * Compares the usable display height from getMetrics with the full physical height from
     * getRealMetrics, and the difference is the navigation bar. For example, real 1920 and usable
     * 1794 give 126. Below API 17, or when the heights are equal, it returns 0.
     */
    @SuppressLint("NewApi")
    private int getSoftButtonsBarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ItemHolder selected = (ItemHolder) l.getItemAtPosition(position);

        Log.i(LOG_TAG, "Pulsado '" + selected.getItemName() + "'");

        // Navigation is refused while the installation is wrong or communications are blocked. The
        // wrong-installation case shows the resynchronization text and the blocked case shows the
        // wrong-installation text, both through the shared mAlertBox.
        if (mApplication.isWrongInstallation()) {
            mAlertBox.setTitle(R.string.resynchronization_title);
            mAlertBox.setMessage(R.string.resynchronization_msg);
            // BadTokenException is thrown when the activity's window token is no longer valid. It
            // is logged instead of crashing the click handler.
            try {
                mAlertBox.show();
            } catch (BadTokenException e) {
                Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
            }
            return;
        }

        if (mApplication.areCommunicationsBlocked()) {
            mAlertBox.setTitle(R.string.wrong_installation_title);
            mAlertBox.setMessage(R.string.wrong_installation_msg);
            try {
                mAlertBox.show();
            } catch (BadTokenException e) {
                Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
            }
            return;
        }

        // Para mostrar el panel de escenas
        Intent intent;
        // ModuleType carries the code set in initOptions. Codes 203 and 2111 open SecondaryTabBar,
        // and every other code opens TabBar.
        switch (selected.getItemCode()) {
            case 203: // Escenas
                intent = new Intent(MainActivity.this, SecondaryTabBar.class);
                intent.putExtra("ModuleType", selected.getItemCode());
                break;
            case 2111: // Seguridad
                intent = new Intent(MainActivity.this, SecondaryTabBar.class);
                intent.putExtra("ModuleType", selected.getItemCode());
                break;
            default:
                intent = new Intent(MainActivity.this, TabBar.class);
                intent.putExtra("ModuleType", selected.getItemCode());
                break;
        }

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar clicks en elementos del menú
        switch (item.getItemId()) {
            case R.id.menu_info:
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                return true;
            // Goes through openSettingsMenu, so the password check in requestPassword applies here
            // as it does for the title bar button.
            case R.id.menu_settings:
                openSettingsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        try {

            // The framework calls this only the first time an id is shown, then keeps and reuses
            // the created dialog. The code in each case, including the countdown setup for
            // DIALOG_APP_UPDATE, therefore runs once per id for this activity instance.
            switch (id) {
                // Ids 0 to 2 come from GetRaisedAlertTask.onProgressUpdate. They only inform, and
                // their buttons just close them.
                case DIALOG_CONNECTION_RESTORED:

                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.notif_connection_restored)
                            .setMessage(R.string.notif_connection_restored)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                case DIALOG_CONNECTION_LOST:
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setMessage(R.string.notif_connection_lost)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                case DIALOG_SVR_COMM_ERROR:
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.server_comm_error_title)
                            .setMessage(R.string.server_comm_error_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                case DIALOG_NEW_INSTALLATION:

                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.initial_installation)
                            .setMessage(R.string.initial_installation_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The installation task runs only while the wrong-installation
                                    // flag is set. newInstallation sets that flag just before
                                    // showing this dialog.
                                    if (mApplication.isWrongInstallation()) {
                                        try {
                                            new InitialInstallationAsyncTask().execute();
                                        } catch (BadTokenException e) {
                                            Log.e(LOG_TAG, "InitialInstallationAsyncTask().execute()", e);
                                        }
                                    }
                                }
                            }).create();
                    break;
                case DIALOG_WRONG_INSTALLATION:
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.wrong_installation_title)
                            .setMessage(R.string.wrong_installation_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                case DIALOG_RESYNC:
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.resynchronization_title)
                            .setMessage(R.string.resynchronization_msg)
                            .setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Yes starts a full clone of the unit's data into the
                                        // local database. No leaves the stored data unchanged.
                                        new SynchronizationAsyncTask().execute();
                                    } catch (BadTokenException e) {
                                        Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
                                    }
                                }
                            }).setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                case DIALOG_TIMEWRONG:
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(true)
                            .setTitle(R.string.timeset_title).setMessage(R.string.timeset_msg)
                            .setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The flag must be set before execute, because
                                    // CheckTimeAsyncTask reads it in onPreExecute and again in
                                    // doInBackground to choose send mode.
                                    flagSetTime = true;
                                    try {
                                        new CheckTimeAsyncTask().execute();
                                    } catch (BadTokenException e) {
                                        Log.e(LOG_TAG, "CheckSyncAsyncTask().execute()", e);
                                    }
                                }
                            }).setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;
                // This dialog has no button and is not cancelable, so it stays on screen. The
                // installation cannot start from it without WiFi.
                case DIALOG_NEW_INSTALLATION_NEEDS_WIFI:
                    // WiFi is required
                    dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false)
                            .setTitle(R.string.initial_installation).setMessage(R.string.initial_installation_wifi_msg).create();
                    break;
                case DIALOG_NT_RESET:
                    // Shown for handler code 47, which SynchronizationAsyncTask sends when
                    // cloneInfo returns SHOW_ALERTBOX. Unlike the other dialogs, it is built with
                    // the default theme.
                    dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.nt_reset_title)
                            .setMessage(R.string.nt_reset_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).create();
                    break;

                case DIALOG_APP_UPDATE:
                    // Not cancelable, so the user can only accept or wait for the countdown. The
                    // message starts at 10s and the runnable below rewrites it every second.
                    final AlertDialog alert = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false)
                            .setTitle(R.string.checking_newserver_title)
                            .setMessage(getString(R.string.checking_newserver) + " (10s)")
                            .setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The pressed flag is set first, so the countdown runnable
                                        // returns on its next tick rather than starting a second
                                        // synchronization.
                                        button_app_update_pressed = true;
                                        mAppUpdate = true;
                                        new SynchronizationAsyncTask().execute();
                                    } catch (BadTokenException e) {
                                        Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
                                    }
                                }
                            }).create();

                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        // The runnable ticks once per second. Ticks one to nine lower countdown
                        // from 10 to 1 and show 9s down to 1s. On the tenth tick, about ten
                        // seconds after creation, countdown is 1, so the dialog closes and
                        // synchronization starts with mAppUpdate set.
                        int countdown = 10;

                        public void run() {
                            // Si se ha pulsado el botón no es necesario hacer nada
                            if (button_app_update_pressed)
                                return;

                            if (countdown < 2) { // Es hora de actualizar...
                                alert.dismiss();
                                mAppUpdate = true;
                                new SynchronizationAsyncTask().execute();
                            } else { // Seguimos con la cuenta...
                                countdown--;
                                alert.setMessage(getString(R.string.checking_newserver) + " (" + countdown + "s)");
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                    // The first tick comes one second from now, and the runnable reposts itself
                    // until it finishes or the button flag is set. The countdown starts when the
                    // dialog is created, not when it becomes visible.
                    handler.postDelayed(runnable, 1000);
                    dialog = alert;
                    break;
                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
        } catch (BadTokenException e) {
            // If building a dialog throws BadTokenException, the superclass result is used
            // instead. For these ids the superclass returns null, and showDialog then shows
            // nothing.
            dialog = super.onCreateDialog(id);
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }

        return dialog;
    }

    /**
     * @param configPassword true para pedir la contraseña, false tras una contraseña incorrecta
     */
    private void askForPassword(final boolean configPassword) {
        final EditText edittext = new EditText(MainActivity.this);
        edittext.setInputType(524464);
        // The transformation masks the typed characters on screen.
        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A new builder is created on each call, so the title chosen below and the new EditText
        // belong only to this prompt.
        mPasswordDialog = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
        mPasswordDialog.setCancelable(false);
        if (configPassword) {
            mPasswordDialog.setTitle(R.string.config_pwd);
        } else {
            mPasswordDialog.setTitle(R.string.wrong_pwd);
        }
        mPasswordDialog.setView(edittext);

        mPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String encrypted = edittext.getText().toString();
                // The typed text is compared with the password that requestPassword loaded. A
                // match opens Settings. A mismatch sends handler code 9, which calls
                // askForPassword(false) and repeats the prompt with the wrong-password title until
                // the user cancels.
                if (encrypted.compareTo(mConfPassword) == 0) {
                    Log.d(LOG_TAG, "Login correcto");
                    Intent intent = new Intent(MainActivity.this, Settings.class);
                    startActivity(intent);
                } else {
                    Log.d(LOG_TAG, "Login incorrecto");
                    mInHandler.sendEmptyMessage(9); // Volver a pedir la contraseña
                }
            }
        });

        try {
            mPasswordDialog.show();

        } catch (BadTokenException e) {
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
    }

    private void createDialogs() {
        // Only the OK button is set here, and it just closes the dialog. Every caller supplies the
        // title and message before showing.
        mAlertBox = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
    }

    /**
     * Retry runs launchConnectionProcess(true) again, which checks connectivity once more. It then
     * either shows this dialog again or starts a connection attempt.
     */
    private void showNoConnectivityDialog() {
        AlertDialog.Builder confirmBox = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
        confirmBox.setTitle(R.string.network_reachability_title);
        confirmBox.setMessage(R.string.network_reachability_msg);
        confirmBox.setCancelable(true);
        confirmBox.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                launchConnectionProcess(true);
            }
        });
        confirmBox.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            confirmBox.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showUnableToConnectDialog() {
        // Alternate-server mode is cleared first, so a restart begins again from the stored node
        // server. Retry restarts the whole activity task, and the neutral button opens settings
        // through the password check.
        mApplication.setUsingAlternate(false);
        AlertDialog.Builder confirmBox = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
        confirmBox.setTitle(R.string.unable_connect_device_title);
        confirmBox.setMessage(R.string.unable_connect_device_msg);
        confirmBox.setCancelable(true);
        confirmBox.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
                ComponentName mComponentName = mStartActivity.getComponent();
                Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
                startActivity(mIntent);
            }
        });
        confirmBox.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openSettingsMenu();
            }
        });
        try {
            confirmBox.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the password from the first row of General. A missing row, a null column or any
     * database error all return an empty string, and the finally block closes the cursor in every
     * case.
     */
    private String getConfPwd() {
        Cursor c = null;
        try {
            String[] cols = new String[]{"instalationPassword"};
            c = mApplication.getDb().query("General", cols, null, null, null, null, null);
            if (c.moveToFirst()) {
                String str = c.getString(0);
                if (str != null) {
                    return str;
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports that it is connected. Otherwise
     * launchConnectionProcess blocks communications and shows the retry dialog.
     */
    private boolean isOnline() {
        Log.i(LOG_TAG, "Comprobando conectividad de datos...");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            Log.i(LOG_TAG, "Hay conectividad");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires both a connected active network and a connected WiFi network. newInstallation uses
     * it to choose between the installation dialog and the WiFi-required dialog.
     */
    private boolean isWiFi() {
        Log.i(LOG_TAG, "Comprobando si está activa una red WiFi...");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                Log.i(LOG_TAG, "Hay conectividad por Wifi");
                return true;
            }
        }
        return false;
    }

    private int calculaAlturaFilaConDISP(int TOTALheight) {

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        // The table area is sized from the display width given by getSize, not from the height
        // passed in.
        display.getSize(size);
        int width = size.x;
        Log.i(LOG_TAG, "[Screen] Tamaño de pantalla WIDTH:" + width);

        // Alto máximo de la tabla según la proporción 1015/1536 del ancho de pantalla
        int heightMAXtabla = width * 1015 / 1536;
        Log.i(LOG_TAG, "[Table] Tamaño MAX de Tabla HEIGHT:" + heightMAXtabla);

        // Six rows, one per menu entry, share the height left after the table area and a 10 pixel
        // margin. For example, width 1080 gives 1096200 / 1536 = 713, and with TOTALheight 1700
        // the row height is (1700 - 713 - 10) / 6 = 977 / 6 = 162. Both divisions truncate, and a
        // short screen can make the result zero or negative.
        int nuevoALTO = (TOTALheight - heightMAXtabla - 10) / 6;

        return nuevoALTO;
    }

    private void initOptions() {

        // A new list is built here, but the adapter still holds the list from onCreate. The loop
        // below adds each entry to the adapter, which appends it to that first list.
        m_options = new ArrayList<ItemHolder>();

        ItemHolder hld = new ItemHolder();
        hld.setItemName(getString(R.string.motors));
        hld.setItemIcon(R.drawable.icn_persianas);
        // Each code becomes the ModuleType extra in onListItemClick. The order of the add calls is
        // the order the entries appear on screen.
        hld.setItemCode(202);
        m_options.add(hld);

        hld = new ItemHolder();
        hld.setItemName(getString(R.string.sec_system));
        hld.setItemIcon(R.drawable.icn_seguridad);
        hld.setItemCode(2111);
        m_options.add(hld);

        hld = new ItemHolder();
        hld.setItemName(getString(R.string.others));
        hld.setItemIcon(R.drawable.icn_otros_equipos);
        hld.setItemCode(200);
        m_options.add(hld);

        hld = new ItemHolder();
        hld.setItemName(getString(R.string.temp));
        hld.setItemIcon(R.drawable.icn_climatizacion);
        hld.setItemCode(199);
        m_options.add(hld);

        hld = new ItemHolder();
        hld.setItemName(getString(R.string.ligths));
        hld.setItemIcon(R.drawable.icn_luces);
        hld.setItemCode(201);
        m_options.add(hld);

        hld = new ItemHolder();
        hld.setItemName(getString(R.string.scenes));
        hld.setItemIcon(R.drawable.icn_escena);
        hld.setItemCode(203);
        m_options.add(hld);

        if (m_options != null && m_options.size() > 0) {
            for (ItemHolder o : m_options)
                this.m_adapter.add(o);
        }

        // Notify the data set change
        this.m_adapter.notifyDataSetChanged();
    }

    /**
     * Outcomes of installationStatus. Each value returned there has its own case under handler
     * code 12 in handleMessage.
     */
    private enum InstallationStatus {
        SYNC_OK, NEED_SYNC, NEW_INSTALLATION, WRONG_INSTALLATION, COMM_BLOCKED, APP_UDATED
    }

    /**
     * Método que comprueba si la instalación es la de la centralita, es decir, coinciden el
     * IDA, IDB e IDU almacenados con los recibidos, y si es necesaria una sincronización
     */
    private InstallationStatus installationStatus(int serverID_A, int serverID_B, int serverID_U) {
        Cursor c = null;

        try {
            String[] ids = new String[]{"instalationIdA", "instalationIdB", "instalationIdU", "mainURL"};
            // Only the first row of General is read. With no row the app has no stored
            // installation, and the method returns NEW_INSTALLATION.
            c = mApplication.getDb().query("General", ids, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int myIdA = c.getInt(0);
                int myIdB = c.getInt(1);
                int myIdU = c.getInt(2);
                Log.i(LOG_TAG, "App_idA = " + myIdA + ", App_idB " + myIdB + " y App_idU = " + myIdU);
                Log.i(LOG_TAG, "Server_idA = " + mIdA + ", Server_idB = " + mIdB + " y Server_idU = " + mIdU);

                // If any one of the three ids differs from the unit's values, the app belongs to
                // another installation. Handler code 12 then retries on another path or gives up,
                // depending on the connection type.
                if (myIdA != serverID_A || myIdB != serverID_B || myIdU != serverID_U) {
                    Log.i(LOG_TAG, "- - WRONG_INSTALLATION - -");
                    return InstallationStatus.WRONG_INSTALLATION;
                } else if (mApplication.getConnection().getConnectionType() == ConnType.LAN) {
                    // La IP de la centralita puede cambiar: si mainUrl de la aplicación es diferente
                    // a la de la centralita actual hay que actualizar la IP
                    Log.i(LOG_TAG, "CONECTADO EN LOCAL: comprobar si la IP almacenada en DB coincide con la local");

                    // On LAN the address actually reached can differ from mainUrl, because
                    // CreateConnectionAsyncTask moves it into the phone's current subnet, so the
                    // reached address is written back. If the update throws, finish() is called.
                    String addressDB = c.getString(3); // Campo 3 de la DB: mainUrl
                    String addressLocal = mApplication.getConnection().getAddressAsString();
                    if (!addressDB.equals(addressLocal)) {
                        Log.i(LOG_TAG, "NO COINCIDEN!: IP almacenada en DB=[" + addressDB + "]  IP local Utilizada=[" + addressLocal + "]");
                        try {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("mainUrl", addressLocal);
                            mApplication.getDb().update("General", initialValues, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(LOG_TAG, "(!)--------- ERROR: No se ha actualizado la IP en la DB");
                            finish();
                        }

                    }

                }

                // Comprobamos si es necesaria una sincronización con la centralita
                // ID's OK ----> comprobar ultima sincro con el servidor
                c.close();
                // The first cursor is closed and a second one is opened on synchronizationId. The
                // finally block closes this second cursor.
                c = mApplication.getDb().query("General", new String[]{"synchronizationId"}, null, null, null, null, null);
                if (c.moveToFirst()) {
                    int myIdSync = c.getInt(0);

                    Log.i(LOG_TAG, "App_SyncId " + myIdSync + " y Server_syncId " + mServerSyncID);

                    // Para comprobar si se ha actualizado la app entre versiones nuevas
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // The version check comes before the sync id check, so an app update gives
                    // APP_UDATED even when the ids match. For example, a stored 11 gives
                    // APP_UDATED, while -1 (never stored) or 12 falls through to the sync id
                    // comparison.
                    int lastVersion = prefs.getInt("lastVersion", -1); // -1 es el valor que devuelve si no estaba guardado
                    Log.i(LOG_TAG, "Version:12    Versión guardada:" + lastVersion);
                    if (12 > lastVersion && lastVersion != -1) { // 12: versión actual
                        // La aplicación se ha actualizado y necesito sincronizar (-1 es el valor que devuelve si no estaba guardado)
                        return InstallationStatus.APP_UDATED;
                    }
                    Log.i(LOG_TAG, "Sincro:" + myIdSync + "    Sincro recibida:" + mServerSyncID);
                    // Equal sync ids mean the local data matches the unit. Any difference, or no
                    // row, gives NEED_SYNC.
                    if (myIdSync == mServerSyncID) {
                        Log.i(LOG_TAG, "Sincronización con la centralita no necesaria");
                        return InstallationStatus.SYNC_OK;
                    } else {
                        return InstallationStatus.NEED_SYNC;
                    }
                } else {
                    return InstallationStatus.NEED_SYNC;
                }
            } else {
                return InstallationStatus.NEW_INSTALLATION;
            }
        } catch (Exception e) {
            // Any exception, including a null mainUrl on the LAN path, is reported as SYNC_OK. The
            // chain then continues with the time check.
            e.printStackTrace();
            return InstallationStatus.SYNC_OK;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Método que se encarga de iniciar el proceso de creación de una conexión con
     * la Home Unit, ya sea a través de la red local o con la externa
     */
    private void launchConnectionProcess(boolean local) {
        // The stored node server is clamped so that only values up to 1 pass unchanged. Larger
        // values become 0 before being handed to the application.
        int server = getNodeServer();
        if (server > 1) {
            server = 0;
        }
        Log.d(LOG_TAG, "Server Stored:" + server);
        mApplication.setNodeServer(server);


        // With no network, communications are blocked and the retry dialog appears. No task is
        // started.
        if (!isOnline()) {
            Log.i(LOG_TAG, "launchConnectionProcess - No hay conectividad de datos");
            mApplication.setCommunicationsBlocked(true);
            showNoConnectivityDialog();
        } else {
            mApplication.setCommunicationsBlocked(false);
            // A wrong installation stops the chain here. In this class the flag is cleared only in
            // onCreate and by handler code 15 after a successful initial installation.
            if (mApplication.isWrongInstallation()) {
                Log.i(LOG_TAG, "launchConnectionProcess - Instalación incorrecta");
                return;
            }
            try {
            // For a local attempt, the current WiFi state is passed, so without WiFi the task
            // takes the remote path anyway. A remote attempt always passes false.
            if (local) {
                Log.i(LOG_TAG, "launchConnectionProcess - Probamos en LOCAL");
                    new CreateConnectionAsyncTask().execute(Utils.isWifiConnected(this));
                }else {
                Log.i(LOG_TAG, "launchConnectionProcess - Probamos en REMOTO");
                    new CreateConnectionAsyncTask().execute(false); // WiFi = false
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * requestPassword returns true when it has shown the password prompt, and the prompt then
     * opens Settings. Otherwise Settings opens here at once.
     */
    private void openSettingsMenu() {
        if (!requestPassword()) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        }
    }

    /**
     * Only the dot-separated parts are counted. Any non-null string with exactly four parts
     * passes, whether or not the parts are numbers. It is used to tell an address reply to OPIP
     * from any other reply.
     */
    private boolean checkifIP(String ip) {

        if (ip == null)
            return false;

        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        return true;
    }

    /**
     * Accepts a reply that contains S21 or S22 and splits into an even number, at least two, of
     * comma-separated blocks forming type and zone pairs. For example, S225,4 contains S22 and has
     * two blocks, so it passes, while S225,4,9 fails on the odd count.
     */
    private boolean checkAlertFormat(String resp) {
        try {
            if (resp.indexOf("S21") < 0 && resp.indexOf("S22") < 0)
                return false;
            String[] blocks = resp.split(",");
            if (blocks.length <= 1 || blocks.length % 2 != 0)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Tipos de alerta: posiciones pares de la respuesta, sin la letra inicial
    private static List<Integer> parseAlertTypes(String resp) {
        List<Integer> types = new ArrayList<Integer>();
        try {
            String[] blocks = resp.split(",");
            // Blocks 0, 2, 4 and so on lose their first character and are parsed as ints, so
            // S225,4,S231,7 gives [225, 231]. A block that is not a number after its first
            // character makes the whole result null.
            for (int i = 0; i < blocks.length; i += 2) {
                types.add(Integer.parseInt(blocks[i].substring(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return types;
    }

    // Zonas de alerta: posiciones impares de la respuesta
    private static List<Integer> parseZoneIds(String resp) {
        List<Integer> zones = new ArrayList<Integer>();
        try {
            String[] blocks = resp.split(",");
            // Blocks 1, 3, 5 and so on are parsed whole, so S225,4,S231,7 gives [4, 7]. The i-th
            // zone pairs with the i-th type from parseAlertTypes.
            for (int i = 1; i < blocks.length; i += 2) {
                zones.add(Integer.parseInt(blocks[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return zones;
    }

    /**
     * Returns false, so the caller opens Settings directly, when General has no row, the flag
     * column is 0 or the query throws. Otherwise it loads the password, shows the prompt and
     * returns true.
     */
    private boolean requestPassword() {
        Cursor c = null;
        try {
            c = mApplication.getDb().query("General", new String[]{"requestPasswdInConfiguration"}, null, null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            if (c.getInt(0) == 0) {
                return false;
            }
            mConfPassword = getConfPwd();
            askForPassword(true);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // ------- AsyncTask ---------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------
    private class GetRaisedAlertTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Indeterminate dialog that stays up for the whole request and is dismissed in
         * onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.connecting_nexho));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        private static final String GSAAlertRegExp = "GSA";

        protected Integer doInBackground(String... params) {
            // Asks the server for raised alerts with the GSA/ command. The values passed to
            // publishProgress are dialog ids for showDialog: 0 and 1 for types 231 and 232, and 2
            // for a missing or unparsable reply.
            NMSConnection nmsConn = new NMSConnection(Prefs.getIdu(MainActivity.this));
            String gsaCommand = GSAAlertRegExp + "/";
            Log.i(LOG_TAG, "Enviando petición: " + GSAAlertRegExp);
            String response = nmsConn.sendtoNMSandRcvResp(gsaCommand, "");
            if (response == null) {
                Log.w(LOG_TAG, "No se ha recibido respuesta del servidor");
                publishProgress(2);
                return 0;
            }
            // The raised-alert flag is cleared as soon as any reply arrives, before the format
            // check. A malformed reply is therefore not requested again on the next resume.
            Log.i(LOG_TAG, "Respuesta: " + response);
            // Borrar la notificación
            clearNotification();
            Integer ret;
            // A reply in an unrecognized format is ignored. The returned 0 is not used by
            // onPostExecute.
            if (!checkAlertFormat(response)) {
                ret = 0;
            } else {
                List<Integer> types = parseAlertTypes(response);
                List<Integer> zones = parseZoneIds(response);
                // Types and zones must pair one to one. checkAlertFormat already requires an even
                // block count, so a mismatch or null here comes from a parse failure.
                if (types == null || zones == null || types.size() != zones.size()) {
                    Log.e(LOG_TAG, "Error al parsear la respuesta obtenida del servidor");
                    publishProgress(2);
                    return 0;
                }
                int num = types.size();
                for (int i = 0; i < num; i++) {
                    int type = types.get(i);
                    int zone = zones.get(i);
                    // Types 231 and 232 open dialogs 0 and 1. Types 225 to 227 show a wind or sun
                    // message through mAlertBox and handler code 0. None of these change the
                    // database.
                    if (type == 231) {
                        publishProgress(0);
                        continue;
                    } else if (type == 232) {
                        publishProgress(1);
                        continue;
                    } else if (type == 225) {
                        mAlertBox.setTitle(R.string.sensor_wind);
                        mAlertBox.setMessage(getString(R.string.gcmalert_viento));
                        mInHandler.sendEmptyMessage(0);
                        continue;
                    } else if (type == 226) {
                        mAlertBox.setTitle(R.string.sensor_sun);
                        mAlertBox.setMessage(getString(R.string.gcmalert_sol));
                        mInHandler.sendEmptyMessage(0);
                        continue;
                    } else if (type == 227) {
                        mAlertBox.setTitle(R.string.sensor_sun);
                        mAlertBox.setMessage(getString(R.string.gcmalert_no_sol));
                        mInHandler.sendEmptyMessage(0);
                        continue;
                    }
                    // Every other type is treated as a security sensor alert. The zone name and
                    // sensor type name fill the message, and the matching SecurityModule rows are
                    // set to state 3.
                    String zoneName = Zone.getZoneName(mApplication.getDb(), 0, zone);
                    String typeName = Sensor.getSensorTypeNoGenericsAsString(MainActivity.this, type);
                    mAlertBox.setTitle(R.string.recv_alert_title);
                    mAlertBox.setMessage(String.format(getString(R.string.recv_alert_msg), typeName, zoneName));
                    mInHandler.sendEmptyMessage(0);
                    // Both values are ints parsed above, so only numbers go into the where clause.
                    // If no row matches, a warning is logged and processing continues with the
                    // next pair.
                    String whereClause = "moduleType=" + type + " AND associatedZone=" + zone;
                    ContentValues values = new ContentValues();
                    values.put("state", 3); // Estado de alerta
                    int update = mApplication.getDb().update("SecurityModule", values, whereClause, null);
                    if (update <= 0) {
                        Log.w(LOG_TAG, "Alerta no actualizada");
                    }
                }
                ret = 0;
            }
            return ret;
        }

        /**
         * Resets alertRaisedFlag with commit, which writes synchronously. onResume will not
         * request the same alerts again unless the flag is set once more.
         */
        private void clearNotification() {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences prefs = Prefs.get(MainActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alertRaisedFlag", false);
            editor.commit();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (progress != null && progress.length > 0) {
                try {
                    // The values published from doInBackground are dialog ids. showDialog runs
                    // here on the UI thread, and any exception it throws is logged.
                    showDialog(progress[0]);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "GetRaisedAlertTask", e);
                }
            }
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Integer i) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "GetRaisedAlertTask", e);
            }
            super.onPostExecute(i);
        }
    };

    private class SynchronizationAsyncTask extends AsyncTask<Void, Void, Integer> {

        protected void onPreExecute() {
            // A new dialog is created each run and stored in the shared field, so handler code 26
            // advances the current one. Its maximum is 45, one step per code 26.
            mProgressBar = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);
            mProgressBar.setMessage(getString(R.string.synchronizing));
            mProgressBar.setCancelable(false);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(45);
            // The Context overload of getDrawable is used from LOLLIPOP_MR1 on, and the older
            // Resources call before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mProgressBar.setProgressDrawable(getDrawable(R.drawable.customprogressbar));
            } else {
                //noinspection deprecation
                mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.customprogressbar));
            }
            mProgressBar.show();
            super.onPreExecute();
        }

        protected Integer doInBackground(Void... params) {
            Integer result = null;
            // Nueva sincronización para cargar datos de la App
            try {

                Log.i(LOG_TAG, "Sincronizando con el servidor central...");

                // ----------------------------------------------------------------------------------
                // ----- Cargar datos de la centralita empieza por mostrar el progreso de la carga ---
                // ----------------------------------------------------------------------------------

                CloningManager cm = new CloningManager(MainActivity.this, mApplication);
                // cloneInfo receives mInHandler, so any code it sends reaches handleMessage on the
                // UI thread while the clone runs. finish() is called on the manager right after it
                // returns.
                Constants.ServerRespCode ret = cm.cloneInfo(mInHandler);
                cm.finish();

                // Return codes map to handler codes. CONN_ERR and OPER fill mAlertBox and give 0
                // to show it, and SHOW_ALERTBOX gives 47, the unit-reset dialog. Any other code
                // leaves result null, so nothing is sent; in that case, if an update was pending,
                // the version is recorded first.
                if (ret == Constants.ServerRespCode.CONN_ERR) {
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    result = 0;
                } else if (ret == Constants.ServerRespCode.OPER) {
                    mAlertBox.setTitle(R.string.op_err);
                    mAlertBox.setMessage(R.string.op_err);
                    result = 0;
                } else if (ret == Constants.ServerRespCode.SHOW_ALERTBOX) {
                    result = 47;
                } else if (mAppUpdate) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("lastVersion", 12);
                    editor.commit();
                    mAppUpdate = false;
                }

            } catch (NumberFormatException nfe) {
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                mApplication.setCommunicationsBlocked(true);
                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
                result = 21;
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            try {
                if (mProgressBar.isShowing()) {
                    mProgressBar.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "SynchronizationAsyncTask", e);
            }
            // Null means the clone finished with nothing to report. Other results go to
            // handleMessage after the progress dialog has been dismissed.
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

    };

    private class InitialInstallationAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            // error starts at 1 and becomes 0 only when startInitialInstallation returns a
            // non-null result. Success sends 15, which clears both flags and runs a full
            // synchronization. Failure leaves the installation marked wrong.
            int error = 1;
            try {
                CloningManager cm = new CloningManager(MainActivity.this, mApplication);
                if (cm.startInitialInstallation(mInHandler) != null) {
                    error = 0;
                }
                cm.finish();
            } catch (Exception e) {
                // On an exception the message box is filled with no title, and code 0 asks the
                // handler to show it. sendEmptyMessage can be called from this background thread
                // because the handler's looper is the main thread's.
                mAlertBox.setTitle(null);
                mAlertBox.setMessage(R.string.op_err);
                mApplication.setWrongInstallation(true);
                mInHandler.sendEmptyMessage(0);
                error = 1;
            }
            if (error == 0) {
                // If there's no error mark as correct installation
                mInHandler.sendEmptyMessage(15);
            } else {
                mApplication.setWrongInstallation(true);
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "InitialInstallationAsyncTask", e);
            }
            super.onPostExecute(result);
        }

    };

    // IP del dispositivo en la red WiFi
    protected String getWifiIpAddress(Context context) {
        // WifiManager is taken from the application context. WifiInfo returns the IPv4 address as
        // an int whose lowest byte holds the first octet.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wi = wifiManager.getConnectionInfo();
        int ip = wi.getIpAddress();

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            // On little-endian devices the bytes are reversed, so the first octet becomes the most
            // significant byte. BigInteger.toByteArray then emits that byte first.
            ip = Integer.reverseBytes(ip);
        }

        // toByteArray gives the shortest two's-complement form. That is four bytes for most
        // addresses, but fewer for small values such as 0 when WiFi has no address. getByAddress
        // rejects such a length with UnknownHostException, and null is returned.
        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String ipAddressString;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
            Log.e("WIFIIP", "Unable to get host address.");
            ipAddressString = null;
        }
        return ipAddressString;
    }


    // Crear la IP de la centralita para ser accesible desde movil, se sustituye el ultimo octeto por el almacenado
    protected String getNTWifiIpAddress(String address) {
        // Combines the phone's first three octets with the stored address's last octet, so the
        // unit is looked for in the subnet the phone is on now. For example, phone a.b.c.x and
        // stored p.q.r.s give a.b.c.s, and a stored value without four parts gives a.b.c.246.
        // Returns null when the phone address lacks four parts or address is null.
        String wifiAddr = getWifiIpAddress(MainActivity.this);
        String dir[] = wifiAddr.split("\\.");
        if (dir.length != 4 || address == null)
            return null;

        String[] addr = address.split("\\.");
        String mainUrl = dir[0] + "." + dir[1] + "." + dir[2] + ".246";

        if (addr.length == 4) {
            mainUrl = dir[0] + "." + dir[1] + "." + dir[2] + "." + addr[3];
        }

        return mainUrl;
    }

    /**
     * Parámetro: indica si hay Wifi o no
     */
    private class CreateConnectionAsyncTask extends AsyncTask<Boolean, Void, Integer> {

        /**
         * The dialog's text is changed from doInBackground only through runOnUiThread, and the
         * dialog is dismissed in onPostExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.connecting_nexho));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground(Boolean... whether) {

            Log.i(LOG_TAG, "CreateConnectionAsyncTask runs...");

            Integer result;
            boolean wifi;

            // The single Boolean selects the LAN path. A missing parameter counts as false.
            if (whether != null && whether.length > 0) {
                wifi = whether[0];
            } else {
                Log.w(LOG_TAG, "CreateConnectionAsyncTask - no params, using wifi=false");
                wifi = false;
            }

            if (wifi) {

                // En la Home Unit se ha guardado la IP de la propia centralita en la tabla
                // General:mainUrl y su puerto en General:mainPort
                Cursor c = null;
                try {
                    String[] cols = new String[]{"mainUrl", "mainPort"};
                    // Address and port come from the first General row. A missing row, a null
                    // address or port 0 means no installation is stored, and the result is 30,
                    // which shows the disclaimer that leads to a new installation.
                    c = mApplication.getDb().query("General", cols, null, null, null, null, null);
                    if (c.moveToFirst()) {
                        String address = c.getString(0);
                        int port = c.getInt(1);

                        Log.i(LOG_TAG, "    IP Stored:" + address);
                        Log.i(LOG_TAG, "  Port Stored:" + port);

                        Log.i(LOG_TAG, "IP Almacenada:" + address);
                        String nt = getNTWifiIpAddress(address);
                        // The rewritten address is used only when it exists and differs from the
                        // stored one. A null from getNTWifiIpAddress keeps the stored address.
                        if (nt != null && !address.equals(nt)) {
                            // La IP que tenemos en la DB puede ser distinta a la que podemos usar actualmente
                            Log.i(LOG_TAG, "Probamos con la IP local [" + nt + "] en lugar de con la almacenada [" + address + "]");
                            address = nt;

                        }

                        if (address == null || port == 0) {
                            Log.i(LOG_TAG, "No hay información sobre la centralita en la DB. Es necesario la instalación del sistema");
                            mApplication.setWrongInstallation(true);
                            result = 30;
                        } else {

                            // Result 29 makes handleMessage start CheckSyncAsyncTask, which sends
                            // OPS1 over this connection. If there is no local reply it returns 25,
                            // and the remote path follows.
                            mApplication.setConnectionAddress(address, port, ConnType.LAN);
                            Log.i(LOG_TAG, "Socket abierto correctamente");
                            result = 29;
                        }

                    } else {
                        Log.i(LOG_TAG, "No hay información sobre la centralita en la DB. Es necesario la instalación del sistema");
                        mApplication.setWrongInstallation(true);
                        result = 30;
                    }

                } catch (Exception e) {
                    // Any failure on the LAN path blocks communications and returns 21, which
                    // handleMessage does not act on.
                    e.printStackTrace();
                    mApplication.setCommunicationsBlocked(true);
                    result = 21;
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            } else {
                Log.d(LOG_TAG, "Accediendo al servidor para pedir la dirección externa...");
                SharedPreferences prefs = Prefs.get(MainActivity.this);
                // All three ids stored in Prefs must be non-empty for remote access. Otherwise the
                // installation is marked wrong, and code 30 shows the disclaimer.
                String sIdA = prefs.getString("idA", null);
                String sIdB = prefs.getString("idB", null);
                String sIdU = prefs.getString("idU", null);

                if (sIdA == null || sIdA.equals("") || sIdB == null || sIdB.equals("") || sIdU == null || sIdU.equals("")) {
                    Log.e(LOG_TAG, "Valor no válido de algún parámetro idU recuperado de Prefs");
                    mApplication.setWrongInstallation(true);
                    result = 30;
                } else {

                    // A connection already of type REMOTE, or alternate mode, skips the address
                    // lookup and goes to the gateway. For example, when installationStatus finds
                    // wrong ids over REMOTE it sends 25, this task runs again and the gateway is
                    // used; code 46 leads here the same way.
                    if ( mApplication.getConnection().getConnectionType() == ConnType.REMOTE || mApplication.isUsingAlternate()) {

                        // The dialog is changed on the UI thread because this runs inside
                        // doInBackground.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mApplication.isUsingAlternate()) {
                                    dialog.setMessage(getString(R.string.connecting_through_server_alternate));
                                }else{
                                    dialog.setMessage(getString(R.string.connecting_through_server));
                                }
                            }
                        });

                        Log.d(LOG_TAG, "[P&P SERVER] Pasamos a Servidor Externo [2]----->");
                        mApplication.setConnectionGw();

                    }else{

                        Log.d(LOG_TAG, "Accediendo al servidor para pedir la dirección externa...");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setMessage(getString(R.string.connecting_remotely));
                            }
                        });

                        // Asks the server with OPIP/ for the unit's external address. A reply that
                        // passes checkifIP is used directly on port 6653, and anything else, null
                        // included, switches to the gateway.
                        NMSConnection nmsConn = new NMSConnection(Prefs.getIdu(MainActivity.this));
                        String OPIP = "OPIP/";
                        String thermoResponse = nmsConn.sendtoNMSandRcvResp(OPIP, "");

                        Log.d(LOG_TAG, "RESP:" + thermoResponse);

                        // Con la respuesta hay que comprobar si el servidor tiene la IP de la centralita
                        if (!checkifIP(thermoResponse)) {
                            Log.w(LOG_TAG, "El servidor no tiene ip de la centralita --> probar server 2");

                            // Conectar con gw
                            Log.w(LOG_TAG, "Probamos a través de Servidor Externo");
                            mApplication.setConnectionGw();

                        } else {
                            Log.w(LOG_TAG, "IP almacenada en servidor:" + thermoResponse);
                            mApplication.setNT_IP(thermoResponse);
                            try {
                                // If setting the remote address throws, the task returns 21 at
                                // once and skips the 29 below.
                                mApplication.setConnectionAddress(thermoResponse, 6653, ConnType.REMOTE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mApplication.setCommunicationsBlocked(true);
                                result = 21;
                                return result;
                            }
                        }
                    }

                    // Both the gateway and the remote branches end here with 29, so
                    // CheckSyncAsyncTask follows either way.
                    Log.i(LOG_TAG, "Socket abierto correctamente");
                    result = 29;
                }
            }
            return result;
        }

        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CreateConnectionAsyncTask", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

    }

    private class CheckTimeAsyncTask extends AsyncTask<String, String, Integer> {

        private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

        protected void onPreExecute() {
            // Only send mode shows a progress dialog. A plain clock check runs without one.
            if (flagSetTime) {
                dialog.setMessage(getString(R.string.setting_time));
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.show();
            }
            super.onPreExecute();
        }

        protected Integer doInBackground(String... params) {

            // The default command only asks for the unit's time. Send mode replaces it below with
            // the phone's time.
            String HORAmsg = "OPH/";
            String response = "";

            int hh = 0;
            int mm = 0;
            int ss = 0;
            int ww = 0;
            int DD = 0;
            int MM = 0;
            int YY = 0;

            // One Calendar snapshot taken here serves both the outgoing command and the later
            // comparison. The phone time compared is therefore the time before the request was
            // sent.
            Calendar date = Calendar.getInstance();
            hh = date.get(Calendar.HOUR_OF_DAY);
            mm = date.get(Calendar.MINUTE);
            ss = date.get(Calendar.SECOND);
            ww = date.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers the week from Sunday = 1. This maps Monday = 2 to 0 through
            // Saturday = 7 to 5, and Sunday to 6.
            if (ww == 1) { // Ajuste día de la semana
                ww = 6;
            } else {
                ww = ww - 2;
            }

            if (!flagSetTime) {
                Log.i(LOG_TAG, "[H] Comprobando hora...");
            } else {
                Log.i(LOG_TAG, "[H] ENVIANDO hora...");

                DD = date.get(Calendar.DAY_OF_MONTH);
                MM = date.get(Calendar.MONTH) + 1;
                YY = date.get(Calendar.YEAR) - 2000;

                // For example, Wednesday 09:05:07 starts the command with OPH0905072/, followed by
                // day, month and year. Day and month are padded to two digits, and the year minus
                // 2000 is not padded.
                HORAmsg = "OPH" + pad(hh) + pad(mm) + pad(ss) + String.valueOf(ww) + "/" + pad(DD) + "," + pad(MM) + "," + YY + "/";
            }

            UDPConnection connection = mApplication.getConnection();

            switch (connection.getConnectionType()) {
                case REMOTE:
                    Log.i(LOG_TAG, "[H] ...en remoto");
                    response = mApplication.getConnection().sendDataAndRcvResp(HORAmsg, 3, 2000);
                    if (response != null) {
                        break;
                    } else {
                        // There is no break when the remote send gets no reply. After publishing
                        // the progress text, control falls into the gateway case, so the same
                        // command is retried through the gateway.
                        publishProgress(getString(R.string.connecting_through_server));
                    }
                case GATEWAY_NODE_JS:
                    Log.i(LOG_TAG, "[H] ...a través de servidor");
                    try {
                        Log.d(LOG_TAG, "[P&P SERVER] Pasamos a Servidor Externo [1]----->");
                        mApplication.setConnectionGw();

                        response = mApplication.getConnection().sendDataAndRcvResp(HORAmsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // No reply blocks communications and returns 2, which shows the
                    // unable-to-connect dialog. NODATA means the server does not know this
                    // installation, and the task returns 0 with that message.
                    if (response == null) {
                        mApplication.setCommunicationsBlocked(true);
                        return 2;
                    } else if (response.equals("NODATA")) {
                        mApplication.setCommunicationsBlocked(true);
                        mAlertBox.setTitle(R.string.installation_not_registered_title);
                        mAlertBox.setMessage(R.string.installation_not_registered_msg);
                        return 0;
                    } else {
                        // Seguimos
                    }
                    break;
                default:
                    Log.i(LOG_TAG, "[H] ...en local");
                    response = mApplication.getConnection().sendDataAndRcvResp(HORAmsg, 3, 2000);
                    // No local reply returns 25, and handleMessage then restarts the connection on
                    // the remote path.
                    if (response == null) {
                        return 25; // -> ¡NO se puede comunicar con NT!
                    }
                    break;
            }

            if (!flagSetTime) {

                String[] horas = response.split(",");
                // Check mode accepts only a reply that starts with OPOK, and has 5, 8 or 11
                // fields. Fields 1 to 4 are read as hour, minute, second and weekday, with the
                // weekday in the numbering used above.
                if (!response.startsWith("OPOK,") || !(horas.length == 8 || horas.length == 5 || horas.length == 11)) {
                    Log.i(LOG_TAG, "[H] ERROR: respuesta no válida:" + horas);
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
                    mApplication.setCommunicationsBlocked(true);
                    return 0;
                } else {
                    try {

                        int mhh = 0;
                        int mmm = 0;
                        int mss = 0;
                        int mww = 0;

                        mhh = date.get(Calendar.HOUR_OF_DAY);
                        mmm = date.get(Calendar.MINUTE);
                        mss = date.get(Calendar.SECOND);
                        mww = date.get(Calendar.DAY_OF_WEEK);
                        if (mww == 1) { // Ajuste día de la semana
                            mww = 6;
                        } else {
                            mww = mww - 2;
                        }

                        Log.i(LOG_TAG, "[H] Hora NT:  ( " + horas[1] + ":" + horas[2] + ":" + horas[3] + " [" + horas[4] + "] )");
                        Log.i(LOG_TAG, "[H] Hora TLF: ( " + String.valueOf(mhh) + ":" + String.valueOf(mmm) + ":" + String.valueOf(mss) + " [" + String.valueOf(mww) + "] )");

                        // No se comprueban los segundos
                        if (Integer.parseInt(horas[4]) != mww || Integer.parseInt(horas[1]) != mhh) {
                            // A weekday or hour mismatch returns 38 at once, and seconds are never
                            // compared. So phone 10:59 against unit 11:00 gives 38 even though
                            // they are one minute apart.
                            return 38;
                        }

                        // Minutes may differ by at most 2 either way. Phone 10:15 with unit 10:17
                        // gives 37, while unit 10:18 gives 38.
                        if (Integer.parseInt(horas[2]) != mmm) {
                            // Se admite una diferencia de hasta 2 minutos
                            if (mmm > Integer.parseInt(horas[2])) {
                                if ((mmm - Integer.parseInt(horas[2])) > 2) {
                                    return 38;
                                }
                            } else {
                                if ((Integer.parseInt(horas[2]) - mmm) > 2) {
                                    return 38;
                                }
                            }
                        }
                        return 37;

                    } catch (Exception ex) {
                        // A non-numeric field gives 39, which only resets flagSetTime.
                        Log.e(LOG_TAG, "CheckTimeAsyncTask. " + ex.getMessage());
                        return 39;
                    }
                }

            } else { // flagSettime == true

                // Send mode only needs the reply to start with OPOK. It returns 37 on success and
                // 39 otherwise, and both reset flagSetTime.
                if (!response.startsWith("OPOK")) {
                    Log.i(LOG_TAG, "[H] SET TIME ERROR: respuesta no válida:" + response);
                    return 39;
                } else {
                    Log.i(LOG_TAG, "[H] Hora enviada correctamente");
                    return 37;
                }
            }
        }

        /**
         * Zero-pads to two digits for values 0 to 99, so 7 becomes 07 and 12 stays 12.
         */
        private String pad(int input) {
            if (input >= 10) {
                return String.valueOf(input);
            } else {
                return "0" + String.valueOf(input);
            }
        }

        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CheckTimeAsyncTask", e);
            }
            // handleMessage receives the codes: 37 and 39 reset flagSetTime, 38 opens the
            // wrong-time dialog whose yes button reruns this task in send mode, 25 retries
            // remotely, 2 shows the unable-to-connect dialog and 0 shows mAlertBox.
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }
    }

    private class CheckSyncAsyncTask extends AsyncTask<String, String, Integer> {

        private ProgressDialog dialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);

        protected void onPreExecute() {

            // The dialog text reflects the connection chosen by CreateConnectionAsyncTask. Any
            // type other than LAN or REMOTE is the gateway, primary or alternate.
            switch (mApplication.getConnection().getConnectionType()) {
                case LAN:
                    dialog.setMessage(getString(R.string.connecting_locally));
                    break;
                case REMOTE:
                    dialog.setMessage(getString(R.string.connecting_remotely));
                    break;
                default:
                    if (mApplication.isUsingAlternate()) {
                        dialog.setMessage(getString(R.string.connecting_through_server_alternate));
                    }else{
                        dialog.setMessage(getString(R.string.connecting_through_server));
                    }
                    break;
            }

            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground(String... params) {

            Log.i(LOG_TAG, "CheckSyncAsyncTask runs...");

            // The OPS1/ reply carries the sync id and the installation ids parsed below.
            String OPS1msg = "OPS1/";

            String response = "";

            UDPConnection connection = mApplication.getConnection();

            switch (connection.getConnectionType()) {

                case REMOTE:

                    response = mApplication.getConnection().sendDataAndRcvResp(OPS1msg, 2, 500);
                    if (response != null) {
                        break;
                    } else {
                        // There is no break here. After publishing the gateway text, control falls
                        // into the gateway case, so the command is retried through the gateway.
                        publishProgress(getString(R.string.connecting_through_server));
                    }
                case GATEWAY_NODE_JS:

                    try {
                        Log.d(LOG_TAG, "[P&P SERVER] Pasamos a Servidor Externo [0]----->");
                        mApplication.setConnectionGw();
                        response = mApplication.getConnection().sendDataAndRcvResp(OPS1msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The first gateway failure turns on alternate mode and returns 46, which
                    // flips the node server between 0 and 1 and runs CreateConnectionAsyncTask
                    // again. Alternate mode then forces the gateway, so a second failure blocks
                    // communications and returns 2.
                    if (response == null) {
                        // Si no hay respuesta la primera vez, cambiar al servidor alternativo
                        if (!mApplication.isUsingAlternate()) {
                            mApplication.setUsingAlternate(true);
                            return 46;

                        } else {
                            mApplication.setCommunicationsBlocked(true);
                            return 2;
                        }
                    } else if (response.equals("NODATA")) {
                        mApplication.setCommunicationsBlocked(true);
                        mAlertBox.setTitle(R.string.installation_not_registered_title);
                        mAlertBox.setMessage(R.string.installation_not_registered_msg);
                        return 0;
                    } else {
                        // Conectado sin errores con el SERVIDOR que está funcionando (ALTERNATIVO O GW-PRINCIPAL)
                        if (mApplication.isUsingAlternate()) {
                            // Si estamos conectados a través del alternativo es necesario guardarlo en la DB.
                            // Si no, cuando volvamos a conectar no nos conectariamos
                            Log.d(LOG_TAG, "[P&P SERVER] HEMOS CONECTADO CON EL ALTERNATIVO (!)");
                            int alternate = mApplication.getNodeServerInUse(); // es 0 o 1 [!!!]

                            Log.d(LOG_TAG, "[P&P SERVER] HAY QUE CAMBIAR EL VALOR EN LA DB (!)");
                            Log.d(LOG_TAG, "- - - - - - -> ACTUALIZAMOS EN DB el SERVIDOR A USAR:" + alternate);
                            // The node server that answered is stored, so getNodeServer picks it
                            // at the next start. A failed write is only logged.
                            try {
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("nodeServerToUse", alternate);
                                mApplication.getDb().update("General", initialValues, null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(LOG_TAG, "(!)--------- ERROR: No se ha actualizado EL SERVIDOR P&P A USAR en la DB");
                            }
                        }
                    }
                    break;
                default:
                    response = mApplication.getConnection().sendDataAndRcvResp(OPS1msg, 2, 500);
                    if (response == null) {
                        return 25; // -> ¡Intentamos la conexión externa!
                    }
                    break;
            }


            String[] puntos = response.split(",");
            // At least 12 fields are required because fields 2 and 7 to 11 are read below.
            if (!response.startsWith("OPOK,OPS1") || puntos.length < 12) {
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                mApplication.setCommunicationsBlocked(true);
                return 0;
            }

            try {

                // Only OK_PARAM is accepted. Any other response code, or a field that fails to
                // parse, blocks communications and shows a command error through code 0.
                switch (DirectMessage.getRespCode(response)) {

                    case OK_PARAM:
                        mServerSyncID = Integer.parseInt(puntos[2]);
                        mIdA = Integer.parseInt(puntos[7]);
                        mIdB = Integer.parseInt(puntos[8]);

                        int idu0 = Integer.parseInt(puntos[9]);
                        int idu1 = Integer.parseInt(puntos[10]);
                        int idu2 = Integer.parseInt(puntos[11]);
                        // idU is rebuilt from three byte fields, lowest first. For example, fields
                        // 1, 2 and 3 give (3 << 16) + (2 << 8) + 1 = 196608 + 512 + 1 = 197121.
                        mIdU = (idu2 << 16) + (idu1 << 8) + idu0;
                        // Success clears the blocked flag and returns 12, so handleMessage
                        // compares these ids with the stored installation.
                        mApplication.setCommunicationsBlocked(false);
                        return 12;

                    default:
                        Log.i(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        mApplication.setCommunicationsBlocked(true);
                        return 0;

                }

            } catch (Exception ex) {
                Log.e(LOG_TAG, "CheckSyncAsyncTask. " + ex.getMessage());
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                mApplication.setCommunicationsBlocked(true);
                return 0;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Shows the text published when the remote send fails and the gateway is tried.
            if (progress != null && progress.length > 0) {
                dialog.setMessage(progress[0]);
            }
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(Integer result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "CheckSyncAsyncTask", e);
            }
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }


    };

    /**
     * One menu entry: its display name, the drawable id of its icon and the module code sent as
     * ModuleType.
     */
    public class ItemHolder {
        private String itemName;
        private int itemIcon;
        private int code;

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public int getItemIcon() {
            return itemIcon;
        }

        public void setItemIcon(int itemIcon) {
            this.itemIcon = itemIcon;
        }

        public int getItemCode() {
            return code;
        }

        public void setItemCode(int code) {
            this.code = code;
        }
    }

    public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {

        /**
         * The same list object handed to ArrayAdapter, so entries added with add() are visible
         * here too.
         */
        private ArrayList<ItemHolder> items;

        public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Rows are recycled and inflated only when convertView is null. Everything set below
            // must therefore be set on every call, or a reused row keeps old values.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.main_row, parent, false);
            }
            // Get the data item for this position
            ItemHolder item = items.get(position);
            if (item != null) {

                RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rowlayout);
                ViewGroup.LayoutParams params = rl.getLayoutParams();
                // The height is changed in place on the row's existing layout params, using the
                // value computed after layout in onCreate.
                params.height = rowTableHEIGHT;

                // TextView e ImageView de la fila
                TextView itemNameTextView = (TextView) v.findViewById(R.id.option_name);
                ImageView itemIconImageView = (ImageView) v.findViewById(R.id.icon_option);
                if (itemIconImageView != null) {
                    itemIconImageView.setImageResource(item.getItemIcon());
                }
                if (itemNameTextView != null) {
                    itemNameTextView.setText(item.getItemName());
                }
            }
            return v;
        }
    }

    // Handler estático con referencia débil a la actividad
    static class IncomingHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        IncomingHandler(MainActivity activity) {
            mActivity = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped. The weak
            // reference keeps queued messages from holding the activity.
            MainActivity activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    private void handleMessage(Message msg) {

        // Dispatches the codes sent by the tasks, always on the UI thread. Any exception is
        // logged, so a failing step ends its chain without crashing the activity.
        try {

            switch (msg.what) {
                case 12: // --------------------------------------- SYNCHRONIZATION
                    // Check if you must synchronize with the Home Unit
                    switch (installationStatus(mIdA, mIdB, mIdU)) {
                        // installationStatus reads the database here on the UI thread, using the
                        // mIdA, mIdB and mIdU set by the CheckSyncAsyncTask that sent 12.
                        case SYNC_OK:
                            Log.i(LOG_TAG, "[SYNC] OK!");
                            // Check mode: the task only compares the two clocks.
                            flagSetTime = false;
                            try {
                                new CheckTimeAsyncTask().execute();
                            } catch (BadTokenException e) {
                                Log.e(LOG_TAG, "CheckSyncAsyncTask().execute()", e);
                            }
                            break;
                        case APP_UDATED:
                            // Tras una actualización hay que mostrar un mensaje al usuario y una cuenta atrás...
                            Log.i(LOG_TAG, "[SYNC] Actualización de la APP. Sincronización con la centralita necesaria");

                            showDialog(DIALOG_APP_UPDATE); // Mostrar cuenta atrás...
                            break;
                        case NEED_SYNC:
                            Log.i(LOG_TAG, "[SYNC] Sincronización con la centralita necesaria");
                            // Keeps a managed dialog from being shown on an activity that is being
                            // closed.
                            if (!isFinishing()) {
                                showDialog(DIALOG_RESYNC);
                            }
                            break;

                        case NEW_INSTALLATION:
                            // Debemos cambiar la instalación
                            Log.i(LOG_TAG, "[SYNC] NEW INSTALL");
                            // Marking the installation wrong stops navigation and new connection
                            // attempts until the initial installation sends 15.
                            mApplication.setWrongInstallation(true);

                            // Show disclaimer
                            showDisclaimerDialog();
                            break;

                        case WRONG_INSTALLATION:
                            // Debemos cambiar la instalación
                            Log.i(LOG_TAG, "[SYNC] WRONG ID");

                            // On LAN or REMOTE a mismatch leads to another attempt through code
                            // 25. On the gateway there is no further fallback, so communications
                            // are blocked and the unable-to-connect dialog appears. A LAN mismatch
                            // thus tries the remote path and then the gateway before giving up.
                            if (mApplication.getConnection().getConnectionType() == ConnType.LAN) {
                                // Error, intentar de forma externa
                                mInHandler.sendEmptyMessage(25);

                            } else if (mApplication.getConnection().getConnectionType() == ConnType.REMOTE) {
                                mInHandler.sendEmptyMessage(25);
                            } else {
                                mApplication.setCommunicationsBlocked(true);
                                showUnableToConnectDialog();
                            }

                            break;
                        default:
                            // Nothing is done
                            Log.i(LOG_TAG, "[SYNC] DEFAULT - - -  NO hace nada");
                            break;
                    }
                    break;
                case 15: // Instalación inicial correcta: sincronizar
                    mApplication.setWrongInstallation(false);
                    mApplication.setCommunicationsBlocked(false);
                    try {
                        new SynchronizationAsyncTask().execute();
                    } catch (BadTokenException e) {
                        Log.e(LOG_TAG, "SynchronizationAsyncTask().execute()", e);
                    }
                    break;
                // The connection is set up, so the next step checks whether the unit's data
                // matches the app.
                case 29:
                    // Check synchronization
                    try {
                        new CheckSyncAsyncTask().execute();
                    } catch (BadTokenException e) {
                        Log.e(LOG_TAG, "CheckSyncAsyncTask().execute()", e);
                    }
                    break;
                case 38: // Hora incorrecta
                    Log.i(LOG_TAG, "[H] Las Horas NO coinciden (!)(!)(!)");
                    // The yes button of this dialog sets flagSetTime and runs CheckTimeAsyncTask
                    // again to send the phone's time.
                    showDialog(DIALOG_TIMEWRONG);
                    break;
                case 39: // Error procesando la hora
                    Log.i(LOG_TAG, "[H] ERROR PROCESANDO HORA (!)(!)(!) - - - - - - -");
                    flagSetTime = false;
                    break;
                case 37: // Hora correcta
                    Log.i(LOG_TAG, "[H] Las Horas coinciden");
                    flagSetTime = false;
                    break;

                case 25: // Falló la conexión local
                    Log.i(LOG_TAG, "Intentando conexión externa...");
                    launchConnectionProcess(false); // Try remote connection
                    break;

                // Probar con el otro servidor P&P
                case 46:
                    // Flips between node servers 0 and 1 and retries. The alternate mode set by
                    // CheckSyncAsyncTask makes the retry go straight to the gateway.
                    if(mApplication.getNodeServerInUse()==0){
                        mApplication.setNodeServer(1);
                        Log.d(LOG_TAG, "Probamos P&P con el otro - ALTERNATIVO [->1]");
                    }else{
                        mApplication.setNodeServer(0);
                        Log.d(LOG_TAG, "Probamos P&P con el otro - NORMAL [->0]");
                    }

                    new CreateConnectionAsyncTask().execute(false); // try with remote
                    break;

                case 9: // Contraseña incorrecta
                    askForPassword(false);
                    break;

                // 47 comes from SynchronizationAsyncTask when cloneInfo returns SHOW_ALERTBOX.
                case 47:

                    showDialog(DIALOG_NT_RESET);
                    break;

                case 2: // Error de comunicación con el servidor
                    // Sent when the server or the gateway cannot be reached. The dialog offers a
                    // full restart or the settings screen.
                    showUnableToConnectDialog();
                    break;

                // ---------------------------------------------------------------------------------------------
                case 0: // Mostrar mAlertBox
                    // When a sender sets obj, it replaces the title. sendEmptyMessage leaves obj
                    // null, so the title that the sender put into mAlertBox stays.
                    if (msg.obj != null) {
                        mAlertBox.setTitle((String) msg.obj);
                    }
                    // Builder.show() creates a new dialog from the builder's current contents each
                    // time, so repeated codes open separate dialogs.
                    if (!isFinishing()) {
                        mAlertBox.show();
                    }
                    break;
                case 26: // Progreso de la sincronización
                    // Advances the synchronization progress bar by one of its 45 steps.
                    mProgressBar.incrementProgressBy(1);
                    break;
                case 32: // Error de socket
                    mAlertBox.setTitle(R.string.socket_bind_error_title);
                    mAlertBox.setMessage(R.string.socket_bind_error_msg);
                    try {
                        mAlertBox.show();
                    } catch (BadTokenException e) {
                        Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    }
                    break;
                case 30: // Mostrar disclaimer
                    showDisclaimerDialog();
                    break;
                default:
                    break;
            } // ------------- FIN_SWITCH ------------------------------------

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception: " + e.getMessage());
        }

    }

    /**
     * The title bar buttons mirror the options menu. Settings goes through the password check, and
     * info opens HelpActivity directly.
     */
    private void setButtonsActions() {
        settingsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsMenu();
            }
        });
        infoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });
    }



    // Background image handler
    Runnable changeImage = new Runnable() {
        @Override
        public void run() {
            // counterBKG alternates between 0 and 1, so the crossfade direction flips every 5
            // seconds and the runnable reposts itself until onDestroy removes it.
            counterBKG++;
            if (counterBKG > 1) {
                counterBKG = 0;
            }
            if (counterBKG == 0) {
                // With counterBKG 0 the drawable snaps back to layer 0 and fades to layer 1 over
                // one second. With 1 it snaps to layer 1 and fades back to layer 0, so each tick
                // shows exactly one fade.
                crossfader.reverseTransition(0);
                crossfader.startTransition(1000);
            } else {
                crossfader.startTransition(0);
                crossfader.reverseTransition(1000);
            }
            // Posting itself again keeps the cycle going. onDestroy removes the pending post,
            // which ends it.
            bkgImgHandler.postDelayed(changeImage, 5000);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending runnable stops the five-second cycle, which would otherwise keep
        // running on the main thread after the activity is gone.
        bkgImgHandler.removeCallbacks(changeImage);
        super.onDestroy();
    }

    private void showDisclaimerDialog() {
        DisclaimerDialog d;
        try {
            // The action string disclaimer comes back in onDialogPositiveClick, and this activity
            // is passed as the DialogClicks listener that receives it.
            d = new DisclaimerDialog(MainActivity.this,
                    "disclaimer", MainActivity.this);
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogInterface dialog, String action) {

        // Accepting the disclaimer dismisses it and continues to newInstallation. Any other action
        // is only logged.
        if (action.equals("disclaimer")) {
            // Acepta los términos y condiciones

            // Close the dialog
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            newInstallation();

        } else {
            Log.w(LOG_TAG, "onDialogPositiveClick. Acción no procesada para: " + action);
        }

    }

    @Override
    public void onDialogNegativeClick(DialogInterface dialog, String action) {
        // Declining does nothing beyond logging, so the app stays without a usable installation
        // until the disclaimer is shown and accepted again.
        Log.w(LOG_TAG, "onDialogNegativeClick.Acción no procesada para " + action);
    }

    private void newInstallation() {

        // The wrong flag is set before either dialog is shown, because the installation dialog's
        // accept button runs the task only while that flag is set. The WiFi check decides which
        // dialog appears, and the WiFi-required one cannot be dismissed.
        mApplication.setWrongInstallation(true);

        if (isWiFi()) {
            showDialog(DIALOG_NEW_INSTALLATION);
        } else {
            showDialog(DIALOG_NEW_INSTALLATION_NEEDS_WIFI);
        }

    }

    /**
     * Servidor P&P a usar, guardado en la DB (0 por defecto)
     */
    public int getNodeServer() {

        Cursor c = null;
        int server = 0;

        try {
            String[] node = new String[]{"nodeServerToUse"};
            c = mApplication.getDb().query("General", node, null, null, null, null, null);

            // Reads the first row of General. No row or any error gives 0, and
            // launchConnectionProcess maps values above 1 to 0.
            if (c.moveToFirst()) {
                server = c.getInt(0);
                Log.d(LOG_TAG, "*** Node server to use: " + server);
            } else {
                server = 0; // valor por defecto
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            server = 0; // valor por defecto
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return server;
    }
}
