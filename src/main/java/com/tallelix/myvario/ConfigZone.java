/*
 * Edits an existing zone, or creates a new one, for the module type passed in the Intent, keeping
 * the local SQLite tables and the central unit reached through the application's UDP connection in
 * step. Each button starts a background task that sends text commands, checks for an OPOK or OK
 * reply and returns a response code, which onPostExecute turns into a UI update or an alert. A new
 * zone needs a name first: Done runs a sync check, whose result goes through the handler, and only
 * a success code there starts zone creation. The current action, the module count and the zone
 * object are activity fields shared by the tasks and the UI callbacks.
 */
package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Expects the Intent extra ModuleType and optionally a serialized Zone. Whenever it pauses, it
 * hands the current Zone back to the caller as the result extra Zone.
 */
public class ConfigZone extends Activity {

    private final static String LOG_TAG = "ConfigZone";

    /**
     * Selects which server operation ServerCommAsyncTask.doInBackground runs; the same value then
     * picks the success or error handling in onPostExecute.
     */
    private enum ActionCode {
        ADD_ZONE, ADD_MODULE, ASSOC_ACT_START, ASSOC_ACT_END, DEL_ALL_MOD, ASK_SUN_MODE, CHANGE_SUN_MODE
    }

    private NexhoApplication mApplication = null;

    private int mModuleType;
    private ImageView mIVicon;
    private EditText mETzoneName;
    private TextView mTVnumOfMod;
    private Button mBaddMod;
    private Button mBassocActuators;
    private Button mBdelAllMod;
    private Button mBSunMode;     //soporta programas SOL Tipo 7 y 8
    private IncomingHandler mInHandler;
    private AlertDialog.Builder mAlertBox;
    private AlertDialog.Builder mDeleteModulesAlertBox;
    private AlertDialog mSunModeAlertBox;
    private ToggleButton mTBSunModeState;
    /**
     * Memory position of the new zone's slot, computed by AddZoneAsyncTask as 9 plus the current
     * zone count, plus 480 for type 200. cleanModulePositions reuses it while adding a zone
     * instead of asking the server for the zone list.
     */
    private int mNewZonePosition;
    private String mAssocMsgToSend;
    private String mAssocRecvResp;  //Respuesta recibida cuando da comando para iniciar la asociación
    private Zone mZone;

    private int mCurrentMod = 0;  //Numero de módulos de este tipo asociados a la zona
    private String mName = null;  // Nombre de zona recogida del EditText

    /**
     * Sun-mode program value read by askSunMode. The dialog toggles only bit 0x40, and
     * changeSunMode sends the whole value back.
     */
    private int mSunMode;
    /**
     * Value as read from the server, compared with mSunMode on Accept so that an unchanged state
     * sends nothing.
     */
    private int mSunModeBefore;

    private ActionCode mActionCode;  //Acción en curso del ServerCommAsyncTask


    /**
     * True when no Zone came in the Intent, meaning this screen creates a new zone instead of
     * editing one.
     */
    private boolean mAddZoneCase = false;
    private boolean mZoneAlreadyCreated = false;  // Tenemos la zona ya creada en la DB
    /**
     * Set by CheckSyncAsyncTask. It is false when the app's synchronizationId differs from the
     * server's, and in creation mode that makes Add module show the resynchronization alert.
     */
    private boolean mSyncFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conf_zone);

        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);

        createAlertBox();

        Intent intent = getIntent();
        // -1 is the default for a missing extra. Without a module type no command on this screen
        // can be built, so the activity closes.
        mModuleType = intent.getIntExtra("ModuleType", -1);
        if (mModuleType == -1) {
            Log.e(LOG_TAG, "Error al obtener parámetro del Intent");
            finish();
            return;
        }

        // A null Zone means creation mode. mZone is then built later by AddZoneAsyncTask once the
        // server has accepted the new id.
        mZone = (Zone)intent.getSerializableExtra("Zone");
        if (mZone == null) {
            mAddZoneCase = true;
        } else {
            mAddZoneCase = false;
        }

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        displayTitle(mModuleType, title);

        mIVicon = (ImageView) findViewById(R.id.iv_conf_add_zone_icon);
        mETzoneName = (EditText) findViewById(R.id.et_zone_name);
        mTVnumOfMod = (TextView) findViewById(R.id.tv_n_inst_mod);
        mBaddMod = (Button) findViewById(R.id.b_add_mod);
        mBassocActuators = (Button) findViewById(R.id.b_assoc_act);
        mBdelAllMod = (Button) findViewById(R.id.b_del_all_mod);
        mBSunMode = (Button) findViewById(R.id.b_sun_mode);
        setIcon();
        setButtonsActions();

        mBSunMode.setVisibility(View.GONE); //solo aparecerá para tipo de módulo 202 y configuración adecuada


        if (mAddZoneCase) { // Caso en el que no hemos pulsado en ninguna zona en anterior ventana

            // Add module stays disabled until a name has been confirmed with Done.
            mBaddMod.setEnabled(false);
            mBaddMod.setFocusable(false);

            resetButtons(false);

        } else {
            // La zona ya existe
            mBaddMod.setEnabled(true);
            mBaddMod.setFocusable(true);
            mETzoneName.setText(mZone.getName());
            // A negative count is treated as a lookup failure below and closes the screen.
            mCurrentMod = mZone.getNumberOfModules(mApplication.getDb(), mModuleType);

            // Mostramos el botón de modificar modo SOL si procede
            if (mModuleType == 202) {
                // The sun-mode button is offered only for type 202 zones whose locally stored PS
                // type is 7 or 8.
                int tipodePSof = mApplication.getDbHelper().tipodePSof(mZone);
                if (tipodePSof == 7 || tipodePSof == 8) {
                    mBSunMode.setVisibility(View.VISIBLE);
                }
            }


            if (mCurrentMod < 0) {
                finish();
                return;
            }
            mTVnumOfMod.setText("" + mCurrentMod);
            // With no modules yet, associate and delete-all have nothing to act on, so they start
            // disabled.
            if (mCurrentMod == 0) {
                resetButtons(false);
            }
        }
    }


    @Override
    protected void onResume() {

        // In creation mode the keyboard is requested for the name field. For an existing zone it
        // stays hidden, and the cursor is placed after the current name.
        if (mAddZoneCase) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mETzoneName, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Que el cursor salte al final y no aparezca el teclado automáticamente
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mETzoneName.setSelection(mETzoneName.getText().length());
        }

        super.onResume();

        // Si venimos de BackGround, reiniciamos la APP
        if (MyLifecycleHandler.isApplicationInBackground()) {
            // The flag is reset before MainActivity is launched in a fresh task through
            // makeRestartActivityTask.
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        }

    }


    @Override
    protected void onPause() {
        // The result is set on every pause, so the caller receives mZone as it stands, including a
        // zone created or renamed here. It stays null if nothing was created.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Zone", mZone);
        setResult(RESULT_OK, returnIntent);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is ConfigAssocActList, started after ASSOC_ACT_START. Its Msg extra is
        // the final association command, which is sent as ASSOC_ACT_END.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Log.d(LOG_TAG, "onActivityResult() y resultCode = RESULT_OK");
            mAssocMsgToSend = data.getStringExtra("Msg");
            new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_END);

        } else {
            Log.d(LOG_TAG, "onActivityResult() y resultCode != RESULT_OK");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean addZoneInDB(String name) {
        // Type 200 zones live in ZoneLoad and all others in Zone. identifier is read from mZone,
        // so mZone must already hold the new id. Returns false if the insert throws, for example
        // on a constraint violation.
        String db_table = (mModuleType == 200)?"ZoneLoad":"Zone";

        try {
            ContentValues values = new ContentValues();
            values.put("identifier", mZone.getCode());
            values.put("name", name);
            mApplication.getDb().insertOrThrow(db_table, null, values);
            Log.d(LOG_TAG, "Nueva zona añadida en la base de datos");
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    private boolean addModuleInDB() {
        // Inserts one row per module into ModuleLoad or Module, linked to the zone code. The count
        // on screen comes from mCurrentMod, not from these rows.
        String db_table = (mModuleType == 200)?"ModuleLoad":"Module";

        try {
            String str = "INSERT INTO " + db_table + " (moduleType, associatedZone"
                    + ") values ( " + mModuleType + ", "
                    + mZone.getCode() + ")";
            mApplication.getDb().execSQL(str);
            Log.d(LOG_TAG, "Nuevo módulo añadido en la base de datos");
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     *   Declaración de los cuadros de diálogo de la ventana.
     */
    private void createAlertBox() {
        // Shared general-purpose alert. Callers set the title and message before show(), and
        // handleMessage case 0 shows whatever a task set earlier.
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        /** [1] Pop-up Delete Modules */
        mDeleteModulesAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mDeleteModulesAlertBox.setTitle(R.string.delete);
        mDeleteModulesAlertBox.setMessage(R.string.want_to_delete);
        mDeleteModulesAlertBox.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mDeleteModulesAlertBox.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming runs DEL_ALL_MOD, which clears only the current module type for this
                // zone.
                new ServerCommAsyncTask().execute(ActionCode.DEL_ALL_MOD);
            }
        });


        /**[2] Cuadro de diálogo utilizado para modificar el modo SOL de las zonas con módulo tipo PS
         *  Solo se cambia el bit 0x40 del programa PS (mSunMode). El ToggleButton es el que cambia
         *  el valor de ese bit.
         * */
        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigZone.this, R.style.MyDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.alert_dialog_toggle_button, null);
        builder.setView(view);
        mTBSunModeState = (ToggleButton) view.findViewById(R.id.tb_sun_state);
        mTBSunModeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle flips bit 0x40: 71 (0x47) becomes 71 & 0xBF = 7, and 7 becomes 7 |
                // 0x40 = 71. The mask also keeps only the low eight bits.
                if ((mSunMode & 0x40) > 0) {
                    mSunMode = (mSunMode & 0xBF);
                } else {
                    mSunMode = (mSunMode | 0x40);
                    Log.d(LOG_TAG, "Valor de mSunMode: " + mSunMode);
                }
            }
        });


        builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a changed value is sent, so reopening and accepting without a change costs
                // no round trip.
                if (mSunMode != mSunModeBefore) {
                    new ServerCommAsyncTask().execute(ActionCode.CHANGE_SUN_MODE);
                } else {
                    Log.d(LOG_TAG, "No enviamos ningún comando. El estado seleccionado no implica ningún cambio");
                }
            }
        });
        // Built once, and shown by onPostExecute after ASK_SUN_MODE has loaded the current state
        // into the toggle.
        mSunModeAlertBox = builder.create();

    }


    /**
     *  Se añade un nuevo módulo a una zona
     *  This method sends the command to the server in order to save the new module in its EEprom.
     *  At the same time is updating the DataBase and increments the value of synchronization.
     *  For heating modules it initialises the heating preference and resets the climate programs
     *  sync id; for shutter modules it refreshes the PSdata table.
     *
     * @return Operation result: OPOK, CONN_ERR, OPER
     */
    private Constants.ServerRespCode createNewModule() {
        int zoneId = mZone.getCode();
        // The new module number is one past the current count. Type 201, zone 3 with no modules
        // sends OPZI201,3,1/. This command waits up to 45 s, while most other commands here use 5
        // s.
        int nMod = (mCurrentMod + 1);

        String zi_msg = "OPZI" + mModuleType + "," + zoneId + "," + nMod +"/";
        String recvMsg = mApplication.getConnection().sendDataAndRcvResp(zi_msg, 5, 45000);

        //Chequeo de si hay conexión
        if (recvMsg == null) {
            return Constants.ServerRespCode.CONN_ERR;
        }

        // Comprobación
        if (!isSuccesfulOperation(recvMsg)) {
            return Constants.ServerRespCode.OPER;
        }

        // Bien
        mCurrentMod = nMod;

        //Añadir a la base de datos
        if (!addModuleInDB()) {
            // A failed local insert closes the screen. By this point mCurrentMod has already been
            // advanced and the server has accepted the module.
            finish();
        }

        //Si es un modulo de tipo climatización se inicializa la preferencia heating_units si aún no existe
        if (mModuleType == 199) {
            SharedPreferences prefs = Prefs.get(this);
            int config_flag = prefs.getInt("heating_units", -1);
            // 39 is written only when the key is absent, so a value stored earlier is kept.
            if (config_flag == -1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("heating_units", 39);
                editor.commit();
            }
        }

        // Detectar tipo de PS y comprobar si es 7 o 8
        if (mModuleType == 202) {
            // OPS2 returns the zone codes and OPS44 the PS type per zone, in the same order. The
            // loop pairs them by index and is skipped unless both lists have the same length. Any
            // failed reply skips this refresh without changing the result.
            String zone_msg = "OPS2/";
            String zoneResp = mApplication.getConnection().sendDataAndRcvResp(zone_msg, 5, 5000);
            if (zoneResp == null || !isSuccesfulOperation(zoneResp) || !zoneResp.startsWith("OPOK,OPS2,")) {
            } else {
                // substring(10) drops the OPOK,OPS2, prefix, leaving only the comma-separated zone
                // codes.
                String[] zoneList = zoneResp.substring(10).split(",");
                Log.i(LOG_TAG, "General Zones: " + Arrays.toString(zoneList));

                String ps_msg = "OPS44/";
                String psResp = mApplication.getConnection().sendDataAndRcvResp(ps_msg, 5, 5000);
                if (psResp == null || !isSuccesfulOperation(psResp) || !psResp.startsWith("OPOK,OPS44,")) {
                } else {
                    // More than two fields means at least one value follows OPOK,OPS44,;
                    // substring(11) strips that prefix.
                    if (psResp.split(",").length > 2) {
                        String[] psDataList = psResp.substring(11).split(",");
                        Log.i(LOG_TAG, "PSdata: " + Arrays.toString(psDataList));

                        if (zoneList.length == psDataList.length) {
                            for (int i = 0; i < zoneList.length; i++) {
                                // Only the zone being edited can reveal the sun-mode button. The
                                // view change is posted to the UI thread because this code runs in
                                // the background task.
                                if ((zoneId == Integer.parseInt(zoneList[i]))) {
                                    if (Integer.parseInt(psDataList[i]) == 7 || Integer.parseInt(psDataList[i]) == 8) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBSunMode.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                                // Actualizamos los datos PS de la zona
                                if (mApplication.getDbHelper().existsPsDatawithZoneID(Integer.parseInt(zoneList[i])) == true)
                                    mApplication.getDbHelper().updatePSdataForZoneIdent(Integer.parseInt(zoneList[i]), Integer.parseInt(psDataList[i]), Integer.parseInt(psDataList[i]));
                                else {
                                    // Crear nueva fila
                                    try {
                                        // A zone without a PSdata row gets one, with rf_band and
                                        // tipoMotor both set to the reported value and the four
                                        // sprog columns zeroed. Existing rows get the same value
                                        // in both fields through updatePSdataForZoneIdent.
                                        ContentValues values = new ContentValues();
                                        values.put("associatedZone", Integer.parseInt(zoneList[i]));
                                        values.put("rf_band", Integer.parseInt(psDataList[i]));
                                        values.put("tipoMotor", Integer.parseInt(psDataList[i]));
                                        values.put("sprog_0", 0);
                                        values.put("sprog_1", 0);
                                        values.put("sprog_2", 0);
                                        values.put("sprog_3", 0);
                                        mApplication.getDb().insertOrThrow("PSdata", null, values);
                                        Log.i(LOG_TAG, "CREANDO PSdata ->  zona:" + (i + 1) + "   tipo:" + psDataList[i]);

                                    } catch (SQLiteException e) {
                                        e.printStackTrace();
                                        Log.e(LOG_TAG, "(!)(!)(!) ERROR CREANDO NUEVA FILA DE DB: TABLE_PSDATA");
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }


        // Incrementar el syncId en la tabla General
        mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
        // Avisamos a las pantallas de "Programación" que se actualicen
        if (mModuleType == 199) {
            // The update has no where-clause, so programsClimaSyncId is zeroed in every row of
            // General.
            ContentValues generalValues = new ContentValues();
            generalValues.put("programsClimaSyncId", 0);
            mApplication.getDb().update("General", generalValues, null, null);
        }




        // OPOK is returned even if the PS refresh failed or its DB writes threw; only the OPZI
        // reply decides the result.
        return Constants.ServerRespCode.OPOK;
    }


    /**
     *   Recibe un int del tipo de módulo. El título es siempre el de editar zona.
     *   */
    private void displayTitle(int moduleType, TextView title) {
        title.setText(R.string.edit_zone);
    }


    /**
     *   This method searches the first available identifier for the new zone in the database.
     *
     *  * */
    private int getFirstAvailableID() {
        // Walks the ids in ascending order and stops at the first gap. With ids 1,2,4 the
        // candidate moves from 1 to 2 to 3, then 4 > 3 breaks, giving 3. An empty table gives 1,
        // and ids 1..5 give 6.
        int firstAvailable = 1;
        Cursor cursor = null;
        String db_table = (mModuleType == 200)? "ZoneLoad":"Zone";

        try {
            String[] columns = {"identifier"};
            cursor = mApplication.getDb().query(db_table, columns, null, null, null, null, "identifier ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        // Values below the candidate, such as duplicates, are passed over. With
                        // 1,1,2 the result is 3.
                        if (cursor.getInt(0) == firstAvailable) {
                            firstAvailable++;
                        } else if (cursor.getInt(0) > firstAvailable) {
                            break;
                        }
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0; // Se necesita que el valor esté entre 1 y 120
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // AddZoneAsyncTask accepts only 1..120. A full run of ids 1..120 yields 121, which it
        // rejects.
        return firstAvailable;
    }


    /**
     * Send the final command assoc to the server to save the new configuration
     *
     * * */
    private Constants.ServerRespCode finishAssoc(String msg) {
        //Envío del comando
        String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

        // Checking response
        if (recvMsg == null) {
            return Constants.ServerRespCode.CONN_ERR;
        }

        // msg is forwarded as received from ConfigAssocActList, and any reply not starting with
        // OPOK counts as an operation error.
        if (!recvMsg.startsWith("OPOK")) {
            return Constants.ServerRespCode.OPER;
        }

        return Constants.ServerRespCode.OPOK;
    }


    /**
     *  Lanza OPMW<posición>,0 para borrar los módulos de la zona
     *
     *  @param allModuleTypes  true: todos los tipos  false: solo el tipo elegido
     * **/
    private Constants.ServerRespCode cleanModulePositions(boolean allModuleTypes) {
        String command = "";
        UDPConnection connection = mApplication.getConnection();
        int zonePosition;

        // Al añadir zona se reutiliza mNewZonePosition en lugar de pedir la lista de zonas

        if (mModuleType == 200) {

            // (1) Calcular la posición (obtenida con OPS6/ si la zona ya existía)
            if (mAddZoneCase) {
                // conozco la posición en función del nº de zona
                zonePosition = this.mNewZonePosition;
            } else {
                // For an existing type 200 zone, the position comes from the zone list returned by
                // OPS6.
                command = "OPS6/";
                String recvMsg = connection.sendDataAndRcvResp(command, 5, 5000);

                if (recvMsg == null) {
                    return Constants.ServerRespCode.CONN_ERR;
                }

                if (!isSuccesfulOperation(recvMsg)) {
                    return Constants.ServerRespCode.OPER;
                }

                if (!recvMsg.startsWith("OPOK,OPS6,")) {
                    return Constants.ServerRespCode.OPER;
                }

                // Desempaquetado de la respuesta. Buscamos la posición de mZone.getCode()
                String[] params = recvMsg.substring("OPOK,OPS6,".length()).split(",");
                // Linear search for mZone's code with a 1-based index. If the code is absent, i
                // ends at params.length + 1, which is reported as OPER.
                int i = 1;
                while ((i <= params.length) && (Integer.parseInt(params[i - 1]) != mZone.getCode())) {
                    i++;
                }
                if (i > params.length) {
                    return Constants.ServerRespCode.OPER;
                }
                // Posición obtenida
                zonePosition = 488 + i;
            }

            // For type 200 only one position is cleared, 120 past the zone entry. A new zone at
            // 492 writes OPMW612,0.
            zonePosition += 120;
            String recvMsg = connection.sendDataAndRcvResp("OPMW" + zonePosition + ",0", 5, 5000);
            if (recvMsg == null) {
                return Constants.ServerRespCode.CONN_ERR;
            }

            if (!isSuccesfulOperation(recvMsg)) {
                return Constants.ServerRespCode.OPER;
            }
        } else {

            // (2) Calcular la posición (obtenida con OPS2/ si la zona ya existía)
            if (mAddZoneCase) {
                // conozco la posición en función del nº de zona
                zonePosition = this.mNewZonePosition;
            } else {
                command = "OPS2/";
                String recvMsg = connection.sendDataAndRcvResp(command, 5, 5000);

                if (recvMsg == null) {
                    return Constants.ServerRespCode.CONN_ERR;
                }

                if (!isSuccesfulOperation(recvMsg)) {
                    return Constants.ServerRespCode.OPER;
                }

                if (!recvMsg.startsWith("OPOK,OPS2,")) {
                    return Constants.ServerRespCode.OPER;
                }

                // Desempaquetado de la respuesta. Buscamos la posición de mZone.getCode()
                String[] params = recvMsg.substring("OPOK,OPS2,".length()).split(",");
                int i = 1;
                while ((i <= params.length) && (Integer.parseInt(params[i - 1]) != mZone.getCode())) {
                    i++;
                }

                if (i > params.length) {
                    return Constants.ServerRespCode.OPER;
                }

                // Index 3 gives 11. This matches 9 plus the zone count that AddZoneAsyncTask used
                // when the third zone was created (count 2).
                zonePosition = 8 + i;
            }

            // allModuleTypes clears every module block. For position 11, j = 1..3 writes 131, 251
            // and 371. After 600 is added, j = 1..10 writes 731 through 1811. The first failed
            // reply stops the sequence.
            if (allModuleTypes) {

                for (int j = 1; j <= 3; j++) {
                    String msg = "OPMW" + (120 * j + zonePosition) + ",0";
                    String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

                    if (recvMsg == null) {
                        return Constants.ServerRespCode.CONN_ERR;
                    }

                    if (!isSuccesfulOperation(recvMsg)) {
                        return Constants.ServerRespCode.OPER;
                    }
                }

                zonePosition += 600;
                for (int j = 1; j <= 10; j++) {
                    String msg = "OPMW" + (120 * j + zonePosition) + ",0";
                    String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

                    if (recvMsg == null) {
                        return Constants.ServerRespCode.CONN_ERR;
                    }

                    if (!isSuccesfulOperation(recvMsg)) {
                        return Constants.ServerRespCode.OPER;
                    }
                }

            } else {
                // Choosen type
                switch (mModuleType) {
                    // Each type has one block: 199 at +120, 201 at +240 and 202 at +360. Position
                    // 11 for type 201 sends OPMW251,0.
                    case 199:
                        zonePosition += 120;
                        command = "OPMW" + zonePosition + ",0";
                        break;
                    case 201:
                        zonePosition += 240;
                        command = "OPMW" + zonePosition + ",0";
                        break;
                    case 202:
                        zonePosition += 360;
                        command = "OPMW" + zonePosition + ",0";
                        break;
                }

                String recvMsg = connection.sendDataAndRcvResp(command, 5, 5000);

                //Chequeo de si hay conexión
                if (recvMsg == null) {
                    return Constants.ServerRespCode.CONN_ERR;
                }

                // Comprobación
                if (!isSuccesfulOperation(recvMsg)) {
                    return Constants.ServerRespCode.OPER;
                }


                // Si la zona tiene datos PS asociados, se ponen a 0 en PSdata
                if (mModuleType == 202) {
                    // For type 202, the zone's PS values are zeroed locally once the server slot
                    // is cleared.
                    if (mApplication.getDbHelper().existsPs433withZoneID(mZone.getCode()) == true) {
                        mApplication.getDbHelper().updatePSdataForZoneIdent(mZone.getCode(), 0, 0);
                    }
                }


            }
        }

        // Reached only when every write succeeded. Callers refresh the on-screen count themselves.
        mCurrentMod = 0;
        return Constants.ServerRespCode.OPOK;
    }


    /**
     * Expects a non-null reply; every caller checks for null first.
     */
    private boolean isSuccesfulOperation(String recvMsg) {
        if (recvMsg.startsWith("OPOK")) {
            return true;
        }

        return false;
    }


    /**
     * Enables or disables associate and delete-all together. Add module is handled separately by
     * the callers.
     */
    private void resetButtons(boolean enable) {
        mBassocActuators.setEnabled(enable);
        mBassocActuators.setFocusable(enable);
        mBdelAllMod.setEnabled(enable);
        mBdelAllMod.setFocusable(enable);
    }


    private void setButtonsActions() {
        mBaddMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Añadir módulo' pulsado");
                // Order matters: a failed sync check takes precedence over the missing-name alert,
                // and an existing zone always goes straight to ADD_MODULE.
                if (mAddZoneCase && !mSyncFlag) {
                    mAlertBox.setTitle(R.string.resynchronization_title);
                    mAlertBox.setMessage(R.string.resynchronization_msg);
                    mAlertBox.show();
                } else if (!mZoneAlreadyCreated && mAddZoneCase) {
                    mAlertBox.setTitle(R.string.check_name);
                    mAlertBox.setMessage(R.string.please_first_name);
                    mAlertBox.show();
                    Log.d(LOG_TAG, "Mensaje de alerta: zona no especificada");
                } else {
                    new ServerCommAsyncTask().execute(ActionCode.ADD_MODULE);
                }
            }
        });

        mETzoneName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action first disables Add module. It is enabled again only after a
                // non-empty name is accepted below.
                mBaddMod.setEnabled(false);
                mBaddMod.setFocusable(false);

                // && binds tighter than ||, so this fires on IME Done, or on a key-up event for
                // Enter or the 9 key.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null) &&
                        ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_9)) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {

                    Log.d(LOG_TAG, "Enter/Hecho pulsado");

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mETzoneName.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Conseguimos el texto del EditText y lo limpiamos
                    mName = mETzoneName.getText().toString();
                    // The trimmed text replaces mName. An empty result shows the alert and returns
                    // false, leaving Add module disabled.
                    if (mName == null || (mName = mName.trim()).equals("")) {
                        mAlertBox.setTitle(R.string.check_name);
                        mAlertBox.setMessage(R.string.please_first_name);
                        mAlertBox.show();
                        return false;
                    } else {
                        // Limpiar el nombre: , < > &, sust por " "
                        mName = mName.replace(',', ' ');
                        mName = mName.replace('<', ' ');
                        mName = mName.replace('>', ' ');
                        mName = mName.replace('&', ' ');
                        mETzoneName.setText(mName);
                    }

                    // Cursor al final del texto
                    mETzoneName.setSelection(mETzoneName.getText().length());

                    mBaddMod.setEnabled(true);
                    mBaddMod.setFocusable(true);

                    // Si la zona no está creada
                    if ((mAddZoneCase) && !mZoneAlreadyCreated) {

                        // Si se pulsa 'Hecho' en el EditText, comprobar la sincronización y habilitar el botón
                        new CheckSyncAsyncTask().execute();
                    } else {
                        //Comprobamos la zona ya creada..
                        if (mZone.getName().compareTo(mName) != 0) {
                            updateZoneName(mName);
                        }
                    }
                }
                return true;
            }
        });

        mBassocActuators.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Asociar actuadores' pulsado");
                // On success the association reply is kept in mAssocRecvResp and passed to
                // ConfigAssocActList.
                new ServerCommAsyncTask().execute(ActionCode.ASSOC_ACT_START);
            }
        });

        mBdelAllMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Borrar todas las zonas' pulsado");
                // The dialog is not shown while the activity is finishing, so no window is added
                // to a closing activity.
                if (!isFinishing()) {
                    mDeleteModulesAlertBox.show();
                }
            }
        });

        /**   Botón: Modificar modo SOL
         *
         * **/
        mBSunMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Modificar modo SOL' pulsado");
                if (!isFinishing()) {
                    Utils.noDoubleClick(mBSunMode);
                    new ServerCommAsyncTask().execute(ActionCode.ASK_SUN_MODE);
                }
            }
        });


    }


    private void setIcon() {
        // Types without a dedicated icon, including 200, fall back to the generic image.
        switch (mModuleType) {
            case 199:
                mIVicon.setImageResource(R.drawable.img_climatizacion);
                break;
            case 201:
                mIVicon.setImageResource(R.drawable.img_luces);
                break;
            case 202:
                mIVicon.setImageResource(R.drawable.img_persianas);
                break;
            default:
                mIVicon.setImageResource(R.drawable.img_otros_equipos);
        }
    }


    private Constants.ServerRespCode startAssoc() {
        int zoneId = mZone.getCode();
        // Zone 3 of type 201 with 2 modules sends OPZA201,3,2,1/. The count sent is the current
        // one, not an incremented one.
        String zi_msg = "OPZA" + mModuleType + "," + zoneId + "," + mCurrentMod + ",1" + "/";

        String recvMsg = mApplication.getConnection().sendDataAndRcvResp(zi_msg, 5, 45000);

        //Chequeo de si hay conexión
        if (recvMsg == null) {
            return Constants.ServerRespCode.CONN_ERR;
        }

        // Comprobación
        if (!isSuccesfulOperation(recvMsg)) {
            return Constants.ServerRespCode.OPER;
        }

        // Mantenemos recvMsg para pasarlo a la siguiente ventana
        mAssocRecvResp = recvMsg;
        return Constants.ServerRespCode.OPOK;
    }


    private void updateZoneName(String name) {
        // mZone is renamed only if the update did not throw. The where-clause matches on
        // identifier, so a missing row changes nothing and raises no error.
        String db_table = (mModuleType == 200)?"ZoneLoad":"Zone";
        int zoneID = mZone.getCode();

        ContentValues values = new ContentValues();
        values.put("name", name);
        try {
            mApplication.getDb().update(db_table, values, "identifier=" + zoneID,
                    null);
            mZone.setName(name);
            Log.d(LOG_TAG, "Nombre de zona modificado");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    private void handleMessage(Message msg) {

        // Codes come from the task results: 0 shows the alert a task already set up, 2 shows the
        // connection alert, and 15 starts zone creation with mName. Code 21 and any other code are
        // dropped with no feedback.
        switch (msg.what) {
            case 0:
                // Alerta generada ya previamente
                if (!isFinishing()) {
                    mAlertBox.show();
                }
                break;

            case 2:
                // Error de conexión
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                if (!isFinishing()) {
                    mAlertBox.show();
                }
                break;

            case 15:
                // Sincronización correcta: se pasa a crear la nueva zona en el servidor
                new AddZoneAsyncTask().execute(mName);

                break;
            default:
        }
    }

    private Constants.ServerRespCode askSunMode() {
        // Queries the zone's type 202 program. The reply must start with OK, and its fifth
        // comma-separated field is read as the sun-mode value.
        String msg = "R#202#" + mZone.getCode() + "#1#0#0*?N/";

        String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
        if (recvMsg == null) {
            return Constants.ServerRespCode.CONN_ERR;
        }

        // Comprobación
        if (!recvMsg.startsWith("OK,")) {
            return Constants.ServerRespCode.OPER;
        }


        Log.d(LOG_TAG, "Esta es la respuesta: " + recvMsg);
        // Keeping a second copy lets the Accept handler tell whether the toggle changed anything.
        mSunMode = Integer.valueOf(recvMsg.split(",")[4]);
        mSunModeBefore = mSunMode;  //guardamos el modo SOL anterior por si no se modifica

        // Mostrar el estado del ToggleButton en función del mSunMode
        if ((mSunMode & 0x40) > 0) {
            mTBSunModeState.setChecked(true);
        } else {
            mTBSunModeState.setChecked(false);
        }

        return Constants.ServerRespCode.OPOK;
    }


    private Constants.ServerRespCode changeSunMode() {
        // Sends the full mSunMode value back with the same zone addressing plus V#7#. A value of
        // 71 gives a command ending in V#7#71/.
        String msg = "R#202#" + mZone.getCode() + "#1#0#0*V#7#" + mSunMode + "/";

        String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
        if (recvMsg == null) {
            return Constants.ServerRespCode.CONN_ERR;
        }

        // Comprobación
        if (!recvMsg.startsWith("OK,")) {
            return Constants.ServerRespCode.OPER;
        }

        String[] parts = recvMsg.split(",");

        // A valid acknowledgement has exactly six fields, with 135 as the second. Anything else is
        // reported as OPER.
        if (parts.length != 6)   //SON SEIS PARAMETROS
            return Constants.ServerRespCode.OPER;
        if (!parts[1].equals("135"))   //comando 135 0X87
            return Constants.ServerRespCode.OPER;


        Log.d(LOG_TAG, "Esta es la respuesta: " + recvMsg);
        return Constants.ServerRespCode.OPOK;
    }


    // ------------------------------------------------------------------------------------------//
    // ------------------- CLASES (ASYNCTASK) -------------------------------------------------//
    // --------------------------------------------------------------------------------------------//

    /**
     * Este Task llama a los métodos que llaman al servidor (server) y espera la respuesta
     */
    private class ServerCommAsyncTask extends AsyncTask<ActionCode, ActionCode, Constants.ServerRespCode> {

        /**
         * Each task instance owns its progress dialog. It is made non-cancelable so the user
         * cannot act during the round trip.
         */
        private ProgressDialog dialog1;

        public ServerCommAsyncTask() {
            dialog1 = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
        }

        protected void onPreExecute() {
            dialog1.setMessage(getString(R.string.waiting_for_module));
            dialog1.setCancelable(false);
            dialog1.setIndeterminate(true);
            dialog1.show();
            super.onPreExecute();
        }

        protected Constants.ServerRespCode doInBackground(ActionCode... code) {
            // Stored in the activity, not in the task, so onPostExecute reads the action back from
            // this shared field.
            mActionCode = code[0];
            switch (mActionCode) {
                case ADD_MODULE:
                    return createNewModule();
                case ASSOC_ACT_START:
                    return startAssoc();
                case ASSOC_ACT_END:
                    return finishAssoc(mAssocMsgToSend);
                case DEL_ALL_MOD:
                    // Only the current type's module block is cleared. On success the sync id
                    // rises by one, the sun button is hidden, type 202 PS values are zeroed and
                    // the local rows are removed through deleteZoneInDB.
                    Constants.ServerRespCode resultCode = cleanModulePositions(false);
                    if (resultCode == Constants.ServerRespCode.OPOK) {
                        mCurrentMod = 0;
                        mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");

                        // Ahora ponemos el botón de modificar modo SOL en GONE
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBSunMode.setVisibility(View.GONE);
                            }
                        });

                        // Si la zona tiene datos PS asociados, se ponen a 0 en PSdata
                        if (mModuleType == 202) {
                            if (mApplication.getDbHelper().existsPsDatawithZoneID(mZone.getCode()) == true) {
                                mApplication.getDbHelper().updatePSdataForZoneIdent(mZone.getCode(), 0, 0);
                            }
                        }


                        // A failed local delete is reported as OPER even though the server slot
                        // has already been cleared.
                        if (!mZone.deleteZoneInDB(mApplication.getDb(), mModuleType)) {
                            return Constants.ServerRespCode.OPER;
                        }
                        return Constants.ServerRespCode.OPOK;
                    } else {
                        return resultCode;
                    }
                case ASK_SUN_MODE:
                    return askSunMode();

                case CHANGE_SUN_MODE:
                    return changeSunMode();

                default:
                    return null;
            }
        }


        /**
         * This method is called once doInBackground has finished in order to show the corresponding
         * message according to the result of this one. The messages are inside an AlertDialog.
         *
         * @param resultCode Object Constants.serverRespCode with the result of the doInBackground
         */
        protected void onPostExecute(Constants.ServerRespCode resultCode) {

            // dismiss can throw IllegalArgumentException if the dialog's window is already
            // detached. It is logged, and the result is still handled.
            try {

                if (dialog1.isShowing()) {
                    dialog1.dismiss();
                }
            } catch (IllegalArgumentException iae) {
                Log.e(LOG_TAG, "ServerCommAsyncTask.onPostExecute()", iae);
            }

            try {

                switch (resultCode) {
                    case OPOK:
                        switch (mActionCode) {
                            case ADD_MODULE:
                                mTVnumOfMod.setText(String.valueOf(mCurrentMod));
                                // Only the first module re-enables associate and delete-all; later
                                // additions just update the count.
                                if (mCurrentMod == 1) { //Si es el primero que se añade se reactivan los botones para asociar y borrar
                                    resetButtons(true);
                                }
                                break;
                            case DEL_ALL_MOD:
                                mTVnumOfMod.setText(String.valueOf(mCurrentMod));
                                // Deleting sets the count to 0, so Add module is enabled while
                                // associate and delete-all are disabled.
                                if (mCurrentMod == 0) {
                                    //Se deshabilitan las opciones de "Asociación" y "Borrar"
                                    mBaddMod.setEnabled(true);
                                    mBaddMod.setFocusable(true);
                                    resetButtons(false);
                                }

                                break;
                            case ASSOC_ACT_START: //Después de enviar el comando para comenzar la asociación se pasa a la siguiente ventana
                                Intent i = new Intent(ConfigZone.this, ConfigAssocActList.class);
                                i.putExtra("AssocResp", mAssocRecvResp);
                                // Request code 1 routes the result to onActivityResult, which
                                // completes the association.
                                startActivityForResult(i, 1);
                                break;
                            case ASK_SUN_MODE:
                                Log.d(LOG_TAG, "Se ha obtenido correctamente el estado actual del modo SOL. Mostramos el cuadro de diálogo.");
                                mSunModeAlertBox.show();
                                break;
                            case CHANGE_SUN_MODE:
                                Log.d(LOG_TAG, "Se ha modificado correctamente el estado del modo SOL");
                                break;
                            default:
                        }

                        break;

                    // Only ADD_MODULE and ASSOC_ACT_END have their own messages; other actions
                    // show the generic operation error.
                    case OPER:
                        mAlertBox.setTitle(R.string.op_err);
                        switch (mActionCode) {
                            case ADD_MODULE:
                                mAlertBox.setMessage(R.string.impossible_add_mod);
                                mAlertBox.show();
                                break;
                            case ASSOC_ACT_END:
                                mAlertBox.setMessage(R.string.assoc_err);
                                mAlertBox.show();
                                break;
                            default:
                                mAlertBox.setMessage(R.string.op_err);
                                mAlertBox.show();
                        }
                        break;

                    case CONN_ERR:
                        mAlertBox.setTitle(R.string.impossible_conn);
                        mAlertBox.setMessage(R.string.check_conn);
                        mAlertBox.show();
                        break;

                    // Any other code shows the alert with whatever title and message it last held.
                    default:
                        mAlertBox.show();
                }
            } catch (WindowManager.BadTokenException e) {
                //WindowManager$BadTokenException: Unable to add window
                // -- permission denied for this window type
                // -- is your activity running?
                Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
            }

            super.onPostExecute(resultCode);
        }
    }


    /**
     * Returns a handler code: 2 for no reply, 0 when an alert has been set up, 15 when the sync
     * ids match, and 21 when the local read fails.
     */
    private class CheckSyncAsyncTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog dialog;

        public CheckSyncAsyncTask() {
            dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
        }

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.connecting_nexho));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }


        /**   OPS1/  -->  Pedimos el parámetro sincronización y lo comparamos con el de la base de datos
         *
         * Mirar .... DirectMessage.getRespCode(String respMsg)
         *
         * **/
        protected Integer doInBackground(Void... voids) {
            String msg = "OPS1/";

            String recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);
            if (recvMsg == null) {
                return 2;
            }

            // values[2] is the first parameter after OPOK,OPS1, and holds the server's
            // synchronization id.
            String[] values = recvMsg.split(",");

            // Siendo "Params" los parámetros de todos los parámetros separados por comas: OPOK,OPS1,Params y el respCode == OK_PARAM
            if (recvMsg.startsWith("OPOK,OPS1,")) {
                switch (DirectMessage.getRespCode(recvMsg)) {
                    case OK_PARAM:

                        // Busco en values[] el parámetro de sincronización
                        int syncServer = Integer.parseInt(values[2]);

                        Cursor cursor = null;
                        try {
                            String[] columns = {"synchronizationId"};
                            // No selection or order is given, so only the first row returned from
                            // General is compared.
                            cursor = mApplication.getDb().query("General", columns, null, null, null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int syncApp = cursor.getInt(0);
                                    Log.d(LOG_TAG, "App_SyncId " + String.valueOf(syncApp) + " y Server_syncId " + String.valueOf(syncServer));
                                    // A mismatch clears mSyncFlag, which blocks module addition in
                                    // creation mode. The alert text is set here and shown through
                                    // handler code 0.
                                    if (syncApp != syncServer) {
                                        Log.d(LOG_TAG, "Sincronización con la centralita necesaria");
                                        mSyncFlag = false;
                                        mAlertBox.setTitle(R.string.resynchronization_title);
                                        mAlertBox.setMessage(R.string.resynchronization_msg);
                                        return 0;
                                    } else {
                                        //Sincronización correcta
                                        mSyncFlag = true;
                                        return 15;
                                    }
                                } else        // Error
                                    return 21;
                            } else {    //Error
                                return 21;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 21;
                        } finally {
                            if (cursor != null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }

                    // Every path of the OK_PARAM branch returns, so control never falls through
                    // into this default.
                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 0;
                }
            } else {
                // A reply that does not start with OPOK,OPS1, also marks communications as blocked
                // in the application.
                mAlertBox.setTitle(R.string.command_error_title);
                mAlertBox.setMessage(R.string.command_error_msg);
                mApplication.setCommunicationsBlocked(true);
                return 0;
            }

        }

        protected void onPostExecute(Integer resultCode) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "ChecSyncAsyncTask.onPostExecute()", e);
            }

            // doInBackground never returns null, so every result reaches the handler.
            if (resultCode != null) {
                // 0 --> Se lanza alerta
                // 15 --> se pasa a crear la nueva zona
                mInHandler.sendEmptyMessage(resultCode);
            }
            super.onPostExecute(resultCode);
        }
    }


    private class AddZoneAsyncTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog dialog;

        public AddZoneAsyncTask() {
            dialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
        }

        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.creating_zone));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Computes the slot, picks the first free id, writes the id into the slot with OPMW,
         * inserts the zone locally, raises the sync id, then clears the new zone's module slots.
         * null means success; a number is forwarded to the handler.
         */
        protected Integer doInBackground(String... strings) {
            String msg;
            String recvMsg;
            String zoneName = strings[0];


            int nZone = Zone.getNumberOfZones(mModuleType, mApplication.getDb());

            if (nZone < 0) {
                return 21; //Catch possible error
            } else if (nZone >= 120) {
                mAlertBox.setTitle(R.string.max_number_of_zones_title);
                mAlertBox.setMessage(R.string.max_number_of_zones_msg);
                return 0;
            } else {
                if (mModuleType == 200) {
                    // Las zonas de carga empiezan 480 posiciones más adelante
                    mNewZonePosition = 9 + nZone + 480;
                } else {
                    mNewZonePosition = 9 + nZone;
                }
            }

            int zoneId = getFirstAvailableID();

            if (zoneId <= 0 || zoneId > 120) {
                Log.e(LOG_TAG, "Error al obtener el id de la nueva zona a añadir");
                return 21; //Catch possible error
            }

            // Zone id 3 at slot 12 sends OPMW12,3.
            msg = "OPMW" + mNewZonePosition + "," + zoneId;
            recvMsg = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

            //Chequeo de si hay conexión
            if (recvMsg == null) {
                return 2;
            }

            // Comprobación
            if (!isSuccesfulOperation(recvMsg)) {
                mAlertBox.setTitle(R.string.op_err);
                mAlertBox.setMessage(R.string.op_err);
                return 0;
            }

            // mZone is replaced before the insert because addZoneInDB reads the id from it.
            mZone = new Zone(zoneId, zoneName);
            if (!addZoneInDB(zoneName)) {
                mAlertBox.setTitle(R.string.op_err);
                mAlertBox.setMessage(R.string.op_err);
                return 0;
            }

            // Incrementar el syncId en la tabla General
            int syncId = 2;
            if (mModuleType != 200) {
                syncId = 4;
            }

            mApplication.getDb().execSQL("UPDATE General SET synchronizationId = synchronizationId + " + syncId);
            // Limpiamos los módulos de la nueva zona en el servidor

            Constants.ServerRespCode respCode = cleanModulePositions(true);
            // Only OPER is logged. A connection error while clearing still ends with the null
            // success result.
            if (respCode == Constants.ServerRespCode.OPER) {
                Log.e(LOG_TAG, "Error limpiando los módulos en la memoria de la centralita");
            }

            return null;
        }

        protected void onPostExecute(Integer resultCode) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "AddZoneAzyncTask.onPostExecute()", e);
            }


            if (resultCode != null) {
                mInHandler.sendEmptyMessage(resultCode);
            } else {
                // Success marks the zone as created, so Add module now goes straight to
                // ADD_MODULE.
                mCurrentMod = 0;
                mZoneAlreadyCreated = true;
                mTVnumOfMod.setText("0");
            }
            super.onPostExecute(resultCode);
        }
    }


    /**
     * **********************************************************************************************
     * ************** HANDLER *********************************************************************
     * *************************************************************************************
     * Nuestro Handler para recibir mensajes desde los Task
     */
    static class IncomingHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are still queued.
         * Messages that arrive after that are dropped.
         */
        private final WeakReference<ConfigZone> mActivity;

        IncomingHandler(ConfigZone activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConfigZone activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }


    }

}
