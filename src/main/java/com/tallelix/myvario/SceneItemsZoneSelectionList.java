package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.programs.ProgAdvancedMenuLoad;
import com.tallelix.myvario.programs.ProgAdvancedMenuPercentage;
import com.tallelix.myvario.programs.ProgAdvancedMenuTemp;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * Muestra las zonas de un tipo de módulo y permite elegir una de ellas
 */
public class SceneItemsZoneSelectionList extends ListActivity {

    private static final String LOG_TAG = "SceneItmsZnSelList";

    private AlertDialog.Builder mAlertBox;

    private NexhoApplication mApplication = null;
    private ZoneAdapter mAdapter;
    private Cursor mCursor;

    private List<Zone> mZoneList = null;
    private Zone mSelectedZone = null;

    // UI
    private TextView mTVtype;
    private TextView mTVtext;
    private EditText mETname;
    private Button mBcancelZone;

    // Tipo de zonas para leer de la BD.
    private int mModuleType;
    private int mSceneType;
    private String mSceneName;
    private int mUnits;

    @Override
    public void onCreate(Bundle savedInstanceStated) {
        super.onCreate(savedInstanceStated);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.scene_edition);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.scenes_title);

        mApplication = (NexhoApplication) getApplication();

        createAlertBox();
        getExtras();
        referenceViews();

        // Scene type 0 shows the passed name as read-only text by removing its key listener; every
        // other scene type hides the field.
        if (mSceneType == 0) { // Campo nombre deshabilitado
            mETname.setText(mSceneName, TextView.BufferType.EDITABLE);
            mETname.setKeyListener(null);
        } else {
            mETname.setVisibility(View.GONE);
        }
        mTVtype.setText(getSceneTypeAsString(mSceneType));

        mTVtext.setText(R.string.select_zone);

        // Sin campo de nombre
        mETname.setEnabled(false);

        // Read once at creation and used only when a zone of module type 199 is chosen.
        mUnits = Prefs.get(this).getInt("heating_units", -1);

        // Acciones
        setButtonsActions();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the app comes back from the background, the task is restarted from MainActivity
        // instead of resuming this screen, after marking the app as in the foreground again.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################" + '\n' + '\n');

            // Volvemos del segundo plano: reiniciar desde la actividad principal.
            startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
                    .getComponent()));
        }
    }

    @Override
    protected void onStart() {
        // The zones are read again each time the activity becomes visible, so changes made while
        // it was stopped show up when it returns.
        showZones();
        super.onStart();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Zone zoneItem = (Zone) l.getItemAtPosition(position);
        Log.d(LOG_TAG, "Seleccionada la zona: " + zoneItem.getName());
        // Kept so it can be sent back with the result once the child screen answers; it must be
        // set before that screen is started.
        mSelectedZone = zoneItem;

        // Llamada al dialogo correspondiente al tipo de modulo.
        Intent intent;
        switch (mModuleType) {
            case 201:
                // Porcentajes.
                intent = new Intent(this, ProgAdvancedMenuPercentage.class);
                intent.putExtra("ModuleType", 201);
                intent.putExtra("Instruction", 2);
                break;

            case 202:
                // Porcentajes.
                intent = new Intent(this, ProgAdvancedMenuPercentage.class);
                intent.putExtra("ModuleType", 202);
                intent.putExtra("Instruction", 5);
                break;

            case 199:
                intent = new Intent(this, ProgAdvancedMenuTemp.class);

                // For module type 199, heating units of 36 or 136 send Instruction 41; any other
                // value, including the -1 default when the preference is missing, sends
                // Instruction 5.
                if ((mUnits == 36)
                        || (mUnits == 136)) {
                    intent.putExtra("Instruction", 41);
                } else { // Grados enteros.
                    intent.putExtra("Instruction", 5);
                }
                break;

            default:
                // Todo el resto.
                intent = new Intent(this, ProgAdvancedMenuLoad.class);
                intent.putExtra("Instruction", 0);
                break;
        }

        // En todos los casos esperamos el resultado.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {

        // Cerrar el cursor si quedo abierto.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Recibimos aqui el resultado de los commandos que etsperan respuesta.
     *
     * @param requestCode El 'requestCode' del commando.
     * @param resultCode  El result code.
     * @param data        El valor que nos vuelven.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);

        // Only an OK answer to request 1 finishes this screen. A cancel leaves the list open so
        // another zone can be chosen.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            // Leer los datos retornados.
            int valueToReturn = data.getIntExtra("Instruction", -1);
            // A missing value is only logged; -1 is still sent back as the Instruction, so the
            // caller must handle it.
            if (valueToReturn == -1) {
                //Existe un problema en los datos.
                Log.e(LOG_TAG, "Error al obtener los valores del intent");
            }
            // Devolver lo procesado.
            Intent intent = new Intent();
            intent.putExtra("Instruction", valueToReturn);
            // The selected zone is sent as a single extra under the key "zones", with the module
            // type, so the caller knows which kind of value Instruction holds.
            intent.putExtra("zones", mSelectedZone);
            intent.putExtra("ModuleType", mModuleType);

            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        //En otros resultcode
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Genera las opciones del dialogo de aviso
     */
    private void createAlertBox() {
        // The builder is only prepared here; the positive button does nothing because pressing it
        // already closes the dialog.
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No hacemos nada, ya se encarga el dialog.dismiss()
            }
        });
    }

    /**
     * Recoge los extras de la intent iniciadora
     */
    private void getExtras() {
        Intent intent = getIntent();
        mSceneType = intent.getIntExtra("SceneType", -1);
        mModuleType = intent.getIntExtra("ModuleType", -1);
        mSceneName = intent.getStringExtra("Name");

        // Consistencia
        if ((mSceneType == -1) || (mModuleType == -1)) {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            // Terminar activity.
            finish();
        }
    }

    /**
     * Devuelve la lista de zonas disponibles para un tipo de modulo (de la BD)
     *
     * @return Lista con las zonas, o null si hay error.
     */
    private List<Zone> getZones() {
        SQLiteDatabase db = mApplication.getDb();
        mCursor = null;

        try {
            // Module type 200 reads from the load tables "ModuleLoad" and "ZoneLoad"; every other
            // module type reads from "Module" and "Zone". Both branches build the list the same
            // way.
            if (mModuleType != 200) {

                // Obtenemos el id de todos los modulos de este tipo y su zona asociada.
                mCursor = mApplication.getDb().query(
                        "Module",                                                               // The table to query.
                        new String[]{"id", "associatedZone"},                                   // The columns to return.
                        "moduleType = " + mModuleType,                                          // The columns for the WHERE clause.
                        null,                                                                   // The values for the WHERE clause.
                        null,                                                                   // don't group the rows.
                        null,                                                                   // don't filter by row groups.
                        "1 ASC");                                                               // The order.
                // The cursor rows are read from column 1, the associated zone, so each entry here
                // is a zone identifier and not a module id; the order is by that same first result
                // column.
                List<Integer> lakeZoneList = Constants.getIntegerList(mCursor, 1, true);
                List<Zone> result = new ArrayList<>();

                // If the identifier list is null, the empty list created just above is returned,
                // so the screen shows no zones and no error.
                if (lakeZoneList != null) {

                    // Extraer de zonas el nombre associado a la zona asociada (comun).
                    int lakeZoneIdentifier;
                    result = new ArrayList<>();

                    // One name lookup per identifier, so the returned list keeps the order and
                    // length of the identifier list. For example, identifiers 3 and 7 give two
                    // Zone entries, in that order, each with the name stored for that identifier.
                    for (Integer zoneIdentif : lakeZoneList) {
                        lakeZoneIdentifier = zoneIdentif;

                        // Para el modulo actual obtenemos el nombre de zona asociado.
                        mCursor.close();
                        mCursor = mApplication.getDb().query(
                                "Zone",                                                                 // The table to query.
                                new String[]{"name"},                                                   // The columns to return.
                                "identifier = " + lakeZoneIdentifier,                                   // The columns for the WHERE clause.
                                null,                                                                   // The values for the WHERE clause.
                                null,                                                                   // don't group the rows.
                                null,                                                                   // don't filter by row groups.
                                null);                                                                  // The order.

                        // Mover cursor.
                        mCursor.moveToFirst();

                        //get the name
                        String name = mCursor.getString(mCursor.getColumnIndex("name"));
                        result.add(new Zone(lakeZoneIdentifier, name));
                    }
                }
                return result;

            } else {
                // Control cargas

                // Obtenemos el id de todos los modulos de este tipo y su zona asociada.
                mCursor = db.query(
                        "ModuleLoad",                                                           // The table to query.
                        new String[]{"id", "associatedZone"},                                   // The columns to return.
                        "moduleType = " + mModuleType,                                          // The columns for the WHERE clause.
                        null,                                                                   // The values for the WHERE clause.
                        null,                                                                   // don't group the rows.
                        null,                                                                   // don't filter by row groups.
                        "1 ASC");                                                               // The order.
                List<Integer> lakeZoneList = Constants.getIntegerList(mCursor, 1, true);
                List<Zone> result = new ArrayList<>();

                if (lakeZoneList != null) {

                    // Extraer de zonas el nombre associado a la zona asociada (comun).
                    int lakeZoneIdentifier;
                    result = new ArrayList<>();

                    for (Integer zoneIdentif : lakeZoneList) {
                        lakeZoneIdentifier = zoneIdentif;

                        // Para el modulo actual obtenemos el nombre de zona asociado.
                        mCursor.close();
                        mCursor = db.query(
                                "ZoneLoad",                                                             // The table to query.
                                new String[]{"name"},                                                   // The columns to return.
                                "identifier = " + lakeZoneIdentifier,                                   // Condition.
                                null,                                                                   // The values for the WHERE clause.
                                null,                                                                   // don't group the rows.
                                null,                                                                   // don't filter by row groups.
                                null);                                                                  // The order.

                        // Mover cursor.
                        mCursor.moveToFirst();

                        //get the name
                        String name = mCursor.getString(mCursor.getColumnIndex("name"));

                        result.add(new Zone(lakeZoneIdentifier, name));
                    }
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private class ViewHolder {
        Zone zone;
        TextView tvZoneName;
    }

    private class ZoneAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        List<Zone> fullList;

        public ZoneAdapter(Context context, List<Zone> array) {
            fullList = array;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return fullList.size();
        }

        @Override
        public Object getItem(int position) {
            return fullList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids are only valid for the current list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a tag is inflated again, so every view that is reused holds
            // a ViewHolder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.simple_icon_row, null);
                holder = new ViewHolder();
                holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_simple_icon_row);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The zone is stored in the holder with each bind, so the holder always matches the
            // row now on screen.
            holder.zone = (Zone) getItem(position);
            holder.tvZoneName.setText(holder.zone.getName());
            convertView.setTag(holder);

            return convertView;
        }
    }

    /**
     * Scene types 211 to 214 map to sensor names and 225 to 230 to the six generic scenes; any
     * other value, including 0, shows the general label.
     */
    private String getSceneTypeAsString(int sceneType) {
        switch (sceneType) {
            case 211:
                return getString(R.string.sensor_presence);

            case 212:
                return getString(R.string.sensor_flooding);

            case 213:
                return getString(R.string.sensor_fire);

            case 214:
                return getString(R.string.sensor_gas);

            case 225:
                return getString(R.string.scene_generec1);
            case 226:
                return getString(R.string.scene_generec2);
            case 227:
                return getString(R.string.scene_generec3);
            case 228:
                return getString(R.string.scene_generec4);
            case 229:
                return getString(R.string.scene_generec5);
            case 230:
                return getString(R.string.scene_generec6);

            default:
                return getString(R.string.general);
        }
    }

    /**
     * Referencia las vistas
     */
    private void referenceViews() {
        mTVtype = (TextView) findViewById(R.id.tv_scene_edition_scene_type);
        mETname = (EditText) findViewById(R.id.et_scene_edition_mod_type);
        mTVtext = (TextView) findViewById(R.id.tv_select_type_or_zone);
        // The save button of the shared layout is used here as the Cancel button; its label is
        // replaced to match.
        mBcancelZone = (Button) findViewById(R.id.b_save_scene_edition);
        mBcancelZone.setText(R.string.cancel_new_zone);
        // Ocultamos los botones que no se usan.
        LinearLayout btnContainer = (LinearLayout) findViewById(R.id.ll_config_scene_mod_type_buttons);
        btnContainer.setVisibility(View.GONE);

    }

    /**
     * Establece las acciones a los botones
     */
    private void setButtonsActions() {
        mBcancelZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "Pulsado 'Cancelar");
                finish();
            }
        });
    }

    /**
     * Te muestra las zonas en una lista
     */
    private void showZones() {
        mZoneList = getZones();

        // Null and empty both end with an adapter over an empty list, so the ListView always has
        // an adapter set.
        if (mZoneList == null) { // No hay items que mostrar
            Log.d(LOG_TAG, "No hay items de escena");
            mZoneList = new ArrayList<>();
        }

        mAdapter = new ZoneAdapter(this, mZoneList);
        setListAdapter(mAdapter);
    }

}
