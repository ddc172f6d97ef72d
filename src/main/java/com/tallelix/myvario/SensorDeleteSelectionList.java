package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.camera.CGIreturnVal;
import com.tallelix.myvario.camera.CameraConnection;
import com.tallelix.myvario.camera.CameraProgram;
import com.tallelix.myvario.camera.DefaultCameraConnection;
import com.tallelix.myvario.camera.HDCameraConnection_CGI;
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

public class SensorDeleteSelectionList extends ListActivity
{
    private static final String LOG_TAG = "SensorDelete";
    private NexhoApplication mApplication = null;

    // Lista con los sensores (módulos de seguridad)
    private List<Sensor> mSensorList = null;
    private SensorAdapter mAdapter;
    private Sensor mSelectedSensor = null; // Sensor seleccionado

    /* Tipos de diálogos */
    private final int DIALOG_CONFIRM_DELETION = 1;
    private final int DIALOG_COMMAND_ERROR = 2;
    private static final int DIALOG_NO_CONNECTION = 3;
    private final int DIALOG_NO_CONNECTION_WITH_CAMERA = 4; // Sin conexión con la cámara
    private final int DIALOG_CAMERA_ERROR = 5;
    private final int DIALOG_REQUEST_PWD = 6; // Pedir password cuando la cámara responde "no autorizado"


    private int mScreenType = 0;
    private int mCurrentPosition = 0;  // Guarda la posición del scroll de la lista
    private int mTopOffset = 0;        // Guarda el top para posicionarse con ese offset

    private IncomingHandler mInHandler;	// Handler de mensajes entrantes

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.list_simple_menu);

        mApplication = (NexhoApplication) this.getApplication();

        mInHandler = new IncomingHandler(this);

        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView tv = (TextView) findViewById( R.id.textTitle );
        tv.setText( R.string.security_title );

        mScreenType = Utils.screenType(this);
    }

    @Override
    protected void onResume()
    {
        showSensors();

        // Restaura el top (posicionado en el sensor seleccionado para ser borrado)
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();

        /* Si la aplicación vuelve de segundo plano se reinicia desde la actividad principal */
        if( MyLifecycleHandler.isApplicationInBackground() )
        {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            // causa un re-inicio de la aplicación
            ComponentName mComponentName = mStartActivity.getComponent();
            Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
            startActivity(mIntent);
        }
    }

    @Override
    protected void onPause()
    {
        // The first visible index and its child's top offset are saved together. Restoring only
        // the index would snap the row to the top edge. An empty list has no child, so the offset
        // falls back to 0.
        mCurrentPosition = this.getListView().getFirstVisiblePosition();    // Índice de la posición primera (no 1,2..)
        View v = this.getListView().getChildAt(0);                          // Obtiene el primer hijo
        mTopOffset = (v == null) ? 0 : v.getTop();                          // El top del primer hijo
        super.onPause();
    }

    /**
     * Each dialog id is created once and then cached by the activity. A BadTokenException falls
     * through to the default implementation, which returns null for unknown ids.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            /* Cuadro de diálogo para confirmar la eliminación del sensor */
            case DIALOG_CONFIRM_DELETION:
                try
                {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.delete)
                            .setMessage(R.string.want_to_delete)
                            .setPositiveButton(R.string.yes_alertbox, new DialogConfirmDeletionListener())
                            .setNegativeButton(R.string.no_alertbox, new DialogStopDeletionListener())
                            .create();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e( LOG_TAG, "BadTokenException: " + e.getMessage() );
                }
                break;

            case DIALOG_COMMAND_ERROR:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.command_error_title)
                            .setMessage(R.string.command_error_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Se vuelve a intentar el borrado del sensor
                                    Log.d(LOG_TAG, "Pulsado 'SI'. El sensor se va a eliminar");
                                    // The retry reuses mSelectedSensor, so it repeats the last
                                    // chosen deletion, taking the camera path if a camera was selected.
                                    new DialogConfirmDeletionListener().onClick(dialog, which);
                                }
                            })
                            .setNegativeButton(R.string.cancel_alertbox, new DialogStopDeletionListener())
                            .create();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e( LOG_TAG, "BadTokenException: " + e.getMessage() );
                }
                break;

            /* Cuadro de diálogo: no hay conexión con el servidor */
            case DIALOG_NO_CONNECTION:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn)
                            .setMessage(R.string.check_conn)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e( LOG_TAG, "BadTokenException: " + e.getMessage() );
                }
                break;

            case DIALOG_NO_CONNECTION_WITH_CAMERA:
                try {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn_camera_title)
                            .setMessage(R.string.impossible_conn_camera_msg)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e( LOG_TAG, "BadTokenException: " + e.getMessage() );
                }
                break;

            case DIALOG_CAMERA_ERROR:
                try
                {
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.camera_conn_error_title)
                            .setMessage(R.string.camera_conn_error_msg)
                            .setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }})
                            .create();
                }
                catch (WindowManager.BadTokenException e)
                {
                    Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
                }
                break;

        }

        return super.onCreateDialog(id);
    }

    /* Listener que contesta en caso de pulsar "Eliminar" de confirmación a la eliminación del sensor */
    private class DialogConfirmDeletionListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "Pulsado 'SI'. El sensor se va a eliminar");
            // Type 232 marks a camera. Those rows come from getAllCameras and are Camera
            // instances, which makes the cast valid, and they take the camera deletion path.
            if( mSelectedSensor.getType() == 232 )
            {
                Camera camera = (Camera) mSelectedSensor;
                new DeleteCameraTask().execute(camera);
            }
            else
            {
                new DeleteAsyncTask().execute(mSelectedSensor);
            }
        }
    }

    /* Listener que contesta en caso de pulsar "Cancelar" de confirmación a la eliminación del sensor */
    private class DialogStopDeletionListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int whichButton)
        {
            Log.d(LOG_TAG, "Pulsado 'NO'. El sensor no se va a eliminar");
        }
    }

    /* Clase que contiene los datos de cada fila del listado de sensores */
    public class ViewHolder
    {
        ImageView ivIcon;
        TextView tvStatus;    // Estado actual del sensor
        TextView tvAffectedZone; //Nombre de la zona a la que afecta el sensor
        TextView tvName; // Nombre del sensor
    }

    /* Carga el listado de sensores */
    private List<Sensor> getSensors()
    {
        // Sensors and cameras share one list, with the cameras appended after the sensors. A null
        // result from either query is treated as empty, so this never returns null.
        List<Sensor> securityModules = mApplication.getDbHelper().getSensors();
        List<Camera> cameraList = mApplication.getDbHelper().getAllCameras();

        // Añadir la lista de sensores y la de cámaras si corresponde
        if (securityModules == null)
            securityModules = new ArrayList<Sensor>();
        if (cameraList != null)
            securityModules.addAll(cameraList);

        return securityModules;
    }

    /* Carga los sensores dados de alta en el listado */
    private void showSensors()
    {
        mSensorList = getSensors();
        if( mSensorList != null)
        {
            mAdapter = new SensorAdapter(this, mSensorList);
            setListAdapter(mAdapter); // Añade el listado
        }
        else
            Log.d(LOG_TAG, "No hay módulos de seguridad");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.d(LOG_TAG, "Seleccionado para borrar el sensor " + String.valueOf(position + 1));

        // The selection is remembered here and read later by the dialog listeners, the tasks and
        // the refresh handler. Those depend on it still pointing at the row being deleted.
        mSelectedSensor = (Sensor)l.getItemAtPosition(position);

        // Confirma la eliminación del módulo de seguridad
        showDialog(DIALOG_CONFIRM_DELETION);
    }

    // Pide la contraseña para entrar a la cámara (utilizada para restaurar los valores de fábrica)
    private void askForPassword(boolean invalidPwd)
    {
        final EditText edittext = new EditText(this);
        // Raw input-type flags. The password transformation below masks the text on screen
        // regardless of them.
        edittext.setInputType(524464);
        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());

        AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        adb.setTitle(R.string.camera_pwd);
        adb.setView(edittext);

        adb.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) { }
        });
        adb.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String pwd = edittext.getText().toString();
                RestoryFactorySettingsForCameraTask task = new RestoryFactorySettingsForCameraTask();
                task.setPwd( pwd );
                task.setCamera( (Camera)mSelectedSensor );
                task.execute();
            }
        });

        adb.show();
    }

    /**
     * Restaura los valores por defecto de fábrica de la cámara,
     * muestra un cuadro de progreso durante la operación.
     */
    private class RestoryFactorySettingsForCameraTask extends AsyncTask<Void, Integer, Integer>
    {
        private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this, R.style.MyDialogTheme);
        private String pwd;         // Guarda el password (poder pedirlo si la cámara no autoriza)
        private Camera cam;

        public void setPwd( String pwd )
        {
            this.pwd = pwd;
        }

        public void setCamera( Camera cam )
        {
            this.cam = cam;
        }

        protected void onPreExecute()
        {
            dialog.setMessage(getString(R.string.progress_connecting_with_camera));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground( Void... params )
        {
            /* Asignar el password si está como parámetro */
            Camera camera = cam;
            if( pwd != null )
                camera.setPwd( pwd );

            /* Regular SD camera */
            if( camera.getPort() != 88 )
            {
                CameraConnection camConnection;
                try
                {
                    camConnection = CameraConnection.createConnection(camera, mApplication.getConnection());
                }
                catch (UnknownHostException e1)
                {
                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                    return null;
                }

                HttpResponse httpResponse = camConnection.restoreFactoryCGI();

                if (httpResponse == null)
                {
                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                    return null;
                } else
                {
                    // Comprobar el código de respuesta
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (statusCode == 200)
                    {
                        try {
                            // The body is read only to consume the response entity, and the text
                            // is not used. A read error is ignored because the reset was already
                            // acknowledged.
                            EntityUtils.toString(httpResponse.getEntity());
                        } catch (IOException e) { }
                    }
                    else if (statusCode == 401)   // Unauthorized, momento en el cual preguntar por la contraseña
                    {
                        publishProgress(DIALOG_REQUEST_PWD);
                    }
                    else
                    {
                        publishProgress(DIALOG_CAMERA_ERROR);
                    }
                }
            }
            /**
             *  HD camera
             */
            else
            {
                Log.i(LOG_TAG, "- - - - HD camera en IP:" + camera.getIpAddress());
                HDCameraConnection_CGI hdCameraCgi = new HDCameraConnection_CGI(Camera.DEFAULT_USER, camera.getPwd() );    // Generar la conexión HTTP

                String localCameraIpAddress = null;
                // A null address means no route to the camera was found, and it is reported like
                // an unknown host in the other branch.
                localCameraIpAddress = DefaultCameraConnection.getConnectionAddress(mApplication.getConnection(), camera);

                if (localCameraIpAddress == null)
                {
                    publishProgress(DIALOG_NO_CONNECTION_WITH_CAMERA);
                    return null;
                }

                CGIreturnVal retVal = hdCameraCgi.hdCameraCGI_restoreToFactoryDefaults(localCameraIpAddress, camera.getPort());
                if( retVal.getReturnCode() != 200 )
                {
                    if (retVal.getReturnCode() == 401)   // Unauthorized, momento en el cual preguntar por la contraseña
                    {
                        publishProgress(DIALOG_REQUEST_PWD);
                    }
                    else
                    {
                        publishProgress(DIALOG_CAMERA_ERROR);
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);

            // The password prompt is built fresh each time with askForPassword, not through
            // showDialog, so DIALOG_REQUEST_PWD has no case in onCreateDialog.
            if( progress[0].intValue() == DIALOG_REQUEST_PWD )
            {
                askForPassword( false );
            }
            else
                showDialog(progress[0].intValue());
        }

        protected void onPostExecute(Integer result)
        {
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "RestoryFactorySettingsForCameraTask", e);
            }

            // Every path in doInBackground returns null, so in practice no message is sent from
            // here.
            if (result != null)
                mInHandler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }
    }

    /**
     *  Tarea asíncrona para borrar una cámara. Borra base de datos y envía mensaje para refrescar la lista
     */
    private class DeleteCameraTask extends AsyncTask<Camera, Integer, Integer>
    {
        private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this, R.style.MyDialogTheme);

        protected void onPreExecute()
        {
            dialog.setMessage( getString(R.string.waiting_for_module) );
            dialog.setCancelable( false );
            dialog.setIndeterminate( true );
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground( Camera... params )
        {
            Camera camera = params[0];
            /* Enviar el comando para la anulación de la cámara */
            String response;
            // The camera command carries the zone code and the last field of the camera IP, for
            // example "OPZD232,5,20/".
            String cmd = "OPZD232,"
                    + String.valueOf(camera.getAssociatedZone().getCode())
                    + ","
                    + camera.getLastIPField()
                    + "/";

            /* Petición al servidor */
            response = mApplication.getConnection().sendDataAndRcvResp(cmd, 5, 5000);

            if( response == null )
            {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            }
            Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);

            switch( respCode )
            {
                // The server is told first, and local records change only after OPOK, so a failed
                // or unknown reply leaves the database untouched.
                case OPOK:              // Registro correcto
                    // Refrescar la lista
                    mInHandler.sendEmptyMessage(IncomingHandler.REFRESH_SENSOR_LIST_MSG);

                    // Marcar la base de datos como modificada
                    DataBaseHelper dbh = mApplication.getDbHelper();
                    // The database is flagged as modified before the row is deleted.
                    dbh.updateSynchronism(1);

                    // Borrar registro en la base de datos
                    dbh.delete(camera);

                    // Si tenia programación entonces se borra
                    CameraProgram program = dbh.getCameraProgram( camera.getIpAddress() );
                    if( program != null )
                    {
                        dbh.deleteCameraProgram( camera.getIpAddress() );
                        dbh.deleteCameraProgramDays(program.getId());
                    }

                    // Enviar mensaje al handler para restaurar la cámara a valores de fábrica
                    mInHandler.obtainMessage( IncomingHandler.DELETE_LINKS_MSG, camera ).sendToTarget();
                    break;

                default:
                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                    publishProgress(DIALOG_COMMAND_ERROR);
                    break;
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            showDialog(progress[0].intValue());
        }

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
                Log.e(LOG_TAG, "DeleteCameraTask", e);
            }

            if (result != null)
                mInHandler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }

    }

    /**
     *  Tarea asíncrona para borrar un sensor. Borra base de datos y envía mensaje para refrescar la lista
     */
    private class DeleteAsyncTask extends AsyncTask<Sensor, Integer, Integer>
    {
        private ProgressDialog dialog = new ProgressDialog(SensorDeleteSelectionList.this, R.style.MyDialogTheme);

        protected void onPreExecute()
        {
            dialog.setMessage( getString(R.string.waiting_for_module) );
            dialog.setCancelable( false );
            dialog.setIndeterminate( true );
            dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground( Sensor... params )
        {
            Sensor sensor = params[0];
            int casiluestoPosition;

            // Obtener la posición del sensor a borrar dentro de la secuencia
            casiluestoPosition = getSecModulePosition(sensor);
            // The order of these checks matters. A real position is always 729 or more, so 3 and 2
            // can only be the error codes from getSecModulePosition.
            if( casiluestoPosition == 3 )    // No hay conexión con la central
            {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            }
            else if( casiluestoPosition == 2 )  // Zona no atendida, respuesta incorrecta o tipo de sensor desconocido
            {
                publishProgress(DIALOG_COMMAND_ERROR);
                return null;
            }

            /* Enviar el comando para la anulación del sensor */
            String response;
            // Writes 0 to the sensor's slot, for example "OPMW851,0/". The slot comes straight
            // from getSecModulePosition, so that method's numbering and the panel's layout must
            // agree.
            String cmd = "OPMW"
                    + String.valueOf(casiluestoPosition)
                    + "," + String.valueOf(0)           // Datos a 0
                    + "/";

            /* Petición al servidor */
            response = mApplication.getConnection().sendDataAndRcvResp(cmd, 5, 5000);

            if( response == null )
            {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            }
            Constants.ServerRespCode respCode = DirectMessage.getRespCode(response);

            switch( respCode )
            {
                case OPOK:              // Borrado correcto
                    // Borrar registro en la base de datos
                    String sql2 = "moduleType=" + sensor.getType() + " AND " + "associatedZone=" + sensor.getAssociatedZone().getCode();
                    int rowsAffected2 = mApplication.getDb().delete("SecurityModule", sql2, null);

                    // Borrado correcto
                    if (rowsAffected2 > 0)
                    {
                        mInHandler.sendEmptyMessage(IncomingHandler.REFRESH_SENSOR_LIST_MSG);
                    }

                    break;

                default:
                    Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                    publishProgress(DIALOG_COMMAND_ERROR);
                    break;
            }

            return null;
        }

        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);

            showDialog(progress[0].intValue());
        }

        protected void onPostExecute(Integer result)
        {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "DeleteAsyncTask", e);
            }

            if (result != null)
                mInHandler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }

    }

    private class SensorAdapter extends BaseAdapter
    {
        List<Sensor> fullList;
        private LayoutInflater mInflater;

        public SensorAdapter(Context context, List<Sensor> fullList)
        {
            this.fullList   = fullList;
            mInflater       = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A recycled row without a holder tag is inflated again instead of being cast.
            if( convertView == null || (convertView.getTag() == null) )
            {
                convertView = mInflater.inflate(R.layout.sensor_select_row, parent, false);
                holder = new ViewHolder();

                holder.ivIcon           = (ImageView) convertView.findViewById(R.id.iv_sensor_row);
                holder.tvStatus         = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
                holder.tvAffectedZone   = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
                holder.tvName           = (TextView) convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Sensor sensor = (Sensor) getItem(position);
            holder.tvStatus.setText( Sensor.getStateAsString(SensorDeleteSelectionList.this, sensor) );
            holder.tvAffectedZone.setText( sensor.getAssociatedZone().getName() );
            holder.tvName.setText( sensor.getName() );

            // Cambiando el color y el texto dependiendo del estado
            int state = sensor.getState();
            holder.tvStatus.setTextColor(Sensor.getColorRsrcID(SensorDeleteSelectionList.this, sensor));
            // Cameras and sensors in a non-zero state use the larger status size. A camera in
            // state 2 is then switched back to the smaller size below.
            if( state != 0 || sensor.getType() == 232 )
            {
                holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));
            }
            else
                holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));

            // Poniendo el icono representativo del tipo de sensor
            int typeOfSensor = sensor.getType();
            switch (typeOfSensor)
            {
                case 211:
                    holder.ivIcon.setImageResource(R.drawable.location);
                    break;

                /** Camera */
                case 232:
                    Camera cam = (Camera) sensor;
                    // Poniendo la IP como estado
                    holder.tvStatus.setText(cam.getIpAddress());
                    if(state == 2 )
                        holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));

                    // Cambiando el nombre a "Nombre desconocido" si no tiene
                    if( sensor.getName().equals("") )
                        holder.tvName.setText( getString(R.string.camera_name_unknown) );

                    // Cameras with no web version get the unknown icon first, whatever their port.
                    // Port 88 selects the HD icon only when a version is known.
                    if( cam.getWebVersion() == null )
                        holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);
                    else if(cam.getPort() != 88)
                        holder.ivIcon.setImageResource(R.drawable.camera_icon);
                    else
                    {
                        /** Camera HD */
                        holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);
                    }
                    break;

                default:
                    holder.ivIcon.setImageResource(R.drawable.location);
                    break;
            }

            convertView.setTag(holder);

            return convertView;
        }

        // Tamaño del texto de estado según el tipo de pantalla
        private int statusTextSize( boolean sensor )
        {
            int valor = 14;

            if( sensor )
                switch (mScreenType)
                {
                    case 3:
                        valor = 13;
                        break;
                    case 4:
                        break;
                    default:
                        valor = 12;
                        break;
                }
            else
                switch (mScreenType)
                {
                    case 3:
                        valor = 16;
                        break;
                    case 4:
                        valor = 18;
                        break;
                    default:
                        break;
                }


            return valor;
        }
    }

    /**
     * Clase que recibe los mensajes de las tareas asíncronas.
     */
    static class IncomingHandler extends Handler
    {
        /* Constantes manejo de mensajes */
        final static int REFRESH_SENSOR_LIST_MSG = 16; // Refrescar la lista

        /* Constantes mensajes de borrado de cámara */
        final static int DELETE_LINKS_MSG = 34;        // Al borrar una cámara se restaura a valores de fábrica

        /* Referencia débil a la actividad */
        private final WeakReference<SensorDeleteSelectionList> mActivity;

        IncomingHandler( SensorDeleteSelectionList activity )
        {
            mActivity = new WeakReference<SensorDeleteSelectionList>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SensorDeleteSelectionList activity = mActivity.get();
            if( activity != null ) 
            {
            	activity.handleMessage( msg );
            }
        }         
    }

    // Manejar el mensaje que llega al handler
    private void handleMessage( Message msg )
    {
        switch (msg.what)
        {
            /**
             *  Mensaje para refrescar la lista de sensores.
             */
            case IncomingHandler.REFRESH_SENSOR_LIST_MSG:
                // Removes only the first entry whose type and zone match the current selection.
                // The loop breaks right after remove, which avoids a
                // ConcurrentModificationException from changing the list while iterating it.
                for( Sensor s : mSensorList )
                {
                    if( s.getType() == mSelectedSensor.getType() &&
                            ( s.getAssociatedZone().getCode() == mSelectedSensor.getAssociatedZone().getCode()) )
                    {
                        mSensorList.remove(s);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                break;

            /**
             * Restaurar a valores de fábrica una cámara borrada
             */
            case IncomingHandler.DELETE_LINKS_MSG:
                // The message carries the deleted camera itself, so the reset does not depend on
                // mSelectedSensor still being set.
                Camera cam = (Camera) msg.obj;

                RestoryFactorySettingsForCameraTask task = new RestoryFactorySettingsForCameraTask();
                task.setCamera(cam);
                task.execute();
                break;
        }
    }

    /**
     * Devuelve la posición en la secuencia de los sensores para programarlo
     * -> 2 si la zona asociada no es atendida, la respuesta es incorrecta o el tipo es desconocido,
     *    3 si hubo un error de red
     *
     * @param sensor sensor
     * @return La posición en la secuencia o un código de error (2 o 3)
     */
    private int getSecModulePosition(Sensor sensor)
    {
        // Starts at 2, the "not served" code; every path that finds no usable slot returns 2 or
        // resets to it. The caller treats 2 and 3 as errors, so the smallest valid result must
        // stay above 3. The smallest valid result is 1 + 8 + 720 = 729.
        int position = 2;

        String cmd = "OPS2/";

        /* Petición al servidor */
        String response = mApplication.getConnection().sendDataAndRcvResp(cmd, 5, 5000);

        if( response == null )
        {
            return 3;
        }

        // Anything but the exact "OPOK,OPS2," prefix counts as a bad reply and gives code 2, not a
        // network error. This includes an empty string and an error reply from the server.
        if( !response.startsWith("OPOK,OPS2,") ) // por si acaso error en la recepción
        {
            return 2;
        }
        /* Agrupar en una lista las zonas asociadas a los sensores */
        response = response.substring("OPOK,OPS2,".length());
        if( response.length() == 0 ) return 2;  // Ninguna zona atendida
        // The rest of the reply is a comma list of zone codes. Index i (1-based) is the group slot
        // of that zone. A non-numeric entry makes Integer.parseInt throw NumberFormatException,
        // and nothing here catches it.
        String[] groupZones = response.split(",");

        int associatedZone = sensor.getAssociatedZone().getCode();

        /* Verificar el origen del sensor (Zona asociada a la que pertenece) */
        int iterator = 1;
        // Bucle hasta encontrar el grupo de sensores correspondientes que coincida con la zona
        while( iterator <= groupZones.length && Integer.parseInt(groupZones[iterator - 1]) != associatedZone ) iterator++;

        if (iterator > groupZones.length) return 2;  // La zona NO es atendida
        else   // La zona SI es atendida
        {
            // Worked example: zone found in the 3rd entry and type 212 gives 3 + 8 + 840 = 851.
            position = iterator + 8; // Posición del grupo de la zona desplazada 8 posiciones

            // Verificar la posición en la secuencia según el tipo de sensor
            switch (sensor.getType())
            {
                case 211:
                    position+= 720;
                    break;
                case 212:
                    position+= 840;
                    break;
                case 213:
                    position+= 960;
                    break;
                case 214:
                    position+= 1080;
                    break;
                case 225:
                    position+= 1200;
                    break;
                case 226:
                    position+= 1320;
                    break;
                case 227:
                    position+= 1440;
                    break;
                case 228:
                    position+= 1560;
                    break;
                case 229:
                    position+= 1680;
                    break;
                case 230:
                    position+= 1800;
                    break;
                default:
                    position = 2;
                    break;
            }
        }

        return position;
    }
}
