/*
 * Lets the user choose which weekdays of a schedule to edit for one or more zones and opens the
 * schedule editor for them. When the editor returns, it sends either the edited six-block schedule
 * or a default deactivating schedule to each zone over the application's connection, then mirrors
 * the result into the local SQLite tables. The list shows seven day rows whose status is read from
 * the Program or ProgramLoad tables and their per-day tables, and the adapter keeps a seven-slot
 * array of which rows are ticked. Three mode buttons decide whether tapping a row opens the editor
 * at once or rows are ticked and sent with Proceed. Background tasks post result codes to a
 * Handler, which shows alerts or updates row statuses on the UI thread and then clears the
 * selection.
 */
package com.tallelix.myvario.programs;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.MainActivity;
import com.tallelix.myvario.MyLifecycleHandler;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ListActivity so the seven day rows are the activity's own list and row taps arrive
 * through onListItemClick; every editor launch uses request code 1, which is the only code
 * onActivityResult acts on.
 */
public class ProgDaySelection extends ListActivity {

    private final static String LOG_TAG = "ProgDaySelection";

    /**
     * Gives access to the database, its helper and the connection used by the queries and the
     * background tasks.
     */
    private NexhoApplication mApplication = null;
    /**
     * Created in onCreate; both background tasks post their result codes here so the results are
     * handled on the UI thread.
     */
    private IncomingHandler mInHandler;

    private DayListAdapter mAdapter;
    /**
     * Built by initOptionsList as a scratch list of the seven day rows; the adapter keeps the
     * separate list it was constructed with.
     */
    private ArrayList<ItemHolder> mOptions = null;
    /**
     * Read from the "ModuleType" extra, -1 when absent; value 200 switches every query to the
     * ProgramLoad tables, value 199 drops the module type from the sent message header, and each
     * value picks which sync counter in General is bumped.
     */
    private int mModuleType;
    /**
     * Zones from the "zones" extra; a zone is passed on to the editor only when the list holds
     * exactly one.
     */
    private List<Zone> mZoneList;
    /**
     * Chooses between ProgAssocTimetableAdvancedMenu and ProgAdvancedMenu as the editor and
     * changes how returned blocks are read in onActivityResult.
     */
    private boolean mAssocTimetableFlag = false; // Flag true en el caso de ser llamado desde asoci timetables menu
    /**
     * Shared cursor that each task helper overwrites with its latest query.
     */
    private Cursor mCursor;
    /**
     * Six schedule blocks filled by onActivityResult and read by OrderAsyncTask; a null or
     * undefined slot is sent as the default block and stored as -1 columns.
     */
    private ScheduleBlock[] mSchedBlockArrary = new ScheduleBlock[6];
    /**
     * List position and pixel offset of the first visible row, saved in onPause and restored in
     * onResume.
     */
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;
    /**
     * True while the one-day mode is active; the all-days button reads it to decide whether to
     * open the editor at once.
     */
    private boolean prevStateOneZoneButton;
    private CheckedTextView mChkOneDay;
    private CheckedTextView mChkMultipleDays;
    private CheckedTextView mChkAllDay;
    private TextView mTVzones;
    private Button mBproceed;
    /**
     * One builder shared by all alerts; the tasks set its title and message before the handler
     * shows it, so the last text set wins.
     */
    private AlertDialog.Builder mAlertBox;

    /**
     * Order matters here: the alert builder must exist before the association checks use it, the
     * extras must be read before the title needs mModuleType, and the views must be found before
     * the zone names and listeners are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.programs_day_selection);

        mApplication = (NexhoApplication) getApplication();
        mInHandler = new IncomingHandler(this);

        createAlertBox();

        getExtras();
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = findViewById(R.id.textTitle);
        Zone.setModuleTypeString(mModuleType, title);

        referenceViews();

        // getExtras may already have called finish(), but onCreate still runs to the end, so this
        // check keeps a missing zone list from being used.
        if (mZoneList != null) {
            setZonesNames();
            setButtonsActions();

            mOptions = new ArrayList<>();
            // The adapter holds on to this first list object; rows added later through
            // mAdapter.add go into it.
            mAdapter = new DayListAdapter(this, R.layout.programs_day_selection_row, mOptions);
            setListAdapter(mAdapter);

            // When an alert is shown, initOptionsList skips reading stored statuses, so every row
            // stays NOT_PROGRAMMED.
            boolean alertBoxFired = false;
            // Existe la posibilidad de que las cargas ya tengan un timetable asociado. Entonces hay que
            // mostrar una alerta de tal hecho. Si sólo hay una carga asociada, se comprueba que sea así.
            if (mModuleType == 201 && mZoneList.size() == 1) {
                // Si venimos del menú de asociaciones de horarios de luces, lo primero es ver si
                // cuelgan programas de estas alarmas o no.
                if (mAssocTimetableFlag) {
                    if (checkLigthingPrograms(mZoneList.get(0))) {
                        mAlertBox.setTitle(R.string.attention);
                        mAlertBox.setMessage(R.string.if_modify_delete_programs);
                        Log.d(LOG_TAG, "Alerta de modificado de horarios de asociaciones");
                        mAlertBox.show();
                        alertBoxFired = true;
                    }
                }
                // Si venimos del menú de programas de luces, lo primero es ver si cuelgan
                // asociaciones de estos programas o no.
                else {
                    if (checkTimeAssociations(mZoneList.get(0))) {
                        mAlertBox.setTitle(R.string.attention);
                        mAlertBox.setMessage(R.string.if_modify_delete_time_associations);
                        Log.d(LOG_TAG, "Alerta de modificado de programas de Luces");
                        mAlertBox.show();
                        alertBoxFired = true;
                    }
                }
            }

            // Runs whether or not an alert was shown, so the seven rows are always built.
            initOptionsList(alertBoxFired);
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, including a return from the editor, so the screen always comes back
        // in one-day mode with Proceed hidden.
        initialState();
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Restores the scroll position saved in onPause; before any pause both values are 0, so
        // the list starts at the top.
        getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();

        // When the app comes back from the background, the task is restarted at MainActivity
        // instead of resuming this screen.
        if(MyLifecycleHandler.isApplicationInBackground()){
            MyLifecycleHandler.setApplicationIsInForeground();
            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            Intent mIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
            startActivity(mIntent);
        }
    }

    @Override
    protected void onPause() {
        // Saving list selection arguments
        mCurrentPosition = getListView().getFirstVisiblePosition();
        // getChildAt(0) is null when the list shows no rows, in which case the offset falls back
        // to 0.
        View firstView = getListView().getChildAt(0);
        mTopOffset = firstView != null? firstView.getTop() : 0;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult() y resultCode = " + resultCode);

        // Any other result, such as a cancelled editor, only clears the ticked rows in the else
        // branch.
        if(resultCode == Activity.RESULT_OK && requestCode == 1) {
            // In association mode slot 0 is always a fixed block built here, and the editor's
            // first five blocks fill slots 1 to 5; so the choice between deactivating and sending
            // depends on slot 1.
            if (mAssocTimetableFlag) {
                // Establecemos un horario continuo para cuando no se ha seleccionado nada.
                mSchedBlockArrary[0] = new ScheduleBlock(0, mModuleType,
                        2, 0, 0, 0, 0, true);

                for (int i = 1; i < 6; i++) {
                    // Editor block i-1 goes into slot i; for example, blockName[0] lands in
                    // mSchedBlockArrary[1].
                    ScheduleBlock block = (ScheduleBlock) data.getSerializableExtra(Constants.blockName[i - 1]);
                    mSchedBlockArrary[i] = block;
                }

                // Si el primer bloque recibido no está definido se desactiva la programación,
                // si no, se envía el programa --> OrderAsyncTask
                if (mSchedBlockArrary[1] == null || !mSchedBlockArrary[1].isDefined()) {
                    new DeactivateProgAsyncTask().execute();
                }
                else {
                    int assocPos = 0;
                    // The value passed to execute is not read by OrderAsyncTask.doInBackground.
                    new OrderAsyncTask().execute(assocPos);
                }
                mAdapter.notifyDataSetChanged();

            }else {
                // Outside association mode all six editor blocks map one to one onto slots 0 to 5,
                // and the choice depends on slot 0.
                for (int i = 0; i < 6; i++) {
                    ScheduleBlock block = (ScheduleBlock) data.getSerializableExtra(Constants.blockName[i]);
                    mSchedBlockArrary[i] = block;
                }

                // Si el primer bloque no está definido se desactiva la programación,
                // si no, se envía el programa
                if (mSchedBlockArrary[0] == null || !mSchedBlockArrary[0].isDefined()) {
                    new DeactivateProgAsyncTask().execute();
                } else {
                    int assocPos = 0;
                    new OrderAsyncTask().execute(assocPos);
                }
                mAdapter.notifyDataSetChanged();
            }

        }
        else {
            // Clears the ticks set before the editor opened, such as those set by the all-days
            // button.
            mAdapter.setItemSelection(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(LOG_TAG, "Pulsado el día " + String.valueOf(position));

        ItemHolder item = (ItemHolder) l.getItemAtPosition(position);
        CheckBox cb = v.findViewById(R.id.chk_prog_day);

        cb.toggle();
        // Records the new tick state under the row position, which is also the day index 0 to 6
        // later used by getSelectedDays.
        mAdapter.set(position, cb.isChecked());

        // In multiple-day mode the tap only ticks or unticks the row, and the editor is opened
        // later through Proceed.
        if (mChkOneDay.isChecked()) {
            Intent intent;
            if (mAssocTimetableFlag)
                intent = new Intent(this, ProgAssocTimetableAdvancedMenu.class);
            else
                intent = new Intent(this, ProgAdvancedMenu.class);
            // dayID equals the row position, with Monday as 0 and Sunday as 6.
            intent.putExtra("Day", item.dayID);
            if (mZoneList.size() == 1) {
                intent.putExtra("zones", mZoneList.get(0));
            }
            intent.putExtra("ModuleType", mModuleType);
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(intent,1);
        }
    }

    /**
     * Comprueba si cuelgan asociaciones de la carga de luces para wue el usuario tenga presente que
     * si esta continuando su actividad en ese punto estara machacando todo.
     *
     * @param zone Carga de luces a comprobar
     */
    private boolean checkLigthingPrograms(Zone zone) {
        // Returns true when the first Program row of type 201 for the zone has at least one day
        // whose first block is not the whole day, meaning block1Init is not 0 or block1Finish is
        // neither 1440 nor 0. Returns false when no such program or day exists, and true when a
        // query throws, because control then falls through the catch to the last return.
        String where = "programType=" + 201 + " AND associatedZone=" + zone.getCode();
        Cursor cursorProg = null;
        Cursor cursorDays = null;

        try{
            // Only the first matching program row is checked, through moveToFirst and getInt(0).
            cursorProg = mApplication.getDb().query("Program", new String[]{
                                    "id"}, where,null,
                            null, null, null);

            // Buscando programas de luces que estén asociados a horarios de asociaciones
            // del dispositivo seleccionado para asociar.
            if (cursorProg != null && cursorProg.moveToFirst()) {
                where = "associatedProgram="+ cursorProg.getInt(0)  + " AND " + "(block1Init!=0  OR (block1Finish!=1440 AND block1Finish!=0))";

                cursorDays = mApplication.getDb().query("ProgramDayDB", new String[]{
                                "id"}, where,null,
                        null, null, null);

                // Hay varios programas, algunos contienen horarios de asociaciones
                // y por tanto hay que mostrar un mensaje.
                if (cursorDays != null && cursorDays.moveToFirst()) {
                    return true;
                }
                else{
                    Log.d(LOG_TAG, "No se han encontrado días programados");
                    return false;
                }
            }
            else{
                Log.d(LOG_TAG, "No se han encontrado programas");
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Both cursors are closed here on every path, including the early returns inside the
            // try.
            if(cursorProg != null && !cursorProg.isClosed())
                cursorProg.close();
            if(cursorDays != null && !cursorDays.isClosed())
                cursorDays.close();
        }

        // En caso de error se devuelve true
        return true;
    }

    /**
     * Comprueba si cuelgan de la carga de luces a la que pertenece el programa seleccionado
     * programas para wue el usuario tenga presente que si esta continuando su actividad en ese punto
     * estará machacando todo.
     *
     * @param zone Carga de luces a comprobar
     */
    private boolean checkTimeAssociations(Zone zone) {
        // Returns true when the first Program row of type 201 for the zone has a day whose first
        // block covers the whole day (block1Init 0 and block1Finish 1440 or 0) and whose
        // block2Command is not -1. This is the opposite test to checkLigthingPrograms on block 1,
        // and it also returns true when a query throws.
        String where = "programType=" + 201 + " AND associatedZone=" + zone.getCode();
        Cursor cursorProg = null;
        Cursor cursorDays = null;

        try{
            cursorProg = mApplication.getDb().query("Program", new String[]{
                            "id"}, where,null,
                    null, null, null);
            // Buscando programas de luces que NO estén asociados a horarios de asociaciones
            // del dispositivo seleccionado para asociar
            if (cursorProg != null && cursorProg.moveToFirst()) {
                where = "associatedProgram=" + cursorProg.getInt(0) + " AND " + "(block1Init=0" +
                        "  AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";

                cursorDays = mApplication.getDb().query("ProgramDayDB", new String[]{
                                "id"}, where,null,
                        null, null, null);

                // Hay programas de luces que NO tienen asociaciones asignadas y por tanto
                // hay que avisar de que todo va a ser reemplazado.
                if (cursorDays != null && cursorDays.moveToFirst()) {
                    return true;
                }
                else{
                    Log.d(LOG_TAG, "No se han encontrado días programados");
                    return false;
                }
            }
            else{
                Log.d(LOG_TAG, "No se han encontrado programas");
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursorProg != null && !cursorProg.isClosed())
                cursorProg.close();
            if(cursorDays != null && !cursorDays.isClosed())
                cursorDays.close();
        }

        // En caso de error se devuelve true
        return true;
    }

    /**
     * Inicializa el Alert Box que se usará cuando se requiera mostrar algún mensaje.
     */
    private void createAlertBox() {
        // Not cancelable and with an OK button that only closes it, so every alert must be
        // acknowledged.
        mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setCancelable(false);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
    }

    /**
     * Método para obtener el tipo de módulo que se está editando y el array con la zona
     * Si se produce algún error, se cierra la actividad
     *
     * Aparte, el mAssocTimetableFlag permitira saber si estamos en el menu de asoc. de timetables
     * o de programas
     */
    private void getExtras() {
        // A missing "ModuleType" extra reads as -1 and a missing "zones" extra as null; either one
        // calls finish(), and "AssocTimetable" defaults to false.
        Intent intent = getIntent(); // El intent que se ha utilizado para entrar en esta actividad
        // Obtención del tipo de carga del cual se editará el horario
        mModuleType = intent.getIntExtra("ModuleType", -1);
        // Si ésta no existe por algún error, se para la actividad.
        mZoneList = (List<Zone>) intent.getSerializableExtra("zones");
        mAssocTimetableFlag = intent.getBooleanExtra("AssocTimetable", false);

        if(mModuleType == -1){
            Log.e(LOG_TAG, "Error al obtener mModuleType del Intent");
            finish();
        }
        else if(mZoneList == null){
            Log.e(LOG_TAG, "Error al obtener mZoneList del Intent");
            finish();
        }
    }

    /**
     * Sólo se obtendrán los días en los que están programados los ModuleTypes que se indican al
     * llamar a este método. Por ejemplo, microclimas no buscará por Persianas y así por el estilo.
     *
     * @param zone - Zone object
     * @return List that contains all the days that are in programming status.
     */
    private List<Integer> getProgrammedDays(Zone zone) {
        // Looks up the zone's program id for the current module type and returns its stored
        // dayOfWeek values in ascending order. It returns null when there is no program or a query
        // throws. A program that has no day rows is deleted from the database, and the empty or
        // null list is still returned to the caller.
        String tableName;
        String where;

        // Special case, when module type = Electric load.
        if(mModuleType == 200){
            // Module type 200 uses ProgramLoad and its associatedZoneLoad column; all other types
            // share Program and filter on programType as well.
            tableName = "ProgramLoad";
            where = "associatedZoneLoad = " + zone.getCode();
        }else{
            tableName = "Program";
            where = "programType=" + mModuleType + " AND associatedZone=" + zone.getCode();
        }
        Cursor cursor = null;

        try{
            String[] columns = new String[]{"id"};
            cursor = mApplication.getDb().query(tableName, columns, where, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                // Sacar los días programados.
                int programID = cursor.getInt(0);

                String table;
                String where2;
                if(mModuleType == 200) {
                    table = "ProgramLoadDayDB";
                    where2 = "associatedProgramLoad = "+programID;
                }else{
                    table = "ProgramDayDB";
                    where2 = "associatedProgram=" + programID;
                }
                // Se ha sacado el ID del programa
                columns = new String[]{"dayOfWeek"}; // Buscando días programados
                cursor = mApplication.getDb().query(table, columns, where2, null,
                        null, null, "1 ASC");

                List<Integer> selectedDaysList = Constants.getIntegerList(cursor, 0, true);

                if (selectedDaysList == null || selectedDaysList.isEmpty()) {
                    // Hay incongruencia en la DB. Hay que borrar el programa
                    Log.d(LOG_TAG, "Incongruencia en la DB. Hay que borrar el programa");
                    where = "id = " + programID;
                    // The program table is chosen again from mModuleType to match the one queried
                    // above.
                    mApplication.getDb().delete(mModuleType == 200 ? "ProgramLoad" : "Program", where, null);
                }
                return selectedDaysList;
            } else {
                Log.d(LOG_TAG, "No se han encontrado días programados");
                return null;
            }

        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Método que se encarga de obtener el estado de la programación de la zona pasada como argumento
     *
     * @param id - Id de la zona de la cual se quiere el estado de programación
     * @return El estado de la programación
     */
    private Constants.PROGRAM_STATUS getProgramStatus(int id) {

        // Reads the status column of the zone's first program row and maps it through
        // Program.getProgramStatus; NOT_PROGRAMMED is returned both when no row exists and when
        // the query throws.
        String where;
        String table;

        if(mModuleType == 200) {
            table = "ProgramLoad";
            where = "associatedZoneLoad=" + id;
        }
        else{
            table = "Program";
            where = "associatedZone=" + id + " AND programType=" + mModuleType;
        }

        Cursor cursor = null;
        try {
            cursor = mApplication.getDb().query(table, new String[]{"status"}, where, null,
                    null, null, null);

            if (cursor.moveToFirst()) {
                return Program.getProgramStatus(cursor.getInt(0));
            }
            else {
                return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
            }

        }catch(Exception e){
            e.printStackTrace();
            return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
        }finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    /**
     * Obtiene las opciones de la listview actual
     *
     * @return ArrayList con las opciones elegidas.
     */
    private ArrayList<Integer> getSelectedDays() {
        // Returns the indexes of ticked rows in ascending order; because row index equals dayID, a
        // result of [0, 4] means Monday and Friday. A null selection array gives an empty list.
        boolean[] items = mAdapter.getItemSelection();

        if (items == null)
            return new ArrayList<>();

        ArrayList<Integer> d1 = new ArrayList<>();

        for (int i = 0; i < items.length; i++) {
            if (items[i]) {
                d1.add(i);
            }
        }
        return d1;
    }

    /**
     * Método que establece el estado inicial de la actividad
     */
    private void initialState() {
        // One-day mode is the default: Proceed is hidden, and refreshing the adapter makes getView
        // show arrows instead of checkboxes.
        mChkOneDay.setChecked(true);
        prevStateOneZoneButton = true;
        mChkMultipleDays.setChecked(false);
        mChkAllDay.setChecked(false);
        mBproceed.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     *  Creación de las opciones para la ListView
     */
    private void initOptionsList(boolean alertBoxFired) {
        // Builds seven rows, Monday to Sunday, with dayID equal to list position and status
        // NOT_PROGRAMMED. For a single zone with no alert shown, it then marks each stored day
        // with the zone's program status. Exceptions are caught so the rows built so far are still
        // added to the adapter.
        try {
            mOptions = new ArrayList<>();

            Constants.PROGRAM_STATUS programStatus = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;

            ItemHolder day_monday = new ItemHolder();
            day_monday.itemDay = getString(R.string.monday);
            day_monday.ps = programStatus;
            day_monday.dayID = 0;

            ItemHolder day_tuesday = new ItemHolder();
            day_tuesday.itemDay = getString(R.string.tuesday);
            day_tuesday.ps = programStatus;
            day_tuesday.dayID = 1;

            ItemHolder day_wednesday = new ItemHolder();
            day_wednesday.itemDay = getString(R.string.wednesday);
            day_wednesday.ps = programStatus;
            day_wednesday.dayID = 2;

            ItemHolder day_thursday = new ItemHolder();
            day_thursday.itemDay = getString(R.string.thursday);
            day_thursday.ps = programStatus;
            day_thursday.dayID = 3;

            ItemHolder day_friday = new ItemHolder();
            day_friday.itemDay = getString(R.string.friday);
            day_friday.ps = programStatus;
            day_friday.dayID = 4;

            ItemHolder day_saturday = new ItemHolder();
            day_saturday.itemDay = getString(R.string.saturday);
            day_saturday.ps = programStatus;
            day_saturday.dayID = 5;

            ItemHolder day_sunday = new ItemHolder();
            day_sunday.itemDay = getString(R.string.sunday);
            day_sunday.ps = programStatus;
            day_sunday.dayID = 6;

            mOptions.add(day_monday);
            mOptions.add(day_tuesday);
            mOptions.add(day_wednesday);
            mOptions.add(day_thursday);
            mOptions.add(day_friday);
            mOptions.add(day_saturday);
            mOptions.add(day_sunday);

            // With several zones no stored status is shown, since the rows could differ per zone.
            if (mZoneList.size() == 1 && !alertBoxFired) {
                programStatus = getProgramStatus(mZoneList.get(0).getCode());

                // Subrallas de programación de los días
                List<Integer> selectedDays = getProgrammedDays(mZoneList.get(0));

                if (selectedDays != null && !selectedDays.isEmpty()) {
                    // Se asigna el programa a los días seleccionados
                    int size2 = selectedDays.size();
                    for (int index2 = 0; index2 < size2; index2++) {
                        // Sub-rallitas con el estilo que corresponda
                        mOptions.get(selectedDays.get(index2)).ps = programStatus;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        int size = mOptions.size();
        // mAdapter.add appends to the list the adapter was built with, which is what getCount and
        // getItem read.
        if (mOptions != null && size > 0) {
            for (int index = 0; index < size ; index++) {
                mAdapter.add(mOptions.get(index));
            }
        }
        mAdapter.notifyDataSetChanged();
        Log.d(LOG_TAG, "Opciones del menú de selección de día añadidas");
    }

    /**
     * Método utilizado para referenciar los distintos elementos del layout
     */
    private void referenceViews() {
        // Must run before setZonesNames, setButtonsActions and initialState, which all use these
        // fields.
        mChkOneDay = findViewById(R.id.prog_one_day);
        mChkMultipleDays = findViewById(R.id.prog_multiple_days);
        mChkAllDay = findViewById(R.id.prog_all_days);
        mBproceed = findViewById(R.id.b_prog_day_proceed);
        mTVzones = findViewById(R.id.tv_prog_day_zones_name);
    }

    /**
     * Método para establecer los diferentes OnClickListener para cada botón
     */
    private void setButtonsActions() {
        // Elegir un sólo día
        mChkOneDay.setOnClickListener(new View.OnClickListener() {
            // Acts only when one-day mode is not already active; switching back clears all ticks
            // because in this mode a tap opens the editor instead of ticking.
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Un día' pulsado");
                if(!mChkOneDay.isChecked()) {
                    mChkOneDay.toggle();
                    mBproceed.setVisibility(View.GONE);
                    prevStateOneZoneButton = true;
                    mChkMultipleDays.setChecked(false);
                    mChkAllDay.setChecked(false);
                    mAdapter.setItemSelection(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Elegir varios días
        mChkMultipleDays.setOnClickListener(new View.OnClickListener() {
            // Turns on ticking mode and shows Proceed; existing ticks are kept.
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Varios días' pulsado");
                if(!mChkMultipleDays.isChecked()) {
                    mChkMultipleDays.toggle();
                    mBproceed.setVisibility(View.VISIBLE);
                    mChkOneDay.setChecked(false);
                    mChkAllDay.setChecked(false);
                    prevStateOneZoneButton = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Todos los días
        mChkAllDay.setOnClickListener(new View.OnClickListener() {
            // From one-day mode it ticks every row and opens the editor at once with Day -1. In
            // multiple-day mode it only ticks every row, and the user still has to press Proceed.
            public void onClick(View v) {
                Log.d(LOG_TAG, "'Todos los días' pulsado");
                if(prevStateOneZoneButton){
                    mAdapter.setItemSelection(true);
                    Intent intent;
                    if (mAssocTimetableFlag)
                        intent = new Intent(ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class);
                    else
                        intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
                    intent.putExtra("Day", -1);
                    if (mZoneList.size() == 1) {
                        intent.putExtra("zones", mZoneList.get(0));
                    }
                    intent.putExtra("ModuleType", mModuleType);

                    startActivityForResult(intent,1);
                }
                else{
                    mChkAllDay.setChecked(true);
                    mAdapter.setItemSelection(true);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // Botón 'Proceder'
        mBproceed.setOnClickListener(new View.OnClickListener() {
            // Nothing happens when no row is ticked. One ticked day is passed as its index, and
            // two or more are passed as -1; the actual set of days is read again from the adapter
            // when the editor returns.
            public void onClick(View v) {
            Log.d(LOG_TAG, "'Proceder' pulsado");
            ArrayList<Integer> items = getSelectedDays();

            if (items != null && !items.isEmpty()) {

                Intent intent;
                if (mAssocTimetableFlag)
                    intent = new Intent(ProgDaySelection.this, ProgAssocTimetableAdvancedMenu.class);
                else
                    intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);

                if(items.size() == 1){
                    intent.putExtra("Day", items.get(0));
                }else {
                    intent.putExtra("Day", -1);
                }

                if (mZoneList.size() == 1)
                    intent.putExtra("zones", mZoneList.get(0));
                intent.putExtra("ModuleType", mModuleType);

                startActivityForResult(intent,1);
            }
            }
        });
    }

    /**
     * Método para establecer los nombres de las zonas en las que serán consignados los datos
     */
    private void setZonesNames() {
        // Joins the zone names with ", " and no leading comma, so zones A, B and C show as "A, B,
        // C".
        String s = "";
        boolean flag = true;
        for (Zone z : mZoneList) {
            if (flag) {
                s += z.getName();
                flag = false;
            }
            else
                s += ", " + z.getName();
        }
        mTVzones.setText(s);
    }

    /**
     * Método para el manejo de los mensajes recibidos
     *
     * @param msg - Mensaje recibido
     */
    private void handleMessage(Message msg) {
        // Codes 0 to 2 show the alert whose text the posting task has already set. Code 5 follows
        // a deactivation and code 6 follows a send, and both also turn any INACTIVE row into
        // ACTIVE. Any other code, such as 21 from a zone with no modules, only falls through to
        // clearing the selection.
        switch (msg.what) {
            case 0:
            case 1:
            case 2:
                mAlertBox.show();
                break;

            case 5:
                // Se elimina la programación realizada para los días seleccionados
                Log.d(LOG_TAG, "Programación eliminada para los días especificados");
                // The ticks are still set at this point because the selection is only cleared at
                // the end of this method.
                ArrayList<Integer> selectedDays = getSelectedDays();
                int numDaysSelected = selectedDays.size();
                int iDay;
                for (int index = 0; index < numDaysSelected; index++) {
                    iDay = selectedDays.get(index);
                    mAdapter.getItem(iDay).ps = Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
                }

                // Assumes exactly seven rows, which initOptionsList always builds.
                for (int i = 0; i < 7; i++) {
                    ItemHolder ih = mAdapter.getItem(i);
                    if (ih.ps == Constants.PROGRAM_STATUS.INACTIVE)
                        mAdapter.getItem(i).ps = Constants.PROGRAM_STATUS.ACTIVE;
                }

                mAdapter.notifyDataSetChanged();
                break;
            case 6:
                Log.d(LOG_TAG, "Programación activada para los días especificados");
                ArrayList<Integer> selectedDays2 = getSelectedDays();
                int numDaysSelected2 = selectedDays2.size();
                int iDay2;
                for (int index = 0; index < numDaysSelected2; index++) {
                    iDay2 = selectedDays2.get(index);
                    mAdapter.getItem(iDay2).ps = Constants.PROGRAM_STATUS.ACTIVE;
                }

                for (int i = 0; i < 7; i++) {
                    ItemHolder ih = mAdapter.getItem(i);
                    if (ih.ps == Constants.PROGRAM_STATUS.INACTIVE)
                        mAdapter.getItem(i).ps = Constants.PROGRAM_STATUS.ACTIVE;
                }

                mAdapter.notifyDataSetChanged();
                break;
        }
        // Runs after every message, so ticks never survive a finished operation.
        mAdapter.setItemSelection(false);
    }

    /**
     * Envía a las zonas el programa por defecto para los días seleccionados y elimina de la DB
     * la programación de dichos días.
     */
    private class DeactivateProgAsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Sends every selected zone a message whose six blocks are all the default block. For each
         * zone that answers OK, it removes the selected days from the local day table, deletes the
         * program when no days remain, and bumps the module's sync counter. The result is 2, 21, 5
         * or null, as described in doInBackground.
         */
        private ProgressDialog dialog;

        public DeactivateProgAsyncTask() {
            dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);
        }

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.checking));
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(true);
            this.dialog.show();
            super.onPreExecute();
        }

        /**
         * Zones are handled in order. A zone with no modules returns 21 and a missing response or
         * unknown code returns 2, stopping any later zones. An ER answer shows an alert and moves
         * on to the next zone. The task returns 5 when at least one zone answered OK, otherwise
         * null, which posts nothing.
         */
        protected Integer doInBackground(Void... params) {
            String deleteProgMsg;
            // A bitmask of ticked days computed once for all zones; for example, Monday and
            // Wednesday give 1 + 4 = 5.
            int days = mAdapter.getBinaryDays();
            ArrayList<Integer> selectedDays = getSelectedDays();
            boolean sent = false;
            for (Zone zone : mZoneList) {
                int zoneCode = zone.getCode();
                int numberOfModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneCode);

                if (numberOfModules <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules");
                    return 21;
                }
                String[] respArray;
                // For zone 7 with 3 modules, days mask 5 and module type 202, the header is
                // "D#202#7#3#0#0*P#5"; for type 199 the module type is left out, giving
                // "D#7#3#0#0*P#5".
                deleteProgMsg = mModuleType == 199 ?
                        ("D#" + zoneCode + '#' + numberOfModules + "#0#0*P#" + days) :
                        ("D#" + mModuleType + '#' + zoneCode +
                                '#' + numberOfModules + "#0#0*P#" + days);

                deleteProgMsg += getDeactivateProgMsg();
                deleteProgMsg += '/';

                // Blocks until the reply arrives or the call gives up; a null reply is treated as
                // no connection.
                String respMsg = mApplication.getConnection().sendDataAndRcvResp(deleteProgMsg, 5, 5000);
                if (respMsg == null) {
                    /**
                     * There is no connection to the AP.
                     */
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                }

                respArray = respMsg.split(",");

                switch (DirectMessage.getRespCode(respMsg)) {
                    case OK:
                        try {
                            String tableName = "Program";
                            String fkTable = "ProgramDayDB";
                            String keyColumn = "associatedProgram";
                            // Read before the table names are switched; getProgramId checks
                            // mModuleType itself, so for type 200 it already queries ProgramLoad.
                            int programId = getProgramId(zoneCode);

                            if (mModuleType == 200) {
                                tableName = "ProgramLoad";
                                fkTable = "ProgramLoadDayDB";
                                keyColumn = "associatedProgramLoad";
                            }
                            else{
                                if (programId != -1) {
                                    // For types other than 200 the remaining program row gets
                                    // status 2.
                                    activateProgram(programId);
                                }
                            }
                            // Hay que borrar cada uno de los días
                            for (int i = 0; i < selectedDays.size(); i++) {
                                // Only the ticked days are removed, and days that were not ticked
                                // keep their rows.
                                mApplication.getDb().delete(fkTable, keyColumn + "=" + programId + " AND dayOfWeek=" + selectedDays.get(i), null);
                            }
                            Log.d(LOG_TAG, "Programación eliminada para los días especificados");
                            // Run after the day deletions so the program is only dropped once its
                            // last day row is gone.
                            deleteProgramIfNecessary(tableName, fkTable, keyColumn, zoneCode, programId);

                            /**
                             * Hay que actualizar el campo que indica los cambios de la programación
                             */
                            switch (mModuleType) {
                                case 199:
                                    String climaQuery = "UPDATE General SET programsClimaSyncId = " +
                                            "programsClimaSyncId + 1";
                                    mApplication.getDb().execSQL(climaQuery);
                                    break;
                                case 201:
                                    String lightPQuery = "UPDATE General SET programsLucesSyncId = " +
                                            "programsLucesSyncId + 1";
                                    mApplication.getDb().execSQL(lightPQuery);
                                    break;
                                case 202:
                                    String blindsProgQuery = "UPDATE General SET programsPersianas" +
                                            "SyncId = programsPersianasSyncId + 1";
                                    mApplication.getDb().execSQL(blindsProgQuery);
                                    break;
                                case 200:
                                    String eloadProgQuery = "UPDATE General SET programsCargasSyncId = " +
                                            "programsCargasSyncId + 1";
                                    mApplication.getDb().execSQL(eloadProgQuery);
                                    break;
                            }
                            sent = true;
                        } catch (SQLiteException sqe) {
                            sqe.printStackTrace();
                            finish();
                            // A database error closes the activity and returns null, so no message
                            // is posted.
                            return null;
                        }
                        break;
                    case ER:
                        // Shows how many modules answered, as the number of comma-separated parts
                        // minus one, against numberOfModules; message 0 is posted at once while
                        // the loop goes on to the next zone.
                        mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), respArray.length - 1, numberOfModules, zone.getName()));
                        mInHandler.sendEmptyMessage(0);
                        break;
                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 2;
                }
            }

            // If one zone answers OK and a later zone answers ER, the result is still 5.
            return sent ? 5 : null;
        }

        protected void onPostExecute(Integer resultado) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException iae) {
                Log.e(LOG_TAG, "OrderAsyncTask", iae);
            }

            if (resultado != null)
                mInHandler.sendEmptyMessage(resultado);

            super.onPostExecute(resultado);
        }

        /**
         * Builds six copies of one default block, "#253#24#60#24#60", or "#5#24#60#24#60" for
         * module type 199.
         */
        private String getDeactivateProgMsg() {
            String progMsg = "";

            // Mismo bloque por defecto en los seis horarios
            if (mModuleType != 199) {
                for (int index = 0; index < 6; index++)
                    progMsg += ('#' + "253" + '#' + "24" + '#' + "60" + '#' + "24" + '#' + "60");
            }
            else {
                for (int index = 0; index < 6; index++)
                    progMsg += ('#' + "5" + '#' + "24" + '#' + "60" + '#' + "24" + '#' + "60");
            }
            return progMsg;
        }

        /**
         * Método para actualizar el estado de un programa
         *
         * @param id - Id del programa
         */
        private void activateProgram(int id) {
            // Sets the status column to 2 on the program with the given id.
            String where = "id=" + id;
            ContentValues cv = new ContentValues();
            cv.put("status", 2);
            mApplication.getDb().update("Program", cv, where, null);
        }

        private boolean deleteProgramIfNecessary(String tableName, String fkTable, String keyColumn, int zoneCode, int programId) {
            // Returns false when day rows still point at the program. Otherwise it deletes the
            // program row and returns true even when no row was deleted, logging an error in that
            // case.
            mCursor = mApplication.getDb().query(fkTable, new String[]{"id"}, keyColumn + "=" + programId, null, null, null, null);

            if (mCursor.moveToFirst()) {
                Log.d(LOG_TAG, "El programa " + String.valueOf(programId) + " no se va a eliminar porque dispone de " + String.valueOf(mCursor.getCount()) + " programaciones establecidas");
                return false;
            }else {
                int r = mApplication.getDb().delete(tableName, "id=" + programId, null);
                if (r <= 0) {
                    Log.e(LOG_TAG, "Error eliminando el programa");
                } else {
                    Log.d(LOG_TAG, "Programa completo eliminado de la DB");
                }
            }

            return true;
        }

        /**
         * Same table choice as getProgramStatus but with bound arguments; returns -1 when the zone
         * has no program for this module type.
         */
        private int getProgramId(int zoneCode) {

            String where;
            String tableName;
            String[] selectionArgs;

            if(mModuleType == 200) {
                tableName = "ProgramLoad";
                where = "associatedZoneLoad=?";
                selectionArgs = new String[]{String.valueOf(zoneCode)};
            }
            else {
                tableName = "Program";
                where = "programType=? AND associatedZone=?";
                selectionArgs = new String[]{String.valueOf(mModuleType), String.valueOf(zoneCode)};
            }

            mCursor = mApplication.getDb().query(tableName, new String[]{
                    "id"}, where, selectionArgs,
                    null, null, null);

            if (mCursor != null && mCursor.moveToFirst()) {
                return mCursor.getInt(0);
            }
            return -1;
        }
    }

    /**
     * Sends the edited schedule to every selected zone and, for each zone that answers OK,
     * replaces the day rows of the selected days with the new blocks, creating or updating the
     * program row. Results follow the same codes as the deactivation task, except that success is
     * 6.
     */
    private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog dialog;

        public OrderAsyncTask() {
            dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);

        }

        protected void onPreExecute() {
            this.dialog.setMessage(getString(R.string.sending_consignment));
            this.dialog.setCancelable(false);
            this.dialog.setIndeterminate(true);
            this.dialog.show();
            super.onPreExecute();
        }

        protected Integer doInBackground(Integer... assocPos) {
            String progMsg;

            // The default block is built once here and used in place of any null or undefined
            // slot.
            String progMsgTemp = getDefaultDayProg();
            int days = mAdapter.getBinaryDays();
            ArrayList<Integer> selectedDays = getSelectedDays();
            boolean sent = false;
            for (Zone zone : mZoneList) {
                String[] respArray;
                int zoneCode = zone.getCode();
                int numberOfModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneCode);
                if (numberOfModules <= 0) {
                    Log.e(LOG_TAG, "Error en getNumberOfModules");
                    return 21;
                }

                // Same header as in the deactivation task: for zone 4 with 2 modules, type 201 and
                // all seven days ticked (mask 127), it reads "D#201#4#2#0#0*P#127".
                progMsg = mModuleType == 199 ? ("D#" + zoneCode + '#' + numberOfModules + "#0#0*P#" + days)
                : ("D#" + mModuleType + '#' + zoneCode + '#' + numberOfModules + "#0#0*P#" + days);

                for (int index = 0; index < 6; index++) {
                    ScheduleBlock block = mSchedBlockArrary[index];

                    if (block != null && block.isDefined()) {
                        int initHour = block.initHour;
                        // Hour 24 is sent as 0, so a block set from 24:00 goes out with hour 0;
                        // the value in the array itself is not changed.
                        if (initHour == 24) {
                            initHour = 0;
                        }

                        int finishHour = block.finishHour;
                        if (finishHour == 24) {
                            finishHour = 0;
                        }

                        // A defined block adds
                        // "#instruction#initHour#initMinute#finishHour#finishMinute", so six
                        // blocks always give six five-field groups after the header.
                        progMsg += ("#" + block.instruction + "#" + initHour + "#" + block.initMinute + "#" + finishHour + "#" + block.finishMinute);
                    }
                    else {
                        progMsg += progMsgTemp;
                    }
                }
                progMsg += '/';

                // Same call as the deactivation task but with a longer last argument, 45000
                // instead of 5000.
                String respMsg = mApplication.getConnection().sendDataAndRcvResp(progMsg, 5, 45000);
                if (respMsg == null) {
                    /**
                     * There is no connection to the AP.
                     */
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    return 2;
                }

                respArray = respMsg.split(",");

                switch (DirectMessage.getRespCode(respMsg)) {
                    case OK:
                        try {
                            int programId;
                            String where;
                            String tableName;
                            String keyColumn;

                            if (mModuleType == 200) {
                                // Creates the program row if missing, or resets its status to 2,
                                // and returns its id for the day rows below.
                                programId = updateOrCreateProgramLoad(zoneCode);
                                tableName = "ProgramLoadDayDB";
                                where = "associatedProgramLoad=" + programId + " AND dayOfWeek=";
                                keyColumn = "associatedProgramLoad";

                            }else {
                                programId = updateOrCreateProgram(zoneCode);
                                tableName = "ProgramDayDB";
                                where = "associatedProgram=" + programId + " AND dayOfWeek=";
                                keyColumn = "associatedProgram";
                            }

                            String insert = "INSERT INTO " + tableName + " (block1Command, block1Init, block1Finish, " +
                                    "block2Command, block2Init, block2Finish, " +
                                    "block3Command, block3Init, block3Finish, " +
                                    "block4Command, block4Init, block4Finish, " +
                                    "block5Command, block5Init, block5Finish, " +
                                    "block6Command, block6Init, block6Finish, " +
                                    "dayOfWeek," + keyColumn + " ) values (";
                            for (int i = 0; i < selectedDays.size(); i++) {
                                int selectedDay = selectedDays.get(i);
                                // Deleting the day's old row first keeps one row per program and
                                // day after the insert.
                                mApplication.getDb().delete(tableName, where + selectedDay, null);

                                String values = "";

                                for (int index = 0; index < 6 ; index++) {
                                    if (index != 0)
                                        values += ',';
                                    // A defined block stores instruction, start and finish as
                                    // returned by getInitTime and getFinishTime; an undefined one
                                    // stores -1,-1,-1. For example, with only block 1 defined for
                                    // Wednesday of program 9, the values are
                                    // "instr,init,finish,-1,-1,-1,...,-1,2,9)".
                                    if (mSchedBlockArrary[index] != null && mSchedBlockArrary[index].isDefined()) {
                                        values += mSchedBlockArrary[index].instruction + ",";
                                        values += mSchedBlockArrary[index].getInitTime() + ",";
                                        values += mSchedBlockArrary[index].getFinishTime();
                                    }
                                    else {
                                        values += "-1,-1,-1";
                                    }
                                }
                                values += ("," + selectedDay + "," + programId + ")");
                                mApplication.getDb().execSQL(insert + values);
                            }
                            // Hay que actualizar el campo que indica los cambios de la programación
                            switch (mModuleType) {
                                case 199:
                                    String climaQuery = "UPDATE General SET programsClimaSyncId = " +
                                            "programsClimaSyncId + 1";
                                    mApplication.getDb().execSQL(climaQuery);
                                    break;
                                case 201:
                                    String lightPQuery = "UPDATE General SET programsLucesSyncId = " +
                                            "programsLucesSyncId + 1";
                                    mApplication.getDb().execSQL(lightPQuery);
                                    break;
                                case 202:
                                    String blindsProgQuery = "UPDATE General SET programsPersianas" +
                                            "SyncId = programsPersianasSyncId + 1";
                                    mApplication.getDb().execSQL(blindsProgQuery);
                                    break;
                                case 200:
                                    String eloadProgQuery = "UPDATE General SET programsCargasSyncId = " +
                                            "programsCargasSyncId + 1";
                                    mApplication.getDb().execSQL(eloadProgQuery);
                                    break;
                            }

                            // One zone answering OK is enough to report 6, even if a later zone
                            // answered ER.
                            sent = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any error while writing the database closes the activity and returns
                            // null, so no message is posted.
                            finish();
                            return null;
                        }
                        break;
                    case ER:
                        mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), respArray.length - 1, numberOfModules, zone.getName()));
                        mInHandler.sendEmptyMessage(0);
                        break;
                    default:
                        Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 2;
                }
            }

            return sent ? 6 : null;
        }

        protected void onPostExecute(Integer resultado) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException iae) {
                Log.e(LOG_TAG, "OrderAsyncTask", iae);
            }

            if (resultado != null)
                mInHandler.sendEmptyMessage(resultado);

            super.onPostExecute(resultado);
        }

        /**
         * One default block, "#253#24#60#24#60", or "#5#24#60#24#60" for module type 199, used for
         * each undefined slot.
         */
        private String getDefaultDayProg() {

            String progMsg = "";

            // Bloque por defecto para los horarios no definidos
            if (mModuleType != 199) {
                progMsg += ('#' + "253" + '#' + "24" + '#' + "60" + '#' + "24" + '#' + "60");
            }
            else {
                progMsg += ('#' + "5" + '#' + "24" + '#' + "60" + '#' + "24" + '#' + "60");
            }
            return progMsg;
        }

        /**
         * Inserts a new Program row when none matches and returns the new row id, or updates every
         * matching row with status 2 and then returns the first id found. It returns -1 only if
         * the row is gone by the second query.
         */
        private int updateOrCreateProgram(int zoneCode) {
            String where = "programType=" + mModuleType + " AND associatedZone=" + zoneCode;

            ContentValues cv = new ContentValues();
            cv.put("programType", mModuleType);
            cv.put("status", 2);
            cv.put("associatedZone", zoneCode);

            mCursor = mApplication.getDb().query("Program", new String[]{"id"}, where, null,
                    null, null, null);
            if (mCursor == null || !mCursor.moveToFirst()) {
                return (int)mApplication.getDb().insertOrThrow("Program", null, cv);
            }

            mApplication.getDb().update("Program", cv, where, null);

            mCursor = mApplication.getDb().query("Program", new String[]{"id"}, where, null,
                    null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                return mCursor.getInt(0);
            }
            return -1;
        }

        /**
         * Same steps as updateOrCreateProgram on ProgramLoad, keyed only by associatedZoneLoad and
         * always storing programType 200.
         */
        private int updateOrCreateProgramLoad(int zoneCode) {
            String where = "associatedZoneLoad=" + zoneCode;

            ContentValues cv = new ContentValues();
            cv.put("programType", 200);
            cv.put("status", 2);
            cv.put("associatedZoneLoad", zoneCode);

            mCursor = ProgDaySelection.this.mApplication.getDb().query("ProgramLoad", null,
                    where, null, null, null, null);

            if (mCursor == null || !mCursor.moveToFirst()) {
                return (int)mApplication.getDb().insertOrThrow("ProgramLoad", null, cv);
            }

            mApplication.getDb().update("ProgramLoad", cv, where, null);

            mCursor = mApplication.getDb().query("ProgramLoad", new String[]{"id"}, where, null, null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                return mCursor.getInt(0);
            }
            return -1;
        }
    }

    /**
     * Backs the seven day rows. The selection array has a fixed length of 7 and is indexed by row
     * position, and it is kept apart from the rows so ticks survive view recycling.
     */
    public class DayListAdapter extends ArrayAdapter<ItemHolder> {

        private ArrayList<ItemHolder> items;
        private boolean[] itemSelection;

        public DayListAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.itemSelection = new boolean[7];
        }

        /**
         * Sums 2 to the power of each ticked day index; for example, Tuesday (1) and Sunday (6)
         * give 2 + 64 = 66, and no ticks give 0.
         */
        public int getBinaryDays() {
            ArrayList<Integer> selectedDays = getSelectedDays();

            int binaryDays = 0;

            for (Integer selectedDay : selectedDays) {
                binaryDays += Math.pow(2, selectedDay);
            }

            return binaryDays;
        }

        public int getCount() {
            return items.size();
        }

        public ItemHolder getItem(int index) {
            // Reads the list the adapter was built with, which is the same list that
            // ArrayAdapter.add appends to.
            return items.get(index);
        }

        public int getItemsLength() {
            // Always 7 once the constructor has run.
            if (itemSelection == null)
                return 0;
            return itemSelection.length;
        }

        public void set(int index, boolean value) {
            itemSelection[index] = value;
        }

        public boolean[] getItemSelection() {
            return itemSelection;
        }

        public void setItemSelection(boolean state) {
            // Goes through the activity's mAdapter field, which is this same adapter once onCreate
            // has assigned it, and then refreshes the rows.
            int number = ProgDaySelection.this.mAdapter.getItemsLength();
            for (int i = 0; i < number; i++) {
                ProgDaySelection.this.mAdapter.set(i, state);
            }
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows keep their old views, so every view is set again below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ProgDaySelection.this.getSystemService("layout_inflater");

                v = vi.inflate(R.layout.programs_day_selection_row, null);
            }

            ProgDaySelection.ItemHolder item = (ProgDaySelection.ItemHolder)this.items.get(position);
            if (item != null) {
                TextView dayName = v.findViewById(R.id.tv_prog_day_name);

                TextView ps = v.findViewById(R.id.tv_prog_day_status);

                if ((dayName != null) && (ps != null)) {
                    dayName.setText(item.itemDay);
                    ps.setText(Zone.getProgramStatusAsString(ProgDaySelection.this, item.ps));
                }

                // The holder keeps the views of the last row it was drawn in.
                item.cb = v.findViewById(R.id.chk_prog_day);
                item.ivSelectArrow = v.findViewById(R.id.iv_item_select_arrow);
                // The tick state comes from the selection array, not from the recycled checkbox.
                item.cb.setChecked(itemSelection[position]);

                // One-day mode hides the checkbox and shows an arrow, since a tap opens the editor
                // instead of ticking.
                if (ProgDaySelection.this.mChkOneDay.isChecked()) {
                    item.cb.setVisibility(View.INVISIBLE);
                    item.ivSelectArrow.setVisibility(View.VISIBLE);
                }
                else {
                    item.ivSelectArrow.setVisibility(View.INVISIBLE);
                    item.cb.setVisibility(View.VISIBLE);
                }
            }

            return v;
        }

        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * One day row: display name, program status shown under it, dayID from 0 (Monday) to 6
     * (Sunday), and the views of the row it was last drawn in.
     */
    public class ItemHolder {
        String itemDay;
        Constants.PROGRAM_STATUS ps;
        int dayID;
        CheckBox cb;
        ImageView ivSelectArrow;
    }

    /**
     * General Handler Class
     */
    static class IncomingHandler extends Handler {
        /**
         * WeakReference Object that stores the current Activity
         */
        private final WeakReference<ProgDaySelection> mActivity;

        /**
         * Constructor
         * @param activity - Actual Activity
         */
        IncomingHandler(ProgDaySelection activity) {
            // Only a weak reference is kept so pending messages do not keep a closed activity in
            // memory.
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Funcion para tratar todos los mensajes entrantes
         *
         * @param msg - Mensaje
         */
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped without
            // effect.
            ProgDaySelection activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
