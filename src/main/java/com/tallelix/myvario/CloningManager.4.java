package com.tallelix.myvario;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import com.tallelix.myvario.utils.Constants;
import com.tallelix.myvario.utils.DirectMessage;
import com.tallelix.myvario.utils.Prefs;
import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the local configuration tables from arrays received during cloning; each array holds
 * decimal strings and must be parsed before use.
 */
public class CloningManager {

    private String LOG_TAG = "CloningManager";

    Context context;
    private NexhoApplication application;
    /**Cursor para el acceso a las tablas de la base de datos*/
    private Cursor mCursor;
    /**Contenedores temporales de los datos intermedios*/
    private String[] general = {};
    private String[] zones = {};
    private String[] tempModules = {};
    private String[] lightModules = {};
    private String[] blindModules = {};
    private String[] psdataModules = {};
    private String[] globalProgsVal = {};
    private String[] zoneLoads = {};
    private String[] moduleLoads = {};
    private String[] presenceModules = {};
    private String[] floodModules = {};
    private String[] fireModules = {};
    private String[] gasModules = {};
    private String[] generic1 = {};
    private String[] generic2 = {};
    private String[] generic3 = {};
    private String[] generic4 = {};
    private String[] generic5 = {};
    private String[] generic6 = {};
    //Lista de camaras IP
    private List<String> ipCameras = new ArrayList<String>();
    //Lista de utilización de Camaras IP en zonas
    private List<String> cameraZones = new ArrayList<String>();
    private int tempSyncID;

    /**
     * Runs every table update inside one transaction, so a false result or an exception from any
     * step rolls back all the tables together. The order matters: General sets tempSyncID and the
     * installation ids first, and Module reads the zone list that Zone has just stored.
     */
    public boolean setCurrentStatus(){
        try {
            application.getDb().beginTransaction();
    		/*Iniciamos la actualización de todas las tablas de la base de datos*/
            if (!updateTableGeneral()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla General");
                return false;
            }
            if (!updateTableZone()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Zone");
                return false;
            }
            if (!updateTableModule()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Module");
                return false;
            }
            if (!updateTableZoneLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla ZoneLoad");
                return false;
            }
            if (!updateTableModuleLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla ModuleLoad");
                return false;
            }
            if (!updateTableFavorites()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla Favorites");
                return false;
            }
            if (!updateTableFavoritesLoad()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla FavoritesLoad");
                return false;
            }
            if (!updateTableSecurityModule()) {
                Log.i(LOG_TAG, "Actualización incorrecta de la tabla SecurityModule");
                return false;
            }
            if (!updateTableGlobalProgs()) {
                Log.d(LOG_TAG, "Actualización incorrecta de la tabla GlobalProgs");
                return false;
            }
            // Only reached when every update returned true; without this call, endTransaction
            // discards all the changes.
            application.getDb().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            application.getDb().endTransaction();
        }
        return true;
    }

    private void setGeneral(String[] general){
        if (general != null) this.general = general;
    }

    private void setZones(String[] zones){
        if (zones != null) this.zones = zones;
    }

    private void setTempModules(String[] tempModules){
        if (tempModules != null) this.tempModules = tempModules;
    }

    private void setLightModules(String[] lightModules){
        if (lightModules != null) this.lightModules = lightModules;
    }
    private void setBlindModules(String[] blindModules){
        if (blindModules != null) this.blindModules = blindModules;
    }
    private void setPSdataModules(String[] psdataModules){
        if (psdataModules != null) this.psdataModules = psdataModules;
    }

    private void setGlobalProgs(String[] globalProgs){
        if (globalProgs != null) this.globalProgsVal = globalProgs;
    }

    private void setZoneLoads(String[] zoneLoads){
        if (zoneLoads != null) this.zoneLoads = zoneLoads;
    }

    private void setModuleLoads(String[] moduleLoads){
        if (moduleLoads != null) this.moduleLoads = moduleLoads;
    }

    private void setPresenceModules(String[] presenceModules){
        if (presenceModules != null) this.presenceModules = presenceModules;
    }

    private void setFloodModules(String[] floodModules){
        if (floodModules != null) this.floodModules = floodModules;
    }
    private void setFireModules(String[] fireModules){
        if (fireModules != null) this.fireModules = fireModules;
    }
    private void setGasModules(String[] gasModules){
        if (gasModules != null) this.gasModules = gasModules;
    }


    private void setGeneric1(String[] generic1){
        if (generic1 != null) this.generic1 = generic1;
    }
    private void setGeneric2(String[] generic2){
        if (generic2 != null) this.generic2 = generic2;
    }
    private void setGeneric3(String[] generic3){
        if (generic3 != null) this.generic3 = generic3;
    }
    private void setGeneric4(String[] generic4){
        if (generic4 != null) this.generic4 = generic4;
    }
    private void setGeneric5(String[] generic5){
        if (generic5 != null) this.generic5 = generic5;
    }
    private void setGeneric6(String[] generic6){
        if (generic6 != null) this.generic6 = generic6;
    }

    private void setIpCameras(List<String> ipCameras) {
        this.ipCameras = ipCameras;
    }

    private void setCameraZones(List<String> cameraZones) {
        this.cameraZones = cameraZones;
    }

    private int[] stringArrayToNumberArray(String[] values) throws NumberFormatException{
        int result[] = new int[values.length];
        for (int i = 0; i < values.length; i++){
            result[i] = Integer.parseInt(values[i]);
        }
        return result;
    }

    public boolean updateTableGlobalProgs() {
        int day, hour, timeStart, num, orden;

        // Clears the table before inserting, so a rerun replaces the 32 programs instead of adding
        // duplicates.
        application.getDb().delete("GlobalProgs", null, null);
        // Reads exactly 32 programs of three values each, so globalProgsVal needs at least 96
        // entries. A shorter array throws, which ends in a rollback through the caller's catch.
        for (int i = 0; i < 32; i++) {
            num = i;
            day = Integer.parseInt(globalProgsVal[i*3]);
            hour = Integer.parseInt(globalProgsVal[(i*3)+1]);
            // Packs hour and minute as HHMM. For example, hour 7 with a third value of 30 gives
            // timeStart 730.
            hour = hour * 100;
            // Only the low six bits of the third value count as minutes, 0 to 63; bit 0x80 is read
            // separately as the orden flag.
            timeStart = hour + (Integer.parseInt(globalProgsVal[(i*3)+2]) & 0x3f);
            orden = Integer.parseInt(globalProgsVal[(i*3)+2]) & 0x80;
            // Turns the masked bit into 0 or 1. For example, a third value of 158 (0x9E) gives 30
            // minutes and orden 1.
            if (orden > 0) orden = 1;
            else orden = 0;

            //Valores a introducir en la base de datos
            ContentValues insertValues = new ContentValues();
            insertValues.put("numProg", num);
            insertValues.put("day", day);
            insertValues.put("timeStart", timeStart);
            insertValues.put("orden", orden);
            long id = application.getDb().insertOrThrow("GlobalProgs", null, insertValues);
            if (id < 0)  return false;
        }
        return true;
    }

    public boolean updateTableGeneral() {
        int uncompressedID = 0;
        if (general == null) return false; // No se cargan datos si el parámetro es null
        try {
            ContentValues updateValues = new ContentValues();
            // Reads indexes up to 10, so general must hold at least 11 values. A shorter array or
            // a non-numeric value makes this method return false.
            tempSyncID = Integer.parseInt(general[1]);
            // Builds a 24-bit id from three values, with general[10] as the high byte. For
            // example, 1, 2 and 3 at indexes 10, 9 and 8 give 0x010203, which is 66051.
            uncompressedID = (Integer.parseInt(general[10])<<16) + (Integer.parseInt(general[9])<< 8) + Integer.parseInt(general[8]);

            updateValues.put("instalationIdA", Integer.parseInt(general[6]));
            updateValues.put("instalationIdB", Integer.parseInt(general[7]));
            updateValues.put("instalationIdU", uncompressedID);
            updateValues.put("programsClimaSyncId", 0); //Estableciendo este campo a cero, obligamos a actualizar la tabla de programación climática con los valores actuales
            // Updates the single General row if it exists, and inserts one only when no row was
            // changed.
            if (application.getDb().update("General", updateValues, null, null) <= 0)
                if (application.getDb().insertOrThrow("General",  null, updateValues) < 0) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The preferences are written only after the database write has succeeded, but they are
        // not part of the transaction. They stay changed even if a later table fails and the
        // database rolls back.
        SharedPreferences preferences = Prefs.get(context);
        SharedPreferences.Editor preferEditor = preferences.edit();
        preferEditor.putString("idA", String.valueOf(Integer.parseInt(general[6])));
        preferEditor.putString("idB", String.valueOf(Integer.parseInt(general[7])));
        preferEditor.putString("idU", String.valueOf(uncompressedID));
        preferEditor.commit();

        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "General");
        return true;
    }

    /**
     * A null zones array counts as success and leaves Zone untouched. An array with a non-numeric
     * id fails before any insert happens.
     */
    public boolean updateTableZone() {
        if (zones == null) return true;
        mCursor = null;

        int zoneQty = zones.length;
        int zoneIds[];
        try {
            zoneIds = stringArrayToNumberArray(zones);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            return false;
        }
        try {
            String[] fieldNames = new String[]{"identifier"};
            mCursor = application.getDb().query("Zone", fieldNames, null, null, null, null, "1 ASC");
            // Reads up to 120 zone identifiers from the cursor in ascending order; a value of 0 or
            // less marks a free slot.
            int zoneTableZoneIds[] = getIntArray(120, 0);

            // A first entry of 0 or less means the table is empty, so every zone received is
            // inserted in the else branch below.
            if (zoneTableZoneIds[0] > 0){
                boolean needToAdd = false;
                for (int i = 0; i < zoneQty; i++){
                    int j;
                    for (j = 0; j < 120; j++){
                        //Si encontramos una sección vacía
                        if (zoneTableZoneIds[j] <= 0) {
                            needToAdd = true;
                            break;
                        }
                        //Si hallamos el ID en la tabla, dejamos de buscar
                        if (zoneTableZoneIds[j] == zoneIds[i]) break;
                    }
                    if ((j == zoneQty) || needToAdd){ //Si se recorrió la lista completa sin encontrar el elemento, o ya hemos encontrado una sección vacía
                        int currentZoneId = zoneIds[i];
                        // Identifiers above 120 abort the whole update, which rolls back the
                        // transaction.
                        if (currentZoneId > 120){
                            return false;
                        }
                        ContentValues zoneValues = new ContentValues();
                        zoneValues.put("identifier", currentZoneId);
                        zoneValues.put("name", "Z" + String.valueOf(currentZoneId));
                        long id = application.getDb().insertOrThrow("Zone", null, zoneValues);
                        if (id < 0) return false;
                        // needToAdd is never reset, so once one zone has been added, every later
                        // zone in the list is inserted too.
                        needToAdd = true;
                    }
                }
            } else { //Si no hay ninguna sección, añadimos las que nos den sin preguntar
                for (int i = 0; i < zoneQty; i++){
                    ContentValues zoneValues = new ContentValues();
                    zoneValues.put("identifier", zoneIds[i]);
                    // On an empty table, names follow the position in the list, not the
                    // identifier. For example, identifier 7 stored first is named Z1.
                    zoneValues.put("name", "Z" + String.valueOf(i + 1));
                    long id = application.getDb().insertOrThrow("Zone", null, zoneValues);
                    if (id < 0) return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "Zone");
        return true;
    }

    public boolean updateTableModule() {
        // Both tables are cleared before the null check, so with null zones the result is empty
        // Module and PSdata tables that are still reported as success.
        application.getDb().delete("Module", null, null);
        application.getDb().delete("PSdata", null, null);
        if (zones == null) return true; // No se cargan datos si no se conoce el número de zonas
        int zoneQty = zones.length;
        boolean gettingHeatingType = false;
        SharedPreferences preferences = Prefs.get(context);
        // A stored heating_units value means the climate query has already been answered, so the
        // device is not asked again.
        if (preferences.getInt("heating_units", -1) == -1) gettingHeatingType = false;
        else gettingHeatingType = true;
        for (int i = 0; i < zoneQty; i++) {
            int moduleQty = 0;
            // The per-type arrays are indexed by zone position, so each one needs at least as many
            // entries as zones.
            int currentZone = Integer.parseInt(zones[i]);

            if (tempModules != null) {
                moduleQty = Integer.parseInt(tempModules[i]);
                for (int j = 0; j < moduleQty; j++){
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("moduleType", 199);
                    insertValues.put("associatedZone", currentZone);
                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;
                    if (!gettingHeatingType){
                        int numModule = j + 1;
                        // Asks the device, once per run, for the climate unit type of the first
                        // temperature module found. It waits up to 5000 in the connection's units;
                        // the meaning of the second argument depends on sendDataAndRcvResp.
                        String s = "R#" + currentZone + "#" + numModule + "#0#0*?E#1#224/";
                        String resp = application.getConnection().sendDataAndRcvResp(s, 5, 5000);
                        // A null reply leaves gettingHeatingType false, so the query is repeated
                        // for the next temperature module.
                        if (resp != null){
                            // 39 is stored whenever the reply is not OK_PARAM or its value does
                            // not parse.
                            int climaModeCode = 39;
                            Constants.ServerRespCode respCode = DirectMessage.getRespCode(resp);
                            switch (respCode) {
                                case OK_PARAM:
                                    int start = resp.indexOf("OK,");
                                    // Takes everything after the first "OK," as the number. A
                                    // trailing character in the reply makes parsing fail, and the
                                    // default is kept.
                                    String value = resp.substring(start+"OK,".length());
                                    try {
                                        climaModeCode = Integer.parseInt(value);
                                    } catch (NumberFormatException e) {
                                        Log.e(LOG_TAG, "Error al parsear el entero que indica el tipo de unidades de clima", e);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("heating_units", climaModeCode);
                            editor.commit();
                            gettingHeatingType = true;
                        }
                    }

                }
            }

            if (lightModules != null) {
                moduleQty = Integer.parseInt(lightModules[i]);
                for (int j = 0; j < moduleQty; j++){
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("moduleType", 201);
                    insertValues.put("associatedZone", currentZone);
                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;

                }
            }

            if (blindModules != null) {
                moduleQty = Integer.parseInt(blindModules[i]);
                for (int j = 0; j < moduleQty; j++){

                    ContentValues insertValues = new ContentValues();
                    ContentValues insertValuesAuxiliaries = new ContentValues();
                    insertValues.put("moduleType", 202);
                    insertValues.put("associatedZone", currentZone);

                    long id = application.getDb().insertOrThrow("Module", null, insertValues);
                    if (id < 0) return false;

                    insertValuesAuxiliaries.put("associatedZone", currentZone);
                    // The same psdataModules entry is saved as both rf_band and tipoMotor, and a
                    // PSdata row is added for every blind module in the zone.
                    insertValuesAuxiliaries.put("rf_band", psdataModules[i]);
                    insertValuesAuxiliaries.put("tipoMotor", psdataModules[i]);
                    Log.i(LOG_TAG, "Guardando Motor ->  zona:"+currentZone+"   tipo:"+psdataModules[i]);
                    id = application.getDb().insertOrThrow("PSdata", null, insertValuesAuxiliaries);
                    if (id < 0) return false;
                }
            }
        }

        Log.i(LOG_TAG, "Actualización correcta de la tabla " + "Module");
        return true;
    }

}
