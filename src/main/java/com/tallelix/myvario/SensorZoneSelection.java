/*
 * Lets the user pick a zone for a security module of the type passed in the "Sensor" extra, or
 * create a new zone, keeping the local SQLite tables and the server reached through
 * mApplication.getConnection() in step. Tapping a zone either starts the camera setup activities
 * for type 232 or runs AddSensorAsyncTask, which sends an OPZI command and records the module.
 * Creating a zone goes from SensorAddNewZone's result through CheckSyncAsyncTask, which compares
 * sync ids, to AddZoneAsyncTask, which writes the zone to the server and the database. Each
 * background task reports an integer code to IncomingHandler, which runs handleMessage on the main
 * thread. The shared mAlertBox carries the text the tasks set for code 0.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.myvario.camera.CameraSelectionList;
import com.tallelix.myvario.camera.CameraTypeDialog;
import com.tallelix.myvario.camera.camGetQRcode;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SensorZoneSelection extends ListActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * three child activities apart.
     */
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_TYPEOFCAMERA = 3;

    private static final String LOG_TAG = "SensorZoneSelection";
    public static final int REQUEST_ZONE = 1;

    /**
     * Module type read from the "Sensor" extra; -1 means the extra was missing. It filters the
     * zones in onStart and is sent in the OPZI command.
     */
    private int mSensorType;

    private TextView mTVtype;
    private Button mBnewZone;

    private NexhoApplication mApplication = null;
    /**
     * The adapter holds this same list object, so adding to it and calling notifyDataSetChanged
     * shows the new row; onStart replaces it on each start.
     */
    private List<Zone> mZones = new ArrayList<>();
    private Cursor mCursor = null;

    private ZoneAdapter mAdapter;
    /**
     * One shared builder: the tasks set its title and message inside doInBackground, and
     * handleMessage code 0 shows whatever text was set last. Each show() creates a new dialog from
     * it.
     */
    private AlertDialog.Builder mAlertBox;

    /**
     * Zone name returned by SensorAddNewZone, kept until handler code 15 passes it to
     * AddZoneAsyncTask.
     */
    private String mNewZonename = null;
    /**
     * Zone tapped last; forwarded as the "zones" extra to the camera activities.
     */
    private Zone mZoneChoice = null;
    private IncomingHandler mInHandler;

    /**
     * Scroll state saved in onPause and restored in onResume: the first visible row and its top
     * pixel offset.
     */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Título de ventana personalizado
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // The custom title feature has to be requested before the content view is set, as Android
        // requires; the title layout itself is installed only after that, through setFeatureInt.
        setContentView(R.layout.sensor_zone_selection);

        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);

        createAlertBox();

        Intent recdIntent = getIntent();
        mSensorType = recdIntent.getIntExtra("Sensor", -1);
        // Without a type there is nothing to filter or send, so the activity closes before any
        // view is set up.
        if (mSensorType == -1) {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            finish();
            return;
        }

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.security_title);

        mTVtype = (TextView) findViewById(R.id.tv_sensor_type_select_zone_menu);
        mBnewZone = (Button) findViewById(R.id.b_sensor_zone_selection_new_zone);

        mTVtype.setText(Sensor.getSensorTypeAsString(this, mSensorType));

        setListeners();
    }

    @Override
    protected void onStart() {
        // Zones are reloaded on every start. A null result gives an empty list, and the adapter
        // set earlier, if any, is left in place.
        mZones = Zone.getAllZones(mApplication.getDb(), mSensorType);
        if (mZones == null) {
            mZones = new ArrayList<>();
            Log.d(LOG_TAG, "No hay zonas con módulos");
        } else {
            mAdapter = new ZoneAdapter(this, mZones);
            setListAdapter(mAdapter);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Restores the saved scroll. Example: row 5 saved with offset -20 is shown again with its
        // top 20 px above the list edge.
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();
        // When the lifecycle helper reports a return from the background, the task is restarted at
        // MainActivity; makeRestartActivityTask sets NEW_TASK and CLEAR_TASK, so this activity's
        // task is cleared.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            Intent i = Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
                    .getComponent());
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        mCurrentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // getChildAt(0) is null when no rows are laid out, so the offset falls back to 0.
        mTopOffset = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mZoneChoice = (Zone) l.getItemAtPosition(position);
        Log.d(LOG_TAG, "Seleccionada zona para añadir sensor: " + mZoneChoice.getName());

        // Type 232 first asks for a camera kind through CameraTypeDialog; every other type sends
        // the add command at once.
        if (mSensorType == 232) {
            Intent i = new Intent(SensorZoneSelection.this, CameraTypeDialog.class);
            startActivityForResult(i, REQUEST_TYPEOFCAMERA);
        } else {
            AddSensorAsyncTask addMod = new AddSensorAsyncTask();
            addMod.execute(mZoneChoice);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);

        switch (requestCode) {
            // A new zone name triggers the sync check; zone creation itself only starts if the
            // handler later gets code 15.
            case REQUEST_ZONE:
                if (resultCode == RESULT_OK) {
                    mNewZonename = data.getStringExtra("ZoneName");
                    // A missing name returns early, which also skips the adapter refresh and the
                    // super call.
                    if (mNewZonename == null) return;

                    CheckSyncAsyncTask checkSync = new CheckSyncAsyncTask();
                    checkSync.execute();

                }
                mAdapter.notifyDataSetChanged();
                break;
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    Log.i(LOG_TAG, "---------> Cámara Instalada OK(!)");
                    Toast.makeText(getApplicationContext(), R.string.op_success, Toast.LENGTH_LONG).show();

                    // A successful camera install ends this screen with RESULT_OK for its caller.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case REQUEST_TYPEOFCAMERA:
                // Result 1 (logged as MJPEG) opens CameraSelectionList and 2 (logged as HD) opens
                // camGetQRcode. Both receive the chosen zone and report back under REQUEST_CAMERA,
                // so their success finishes this activity; any other code only logs.
                if (resultCode == 1) {
                    Log.i(LOG_TAG, "----> Seleccionada MJPEG");
                    Intent j = new Intent(SensorZoneSelection.this, CameraSelectionList.class);
                    j.putExtra("zones", mZoneChoice);
                    startActivityForResult(j, REQUEST_CAMERA);

                } else if (resultCode == 2) {
                    Log.i(LOG_TAG, "----> Seleccionada HD");
                    Intent j = new Intent(SensorZoneSelection.this, camGetQRcode.class);
                    j.putExtra("zones", mZoneChoice);
                    startActivityForResult(j, REQUEST_CAMERA);

                } else {
                    Log.i(LOG_TAG, "----> CANCELADA SELECCION <----");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inserts a Zone row with the given identifier and name; returns false when insertOrThrow
     * raises SQLiteException, and the calling task then returns 21.
     */
    private boolean addZoneInDB(int id, String name) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("identifier", id);
            cv.put("name", name);
            mApplication.getDb().insertOrThrow("Zone", null, cv);
            Log.d(LOG_TAG, "Nueva zona añadida en la base de datos");
            return true;
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes 0 to 3 position registers and then 10 module registers for the zone slot (8 + its
     * position), stopping at the first failure. With slot 12: positions 132, 252, 372; modules
     * 732, 852, up to 1812.
     */
    private Constants.ServerRespCode cleanModulePositions(int zoneId) {
        //Zona. Registro donde empiezan los datos de la zona(grupo)
        int initGroup = zoneId;

        //Borrar términos relacionados con posición
        for (int i = 1; i <= 3; i++) {
            int zonePos = initGroup + (120 * i);
            String command = "OPMW" + zonePos + ",0";
            String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);
            // A null response counts as a connection error and a reply without the OPOK prefix as
            // an operation error; either one ends the method with the remaining registers
            // unwritten.
            if (response == null) return Constants.ServerRespCode.CONN_ERR;
            else if (!isSuccesfulOperation(response)) return Constants.ServerRespCode.OPER;
        }

        //Modules. Registro donde empiezan los datos de los módulos de la zona(grupo)
        initGroup += 600;
        for (int i = 1; i <= 10; i++) {
            int windowsSensor = initGroup + (120 * i);
            String command = "OPMW" + windowsSensor + ",0";
            String response = mApplication.getConnection().sendDataAndRcvResp(command, 5, 5000);
            if (response == null) return Constants.ServerRespCode.CONN_ERR;
            else if (!isSuccesfulOperation(response)) return Constants.ServerRespCode.OPER;
        }

        return Constants.ServerRespCode.OPOK;

    }

    /**
     * The OK button has an empty listener, so pressing it only dismisses the dialog.
     */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Walks the identifiers in ascending order and returns the lowest unused one from 1 up.
     * Example: 1, 2, 4 matches 1 and 2, making i 3, then stops at 4 and returns 3. An empty table
     * returns 1.
     */
    private int getFirstAvailableID() {
        Cursor c = null;
        int i = 1;
        try {
            String[] columnName = {"identifier"};
            c = mApplication.getDb().query("Zone", columnName, null, null,
                    null, null, "identifier ASC");

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // A duplicate is neither equal to nor greater than the advanced i, so it is
                    // skipped: 1, 1, 2 still yields 3.
                    if (c.getInt(0) == i) i++;
                    else if (c.getInt(0) > i) break;
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any error gives 0, which AddZoneAsyncTask rejects through its id <= 0 check.
            return 0;
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return i;
    }

    /**
     * Callers check for a null response first; only the "OPOK" prefix counts as success.
     */
    private boolean isSuccesfulOperation(String response) {
        return response.startsWith("OPOK");
    }

    private void setListeners() {
        mBnewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SensorZoneSelection.this, SensorAddNewZone.class);
                startActivityForResult(intent, REQUEST_ZONE);
            }
        });
    }

    /**
     * Runs before each zone creation. Returns 2 for no reply, 15 when the local and server sync
     * ids agree or no local id exists, 0 for an alert, and null after reporting an exception.
     */
    private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog dialog = new ProgressDialog(SensorZoneSelection.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.connecting_nexho));
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(true);
            this.dialog.show();
            super.onPreExecute();
        }


        @Override
        protected Integer doInBackground(Void... params) {

            String serverMsg = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 5000);
            // No reply from the server gives 2, the connection error alert.
            if (serverMsg == null) return 2;

            String[] response = serverMsg.split(",");

            // Only replies with this prefix are parsed; for example "OPOK,OPS1,37" splits into
            // three fields and response[2] gives server sync id 37.
            if (serverMsg.startsWith("OPOK,OPS1,")) {
                Constants.ServerRespCode whichResp = DirectMessage.getRespCode(serverMsg);
                switch (whichResp) {
                    case OK_PARAM:
                        int server_syncid = Integer.parseInt(response[2]);
                        int app_syncid;

                        Cursor cursor = null;
                        try {
                            String[] columnName = {"synchronizationId"};
                            cursor = mApplication.getDb().query("General", columnName, null, null,
                                    null, null, null);
                            // With no General row, 15 is returned and zone creation goes ahead as
                            // if the ids matched.
                            if (!cursor.moveToFirst()) return 15;

                            app_syncid = cursor.getInt(0);
                            Log.d(LOG_TAG, "App_SyncId " + String.valueOf(app_syncid) + " y Server_syncId "
                                    + String.valueOf(server_syncid));
                            // A mismatch returns 0, so the handler shows the resynchronization
                            // alert and no zone is created; a match returns 15, which starts
                            // AddZoneAsyncTask.
                            if (app_syncid != server_syncid) {
                                Log.d(LOG_TAG, "Sincronización con la centralita necesaria");
                                mAlertBox.setTitle(R.string.resynchronization_title);
                                mAlertBox.setMessage(R.string.resynchronization_msg);
                                return 0;
                            } else {
                                return 15;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The exception goes to the handler as message 21 with the exception
                            // as its object; returning null keeps onPostExecute from sending a
                            // second message.
                            mInHandler.obtainMessage(21, ex).sendToTarget();
                            return null;
                        } finally {
                            if (cursor != null && !cursor.isClosed()) cursor.close();
                        }

                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 0;
                }
            } else {
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                // Only a reply without the "OPOK,OPS1," prefix sets the application's
                // communications-blocked flag; the default case above does not.
                mApplication.setCommunicationsBlocked(true);
                return 0;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Dismissing a dialog whose window is no longer attached throws
                // IllegalArgumentException, so it is caught and logged.
                if (this.dialog.isShowing()) this.dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "CheckSyncAsyncTask.onPostExecute()", ex);
            }
            // A null result means a message was already sent from doInBackground or none is
            // needed.
            if (result != null) mInHandler.sendEmptyMessage(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Asks the server to add a module of mSensorType to the given zone and mirrors it in
     * SecurityModule. Returns 22 on success, which finishes the activity, 2 for no reply, 21 when
     * the local insert fails and 0 for a refusal.
     */
    private class AddSensorAsyncTask extends AsyncTask<Zone, Void, Integer> {
        private ProgressDialog dialog = new ProgressDialog(SensorZoneSelection.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.waiting_for_module));
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(true);
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Zone... params) {
            Zone zone = params[0];

            // Example: type 40 and zone code 3 give "OPZI40,3,1/".
            String command = "OPZI" + String.valueOf(mSensorType) + "," + String.valueOf(zone.getCode()) + ",1/";
            String response = mApplication.getConnection().sendDataAndRcvResp(command,
                    5, 45000);

            if (response == null) return 2;

            Constants.ServerRespCode whichResp = DirectMessage.getRespCode(response);
            switch (whichResp) {
                case OPOK:
                    final String where = "moduleType=" + mSensorType + " AND associatedZone="
                            + zone.getCode();
                    mCursor = mApplication.getDb().query("SecurityModule", null, where, null, null, null, null);

                    // A row is inserted only when none exists for this type and zone, so adding
                    // the same module again does not duplicate it.
                    if (!mCursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put("moduleType", mSensorType);
                        values.put("name", Sensor.getSensorTypeAsString(SensorZoneSelection.this, mSensorType));
                        values.put("state", 1);
                        values.put("associatedZone", zone.getCode());

                        long code = mApplication.getDb().insert("SecurityModule", null, values);

                        if (code < 0) {
                            Log.e(LOG_TAG, "Error al insertar sensor");
                            return 21;
                        }
                    }

                    // The sync id goes up by 1 whether or not a row was inserted;
                    // CheckSyncAsyncTask later compares this column with the server's value.
                    String cversion = "UPDATE General SET synchronizationId = synchronizationId + 1";
                    mApplication.getDb().execSQL(cversion);
                    return 22;

                default:
                    Log.d(LOG_TAG, "Imposible añadir sensores");
                    mAlertBox.setTitle(R.string.op_err);
                    mAlertBox.setMessage(R.string.impossible_add_mod);
                    return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (this.dialog.isShowing()) this.dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "AddSensorAsyncTask.onPostExecute()", ex);
            }
            if (result != null) mInHandler.sendEmptyMessage(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Creates a zone: checks the zone count, picks a free identifier, writes it to the server,
     * then adds it to the list and database and clears its registers. Returns 16 to refresh the
     * list, 2 for no reply, 0 for an alert and 21 for local errors.
     */
    private class AddZoneAsyncTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog dialog = new ProgressDialog(SensorZoneSelection.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.creating_zone));
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(true);
            this.dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String name = params[0];

            // The zone count sets the register slot: a count of 3 passes both checks and becomes
            // slot 12.
            int lowerByte = Zone.getNumberOfZones(2111, mApplication.getDb());
            if (lowerByte < 0) {
                Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
                return 21;
            } else if (lowerByte >= 120) {
                mAlertBox.setTitle(R.string.max_number_of_zones_title);
                mAlertBox.setMessage(R.string.max_number_of_zones_msg);
                return 0;
            } else {
                lowerByte += 9;
            }

            /* Se obtiene el primer identificador libre */
            final int id = getFirstAvailableID();
            // Valid identifiers run from 1 to 120; 0 from getFirstAvailableID's error path also
            // fails here.
            if (id <= 0 || id > 120) {
                Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
                return 21;
            }

            // Example: slot 12 and identifier 4 give "OPMW12,4".
            String command = "OPMW" + lowerByte + ","
                    + id;
            String response = mApplication.getConnection().sendDataAndRcvResp(command,
                    5, 5000);

            if (response == null) return 2;
            if (!isSuccesfulOperation(response)) {
                Log.d(LOG_TAG, "No se ha podido realizar creación de la zona");
                mAlertBox.setMessage(R.string.op_err);
                return 0;
            }

            // The zone is added to the list shown by the adapter before the database insert, so it
            // stays listed even if the insert fails and 21 is returned. The list and its adapter
            // are changed on the UI thread, because this runs inside doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mZones.add(new Zone(id, name));
                    mAdapter.notifyDataSetChanged();
                }
            });

            // After a successful insert the sync id goes up by 4 and the slot's registers are
            // cleared. Every result of cleanModulePositions, connection error included, ends with
            // 16.
            if (addZoneInDB(id, name)) {
                String cversion = "UPDATE General SET synchronizationId = synchronizationId + 4";
                mApplication.getDb().execSQL(cversion);

                /* Limpiar posiciones de los módulos en memoria de centralita */
                Constants.ServerRespCode opCode = cleanModulePositions(lowerByte);
                if (opCode == Constants.ServerRespCode.OPER) {
                    Log.e(LOG_TAG, "Error limpiando los módulos en la memoria de la centralita");
                    return 16;
                }
                return 16;
            }

            // A failed insert returns 21, which handleMessage has no case for, so no alert is
            // shown.
            return 21;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (this.dialog.isShowing()) this.dialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "AddZoneAsyncTask.onPostExecute()", ex);
            }
            if (result != null) mInHandler.sendEmptyMessage(result);
            super.onPostExecute(result);
        }
    }

    /**
     * List adapter over the zones, reusing row views through ViewHolder tags.
     */
    private class ZoneAdapter extends BaseAdapter {
        List<Zone> fullZoneList;

        private LayoutInflater mInflater;

        public ZoneAdapter(Context context, List<Zone> list) {
            this.fullZoneList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return fullZoneList.size();
        }

        @Override
        public Object getItem(int index) {
            return fullZoneList.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The row position serves as the item id.
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view without a holder tag is treated like a missing one and inflated
            // again.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.simple_icon_row, null);
                viewHolder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_simple_icon_row);
                // Every row shows the same icon, so it is set only when a row is inflated.
                viewHolder.ivIcon.setImageResource(R.drawable.icn_seguridad);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The zone and its name are rebound on each call because a reused row may have shown
            // another zone.
            viewHolder.zone = (Zone) getItem(index);
            viewHolder.tvZoneName.setText(viewHolder.zone.getName());
            convertView.setTag(viewHolder);
            return convertView;
        }
    }

    private class ViewHolder {
        Zone zone;
        ImageView ivIcon;
        TextView tvZoneName;
    }

    /* GESTIÓN DE MENSAJES */
    static class IncomingHandler extends Handler {
        /**
         * The weak reference keeps pending messages from holding the activity in memory; messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<SensorZoneSelection> mActivity;

        IncomingHandler(SensorZoneSelection a) {
            mActivity = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorZoneSelection a = mActivity.get();
            if (a != null) {
                a.handleMessage(msg);
            }
        }
    }

    /**
     * Dispatches task codes: 2 shows the connection alert, 15 starts zone creation with
     * mNewZonename, 16 refreshes the list, 22 finishes with RESULT_OK, and 0 shows the text the
     * task set. Any other code, 21 included, does nothing.
     */
    private void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 2:
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    mAlertBox.show();
                    break;
                case 15:
                    AddZoneAsyncTask addZoneTask = new AddZoneAsyncTask();
                    addZoneTask.execute(mNewZonename);
                    break;
                case 16:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 22: //Sensor añadido a la zona
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 0:
                    mAlertBox.show();
                    break;

            }
        } catch (WindowManager.BadTokenException ex) {
            // show() throws BadTokenException when the activity's window is already gone, so the
            // message is logged and dropped.
            Log.e(LOG_TAG, "BadTokenException: " + ex.getMessage());
        }
    }
}
