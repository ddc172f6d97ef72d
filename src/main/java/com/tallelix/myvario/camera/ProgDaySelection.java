package com.tallelix.myvario.camera;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelix.myvario.DataBaseHelper;
import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.dbentities.Camera;

import java.net.UnknownHostException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Weekly alarm schedule of one camera (extra "Camera"). Each weekday holds up to six blocks
 * during which the camera's motion alarm is on, in 15-minute steps, typed as "HH:MM-HH:MM"
 * separated by spaces or commas. Saving sends the whole week to the camera (setAlarmCGI) and, when
 * the camera accepts it, stores it as the camera's CameraProgram and CameraProgramDay rows.
 */
public class ProgDaySelection extends ListActivity
{
	private static final String LOG_TAG = "CamProgDaySelection";

	private static final int DAYS = 7;
	private static final int BLOCKS = 6;
	/** Command stored for a used block, and for an unused one (the column default). */
	private static final int BLOCK_ON = 1;
	private static final int BLOCK_UNUSED = -1;

	/**
	 * Hours may take one digit, as in "8:00-9:15", but minutes always take two. The digits-only
	 * groups keep parseInt from failing.
	 */
	private static final Pattern BLOCK = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})");

	private NexhoApplication mApplication;
	private Camera mCamera;
	private CameraProgram mProgram;
	/** Schedule being edited, by day (0 Sunday to 6 Saturday); null for a day with no blocks. */
	private final CameraProgramDay[] mDays = new CameraProgramDay[ DAYS ];
	private DayAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_prog_day_selection);

		mApplication = (NexhoApplication) getApplication();
		mCamera = (Camera) getIntent().getSerializableExtra("Camera");

		loadProgram();

		mAdapter = new DayAdapter();
		setListAdapter(mAdapter);

		((Button) findViewById(R.id.b_cam_prog_save)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new SaveProgramTask().execute();
			}
		});
	}

	/** Reads the camera's stored schedule. */
	private void loadProgram()
	{
		DataBaseHelper helper = mApplication.getDbHelper();
		// First, as it drops a program left without days.
		List<Integer> programmedDays = helper.getProgrammedDaysForCamera(mCamera);
		mProgram = helper.getCameraProgram(mCamera.getIpAddress());
		// Without a program or programmed days, all seven days start empty.
		if (mProgram == null || programmedDays == null)
			return;
		for (Integer d : programmedDays)
		{
			// Day numbers outside 0 to 6 coming from the database are ignored.
			if (d != null && d >= 0 && d < DAYS)
			{
				CameraProgramDay day = helper.getCameraProgramDay(mProgram.getId(), d);
				// A stored day without usable blocks shows as not programmed, and the next save
				// deletes it.
				mDays[ d ] = (day == null || getBlocks(day).isEmpty()) ? null : day;
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id)
	{
		View editView = LayoutInflater.from(this).inflate(R.layout.camera_prog_day_selection_edit, null);
		final EditText blocks = (EditText) editView.findViewById(R.id.et_cam_prog_blocks);
		blocks.setText(formatBlocks(mDays[ position ]));
		new AlertDialog.Builder(this, R.style.MyDialogTheme)
				.setTitle(dayName(position))
				.setView(editView)
				.setPositiveButton(R.string.cam_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						setDay(position, blocks.getText().toString());
					}
				})
				.setNegativeButton(R.string.cam_cancel, null)
				.show();
	}

	/**
	 * Sets day from text. Shows an error and keeps the day unchanged if text is not valid.
	 *
	 * @return true if the day was changed.
	 */
	boolean setDay(int day, String text)
	{
		// Empty text gives an empty list and clears the day. Only invalid text gives null.
		List<int[]> blocks = parseBlocks(text);
		if (blocks == null)
		{
			Toast.makeText(getApplicationContext(), R.string.cam_prog_invalid, Toast.LENGTH_LONG).show();
			return false;
		}
		if (blocks.isEmpty())
		{
			mDays[ day ] = null;
		}
		else
		{
			CameraProgramDay d = new CameraProgramDay();
			d.day = day;
			// All six blocks are set. Unused ones are stored as 0-0 with BLOCK_UNUSED, and used
			// ones keep the order they were typed in.
			for (int i = 0; i < BLOCKS; i++)
			{
				if (i < blocks.size())
					setBlock(d, i, blocks.get(i)[ 0 ], blocks.get(i)[ 1 ], BLOCK_ON);
				else
					setBlock(d, i, 0, 0, BLOCK_UNUSED);
			}
			mDays[ day ] = d;
		}
		mAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Blocks in text as {init, finish} in minutes from midnight, or null if text is not a list of
	 * at most six "HH:MM-HH:MM" blocks in 15-minute steps with init before finish.
	 */
	static List<int[]> parseBlocks(String text)
	{
		List<int[]> blocks = new ArrayList<int[]>();
		Matcher m = BLOCK.matcher(text);
		int last = 0;
		while (m.find())
		{
			// Only separators may sit between blocks. "08:00-09:00 x 10:00-11:00" is rejected
			// rather than read as two blocks.
			if (!isSeparator(text.substring(last, m.start())))
				return null;
			last = m.end();
			int init = toMinutes(m.group(1), m.group(2));
			int finish = toMinutes(m.group(3), m.group(4));
			// 24:00 can only be a finish, since init must be before finish.
			if (init < 0 || finish < 0 || init >= finish)
				return null;
			blocks.add(new int[] { init, finish });
		}
		// Trailing text is checked too. More than six blocks are rejected only after all have
		// parsed.
		if (!isSeparator(text.substring(last)) || blocks.size() > BLOCKS)
			return null;
		return blocks;
	}

	private static boolean isSeparator(String s)
	{
		// Spaces, commas and semicolons are all accepted between blocks.
		return s.matches("[\\s,;]*");
	}

	/** Minutes from midnight, or -1 if not a time in 15-minute steps up to 24:00. */
	private static int toMinutes(String hours, String minutes)
	{
		int h = Integer.parseInt(hours);
		int min = Integer.parseInt(minutes);
		int total = h * 60 + min;
		// Examples: "23:45" gives 1425 and "24:00" gives 1440. "07:10" (not a multiple of 15),
		// "10:60" and "24:15" give -1.
		if (min >= 60 || min % 15 != 0 || total > 1440)
			return -1;
		return total;
	}

	private static String formatTime(int minutes)
	{
		// Locale.US keeps ASCII digits in any device language. 1440 formats as "24:00".
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/** The used blocks of day as {init, finish}; a finish of 0 after a start means midnight. */
	private static List<int[]> getBlocks(CameraProgramDay day)
	{
		List<int[]> blocks = new ArrayList<int[]>();
		if (day == null)
			return blocks;
		int[][] all = new int[][] {
				{ day.block1Init, day.block1Finish }, { day.block2Init, day.block2Finish },
				{ day.block3Init, day.block3Finish }, { day.block4Init, day.block4Finish },
				{ day.block5Init, day.block5Finish }, { day.block6Init, day.block6Finish } };
		for (int[] b : all)
		{
			// Example: a stored {1320, 0} reads as 22:00-24:00. An unused {0, 0} block is skipped
			// because its finish is not after its start.
			int finish = (b[ 1 ] == 0 && b[ 0 ] > 0) ? 1440 : b[ 1 ];
			if (b[ 0 ] >= 0 && finish > b[ 0 ])
				blocks.add(new int[] { b[ 0 ], finish });
		}
		return blocks;
	}

	private static String formatBlocks(CameraProgramDay day)
	{
		StringBuilder sb = new StringBuilder();
		for (int[] b : getBlocks(day))
		{
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(formatTime(b[ 0 ])).append('-').append(formatTime(b[ 1 ]));
		}
		return sb.toString();
	}

	private static void setBlock(CameraProgramDay d, int index, int init, int finish, int command)
	{
		switch (index)
		{
			case 0: d.block1Init = init; d.block1Finish = finish; d.block1Command = command; break;
			case 1: d.block2Init = init; d.block2Finish = finish; d.block2Command = command; break;
			case 2: d.block3Init = init; d.block3Finish = finish; d.block3Command = command; break;
			case 3: d.block4Init = init; d.block4Finish = finish; d.block4Command = command; break;
			case 4: d.block5Init = init; d.block5Finish = finish; d.block5Command = command; break;
			case 5: d.block6Init = init; d.block6Finish = finish; d.block6Command = command; break;
		}
	}

	/** Name of day (0 Sunday to 6 Saturday) in the device's language. */
	private static String dayName(int day)
	{
		// getWeekdays is indexed from Calendar.SUNDAY (1) and its element 0 is empty, hence day +
		// 1.
		return DateFormatSymbols.getInstance().getWeekdays()[ day + 1 ];
	}

	/** Sends the edited week to the camera and stores it when the camera accepts it. */
	private class SaveProgramTask extends AsyncTask<Void, Void, Integer>
	{
		private ProgressDialog dialog = new ProgressDialog(ProgDaySelection.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(getString(R.string.cam_setting_camera));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			List<CameraProgramDay> days = new ArrayList<CameraProgramDay>();
			// Days without blocks are left out. The 21 values f[0] to f[20] then go to setAlarmCGI
			// in order.
			for (CameraProgramDay d : mDays)
			{
				if (d != null)
					days.add(d);
			}
			int[] f = CameraProgram.getFormattedDays(days);
			boolean active = false;
			// The schedule is enabled only if some value is nonzero. An empty week sends
			// ALARM_SCHEDULE_DISABLE.
			for (int v : f)
			{
				if (v != 0)
				{
					active = true;
					break;
				}
			}

			CameraConnection conn;
			try
			{
				conn = CameraConnection.createConnection(mCamera, mApplication.getConnection());
			}
			catch (UnknownHostException e)
			{
				return R.string.cam_error_no_connection;
			}
			// The alarm stays as it is; only the schedule changes.
			HttpResponse resp = conn.setAlarmCGI(mCamera.getState(), mApplication.getCameraSensitivity(mCamera.getIpAddress()),
					active ? CameraProgram.ALARM_SCHEDULE_ENABLE : CameraProgram.ALARM_SCHEDULE_DISABLE,
					f[ 0 ], f[ 1 ], f[ 2 ], f[ 3 ], f[ 4 ], f[ 5 ], f[ 6 ], f[ 7 ], f[ 8 ], f[ 9 ], f[ 10 ],
					f[ 11 ], f[ 12 ], f[ 13 ], f[ 14 ], f[ 15 ], f[ 16 ], f[ 17 ], f[ 18 ], f[ 19 ], f[ 20 ]);
			// Nothing is stored unless the camera answers 200, so the database only holds
			// schedules the camera took.
			if (resp == null || resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return CameraConnection.errorOf(resp);
			CameraConnection.bodyOf(resp);

			storeProgram(active);
			return R.string.cam_prog_saved;
		}

		private void storeProgram(boolean active)
		{
			DataBaseHelper helper = mApplication.getDbHelper();
			int scheduleStatus = active ? CameraProgram.ALARM_SCHEDULE_ENABLE : CameraProgram.ALARM_SCHEDULE_DISABLE;
			// On the first save the program row is inserted first, so its id exists before any day
			// refers to it.
			if (mProgram == null)
			{
				mProgram = new CameraProgram(0, CameraProgram.parseStatus(scheduleStatus), mCamera.getIpAddress());
				mProgram.setId(helper.insert(mProgram));
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("status", scheduleStatus);
				helper.update(mProgram, values);
				mProgram.setStatus(CameraProgram.parseStatus(scheduleStatus));
			}

			// Every day is compared with its stored row and is deleted, inserted or updated, so
			// unedited days are rewritten too.
			for (int d = 0; d < DAYS; d++)
			{
				CameraProgramDay stored = helper.getCameraProgramDay(mProgram.getId(), d);
				CameraProgramDay day = mDays[ d ];
				if (day == null)
				{
					if (stored != null)
						helper.deleteCameraProgramDay(mProgram.getId(), d);
					continue;
				}
				// A day built by setDay has no program id until this point.
				day.day = d;
				day.associatedProgram = mProgram.getId();
				if (stored == null)
					helper.insert(day);
				else
					helper.update(day);
			}
		}

		@Override
		protected void onPostExecute(Integer message)
		{
			try
			{
				// Dismissing after the activity's window has gone throws IllegalArgumentException,
				// which is only logged.
				if (dialog.isShowing())
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				Log.e(LOG_TAG, "SaveProgramTask", e);
			}
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			// message unboxes, so this compares values. Only a successful save closes the screen.
			if (message == R.string.cam_prog_saved)
				finish();
		}
	}

	private class DayAdapter extends BaseAdapter
	{
		/**
		 * There are always seven rows, and the position is the day index.
		 */
		public int getCount()
		{
			return DAYS;
		}

		public Object getItem(int position)
		{
			return mDays[ position ];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(ProgDaySelection.this).inflate(R.layout.camera_prog_day_selection_item, parent, false);
			((TextView) v.findViewById(R.id.tv_cam_prog_day)).setText(dayName(position));
			String blocks = formatBlocks(mDays[ position ]);
			((TextView) v.findViewById(R.id.tv_cam_prog_blocks)).setText(
					blocks.length() > 0 ? blocks : getString(R.string.cam_prog_not_programmed));
			return v;
		}
	}
}
