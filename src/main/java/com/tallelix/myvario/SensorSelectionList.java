/*
 * Shows a fixed menu of sensor types for one module and, when a type is tapped, opens
 * SensorZoneSelection with that type's code. onCreate reads the module type from the intent and
 * titles the window with it. It then attaches an empty IconListViewAdapter, which initOptions
 * fills. The screen closes itself when the zone screen returns RESULT_OK. Like the edit list, it
 * saves the scroll position in onPause and restores it in onResume, and after a return from
 * background it restarts the task at MainActivity.
 */
package com.tallelix.myvario;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.ArrayList;

public class SensorSelectionList extends ListActivity {

	private static final String LOG_TAG = "SensorSelectionList";

	/**
	 * Taken from the "ModuleType" extra, where -1 means the extra was absent; it is used only to
	 * set the title.
	 */
	private int mModuleType;
	
	private TextView mTVheader;

	private ArrayList<ItemHolder> mOptions = null;
	private IconListViewAdapter mAdapter;

	/** Current position in Listview */
	private int mCurrentPosition = 0;
	/** Scroll of Listview */
	private int mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);

		getExtras();

		// Force a custom view for the title, showing the module type
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		TextView titleTV;
		titleTV = (TextView)findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, titleTV);

		mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
		mTVheader.setText(R.string.select_sensor);

		mOptions = new ArrayList<ItemHolder>();	
		// ArrayAdapter keeps a reference to the list it is given, so entries added later through
		// mAdapter.add land in this list.
		this.mAdapter = new IconListViewAdapter(this, R.layout.main_row, mOptions);
		setListAdapter(mAdapter);		
		
		initOptions();
	}

	@Override
	protected void onResume() {
		// The menu is fixed, so unlike the edit list nothing is reloaded here; only the saved
		// position is restored.
		this.getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
	        startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
            .getComponent()));
		}
	}

	@Override
	protected void onPause() {
		// Keep current Listview position (required for onResume)
		mCurrentPosition = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 matches startActivityForResult in onListItemClick; on RESULT_OK this
		// screen closes as well, while a cancel leaves it open.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) 
			   finish();//Se cierra esta activity			
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ItemHolder selectedItem = (ItemHolder) l.getItemAtPosition(position);
		Log.d(LOG_TAG, "Pulsado '" + selectedItem.getItemName() + "'");
		int sensorIndex = selectedItem.getSensorType();
		Intent intent = new Intent(this, SensorZoneSelection.class);
		// The type code travels as an int extra, for example 213 when the fire entry is tapped.
		intent.putExtra("Sensor", sensorIndex);
		startActivityForResult(intent, 0);

	}

	private void getExtras() {
		Intent intent = getIntent();
		
		// Obtenemos datos del intent que ha iniciado esta activity
		mModuleType = intent.getIntExtra("ModuleType",-1);
		
		// finish() only schedules the close, so onCreate still runs its remaining steps with
		// mModuleType at -1.
		if (mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
		}
	}
	
	private void initOptions() {
		try {

			// This is a new list, not the one the adapter holds, so the entries reach the screen
			// only through the mAdapter.add loop below.
			mOptions = new ArrayList<ItemHolder>();


			// Each entry pairs a string resource with a type code; this order is the display
			// order, from presence 211 through camera 232 to generic6 230.
			ItemHolder presence = new ItemHolder();
			presence.setItemName(getString(R.string.sensor_presence));
			presence.setSensorType(211);
			mOptions.add(presence);

			ItemHolder flooding = new ItemHolder();
			flooding.setItemName(getString(R.string.sensor_flooding));
			flooding.setSensorType(212);
			mOptions.add(flooding);

			ItemHolder fire = new ItemHolder();
			fire.setItemName(getString(R.string.sensor_fire));
			fire.setSensorType(213);
			mOptions.add(fire);

			ItemHolder gas = new ItemHolder();
			gas.setItemName(getString(R.string.sensor_gas));
			gas.setSensorType(214);
			mOptions.add(gas);
			
			ItemHolder camera = new ItemHolder();
			camera.setItemName(getString(R.string.sensor_camera));
			camera.setSensorType(232);
			mOptions.add(camera);
			
			ItemHolder generic1 = new ItemHolder();
			generic1.setItemName(getString(R.string.sensor_generec1));
			generic1.setSensorType(225);
			mOptions.add(generic1);
			
			ItemHolder generic2 = new ItemHolder();
			generic2.setItemName(getString(R.string.sensor_generec2));
			generic2.setSensorType(226);
			mOptions.add(generic2);
			
			ItemHolder generic3 = new ItemHolder();
			generic3.setItemName(getString(R.string.sensor_generec3));
			generic3.setSensorType(227);
			mOptions.add(generic3);
		
			ItemHolder generic4 = new ItemHolder();
			generic4.setItemName(getString(R.string.sensor_generec4));
			generic4.setSensorType(228);
			mOptions.add(generic4);			
		
			ItemHolder generic5 = new ItemHolder();
			generic5.setItemName(getString(R.string.sensor_generec5));
			generic5.setSensorType(229);
			mOptions.add(generic5);			
			
			ItemHolder generic6 = new ItemHolder();
			generic6.setItemName(getString(R.string.sensor_generec6));
			generic6.setSensorType(230);
			mOptions.add(generic6);
			
			Log.d(LOG_TAG, "Opciones del menú principal añadidas");	

		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		// Copies all eleven entries into the adapter's own list.
		if (mOptions!= null && mOptions.size() > 0) {
			for (int i = 0; i< mOptions.size();i++)
				mAdapter.add(mOptions.get(i));
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Plain pair of display name and sensor type code for one menu row.
	 */
	public class ItemHolder {

		private String itemName;
		private int sensorType;

		public String getItemName() {
			return itemName;
		}
		public void setItemName(String itemName) {
			this.itemName = itemName;
		}
		public int getSensorType() {
			return sensorType;
		}
		public void setSensorType(int type) {
			this.sensorType = type;
		}
	}

	public class IconListViewAdapter extends ArrayAdapter<ItemHolder> {

		private ArrayList<ItemHolder> items;

		public IconListViewAdapter(Context context, int textViewResourceId,
				ArrayList<ItemHolder> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_icon_row, null);
			}

			// items is the same list the superclass holds, so position indexes the entries
			// appended by mAdapter.add.
			ItemHolder holder = items.get(position);

			if (holder != null) {
				TextView tt = (TextView) v.findViewById(R.id.tv_simple_icon_row);
				if (tt != null) {
					tt.setText(holder.getItemName());
				}
			}

			return v;
		}
	}

}
