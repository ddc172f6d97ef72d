/*
 * Wraps one SQLite database holding the app's local data: cameras with their emails, weekly
 * programs and rejected entries, general settings, notification token state, zones, modules,
 * sensors, scene items and per-zone PSdata. The constructor builds the nested OpenHelper and opens
 * the writable database. Opening it either creates every table on a first run or runs onUpgrade's
 * fall-through migrations. Most methods then work through that one shared handle. Read methods
 * query a table, map rows into entity objects and return a fallback value such as null, an empty
 * list, -1 or true on error, and some of them delete rows they find orphaned while reading.
 * Inserts return the row id the library assigns, and updates and deletes return the number of rows
 * affected.
 */
package com.tallelix.myvario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.tallelix.myvario.camera.CameraProgram;
import com.tallelix.myvario.camera.CameraProgramDay;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.dbentities.Camera;
import com.tallelix.myvario.utils.dbentities.CameraEmail;
import com.tallelix.myvario.utils.dbentities.General;
import com.tallelix.myvario.utils.dbentities.RejectedCamera;
import com.tallelix.myvario.utils.dbentities.SceneItem;
import com.tallelix.myvario.utils.dbentities.Sensor;
import com.tallelix.myvario.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance owns a single database handle, opened in the constructor and released by close();
 * every query, insert, update and delete below goes through that handle.
 */
public class DataBaseHelper {

    private String LOG_TAG = "DataBaseHelper";
    /**
     * Opened once in the constructor and shared by every method here, including nested lookups
     * such as getZoneById called from inside another method's cursor loop.
     */
    private SQLiteDatabase db;
    /**
     * Owns the database file and its schema version; its getWritableDatabase runs onCreate or
     * onUpgrade, when needed, before it returns the handle.
     */
    private OpenHelper OHelper;

    private Context context;
    private static final String DATABASE_NAME = "nexho.db";
    /**
     * Compared on open with the version stored in the file. A file at versions 1 to 6 is migrated
     * step by step by onUpgrade's cases, and a missing file is built at this version directly by
     * onCreate.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Used only by insert(String).
     */
    private SQLiteStatement insertStmt;

    /**
     * Opening the writable database here is what triggers table creation or migration, so the
     * first construction does the schema work and throws if the file cannot be opened.
     */
    public DataBaseHelper(Context context) {
        this.context = context;
        OHelper = new OpenHelper(this.context);
        this.db   = OHelper.getWritableDatabase();
    }

    /**
     * Asks the helper again rather than returning the field; SQLiteOpenHelper returns its cached
     * open database, so this is normally the same handle as db.
     */
    public SQLiteDatabase getDb() {
        Log.d(LOG_TAG, "DB obtenida");
        return OHelper.getWritableDatabase();
    }

    /**
     * Binds the tag to the statement's first parameter and returns the new row id from
     * executeInsert.
     */
    public long insert(String tag) {
        insertStmt.bindString(1, tag);
        return insertStmt.executeInsert();
    }

    /**
     * Checks for any Camera row with this IP, narrowed to one zone code when id is non-null; a
     * null id therefore matches the address in every zone. A query error returns true, so a failed
     * lookup reads the same as an existing camera.
     */
    public boolean cameraExists(String ipAddress, Integer id) {
        Cursor c = null;
        try {
            String[] columns = null;
            String cdts;
            String values[];

            // The WHERE text and the values array must agree: two placeholders with the zone id,
            // one without it.
            if(id !=null) {
                values = new String[]{ipAddress, String.valueOf(id)};
                cdts = "ipAddress=? AND " +
                        "associatedZone=?";
            }
            else {
                values = new String[]{ipAddress};
                cdts = "ipAddress=?";
            }

            c = db.query("Camera",
                    columns,
                    cdts,
                    values,
                    null,
                    null,
                    null);
            // moveToFirst is false on an empty result, so true here means at least one row
            // matched.
            return (c != null && c.moveToFirst());
            // true es OK

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Same pattern as cameraExists, run against RejectedCamera and matching by IP only; an error
     * also returns true.
     */
    public boolean cameraIsRejected(String ipAddress) {
        Cursor c = null;
        try {
            String[] columns = null;
            String cdts;
            String values[];

            values = new String[]{ipAddress};
            cdts = "ipAddress=?";

            c = db.query("RejectedCamera",
                    columns,
                    cdts,
                    values,
                    null,
                    null,
                    null);
            return (c != null && c.moveToFirst());
            // true es OK

        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * All deletes run in one transaction, so if any of them throws, setTransactionSuccessful is
     * skipped and endTransaction rolls every table back to its earlier contents. NotifDB is not in
     * the list, so the stored token and notification state survive.
     */
    public void cleanDatabase() {

        db.beginTransaction();

        try {
            // Equivale a borrar la base de datos entera, pero se mantiene habilitada y no hay que volver a crearla

            db.delete("Camera", null, null);
            db.delete("CameraEmail", null, null);
            db.delete("CameraProgram", null, null);
            db.delete("CameraProgramDay", null, null);
            db.delete("Favorites", null, null);
            db.delete("FavoritesLoad", null, null);
            db.delete("General", null, null);
            db.delete("LastProgramBlock", null, null);
            db.delete("Module", null, null);
            db.delete("ModuleLoad", null, null);
            db.delete("Program", null, null);
            db.delete("ProgramDayDB", null, null);
            db.delete("ProgramLoad", null, null);       // Programas de las cargas
            db.delete("ProgramLoadDayDB", null, null);  // Detalle de días de programa de las cargas
            db.delete("RejectedCamera", null, null);
            db.delete("Scene", null, null);             // Configuración de Escenas
            db.delete("SceneItem", null, null);         // Detalle de las escenas
            db.delete("SceneItemLoad", null, null);     // Detalle de las escenas de las cargas
            db.delete("SecurityModule", null, null);
            db.delete("Zone", null, null);
            db.delete("ZoneLoad", null, null);          // Cargas que se crean manualmente

            db.delete("PSdata", null, null);
            db.delete("GlobalProgs", null, null);

            Log.d(LOG_TAG, "Contenidos de la DB eliminados");

            // Must be reached before endTransaction for the deletes to be committed rather than
            // rolled back.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths, committing or rolling back; exceptions are only printed and not
            // rethrown, so the caller gets no signal of which outcome happened.
            db.endTransaction();
        }
    }

    // Metodos para borrar registros //
    // ////////////////////////////////////////////////////
    public long delete(Camera camera) {
        // Removes only the row with this IP in this camera's zone, matched by the zone code, so
        // getAssociatedZone must be non-null. Returns the number of rows deleted.
        String[] args = new String[]{
                camera.getIpAddress(),
                camera.getAssociatedZone().getCode() + ""
        };

        String cdts =
                "ipAddress=?  AND " +
                        "associatedZone=?";

        return db.delete("Camera", cdts, args);
    }

    /**
     * Deletes every Camera row with this IP whatever its zone; getAllCameras calls it to drop rows
     * whose zone no longer exists.
     */
    public long deleteCamera(String ipAddress) {
        String[] args = new String[]{
                ipAddress
        };

        String cdts = "ipAddress=?";

        return db.delete("Camera", cdts, args);
    }

    /**
     * CameraEmail links to its camera by the IP text in associatedCamera, so the address is the
     * key. Concatenating with an empty string turns a null address into the text null.
     */
    public long deleteCameraEmails(String ipAddress) {
        String[] args = new String[]{
                ipAddress + ""
        };

        String cdts = "associatedCamera=?";

        return db.delete("CameraEmail", cdts, args);
    }

    /**
     * Programs are keyed by the camera IP; their CameraProgramDay rows are a separate table,
     * removed with deleteCameraProgramDays using the program's row id.
     */
    public long deleteCameraProgram(String ipAddress) {
        String[] args = new String[]{
                ipAddress
        };

        String cdts = "associatedCamera=?";

        return db.delete("CameraProgram", cdts, args);
    }

    /**
     * Removes only the row for one weekday of one program and returns how many rows matched.
     */
    public long deleteCameraProgramDay(long CamProgId, int camProgDay) {
        String[] args = new String[]{
                CamProgId + "",
                camProgDay + ""
        };

        String cdts =
                "associatedProgram=? AND " +
                        "dayOfWeek=?";

        return db.delete("CameraProgramDay", cdts, args);
    }

    /**
     * Removes every weekday row belonging to the program and returns the count removed.
     */
    public long deleteCameraProgramDays(long CamProgId) {
        String[] args = new String[]{
                CamProgId + ""
        };

        String cdts = "associatedProgram=?";

        return db.delete("CameraProgramDay", cdts, args);
    }

    /**
     * Deletes one rejected entry by its row id.
     */
    public long deleteRejectedCamera(long id) {
        String[] args = new String[]{
                String.valueOf(id)
        };

        String cdts = "id=?";

        return db.delete("RejectedCamera", cdts, args);
    }

    /**
     * Deletes one scene item by row id; getSceneItemsAndItemsLoads calls it for items whose zone
     * has no module of their type.
     */
    public long deleteSceneItem(long idMod) {
        String[] args = new String[]{
                String.valueOf(idMod)
        };

        String cdts = "id=?";

        return db.delete("SceneItem", cdts, args);
    }

    /**
     * Load-table counterpart of deleteSceneItem, also called from getSceneItemsAndItemsLoads.
     */
    public long deleteSceneItemLoad(long idItemLoad) {
        String[] args = new String[]{
                String.valueOf(idItemLoad)
        };

        String cdts = "id=?";

        return db.delete("SceneItemLoad", cdts, args);
    }

    /**
     * Empties the named table with no WHERE clause and returns the number of rows removed; the
     * name goes into the SQL as given.
     */
    public long deleteTable(String tabla) {
        String[] args = null;
        return db.delete(tabla, null, args);
    }


    // Metodos Get //
    // ////////////////////////////////////////////////////

    public List<Camera> getAllCameras() {
        // Reads every Camera row ordered by id and builds a Camera for each row whose zone code is
        // found in Zone. Rows with an unknown zone are deleted from the table while the loop runs
        // and left out of the result; an error returns an empty list.
        Cursor c = null;
        try {
            // The positional getters below depend on this order: 0 id, 1 alarmActivated, 2
            // deviceId, 3 ipAddress, 4 isValidated, 5 name, 6 pwd, 7 port, 8 systemFirmware, 9
            // webVersion, 10 associatedZone. The Camera constructor takes alarmActivated after
            // port, so index 1 is passed in eighth place.
            String[] columns = new String[]{
                    "id",
                    "alarmActivated",
                    "deviceId",
                    "ipAddress",
                    "isValidated",
                    "name",
                    "pwd",
                    "port",
                    "systemFirmware",
                    "webVersion",
                    "associatedZone"
            };

            List<Camera> cameras = new ArrayList<Camera>();
            // "1 ASC" orders by the first selected column, which here is id.
            String sort  = "1 ASC";
            c = db.query("Camera",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                do {
                    int associatedZoneId = c.getInt(c.getColumnIndex("associatedZone"));
                    // Any moduleType other than 200 reads the Zone table, so this looks the stored
                    // code up in Zone.identifier; null means no zone has that code.
                    Zone z = getZoneById(232, associatedZoneId);
                    if (z != null) {
                        Camera camera;
                        camera = new Camera(
                                c.getLong(0),
                                c.getString(2),
                                c.getString(3),
                                c.getInt(4),
                                c.getString(5),
                                c.getString(6),
                                c.getInt(7),
                                c.getInt(1),
                                c.getString(8),
                                c.getString(9),
                                z);
                        cameras.add(camera);
                    }
                    else {
                        Log.e(LOG_TAG, "ID de la zona no válido: " + associatedZoneId);
                        Log.e(LOG_TAG, "La cámara " + c.getString(3) + ":" + c.getInt(7) + " se va a eliminar de la db");
                        // Deletes by IP only, so every Camera row with this address is removed,
                        // not just the current row.
                        deleteCamera(c.getString(3));
                    }
                } while (c.moveToNext());
            }

            return cameras;

        } catch (Exception e) {
            e.printStackTrace();
            // On error any partly built list is dropped and an empty one returned.
            return new ArrayList<>();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Maps each RejectedCamera row by position in the column order above, sorted by id; an error
     * returns an empty list.
     */
    public List<RejectedCamera> getAllRejectedCameras() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                "id",
                "deviceId",
                "ipAddress",
                "port",
                "systemFirmware",
                "webVersion"
            };

            List<RejectedCamera> cameras = new ArrayList<RejectedCamera>();
            String sort  = "1 ASC";
            c = db.query("RejectedCamera",
                        columns,
                        null,
                        null,
                        null,
                        null,
                        sort);

            if(c != null && c.moveToFirst()) {
                do {
                    cameras.add(new RejectedCamera(
                            c.getLong(0),
                            c.getString(1),
                            c.getString(2),
                            c.getInt(3),
                            c.getString(4),
                            c.getString(5)));
                } while (c.moveToNext());
            }

            return cameras;

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * NotifDB is read with no WHERE or sort, so the first row the query returns supplies the
     * token; an empty table or an error gives the empty string.
     */
    public String getLastTokenRegistered() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "tokenInServer",
            };

            String token = "";
            c = db.query("NotifDB",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (c.moveToFirst()) {
                token = c.getString(0);
            }
            return token;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * -1 means no row or a failed query, distinct from the column default of 0 set in
     * createTable_NotifDB.
     */
    public int getNotificationStatus() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "notifState",
            };

            int notifState = -1;
            c = db.query("NotifDB",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (c.moveToFirst()) {
                notifState = c.getInt(0);
            }
            return notifState;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Sets the token, bound as a parameter, on every NotifDB row. createTable_NotifDB creates no
     * row, so on an empty table this changes nothing.
     */
    public void updateTokenRegistered(String tokenSaved) {
        db.execSQL("UPDATE NotifDB SET tokenInServer = ?", new Object[]{tokenSaved});
    }

    /**
     * Writes the state into every NotifDB row; like the token update it adds no row when the table
     * is empty.
     */
    public void updateNotificationsState(int state) {
        db.execSQL("UPDATE NotifDB SET notifState = " + state);
    }

    /**
     * Returns mainUrl from the first General row returned, or the empty string when there is no
     * row or the query fails.
     */
    public String getNexhoNTIpAddress() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                "mainUrl"
            };

            String ipAddress = "";
            c = db.query("General",
                columns,
                null,
                null,
                null,
                null,
                null);

            if(c.moveToFirst()) {
                ipAddress = c.getString(0);
            }

            return ipAddress;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Same lookup for mainGateway; that column was added by the version 5 migration without a
     * default, so rows from before it hold NULL.
     */
    public String getNexhoNTGateway() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "mainGateway"
            };

            String gateway = "";
            c = db.query("General",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);

            if(c.moveToFirst()) {
                gateway = c.getString(0);
            }

            return gateway;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Same lookup for mainMask, which was added by the same migration step as mainGateway.
     */
    public String getNexhoNTMask() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "mainMask"
            };

            String mask = "";
            c = db.query("General",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);

            if(c.moveToFirst()) {
                mask = c.getString(0);
            }

            return mask;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Looks up one camera by row id. Returns null when no row matches, when its zone code has no
     * Zone row, or on any error. The id argument itself is passed to Camera instead of reading
     * column 0 back.
     */
    public Camera getCamera(long id) {
        Cursor c = null;
        try {

            String[] cdtsValues = new String[]{
                    String.valueOf(id)
            };
            String[] columns = new String[]{
                    "id",
                    "alarmActivated",
                    "deviceId",
                    "ipAddress",
                    "isValidated",
                    "name",
                    "pwd",
                    "port",
                    "systemFirmware",
                    "webVersion",
                    "associatedZone"
            };

            String cdts = "id=?";
            Camera camera = null;
            String sort  = "1 ASC";
            c = db.query("Camera",
                    columns,
                    cdts,
                    cdtsValues,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                // getColumnIndex finds the column by name; it is position 10 in the list above.
                int associatedZoneId = c.getInt(c.getColumnIndex("associatedZone"));
                Zone z = getZoneById(232, associatedZoneId);
                if (z!= null) {
                    camera = new Camera(
                            id,
                            c.getString(2),
                            c.getString(3),
                            c.getInt(4),
                            c.getString(5),
                            c.getString(6),
                            c.getInt(7),
                            c.getInt(1),
                            c.getString(8),
                            c.getString(9),
                            z
                    );
                }
                else {
                    Log.e(LOG_TAG, "ID de la zona no válido: " + associatedZoneId);
                    return null;
                }
            }

            return camera;


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Returns every camera stored with this zone code, ordered by id. Unlike getAllCameras, rows
     * whose zone is missing are only skipped, not deleted, and an error returns null rather than
     * an empty list.
     */
    public List<Camera> getCameraByZone(int associatedZoneId) {
        Cursor c = null;
        try {
            List<Camera> cameras = new ArrayList<Camera>();
            String[] columns = new String[]{
                    "id",
                    "alarmActivated",
                    "deviceId",
                    "ipAddress",
                    "isValidated",
                    "name",
                    "pwd",
                    "port",
                    "systemFirmware",
                    "webVersion",
                    "associatedZone"
            };

            String cdts = "associatedZone=?";
            String[] cdtsValues = new String[]{
                    String.valueOf(associatedZoneId)
            };
            String sort  = "1 ASC";
            c = db.query("Camera",
                    columns,
                    cdts,
                    cdtsValues,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                do {
                    // The zone code is the same for every row, so each pass repeats the same
                    // lookup; when it finds nothing, every row is skipped and the list comes back
                    // empty.
                    Zone zone = getZoneById(232, associatedZoneId);
                    if (zone != null) {
                        cameras.add(new Camera(
                                c.getLong(0),
                                c.getString(2),
                                c.getString(3),
                                c.getInt(4),
                                c.getString(5),
                                c.getString(6),
                                c.getInt(7),
                                c.getInt(1),
                                c.getString(8),
                                c.getString(9),
                                zone
                        ));
                    }
                    else {
                        Log.e(LOG_TAG, "ID de la zona no válido: " + associatedZoneId);
                    }
                } while (c.moveToNext());
            }

            return cameras;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Returns all cameras sharing this IP, which can be one per zone. The lookup result is passed
     * on as it is, so a Camera built here carries a null zone when its code is missing from Zone.
     * An error returns null.
     */
    public List<Camera> getCameraByIP(String ip) {
        Cursor c = null;
        try {
            List<Camera> cameras = new ArrayList<Camera>();
            String[] columns = new String[]{
                    "id",
                    "alarmActivated",
                    "deviceId",
                    "ipAddress",
                    "isValidated",
                    "name",
                    "pwd",
                    "port",
                    "systemFirmware",
                    "webVersion",
                    "associatedZone"
            };

            String cdts = "ipAddress=?";
            String[] cdtsValues = new String[]{
                    ip
            };
            String sort  = "1 ASC";
            c = db.query("Camera",
                    columns,
                    cdts,
                    cdtsValues,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                do {
                    int associatedZoneId = c.getInt(c.getColumnIndex("associatedZone"));
                    Zone z = getZoneById(232, associatedZoneId);
                    cameras.add(new Camera(
                            c.getLong(0),
                            c.getString(2),
                            c.getString(3),
                            c.getInt(4),
                            c.getString(5),
                            c.getString(6),
                            c.getInt(7),
                            c.getInt(1),
                            c.getString(8),
                            c.getString(9),
                            z
                    ));
                } while (c.moveToNext());
            }

            return cameras;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Loads every email row linked to this camera IP, ordered by id. Only rows with type 1 pass
     * the type and password into the entity; any other type uses the three-argument constructor,
     * so the password read for them is not passed on. An error returns null.
     */
    public List<CameraEmail> getCameraEmails(String associatedCamera) {
        Cursor c = null;
        try {
            List<CameraEmail> mails = new ArrayList<CameraEmail>();
            String cdts = "associatedCamera=?";

            String[] cdtsValues = new String[]{
                    associatedCamera
            };

            String sort  = "1 ASC";
            c = db.query("CameraEmail",
                    null,
                    cdts,
                    cdtsValues,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndex("id"));
                    String email = c.getString(c.getColumnIndex("email"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    String devPass = c.getString(c.getColumnIndex("password"));
                    CameraEmail ce;
                    if (type == 1) {
                        ce = new CameraEmail(id, email, associatedCamera, type, devPass);
                    }
                    else {
                        ce = new CameraEmail(id, email, associatedCamera);
                    }
                    mails.add(ce);
                } while (c.moveToNext());
            }

            return mails;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Loads the program's whole week via getCameraProgramDays and returns the first entry for this
     * day. It returns null when the day has no row, when that row was dropped for having no first
     * block, or when the read failed, since a failure yields an empty list.
     */
    public CameraProgramDay getCameraProgramDay(long programId, int day) {
        List<CameraProgramDay> camProgDays = getCameraProgramDays(programId);
        if (camProgDays == null) {
            return null;
        }
        for (CameraProgramDay progDay: camProgDays) {
            if (progDay.day == day) {
                return progDay;
            }
        }
        return null;
    }

    /**
     * Builds one CameraProgramDay per stored weekday row of the program. Blocks 1 to 6 are filled
     * in order, stopping at the first block whose command is negative, because -1 marks an unused
     * block. Rows with a negative dayOfWeek or a negative block1Command are left out.
     */
    public List<CameraProgramDay> getCameraProgramDays(long programId) {
        List<CameraProgramDay> camProgDays = new ArrayList<CameraProgramDay>();
        Cursor c = null;
        try {

            String[] columns = new String[]{
                    "block1Command",
                    "block1Init",
                    "block1Finish",
                    "block2Command",
                    "block2Init",
                    "block2Finish",
                    "block3Command",
                    "block3Init",
                    "block3Finish",
                    "block4Command",
                    "block4Init",
                    "block4Finish",
                    "block5Command",
                    "block5Init",
                    "block5Finish",
                    "block6Command",
                    "block6Init",
                    "block6Finish",
                    "dayOfWeek"
            };

            String cdts = "associatedProgram=" + programId;
            // "1 ASC" sorts by the first selected column, which here is block1Command, not
            // dayOfWeek, so days come back in block1Command order.
            String sort  = "1 ASC";
            c = db.query("CameraProgramDay",
                    columns,
                    cdts,
                    null,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                do {
                    CameraProgramDay day = new CameraProgramDay();
                    day.associatedProgram = programId;
                    // Index 18 is dayOfWeek, the last entry in the column list.
                    int dayOfWeek = c.getInt( 18);
                    if (dayOfWeek >= 0) {
                        day.day = dayOfWeek;

                        // Worked case: a row with block1Command 4, block2Command 7 and
                        // block3Command -1 fills blocks 1 and 2, then takes the else branch of
                        // aux3 and is added there; blocks 3 to 6 keep whatever values
                        // CameraProgramDay starts with.
                        int aux1 = c.getInt(0);
                        if (aux1 >= 0) {
                            day.block1Command = aux1;
                            day.block1Init = c.getInt(1);
                            day.block1Finish = c.getInt(2);

                            int aux2 = c.getInt(3);
                            if (aux2 >= 0) {
                                day.block2Command = aux2;
                                day.block2Init = c.getInt(4);
                                day.block2Finish = c.getInt(5);

                                int aux3 = c.getInt(6);
                                if (aux3 >= 0) {
                                    day.block3Command = aux3;
                                    day.block3Init = c.getInt(7);
                                    day.block3Finish = c.getInt(8);

                                    int aux4 = c.getInt(9);
                                    if (aux4 >= 0) {
                                        day.block4Command = aux4;
                                        day.block4Init = c.getInt(10);
                                        day.block4Finish = c.getInt(11);

                                        int aux5 = c.getInt(12);
                                        if (aux5 >= 0) {
                                            day.block5Command = aux5;
                                            day.block5Init = c.getInt(13);
                                            day.block5Finish = c.getInt(14);

                                            int aux6 = c.getInt(15);
                                            if (aux6 >= 0) {
                                                day.block6Command = aux6;
                                                day.block6Init = c.getInt(16);
                                                day.block6Finish = c.getInt(17);

                                            }
                                            else {
                                                // continue inside a do-while jumps to the moveToNext
                                                // condition, so each early add still advances the
                                                // cursor and skips the final add, which avoids
                                                // adding the same day twice.
                                                camProgDays.add(day);
                                                continue;
                                            }
                                        }
                                        else {
                                            camProgDays.add(day);
                                            continue;
                                        }
                                    }
                                    else {
                                        camProgDays.add(day);
                                        continue;
                                    }
                                }
                                else {
                                    camProgDays.add(day);
                                    continue;
                                }
                            }
                            else {
                                camProgDays.add(day);
                                continue;
                            }
                        }
                        else {
                            // A day with no first block is never returned, even though its row
                            // exists.
                            continue;
                        }
                    }
                    else {
                        continue;
                    }
                    // Reached only when all six block commands are zero or more.
                    camProgDays.add(day);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Log.e("ProgramDay", "Excepcion en getProgramDays(): " + e.getMessage());
            // Any failure empties the list, so the caller sees no days rather than a partial week.
            camProgDays.removeAll(camProgDays);
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }

        return camProgDays;
    }

    /**
     * Maps the first General row, ordered by id, onto a General object, reading every column by
     * name. Returns null when the table is empty or when any read fails.
     */
    public General getGeneral() {
        Cursor c = null;
        try {
            General generalParams = null;
            String sort  = "1 ASC";
            c = db.query("General",
                    null,
                    null,
                    null,
                    null,
                    null,
                    sort);

            if(c != null && c.moveToFirst()) {
                generalParams = new General();
                generalParams.setId(c.getLong(c.getColumnIndex("id")));
                generalParams.setInstalationDate(c.getString(c.getColumnIndex("instalationDate")));
                generalParams.setInstalationIdA(c.getInt(c.getColumnIndex("instalationIdA")));
                generalParams.setInstalationIdB(c.getInt(c.getColumnIndex("instalationIdB")));
                generalParams.setInstalationIdU(c.getInt(c.getColumnIndex("instalationIdU")));
                generalParams.setInstalationPassword(c.getString(c.getColumnIndex("instalationPassword")));
                generalParams.setMainPort(c.getInt(c.getColumnIndex("mainPort")));
                generalParams.setMainUrl(c.getString(c.getColumnIndex("mainUrl")));
                generalParams.setMainGateway(c.getString(c.getColumnIndex("mainGateway")));
                generalParams.setMainMask(c.getString(c.getColumnIndex("mainMask")));
                generalParams.setNodeServerToUse(c.getInt(c.getColumnIndex("nodeServerToUse")));
                generalParams.setProgramsCargasSyncId(c.getInt(c.getColumnIndex("programsCargasSyncId")));
                generalParams.setProgramsClimaSyncId(c.getInt(c.getColumnIndex("programsClimaSyncId")));
                generalParams.setProgramsLucesSyncId(c.getInt(c.getColumnIndex("programsLucesSyncId")));
                generalParams.setProgramsPersianasSyncId(c.getInt(c.getColumnIndex("programsPersianasSyncId")));
                generalParams.setPushNotificationsActive(c.getInt(c.getColumnIndex("pushNotificationsActive")));
                generalParams.setRequestPasswdInConfiguration(c.getInt(c.getColumnIndex("requestPasswdInConfiguration")));
                generalParams.setRequestPasswdInModuleConf(c.getInt(c.getColumnIndex("requestPasswdInModuleConf")));
                generalParams.setRequestPasswdInSceneConf(c.getInt(c.getColumnIndex("requestPasswdInSceneConf")));
                generalParams.setRequestPasswdInSecurityActivation(c.getInt(c.getColumnIndex("requestPasswdInSecurityActivation")));
                generalParams.setRequestPasswdInSensorConf(c.getInt(c.getColumnIndex("requestPasswdInSensorConf")));
                generalParams.setSmsNotificationsActive(c.getInt(c.getColumnIndex("smsNotificationsActive")));
                generalParams.setSynchronizationId(c.getInt(c.getColumnIndex("synchronizationId")));
                generalParams.setStoredToken(c.getString(c.getColumnIndex("storedToken")));
            }

            return generalParams;

        } catch (Exception e) {
            Log.e(LOG_TAG, "getGeneral()", e);
            return null;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Finds the first CameraProgram row for the camera's IP, then lists the dayOfWeek values of
     * its CameraProgramDay rows. Because dayOfWeek is the only selected column, "1 ASC" sorts the
     * days in ascending order.
     */
    public List<Integer> getProgrammedDaysForCamera(Camera camera) {
        Cursor c = null;
        Cursor c2 = null;
        try {
            String[] cdtsValues = new String[]{
                    camera.getIpAddress()
            };
            String[] columnsCamProg = new String[]{
                    "id"
            };
            String cdtsCamProg = "associatedCamera=?";
            c = db.query("CameraProgram",
                    columnsCamProg,
                    cdtsCamProg,
                    cdtsValues,
                    null,
                    null,
                    null);

            if(c != null && c.moveToFirst()) {
                int idProg = c.getInt(0);
                String cdts = "associatedProgram=" + idProg;
                String[] columnsCamProgDay = new String[]{
                        "dayOfWeek"
                };
                c2 = db.query("CameraProgramDay",
                        columnsCamProgDay,
                        cdts,
                        null,
                        null,
                        null,
                        "1 ASC");
                // Constants.getIntegerList reads column 0 of c2 into the list.
                List<Integer> days = Constants.getIntegerList(c2, 0, true);
                // A program with no days is logged as inconsistent and its CameraProgram row is
                // deleted, but the null or empty list is still returned to the caller.
                if (days == null || days.isEmpty()) {
                    Log.w(LOG_TAG, "Incongruencia en la DB. Hay que borrar el programa");
                    cdts = "id = " + idProg;
                    db.delete("CameraProgram", cdts, null);
                }
                return days;
            }
            else {
                // No program gives an empty list, while errors give null, so callers have to
                // handle both cases.
                Log.d(LOG_TAG, "No se han encontrado días programados");
                return new ArrayList<Integer>();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (c2 != null && !c2.isClosed()) {
                c2.close();
            }
        }
    }

    /**
     * Returns the camera's program with the smallest id, with its stored status converted by
     * CameraProgram.parseStatus. Returns null when the camera has no program or on error.
     */
    public CameraProgram getCameraProgram(String ipAddress) {
        Cursor c = null;
        try {
            String[] cdtsValues = new String[]{
                    ipAddress
            };
            String[] columnsCamProg = new String[]{
                    "id",
                    "status"
            };
            String cdtsCamProg = "associatedCamera=?";
            c = db.query("CameraProgram",
                    columnsCamProg,
                    cdtsCamProg,
                    cdtsValues,
                    null,
                    null,
                    "1 ASC");

            if(c.moveToFirst()) {
                int id = c.getInt(0);
                int status = c.getInt(1);

                return new CameraProgram(id, CameraProgram.parseStatus(status), ipAddress);
            }
            else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Loads every SecurityModule row as a Sensor and looks up each row's zone name through
     * Zone.getZoneName. An empty table returns null rather than an empty list, as does any error.
     */
    public List<Sensor> getSensors() {
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "moduleType",
                    "name",
                    "state",
                    "associatedZone"
            };

            List<Sensor> sensors = new ArrayList<Sensor>();
            c = db.query("SecurityModule",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (c.moveToFirst()) {
                do {
                    int type = c.getInt(0);
                    String name = c.getString(1);
                    int state = c.getInt(2);
                    int zoneId = c.getInt(3);
                    String zoneDescription = Zone.getZoneName(db, 2111, zoneId);

                    Zone z =  new Zone(zoneId, zoneDescription);
                    sensors.add(new Sensor(type, name, state, z));
                }
                while (c.moveToNext());

                Log.d(LOG_TAG, "Módulos de seguridad obtenidos con éxito");
            }
            else {
                return null;
            }

            return sensors;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Filters sensors by module type and zone code, both written into the WHERE as numbers. No
     * match returns an empty list and an error returns null; the zone name is looked up again for
     * each row.
     */
    public List<Sensor> getSensors(int type, int associatedZone) {
        Cursor c = null;

        try {
            List<Sensor> sensors = new ArrayList<Sensor>();
            String[] columns = new String[]{
                    "name",
                    "state"
            };

            String cdts = "moduleType=" + type +
                    " AND associatedZone=" + associatedZone;
            c = db.query("SecurityModule",
                    columns,
                    cdts,
                    null,
                    null,
                    null,
                    null);

            if(c.moveToFirst()) {
                do {
                    String sensorName = c.getString(0);
                    int sensorState = c.getInt(1);
                    String zoneDescription =  Zone.getZoneName(db, 2111, associatedZone);

                    Zone z =  new Zone(associatedZone, zoneDescription);
                    sensors.add(new Sensor(type, sensorName, sensorState, z));
                } while (c.moveToNext());

                Log.d(LOG_TAG, "Módulos de seguridad obtenidos con éxito");
            }
            return sensors;

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Counts linked modules of one type in one zone: type 200 counts rows in ModuleLoad, any other
     * type counts rows in Module. Returns 0 when none match and -1 on error.
     */
    public int getNumberOfModules(int moduleType, int associatedZone) {
        Cursor c = null;
        try {

            String tableName = "Module";
            if (moduleType == 200) {
                // Si es carga
                tableName = "ModuleLoad";
            }

            String[] columns = new String[]{
                    "id"
            };

            String[] cdtsValues = new String[]{
                    String.valueOf(moduleType),
                    String.valueOf(associatedZone)
            };

            String cdts = "moduleType=? AND associatedZone=?";
            int mods = 0;
            c = db.query(tableName,
                    columns,
                    cdts,
                    cdtsValues,
                    null,
                    null,
                    null);

            if(c != null) {
                mods = c.getCount();
            }

            return mods;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Collects a scene's items into one list, first from SceneItem and then from SceneItemLoad,
     * each part ordered by id. An item whose zone has no module of its type is deleted as it is
     * found instead of being returned. An error returns null, even if some items were already
     * read.
     */
    public List<SceneItem> getSceneItemsAndItemsLoads(long idScene) {
        List<SceneItem> itemList = new ArrayList<SceneItem>();
        try {
            Cursor c = null;

            // Primero se sacan los items normales
            String[] columns = new String[]{
                    "id",
                    "moduleType",
                    "value",
                    "associatedZone"
            };
            String cdts = "associatedScene=" + idScene;

            c = db.query("SceneItem",
                    columns,
                    cdts,
                    null,
                    null,
                    null,
                    "1 ASC");

            if(c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    int moduleType = c.getInt(1);
                    int value = c.getInt(2);
                    int associatedZone = c.getInt(3);

                    // getNumberOfModules returns -1 on error, which also satisfies mods < 1, so a
                    // failed count deletes the item as well.
                    int mods = getNumberOfModules(moduleType, associatedZone);
                    if(mods < 1) {
                        deleteSceneItem(id);
                    }
                    else {
                        SceneItem item = new SceneItem(
                                id,
                                value,
                                new Zone(
                                        associatedZone,
                                        Zone.getZoneName(db, moduleType, associatedZone)),
                                moduleType);
                        itemList.add(item);
                    }
                } while (c.moveToNext());
            }

            // Luego se sacan los items de las cargas
            columns = new String[]{
                    "id",
                    "value",
                    "associatedZone"
            };
            cdts = "associatedScene=" + idScene;

            // The same cursor variable is reused for the load items. Load rows are always treated
            // as module type 200, both for the module count and for the zone-name lookup.
            c = db.query("SceneItemLoad",
                    columns,
                    cdts,
                    null,
                    null,
                    null,
                    "1 ASC");

            if(c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    int value = c.getInt(1);
                    int associatedZone = c.getInt(2);

                    int mods = getNumberOfModules(200, associatedZone);
                    if(mods < 1) {
                        deleteSceneItemLoad(id);
                    }
                    else {
                        SceneItem item = new SceneItem(
                                id,
                                value,
                                new Zone(
                                        associatedZone,
                                        Zone.getZoneName(db, 200, associatedZone)),
                                200);
                        itemList.add(item);
                    }
                } while (c.moveToNext());
            }
            return itemList;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the four sprog values of the zone's first PSdata row in the order sp3, sp2, sp1,
     * sp0. Returns an empty list when the zone has no row or the read fails.
     */
    public List<Integer> getPSprogsOf(Zone zona) {

        List<Integer> listResult = new ArrayList<Integer>();
        Cursor c = null;

        try {

            // PSdata COLUMNS
            String[] columns = new String[]{
                    "sprog_3,sprog_2,sprog_1,sprog_0"
            };

            String where = "associatedZone = " + zona.getCode();

            // The single column entry holds four comma-separated names, so the SELECT yields four
            // result columns, read below by index 0 to 3.
            c = db.query("PSdata",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {

                listResult.clear();
                Log.i(LOG_TAG, "(*) --- [" + zona.getName() + "]" + " sp3:" + c.getInt(0) + " sp2:" + c.getInt(1) + " sp1:" + c.getInt(2) + " sp0:" + c.getInt(3));

                int sp3  = c.getInt(0);
                int sp2  = c.getInt(1);
                int sp1  = c.getInt(2);
                int sp0  = c.getInt(3);

                // Fixed positions: index 0 holds sprog_3 and index 3 holds sprog_0, the reverse of
                // the p0 to p3 order taken by updateEOSProgsForZone.
                listResult.add(0, sp3);
                listResult.add(1, sp2);
                listResult.add(2, sp1);
                listResult.add(3, sp0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            listResult.clear();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return listResult;
    }


    /**
     * Returns tipoMotor from the zone's first PSdata row. A stored 0, a missing row and a failed
     * query all return 0, so callers cannot tell them apart.
     */
    public int tipodePSof(Zone zona) {

        Cursor c = null;

        try {

            // PSdata COLUMNS
            String[] columns = new String[]{
                    "tipoMotor"
            };

            String where = "associatedZone = " + zona.getCode();

            c = db.query("PSdata",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {

                Log.i(LOG_TAG, "(*) --- Zona: " + zona.getName() + "   associatedZone = " + zona.getCode() + "    TipoMotor: " + c.getInt(0));
                return c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Overwrites sprog_0 to sprog_3 on the zone's PSdata rows and returns how many rows changed.
     * If the zone has no PSdata row nothing is inserted and the result is 0.
     */
    public int updateEOSProgsForZone(Zone z, int p0, int p1, int p2,int p3) {

        String where = "associatedZone=" + z.getCode();

        ContentValues values = new ContentValues();
        values.put("sprog_0", p0);

        values.put("sprog_1", p1);
        values.put("sprog_2", p2);
        values.put("sprog_3", p3);

        int result = db.update("PSdata", values, where, null);
        return result;
    }

    /**
     * Sets rf_band and tipoMotor on the PSdata rows of this zone code and returns the rows
     * changed; like the sprog update, it does not create a missing row.
     */
    public int updatePSdataForZoneIdent(int zonaId, int banda, int motor) {

        String where = "associatedZone=" + zonaId;

        ContentValues values = new ContentValues();
        values.put("rf_band", banda);
        values.put("tipoMotor", motor);

        int result = db.update("PSdata", values, where, null);
        return result;
    }

    /**
     * Reports NOT_PROGRAMMED when all four sprog values are zero and ACTIVE when any is non-zero;
     * for example 0, 0, 5, 0 gives ACTIVE. A zone without a PSdata row, or an error, also gives
     * NOT_PROGRAMMED.
     */
    public Constants.PROGRAM_STATUS getEOSProgramStatusOf(Zone zona) {

        Cursor c = null;

        try
        {
            // PSdata COLUMNS
            String[] columns = new String[]{
                    "sprog_0,sprog_1,sprog_2,sprog_3"
            };

            String where = "associatedZone = " + zona.getCode();

            c = db.query("PSdata",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {
                Log.i(LOG_TAG, "(*) --- Zona: " + zona.getName() + "    sprog_0: " + c.getInt(0) +  "    sprog_1: " + c.getInt(1) +  "    sprog_2: " + c.getInt(2) +  "    sprog_3: " + c.getInt(3));

                if (c.getInt(0) == 0 && c.getInt(1) == 0 && c.getInt(2) == 0 && c.getInt(3) == 0) {
                    return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
                }
                else {
                    return Constants.PROGRAM_STATUS.ACTIVE;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return Constants.PROGRAM_STATUS.NOT_PROGRAMMED;
    }

    /**
     * Walks the zones in list order and checks each zone's first PSdata row. The first zone with
     * tipoMotor 0 returns true, but a zone with no PSdata row returns false at once without
     * checking later zones. An empty list returns false.
     */
    public boolean existsPs868(List<Zone> zonas) {

        Cursor c = null;

        try
        {
            for (int i = 0; i < (zonas.size()); i++) {

                int esteid = (zonas.get(i)).getCode();

                // PSdata COLUMNS
                String[] columns = new String[]{
                        "tipoMotor"
                };

                String where = "associatedZone = " + esteid;

                c = db.query("PSdata",
                        columns,
                        where,
                        null,
                        null,
                        null,
                        null);

                if (c != null && c.moveToFirst()) {

                    Log.i(LOG_TAG, "(*) --- ENCONTRADOS: " + c.getCount() + "    TipoMotor: " + c.getInt(0));

                    if (c.getInt(0) == 0) {  // TIPO 868
                        return true;
                    }
                }
                else {
                    return false;
                }
                // Closed on each pass because c is reassigned on the next one; the finally block
                // closes only the cursor still open at the end.
                c.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Same walk as existsPs868, but it returns true at the first zone whose tipoMotor is non-zero;
     * a zone with no row also stops the walk with false.
     */
    public boolean existsPs433(List<Zone> zonas) {

        Cursor c = null;

        try
        {
            for (int i = 0; i < (zonas.size()); i++) {

                int esteid = (zonas.get(i)).getCode();

                // PSdata COLUMNS
                String[] columns = new String[]{
                        "tipoMotor"
                };

                String where = "associatedZone = " + esteid;

                c = db.query("PSdata",
                        columns,
                        where,
                        null,
                        null,
                        null,
                        null);

                if (c != null && c.moveToFirst()) {

                    Log.i(LOG_TAG, "(*) --- ENCONTRADOS: " + c.getCount());

                    // The cursor is not moved in this loop, so it logs the first row's value once
                    // for each matched row.
                    for (int j = 0; j < c.getCount(); j++) {
                        Log.i(LOG_TAG, "(*) ---              TipoMotor: " + c.getInt(0));
                    }

                    if (c.getInt(0) != 0) {  // TIPO 433
                        return true;
                    }
                }
                else {
                    return false;
                }
                c.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Single-zone form of existsPs433: true when the zone's first PSdata row has a non-zero
     * tipoMotor, and false when it is 0, when the row is missing or when the query fails.
     */
    public boolean existsPs433withZoneID(int zoneID) {

        Cursor c = null;

        try
        {
            // PSdata COLUMNS
            String[] columns = new String[]{
                    "tipoMotor"
            };

            String where = "associatedZone = " + zoneID;

            c = db.query("PSdata",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {

                Log.i(LOG_TAG, "(*) --- ENCONTRADOS: " + c.getCount());

                for (int j = 0; j < c.getCount(); j++) {
                    Log.i(LOG_TAG, "(*) --- " + "  ZONA: " + zoneID + "     TipoMotor: " + c.getInt(0));
                }

                if (c.getInt(0) != 0) {  // TIPO 433
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * True when at least one PSdata row exists for the zone code, false when none exists or the
     * query fails.
     */
    public boolean existsPsDatawithZoneID(int zoneID) {

        Cursor c = null;

        try
        {
            // PSdata COLUMNS
            String[] columns = new String[]{
                    "associatedZone"
            };

            String where = "associatedZone = " + zoneID;

            c = db.query("PSdata",
                    columns,
                    where,
                    null,
                    null,
                    null,
                    null);

            if (c != null && c.moveToFirst()) {

                Log.i(LOG_TAG, "(*) --- ZONEID: " + zoneID + "    ENCONTRADOS: " + c.getCount());

                for (int j = 0; j < c.getCount(); j++) {
                    Log.i(LOG_TAG, "(*) --- " + "  ZONA: " + zoneID + "     ZonaGuardada: " + c.getInt(0));
                }

                if ( c.getCount() > 0) {
                    Log.i(LOG_TAG, "(*) --- ENCONTRADA ZONA: " + c.getInt(0));
                    return true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Looks the zone code up in the identifier column, not the row id, of Zone or ZoneLoad.
     * Returns a Zone carrying that code and the stored name, or null when the code is absent or on
     * error.
     */
    public Zone getZoneById(int moduleType, int zoneId) {
        Cursor c = null;
        try {
            Zone z;
            // Primero determinar si se pide sacar una zona normal o una carga manual
            // La moduleType de una carga es siempre 200
            String tableName = "Zone";
            if (moduleType == 200) {
                tableName = "ZoneLoad";
            }
            String[] columns = new String[]{
                    "name"
            };

            c = db.query(tableName,
                        columns,
                        "identifier = " + zoneId,
                        null,
                        null,
                        null,
                        null);
            if (c != null && c.moveToFirst()) {
                z = new Zone(zoneId, c.getString(0));
                return z;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    // INSERTS //
    ///////////////////

    public long insert(Camera camera) {
        // Writes every camera field except id, which SQLite assigns, and stores the zone as its
        // code. Returns the new row id, or -1 if the insert fails, for example when a NOT NULL
        // column such as name receives null.
        ContentValues values = new ContentValues();
        values.put("alarmActivated", camera.getState());
        values.put("deviceId", camera.getDeviceId());
        values.put("ipAddress", camera.getIpAddress());
        values.put("isValidated", camera.getIsValidated());
        values.put("name", camera.getName());
        values.put("pwd", camera.getPwd());
        values.put("port", camera.getPort());
        values.put("systemFirmware", camera.getSystemFirmware());
        values.put("webVersion", camera.getWebVersion());
        values.put("associatedZone", camera.getAssociatedZone().getCode());

        long result = db.insert("Camera", null, values);
        return result;
    }

    /**
     * Stores the status in its int form and the camera IP as associatedCamera; creationDate is
     * left NULL.
     */
    public long insert(CameraProgram camProg) {
        ContentValues values = new ContentValues();
        values.put("status", camProg.getStatusAsInt());
        values.put("associatedCamera", camProg.getAssociatedCamera());

        long result = db.insert("CameraProgram", null, values);
        return result;
    }

    /**
     * Writes all six blocks explicitly, so an unused block is stored with whatever the object
     * holds rather than the column default of -1.
     */
    public long insert(CameraProgramDay cpd) {
        ContentValues values = new ContentValues();
        values.put("block1Command", cpd.block1Command);
        values.put("block1Init", cpd.block1Init);
        values.put("block1Finish", cpd.block1Finish);

        values.put("block2Command", cpd.block2Command);
        values.put("block2Init", cpd.block2Init);
        values.put("block2Finish", cpd.block2Finish);

        values.put("block3Command", cpd.block3Command);
        values.put("block3Init", cpd.block3Init);
        values.put("block3Finish", cpd.block3Finish);

        values.put("block4Command", cpd.block4Command);
        values.put("block4Init", cpd.block4Init);
        values.put("block4Finish", cpd.block4Finish);

        values.put("block5Command", cpd.block5Command);
        values.put("block5Init", cpd.block5Init);
        values.put("block5Finish", cpd.block5Finish);

        values.put("block6Command", cpd.block6Command);
        values.put("block6Init", cpd.block6Init);
        values.put("block6Finish", cpd.block6Finish);

        values.put("dayOfWeek", cpd.day);
        values.put("associatedProgram", cpd.associatedProgram);

        long result = db.insert("CameraProgramDay", null, values);
        return result;
    }

    /**
     * Stores type and password even for emails built without them; the row id is assigned by
     * SQLite.
     */
    public long insert(CameraEmail cM) {
        ContentValues values = new ContentValues();
        values.put("associatedCamera", cM.getAssociatedCamera());
        values.put("email", cM.getEmail());
        values.put("type", cM.getType());
        values.put("password", cM.getPassword());

        long result = db.insert("CameraEmail", null, values);
        return result;
    }

    /**
     * deviceId, ipAddress and port are NOT NULL in RejectedCamera, so a null deviceId or address
     * makes this return -1.
     */
    public long insert(RejectedCamera rejectedCamera) {
        ContentValues values = new ContentValues();
        values.put("deviceId", rejectedCamera.getDeviceId());
        values.put("ipAddress", rejectedCamera.getIpAddress());
        values.put("port", rejectedCamera.getPort());
        values.put("systemFirmware", rejectedCamera.getSystemFirmware());
        values.put("webVersion", rejectedCamera.getWebVersion());

        long result = db.insert("RejectedCamera", null, values);
        return result;
    }

    /**
     * Stores the sensor in SecurityModule with its zone as a code only; getSensors rebuilds the
     * zone name when it reads the row back.
     */
    public long insert(Sensor sensor) {
        ContentValues values = new ContentValues();
        values.put("moduleType", sensor.getType());
        values.put("name", sensor.getName());
        values.put("state", sensor.getState());
        values.put("associatedZone", sensor.getAssociatedZone().getCode());

        long result = db.insert("SecurityModule", null, values);
        return result;
    }

    // OTHERS //
    ///////////////////

    public boolean requestPasswdInSecurityActivation() {
        // Returns false only when the first General row stores 0; any other value, no row at all,
        // or an error returns true.
        Cursor c = null;
        try {
            boolean requestPasswd = true;
            String[] columns = new String[]{
                    "requestPasswdInSecurityActivation"
            };

            c = db.query("General",
                    columns,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (c != null && c.moveToFirst()) {
                int res = c.getInt(0);
                if (res == 0) {
                    requestPasswd = false;
                }
            }
            return requestPasswd;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Returns the id of the first Scene row with this sceneType, or -1 when none exists or the
     * query fails.
     */
    public long sceneAlreadyExists(int type){
        Cursor c = null;
        try {
            long idScene = -1;    // Caso de que no exista la escena u ocurra una excepción
            String condition = "sceneType=" + type;
            String[] columns = new String[]{
                    "id"
            };

            c = db.query("Scene",
                    columns,
                    condition,
                    null,
                    null,
                    null,
                    null);
            if(c != null && c.moveToFirst()) {
                idScene = c.getLong(0);
            }

            return idScene;

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if(c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Applies the caller's column values to every Camera row with this IP, across all zones, and
     * returns the number of rows changed.
     */
    public long update(Camera camera, ContentValues values) {
        long result;
        String[] args = new String[]{
                camera.getIpAddress()
        };
        String where =
                "ipAddress=?";
        result = db.update("Camera",
                values,
                where,
                args);
        return result;
    }

    /**
     * Applies the caller's values to the program row with this id; 0 is returned when no such row
     * exists.
     */
    public long update(CameraProgram cp, ContentValues values) {
        long result;
        String where =
                "id=" + cp.getId();
        result = db.update("CameraProgram",
                values,
                where,
                null);
        return result;
    }
    /**
     * Targets the row for this program and weekday and rewrites all 18 block columns; dayOfWeek
     * and associatedProgram stay unchanged. When that day has no row the result is 0 and nothing
     * is created.
     */
    public long update(CameraProgramDay cpd) {
        long result;
        String where =
                "associatedProgram=" + cpd.associatedProgram + " AND " +
                "dayOfWeek=" + cpd.day;

        ContentValues values = new ContentValues();
        values.put("block1Command", cpd.block1Command);
        values.put("block1Init", cpd.block1Init);
        values.put("block1Finish", cpd.block1Finish);

        values.put("block2Command", cpd.block2Command);
        values.put("block2Init", cpd.block2Init);
        values.put("block2Finish", cpd.block2Finish);

        values.put("block3Command", cpd.block3Command);
        values.put("block3Init", cpd.block3Init);
        values.put("block3Finish", cpd.block3Finish);

        values.put("block4Command", cpd.block4Command);
        values.put("block4Init", cpd.block4Init);
        values.put("block4Finish", cpd.block4Finish);

        values.put("block5Command", cpd.block5Command);
        values.put("block5Init", cpd.block5Init);
        values.put("block5Finish", cpd.block5Finish);

        values.put("block6Command", cpd.block6Command);
        values.put("block6Init", cpd.block6Init);
        values.put("block6Finish", cpd.block6Finish);

        result = db.update("CameraProgramDay",
                values,
                where,
                null);
        return result;
    }

    /**
     * Adds the number to synchronizationId in every General row; for example 1 turns 41 into 42.
     * The case 1 migration uses the same expression to subtract 1.
     */
    public void updateSynchronism(int synchronismNumber) {
        db.execSQL("UPDATE General SET synchronizationId = synchronizationId + " + synchronismNumber);
    }

    /**
     * Closes the handle only if it is still open, so a second call does nothing.
     */
    public void close() {
        if(db.isOpen()) {
            db.close();
        }
    }

    public String getDBName() {
        return DATABASE_NAME;
    }


    // OPEN HELPER - Crea / actualiza las tablas de la Base de Datos
    private static class OpenHelper extends SQLiteOpenHelper {

        private String LOG_TAG = "OpenHelper";
        Context context = null;

        /**
         * Passing DATABASE_VERSION makes the library call onCreate for a missing file and
         * onUpgrade when the stored version is lower.
         */
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Builds the full current schema directly, so a fresh install never runs onUpgrade.
         */
        @Override
        public void onCreate(SQLiteDatabase sqliteDB) {
            createAllTables(sqliteDB);
            Log.d(LOG_TAG, "Base de datos creada");
        }

        /**
         * The cases have no breaks, so execution starts at the stored version and falls through
         * every later case. A file at version 3 gets PSdata, GlobalProgs, NotifDB, the two General
         * columns and nodeServerToUse, while a file at 6 gets only nodeServerToUse.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqliteDB, int oldVersion, int newVersion) {

            // tras actualizar a una version concreta, se debe hacer esto:
            // - en DataBaseHelper, modificar static final int DATABASE_VERSION
            // - aqui, añadir: case (n): (sentencias SQL para actualizar a cierta versión)

            // Las actualizaciones se irán haciendo en cada case anterior. Los breaks irán solo al final

            Log.d(LOG_TAG, "Versión vieja:" + oldVersion + ". Versión nueva: " + newVersion);
            switch(oldVersion) {
                case 1: {
                    // Se han añadido las tablas Camera, CameraEmail, CameraProgram, CameraProgramDay, RejectedCamera
                     createTable_Camera(sqliteDB);
                     createTable_CameraEmail(sqliteDB);
                     createTable_CameraProgram(sqliteDB);
                     createTable_CameraProgramDay(sqliteDB);
                     createTable_RejectedCamera(sqliteDB);

                     // Lowers synchronizationId by one in every General row after the camera
                     // tables are added.
                     sqliteDB.execSQL("UPDATE General SET synchronizationId = synchronizationId - 1");
                }
                case 2: {
                    // Se han añadido los campos type y password a la tabla CameraEmail
                    // Desde la versión 1, case 1 ya crea CameraEmail con estos campos
                    if (oldVersion != 1) {
                        // ALTER TABLE ADD COLUMN fails on a column that already exists, so it must
                        // not run right after case 1 has built CameraEmail.
                        sqliteDB.execSQL("ALTER TABLE CameraEmail ADD COLUMN type INTEGER DEFAULT 0");
                        sqliteDB.execSQL("ALTER TABLE CameraEmail ADD COLUMN password TEXT");
                    }
                }
                case 3: {
                    // Se han añadido las tablas PSdata y GlobalProgs
                    createTable_PSdata(sqliteDB);
                    createTable_GlobalProgs(sqliteDB);
                }
                case 4: {
                    // Se ha añadido la tablas NotifDB
                    createTable_NotifDB(sqliteDB);
                }
                case 5: {
                    // Se ha añadido la dirección del gateway al NexhoNT
                    sqliteDB.execSQL("ALTER TABLE General ADD COLUMN mainGateway TEXT");
                    // Se ha añadido la máscara de red al NexhoNT
                    sqliteDB.execSQL("ALTER TABLE General ADD COLUMN mainMask TEXT");
                }
                case 6: {
                    // Se ha añadido el campo nodeServerToUse
                    sqliteDB.execSQL("ALTER TABLE General ADD COLUMN nodeServerToUse INTEGER");
                }
                
                // The single break ends the chain after the last migration; an oldVersion matching
                // no case does nothing.
                break;
            }
        }

        /**
         * Creates the tables one after another and stops at the first SQLiteException, returning
         * false; tables created before the failure stay in place. This list has to contain every
         * table that the migrations add.
         */
        private boolean createAllTables(SQLiteDatabase sqliteDB) {

            try {
                createTable_Camera(sqliteDB);
                createTable_CameraEmail(sqliteDB);
                createTable_CameraProgram(sqliteDB);
                createTable_CameraProgramDay(sqliteDB);
                createTable_Favorites(sqliteDB);
                createTable_FavoritesLoad(sqliteDB);
                createTable_General(sqliteDB);
                createTable_LastProgramBlock(sqliteDB);
                createTable_Module(sqliteDB);
                createTable_ModuleLoad(sqliteDB);
                createTable_Program(sqliteDB);
                createTable_ProgramDayDB(sqliteDB);
                createTable_ProgramLoad(sqliteDB);
                createTable_ProgramLoadDayDB(sqliteDB);
                createTable_RejectedCamera(sqliteDB);
                createTable_Scene(sqliteDB);
                createTable_SceneItem(sqliteDB);
                createTable_SceneItemLoad(sqliteDB);
                createTable_SecurityModule(sqliteDB);
                createTable_Zone(sqliteDB);
                createTable_ZoneLoad(sqliteDB);
                createTable_PSdata(sqliteDB);
                createTable_GlobalProgs(sqliteDB);
                createTable_NotifDB(sqliteDB);
            } catch(SQLiteException ex) {
                Log.e(LOG_TAG, "Excepción: " + ex.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Holds the push token and notification state read by the NotifDB methods; notifState
         * defaults to 0.
         */
        private void createTable_NotifDB(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE " +
                            "NotifDB" +
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "tokenInServer TEXT, " +
                            " notifState INTEGER DEFAULT 0" +
                            ")");
        }

        /**
         * One row per zone, looked up by associatedZone. All numeric fields default to 0, so a new
         * row reads tipoMotor 0, which existsPs868 counts as a match, and all-zero sprog values,
         * which getEOSProgramStatusOf reports as NOT_PROGRAMMED.
         */
        private void createTable_PSdata(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "PSdata"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "associatedZone INTEGER, " +
                            " rf_band INTEGER DEFAULT 0, " +
                            "tipoMotor INTEGER DEFAULT 0, " +
                            "sprog_0 INTEGER DEFAULT 0, " +
                            "sprog_1 INTEGER DEFAULT 0, " +
                            "sprog_2 INTEGER DEFAULT 0, " +
                            "sprog_3 INTEGER DEFAULT 0" +
                            ")");
        }

        /**
         * Created by onCreate and by the version 3 migration, and emptied by cleanDatabase; day
         * defaults to 0.
         */
        private void createTable_GlobalProgs(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "GlobalProgs"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "numProg INTEGER, " +
                            " day INTEGER DEFAULT 0, " +
                            "timeStart INTEGER, " +
                            "orden INTEGER" +
                            ")");
        }

        /**
         * associatedZone holds the zone code that getZoneById matches against Zone.identifier. The
         * NOT NULL columns make inserts with missing values fail.
         */
        private void createTable_Camera(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "Camera"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "alarmActivated INTEGER NOT NULL, " +
                            "deviceId TEXT, " +
                            "ipAddress TEXT NOT NULL, " +
                            "isValidated INTEGER NOT NULL, " +
                            "name TEXT NOT NULL, " +
                                "pwd TEXT NOT NULL, " +
                                "port INTEGER NOT NULL, " +
                            "systemFirmware TEXT, " +
                            " webVersion TEXT, " +
                            "associatedZone INTEGER NOT NULL" +
                            ")");
        }

        /**
         * associatedCamera holds the camera IP, not its row id; type defaults to 0, which
         * getCameraEmails treats as an email without a password.
         */
        private void createTable_CameraEmail(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE " +
                            "CameraEmail" +
                            " (" +
                            "id INTEGER PRIMARY KEY, " +
                            "email TEXT NOT NULL, " +
                            "associatedCamera TEXT NOT NULL, " +
                            "type INTEGER DEFAULT 0, " +
                            "password TEXT" +
                            ")");
        }

        /**
         * Linked to its camera by IP text; CameraProgramDay rows point back to this table's id
         * through associatedProgram.
         */
        private void createTable_CameraProgram(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "CameraProgram"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "creationDate TEXT, " +
                            "status INTEGER NOT NULL, " +
                            "associatedCamera TEXT NOT NULL" +
                            ")");
        }

        /**
         * Each row is one weekday of one program. The pair dayOfWeek and associatedProgram has no
         * unique constraint, so duplicate rows for a day would be updated or deleted together.
         */
        private void createTable_CameraProgramDay(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "CameraProgramDay"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+

                            // Los bloques no usados se quedan en -1, que es el valor por defecto

                            "block1Command INTEGER DEFAULT -1, " +
                            "block1Init INTEGER DEFAULT -1, " +
                            "block1Finish INTEGER DEFAULT -1, " +

                            "block2Command INTEGER DEFAULT -1, " +
                            "block2Init INTEGER DEFAULT -1, " +
                            "block2Finish INTEGER DEFAULT -1, " +

                            "block3Command INTEGER DEFAULT -1, " +
                            "block3Init INTEGER DEFAULT -1, " +
                            "block3Finish INTEGER DEFAULT -1, " +

                            "block4Command INTEGER DEFAULT -1, " +
                            "block4Init INTEGER DEFAULT -1, " +
                            "block4Finish INTEGER DEFAULT -1, " +

                            "block5Command INTEGER DEFAULT -1, " +
                            "block5Init INTEGER DEFAULT -1, " +
                            "block5Finish INTEGER DEFAULT -1, " +

                            "block6Command INTEGER DEFAULT -1, " +
                            "block6Init INTEGER DEFAULT -1, " +
                            "block6Finish INTEGER DEFAULT -1, " +

                            "dayOfWeek INTEGER NOT NULL, " +
                            "associatedProgram INTEGER NOT NULL"+
                            ")");
        }

        /**
         * Emptied by cleanDatabase together with FavoritesLoad; no other method in this class
         * reads it.
         */
        private void createTable_Favorites(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE " +
                            "Favorites" +
                            " (" +
                            "id INTEGER PRIMARY KEY, " +
                            "command INTEGER, "+
                            "date TEXT, "+
                            "favoriteNumber INTEGER, "+
                            "moduleType INTEGER, "+
                            "multipleZones INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }

        private void createTable_FavoritesLoad(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "FavoritesLoad"+
                            " (" +
                            "id INTEGER PRIMARY KEY, " +
                            "command INTEGER, "+
                            "date TEXT, "+
                            "favoriteNumber INTEGER, "+
                            "multipleZones INTEGER, " +
                            "associatedZone INTEGER" +
                            ")");
        }

        /**
         * Already includes nodeServerToUse, mainGateway and mainMask, which older files gain only
         * through onUpgrade.
         */
        private void createTable_General(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE " +
                            "General" +
                            " (" +
                            "id INTEGER PRIMARY KEY, " +
                            "instalationDate TEXT, " +
                            "instalationIdA INTEGER, "+
                            "instalationIdB INTEGER, "+
                            "instalationIdU INTEGER, "+
                            "instalationPassword TEXT, "+
                            "mainPort INTEGER, "+
                            "mainUrl TEXT, " +
                            "nodeServerToUse INTEGER, " +
                            "mainGateway TEXT, " +
                            "mainMask TEXT, " +
                            "programsCargasSyncId INTEGER, "+
                            "programsClimaSyncId INTEGER, "+
                            "programsLucesSyncId INTEGER, "+
                            "programsPersianasSyncId INTEGER, "+
                            "pushNotificationsActive INTEGER, "+
                            "requestPasswdInConfiguration INTEGER, "+
                            "requestPasswdInModuleConf INTEGER, "+
                            "requestPasswdInSceneConf INTEGER, "+
                            "requestPasswdInSensorConf INTEGER, "+
                            "requestPasswdInSecurityActivation INTEGER, " +
                            "smsNotificationsActive INTEGER, "+
                            "synchronizationId INTEGER" +
                            ")");
        }

        /**
         * Uses the same six-block layout and -1 defaults as CameraProgramDay, tagged by
         * programType.
         */
        private void createTable_LastProgramBlock(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "LastProgramBlock"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+

                            // Los bloques no usados se quedan en -1, que es el valor por defecto

                            "block1Command INTEGER DEFAULT -1, " +
                            "block1Init INTEGER DEFAULT -1, " +
                            "block1Finish INTEGER DEFAULT -1, " +

                            "block2Command INTEGER DEFAULT -1, " +
                            "block2Init INTEGER DEFAULT -1, " +
                            "block2Finish INTEGER DEFAULT -1, " +

                            "block3Command INTEGER DEFAULT -1, " +
                            "block3Init INTEGER DEFAULT -1, " +
                            "block3Finish INTEGER DEFAULT -1, " +

                            "block4Command INTEGER DEFAULT -1, " +
                            "block4Init INTEGER DEFAULT -1, " +
                            "block4Finish INTEGER DEFAULT -1, " +

                            "block5Command INTEGER DEFAULT -1, " +
                            "block5Init INTEGER DEFAULT -1, " +
                            "block5Finish INTEGER DEFAULT -1, " +

                            "block6Command INTEGER DEFAULT -1, " +
                            "block6Init INTEGER DEFAULT -1, " +
                            "block6Finish INTEGER DEFAULT -1, " +

                            "programType INTEGER" +
                            ")");
        }
        /**
         * Counted by getNumberOfModules for any module type other than 200.
         */
        private void createTable_Module(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "Module"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "linkDate INTEGER, " +
                            "moduleType INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        /**
         * Counted by getNumberOfModules when the module type is 200.
         */
        private void createTable_ModuleLoad(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "ModuleLoad"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "linkDate INTEGER, "+
                            "moduleType INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        private void createTable_Program(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "Program"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "creationDate TEXT, " +
                            "programType INTEGER, "+
                            "status INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        /**
         * Same six-block layout as CameraProgramDay, linked to Program through associatedProgram.
         */
        private void createTable_ProgramDayDB(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "ProgramDayDB"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "block1Command INTEGER DEFAULT -1, "+
                            "block1Init INTEGER DEFAULT -1, "+
                            "block1Finish INTEGER DEFAULT -1, "+
                            "block2Command INTEGER DEFAULT -1, "+
                            "block2Init INTEGER DEFAULT -1, "+
                            "block2Finish INTEGER DEFAULT -1, "+
                            "block3Command INTEGER DEFAULT -1, "+
                            "block3Init INTEGER DEFAULT -1, "+
                            "block3Finish INTEGER DEFAULT -1, "+
                            "block4Command INTEGER DEFAULT -1, "+
                            "block4Init INTEGER DEFAULT -1, "+
                            "block4Finish INTEGER DEFAULT -1, "+
                            "block5Command INTEGER DEFAULT -1, "+
                            "block5Init INTEGER DEFAULT -1, "+
                            "block5Finish INTEGER DEFAULT -1, "+
                            "block6Command INTEGER DEFAULT -1, "+
                            "block6Init INTEGER DEFAULT -1, "+
                            "block6Finish INTEGER DEFAULT -1, "+
                            "dayOfWeek INTEGER, "+
                            "associatedProgram INTEGER" +
                            ")");
        }
        private void createTable_ProgramLoad(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "ProgramLoad"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "creationDate TEXT, "+
                            "programType INTEGER, "+
                            "status INTEGER, "+
                            "associatedZoneLoad INTEGER" +
                            ")");
        }
        /**
         * Load variant of ProgramDayDB, linked through associatedProgramLoad instead of
         * associatedProgram.
         */
        private void createTable_ProgramLoadDayDB(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "ProgramLoadDayDB"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "block1Command INTEGER DEFAULT -1, "+
                            "block1Init INTEGER DEFAULT -1, "+
                            "block1Finish INTEGER DEFAULT -1, "+
                            "block2Command INTEGER DEFAULT -1, "+
                            "block2Init INTEGER DEFAULT -1, "+
                            "block2Finish INTEGER DEFAULT -1, "+
                            "block3Command INTEGER DEFAULT -1, "+
                            "block3Init INTEGER DEFAULT -1, "+
                            "block3Finish INTEGER DEFAULT -1, "+
                            "block4Command INTEGER DEFAULT -1, "+
                            "block4Init INTEGER DEFAULT -1, "+
                            "block4Finish INTEGER DEFAULT -1, "+
                            "block5Command INTEGER DEFAULT -1, "+
                            "block5Init INTEGER DEFAULT -1, "+
                            "block5Finish INTEGER DEFAULT -1, "+
                            "block6Command INTEGER DEFAULT -1, "+
                            "block6Init INTEGER DEFAULT -1, "+
                            "block6Finish INTEGER DEFAULT -1, "+
                            "dayOfWeek INTEGER, "+
                            "associatedProgramLoad INTEGER" +
                            ")");
        }
        private void createTable_RejectedCamera(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "RejectedCamera"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "deviceId TEXT NOT NULL, " +
                            "ipAddress TEXT NOT NULL, " +
                            "port INTEGER NOT NULL, " +
                            "systemFirmware TEXT, " +
                            "webVersion TEXT" +
                            ")");
        }
        /**
         * sceneType is the key sceneAlreadyExists searches on.
         */
        private void createTable_Scene(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "Scene"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "identifierGeneralScene INTEGER, "+
                            "name TEXT, "+
                            "sceneType INTEGER" +
                            ")");
        }
        /**
         * associatedScene links items to Scene.id, and getSceneItemsAndItemsLoads filters on it.
         */
        private void createTable_SceneItem(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "SceneItem"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "moduleType INTEGER, "+
                            "value INTEGER, "+
                            "associatedScene INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        /**
         * Has its own moduleType column, but getSceneItemsAndItemsLoads does not read it and uses
         * 200 instead.
         */
        private void createTable_SceneItemLoad(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "SceneItemLoad"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "moduleType INTEGER, "+
                            "value INTEGER, "+
                            "associatedScene INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        /**
         * Read by both getSensors methods and written by insert(Sensor).
         */
        private void createTable_SecurityModule(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "SecurityModule"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "moduleType INTEGER, "+
                            "name TEXT, "+
                            "state INTEGER, "+
                            "associatedZone INTEGER" +
                            ")");
        }
        /**
         * identifier is the zone code that other tables store in associatedZone; id is only the
         * row key.
         */
        private void createTable_Zone(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "Zone"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "identifier INTEGER, "+
                            "creationDate TEXT, "+
                            "name TEXT" +
                            ")");
        }
        /**
         * Same layout as Zone, used by getZoneById when the module type is 200.
         */
        private void createTable_ZoneLoad(SQLiteDatabase sqliteDB) {
            sqliteDB.execSQL(
                    "CREATE TABLE "+
                            "ZoneLoad"+
                            " (" +
                            "id INTEGER PRIMARY KEY, "+
                            "identifier INTEGER, "+
                            "creationDate TEXT, "+
                            "name TEXT" +
                            ")");
        }

    }
}
