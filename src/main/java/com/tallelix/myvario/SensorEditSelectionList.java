/*
 * Lists every stored sensor and camera so one can be picked for editing, then opens the matching
 * edit screen. Each onResume rebuilds the list from the database helper, with sensors first and
 * cameras appended, and attaches a new SensorAdapter. It then restores the scroll position that
 * onPause saved. Tapping a type 232 row opens CameraEdition with the Camera; any other row opens
 * SensorActivation with the edit flag set. After a return from background, the task is restarted
 * at MainActivity.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.camera.CameraEdition;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.Sensor;

import java.util.ArrayList;
import java.util.List;

public class SensorEditSelectionList extends ListActivity {

	private static final String LOG_TAG = "SensorEditSelectionList";
	private NexhoApplication mApplication = null;
	private List<Sensor> mSensorList = null;
	private AlertDialog.Builder mAlertBox;
	private TextView mTVheader;
	private SensorAdapter mAdapter;
	/**
	 * Set in onCreate from Utils.screenType and read only by statusTextSize to pick text sizes.
	 */
	private int mScreenType = 0;
	/** Current position in Listview */
	private int mCurrentPosition = 0;
	/** Scroll of Listview */
	private int mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);

		// Force a custom view for the title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		TextView titleTV;
		titleTV = (TextView)findViewById(R.id.textTitle);
		titleTV.setText(R.string.security_title);

		mApplication = (NexhoApplication)getApplication();
		createAlertBox();
		mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
		mTVheader.setText(R.string.select_installation);

		mScreenType = Utils.screenType(this);
	}

	@Override
	protected void onResume() {
		// The list is reloaded before the position is restored, so setSelectionFromTop applies to
		// the new adapter; on first show both saved values are 0.
		showSensors();
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();

		// Si hemos pasado de BG a FG se reinicia la App
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################\n\n");
	        // makeRestartActivityTask clears the current task and starts MainActivity as its new
	        // root, so this screen is dropped.
	        startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
            .getComponent()));

		}
}

	@Override
	protected void onPause() {
		// Keep current Listview position (required for onResume)
		mCurrentPosition = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		// Saves the first visible row's top edge in pixels, which is 0 or negative when that row
		// is partly scrolled off; with no child views the offset falls back to 0.
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Pulsado el sensor " + (String.valueOf(position+1)));
		// getItemAtPosition returns the adapter's getItem, which is the entry at the same index in
		// mSensorList.
		Sensor senSelected = (Sensor)l.getItemAtPosition(position);
		Intent intent;
		// Sensor distinto a cámara
		if (senSelected.getType() != 232) {
			intent  = new Intent(this, SensorActivation.class);
			intent.putExtra("Sensor", senSelected);
			intent.putExtra("EditionFlag", true); // Viene de modificar sensor
		} else {
			// Sensor = cámara
			intent = new Intent(this, CameraEdition.class);
			// The cast assumes every entry of type 232 is a Camera instance; a plain Sensor with
			// that type would throw ClassCastException here.
			intent.putExtra("Camera", (Camera) senSelected);
		}
		startActivity(intent);
	}

	private void createAlertBox() {
		// Only builds the dialog; nothing is shown here, and the empty OK listener means pressing
		// OK just dismisses it.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});        
	}

	/**
	 * Gets all the sensors configured in the system (from DB)
	 * @return List of Sensor objects, every object is a Sensor or a Camera
	 */
	private List<Sensor> getSensors() {
		List<Sensor> sensors = mApplication.getDbHelper().getSensors();
		List<Camera> cameras = mApplication.getDbHelper().getAllCameras();

		// A null result from the helper becomes an empty list, so cameras can still be appended
		// and this method never returns null.
		if (sensors == null)
			sensors = new ArrayList<Sensor>();
		
		if (cameras != null)
			sensors.addAll(cameras);

		return sensors;
	}

	
	/**
	 * Shows a list with all the sensors and cameras
	 */
	void showSensors() {
		mSensorList = getSensors();

		// Because getSensors never returns null, this branch always runs and a fresh adapter
		// replaces the old one on every resume.
		if (mSensorList != null){
			mAdapter = new SensorAdapter(this, mSensorList);
			setListAdapter(mAdapter);
		}
	}

	private class SensorAdapter extends BaseAdapter {
		List<Sensor> fullList;
		private LayoutInflater mInflater;

		public SensorAdapter(Context context, List<Sensor> sensors) {
			fullList = sensors;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view without a tag gets no cached holder, so it is inflated again and a
			// new ViewHolder is attached to it.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.sensor_select_row, null);
				ViewHolder holder = new ViewHolder();
				holder.ivIcon = (ImageView)convertView.findViewById(R.id.iv_sensor_row);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_sensor_status_row);
				holder.tvAffectedZone = (TextView) convertView.findViewById(R.id.tv_sensor_affected_zone);
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_sensor_name_menu_select_sensor);

				convertView.setTag(holder);
			} 
			
			ViewHolder holder = (ViewHolder) convertView.getTag();

			Sensor sensor = (Sensor) getItem(position);
			int statusInt = sensor.getState();

			// Status text, colour and size are first set the same way for every row; the camera
			// branch below then overrides the status text with the IP address.
			holder.tvStatus.setText(Sensor.getStateAsString(SensorEditSelectionList.this, sensor));
			holder.tvAffectedZone.setText(sensor.getAssociatedZone().getName());
			holder.tvName.setText(sensor.getName());

			holder.tvStatus.setTextColor(Sensor.getColorRsrcID(SensorEditSelectionList.this, sensor));

			// Estado 0 (excepto cámaras) -> tamaño de texto de estado reducido
			if (statusInt == 0 && sensor.getType() != 232)
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
			// El resto -> texto normal
			else
				holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(false));

			// Text size for cameras: state 2 switches to the reduced size, and any other state
			// keeps the normal size set above; for example, a camera in state 0 stays at normal
			// size.
			switch (sensor.getType()) {
			case 232:	// Cámara

				Camera camera = (Camera) sensor;

				holder.tvStatus.setText(camera.getIpAddress());

				if (statusInt == 2)
					holder.tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, statusTextSize(true));
				// An empty camera name is shown as the placeholder string instead of a blank row.
				if (sensor.getName().equals(""))	{
					holder.tvName.setText(getString(R.string.camera_name_unknown));
				}

				// Icon choice: a null web version gives the unknown icon; otherwise port 88 gives
				// the HD icon and any other port, for example 80, gives the standard icon.
				if (camera.getWebVersion() == null)
					holder.ivIcon.setImageResource(R.drawable.camera_icon_unknown);
					else if (camera.getPort() != 88) {
						holder.ivIcon.setImageResource(R.drawable.camera_icon);						
					}
				else
					holder.ivIcon.setImageResource(R.drawable.camera_icon_hd);

				break;
			// Type 211 and every other non-camera type all use the location icon.
			case 211:
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			default:
				holder.ivIcon.setImageResource(R.drawable.location);
				break;
			}

			convertView.setTag(holder);
			return convertView;
		}

		/**
		 * Sets the text size for the sensor status
		 * @param alarm - true for the reduced status size, false for the normal one
		 * @return size of text
		 */
		private int statusTextSize(boolean alarm) {
			// Worked values: screen type 3 gives 13 reduced or 16 normal, type 4 gives 14 or 18,
			// and any other type gives 12 or 14.
			int textSize = 14;

			if (alarm == true)	{
				switch (mScreenType)	{
				case 3:
					textSize = 13;
					break;
				case 4:
					break;
				default:
					textSize = 12;
					break;
				} // Switch
			} else {
				switch (mScreenType)	{
				case 3:
					textSize = 16;
					break;
				case 4:
					textSize = 18;
					break;
				default:
					break;
				} // Switch
			}
			return textSize;
		}

	}

	/**
	 * Cached child views of one row, stored as the row's tag so that rebinding a recycled row
	 * skips findViewById.
	 */
	public class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		TextView tvAffectedZone;		
		TextView tvStatus;
	}

}
