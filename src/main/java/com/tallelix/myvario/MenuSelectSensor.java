/*
 * Lists the stored security modules and cameras in one scrolling list and lets the user switch the
 * alarm state of all of them at once. On creation it merges both lists from the database and shows
 * them. It then chains background tasks: module states are refreshed through the application's
 * connection, and when cameras exist a camera task follows, which may stop to ask for a camera
 * password and resume from the same or the next position. The joint button may first require a
 * numeric password, checked by a task whose result starts the order task. Every background task
 * reports to handleMessage through a handler on the main thread, using integer codes that become
 * dialogs, button labels and list refreshes; the list, the adapter's view of it and the
 * activate/deactivate flag are shared by all these steps.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.camera.CameraConnection;
import com.tallelix.myvario.camera.CameraProgram;
import com.tallelix.myvario.camera.CameraProgramDay;
import com.tallelix.myvario.camera.DefaultCameraConnection;
import com.tallelix.myvario.camera.HDCameraViewer;
import com.tallelix.myvario.camera.HDcamConnect;
import com.tallelix.myvario.camera.MjpegCameraViewer;
import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Activity que lista todos los sensores de seguridad que maneja el teléfono. Desde este menú podemos
 * activar o desactivar la alarma conjuntamente o el estado de todas las cámaras y alarmas de cada uno
 * de los módulos que se comunican directamente con el m&oacute;vil.
 */
public class MenuSelectSensor extends ListActivity
{
    private static final String LOG_TAG = "MenuSelectSensor";
    private NexhoApplication mApplication = null;
    /** Tipo de conexión */
    private UDPConnection.ConnType connectionType = UDPConnection.ConnType.LAN;

    /**
     * Built in showSensors over the same list object as mTotalSensorList, so OrderAsyncTask
     * reading fullList sees the states the other tasks change; it is replaced on every showSensors
     * call.
     */
    private SensorAdapter mAdapter;
    /**
     * Shared alert builder: background tasks set its title and message, then send handler code 0
     * with no object, and handleMessage shows whatever text was last set.
     */
    private AlertDialog.Builder mAlertBox;
    private Button mBactivateSec;
    /**
     * Created in onCreate on the main thread, so messages posted from any doInBackground are
     * handled on that thread.
     */
    private IncomingHandler mInHandler;
    // Flag que indica si se han de activar o desactivar los módulos de manera conjunta
    private boolean mDeactivateFlag = false;
    // La lista que contiene todos los módulos de seguridad
    private List<Sensor> mTotalSensorList = null;
    /**
     * Holds the last result of HDcamConnect.linkToCam from either camera task; 0 is treated as a
     * successful login, 2 as a password request, and -3 (also its starting value) as the case that
     * needs local access.
     */
    public int LOGIN_STATE = -3;
    /**
     * Codes passed as msg.arg1 with handler code 0 to choose the alert text for a camera;
     * DIALOG_REQUEST_PWD instead travels through publishProgress to open the camera password
     * prompt.
     */
    private final int DIALOG_CAMERA_ERROR = 1;
    private static final int DIALOG_NO_CONNECTION_WITH_CAMERA = 2;
    private final int DIALOG_REQUEST_PWD = 4;
    private static final int DIALOG_EMAIL_RECONFIGURATION_REQUIRED = 5;
    private static final int DIALOG_CAMERA_LOCAL_ACCESS_NEEDED = 6;
    private List<Camera> mCameraList = null;

    /**
     * Scroll state of the list, saved in onPause as the first visible row and its top pixel
     * offset, and restored in onResume.
     */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

    /**
     * Orders for OrderAsyncTask: ACTIVATE sends value 2 to modules and 1 to cameras, DEACTIVATE
     * sends 1 to modules and 0 to cameras. NOTHING_TO_DO is null, so a task returning it sends no
     * handler message.
     */
    private static final int ACTIVATE = 1;
    private static final int DEACTIVATE = 2;
    private static final Integer NOTHING_TO_DO = null;

    /**
     * Screen class from Utils.screenType, read by statusTextSize to choose font sizes.
     */
    private int mScreenType = 0;

    /**
     * Sets the screen up in a fixed order: the handler and alert builder must exist before the
     * button listener or any task can use them, and the list is loaded before showSensors, which
     * reads it and toggles the button. The sync task started last shows a progress dialog and,
     * when it finishes, redraws the list and may chain the camera task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_select_sensor);
        Log.d(LOG_TAG, "++ onCreate() ++");
        this.mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);
        // Indicamos que el menú de selección de sensor siempre se ha de cargar en vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        createAlertBox();

        mBactivateSec = (Button) findViewById(R.id.b_activate_presence_sensor);
        // Checks requestPassword first; without a password the order is sent at once, with one the
        // prompt goes through CheckSecurityPassTask, whose code 20 reaches the same order choice
        // in handleMessage.
        mBactivateSec.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(LOG_TAG, "'Activar seguridad' pulsado");
                boolean requesPwd = requestPassword();
                if (!requesPwd)
                {
                    if (mDeactivateFlag)
                        new OrderAsyncTask().execute(DEACTIVATE);
                    else
                        new OrderAsyncTask().execute(ACTIVATE);
                }
                else
                    askForSecurityPassword(true);
            }
        });

        mTotalSensorList = getSensors();
        // Read before showSensors so the adapter's rows use the right text sizes from the first
        // draw.
        mScreenType = Utils.screenType(this);
        showSensors();
        // Ahora sincronizamos el estado de los sensores
        new SyncSensorsStateAsyncTask().execute();
    }

    /**
     * Reloads the list from the database when returning from another screen, so changes made in
     * SensorActivation or the camera viewers appear, then recomputes the button label. A type 211
     * entry in state 2 or 3 or a type 232 entry in state 1 counts as active; the first one found
     * stops the scan and code 13 with true sets mDeactivateFlag, otherwise false clears it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d(LOG_TAG, "++ onRestart() ++");
        mTotalSensorList = getSensors();
        showSensors();
        boolean anyOneActive = false;
        for (Sensor sensor : mTotalSensorList)
        {
            if (sensor.getType() == 211)
            {
                if (sensor.getState() == 2 || sensor.getState() == 3)
                {
                    anyOneActive = true;
                    break;
                }
            }
            else if (sensor.getType() == 232)
            {
                if (sensor.getState() == 1)
                {
                    anyOneActive = true;
                    break;
                }
            }
        }
        if (anyOneActive)
            mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
        else
            mInHandler.obtainMessage(13, Boolean.valueOf(false)).sendToTarget();
    }

    /**
     * Restores the row and offset saved in onPause before the base class resumes; on first start
     * both are 0, the top of the list.
     */
    @Override
    protected void onResume()
    {
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();
    }

    /**
     * Stores the first visible row and how far its view is scrolled past the top; with no rows
     * shown the offset falls back to 0.
     */
    @Override
    protected void onPause()
    {
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        mTopOffset = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Non-camera entries open SensorActivation in view mode (EditionFlag false). Type 232 entries
     * are cast to Camera and open a viewer only once a web version is known: port 88 opens
     * HDCameraViewer and any other port MjpegCameraViewer. A camera with no web version does
     * nothing when tapped; it gets one from SyncCameraStateTask.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.d(LOG_TAG, "Pulsado el sensor " + String.valueOf(position + 1));
        mCurrentPosition = position;
        Sensor sensor = (Sensor)l.getItemAtPosition(position);
        if (sensor.getType() != 232)
        {
            Intent i = new Intent(MenuSelectSensor.this, SensorActivation.class);
            i.putExtra("Sensor", sensor);
            i.putExtra("EditionFlag", false);
            startActivityForResult(i, 1);
        }
        else
        {
            Camera camera = (Camera) sensor;
            String version = camera.getWebVersion();
            if (version != null)
            {
                int cameraPort = camera.getPort();
                if (cameraPort != 88)
                {
                    Intent i = new Intent(this, MjpegCameraViewer.class);
                    i.putExtra("Camera", sensor);
                    startActivityForResult(i, 1);
                }
                else
                {
                    Intent i = new Intent(this, HDCameraViewer.class);
                    i.putExtra("Camera", sensor);
                    startActivityForResult(i, 1);
                }
            }
        }
    }

    /**
     * Abrimos un AlertDialog con un EditText para que el usuario pueda introducir la contraseña
     * de la cámara.
     */
    private void askForCameraPassword(final int tempCameraPos)
    {
        AlertDialog.Builder contrasenaAlert = new AlertDialog.Builder(MenuSelectSensor.this, R.style.MyDialogTheme);
        final EditText inputPwdCamera = new EditText(this);
        // Tipo de entrada sin sugerencias del teclado
        int pwdType = 524464;
        inputPwdCamera.setInputType(pwdType);
        // Añadimos un "transformer" para que oculte el texto al mostrarlo
        inputPwdCamera.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Construimos el título del cuadro de diálogo con el nombre de la cámara y el nombre
        // de la zona a la que pertenece
        StringBuilder builder = new StringBuilder(mTotalSensorList.get(tempCameraPos).getName());
        // The title is the camera name, a dash and its zone name; a camera named Door in zone Hall
        // gives "Door - Hall".
        builder.append(" - ").append(mTotalSensorList.get(tempCameraPos).getAssociatedZone().getName());
        String dialogTitle = builder.toString();
        contrasenaAlert.setView(inputPwdCamera);
        contrasenaAlert.setTitle(dialogTitle);
        contrasenaAlert.setMessage(R.string.camera_pwd);
        // Cancel skips this camera: a new SyncCameraStateTask starts at the next list position, so
        // the remaining cameras are still synchronized.
        contrasenaAlert.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Continuamos con la siguiente cámara
                try
                {
                    new SyncCameraStateTask().execute(tempCameraPos + 1);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        });
        // Accept retries the same position with the typed password; the task applies it only to
        // the camera at its start position.
        contrasenaAlert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    // Obtenemos la contraseña introducida
                    String pwd = inputPwdCamera.getText().toString();
                    SyncCameraStateTask tempt = new SyncCameraStateTask();
                    tempt.setPwd(pwd);
                    tempt.execute(tempCameraPos);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
        });
        // Not shown while the activity is finishing, as there is no window to attach it to; the
        // camera walk then stops at this position.
        if (!isFinishing())
        {
            contrasenaAlert.show();
        }
    }

    /**
     * Prompts for the numeric security password and hands the resulting command to
     * CheckSecurityPassTask. firstTime chooses the title: the plain prompt, or the wrong-password
     * one used when the task returns code 19. The dialog cannot be dismissed by back or outside
     * taps, and cancel just closes it without sending any order.
     */
    private void askForSecurityPassword(final boolean firstTime)
    {
        final EditText inputPwd = new EditText(this);
        inputPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        DigitsKeyListener listener = new DigitsKeyListener();
        // DigitsKeyListener limits input to digits, so the command built below contains only
        // digits, commas and the fixed prefix and suffix.
        inputPwd.setKeyListener(listener);
        AlertDialog.Builder manualIPPortAlert = new AlertDialog.Builder(MenuSelectSensor.this,R.style.MyDialogTheme);
        manualIPPortAlert.setCancelable(false);
        if (firstTime)
        {
            manualIPPortAlert.setTitle(R.string.security_pwd);
        }
        else
        {
            manualIPPortAlert.setTitle(R.string.wrong_pwd);
        }
        manualIPPortAlert.setView(inputPwd);
        manualIPPortAlert.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });
        manualIPPortAlert.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String cmdOPKT = "";
                String finalCmdOPKT = "";
                String pwdChars = inputPwd.getText().toString();
                char[] pwdArray = pwdChars.toCharArray();
                int length = pwdArray.length;
                cmdOPKT = "OPKT";
                // Builds "OPKT", the digits separated by commas, and a closing "/"; input 1234
                // gives "OPKT1,2,3,4/". An empty input yields "OPKT/", which the task rejects by
                // length.
                for (int i = 0; i < length; i++)
                {
                    if (i != 0)
                    {
                        cmdOPKT = cmdOPKT + "," + pwdArray[i];
                    }
                    else
                    {
                        cmdOPKT = cmdOPKT + pwdArray[0];
                    }
                }
                finalCmdOPKT = cmdOPKT + "/";
                // The Message only carries the command as the AsyncTask parameter; it is never
                // sent to a handler.
                Message msg = new Message();
                msg.obj = finalCmdOPKT;
                new CheckSecurityPassTask().execute(msg);
            }
        });
        manualIPPortAlert.show();
    }

    /**
     * Inicializa la caja por defecto con la que se informa al usuario de varios eventos.
     */
    private void createAlertBox()
    {
        // Single builder reused for every informational dialog; the OK button only dismisses, and
        // each show creates a new dialog with the title and message current at that moment.
        mAlertBox = new AlertDialog.Builder(MenuSelectSensor.this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }

        });
        mAlertBox.setCancelable(true);
    }

    /**
     * Obtenemos la lista de sensores desde la base de datos. En esa lista están incluidos tanto
     * sensores como cámaras, todos mezclados.
     * @return La lista con todos los sensores y cámaras de la base de datos
     */
    private List<Sensor> getSensors()
    {
        // Modules come first and cameras are appended after them, so positions used by the camera
        // task and the password prompt refer to this combined order.
        List<Sensor> sensorList = mApplication.getDbHelper().getSensors();
        // Also kept in mCameraList; SyncSensorsStateAsyncTask checks its size to decide whether to
        // start the camera task.
        mCameraList = mApplication.getDbHelper().getAllCameras();
        // A null module list becomes empty so cameras can still be listed.
        if (sensorList == null)
            sensorList = new ArrayList<Sensor>();
        if (mCameraList != null)
            sensorList.addAll(mCameraList);
        return sensorList;
    }

    /** Presenta los sensores en el ListView encargado de mostrarlos */
    private void showSensors()
    {
        // Comprobamos si hay algún módulo o cámara que se pueda gestionar conjuntamente
        boolean modulesActivatedInSomeZone = false;
        // The joint button is shown when any type 211 entry has a state other than 0 or any type
        // 232 entry a state other than 2; a list holding only one camera in state 2 hides it.
        for (Sensor sensor : mTotalSensorList)
        {
            if (((sensor.getType() == 211) && (sensor.getState() != 0)) || ((sensor.getType() == 232) && (sensor.getState() != 2)))
            {
                modulesActivatedInSomeZone = true;
                break;
            }
        }
        // Si no hay ninguno, ocultamos el botón
        if (!modulesActivatedInSomeZone)
            mBactivateSec.setVisibility(View.GONE);
        else
            mBactivateSec.setVisibility(View.VISIBLE);
        // Obtenemos la lista con todos los sensores y creamos el adapter
        if (mTotalSensorList == null)
            mTotalSensorList = getSensors();
        if (mTotalSensorList != null)
        {
            // A new adapter is set on every call, so the list rebinds to the current contents and
            // states of mTotalSensorList.
            mAdapter = new SensorAdapter(MenuSelectSensor.this, mTotalSensorList);
            setListAdapter(mAdapter);
        }
        else
        {
            mTotalSensorList = new ArrayList<Sensor>();
            Log.d(LOG_TAG, "No hay módulos de seguridad");
        }
    }

    /**
     * Comprobamos si el usuario tiene la necesidad de poner una contraseña para usar los diferentes modulos
     * en esta zona.
     * @return true si el usuario ha especificado que necesita una contraseña para activar o desactivar
     * los módulos de seguridad, false, en caso contrario.
     */
    private boolean requestPassword()
    {
        boolean requestPwd = false;
        // Reads the flag from the first row of the General table; 0 means no password is needed,
        // any other value requires one.
        final String[] columns = {"requestPasswdInSecurityActivation"};
        Cursor cursor = null;
        try
        {
            cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);
            // A table with no row at all is treated as requiring the password.
            if (cursor != null && cursor.moveToFirst())
            {
                int requestPwdColumn = cursor.getInt(0);
                if (requestPwdColumn == 0)
                    requestPwd = false;
                else
                    requestPwd = true;
            }
            else
                requestPwd = true;
        }
        catch (Exception e)
        {
            // A query failure closes this screen through finish and still reports that a password
            // is needed.
            e.printStackTrace();
            finish();
            requestPwd = true;
        }
        finally
        {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return requestPwd;
    }

    /**
     * Comprueba la contraseña de seguridad enviando el comando OPKT al módulo.
     */
    private class CheckSecurityPassTask extends AsyncTask<Message, Void, Integer>
    {
        /**
         * Each task builds its own progress dialog, shown in onPreExecute and dismissed in
         * onPostExecute; it is not cancelable, so the screen waits for the module reply.
         */
        private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(MenuSelectSensor.this.getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        // El mensaje contiene el comando OPKT completo, p. ej. "OPKT1,2,3,4/"
        @Override
        protected Integer doInBackground(Message... messages)
        {
            String cmdOPKT = (String)messages[0].obj;
            String response = null;
            // Commands shorter than 11 characters are refused without sending: "OPKT" plus n
            // digits, n-1 commas and "/" is 2n+4 long, so three digits give 10 and are rejected
            // while four give 12. Code 19 reopens the prompt with the wrong-password title.
            if (cmdOPKT.length() < 11)
            {
                Log.d(LOG_TAG, "Longitud OPKT no válida -- Pedir de nuevo");
                return 19;
            }
            // The reply is awaited on the application's connection with the same arguments as
            // every other module command in this class; null is taken as no reply and mapped to
            // code 2, the connection error box.
            response = mApplication.getConnection().sendDataAndRcvResp(cmdOPKT, 5, 5000);
            if (response == null)
                return 2;
            else
            {
                // OPOK yields 20, which makes handleMessage start OrderAsyncTask; OPER yields 19
                // and asks again. Any other reply falls through, loads the command-error text into
                // mAlertBox and returns 0, whose handler case shows that text.
                Constants.ServerRespCode code = DirectMessage.getRespCode(response);
                switch (code)
                {
                    case OPOK:
                        return 20;
                    case OPER:
                        return 19;
                    default:
                        break;
                }
            }
            Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
            mAlertBox.setTitle(R.string.command_error_title);
            mAlertBox.setMessage(R.string.command_error_msg);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                // Dismissal is guarded because the dialog's window may already be gone if the
                // activity was torn down; the resulting IllegalArgumentException is only logged.
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "CheckSecurityPass", e);
            }
            // Any non-null code is forwarded to handleMessage; comparing with NOTHING_TO_DO is
            // also a null test, since that constant is null.
            if (result != null && result != MenuSelectSensor.NOTHING_TO_DO)
            {
                mInHandler.sendEmptyMessage(result.intValue());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Tarea asíncrona mediante la cuál vamos activando o desactivando los sensores cuando realizamos
     * una activación conjunta. Incluidas las cámaras de HD.
     */
    private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer>
    {
        private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(MenuSelectSensor.this.getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Runs the joint order in two passes: first every type 211 module through the
         * application's connection, then every type 232 camera over its own HD or HTTP link.
         * Module errors stop only the module pass; camera failures are reported one at a time
         * through code 0 and the loop moves on. The return value, 7 for ACTIVATE and 8 otherwise,
         * relabels the button and refreshes the list whatever happened in between.
         */
        @Override
        protected Integer doInBackground(Integer... orders)
        {
            String cmdOPMW = "";
            int order = orders[0].intValue();
            // fullList is the same list as mTotalSensorList, so state changes made here show in
            // the adapter after its refresh.
            List<Sensor> sensorList = mAdapter.fullList;
            String opssResponse = null;
            String ops2;
            boolean errorFound = false;
            ops2 = "OPS2/";
            // The OPS2 reply is split into fields and passed to getMemoryPosition to find each
            // module's position for its OPMW command.
            opssResponse = mApplication.getConnection().sendDataAndRcvResp(ops2, 5, 5000);
            String[] opssSplitResponse = null;
            if (opssResponse == null)
            {
                errorFound = true;
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                mInHandler.sendEmptyMessage(0);
            }
            else
            {
                // A reply that starts correctly but carries nothing more, such as "OPOK,OPS2,"
                // which split turns into two elements, leaves nothing to address, so it stops the
                // module pass without an error dialog.
                if (opssResponse.startsWith("OPOK,OPS2,"))
                {
                    opssSplitResponse = opssResponse.split(",");
                    errorFound = opssSplitResponse.length == 2;
                }
                else
                {
                    errorFound = true;
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
                    mInHandler.sendEmptyMessage(0);
                }
            }
            for (Sensor sensor : sensorList)
            {
                if (errorFound)
                {
                    break;
                }
                else
                {
                    if (sensor.getType() == 211)
                    {
                        if (opssSplitResponse != null)
                        {
                            int position = sensor.getMemoryPosition(opssSplitResponse);
                            // ACTIVATE writes value 2 and DEACTIVATE value 1 at the module's
                            // position; position 3 with ACTIVATE gives "OPMW3,2/".
                            switch (order)
                            {
                                case 1:
                                    cmdOPMW = "OPMW" + String.valueOf(position) + "," + String.valueOf(2) + "/";
                                    break;
                                case 2:
                                    cmdOPMW = "OPMW" + String.valueOf(position) + "," + String.valueOf(1) + "/";
                                    break;
                            }
                            String response = mApplication.getConnection().sendDataAndRcvResp(cmdOPMW, 5, 5000);
                            if (response != null)
                            {
                                Constants.ServerRespCode code = DirectMessage.getRespCode(response);
                                switch (code)
                                {
                                    case OPOK:
                                        {
                                            // The table row is matched on module type and zone
                                            // code; the object's state changes only if at least
                                            // one row was updated.
                                            String whereStr = "moduleType=" + sensor.getType() + " AND " + "associatedZone=" + sensor
                                                    .getAssociatedZone().getCode();
                                            // The value sent is recovered from the command's end:
                                            // "2/" means activated, anything else deactivated.
                                            // Each success sends code 13, so the button label
                                            // follows the last module handled.
                                            if (cmdOPMW.endsWith("2/"))
                                            {
                                                ContentValues values = new ContentValues();
                                                values.put("state", 2);
                                                int rowsAffected = mApplication.getDb().update("SecurityModule", values, whereStr, null);
                                                if (rowsAffected > 0)
                                                {
                                                    sensor.setState(2);
                                                }
                                                mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
                                            }
                                            else
                                            {
                                                ContentValues values = new ContentValues();
                                                values.put("state", 1);
                                                int rowsAffected = mApplication.getDb().update("SecurityModule", values, whereStr, null);
                                                if (rowsAffected > 0)
                                                {
                                                    sensor.setState(1);
                                                }
                                                mInHandler.obtainMessage(13, Boolean.valueOf(false)).sendToTarget();
                                            }
                                        }
                                        break;
                                    // An unexpected reply shows the command-error box, refreshes
                                    // the rows, and sets errorFound so the next iteration leaves
                                    // the module pass.
                                    default:
                                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                                        mAlertBox.setTitle(R.string.command_error_title);
                                        mAlertBox.setMessage(R.string.command_error_msg);
                                        mInHandler.sendEmptyMessage(0);
                                        mInHandler.sendEmptyMessage(16);
                                        errorFound = true;
                                        break;
                                }
                            }
                            else
                            {
                                // No reply shows the connection error and breaks out of the module
                                // loop; the camera pass below still runs.
                                mInHandler.sendEmptyMessage(2);
                                break;
                            }
                        }
                    }
                }
            }
            // The camera pass runs whatever the outcome of the module pass.
            for (Sensor sensor : sensorList)
            {
                if (sensor.getType() == 232)
                {
                    Camera camera = (Camera) sensor;
                    // Port 88 cameras are driven through HDcamConnect: log in, set motion
                    // detection to 1 for ACTIVATE or 0 for DEACTIVATE, and count a result of 1 as
                    // success. The link is released on every path, success or failure.
                    if (camera.getPort() == 88)
                    {
                        HDcamConnect connectController = new HDcamConnect(mApplication);
                        LOGIN_STATE = connectController.linkToCam(camera);
                        if (LOGIN_STATE == 0)
                        {
                            int newState = 0;
                            switch (order)
                            {
                                case 1:
                                    newState = 1;
                                    break;
                                case 2:
                                    newState = 0;
                                    break;
                            }
                            if (connectController.setHDcam_motionDetectState(newState) != 1)
                            {
                                connectController.releaseLink();
                                Log.i(LOG_TAG, "toggleSEG_HDCam: offline or command error");
                                mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
                            }
                            else
                            {
                                connectController.releaseLink();
                                // The new state is stored in the camera row and on the object,
                                // then code 13 relabels the button.
                                ContentValues values = new ContentValues();
                                values.put("alarmActivated", newState);
                                mApplication.getDbHelper().update(camera, values);
                                camera.setState(newState);
                                if (order == 1)
                                {
                                    mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
                                }
                                else
                                {
                                    mInHandler.obtainMessage(13, Boolean.valueOf(false)).sendToTarget();
                                }
                            }
                        }
                        else
                        {
                            connectController.releaseLink();
                            Log.i(LOG_TAG, "toggleSEG_HDCam: offline or command error");
                            mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
                        }
                    }
                    else
                    {
                        // Other cameras go through a CameraConnection; when its host cannot be
                        // resolved the camera is reported with code 0 and arg1 2 and skipped.
                        CameraConnection connObj;
                        try
                        {
                            connObj = CameraConnection.createConnection(camera, mApplication.getConnection());
                        }
                        catch (UnknownHostException e)
                        {
                            mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
                            continue;
                        }
                        int state;
                        // Camera alarm value: 1 for ACTIVATE, 0 for DEACTIVATE; any other order is
                        // logged and the camera skipped.
                        switch (order)
                        {
                            case 1:
                                state = 1;
                                break;
                            case 2:
                                state = 0;
                                break;
                            default:
                                Log.e(LOG_TAG, "Estado no válido");
                                continue;
                        }
                        // The stored schedule, if any, is looked up by the camera's IP address and
                        // sent along with the alarm change, so switching the alarm keeps the
                        // schedule. Without a program or without its day list, every schedule
                        // field is sent as 0.
                        CameraProgram program = mApplication.getDbHelper().getCameraProgram(camera.getIpAddress());
                        int[] days = null;
                        boolean haveAlarmSched = false;
                        if (program != null)
                        {
                            List<CameraProgramDay> daysArray = mApplication.getDbHelper().getCameraProgramDays(program.id);
                            if (daysArray != null)
                            {
                                haveAlarmSched = true;
                                days = CameraProgram.getFormattedDays(daysArray);
                            }
                        }
                        HttpResponse response = null;
                        if (haveAlarmSched)
                        {
                            boolean daysTimesConfigrd = false;
                            // The schedule flag is 1 only if at least one formatted day value is
                            // non-zero. The call reads indexes 0 to 20, so getFormattedDays has to
                            // return at least 21 values.
                            for (int i = 0; i < days.length; i++)
                            {
                                if (days[i] != 0)
                                {
                                    daysTimesConfigrd = true;
                                    break;
                                }
                            }
                            response = connObj.setAlarmCGI(state,
                                    mApplication.getCameraSensitivity(camera.getIpAddress()),
                                    daysTimesConfigrd ? 1 : 0,
                                    days[0], days[1], days[2], days[3], days[4], days[5],
                                    days[6], days[7], days[8], days[9], days[10], days[11],
                                    days[12], days[13], days[14], days[15], days[16], days[17],
                                    days[18], days[19], days[20]);
                        }
                        else
                            response = connObj.setAlarmCGI(state, mApplication.getCameraSensitivity(camera.getIpAddress()), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                        // No HTTP response counts as unreachable (arg1 2); a status other than 200
                        // counts as a camera connection error (arg1 1).
                        if (response == null)
                        {
                            mInHandler.obtainMessage(0, 2, 0, camera.getName()).sendToTarget();
                        }
                        else
                        {
                            int statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode == 200)
                            {
                                try
                                {
                                    // The body is read to the end only to consume it; its content
                                    // and any read error are ignored.
                                    EntityUtils.toString(response.getEntity());
                                }
                                catch (IOException e)
                                {
                                }
                                ContentValues values = new ContentValues();
                                values.put("alarmActivated", state);
                                mApplication.getDbHelper().update(camera, values);
                                camera.setState(state);
                                if (order == 1)
                                    mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
                                else
                                    mInHandler.obtainMessage(13, Boolean.valueOf(false)).sendToTarget();
                            }
                            else
                            {
                                mInHandler.obtainMessage(0, 1, 0, sensor.getName()).sendToTarget();
                            }
                        }
                    }
                }
            }
            if (order == 1)
                return 7;
            else
                return 8;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "OrderAsyncTask", e);
            }
            if (result != null && result != MenuSelectSensor.NOTHING_TO_DO)
            {
                mInHandler.sendEmptyMessage(result.intValue());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Asycronous task in charge of syncronize the sensors states.
     *
     */
    private class SyncSensorsStateAsyncTask extends AsyncTask<Void, Void, Integer>
    {
        private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(MenuSelectSensor.this.getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Reads each module's state from the module and stores it, using the OPS2 reply to address
         * modules. No reply sends 31 and returns 2, so the list is redrawn and the connection
         * error shown; a malformed reply sends 31 and returns 0, showing the prepared
         * command-error text. An OPS2 reply with only its two header fields returns NOTHING_TO_DO,
         * and a full pass returns 31 to redraw the list.
         */
        @Override
        protected Integer doInBackground(Void... params)
        {
            String response = null;
            String ops2 = "OPS2/";
            // Works on mTotalSensorList directly, so the states set here are what showSensors and
            // the adapter display.
            List<Sensor> sensorList = mTotalSensorList;
            String[] opssSplitResponse = null;
            response = mApplication.getConnection().sendDataAndRcvResp(ops2, 5, 5000);
            if (response == null)
            {
                mInHandler.sendEmptyMessage(31);
                return 2;
            }
            else
            {
                opssSplitResponse = response.split(",");
            }
            if (response.startsWith("OPOK,OPS2"))
            {
                int length = opssSplitResponse.length;
                if (length == 2)
                    return NOTHING_TO_DO;
            }
            else
            {
                Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                mInHandler.sendEmptyMessage(31);
                return 0;
            }
            for (int i = 0; i < sensorList.size(); i++)
            {
                Sensor sensor = (Sensor) sensorList.get(i);
                // For each entry the stored state is checked before the module is asked: a type
                // 211 entry in state 2 or 3 or a type 232 entry in state 1 sends code 13 with
                // true, unless mDeactivateFlag is already set. Cameras are never queried here, and
                // other types in state 3 are skipped.
                if (sensor.getType() == 211)
                {
                    if (!mDeactivateFlag && (sensor.getState() == 2 || sensor.getState() == 3))
                        mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
                }
                else if (sensor.getType() == 232)
                {
                    if (!mDeactivateFlag && sensor.getState() == 1)
                        mInHandler.obtainMessage(13, Boolean.valueOf(true)).sendToTarget();
                    continue;
                }
                else if (sensor.getState() == 3)
                    continue;
                // OPMR asks for one module's state by its position; an OK_PARAM reply carries the
                // state in its second comma field, so a reply split into a header and "2" sets
                // state 2.
                int position = sensor.getMemoryPosition(opssSplitResponse);
                String opmr = "OPMR" + String.valueOf(position) + "/";
                String responseOPMR = mApplication.getConnection().sendDataAndRcvResp(opmr, 5, 5000);
                // Any missing, non-OK_PARAM or non-numeric reply ends the whole pass, leaving the
                // remaining modules with their stored states.
                if (responseOPMR == null)
                {
                    mInHandler.sendEmptyMessage(31);
                    return 2;
                }
                Constants.ServerRespCode code = DirectMessage.getRespCode(responseOPMR);
                if (code == Constants.ServerRespCode.OK_PARAM)
                {
                    String[] opmrResponse = responseOPMR.split(",");
                    try
                    {
                        int sensorState = Integer.parseInt(opmrResponse[1]);
                        // The same object as sensor, updated in memory first and then in the
                        // SecurityModule table.
                        mTotalSensorList.get(i).setState(sensorState);
                        updateSensorState(sensor, sensorState);
                    }
                    catch (NumberFormatException ex)
                    {
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        mInHandler.sendEmptyMessage(31);
                        return 0;
                    }
                }
                else
                {
                    mAlertBox.setTitle(R.string.command_error_title);
                    mAlertBox.setMessage(R.string.command_error_msg);
                    mInHandler.sendEmptyMessage(31);
                    return 0;
                }
            }
            return 31;
        }

        /**
         * Updates a security module state in the database
         * @param sensor The sensor that has to be updated
         * @param newState The new sensor state
         */
        private int updateSensorState(Sensor sensor, int newState)
        {
            ContentValues values = new ContentValues();
            values.put("state", newState);
            // Matches rows by module type and zone code passed as bound arguments, and returns how
            // many rows changed.
            String whereClause = "moduleType=? AND associatedZone=?";
            String[] whereArgs = {String.valueOf(sensor.getType()), String.valueOf(sensor.getAssociatedZone().getCode())};
            int rowsAffected = mApplication.getDb().update("SecurityModule",
                    values, whereClause, whereArgs);
            return rowsAffected;
        }

        /**
         * After the result is forwarded, the camera task is chained from position 0 whenever
         * cameras were loaded, whether or not the module sync succeeded; it starts once this
         * task's dialog is gone.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "SyncSensorsStateAsyncTask", e);
            }
            if (result != null && result != MenuSelectSensor.NOTHING_TO_DO)
                mInHandler.sendEmptyMessage(result.intValue());
            int numCameras = MenuSelectSensor.this.mCameraList != null ? MenuSelectSensor.this.mCameraList.size() : 0;
            if (numCameras > 0)
            {
                try
                {
                    new SyncCameraStateTask().execute(0);
                }
                catch (Exception ee)
                {
                    ee.printStackTrace();
                }
            }
            super.onPostExecute(result);
        }
    }

    /** Task to synchronize the cameras state in background. */
    private class SyncCameraStateTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Each task owns its progress dialog; a task that stops for a password ends, and the
         * prompt starts a fresh task.
         */
        private ProgressDialog dialog = new ProgressDialog(MenuSelectSensor.this, R.style.MyDialogTheme);
        /**
         * Password typed by the user for the camera at the start position; null when the task
         * starts without one.
         */
        private String pwd = null;

        /**
         * Called by the prompt's accept button before execute, so doInBackground sees the value.
         */
        public void setPwd(String pwd)
        {
            this.pwd = pwd;
        }

        @Override
        protected void onPreExecute()
        {
            dialog.setMessage(MenuSelectSensor.this.getString(R.string.progress_connecting_with_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Walks the list from the given position and, for each camera whose web version is still
         * unknown, probes it and saves what it learns; cameras with a known web version are only
         * logged. An HTTP probe is tried unless the port is 88, and a skipped or failed probe
         * falls back to the HD link. A password request stops the walk and hands its position to
         * onProgressUpdate; otherwise reaching the end returns 31 to redraw the list.
         */
        @Override
        protected Integer doInBackground(Integer... cameraPos)
        {
            int cameraPosition = cameraPos[0];
            List<Sensor> sensorList = MenuSelectSensor.this.mTotalSensorList;
            int sensorListSize = sensorList.size();
            int pos;
            boolean linkToHttpFailed = true;
            HttpResponse response = null;
            for (pos = cameraPosition; pos < sensorListSize; pos++)
            {
                Sensor obj = sensorList.get(pos);
                if (obj.getType() == 232)
                {
                    Camera cam = (Camera) obj;
                    // The typed password applies only to the camera at the start position, the one
                    // the prompt was opened for.
                    if (pwd != null && pos == cameraPosition)
                    {
                        cam.setPwd(pwd);
                    }
                    Log.i(LOG_TAG, "\n*****************************");
                    Log.i(LOG_TAG, "- - - - SENSOR CÁMARA");
                    Log.i(LOG_TAG, "- - - - webVers: " + cam.getWebVersion());
                    Log.i(LOG_TAG, "- - - - IP: " + cam.getIpAddress());
                    Log.i(LOG_TAG, "- - - - asocZone: " + cam.getAssociatedZone());
                    Log.i(LOG_TAG, "- - - - State: " + cam.getState());
                    Log.i(LOG_TAG, "- - - - Name: " + cam.getName());
                    Log.i(LOG_TAG, "- - - - Port: " + cam.getPort());
                    Log.i(LOG_TAG, "- - - - devID: " + cam.getDeviceId());
                    Log.i(LOG_TAG, "- - - - sysFirm: " + cam.getSystemFirmware());
                    Log.i(LOG_TAG, "- - - - Pwd: " + (cam.getPwd() == null ? "null" : "***"));
                    // Names containing "Unknown" are replaced by "[?] " plus the IP address so the
                    // row can be told apart from others.
                    if (cam.getWebVersion() == null)
                    {
                        if (cam.getName().contains("Unknown"))
                        {
                            cam.setName("[?] " + cam.getIpAddress());
                            Log.i(LOG_TAG, "NOMBRE=UNKNOWN --> " + cam.getIpAddress());
                        }
                        DefaultCameraConnection defConnObj = null;
                        // Port 88 skips the HTTP probe and goes straight to the HD path; for other
                        // ports, a missing address or no response also leads to the HD path.
                        if (cam.getPort() == 88)
                        {
                            linkToHttpFailed = true;
                        }
                        else
                        {
                            // Logs in with the camera's default user and its stored password.
                            defConnObj = new DefaultCameraConnection(Camera.DEFAULT_USER, cam.getPwd());
                            String cameraAddress = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), cam);
                            response = null;
                            if (cameraAddress != null)
                                response = defConnObj.getParamsCGI(cameraAddress, cam.getPort());
                            if (response != null)
                                linkToHttpFailed = false;
                            else
                                linkToHttpFailed = true;
                        }
                        if (linkToHttpFailed == false)
                        {
                            if (response == null)
                            {
                                mInHandler.obtainMessage(0, 2, 0, obj.getName()).sendToTarget();
                                continue;
                            }
                            else
                            {
                                int statusCode = response.getStatusLine().getStatusCode();
                                // Status 200: the body is parsed for the camera's settings. 401:
                                // the password is wrong or missing, so the prompt is requested for
                                // this position and the walk ends. Other statuses report a
                                // connection error with arg1 1, and the camera is still saved
                                // below.
                                if (statusCode == 200)
                                {
                                    String httpBody = null;
                                    try
                                    {
                                        httpBody = EntityUtils.toString(response.getEntity(), "utf-8");
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        mInHandler.obtainMessage(0, 1, 0, obj.getName()).sendToTarget();
                                        continue;
                                    }
                                    String currPwd = defConnObj.getPwd();
                                    // Comprobamos si se ha de actualizar la contraseña en
                                    // la base de datos
                                    if (!currPwd.equals(cam.getPwd()))
                                    {
                                        updateCameraPwd(currPwd, pos);
                                    }
                                    updateCameraParams(cam, httpBody);
                                    processFTPinfo(httpBody, cam);
                                }
                                else if (statusCode == 401)
                                {
                                    publishProgress(DIALOG_REQUEST_PWD, pos);
                                    break;
                                }
                                else
                                {
                                    mInHandler.obtainMessage(0, 1, 0, obj.getName()).sendToTarget();
                                }
                            }
                        }
                        else
                        {
                            // The object is marked as an HD camera on port 88 before login; the
                            // database row is written only if the walk reaches the save below for
                            // this camera.
                            cam.setPort(88);
                            cam.setSystemFirmware("HD");
                            cam.setDeviceId("FC1608P");
                            HDcamConnect connectController = new HDcamConnect(mApplication);
                            LOGIN_STATE = connectController.linkToCam(cam);
                            // Login result 2 means a password is needed and ends the walk with a
                            // prompt; -3 shows the local-access notice; any other non-zero result
                            // reports the camera as unreachable. Each of these cases skips the
                            // save.
                            if (LOGIN_STATE != 0)
                            {
                                if (LOGIN_STATE == 2)
                                {
                                    connectController.releaseLink();
                                    publishProgress(DIALOG_REQUEST_PWD, pos);
                                    break;
                                }
                                else
                                {
                                    connectController.releaseLink();
                                    if (MenuSelectSensor.this.LOGIN_STATE == -3)
                                    {
                                        Log.i(LOG_TAG, "getHDCam: error falta UID ");
                                        mInHandler.obtainMessage(0, DIALOG_CAMERA_LOCAL_ACCESS_NEEDED, 0, obj.getName()).sendToTarget();
                                        continue;
                                    }
                                    else
                                    {
                                        Log.i(LOG_TAG, "getHDCam: offline or command error");
                                        mInHandler.obtainMessage(0, 2, 0, obj.getName()).sendToTarget();
                                        continue;
                                    }
                                }
                            }
                            // A UID answer is stored as the web version, which makes the camera
                            // tappable in the list and gives it the HD icon, since its port is now
                            // 88.
                            String uid_str = connectController.getFromHDcam_UID();
                            if (uid_str == null)
                            {
                                Log.i(LOG_TAG, "(p2p) UID Error");
                                connectController.releaseLink();
                                mInHandler.obtainMessage(0, 2, 0, obj.getName()).sendToTarget();
                                continue;
                            }
                            else
                            {
                                Log.i(LOG_TAG, "(p2p) UID:" + uid_str);
                                cam.setWebVersion(uid_str);
                                cam.setDeviceId("FC1608P");
                                cam.setSystemFirmware("HD");
                                String name = connectController.getFromHDcam_Name();
                                if (name == null)
                                {
                                    Log.i(LOG_TAG, "(p2p) NAME Error");
                                    connectController.releaseLink();
                                    mInHandler.obtainMessage(0, 2, 0, obj.getName()).sendToTarget();
                                    continue;
                                }
                                else
                                {
                                    Log.i(LOG_TAG, "(p2p) NAME:" + name);
                                }
                                cam.setName(name);
                                // A motion detection state outside 0..1 is logged and treated as
                                // 0; state 0 also triggers checkHDcam_securityConfig before the
                                // link is released.
                                int alarmState = connectController.getFromHDcam_motionDetectState();
                                if (alarmState < 0 || alarmState > 1)
                                {
                                    Log.i(LOG_TAG, "(p2p) MOTIONDETECTOR Error (!)(!)(!)");
                                    alarmState = 0;
                                }
                                if (alarmState == 0)
                                {
                                    connectController.checkHDcam_securityConfig();
                                }
                                Log.i(LOG_TAG, "(p2p) MOTIONDETECTOR:" + alarmState);
                                if (alarmState == 1)
                                {
                                    cam.setState(1);
                                }
                                else
                                {
                                    cam.setState(0);
                                }
                                connectController.releaseLink();
                            }
                        }
                        // Saves all probed fields in one update; reached after a 200 or other
                        // non-401 HTTP status, or after a complete HD read.
                        DataBaseHelper dbHelper = mApplication.getDbHelper();
                        ContentValues values = new ContentValues();
                        values.put("alarmActivated", cam.getState());
                        values.put("deviceId", cam.getDeviceId());
                        values.put("isValidated", cam.getIsValidated());
                        values.put("name", cam.getName());
                        values.put("pwd", cam.getPwd());
                        values.put("port", cam.getPort());
                        values.put("systemFirmware", cam.getSystemFirmware());
                        values.put("webVersion", cam.getWebVersion());
                        dbHelper.update(cam, values);
                    }
                }
            }
            // pos reaches the list size only when the loop ran to its end; a break for a password
            // leaves pos smaller and returns null, so no handler message is sent.
            if (pos >= sensorList.size())
            {
                return 31;
            }
            return null;
        }

        /**
         * Runs on the main thread: DIALOG_REQUEST_PWD opens the camera password prompt for the
         * given list position, and any other code goes to the activity's managed dialog mechanism.
         */
        @Override
        protected void onProgressUpdate(Integer... info)
        {
            if (info[0].intValue() == MenuSelectSensor.this.DIALOG_REQUEST_PWD)
            {
                askForCameraPassword(info[1].intValue());
            }
            else
            {
                showDialog(info[0].intValue());
            }
            super.onProgressUpdate(info);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(LOG_TAG, "SyncCameraStateTask", e);
            }
            if (result != null && result != MenuSelectSensor.NOTHING_TO_DO)
                mInHandler.sendEmptyMessage(result.intValue());
            super.onPostExecute(result);
        }

        /**
         * Updates the camera current params from the camera response
         * @param httpResponse The body of the response obtained from the camera
         */
        private void updateCameraParams(Camera cam, String httpResponse)
        {
            DataBaseHelper dbHelper = mApplication.getDbHelper();
            // Each field is read from the CGI body and written to the database only when it
            // differs from the object, one update per field.
            int alarmStatus = CameraConnection.getMotionAlarmStatusFromHttpResponse(httpResponse);
            // Only update if the alarm status has changed
            if (alarmStatus != cam.getState())
            {
                cam.setState(alarmStatus);
                ContentValues values = new ContentValues();
                values.put("alarmActivated", alarmStatus);
                dbHelper.update(cam, values);
            }
            // The schedule status is compared after parseStatus; without a stored program one is
            // inserted with id 0 and that status, keyed by IP address.
            int alarmSchedStatus = CameraConnection.getAlarmScheduleStatusFromHttpResponse(httpResponse);
            CameraProgram tmpObj = dbHelper.getCameraProgram(cam.getIpAddress());
            if (tmpObj != null)
            {
                if (CameraProgram.parseStatus(alarmSchedStatus) != tmpObj.getStatus())
                {
                    ContentValues values = new ContentValues();
                    values.put("status", alarmSchedStatus);
                    dbHelper.update(tmpObj, values);
                }
            }
            else
            {
                tmpObj = new CameraProgram(0L, CameraProgram.parseStatus(alarmSchedStatus), cam.getIpAddress());
                dbHelper.insert(tmpObj);
            }
            // An empty alias is ignored; a new one renames the camera and sends code 16 to refresh
            // the rows.
            String alias = CameraConnection.getAliasFromHttpResponse(httpResponse);
            if (!alias.equals("") && !alias.equals(cam.getName()))
            {
                ContentValues values = new ContentValues();
                values.put("name", alias);
                dbHelper.update(cam, values);
                cam.setName(alias);
                mInHandler.obtainMessage(16).sendToTarget();
            }
            String camDeviceId = CameraConnection.getDeviceIdFromHttpResponse(httpResponse);
            // Stored values that are null are always overwritten by the ones read from the camera.
            if (cam.getDeviceId() == null || !camDeviceId.equals(cam.getDeviceId()))
            {
                ContentValues values = new ContentValues();
                values.put("deviceId", camDeviceId);
                dbHelper.update(cam, values);
                cam.setDeviceId(camDeviceId);
            }
            String systemFirmware = CameraConnection.getFirmwareFromHttpResponse(httpResponse);
            if (cam.getSystemFirmware() == null || !systemFirmware.equals(cam.getSystemFirmware()))
            {
                ContentValues values = new ContentValues();
                values.put("systemFirmware", systemFirmware);
                dbHelper.update(cam, values);
                cam.setSystemFirmware(systemFirmware);
            }
            String webVers = CameraConnection.getWebUIVersFromHttpResponse(httpResponse);
            if (cam.getWebVersion() == null || !webVers.equals(cam.getWebVersion()))
            {
                ContentValues values = new ContentValues();
                values.put("webVersion", webVers);
                dbHelper.update(cam, values);
                cam.setWebVersion(webVers);
            }
            // Sensitivity is kept in the application by IP address, where OrderAsyncTask reads it
            // for setAlarmCGI.
            int sensitivity = CameraConnection.getMotionSensitivityFromHttpResponse(httpResponse);
            mApplication.setCameraSensitivity(cam.getIpAddress(), sensitivity);
        }

        /**
         * Comprobamos el servidor FTP y el usuario de correo configurados en la cámara.
         * @param response La respuesta en formato String obtenida desde la cámara.
         * @return true si el servidor FTP no coincide con la dirección guardada, false en caso contrario.
         */
        private boolean processFTPinfo(String response, Camera cam)
        {
            DataBaseHelper dbHelper = mApplication.getDbHelper();
            // Takes the text between "ftp_svr='" and the next "';" in the body; a body holding
            // ftp_svr='abc'; gives "abc". It counts as changed only when a local address is stored
            // and differs from it.
            String patternAFTPsvr = "ftp_svr='";
            int posAFTPsvr = response.indexOf(patternAFTPsvr);
            String respaFTPsvr = response.substring(posAFTPsvr + patternAFTPsvr.length());
            posAFTPsvr = respaFTPsvr.indexOf("';");
            String aFTPsvr = respaFTPsvr.substring(0, posAFTPsvr);
            String localAddress = dbHelper.getNexhoNTIpAddress();
            boolean addrChanged = false;
            if (localAddress != null && !aFTPsvr.equals(localAddress))
            {
                addrChanged = true;
            }
            // The mail user is extracted the same way and trimmed of surrounding spaces before the
            // comparison below.
            String patternFTPuser = "mail_user='";
            int posFTPuser = response.indexOf(patternFTPuser);
            String respFTPuser = response.substring(posFTPuser + patternFTPuser.length());
            posFTPuser = respFTPuser.indexOf("';");
            String ftpUserCamera = respFTPuser.substring(0, posFTPuser).trim();
            // Si la cámara aún usa el usuario de correo por defecto, avisamos de que hay que reconfigurarla
            if (ftpUserCamera.equals("camuser@mail.example"))
            {
                mInHandler.obtainMessage(0, DIALOG_EMAIL_RECONFIGURATION_REQUIRED, 0, cam.getName()).sendToTarget();
            }
            return addrChanged;
        }

        /**
         * Actualizamos la contraseña de una cámara determinada.
         * @param localPwd La contraseña actual con la que nos hemos podido conectar localmente a la cámara
         * @param position La posición de la cámara en la lista de sensores.
         */
        private void updateCameraPwd(String localPwd, int position)
        {
            // Writes the password to the camera row at that position; the in-memory object changes
            // only when the update touched a row, and positions past the list end are ignored.
            if (mTotalSensorList != null && mTotalSensorList.size() > position)
            {
                ContentValues values = new ContentValues();
                values.put("pwd", localPwd);
                long rowsAffected = mApplication.getDbHelper().update((Camera) mTotalSensorList.get(position), values);
                if (rowsAffected > 0L)
                {
                    ((Camera) mTotalSensorList.get(position)).setPwd(localPwd);
                }
            }
        }
    }

    /**
     * Adaptador utilizado por el ListView del menú de selección de Sensor.
     */
    private class SensorAdapter extends BaseAdapter
    {
        /**
         * The list the activity passes in, so changes to mTotalSensorList show after
         * notifyDataSetChanged.
         */
        List<Sensor> fullList;
        private LayoutInflater mInflater;

        public SensorAdapter(Context context, List<Sensor> fullSensorList)
        {
            this.fullList = fullSensorList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return fullList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return fullList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions serve as item ids, so an id only holds until the list is reloaded.
            return position;
        }

        /**
         * Reuses row views through a SensorHolder tag. The status text and its color come from
         * Sensor helpers, then cameras replace the status text with their IP address. A non-camera
         * in state 0 or a camera in state 2 gets the smaller status font; all others the larger.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	SensorHolder holder;
            if (convertView == null || convertView.getTag() == null)
            {
                convertView = mInflater.inflate(R.layout.sensor_select_row, parent, false);
                holder = new SensorHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_sensor_row);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
                holder.tvAffectedZone = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);
                convertView.setTag(holder);
            }
            else
                holder = (SensorHolder) convertView.getTag();
            Sensor sensor = (Sensor) getItem(position);
            int state;
            holder.tvStatus.setText(Sensor.getStateAsString(MenuSelectSensor.this, sensor));
            holder.tvAffectedZone.setText(sensor.getAssociatedZone().getName());
            holder.tvName.setText(sensor.getName());
            state = sensor.getState();
            holder.tvStatus.setTextColor(Sensor.getColorRsrcID(MenuSelectSensor.this, sensor));
            if (state == 0 && sensor.getType() != 232)
                holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
            else
                holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
            switch (sensor.getType())
            {
                case 232:
                    Camera camera = (Camera) sensor;
                    holder.tvStatus.setText(camera.getIpAddress());
                    if (state == 2)
                        holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
                    // An empty camera name is displayed as the unknown-camera string without
                    // changing the stored name.
                    if (sensor.getName().equals(""))
                        holder.tvName.setText(MenuSelectSensor.this
                                .getString(R.string.camera_name_unknown));
                    // Icon choice: no web version gives the unknown icon, port 88 the HD icon,
                    // other ports the standard camera icon; every non-camera type uses the
                    // location icon.
                    if (camera.getWebVersion() == null)
                        holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);
                    else
                    {
                        if (camera.getPort() != 88)
                        {
                            holder.ivIcon.setImageResource(R.drawable.camera_icon);
                        }
                        else
                        {
                            holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);
                        }
                    }
                    break;
                case 211:
                    holder.ivIcon.setImageResource(R.drawable.location);
                    break;
                // Puede pasar que haya un elemento desconocido
                default:
                    holder.ivIcon.setImageResource(R.drawable.location);
                    break;
            }
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * Returns a size in dp: with true, 13 for screen type 3, 14 for type 4 and 12 otherwise;
         * with false, 16, 18 and 14. A type 211 row in state 0 on a type 3 screen therefore gets
         * 13.
         */
        private int statusTextSize(boolean phoneNotPresent)
        {
            int fontSize = 14;
            if (phoneNotPresent)
            {
                switch (mScreenType) {
                case 3:
                    fontSize = 13;
                    break;
                case 4:
                    fontSize = 14;
                    break;
                default:
                    fontSize = 12;
                    break;
                }
            }
            else
            {
                switch (mScreenType) {
                case 3:
                    fontSize = 16;
                    break;
                case 4:
                    fontSize = 18;
                    break;
                default:
                    break;
                }
            }
            return fontSize;
        }
    }


    /**
     * Views of one list row, kept as the row's tag so getView skips findViewById when a row is
     * reused.
     */
    public class SensorHolder
    {
        ImageView ivIcon;
        TextView tvStatus;
        TextView tvAffectedZone;
        TextView tvName;
    }

    /**
     * Manejador de mensajes entrantes para esta actividad.
     */
    static class IncomingHandler extends Handler
    {
        /**
         * A weak reference keeps queued messages from holding a closed activity in memory;
         * messages that arrive after it is collected are dropped.
         */
        private final WeakReference<MenuSelectSensor> mActivity;

        IncomingHandler(MenuSelectSensor activity)
        {
            mActivity = new WeakReference<MenuSelectSensor>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MenuSelectSensor menuSelectActivity = mActivity.get();
            if (menuSelectActivity != null)
            {
                menuSelectActivity.handleMessage(msg);
            }
        }
    }

    /**
     * Main-thread dispatcher for the task codes: 0 shows the alert box, 2 the connection error, 7
     * and 8 relabel the button and refresh rows after an order, 13 stores mDeactivateFlag from a
     * Boolean and relabels, 16 refreshes rows, 19 reopens the password prompt, 20 runs the order,
     * 31 redraws the list and 36 shows the invalid-camera text.
     */
    private void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // Error con una cámara o aviso preparado previamente en la caja de alertas
            case 0:
                // With a camera name in obj, arg1 picks the text and the name becomes the title;
                // without one, the box shows whatever title and message a task prepared.
                String cameraName = (String) msg.obj;
                if (cameraName != null)
                {
                    // arg1 values not listed here leave the previous title and message in place.
                    switch (msg.arg1)
                    {
                        case 1:
                            mAlertBox.setTitle(cameraName);
                            mAlertBox.setMessage(R.string.camera_conn_error_msg);
                            break;
                        case 2:
                            mAlertBox.setTitle(cameraName);
                            mAlertBox.setMessage(R.string.impossible_conn_camera_msg);
                            break;
                        case DIALOG_EMAIL_RECONFIGURATION_REQUIRED:
                            mAlertBox.setTitle(getString(R.string.attention) + " - " + cameraName);
                            mAlertBox.setMessage(R.string.camera_emails_reconfiguration_required);
                            break;
                        case DIALOG_CAMERA_LOCAL_ACCESS_NEEDED:
                            mAlertBox.setTitle(getString(R.string.attention) + " - " + cameraName);
                            mAlertBox.setMessage(R.string.camera_se_gotolocal);
                            break;
                    }
                }
                // Showing is skipped while finishing, and BadTokenException is caught, because the
                // activity window may be gone when a late task message arrives.
                if (!isFinishing())
                {
                    try
                    {
                        mAlertBox.show();
                    }
                    catch (WindowManager.BadTokenException e)
                    {
                        Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                    }
                }
                break;
            case 2:
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                try
                {
                    mAlertBox.show();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                }
                break;
            case 7:
                mBactivateSec.setText(R.string.deactivate_sec_in_all_zones);
                mAdapter.notifyDataSetChanged();
                break;
            case 8:
                mBactivateSec.setText(R.string.activate_sec_in_all_zones);
                mAdapter.notifyDataSetChanged();
                break;
            case 13:
                mDeactivateFlag = (Boolean) msg.obj;
                if (mDeactivateFlag)
                {
                    mBactivateSec.setText(R.string.deactivate_sec_in_all_zones);
                }
                else
                {
                    mBactivateSec.setText(R.string.activate_sec_in_all_zones);
                }
                break;
            case 16:
                mAdapter.notifyDataSetChanged();
                break;
            case 19:
                askForSecurityPassword(false);
                break;
            // Reached after a correct password; the order follows mDeactivateFlag just as the
            // button click does.
            case 20:
                if (mDeactivateFlag)
                    new OrderAsyncTask().execute(DEACTIVATE);
                else
                    new OrderAsyncTask().execute(ACTIVATE);
                break;
            case 31:
                showSensors();
                break;
            // La cámara no es válida
            case 36:
                mAdapter.notifyDataSetChanged();
                mAlertBox.setMessage(R.string.camera_not_valid);
                try
                {
                    mAlertBox.show();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }
}
