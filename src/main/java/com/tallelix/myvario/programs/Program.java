package com.tallelix.myvario.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tallelix.myvario.NexhoApplication;
import com.tallelix.myvario.R;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clase que representa un programa de un código/zona.
 *
 */
public class Program implements Serializable {
	//
	// Constantes
	//
	
	private static final long serialVersionUID = 4L;
	
	private static final String LOG_TAG = "Program";
	private static final boolean DEBUG_LOGGING_LOCAL = true;
	
	/**Intentos al comprobar si la programación del módulo está actualizada.*/
	public static final int RETRIES_PROGRAM_SYNC = 5;
	/**Tiempo de espera de respuesta para un intento.*/
	public static final int TIMEOUT_PROGRAM_SYNC = 400;
	
	//
	// Variables de instancia
	//
	
	public int id, moduleType, associatedZone, status;
	
	//
	// Variables de clase
	//
	
	private static NexhoApplication mApplication;
	private static Context mContext;
	private static int mModuleType;
	private static Handler mHandler;
	private static boolean mForced, mSaveProgID;
	private static int mServerProgSyncID; //ID de sincronización de la programación de un tipo de motor
	private static List<Zone> mZoneList;
	private static List<Integer> mDayList;
	private static AlertDialog.Builder mAlertBox, mSyncDialog;
	
	//
	// Estados
	//
	
	/**Ninguno.*/
	public static final int NOT_PROGRAMMED = 0;
	/**Desactivado.*/
	public static final int INACTIVE = 1;
	/**Activado.*/
	public static final int ACTIVE = 2;
	/**Temporalmente activado.*/
	public static final int RISED = 3;

	public int getId() { return id; }
	
	public void setId(int id) { this.id = id; }
	
	public int getModuleType() { return moduleType; }
	
	public void setModuleType(int moduleType) { this.moduleType = moduleType; }
	
	public int getAssociatedZone() { return associatedZone; }
	
	public void setAssociatedZone(int associatedZone) { this.associatedZone = associatedZone; }
	
	public int getStatus() { return status; }
	
	public void setStatus(int status) { this.status = status; }
	
	//Programación
	public ProgramDay programDay;
	
	/**
	 * Constructor.
	 * @param id ID.
	 * @param moduleType Código del tipo de módulo (valor reservado).
	 * @param status Está activo, parado o temporalmente activado.
	 * @param associatedZone Código de la zona asociada.
	 */
	public Program(int id, int moduleType, int status, int associatedZone) {
		this.id = id;
		this.moduleType = moduleType;
		this.status = status;
		this.associatedZone = associatedZone;
	}
	
	/**
	 * Constructor.
	 * @param id ID.
	 * @param moduleType Código del tipo de módulo (valor reservado).
	 * @param status Está activo, parado o temporalmente activado.
	 * @param associatedZone Código de la zona asociada.
	 * @param programDay Día de la programación.
	 */
	public Program(int id, int moduleType, int status, int associatedZone, ProgramDay programDay) {
		this.id = id;
		this.moduleType = moduleType;
		this.status = status;
		this.associatedZone = associatedZone;
		this.programDay = programDay;
	}
	
	/**
	 * Consulta si un día de la semana y un programa es un horario de asociación o no.
	 * @param db Referencia a la base de datos de NEXHO.
	 * @param associatedProgram ID del programa a consultar.
	 * @param dayOfWeek Día de la semana.
	 * @return <code>true</code> si es un horario, <code>false</code> si es un programa.
	 */
	public static boolean isTimetableAssociation(SQLiteDatabase db, int associatedProgram, int dayOfWeek) {
		if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Comprobando si el programa especificado es un horario de asociación...");
		// A day counts as a timetable association when its first block covers the whole day, from
		// 0 to 1440 (or 0), and its second block command is not -1.
		String where = "associatedProgram=? AND dayOfWeek=? AND (block1Init=0 AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";
		String[] whereArgs = {String.valueOf(associatedProgram), String.valueOf(dayOfWeek)};
		Cursor c = null;
		
		try {
			// Importante: Cerrar el Cursor de cualquier Query ejecutada para liberar recursos.
			c = db.query("ProgramDayDB", new String[] {"id"}, where, whereArgs, null, null, null);
			if ((c != null) && c.moveToFirst()) {
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "NO es un programa. Es un horario de asociación");
		        return true;
			}
			else {
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "NO es un horario de asociación. Es un programa");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a query error the day is treated as an association, not as a program.
			return true;
		} finally {
			if ((c != null) && !c.isClosed()) c.close();
		}
	}
	
	/**
	 * Consulta los programas de un tipo determinado.
	 * @param db Referencia a la base de datos.
	 * @param moduleType Código del tipo de módulo (valor reservado).
	 * @return Lista con los programas o <code>null</code> si hay error.
	 */
	public static List<Program> getPrograms(SQLiteDatabase db, int moduleType) {
		String where = new StringBuilder().append("programType").append("=").append(moduleType).toString();
		String[] projection = {"id", "status", "associatedZone"};
		List<Program> programs = new ArrayList<Program>();
		Cursor c = null;
		
		try {
			// Importante: Cerrar el Cursor de cualquier Query ejecutada para liberar recursos.
			c = db.query("Program", projection, where, null, null, null, "1 ASC");
			if ((c != null) && c.moveToFirst()) {
				do {
					programs.add(new Program(c.getInt(0), moduleType, c.getInt(1), c.getInt(2)));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Excepcion en getPrograms(): " + e.getMessage());
			// Returns null on error, unlike the empty list returned when there are no rows.
			return null;
		} finally {
			if ((c != null) && !c.isClosed()) c.close();
		}
		
		return programs;
	}
	
	/**
	 * Convierte un estado de programa numérico en uno enumerado como {@link Constants.PROGRAM_STATUS}.
	 * @param programStatus Un estado de programa en formato numérico.
	 * @return Un estado programa en formato enumerado.
	 */
	public static Constants.PROGRAM_STATUS getProgramStatus(int programStatus) {
		switch (programStatus) {
		case Program.INACTIVE:
			return Constants.PROGRAM_STATUS.INACTIVE;
		case Program.ACTIVE:
			return Constants.PROGRAM_STATUS.ACTIVE;
		// Both RISED and NOT_PROGRAMMED, and any unknown value, map to NOT_PROGRAMMED.
		default:
			return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
		}
	}
	
	private static void showAlertBox() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAlertBox.show();
			}
		});
	}
	
	/**
	 * Comprueba si la programación de una serie de zonas está sincronizada con la que
	 * hay en el módulo especificado. La programación incluirá los 7 días de la semana.
	 * @param ctx Contexto de la aplicación.
	 * @param handler Handler para notificar los eventos de comunicación.
	 * @param moduleType Código del módulo.
	 * @param zoneList Listado de zonas cuyas programaciones se comprobarán.
	 */
	public static void checkSync(Context ctx, Handler handler, int moduleType, List<Zone> zoneList) {
		List<Integer> dayList = new ArrayList<Integer>();
		
		for (int i = 0; i < 7; i++) dayList.add(i);
		checkSync(ctx, handler, moduleType, zoneList, dayList);
	}
	
	/**
	 * Comprueba si la programación de una serie de zonas está sincronizada con la que
	 * hay en el módulo especificado, dada una determinada lista de días de la semana a comprobar.
	 * @param ctx Contexto de la aplicación.
	 * @param handler Handler para notificar los eventos de comunicación.
	 * @param moduleType Código del módulo.
	 * @param zoneList Listado de zonas cuyas programaciones se comprobarán.
	 * @param dayList Listado de días de la semana a comprobar.
	 */
	public static void checkSync(Context ctx, Handler handler, int moduleType, List<Zone> zoneList, List<Integer> dayList) {
		// Sync state is kept in static fields, so only one sync can run at a time; a new call
		// overwrites the state of any sync still running.
		mForced = false;
		doSync(ctx, handler, moduleType, zoneList, dayList);
	}
	
	/**
	 * Fuerza (sin comprobar) la sincronización a tiempo real con el módulo de la programación de una serie de zonas.
	 * La programación incluirá los 7 días de la semana.
	 * @param ctx Contexto de la aplicación.
	 * @param handler Handler para notificar los eventos de comunicación.
	 * @param moduleType Código del módulo.
	 * @param zoneList Listado de zonas cuyas programaciones se actualizarán.
	 */
	public static void forceSync(Context ctx, Handler handler, int moduleType, List<Zone> zoneList) {
		List<Integer> dayList = new ArrayList<Integer>();
		
		for (int i = 0; i < 7; i++) dayList.add(i);
		forceSync(ctx, handler, moduleType, zoneList, dayList);
	}
	
	/**
	 * Fuerza (sin comprobar) la sincronización a tiempo real con el módulo de la programación de una serie de zonas,
	 * dada una determinada lista de días de la semana a comprobar.
	 * @param ctx Contexto de la aplicación.
	 * @param handler Handler para notificar los eventos de comunicación.
	 * @param moduleType Código del módulo.
	 * @param zoneList Listado de zonas cuyas programaciones se actualizarán.
	 * @param dayList Listado de días de la semana a comprobar.
	 */
	public static void forceSync(Context ctx, Handler handler, int moduleType, List<Zone> zoneList, List<Integer> dayList) {
		mForced = true;
		doSync(ctx, handler, moduleType, zoneList, dayList);
	}
	
	/**
	 * Returns 0 when the stored sync ID equals the server's, 1 when it differs, is negative or
	 * there is no row, and 2 on a database error.
	 */
	private static int check() {
		int res;
		Cursor c = null;

		try {
			// Importante: Cerrar el Cursor de cualquier Query ejecutada para liberar recursos.
			String[] projection = {Program.getSyncColumn()};
			
			c = mApplication.getDb().query("General", projection,
					null, null, null, null, null);
			if (c.moveToFirst()) {
				int App_ModuleTypeProgSyncID = c.getInt(0);
				if (App_ModuleTypeProgSyncID >= 0) {
					if (DEBUG_LOGGING_LOCAL) {
						Log.d(LOG_TAG, "App_ModuleTypeProgSyncID=" + App_ModuleTypeProgSyncID);
						Log.d(LOG_TAG, "Ser_ModuleTypeSyncID=" + mServerProgSyncID);
					}
					if (App_ModuleTypeProgSyncID == mServerProgSyncID) res = 0; //Está sincronizado
					else 											   res = 1; //No lo está
				}
				else {
					res = 1;
				}
			}
			else {
				res = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = 2; //Error
		} finally {
			if ((c != null) && !c.isClosed()) c.close();
		}
		
		return res;
	}

	/**
	 * 199 to 202 are the module types handled here. Any other value gives an empty column name, so
	 * queries and updates built on it use no valid column.
	 */
	private static String getSyncColumn() {
		switch (mModuleType) {
		case 199:
			return "programsClimaSyncId";
		case 200:
			return "programsCargasSyncId";
		case 201:
			return "programsLucesSyncId";
		case 202:
			return "programsPersianasSyncId";
		default:
			return "";
		}
	}

	private static void doSync(Context ctx, Handler handler, int moduleType, List<Zone> zoneList, List<Integer> dayList) {
		if (ctx == null) return;
		if ((zoneList == null) || zoneList.isEmpty()) {
			Log.e(LOG_TAG, "doSync -> zoneList = null");
			return;
		}
		if ((dayList == null) || dayList.isEmpty()) {
			Log.e(LOG_TAG, "doSync -> dayList = null");
			return;
		}
		
		if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "doSync - Comprobando el estado actual de las programaciones");
		
		mContext = ctx;
		// ctx must be an Activity, because it is cast here and used for runOnUiThread.
		mApplication = (NexhoApplication) ((Activity) ctx).getApplication();
		mZoneList = zoneList;
		mDayList = dayList;
		mHandler = handler;
		mModuleType = moduleType;
		mAlertBox = new AlertDialog.Builder(ctx);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		if (!mForced) {
			mSyncDialog = new AlertDialog.Builder(ctx);
			mSyncDialog.setTitle(R.string.resynchronization_title);
			mSyncDialog.setMessage(R.string.resynchronization_programs_msg);
			mSyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new asyncTask().execute(1); //Forzar
				}
			});
			mSyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mHandler.sendEmptyMessage(51);
				}
			});
			mSaveProgID = true;
			new asyncTask().execute(0); //Comprobar
		}
		else {
			/* Comprobar si hay que guardar la ID en la BD. Para ello hay que comprobar que se haya 
			 * cumplido que se han respondido la conversación desde el día 0 al 6 y que se han respondido
			 * todas las zonas con módulo */
			mSaveProgID = false;
			if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "mDayList.size() = " + mDayList.size());
			// Saving the sync ID also needs the server's current ID, so this path runs the check
			// action first. With mForced set, that action stops after reading the ID and does not
			// compare it, and the caller goes on from there.
			if (mDayList.size() == 7) {
				int numZones = Zone.getZonesWithMod(mApplication.getDb(), mModuleType).size();
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Número de zonas que hay en total (con módulos instalados) = " + numZones);
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Número de zonas que se van a actualizar = " + mZoneList.size());
				if (numZones == mZoneList.size()) {
					mSaveProgID = true;
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Se forzará el guardado de la ID de sincronización en la BD. Hay que solicitarlo primero");
					new asyncTask().execute(0); //Comprobar
					return;
				}
			}
			if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "No se guardará el ID de sincronización");
			new asyncTask().execute(1); //Forzar
		}
	}
	
	private static class asyncTask extends AsyncTask<Integer,Integer,Integer> {
		private ProgressDialog mProgressBar = null;
		private int mAction;
		List<String> responses = new ArrayList<String>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 0:
				mProgressBar = new ProgressDialog(mContext);
				mProgressBar.setMessage(mContext.getString(R.string.checking_sync));
				mProgressBar.setCancelable(false);
				mProgressBar.setIndeterminate(false);
				mProgressBar.show();
				break;
			case 1:
				mProgressBar = new ProgressDialog(mContext);
				mProgressBar.setMessage(mContext.getString(R.string.synchronizing));
				mProgressBar.setCancelable(false);
				mProgressBar.setIndeterminate(false);
				mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressBar.setProgress(0);
				// The bar has one step per zone; action 2 is published once per zone in doSync.
				mProgressBar.setMax(mZoneList.size());
				mProgressBar.show();
				break;
			case 2:
				mProgressBar.incrementProgressBy(1);
				break;
			}
		}
			
		@Override
		protected Integer doInBackground(Integer... action) {
			mAction = action[0];
			
			switch (mAction) {
			//
			// Comprobar
			//
			
			case 0:
				// A forced run reads the ID silently, with no progress dialog; its sync dialog
				// appears afterwards.
				if (!mForced) publishProgress(0);
				
				String respChk = mApplication.getConnection().sendDataAndRcvResp("OPS1/", 5, 400);
				if (respChk == null) { //Impossible establish conection
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					Program.showAlertBox();
					return 50;
				}
				String requestChk[] = respChk.split(",");
				switch (DirectMessage.getRespCode(respChk)) {
				case OK_PARAM:
					try {
						mServerProgSyncID = getProgSyncId(requestChk);
						// On a forced run only mServerProgSyncID is wanted; breaking here leaves
						// the inner switch and falls into the default branch below.
						if (mForced) break;
						switch (Program.check()) {
						// 0 means the stored ID matches the server's. 48 is sent to the handler as
						// the "already synchronized" result.
						case 0: return 48;
						case 1:
							((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mSyncDialog.show();
								}
							});
							// Returning null stops onPostExecute from sending a message; the
							// dialog's buttons then either start a sync (action 1) or send 51.
							return null;
						default:
							return 50;
						}
					} catch (Exception e) {
						if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Consultado la id de programación", e);
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						Program.showAlertBox();
						return 50;
					}
				default: 
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Comando recibido desconocido o ilógico");
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					Program.showAlertBox();
					return 50;
				}
				
			//
			// Sincronizar
			//
				
			case 1:
				publishProgress(1);
				return doSync();
				
			//
			// Error ¿?
			//
				
			default:
				return 50;
			}
		}
		
		@Override
		protected void onPostExecute(Integer action) {
			try {
				if (mProgressBar != null) mProgressBar.dismiss();
			} catch (Exception e) { }
			// A null result means a dialog is still waiting for the user's choice, so nothing is
			// sent.
			if (action != null) mHandler.sendEmptyMessage(action);
			super.onPostExecute(action);
		}
		
		/**
		 * The server's sync ID sits at a different comma-separated position for each module type;
		 * any other type yields 0.
		 */
		private int getProgSyncId(String[] request) {
			switch (mModuleType) {
			case 199:
				return Integer.parseInt(request[3]);
			case 200:
				return Integer.parseInt(request[6]);
			case 201:
				return Integer.parseInt(request[4]);
			case 202:
				return Integer.parseInt(request[5]);
			default:
				return 0;
			}
		}

		private Integer check_resp(String response, Zone zone, boolean end) {
			if (response == null) { //Impossible establish conection
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				Program.showAlertBox();
				return 50;
			}
			String[] request;
			switch (DirectMessage.getRespCode(response)) {
			case OK_PARAM:
				// For PS motors one response holds the whole program; its fields 2 to 5 are passed
				// to the database helper in reverse order.
				if (end) {
					try {
						request = response.split(",");
						if (DEBUG_LOGGING_LOCAL) Log.i(LOG_TAG,
								"Progs.[EOS] for zone:" + zone.getName() + " sprog_3:" + request[2] +
								" sprog_2:" + request[3] + " sprog_1:" + request[4] + " sprog_0:" + request[5]);
						mApplication.getDbHelper().updateEOSProgsForZone(zone,
								Integer.parseInt(request[5]), Integer.parseInt(request[4]), Integer.parseInt(request[3]), Integer.parseInt(request[2]));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
				    	// This path sets the alert text but does not show it; the caller still
				    	// receives 50.
				    	return 50;
					}
				}
				else {
					// A day response must have exactly 35 fields: the code, six five-field blocks,
					// and a status field.
					if (response.split(",").length != 35) {
						if (DEBUG_LOGGING_LOCAL) Log.i(LOG_TAG, "Comando recibido desconocido o ilógico");
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						Program.showAlertBox();
				    	return 50;
					}
					/* NOTA: La respuesta se guarda entera; sus campos se procesan después en doSync(). */
					responses.add(response);
				}
				return 0;
			case ER:
				mAlertBox.setMessage(String.format(mContext.getResources().getString(R.string.error_sync_programs),
						zone.getName(), mContext.getString(R.string.temp)));
				Program.showAlertBox();
				return 50;
			default: 
				if (DEBUG_LOGGING_LOCAL) Log.i(LOG_TAG, "Comando recibido desconocido o ilógico");
				mAlertBox.setTitle(R.string.command_error_title);
				mAlertBox.setMessage(R.string.command_error_msg);
				Program.showAlertBox();
		    	return 50;
			}
		}
		
		private Integer doSync() {
			int program_day_bit_mask;
			int counter;
			SQLiteDatabase db = mApplication.getDb();
			ContentValues values = new ContentValues();
			boolean first;
			String associatedProgramField;
			int responseSync;
			
			associatedProgramField = (mModuleType != 200) ? "associatedProgram" : "associatedProgramLoad";
			for (Zone zone : mZoneList) {
				int index_zone = zone.getCode();
				int numMod = mApplication.getDbHelper().getNumberOfModules(mModuleType, index_zone);
				if (numMod <= 0) {
					Log.e(LOG_TAG, "Error en getNumberOfModules().numMod = " + numMod);
					return 50;
				}
				int multip = 0;
				String sendActProg, request;
				
				publishProgress(2);
	
				// Type 202 zones that tipodePSof reports as nonzero are read with one request per
				// zone. The timeout is longer here than the 400 ms used for per-day requests.
				if ((mModuleType == 202) && (mApplication.getDbHelper().tipodePSof(zone) != 0)) {
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Este es un motor de tipo PS EUROTRONIC, se procesa ahora");
					/* Solicitud habitual para motores PS */
					sendActProg = "OPGO" + String.valueOf(index_zone) + "/";
					request = mApplication.getConnection().sendDataAndRcvResp(sendActProg, 5, 5000);
					if ((responseSync = check_resp(request, zone, true)) != 0) return responseSync;
				}
				else {
					/* Solicitud habitual para motores en general: una por cada día pedido */
					for (Integer i : mDayList) {
						// CLIMA no lleva el tipo de módulo en la trama
						switch (mModuleType) {
						case 199:
							// The 199 frame has no module type and sends a fixed 0 where other
							// types send multip; the day number is appended after "*OD".
							sendActProg = "R#" + String.valueOf(index_zone) + "#" + String.valueOf(1) + "#" + String.valueOf(0) + "#" + String.valueOf(0) + "*OD";
							break;
						default:
							sendActProg = "R#" + String.valueOf(mModuleType) + "#" + String.valueOf(index_zone) + "#" + String.valueOf(1) + "#" + String.valueOf(multip) + "#" + String.valueOf(0) + "*OD";
							break;
						}
						sendActProg += i + "/";
						request = mApplication.getConnection().sendDataAndRcvResp(sendActProg, 5, 400);
						if ((responseSync = check_resp(request, zone, false)) != 0) return responseSync;
					}
				}
			}
			
			// The first loop only collects responses and the database is not touched until every
			// request has succeeded; any failure returns before this point, so a partial sync
			// writes no program days.
			Iterator<String> r_iter = responses.iterator();
			
			for (Zone zone : mZoneList) {
				if ((mModuleType == 202) && (mApplication.getDbHelper().tipodePSof(zone) != 0)) {
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Este es un motor PS EUROTRONIC y ya se procesó.");
					continue;
				}
				
				int index_zone = zone.getCode();
				long id = getProgramID(index_zone); //Id del programa de la zona
				program_day_bit_mask = programDayMask(id);
				
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "mask antes: " + program_day_bit_mask);
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Número de zona: " + index_zone);
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Días que se solicitaron: " + mDayList.size());
				
				first = true;
				for (Integer i : mDayList) {
					// Responses are consumed in the same zone-then-day order the first loop sent
					// them. Zones skipped here as PS motors added nothing to responses in that
					// loop, which keeps both sides aligned; changing either loop's order or skip
					// condition misaligns every later day.
					String response = r_iter.next();
					String[] request = response.split(",");
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Día soliticado de la semana: " + i);
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "La respuesta fue: " + response);
					counter = 0;
					
					if (first) {
						first = false;
						// Only the first requested day's field 34 sets the program status: 0 gives
						// INACTIVE, anything else ACTIVE. Later days' field 34 is ignored.
						if (Integer.parseInt(request[34]) == 0) updateProgramStatus(id, Program.INACTIVE);
						else									updateProgramStatus(id, Program.ACTIVE);
					}
					
					//Cada bloque que hay en el día: orden, hora y minuto de inicio, hora y minuto de fin
					try {
					values.clear();
					for (int j = 0; j < 6; j++) {
						// Each response holds six blocks of five fields starting at index 1:
						// command, start hour, start minute, end hour, end minute. Field 34 is
						// read separately, and check_resp only accepts responses that split into
						// exactly 35 fields. For j=2 the indices are 11 to 15.
						int command = Integer.parseInt(request[1 + (j*5)]);
						int startHour = Integer.parseInt(request[2 + (j*5)]);
						// Fin de los bloques programados del día
						if (command == 253 || (mModuleType == 199 && ((command == 5 && startHour == 24) || command > 240))) break;
						counter++;
						values.put("block" + counter + "Command", command);
						// Times are stored as minutes from midnight, e.g. start 7:30 becomes
						// 7*60+30=450.
						values.put("block" + counter + "Init", startHour * 60 + Integer.parseInt(request[3 + (j*5)]));
						// A computed end of 0 (0:00) is stored as 1440, the end of the day. For
						// module type 202 the end fields are never read and every block ends at
						// 1440.
						int finish = 1440;
						if (mModuleType != 202) {
							int end = Integer.parseInt(request[4 + (j*5)]) * 60 + Integer.parseInt(request[5 + (j*5)]);
							if (end != 0) finish = end;
						}
						values.put("block" + counter + "Finish", finish);
					} /*for*/
					} catch (NumberFormatException e) {
						e.printStackTrace();
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						Program.showAlertBox();
				    	return 50;
					}
					// The day's old rows are always deleted, even when the new response has no
					// blocks, so an emptied day leaves no stale rows behind.
					deleteProgramDay(id, i);
					// The mask keeps bit i for each day that still has blocks; e.g. days 0 and 2
					// give 0b101=5. A mask of 0 after all days makes the program row be deleted
					// below.
					if (counter == 0) program_day_bit_mask &= ~(1 << i); //día apagado
					else {
						program_day_bit_mask |= (1 << i); //encendido
						values.put(associatedProgramField, id);
						values.put("dayOfWeek", i);
						db.insert(getTableProgramDay(), null, values); 
					}
				}
				
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "mask después: " + program_day_bit_mask);
				// Only days in mDayList are updated, so bits for days that were not requested keep
				// their stored value; the program is removed only when no day at all remains.
				if (program_day_bit_mask == 0) deleteProgram(id);
			} //Cada zona
			
			// The server sync ID is written only when mSaveProgID is set: on a normal check, or on
			// a forced sync of all 7 days covering every zone with a module. Otherwise a partial
			// update would mark the whole module type as synchronized.
			if (mSaveProgID) {
				if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Se ha guardado la ID de sincronización de la programación");
				values.clear();
				values.put(Program.getSyncColumn(), mServerProgSyncID);
				db.update("General", values, null, null);
			}
			return 49;
		}
		
		private String getTableProgram() {
			return (mModuleType != 200) ? "Program" : "ProgramLoad";
		}
		
		private String getTableProgramDay() {
			return (mModuleType != 200) ? "ProgramDayDB" : "ProgramLoadDayDB";
		}
		
		private String getAssociatedZoneField() {
			return (mModuleType != 200) ? "associatedZone" : "associatedZoneLoad";
		}
		
		private String getAssociatedProgramField() {
			return (mModuleType != 200) ? "associatedProgram" : "associatedProgramLoad";
		}
		
		/**
		 * Creates an empty program row when the zone has none, so the caller always gets an id, or
		 * -1 on error.
		 */
		private long getProgramID(int index_zone) {
			Cursor c = null;
			long id;
			
			try {
				// Importante: Cerrar el Cursor de cualquier Query ejecutada para liberar recursos.
				c = mApplication.getDb().query(getTableProgram(), new String[]{"id, status"}, 
					getAssociatedZoneField() + "=? AND programType=?", 
					new String[] {String.valueOf(index_zone), String.valueOf(mModuleType)}, null, null, null);
				if ((c != null) && c.moveToFirst()) {
					if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Estado de la zona: " + c.getInt(1));
					id = c.getLong(0);
				}
				else {
					ContentValues values = new ContentValues();
					values.put("programType", mModuleType);
					values.put(getAssociatedZoneField(), index_zone);
					id = mApplication.getDb().insert(getTableProgram(), null, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			} finally {
				if ((c != null) && !c.isClosed()) c.close();
			}
			return id;
		}
		
		private void updateProgramStatus(long id, int programStatus) {
			ContentValues values = new ContentValues();
			values.put("status",programStatus);
			int res = mApplication.getDb().update(getTableProgram(), values, "id="+id, null);
			if (DEBUG_LOGGING_LOCAL) Log.d(LOG_TAG, "Resultado de updateProgramStatus: " + res);
		}
		
		private int programDayMask(long programId) {
			int mask = 0;
			
			Cursor cursor = null;
			
			try {
				// Importante: Cerrar el Cursor de cualquier Query ejecutada para liberar recursos.
				cursor = mApplication.getDb().query(getTableProgramDay(),
						new String[] {"dayOfWeek"}, 
						getAssociatedProgramField() + "=?", new String[] {String.valueOf(programId)}, null, null, null);
				if ((cursor != null) && cursor.moveToFirst()) {
					do {
						mask |= (1 << cursor.getInt(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If the query fails, -1 sets every bit, so the program is never deleted even if
				// all days come back empty.
				return -1;
			} finally {
				if ((cursor != null) && !cursor.isClosed()) cursor.close();
			}
			return mask;
		}
		
		private int deleteProgramDay(long programID, int dayOfWeek) {
			try {
				return mApplication.getDb().delete(getTableProgramDay(), getAssociatedProgramField() + "=" + programID + " AND dayOfWeek=" + dayOfWeek, null);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		private int deleteProgram(long programID) {
			try {
				return mApplication.getDb().delete(getTableProgram(), "id="+programID, null);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
}
