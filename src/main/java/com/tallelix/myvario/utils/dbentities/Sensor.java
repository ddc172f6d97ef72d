/*
 * Models a security module by its type code, name, state and zone, and reads and writes its rows
 * in SQLite. Static helpers load every row of the SecurityModule table as sensors and insert
 * favourite rows. They also turn a sensor's type and state into display colours and strings
 * through a Context. getMemoryPosition uses the associated zone's code to find an index in a
 * parameter array, then adds a fixed offset for each sensor type.
 */
package com.tallelix.myvario.utils.dbentities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tallelix.myvario.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sensor implements Serializable {
    private static final long serialVersionUID = 4L;
    private int type;
    private String name;
    /**
     * The meaning depends on the type. For the camera type 232 the code reads 0 and 1, and for
     * every other type it reads 0, 2 and 3. Any other value falls to the default branches of the
     * colour and text helpers.
     */
    private int state;
    private Zone associatedZone;

    private static String LOG_TAG = "Sensor";

    public Sensor(int type, String name, int state, Zone zone) {
        this.type = type;
        this.name = name;
        this.state = state;
        this.associatedZone = zone;
    }

    /**
     * Failures are only logged or printed and never reach the caller, so the caller cannot tell
     * whether the row was stored.
     */
    protected static void saveSensor(SQLiteDatabase db, int moduleType, int command, boolean multipleZones, int associatedZone){
        ContentValues values = new ContentValues();

        String tableName;

        // Type 200 rows go to FavoritesLoad without a moduleType column. Every other type goes to
        // Favorites with its type stored.
        if(moduleType == 200) { // load favorites table
            tableName = "FavoritesLoad";
        } else { // favorites table, keyed by module type
            values.put("moduleType", moduleType);
            tableName = "Favorites";
        }

        try{
            values.put("command", command);
            values.put("favoriteNumber", 1); // initialized in 1 for every new favourite
            values.put("multipleZones", multipleZones);
            values.put("associatedZone", associatedZone);

            // SQLiteDatabase.insert returns -1 when the row cannot be inserted, instead of
            // throwing.
            if(db.insert(tableName, null, values) == -1){
                Log.d(LOG_TAG, "No se pudo guardar un favorito");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Zone getAssociatedZone() {
        return associatedZone;
    }

    public void setAssociatedZone(Zone associatedZone) {
        this.associatedZone = associatedZone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Method for getting a list of the security modules added to the system
     *
     * @return: List of security modules, empty on error
     */
    public static List<Sensor> getAllSecurityModules(SQLiteDatabase db) {

        String[] columns = new String[] {"moduleType", "name", "associatedZone"};
        List<Sensor> securityModules = new ArrayList<>();

        Cursor cursor = null;

        try {
            // The order "1 ASC" sorts by the first selected column, so modules come back in
            // ascending moduleType.
            cursor = db.query("SecurityModule", columns, null, null, null, null, "1 ASC");

            // if the cursor is not null and the query returns any values
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row's zone is a new Zone holding only the stored zone code and an empty
                    // name. Every state starts at 0.
                    securityModules.add( new Sensor( cursor.getInt(0), //sensor type
                            cursor.getString(1), //sensor (module) name
                            0, //state 0 by default
                            new Zone(cursor.getInt(2), "") // number of associated zone with this sensor
                    ) );
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the partial list is cleared, so the caller gets an empty list, not
            // null.
            securityModules.removeAll( securityModules );
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return securityModules;
    }

    /**
     * Gets color for active or default state depending on the type (generic state or camera state)
     * @param over context
     * @param sensor the sensor whose state is shown
     * @return int
     */
    public static int getColorRsrcID(Context over, Sensor sensor) {
        // Non-camera states 0, 2 and 3 return here. Any other state, such as 1, leaves the switch
        // and reaches the fallback colour below.
        if(sensor.getType() != 232) { // for sensors in general
            switch (sensor.getState()) {
                case 2:
                    return over.getResources().getColor(R.color.green_active);
                case 0:
                    return over.getResources().getColor(R.color.prog_grey);
                case 3:
                    return over.getResources().getColor(R.color.red_raised);
            }
        } else { // for cameras sensors
            // Camera state 0 uses the same dark colour that non-camera sensors get for unknown
            // states.
            switch (sensor.getState()) {
                case 0:
                    return over.getResources().getColor(R.color.colorPrimaryDark);
                case 1:
                    return over.getResources().getColor(R.color.green_active);
                default:
                    return over.getResources().getColor(R.color.prog_grey);
            }
        }

        // Only non-camera sensors whose state is not 0, 2 or 3 reach this line.
        return over.getResources().getColor(R.color.colorPrimaryDark);
    }

    /**
     * Same as getSensorTypeAsString except that types 225 to 230 are not listed here and fall to
     * unknown_zone.
     */
    public static String getSensorTypeNoGenericsAsString(Context over, int sensorType) {
        switch (sensorType) {
            case 211:
                return over.getString(R.string.sensor_presence);
            case 212:
                return over.getString(R.string.sensor_flooding);
            case 213:
                return over.getString(R.string.sensor_fire);
            case 214:
                return over.getString(R.string.sensor_gas);
            case 232:
                return over.getString(R.string.sensor_camera);
            default:
                return over.getString(R.string.unknown_zone);
        }
    }

    public static String getSensorTypeAsString(Context over, int sensorType) {
        switch (sensorType) {
            case 211:
                return over.getString(R.string.sensor_presence);
            case 212:
                return over.getString(R.string.sensor_flooding);
            case 213:
                return over.getString(R.string.sensor_fire);
            case 214:
                return over.getString(R.string.sensor_gas);
            case 225:
                return over.getString(R.string.sensor_generec1);
            case 226:
                return over.getString(R.string.sensor_generec2);
            case 227:
                return over.getString(R.string.sensor_generec3);
            case 228:
                return over.getString(R.string.sensor_generec4);
            case 229:
                return over.getString(R.string.sensor_generec5);
            case 230:
                return over.getString(R.string.sensor_generec6);
            case 232:
                return over.getString(R.string.sensor_camera);
            default:
                return over.getString(R.string.unknown_zone);
        }
    }

    /**
     * The associated zone must be non-null, and every entry from index 2 up to the match must
     * parse as an int, or parseInt throws. If no entry matches, the scan stops at
     * parameters.length and the result is still computed from that index.
     */
    public int getMemoryPosition (String[] parameters) {

        int zoneNumber = associatedZone.getCode(); // get number of zone from which sensor is part of
        int sensorMemPos = 2; // start from first zone parameter

        // stops at the matching zone, or at the end of the parameters
        while (sensorMemPos < parameters.length && Integer.parseInt(parameters[sensorMemPos]) != zoneNumber) {
            sensorMemPos++;
        }

        // Worked example: for parameters {"x","y","4","3"} with zone code 3, the scan stops at
        // index 3. Adding 7 gives 10, and type 212 then yields 850.
        sensorMemPos += 7;

        // Each listed type adds a base offset, starting at 720 for type 211 and rising by 120 per
        // type in the order shown, ending at 1800 for 230. The += only changes the local value
        // that is returned.
        switch (type) {
            case 211:
                return sensorMemPos += 720;
            case 212:
                return sensorMemPos += 840;
            case 213:
                return sensorMemPos += 960;
            case 214:
                return sensorMemPos += 1080;
            case 225:
                return sensorMemPos += 1200;
            case 226:
                return sensorMemPos += 1320;
            case 227:
                return sensorMemPos += 1440;
            case 228:
                return sensorMemPos += 1560;
            case 229:
                return sensorMemPos += 1680;
            case 230:
                return sensorMemPos += 1800;
        }

        // Any type without a case reaches here, including the camera type 232. It is logged and -2
        // is returned.
        Log.e(LOG_TAG, "getMemoryPosition() --> type=" + type);

        return -2;
    }

    /**
     * For non-camera sensors 0 means uninstalled and any state other than 0, 2 or 3 reads as
     * inactive. For cameras 0 means inactive and anything other than 0 or 1 reads as not
     * programmed.
     */
    public static String getStateAsString(Context over, Sensor sensor) {
        if(sensor.getType() != 232) { // for sensors in general
            switch (sensor.getState()) {
                case 0:
                    return over.getString(R.string.uninstalled);
                case 2:
                    return over.getString(R.string.active);
                case 3:
                    return over.getString(R.string.active_and_raised_state);
                default:
                    return over.getString(R.string.inactive);

            }
        } else { // for cameras sensors
            switch (sensor.getState()) {
                case 1:
                    return over.getString(R.string.active);
                case 0:
                    return over.getString(R.string.inactive);
                default:
                    return over.getString(R.string.not_progrmmed);
            }
        }
    }
}
