/*
 * Keeps process-wide shared state: the SQLite database through DataBaseHelper, one UDPConnection,
 * flags for blocked communications, a wrong installation and use of the alternate, the selected
 * node server, and per-camera sensitivity values. onCreate builds the database and the connection,
 * swallowing any failure so that the field stays null. It then initialises FosSdkJNI and registers
 * MyLifecycleHandler. The getters recreate a missing helper or connection on demand, and
 * onTerminate closes the database and cursor and deinitialises the SDK.
 */
package com.tallelix.myvario;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tallelix.myvario.comms.UDPConnection;
import com.tallelix.myvario.utils.Prefs;
import com.fos.sdk.FosSdkJNI;

import java.net.UnknownHostException;
import java.util.Hashtable;

public class NexhoApplication extends Application {
    /**
     * This is replaced in onCreate by the package name the context reports.
     */
    public static String PACKAGE_NAME = "com.tallelix.myvario";

    private SQLiteDatabase db = null;

    private DataBaseHelper dbh = null;


    private UDPConnection connection = null;



    private boolean communicationsBlocked = false; // Bloqueo de comunicaciones con el GW
    private boolean wrongInstallation = false; // Instalación incorrecta
    private String NT_IP = null;
    private boolean usingAlternate = false;

    /**
     * Node server index, kept at 0 or 1 by setNodeServer for non-negative input; it is read when a
     * UDPConnection is created and by setConnectionGw.
     */
    private int actualNodeServer = 0;

    /**
     * Maps a video id to its sensitivity in memory only, so values are lost with the process.
     */
    private Hashtable<String, Integer> hashTable = new Hashtable<String, Integer>();
    private Cursor cursor=null;


    @Override
    public void onCreate() {
        NexhoApplication.PACKAGE_NAME = getApplicationContext().getPackageName();

        // Database
        try {
            dbh = new DataBaseHelper(this);
            db = dbh.getDb();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // UDPConnection
        try {
            // If this throws, connection stays null and getConnection retries later.
            connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FosSdkJNI.Init();

        MyLifecycleHandler.init(this);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (db!=null && db.isOpen())
            db.close();

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        FosSdkJNI.DeInit();

        super.onTerminate();
    }

    /***
     * Obtiene el objeto UDPConnection
     * @return UDPConnection
     */
    public UDPConnection getConnection() {

        try {
            // The connection is rebuilt with the node server current at call time; if construction
            // throws, null is returned, so callers must allow for it.
            if (connection == null) {
                connection = new UDPConnection(Prefs.getIdu(this), actualNodeServer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

    public void setConnection(UDPConnection connection) {

        this.connection = connection;
    }

    /***
     * Obtiene la conexión abierta a la BD de la APP
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDb() {
        try {
            if (dbh==null) {
                dbh = new DataBaseHelper(this);
                db = dbh.getDb();
            } else {
                // Reuses the existing helper to reopen a missing or closed database; exceptions
                // are only printed, so the result can still be null.
                if (db == null || !db.isOpen()) {
                    db = dbh.getDb();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    public DataBaseHelper getDbHelper() {
        if (dbh==null) {
            dbh= new DataBaseHelper(this);
            db=dbh.getDb();
        }
        return dbh;
    }

    /***
     * Establece la conexión a la BD de la APP
     */
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    /***
     * Abre una conexión a la BD de la APP si no estaba abierta
     */
    public boolean openDatabase() {
        try {
            // Unlike getDb, this builds a fresh helper; it returns false only when something in
            // the block throws.
            if (dbh == null || !db.isOpen()) {
                dbh= new DataBaseHelper(this);
                db = dbh.getDb();
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean areCommunicationsBlocked() {
        return communicationsBlocked;
    }

    public void setCommunicationsBlocked(boolean communicationsBlocked) {
        this.communicationsBlocked = communicationsBlocked;
    }

    public boolean isWrongInstallation() {
        return wrongInstallation;
    }

    public void setWrongInstallation(boolean wrongInstallation) {
        this.wrongInstallation = wrongInstallation;
    }

    public void setNT_IP(String nt_ip) {
        this.NT_IP=nt_ip;
    }

    public String getNT_IP() {
        return NT_IP;
    }

    public void setConnectionGw() {
        // This has no lazy creation, so connection must already exist, for example through
        // getConnection.
        connection.setServerUrlGw(actualNodeServer);
    }

    public void setConnectionAddress(String ip,int GwPort,UDPConnection.ConnType type) throws UnknownHostException {
        connection.setServerURL(ip, GwPort, type);
    }

    public boolean isUsingAlternate() {
        return usingAlternate;
    }

    public void setUsingAlternate(boolean alternate) {
        this.usingAlternate = alternate;
    }

    public void setNodeServer(int i){

        // Example: 2 becomes 0 and 1 stays 1; negative values are stored unchanged.
        if (i>1)
            i=0;
        this.actualNodeServer=i;
    }

    public int getNodeServerInUse(){
        return this.actualNodeServer;
    }

    public int getCameraSensitivity(String video_id) {
        Integer sensibility = hashTable.get(video_id);

        // Ids never set give 0; a null id makes Hashtable throw.
        return (sensibility==null?0:sensibility);
    }

    public void setCameraSensitivity(String video_id, int sensibility) {
        hashTable.put(video_id, sensibility);
    }

}
