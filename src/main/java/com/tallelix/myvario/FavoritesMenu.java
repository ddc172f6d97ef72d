/*
 * Lists up to five favorite commands for one module type and sends the chosen one to the modules.
 * onResume rebuilds the list from the database each time, and onPause records the scroll position
 * so the rebuilt list reopens where it was. Tapping a row runs OrderAsyncTask, which sends one
 * DirectMessage per zone over the application's connection and reports failures through the shared
 * mAlertBox, shown on the main thread by IncomingHandler. Type 200 reads the FavoritesLoad table,
 * while every other type reads Favorites filtered by moduleType.
 */
package com.tallelix.myvario;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import com.tallelix.myvario.utils.Utils;
import com.tallelix.myvario.utils.dbentities.Favorite;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FavoritesMenu extends ListActivity {

	private NexhoApplication mApplication = null;
	private IncomingHandler mInHandler;
	private AlertDialog.Builder mAlertBox;
	/**
	 * Replaced on every onResume; the adapter is built on this same list.
	 */
	private ArrayList<Favorite> mFav;
	private FavoriteArrayAdapter mFavAdapter;
	/**
	 * Reassigned once per favorite number inside getFavorites; onDestroy closes whichever cursor
	 * it holds last.
	 */
	private Cursor mCursor;
	/**
	 * mUnits comes from the heating_units preference, -1 when unset, and is passed to every
	 * action-text lookup.
	 */
	private int mModuleType, mUnits;
	private static final String LOG_TAG = "FavoritesMenu";
	/**
	 * Used both as the handler's what value and as the task's result code.
	 */
	private final int SHOW_ALERTBOX = 1;
	/**
	 * Saved by onPause and restored by onResume: the first visible row index and that row's pixel
	 * offset from the top of the list.
	 */
	private int mCurrentPosition = 0, mTopOffset = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_menu);

		this.mApplication = (NexhoApplication)getApplication();
		this.mInHandler = new IncomingHandler(this);

		this.createAlertBox();

		this.mModuleType = getIntent().getIntExtra("ModuleType", -1);

		if (this.mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}

		// Read once per creation, so a change to the preference made while this screen is alive is
		// not picked up.
		this.mUnits = Prefs.get(this).getInt("heating_units", -1);

	}

	@Override
	protected void onResume() {
		// Reloaded on every resume so edits made in other screens appear; getFavorites returns
		// an empty list on a database error.
		this.mFav = this.getFavorites();

		this.mFavAdapter = new FavoriteArrayAdapter(this, R.layout.favorites_row, mFav);
		this.setListAdapter(this.mFavAdapter);
		// Both values start at 0, so a first visit opens at the top.
		this.getListView().setSelectionFromTop(this.mCurrentPosition, this.mTopOffset);

		super.onResume();

		if (MyLifecycleHandler.isApplicationInBackground()) {
			// La aplicación viene de estar en background, entonces se reinicia
			MyLifecycleHandler.setApplicationIsInForeground();
			Log.i(LOG_TAG, "#################################################");
			Log.i(LOG_TAG, "####### RE-INICIO (!) venimos de BackGround #####");
			Log.i(LOG_TAG, "#################################################" + "\n\n");
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
		}
	}

	@Override
	protected void onPause() {
		// Apunto la posición (y el offset de la posición) en la que está la lista para poder reconstruirla en su posición original al volver a entrar
		this.mCurrentPosition = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		// getChildAt(0) is the first visible row view; it is null when the list has no rows, so
		// the offset falls back to 0.
		this.mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Only the last cursor from getFavorites can still be open here.
		if (this.mCursor != null && !this.mCursor.isClosed()) {
			this.mCursor.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Obtenemos el favorito seleccionado y se envía la orden a los módulos. Si hay un error en el envío de órdenes se muestra el error.
		Favorite fav = (Favorite) lv.getItemAtPosition(position);

		Log.d(LOG_TAG, "Pulsado el favorito " + String.valueOf(position + 1));
		// A new task is created per click, since an AsyncTask instance can execute only once.
		new OrderAsyncTask().execute(fav);
	}

	private void createAlertBox() {
		this.mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		this.mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
	}

	/**
	 * Opens the database through the application if needed, then reads everything inside one
	 * transaction. For each favorite number from 1 to 5 it queries the matching rows, and a number
	 * with no row is skipped, so the list can hold fewer than five entries, ordered by favorite
	 * number. Command and multipleZones come from the first row, and every row adds one associated
	 * zone. For example, two rows for number 3 with zones 4 and 7 give one Favorite covering both
	 * zones.
	 */
	private ArrayList<Favorite> getFavorites() {
		String table, columns[];
		SQLiteDatabase db = this.mApplication.getDb();

		if (db == null) {
			this.mApplication.openDatabase();
			db = this.mApplication.getDb();
		}

		// endTransaction in finally runs on every path; setTransactionSuccessful is reached only
		// if every query succeeds, otherwise the transaction is rolled back.
		db.beginTransaction();

		if (this.mModuleType == 200) {
			table = "FavoritesLoad";
		} else {
			table = "Favorites";
		}

		ArrayList<Favorite> favs = new ArrayList<Favorite>();
		this.mCursor = null;
		try {
			// Obtenemos los 5 favoritos seleccionados
			columns = new String[]{"command", "favoriteNumber", "multipleZones", "associatedZone"};
			for (int favNumber = 0; favNumber < 5; favNumber++) {
				if (this.mModuleType == 200) {
					// En la tabla FavoritesLoad no se filtra por el tipo de módulo
					this.mCursor = db.query(table, columns, "favoriteNumber = " + (favNumber + 1), null, null, null, "1 ASC");
				} else {
					// The filter concatenates int values only; "1 ASC" orders by the first
					// selected column, command.
					this.mCursor = db.query(table, columns, "favoriteNumber = " + (favNumber + 1) + " AND moduleType = " + mModuleType, null, null, null, "1 ASC");
				}

				if (this.mCursor.moveToFirst()) {
					// Recuperamos el comando, si el comando va dirigido a más de una zona y las zonas a las que va dirigido
					int command = this.mCursor.getInt(this.mCursor.getColumnIndex("command"));
					int multipleZones = this.mCursor.getInt(this.mCursor.getColumnIndex("multipleZones"));
					List<Integer> zonesId = new ArrayList<Integer>();

					// Recuperamos todas las zonas afectadas por el favorito
					while (!this.mCursor.isAfterLast()) {
						zonesId.add(this.mCursor.getInt(this.mCursor.getColumnIndex("associatedZone")));
						this.mCursor.moveToNext();
					}

					// Una vez tenemos todos los ID de zonas, obtenemos su nombre
					List<Zone> zones = new ArrayList<Zone>();
					for (int zoneIndex = 0; zoneIndex < zonesId.size(); zoneIndex++) {
						// Each zone name is looked up separately by id, with the same module type
						// as the favorite.
						zones.add(new Zone(zonesId.get(zoneIndex), Zone.getZoneName(db, this.mModuleType, zonesId.get(zoneIndex))));
					}

					// Una vez tenemos todos los datos, añadimos el favorito
					if (multipleZones != 0) {
						favs.add(new Favorite(command, zones, true, this.mModuleType));
					} else {
						favs.add(new Favorite(command, zones, false, this.mModuleType));
					}
				}
			}

			db.setTransactionSuccessful();
			Log.d(LOG_TAG, "Favoritos obtenidos con éxito");
		} catch (Exception e) {
			// Fallo al obtener información de la BD.
			e.printStackTrace();
			// A failure at any favorite discards those already read, so the screen shows no rows
			// rather than a partial set.
			return new ArrayList<Favorite>();
		} finally {
			db.endTransaction();
		}
		return favs;
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_ALERTBOX:
			try {
				// show() can throw BadTokenException if the activity window is gone by the time
				// the message is handled; the error is only logged.
				this.mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;
		default:
			break;
		}
	}

	static class IncomingHandler extends Handler {
		private final WeakReference<FavoritesMenu> mActivity;

		IncomingHandler(FavoritesMenu activity) {
			mActivity= new WeakReference<FavoritesMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoritesMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	};

	/**
	 * Inner, not static, so getView can use mModuleType, mUnits and getSystemService of the
	 * enclosing activity.
	 */
	public class FavoriteArrayAdapter extends ArrayAdapter<Favorite> {

		private ArrayList<Favorite> favorites;

		public FavoriteArrayAdapter(Context context, int textViewResourceId, ArrayList<Favorite> fav) {
			super(context, textViewResourceId, fav);
			this.favorites = fav;
		}

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Favorite getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the rows have no stable ids of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as-is, and only its two text views are overwritten.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.favorites_row, null);
			}
			Favorite fav = favorites.get(position);
			if (fav != null) {
				TextView tv_act = (TextView) v.findViewById(R.id.tv_fav_action);
				TextView tv_zones = (TextView) v.findViewById(R.id.tv_affected_zones);

				if (tv_zones != null) {
					tv_zones.setText(fav.getZonesNames());
				}

				if (tv_act != null) {
					// Para los tipos 201 y 202 el comando es un porcentaje y hay que pasarlo a código
					if (mModuleType == 201 || mModuleType == 202) {
						tv_act.setText(new Utils(FavoritesMenu.this).getActionAsString(mModuleType, DirectMessage.percentageToCode(fav.getCommand(),
								mModuleType), mUnits));
					} else {
						tv_act.setText(new Utils(FavoritesMenu.this).getActionAsString(mModuleType, fav.getCommand(), mUnits));
					}
				}
			}
			return v;
		}
	}

	private class OrderAsyncTask extends AsyncTask<Favorite, Void, Integer> {

		/**
		 * Built when the task object is constructed, which happens on the UI thread in
		 * onListItemClick.
		 */
		private ProgressDialog dialog = new ProgressDialog(FavoritesMenu.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(FavoritesMenu.this.getString(R.string.sending_consignment));
			// Not cancelable, so the user cannot dismiss it while orders are being sent.
			this.dialog.setCancelable(false);
			this.dialog.setIndeterminate(true);
			this.dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Favorite... params) {
			// Only the first argument is used; a null favorite ends the task with no alert.
			Favorite fav = params[0];
			if (fav == null) {
				return null;
			}

			List<Zone> zones = fav.getZones();
			// Zones are handled one at a time, and each send waits for its reply before the next
			// zone starts.
			for (Zone z : zones) {
				// Obtenemos el num de módulos de un tipo en concreto conectados por código de zona y se monta el mensaje
				int modCount = FavoritesMenu.this.mApplication.getDbHelper().getNumberOfModules(FavoritesMenu.this.mModuleType, z.getCode());
				DirectMessage msg = new DirectMessage(modCount, z, fav.getModType(), fav.getCommand());

				String response = FavoritesMenu.this.mApplication.getConnection().sendDataAndRcvResp(msg.getMessageString(), 5, 5000);
				// A null response ends the loop at once, so the remaining zones are not sent, and
				// the returned code makes onPostExecute show the alert.
				if (response == null) {
					FavoritesMenu.this.mAlertBox.setTitle(R.string.impossible_conn);
					FavoritesMenu.this.mAlertBox.setMessage(R.string.check_conn);
					return SHOW_ALERTBOX;
				} else {
					// resp.length - 1 counts the fields after the first one; a response with three
					// comma-separated fields gives 2.
					String[] resp = response.split(",");
					switch (DirectMessage.getRespCode(response)) {
					case OK:
						break;
					case ER:
						// An ER reply posts the alert right away through the handler and the loop
						// goes on to the next zone, unlike the two cases that return.
						FavoritesMenu.this.mAlertBox.setMessage(String.format(
								getResources().getString(R.string.impossible_to_comm_with),
								resp.length - 1, msg.getModuleCount(), msg.getZone().getName()));
						FavoritesMenu.this.mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
						break;
					// Any other response code stops the loop like a connection failure, but with
					// the command-error text.
					default:
						Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
						FavoritesMenu.this.mAlertBox.setTitle(R.string.command_error_title);
						FavoritesMenu.this.mAlertBox.setMessage(R.string.command_error_msg);
						return SHOW_ALERTBOX;
					}
				}
			}
			// null means every zone answered OK or ER, and any ER alerts have already been posted.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached, for example after the activity was destroyed; the error is logged and the
			// result is still handled.
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask", e);
			}

			// A non-null result is always SHOW_ALERTBOX, with its title and message already set in
			// doInBackground.
			if (result != null) {
				FavoritesMenu.this.mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
}
