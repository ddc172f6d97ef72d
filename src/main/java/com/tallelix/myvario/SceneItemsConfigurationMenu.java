package com.tallelix.myvario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Scene;
import com.tallelix.myvario.utils.dbentities.SceneItem;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneItemsConfigurationMenu extends ListActivity {

    private static final String LOG_TAG = "SceneItmsConfigMenu";

    // Application
    private NexhoApplication mApplication = null;
    // Handler Incoming
    private IncomingHandler mInHandler;
    //Cursor to execute query to select
    private Cursor mCursor;
    //Views we use
    private TextView mTVtype;
    private EditText mETname;
    private Button mBheating, mBlighing, mBblinds, mBothers, mBsave;

    // Alert box
    private AlertDialog.Builder mAlertBox;
    private AlertDialog.Builder mConfirmationDialog;
    // Instance of Scene we can get as extras
    private Scene mScene;
    // Scene type code; received when creating a new scene (Scene extra is null) or taken from the scene when editing
    private int mSceneType;
    // Boolean selector if where we click is 'Edition Mode' or 'Create New'
    private boolean mEditionFlag;
    //List we fill with SceneItems using editionFlag and then with returned value of intent
    private List<SceneItem> mSceneItemList = null;
    //Selected object while we manage list to add SceneItems. Used from onListItemClick
    private SceneItem mSelectedSceneItem = null;
    //Adapter for listView
    private SceneItemAdapter mAdapter;
    //Int to send to other intent when we expect requestCode
    private final int REQUEST_ZONE_SELECTION = 1;
    //We use both to save state of listview when we go, and return to activity
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;
    //Heating units read from preferences
    private int mHeatingUnits;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.scene_edition);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        TextView tvTitle = (TextView) findViewById(R.id.textTitle);
        tvTitle.setText(R.string.scenes_title);

        // Get application
        mApplication = (NexhoApplication) this.getApplication();
        // Handler
        mInHandler = new IncomingHandler(this);
        // Init dialog
        createAlertBox();
        // Confirmation dialog
        createDialog();
        // Method to get the extras we expect
        getExtras();
        if (isFinishing()) return;
        // Reference views
        referenceViews();
        // Fill views we can
        if (mEditionFlag) {
            mTVtype.setText(getSceneTypeAsString(mScene.getType()));
            // If is general (type 0) we enable edit text with name scene
            if (mScene.getType() == 0) {
                mETname.setText(mScene.getName(), EditText.BufferType.EDITABLE);
            } else {
                // Hidden but filled, as the save writes this field as the scene's name
                mETname.setText(mScene.getName());
                mETname.setVisibility(View.GONE);
            }
        } else {
            mTVtype.setText(getSceneTypeAsString(mSceneType));
            // If is general (type 0) we enable edit text with name scene
            if (mSceneType == 0) {
                //We allow user write text in this mode
            } else {
                mETname.setVisibility(View.GONE);
            }
        }
        //
        setButtonsActions();
        //Method to show the items current loaded in scene or empty if is a new scene
        showSceneItems();
        //Heating units
        mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
    }

    @Override
    protected void onResume() {
        //Return to position of list before resume
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

        super.onResume();
        // If the app is coming back from the background, it restarts from MainActivity as a fresh
        // task instead of continuing on this screen.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();

            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            // Launch main activity
            startActivity( Intent.makeRestartActivityTask( new Intent(getApplicationContext(), MainActivity.class).getComponent() ) );
        }
    }

    @Override
    protected void onPause() {
        //Saving scroll position
        mCurrentPosition = getListView().getFirstVisiblePosition();
        // The offset of the first visible row is kept along with its index, so the scroll position
        // comes back pixel-accurate. An empty list stores offset 0.
        View v = getListView().getChildAt(0);
        mTopOffset = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Close cursor
        if (mCursor != null) {
            // The cursor is closed only if it exists and is still open, so it is never closed
            // twice.
            if (!mCursor.isClosed())
                mCursor.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);

        // Only zone-selection results are handled here; anything else goes to the superclass. A
        // new item always gets id 0, because it is not stored in the database until Save succeeds.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_ZONE_SELECTION)) {

            int command = intent.getIntExtra("Instruction", -1);
            int modType = intent.getIntExtra("ModuleType", -1);
            Zone zone = (Zone) intent.getSerializableExtra("zones");

            if ((command == -1) || (zone == null) || (modType == -1)) {
                Log.e(LOG_TAG, "Error al obtener los valores del intent");
                return;
            }

            // Add scene item to the list received in extras
            SceneItem sceneItem = new SceneItem(0L, command, zone, modType);
            // The list is only changed in memory here. Nothing reaches the device or the database
            // until Save runs OrderAsyncTask.
            mSceneItemList.add(sceneItem);

            // Refill list
            mAdapter.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Get clicked item
        mSelectedSceneItem = (SceneItem) l.getItemAtPosition(position);
        Log.d(LOG_TAG, "Pulsado un item");
        // Show dialog
        mConfirmationDialog.show();

    }

    /*
     * CREATE ALERT BOX
     */
    private void createAlertBox() {
        mAlertBox = new AlertDialog.Builder(SceneItemsConfigurationMenu.this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /*
     * CREATE DIALOG
     */
    private void createDialog() {
        mConfirmationDialog = new AlertDialog.Builder(SceneItemsConfigurationMenu.this, R.style.MyDialogTheme);

        // Set dialog title
        mConfirmationDialog.setTitle(R.string.delete);

        // Set dialog message
        mConfirmationDialog.setMessage(R.string.want_to_delete);

        // Set negative option
        mConfirmationDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(LOG_TAG, "Pulsado 'NO'. El sensor no se va a eliminar");
            }
        });

        // Set positive option
        mConfirmationDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(LOG_TAG, "Pulsado 'SI'. El item se va a eliminar");

                // Delete item in the list
                mSceneItemList.remove(mSelectedSceneItem);
                // Refill list
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Get extras from intent. We receive null .getSerializable() if we create a new scene (Instance==null)
     */
    private void getExtras() {
        Intent intent = this.getIntent();
        // Get select flag
        mEditionFlag = intent.getBooleanExtra("EditionFlag", false);
        // Get Scene
        mScene = (Scene) intent.getSerializableExtra("Scene");

        // Edit mode needs a Scene extra. Create mode needs a ModuleType extra. Either case with
        // its required extra missing finishes the activity.
        if (mScene == null && mEditionFlag) {//Received wrong data (!)
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            //End this Activity
            finish();
            return;
        }
        // This is only in a creation process to fill instance, when is Edition expect falseValue
        mSceneType = intent.getIntExtra("ModuleType", -1);
        // If we receive neither a Scene nor a scene type, getting extras failed
        if (mScene == null && mSceneType == -1) {
            Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
            //End this Activity
            finish();
            return;
        }

        // When a Scene is present, its type overrides any ModuleType extra, so mSceneType always
        // reflects the edited scene.
        if (mScene != null) {
            // If Current Edition we get scene type to easy using
            mSceneType = mScene.getType();
        }
    }

    /**
     * Get the display string for a scene type
     *
     * @param sceneType scene type code
     * @return scene type name; general for unknown codes
     */
    private String getSceneTypeAsString(int sceneType) {

        // Codes 225 to 230 and 211 to 214 have their own labels. Any other code, including 0, is
        // shown as general.
        switch (sceneType) {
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
            case 211:
                return getString(R.string.sensor_presence);
            case 212:
                return getString(R.string.sensor_flooding);
            case 213:
                return getString(R.string.sensor_fire);
            case 214:
                return getString(R.string.sensor_gas);
            default:
                return getString(R.string.general);
        }
    }

    /**
     * Method to reference views in layout
     */
    private void referenceViews() {
        mTVtype = (TextView) findViewById(R.id.tv_scene_edition_scene_type);
        mETname = (EditText) findViewById(R.id.et_scene_edition_mod_type);
        mBheating = (Button) findViewById(R.id.b_config_scene_heating);
        mBlighing = (Button) findViewById(R.id.b_config_scene_ligthing);
        mBblinds = (Button) findViewById(R.id.b_config_scene_blinds);
        mBothers = (Button) findViewById(R.id.b_config_scene_others);
        mBsave = (Button) findViewById(R.id.b_save_scene_edition);
    }

    /**
     * Method to set actions of buttons
     */
    private void setButtonsActions() {
        mBheating.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Pulsado 'Climatización");
                // Each module type may hold at most 8 items, matching the 8 slots per type in the
                // device message. Reaching 8 shows an alert instead of opening zone selection.
                int heatingCount = 0;
                for (SceneItem item : mSceneItemList) {
                    // 199: heating module type
                    if (item.getModType() == 199)
                        heatingCount++;
                }
                if (heatingCount >= 8) {
                    mAlertBox.setTitle(R.string.maximum_reache_title);
                    mAlertBox.setMessage(String.format(SceneItemsConfigurationMenu.this.getResources().getString(R.string.maximum_of_mod_type), getString(R.string.temp)));
                    mAlertBox.show();
                    return;
                }

                // Send module and name Scene if user create one
                Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
                // The zone selection screen receives the scene type and module type. The typed
                // name is sent only for a general scene (type 0), where the name field is visible.
                intent.putExtra("SceneType", mSceneType);
                intent.putExtra("ModuleType", 199);
                if (mSceneType == 0) {
                    intent.putExtra("Name", mETname.getText().toString());
                }
                startActivityForResult(intent, REQUEST_ZONE_SELECTION);
            }
        });

        mBlighing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Pulsado 'Iluminación");
                int lightCount = 0;
                for (SceneItem item : mSceneItemList) {
                    // 201: lighting module type
                    if (item.getModType() == 201)
                        lightCount++;
                }
                if (lightCount >= 8) {
                    mAlertBox.setTitle(R.string.maximum_reache_title);
                    mAlertBox.setMessage(String.format(SceneItemsConfigurationMenu.this.getResources().getString(R.string.maximum_of_mod_type), getString(R.string.ligths)));
                    mAlertBox.show();
                    return;
                }

                // Send module and name Scene if user create one
                Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
                intent.putExtra("SceneType", mSceneType);
                intent.putExtra("ModuleType", 201);
                if (mSceneType == 0) {
                    intent.putExtra("Name", mETname.getText().toString());
                }
                startActivityForResult(intent, REQUEST_ZONE_SELECTION);
            }
        });

        mBblinds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Pulsado 'Persianas");
                int blindsCount = 0;
                for (SceneItem item : mSceneItemList) {
                    // 202: motors (blinds) module type
                    if (item.getModType() == 202)
                        blindsCount++;
                }
                if (blindsCount >= 8) {
                    mAlertBox.setTitle(R.string.maximum_reache_title);
                    mAlertBox.setMessage(String.format(SceneItemsConfigurationMenu.this.getResources().getString(R.string.maximum_of_mod_type), getString(R.string.motors)));
                    mAlertBox.show();
                    return;
                }

                // Send module and name Scene if user create one
                Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
                intent.putExtra("SceneType", mSceneType);
                intent.putExtra("ModuleType", 202);
                if (mSceneType == 0) {
                    intent.putExtra("Name", mETname.getText().toString());
                }
                startActivityForResult(intent, REQUEST_ZONE_SELECTION);
            }
        });

        mBothers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Pulsado 'Otros equipos");
                int othersCount = 0;
                for (SceneItem item : mSceneItemList) {
                    // 200: other devices module type
                    if (item.getModType() == 200)
                        othersCount++;
                }
                if (othersCount >= 8) {
                    mAlertBox.setTitle(R.string.maximum_reache_title);
                    mAlertBox.setMessage(String.format(SceneItemsConfigurationMenu.this.getResources().getString(R.string.maximum_of_mod_type), getString(R.string.others)));
                    mAlertBox.show();
                    return;
                }

                // Send module and name Scene if user create one
                Intent intent = new Intent(SceneItemsConfigurationMenu.this, SceneItemsZoneSelectionList.class);
                intent.putExtra("SceneType", mSceneType);
                intent.putExtra("ModuleType", 200);
                if (mSceneType == 0) {
                    intent.putExtra("Name", mETname.getText().toString());
                }
                startActivityForResult(intent, REQUEST_ZONE_SELECTION);
            }
        });

        mBsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "Pulsado 'Guardar");

                // For general scene obtain name
                if (mSceneType == 0) {
                    // Commas and the characters < > & are turned into spaces before saving. The
                    // cleaned text is written back to the field so the user sees what will be
                    // stored. Only a fully empty string is rejected by the check below.
                    String name = mETname.getText().toString().replace(',', ' ').replace('<', ' ').replace('>', ' ').replace('&', ' ');
                    mETname.setText(name);
                    if (name.compareToIgnoreCase("") == 0) {
                        mAlertBox.setTitle(R.string.empty_name_scene_title);
                        mAlertBox.setMessage(R.string.empty_name_scene_msg);
                        mAlertBox.show();
                        return;
                    }
                }
                // A scene must hold at least one item before it is sent. An empty list shows an
                // alert and nothing is transmitted.
                if (mSceneItemList.size() <= 0) {
                    mAlertBox.setTitle(R.string.zone_error);
                    mAlertBox.setMessage(R.string.indicate_zone_and_action);
                    mAlertBox.show();
                    return;
                } else {
                    OrderAsyncTask orderTask = new OrderAsyncTask();
                    orderTask.execute();
                }
            }
        });
    }

    /**
     * Method to show already created SceneItems if actual scene is in Edition Mode
     */
    private void showSceneItems() {
        // When editing, items are loaded from the database, and a null result becomes an empty
        // list. The adapter shares this same list object, so later add and remove calls only need
        // notifyDataSetChanged.
        if (mEditionFlag) {
            // Get scene items
            mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(mScene.getId());
            if (mSceneItemList == null) {
                Log.d(LOG_TAG, "No hay items de escena");
                // In every case we initialize mSceneItemList
                mSceneItemList = new ArrayList<>();
            }
        } else {
            // In every case we initialize mSceneItemList
            mSceneItemList = new ArrayList<>();
        }

        // Set adapter
        mAdapter = new SceneItemAdapter(this, mSceneItemList);
        // Set adapter to the listView
        this.setListAdapter(mAdapter);
    }

    /**
     * Order handler for incoming Messages
     *
     * @param msg message with the result code of the order task
     */
    private void handleMessage(Message msg) {

        // Code 13 means success: the caller receives RESULT_OK and this screen closes. Code 0
        // shows the alert prepared by the task, code 2 means no response arrived, and code 21
        // means the scene could not be created or saved.
        switch (msg.what) {

            // El comando se envió correctamente y se recibió el OPOK
            case 13:
                // Finish activity to return
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                break;
            // Error: show the alert prepared by the task
            case 0:
                mAlertBox.show();
                break;
            // Unable to connect
            case 2:
                mAlertBox.setTitle(R.string.impossible_conn);
                mAlertBox.setMessage(R.string.check_conn);
                mAlertBox.show();
                break;
            // General scene limit reached, or the scene could not be saved
            case 21:
                mAlertBox.setTitle(R.string.op_err);
                mAlertBox.setMessage(R.string.op_err);
                mAlertBox.show();
                break;
        }
    }

    /**
     * Method to get a new identifier for general scene obtaining all scene list with this identifier
     *
     * @return first free id, 1 if there are none, -1 if there are already 10, -2 on error
     */
    public int getNewGeneralSceneID() {
        // Result to return
        int result = 1;
        // Query parameters
        String s_id = "identifierGeneralScene";
        String table = "Scene";
        String[] columns = {s_id};
        String orderBy = "1 ASC";
        String selection = "sceneType=" + String.valueOf(0);
        // Cursor
        Cursor cursor = null;

        try {
            // Create Query
            cursor = mApplication.getDb().query(table, columns, selection, null, null, null, orderBy);
            // If query result != null
            if (cursor != null && cursor.moveToFirst()) {

                // The limit applies to the number of rows, not to the largest id. With 10 general
                // scenes no new one is allowed, even if the ids have gaps.
                if (cursor.getCount() >= 10) {
                    result = -1;
                } else {
                    do {
                        if (cursor.getInt(0) == result) {
                            result += 1;
                        } else {
                            break;
                        }
                    } while (cursor.moveToNext());
                }

            } else {
                // No general scenes yet
                result = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        } finally {
            // Cursor must be closed
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        }

        return result;
    }

    /*
    * View holder
    */
    public class ViewHolder {
        SceneItem sceneItem;
        TextView tvZoneName;
        TextView tvInstruction;
    }

    /**
     * Custom list adapter for list of sceneItems
     */
    private class SceneItemAdapter extends BaseAdapter {
        List<SceneItem> fullList;
        private LayoutInflater mInflater;

        // Constructor
        public SceneItemAdapter(Context context, List<SceneItem> fullList) {
            this.fullList = fullList;
            this.mInflater = LayoutInflater.from(context);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Comprobar si la vista fue previamente creada
            if ((convertView == null) || (convertView.getTag() == null)) {

                // Crear una nueva vista
                convertView = mInflater.inflate(R.layout.scene_item_row, null);

                // Referenciar elementos visuales y añadirlos a un holder
                holder = new ViewHolder();
                holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_scene_item_zone_name);
                holder.tvInstruction = (TextView) convertView.findViewById(R.id.tv_scene_item_instruction);

                // Almacenar el holder con la vista
                convertView.setTag(holder);

            } else {
                // Recuperar el holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Obtener el elemento actual
            holder.sceneItem = (SceneItem) getItem(position);

            // Configurar contenido
            holder.tvZoneName.setText(holder.sceneItem.getZone().getName());
            holder.tvInstruction.setText(new Utils(SceneItemsConfigurationMenu.this).getActionAsString(holder.sceneItem.getModType(), holder.sceneItem.getCommand(), mHeatingUnits));

            // Guardar el holder con la vista
            convertView.setTag(holder);

            return convertView;
        }
    }

    /*
     * This class is to execute AsyncTask to edit or create scene
     */
    private class OrderAsyncTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog dialog;

        public OrderAsyncTask() {
            super();
            // The dialog is created together with the task, and setCancelable(false) in
            // onPreExecute blocks the user until the device answers.
            dialog = new ProgressDialog(SceneItemsConfigurationMenu.this, R.style.MyDialogTheme);
        }

        // Mostrar un diálogo para el usuario
        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting_for_module));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Numeric order id
            int orderId = 0;
            // Send first scene id with this scene type if this scene is general we obtain new id with other method
            int firstScene = 0;
            int newGeneralSceneId = 0;
            if (mEditionFlag) {
                // The first position is taken from the stored scene when editing. When creating,
                // it is derived from the scene type, and for a general scene also from its new
                // identifier.
                firstScene = mScene.getFirstScenePosition();
            } else {
                if (mSceneType == 0) {
                    newGeneralSceneId = getNewGeneralSceneID();
                    // A negative id (limit reached or query error) aborts before anything is sent
                    // to the device.
                    if (newGeneralSceneId < 0)
                        return 21;
                    //
                    firstScene = Scene.getFirstScenePosition(0, newGeneralSceneId);
                } else {
                    firstScene = Scene.getFirstScenePosition(mSceneType, 0);
                }
            }
            // For the communications codes
            String utilFirstScene = String.valueOf(firstScene);
            // The device receives a range of scene positions that always spans 96 positions past
            // the first. For example, a firstScene of 5 produces the prefix "OPW5,101".
            String utilLastScene = String.valueOf(firstScene + 96);

            // OPERATION CODE --> "OPW"
            String message = "OPW" + utilFirstScene + "," + utilLastScene;

            // Heating
            int countHeating = 0;
            // The message body is a fixed layout of 32 triples (zone code, number of modules,
            // command). There are 8 for heating (199), then 8 for others (200), then 8 for lights
            // (201), then 8 for blinds (202). The block order and the padding must stay exactly
            // like this, because each slot's meaning depends on where it sits.
            for (SceneItem item : mSceneItemList) {
                if (item.getModType() == 199) {
                    Zone zone = item.getZone();
                    countHeating++;

                    // COMMAND CODE (m,c)
                    int associatedZone = zone.getCode();

                    // MODULE INSTRUCTION (m,i)
                    int numberModules = zone.getNumberOfModules(mApplication.getDb(), 199);
                    // This builds one triple. For example, zone code 3 with 2 heating modules and
                    // command 21 appends ",3,2,21".
                    message += "," + String.valueOf(associatedZone) + "," + String.valueOf(numberModules) + "," + String.valueOf(item.getCommand());
                }
            }
            // ------> Each module type is always sent 8 times (fill with 0,0,0 if is less)
            for (int i = countHeating; i < 8; i++) {
                message += ",0,0,0";
            }
            // Others
            int countOthers = 0;
            for (SceneItem item : mSceneItemList) {
                if (item.getModType() == 200) {
                    Zone zone = item.getZone();
                    countOthers++;

                    // COMMAND CODE (m,c)
                    int associatedZone = zone.getCode();

                    // MODULE INSTRUCTION (m,i)
                    int numberModules = zone.getNumberOfModules(mApplication.getDb(), 200);
                    message += "," + String.valueOf(associatedZone) + "," + String.valueOf(numberModules) + "," + String.valueOf(item.getCommand());
                }
            }
            // ------> Each module type is always sent 8 times (fill with 0,0,0 if is less)
            for (int i = countOthers; i < 8; i++) {
                message += ",0,0,0";
            }
            // Lights
            int countLights = 0;
            for (SceneItem item : mSceneItemList) {
                if (item.getModType() == 201) {
                    Zone zone = item.getZone();
                    countLights++;

                    // COMMAND CODE (m,c)
                    int associatedZone = zone.getCode();

                    // MODULE INSTRUCTION (m,i)
                    int numberModules = zone.getNumberOfModules(mApplication.getDb(), 201);
                    message += "," + String.valueOf(associatedZone) + "," + String.valueOf(numberModules) + "," + String.valueOf(item.getCommand());
                }
            }
            // ------> Each module type is always sent 8 times (fill with 0,0,0 if is less)
            for (int i = countLights; i < 8; i++) {
                message += ",0,0,0";
            }
            // Blinds
            int countBlinds = 0;
            for (SceneItem item : mSceneItemList) {
                if (item.getModType() == 202) {
                    Zone zone = item.getZone();
                    countBlinds++;

                    // COMMAND CODE (m,c)
                    int associatedZone = zone.getCode();

                    // MODULE INSTRUCTION (m,i)
                    int numberModules = zone.getNumberOfModules(mApplication.getDb(), 202);
                    message += "," + String.valueOf(associatedZone) + "," + String.valueOf(numberModules) + "," + String.valueOf(item.getCommand());
                }
            }
            // ------> Each module type is always sent 8 times (fill with 0,0,0 if is less)
            for (int i = countBlinds; i < 8; i++) {
                message += ",0,0,0";
            }

            // Send message to device and receive response
            message = message + "/";
            String receivedString = mApplication.getConnection().sendDataAndRcvResp(message, 5, 5000);
            // Process response
            if (receivedString != null) {

                // Convert received string to a DirectMessage
                switch (DirectMessage.getRespCode(receivedString)) {
                    // The command was received successfully
                    case OPOK:
                        // The database is written only after the device has acknowledged with
                        // OPOK. Any exception while saving turns the result into 21 rather than
                        // 13, so the activity stays open.
                        try {
                            // Save changes in DB
                            // Id of the scene the items belong to
                            long instanceOfScene;
                            // Content values use
                            ContentValues values = new ContentValues();
                            // In every case will put name (we add validations different for Edition and Creating)
                            String name = mETname.getText().toString();
                            values.put("name", name);
                            // Case we are editing
                            if (mEditionFlag) {
                                // Specify the core of "WHERE"
                                String where = "id=" + String.valueOf(mScene.getId());
                                // If we are editing general scene we have to add identifierGeneral filter
                                if (mSceneType == 0) {
                                    where += " AND identifierGeneralScene=" + String.valueOf(mScene.getIdGeneralScene());
                                }
                                // Set instance we will use to save sceneItems
                                instanceOfScene = mScene.getId();
                                // Update values in db
                                int r = mApplication.getDb().update("Scene", values, where, null);
                                // We have to check result
                                if (r != 1) {
                                    return 21;
                                }

                            } else { // Creating
                                // We have to add type and name
                                values.put("sceneType", mSceneType);
                                values.put("name", getSceneTypeAsString(mSceneType));
                                // If general we have to add (we have before) identifierGeneralScene
                                if (mSceneType == 0) {
                                    values.put("identifierGeneralScene", newGeneralSceneId);
                                    values.put("name", name);
                                }
                                // Set instance we will use to save sceneItems. When we insert we can get int using this
                                instanceOfScene = (int) mApplication.getDb().insertOrThrow("Scene", null, values);
                            }

                            // SCENE ITEM LOADS (other devices) ARE SAVED IN THEIR OWN TABLE
                            values.clear();
                            // For this scene we will obtain "where" to delete sceneItemsLoads before saved.
                            String where = "associatedScene=" + String.valueOf(instanceOfScene);
                            // DELETE
                            mApplication.getDb().delete("SceneItemLoad", where, null);
                            // Save item in DB insert it, with moduleType, value of command, associatedScene the value of instance, associated zone
                            for (SceneItem item : mSceneItemList) {
                                if (item.getModType() == 200) {
                                    values.put("moduleType", String.valueOf(200));
                                    values.put("value", String.valueOf(item.getCommand()));
                                    values.put("associatedScene", String.valueOf(instanceOfScene));
                                    values.put("associatedZone", String.valueOf(item.getZone().getCode()));
                                    // Insert item
                                    mApplication.getDb().insertOrThrow("SceneItemLoad", null, values);
                                    values.clear();
                                }
                            }


                            values.clear();
                            // For this scene we will obtain "where" to delete sceneItems before saved.
                            where = "associatedScene=" + String.valueOf(instanceOfScene);
                            // DELETE
                            mApplication.getDb().delete("SceneItem", where, null);
                            // Save item in DB insert it, with moduleType, value of command, associatedScene the value of instance, associated zone
                            for (SceneItem item : mSceneItemList) {
                                if (item.getModType() != 200) {
                                    values.put("moduleType", String.valueOf(item.getModType()));
                                    values.put("value", String.valueOf(item.getCommand()));
                                    values.put("associatedScene", String.valueOf(instanceOfScene));
                                    values.put("associatedZone", String.valueOf(item.getZone().getCode()));
                                    // Insert item
                                    mApplication.getDb().insertOrThrow("SceneItem", null, values);
                                    values.clear();
                                }
                            }


                            // Set synchronization ID += 1
                            String sql = "UPDATE General SET synchronizationId = synchronizationId + 1";
                            mApplication.getDb().execSQL(sql);
                            // Change orderId to OPOK to trigger handler
                            orderId = 13;

                        } catch (Exception e) {
                            e.printStackTrace();
                            orderId = 21;
                        }
                        break;
                    // Error in creation/edition
                    case OPER:
                        Log.d(LOG_TAG, "Error en al creación/edición de escenas");
                        mAlertBox.setTitle(R.string.op_err);
                        mAlertBox.setMessage(R.string.op_err);

                        break;
                    // Unknown command received
                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        break;
                }
            } else {
                // No response
                orderId = 2;
            }


            return orderId;
        }

        // Ejecución cuando se haya analizado el comando enviado por el servidor
        @Override
        protected void onPostExecute(Integer result) {

            // dismiss can throw IllegalArgumentException once the window is gone. That case is
            // logged, and the result is still delivered.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "OrderAsyncTask", e);
            }

            // The result travels through the handler, so the UI reaction runs from the message
            // queue. The handler only holds a weak reference to the activity.
            if (result != null) {
                mInHandler.sendEmptyMessage(result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Instancia estática de la clase IncomingHandler, creada para evitar fugas de memoria
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<SceneItemsConfigurationMenu> mActivity;

        /*
         * Constructor
         */
        IncomingHandler(SceneItemsConfigurationMenu activity) {
            mActivity = new WeakReference<SceneItemsConfigurationMenu>(activity);
        }

        /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            SceneItemsConfigurationMenu activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
