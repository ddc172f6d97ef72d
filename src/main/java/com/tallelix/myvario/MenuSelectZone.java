package com.tallelix.myvario;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity allows selecting one or various zones for a certain module(LOAD, CLIMATE, 
 * PERCENTAGE; BLIND for ex.)
 *
 */
public class MenuSelectZone extends ListActivity {
        private final static String LOG_TAG = "MenuSelectZone";
        private Cursor mCursor;
        private NexhoApplication mApplication = null;
        private List<Integer> mZoneTipoPS = new ArrayList<>();
        private int mModuleType;
        private CheckedTextView oneZoneChktv;
        private CheckedTextView someZonesChktv;
        private CheckedTextView allZonesChktv;
    private boolean prevStateOneZoneButton;
        private Button modifyButton;
        private ZoneAdapter mAdapter;
        private ArrayList<Zone> mZones;
    private int mCurrentPosition = 0;
    private int mTopOffset = 0;

        /** Called when the activity is first created. */
    @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.zones);

                mApplication = (NexhoApplication) getApplication();

                //obtain intent parameters
                mModuleType = getIntent().getIntExtra("ModuleType", -1);
                if(mModuleType == -1) {
                        Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
                        finish();
                        return;
                }

                oneZoneChktv = (CheckedTextView) findViewById(R.id.one_zone);
                someZonesChktv = (CheckedTextView) findViewById(R.id.some_zones);
                allZonesChktv = (CheckedTextView) findViewById(R.id.all_zones);
                modifyButton = (Button) findViewById(R.id.modify);

                setButtonsActions();
        } // onCreate()
        

        @Override
    protected void onStart() {

                mZones = new ArrayList<>();
                mZones = getZones();

                if(mZones != null) {
                        initialState(); //start the activity with the "one zone" option selected

                        mAdapter = new ZoneAdapter(this, mZones);
                        setListAdapter(mAdapter);
                } else {
                        Log.d(LOG_TAG, "No hay zonas");
                }
                super.onStart();
        } // onStart()

    @Override
    protected void onResume() {
        ListView list = getListView();
        // Restores the scroll position saved in onPause, so returning from a module menu shows the
        // same rows; both values start at 0, the top of the list.
        list.setSelectionFromTop(mCurrentPosition, mTopOffset);
        super.onResume();

        // When the app comes back from the background, the whole task is restarted from
        // MainActivity instead of resuming this screen; makeRestartActivityTask clears the
        // existing task.
        if ( MyLifecycleHandler.isApplicationInBackground() ){
            MyLifecycleHandler.setApplicationIsInForeground();

            Log.i(LOG_TAG, "#################################################");
            Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
            Log.i(LOG_TAG, "#################################################\n\n");

            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName componentName = mStartActivity.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(mainIntent);

        }

    }

    @Override
    protected void onPause() {

        int currentPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With an empty list there is no first child, so the offset falls back to 0 rather than
        // dereferencing null.
        int topOffset = (v == null) ? 0 : v.getTop();

        mCurrentPosition = currentPosition;
        mTopOffset = topOffset;

        super.onPause();
    }

    @Override
        protected void onDestroy() {
                if((mCursor != null) && (mCursor.isClosed() == false))
                        mCursor.close();

                super.onDestroy();
        } // onDestroy()
        

        @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

                Log.d(LOG_TAG, "Pulsado la zona " + String.valueOf(position + 1));

        Zone selectedZone = (Zone) l.getItemAtPosition(position);

        CheckBox chkBx = (CheckBox) v.findViewById(R.id.checkbox);
                // The checkbox is toggled on the clicked row view and the result is mirrored into
                // the adapter, because getView redraws checkboxes from the adapter's array, not
                // from the view.
                chkBx.toggle();

                mAdapter.set(position, chkBx.isChecked());

                // In "one zone" mode a click opens the menu at once with just that zone, then
                // undoes the toggle so the row comes back unchecked when the user returns.
                if(oneZoneChktv.isChecked()) {
                        ArrayList<Zone> selectedZoneList = new ArrayList<Zone>();
                        selectedZoneList.add(selectedZone);
                        getModuleMenu(selectedZoneList); //goes to the menu

                        chkBx.toggle();
                        mAdapter.set(position, false);
                }
        } // onListItemClick()
        

    protected void getModuleMenu(List<Zone> selectedZoneList) {

                // The module type codes are the ones handled here: 199 climate, 200 load, 201
                // percentage, 202 blind; any other code does nothing.
                switch(mModuleType) {
                        case 200: //load module
                                Intent loadMenuIntent = new Intent(this, LoadMenu.class);
                                loadMenuIntent.putExtra("zones", (Serializable) selectedZoneList);
                                loadMenuIntent.putExtra("ModuleType", mModuleType);
                                startActivity(loadMenuIntent);
                                break;
                        case 199: //climate module
                                Intent tempMenuIntent = new Intent(this, TemperatureMenu.class);
                                tempMenuIntent.putExtra("zones", (Serializable) selectedZoneList);
                                startActivity(tempMenuIntent);
                                break;
                        case 201: //percentage module
                                Intent pctgMenuIntent = new Intent(this, PercentageMenu.class);
                                pctgMenuIntent.putExtra("zones", (Serializable) selectedZoneList);
                                pctgMenuIntent.putExtra("ModuleType", mModuleType);
                                startActivity(pctgMenuIntent);
                                break;
                        case 202: //blind module
                                Intent pctgMenuIntenBlind = null;
                                // Blind menus are chosen by the PS type of every selected zone:
                                // all type 4 opens PercentageMenuPujol, all of types 0, 7 or 8
                                // opens PercentageMenu, any mix opens PercentageMenuEurot.
                                if(mApplication.getDbHelper().existsPs433(selectedZoneList)) { //If any of the zones has PS 433 sensor associated
                                        if(areAllPujol(selectedZoneList)) { //If all of them are from type 4: PUJOL equipos
                                                pctgMenuIntenBlind = new Intent(this, PercentageMenuPujol.class);
                                        } else if (areAllBidir(selectedZoneList)) { //If all of them are bidir PS
                                                pctgMenuIntenBlind = new Intent(this, PercentageMenu.class);
                                        } else { //It is mixed
                                                pctgMenuIntenBlind = new Intent(this, PercentageMenuEurot.class);
                                        }
                                } else { //the zones don't have PS
                                        pctgMenuIntenBlind = new Intent(this, PercentageMenu.class);
                                }
                                pctgMenuIntenBlind.putExtra("zones", (Serializable) selectedZoneList);
                                pctgMenuIntenBlind.putExtra("ModuleType", mModuleType);
                                startActivity(pctgMenuIntenBlind);
                                break;
                        default:
                                break;
                }
        } // getModuleMenu()


        /**
         * Method that returns if all the zones given as parameter have an associated PS 433 equipo of type: PUJOL (4)
         *
         * @param selectedZoneList the zone list of which we want to determine if all of the zones
         * have an associated PS 433 equipo of type: PUJOL
         * @return true if all the zones given as parameter have an associated PS 433 equipo of type: PUJOL (4). False if not.
         */
        private boolean areAllPujol(List<Zone> selectedZoneList) {

            // Returns on the first zone whose type is not 4, so an empty list yields true.
            int tipoPS = -1;
            for (int i=0; i<selectedZoneList.size(); i++) {
                tipoPS = mApplication.getDbHelper().tipodePSof(selectedZoneList.get(i));
                if(tipoPS != 4)
                    return false;
            }
            return true;
        } // areAllPujol()


        /**
         * Method that returns if all the zones given as parameter have an associated PS 433 equipo of type: {bidir (0), bidir IP (7) or bidir ZigBee(8)}
         *
         * @param selectedZoneList the zone list of which we want to determine if all of the zones
         * have an associated PS 433 equipo of type: {bidir (0), bidir IP (7) or bidir ZigBee(8)}
         * @return true if all the zones given as parameter have an associated PS 433 equipo of type: {bidir (0), bidir IP (7) or bidir ZigBee(8)}.
         * False if not.
         */
        private boolean areAllBidir(List<Zone> selectedZoneList) {

            // Accepts only types 0, 7 and 8; returns on the first other type, so an empty list
            // yields true.
            int tipoPS = -1;
            for (int i=0; i<selectedZoneList.size(); i++) {
                tipoPS = mApplication.getDbHelper().tipodePSof(selectedZoneList.get(i));
                if((tipoPS != 0) && (tipoPS != 7) && (tipoPS != 8))
                    return false;
            }
            return true;
        } // areAllBidir()
        

    /**
     * Method that returns a list of the Zones selected. Empty if no one have been selected.
     *
     * @return a list of the Zones selected. Empty if no one have been selected.
     */
    private ArrayList<Zone> getSelectedZones() {

                // Indexes of the selection array match mZones positions, since the adapter was
                // built from mZones with an array of the same size.
                boolean[] selectedItems = mAdapter.getItemSelection();
                if(selectedItems == null) {
                        return new ArrayList<Zone>();
                } else {
                        ArrayList<Zone> selectedZoneList = new ArrayList<Zone>();
                        int zoneListLength = selectedItems.length;
                        for(int i = 0; i < zoneListLength; i++) {
                                if(selectedItems[i])
                                        selectedZoneList.add(mZones.get(i));
                        }
                        return selectedZoneList;
                }
        } // getSelectedZones()
        
        
        /**
         * Method that returns all the Zone from the current module type which has an associated Equipment
         *
     * @return a list of the zones with an Equipment associated, null on error
     */
    private ArrayList<Zone> getZones() {

                Cursor moduleCursor = null,
                                   zoneCursor = null;
                List<Integer> zoneIds = null;
                ArrayList<Zone> zones = null;
                String[] columns;
                int zoneId = -1,
                        columnIndex = -1;
                SQLiteDatabase mDb = mApplication.getDb();

                // Module type 200 reads from ModuleLoad and ZoneLoad; every other type reads from
                // Module and Zone with the same column layout.
                if(mModuleType == 200) {

                        try {
                                //get every zoneId associated to every "Module" which has an equipment associated
                                moduleCursor = mDb.query("ModuleLoad", new String[] { "id", "associatedZone" },
                                                                           "moduleType = " + mModuleType, null, null, null,
                                                                           "1 ASC");

                                // The zone id is taken from column 1 of the query, which is
                                // associatedZone in the projection above.
                                zoneIds = Constants.getIntegerList(moduleCursor, 1, true);

                                //from every zoneId, get its associated zoneName and create an instance of the newly created class Zone, storing (zoneId, zoneName)
                                zones = new ArrayList<Zone>();
                                if(zoneIds != null) {
                                        columns = new String[] { "name" };
                                        zones = new ArrayList<Zone>();
                                        for(int zoneIndex: zoneIds) {
                                                zoneId = zoneIndex;
                                                if(zoneCursor != null) zoneCursor.close();
                                                zoneCursor = mDb.query("ZoneLoad", columns, "identifier = " + zoneIndex , null, null, null, null);
                                                // Each zone id is expected to have a matching row;
                                                // if none exists, reading the name throws, and the
                                                // catch makes the whole method return null.
                                                zoneCursor.moveToFirst();

                                                columnIndex = zoneCursor.getColumnIndex("name");
                                                zones.add(new Zone(zoneId, zoneCursor.getString(columnIndex)));
                                        } // for()
                                } // if
                        } catch (Exception e) {
                                e.printStackTrace();
                                // On any failure the result is null, and onStart then skips
                                // creating the adapter.
                                return null;
                        } finally {
                                //the module cursor and the last zone cursor are closed
                                if(zoneCursor != null)
                                        zoneCursor.close();
                                if(moduleCursor != null)
                                        moduleCursor.close();
                        }
                        return zones;
                } // if()
                else {
                        try
                        {
                                //get every zoneId associated to every "Module" which has an equipment associated
                                moduleCursor = mApplication.getDb().query("Module", new String[] { "id", "associatedZone" },
                                                                                "moduleType = " + mModuleType, null, null, null,
                                                                                "1 ASC");

                                // Column 1 is associatedZone, the same as in the load branch.
                                zoneIds = Constants.getIntegerList(moduleCursor, 1, true);

                                //from every zoneId, get its associated zoneName and create an instance of the newly created class Zone, storing (zoneId, zoneName)
                                zones = new ArrayList<Zone>();
                                if(zoneIds != null) {
                                        columns = new String[] { "name" };
                                        zones = new ArrayList<Zone>();
                                        for(int zoneIndex : zoneIds) {
                                                if(zoneCursor != null) zoneCursor.close();
                                                zoneCursor = mApplication.getDb().query("Zone", columns, "identifier = " + zoneIndex , null, null, null, null);
                                                zoneCursor.moveToFirst();

                                                columnIndex = zoneCursor.getColumnIndex("name");
                                                zones.add(new Zone(zoneIndex, zoneCursor.getString(columnIndex)));
                                        } // for()
                                } // if
                        } catch(Exception e) {
                                e.printStackTrace();
                                return null;
                        } finally {
                                //the module cursor and the last zone cursor are closed
                                if(zoneCursor != null)
                                        zoneCursor.close();
                                if(moduleCursor != null)
                                        moduleCursor.close();
                        }
                        return zones;
                } // else
        } // getZones()


    /**
     * Method that display the Activity set coded as default
     */
    private void initialState() {

                // prevStateOneZoneButton follows which mode was chosen last; the "all zones"
                // handler uses it to decide between opening the menu and selecting every row.
                oneZoneChktv.setChecked(true);
        prevStateOneZoneButton = true;
        someZonesChktv.setChecked(false);
        allZonesChktv.setChecked(false);
                modifyButton.setVisibility(View.GONE);

        }

        /**
         * Method that sets the behaviour of the buttons:
         *  1) When it is selected "One zone" all the zones will be showed and it will be allowed the selection
         droping down the controls for one zone at the same time.
         *  2) When it is selected "Some zones" all the zones will be showed and it will be allowed the selection
         of various zones droping down the controls for all of them when 'Update' button is pressed.
         *  3) When it is selected "All zones" the controls of all the zones will be dropped down.
         *
         */
        private void setButtonsActions() {

                //When it is selected "One zone" all the zones will be displayed
                oneZoneChktv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if(!oneZoneChktv.isChecked()) {
                                        oneZoneChktv.toggle();
                                        modifyButton.setVisibility(View.GONE);
                    prevStateOneZoneButton = true;
                                        someZonesChktv.setChecked(false);
                                        allZonesChktv.setChecked(false);
                    // Leaving "some zones" mode clears every selection, so stale checks never
                    // carry over to single-zone clicks.
                    if(mAdapter != null) {
                        mAdapter.setItemSelection(false);
                        mAdapter.notifyDataSetChanged();
                    }
                                }
                        }
                });

                //When it is selected "Some zones" all the zones will be displayed with checkBoxes
                someZonesChktv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if(!someZonesChktv.isChecked()) {
                                        someZonesChktv.toggle();
                                        modifyButton.setVisibility(View.VISIBLE);
                                        oneZoneChktv.setChecked(false);
                                        allZonesChktv.setChecked(false);
                    prevStateOneZoneButton = false;
                    // Redraws the rows so that getView shows checkboxes instead of arrows for this
                    // mode.
                    if(mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                                }
                        }
                });

                //When it is selected "All zones" all the controls of all the zones will be dropped down.
                allZonesChktv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                                // In "one zone" mode, "all zones" opens the menu with the whole
                                // list right away; in "some zones" mode it only checks every row,
                                // and the user still has to press modify.
                                if(prevStateOneZoneButton) {
                    if((mZones != null) && (mZones.isEmpty() == false)) {
                        getModuleMenu(mZones);
                    }
                } else { //someZonesChktv is on, so all items must be selected
                                        allZonesChktv.setChecked(true);
                                        if(mAdapter != null)
                                                mAdapter.setItemSelection(true);
                }
                        }
                });

                //Once the checkboxes for every zone have appeared the update button displays
                //all the controls of all the zones dropped down.
                modifyButton.setOnClickListener(new View.OnClickListener () {
                        public void onClick(View v) {
                                List<Zone> selectedZoneList = getSelectedZones();
                                // Pressing modify with nothing selected does nothing.
                                if((selectedZoneList != null) && (selectedZoneList.isEmpty() == false)) {
                                        getModuleMenu(selectedZoneList); //goes to the menu
                                }
                        }
                });
        } // setButtonsActions()


        /**
         * CustomAdapter to populate the list of Zones in different ways depending on the module type
         * Will always use a sintax based on the android tutorials which uses a ViewHolder object
         *
         */
    private class ZoneAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Zone>  fullList;
        private boolean[] itemSelection;

        public ZoneAdapter(Context context, List<Zone> fullList) {
            this.fullList = fullList;
            mInflater = LayoutInflater.from(context);
            // The selection array is sized once from the list, so the list must not change size
            // while this adapter is in use.
            itemSelection = new boolean[fullList.size()];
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


        public int getItemsLength() {
            if(itemSelection == null)
                return 0;
            return itemSelection.length;
        } // getItemsLength()


        public void set(int position, boolean set) {
            itemSelection[position] = set;
        } // set()


        public boolean[] getItemSelection() {
            return itemSelection;
        } // getItemSelection()


        public void setItemSelection(boolean set) {
            // Loops through mAdapter, the activity's field, not this instance, so it assumes this
            // adapter is the one stored in mAdapter.
            for(int i=0; i<mAdapter.getItemsLength(); i++) {
                mAdapter.set(i, set);
            }
            notifyDataSetChanged();
        } // setItemSelection()


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view without a holder tag is inflated again instead of being cast.
            if((convertView == null) || (convertView.getTag() == null)) {

                convertView = mInflater.inflate(R.layout.zonesrow, parent, false);

                holder = new ViewHolder();
                holder.cb = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.ivRowIcon = (ImageView) convertView.findViewById(R.id.iv_zone_row_icon);
                holder.ivSelectArrow = (ImageView) convertView.findViewById(R.id.iv_item_select_arrow);
                holder.tvName = (TextView) convertView.findViewById(R.id.zone_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Which control shows on each row, checkbox or arrow, depends on the current mode, so
            // rows must be redrawn whenever the mode changes.
            if(oneZoneChktv.isChecked()) {
                    holder.cb.setVisibility(View.INVISIBLE);
                holder.ivSelectArrow.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelectArrow.setVisibility(View.INVISIBLE);
                    holder.cb.setVisibility(View.VISIBLE);
            }


            Zone zone = (Zone) getItem(position);

            holder.tvName.setText(zone.getName());

            // Only blind modules (202) look up a PS type; the others keep 0, which setIcon ignores
            // for non-blind modules.
            int zoneTipoPS = 0;
            if(mModuleType == 202) {
                zoneTipoPS = mApplication.getDbHelper().tipodePSof(zone);
            }

            // Types outside 0..8 are clamped to 0, so for example -1 or 9 shows the type 0 blind
            // icon.
            zoneTipoPS = zoneTipoPS < 0 ? 0 : zoneTipoPS;
            zoneTipoPS = zoneTipoPS > 8 ? 0 : zoneTipoPS;

            setIcon(holder.ivRowIcon, zoneTipoPS);

            // Recycled rows take their checked state from the array at this position, not from the
            // view being reused.
            holder.cb.setChecked(itemSelection[position]);

            convertView.setTag(holder);
            return convertView;
        }


        private void setIcon(ImageView ivRowIcon, int zoneTipoPS) {

            switch (mModuleType) {
                    case 202:
                    switch(zoneTipoPS) {
                        case 0: //Tri-solar
                            ivRowIcon.setImageResource(R.drawable.icn_persianas_ps);
                            break;
                        case 1: //Blinds EOSX
                            ivRowIcon.setImageResource(R.drawable.icn_persianas_eosx);
                            break;
                        case 2: //Blinds EOS
                            ivRowIcon.setImageResource(R.drawable.icn_persianas_eos);
                            break;
                        case 5: //GERWIN
                            ivRowIcon.setImageResource(R.drawable.icn_persianas_gerwin);
                            break;
                        case 6: //DOHA
                            ivRowIcon.setImageResource(R.drawable.icn_persianas_doha);
                            break;
                        default: //it can be PUJOL
                            ivRowIcon.setImageResource(R.drawable.icn_persianas);
                            break;
                    }
                    break;
                    case 199:
                    ivRowIcon.setImageResource(R.drawable.icn_climatizacion);
                    break;
                    case 200:
                    ivRowIcon.setImageResource(R.drawable.icn_otros_equipos);
                    break;
                    case 201:
                    ivRowIcon.setImageResource(R.drawable.icn_luces);
                    break;
                    default: {
                    ivRowIcon.setImageResource(R.drawable.icn_otros_equipos);
                    }
            }
        }

    }


    private static class ViewHolder {

        CheckBox cb;
        ImageView ivRowIcon;
        ImageView ivSelectArrow;
        TextView tvName;

    }

} // MenuSelectZone()
