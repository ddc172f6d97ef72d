/*
 * Lists the Wi-Fi networks a camera can see and makes the camera join the one the user taps.
 * onCreate starts a ScanTask, which asks the camera to scan, then fetches the results and hands
 * them to WifiAdapter. Tapping an open network starts SetWifiTask at once; a secured one first
 * asks for the key in a dialog. Both tasks share one lazily made camera connection, and a
 * successful join closes the activity.
 */
package com.tallelix.myvario.camera;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.dbentities.Camera;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Lists the Wi-Fi networks a camera sees (wifiScanCGI, then getWifiScanResultCGI) and makes the
 * camera join the one picked, with the key the user types (setWifiCGI). Extra "Camera": the camera.
 */
public class WifiSelectionList extends ListActivity
{
	private static final String LOG_TAG = "WifiSelectionList";

	/** Result requests made while the camera is still scanning, and the pause between them. */
	private static final int SCAN_RESULT_TRIES = 3;
	private static final int SCAN_RESULT_WAIT = 2000; // ms
	/** Access points per page of an HD camera's getWifiList. */
	private static final int HD_PAGE_SIZE = 10;

	private NexhoApplication mApplication;
	private Camera mCamera;
	private CameraConnection mCamConnection;
	private WifiAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_selection_list);

		mApplication = (NexhoApplication) getApplication();
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");

		mAdapter = new WifiAdapter();
		setListAdapter(mAdapter);

		((Button) findViewById(R.id.b_wifi_scan)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new ScanTask().execute();
			}
		});

		new ScanTask().execute();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final WifiItem item = (WifiItem) l.getItemAtPosition(position);
		// Open networks are joined with the item's current key, which is empty unless one was set
		// earlier.
		if (!item.isEncrypted())
		{
			new SetWifiTask().execute(item);
			return;
		}

		View keyView = LayoutInflater.from(this).inflate(R.layout.wifi_selection_list_key, null);
		final EditText key = (EditText) keyView.findViewById(R.id.et_wifi_key);
		new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setTitle(item.getSsid())
				.setView(keyView)
				.setPositiveButton(R.string.cam_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The typed key is stored in the adapter's own item, so setWifiCGI reads
						// it from there.
						item.setWpa_psk(key.getText().toString());
						new SetWifiTask().execute(item);
					}
				})
				.setNegativeButton(R.string.cam_cancel, null)
				.show();
	}

	/** The connection to the camera, made on first use. Null if the camera has no address. */
	private CameraConnection getCamConnection()
	{
		// When creation fails the field stays null, so the next task tries to connect again.
		if (mCamConnection == null)
		{
			try
			{
				mCamConnection = CameraConnection.createConnection(mCamera, mApplication.getConnection());
			}
			catch (UnknownHostException e)
			{
				Log.e(LOG_TAG, "createConnection", e);
			}
		}
		return mCamConnection;
	}

	private class ScanTask extends AsyncTask<Void, Void, List<WifiItem>>
	{
		private ProgressDialog dialog = new ProgressDialog(WifiSelectionList.this, R.style.MyDialogTheme);
		private int error = 0;

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.cam_wifi_scanning));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected List<WifiItem> doInBackground(Void... params)
		{
			List<WifiItem> items = new ArrayList<WifiItem>();
			CameraConnection conn = getCamConnection();
			// With no connection, the empty list and the error go to onPostExecute, which clears
			// the list and shows a toast.
			if (conn == null)
			{
				error = R.string.cam_error_no_connection;
				return items;
			}

			HttpResponse resp = conn.wifiScanCGI();
			if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				error = CameraConnection.errorOf(resp);
				return items;
			}
			// The answer body is read but not used; the results come from the later requests.
			CameraConnection.bodyOf(resp);

			// The port picks the result format: below 5000 the HD paged list, otherwise the single
			// scan-result page.
			boolean hd = mCamera.getPort() < 5000;
			// Result requests repeat only while nothing has been found. For example, if the first
			// two rounds return no networks, there are three rounds with two 2-second pauses.
			for (int tries = 0; tries < SCAN_RESULT_TRIES && items.isEmpty(); tries++)
			{
				if (tries > 0)
				{
					try
					{
						Thread.sleep(SCAN_RESULT_WAIT);
					}
					catch (InterruptedException e)
					{
						// An interrupted wait stops the retries and returns whatever was
						// collected.
						break;
					}
				}
				int startNo = 0;
				while (true)
				{
					resp = conn.getWifiScanResultCGI(startNo);
					if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					{
						error = CameraConnection.errorOf(resp);
						// A failed page keeps the networks gathered from earlier pages, so the
						// list is shown together with the error toast.
						return items;
					}
					String body = CameraConnection.bodyOf(resp);
					if (!hd)
					{
						items.addAll(WifiItem.parseScanResult(body));
						break;
					}
					// Items accumulate across pages. A full page of 10 may mean more follow, so
					// the next request starts after it. For example, 23 networks take requests at
					// 0, 10 and 20, and the last page finds 3 and stops. Exactly 10 networks need
					// one more request that finds 0.
					int found = WifiItem.parseHDWifiList(body, items);
					if (found < HD_PAGE_SIZE)
						break;
					startNo += found;
				}
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<WifiItem> items)
		{
			// The progress dialog's window may already be gone, so the exception is logged and the
			// list is still updated.
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "ScanTask", e);
			}
			// Each scan replaces the previous list instead of adding to it.
			mAdapter.clear();
			mAdapter.addAll(items);
			mAdapter.notifyDataSetChanged();
			// Zero means no error; otherwise error holds a string resource id.
			if (error != 0)
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}
	}

	private class SetWifiTask extends AsyncTask<WifiItem, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(WifiSelectionList.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.cam_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(WifiItem... params)
		{
			CameraConnection conn = getCamConnection();
			if (conn == null)
				return R.string.cam_error_no_connection;
			HttpResponse resp = conn.setWifiCGI(params[0]);
			if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return CameraConnection.errorOf(resp);
			CameraConnection.bodyOf(resp);
			return R.string.cam_wifi_set_ok;
		}

		@Override
		protected void onPostExecute(Integer message)
		{
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "SetWifiTask", e);
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			// Only a successful join closes the screen; after an error the list stays so the user
			// can try again.
			if (message == R.string.cam_wifi_set_ok)
				finish();
		}
	}

	private class WifiAdapter extends ArrayAdapter<WifiItem>
	{
		WifiAdapter()
		{
			super(WifiSelectionList.this, R.layout.wifi_selection_list_item, new ArrayList<WifiItem>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// Recycled rows are reused and only their texts are reset.
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.wifi_selection_list_item, parent, false);
			WifiItem item = getItem(position);
			((TextView) v.findViewById(R.id.tv_wifi_ssid)).setText(item.getSsid());
			((TextView) v.findViewById(R.id.tv_wifi_security)).setText(
					item.isEncrypted() ? R.string.cam_wifi_secured : R.string.cam_wifi_open);
			return v;
		}
	}
}
