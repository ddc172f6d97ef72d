package com.tallelix.myvario.utils.dbentities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Scene row as read from the Scene table; idGeneralScene is capped at 10 wherever it is set, so
 * position math never goes past the tenth general scene block.
 */
public class Scene implements Serializable {
    private static final long serialVersionUID = 5L;

    private long id;
    private int idGeneralScene;
    private int type;
    private String name;
    private boolean isAssociated;

    public Scene (long id, int idGeneralScene, int type, String name) {
        this.id = id;
        // Only the upper bound is enforced; values below 1 pass through and give positions below
        // 2889.
        if (idGeneralScene > 10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;
        this.type = type;
        this.name = name;
    }

    public Scene (long id, int idGeneralScene, int type, String name, boolean isAssociated) {
        this.id = id;
        if (idGeneralScene > 10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;
        this.type = type;
        this.name = name;
        this.isAssociated = isAssociated;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public int getIdGeneralScene() {
        return idGeneralScene;
    }

    public void setIdGeneralScene(int idGeneralScene) {
        if (idGeneralScene > 10) this.idGeneralScene = 10;
        else this.idGeneralScene = idGeneralScene;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isAssociated() {
        return isAssociated;
    }

    public void setAssociated(boolean associated) {
        isAssociated = associated;
    }

    /**
     * Sensor scene types map to fixed start positions 96 apart (1929, 2025, ... 2793); any other
     * type is treated as a general scene. Example: idGeneralScene 3 gives 96*2 + 2889 = 3081.
     */
    public int getFirstScenePosition () {
        switch (this.type) {
            case 211:
                return 1929;
            case 212:
                return 2025;
            case 213:
                return 2121;
            case 214:
                return 2217;
            case 225:
                return 2313;
            case 226:
                return 2409;
            case 227:
                return 2505;
            case 228:
                return 2601;
            case 229:
                return 2697;
            case 230:
                return 2793;
            default: // general scenes: 96 positions each, starting at 2889
                return (96*(this.idGeneralScene - 1)) + 2889;
        }
    }

    public static List<Scene> getAllGeneralScenes (SQLiteDatabase db) {
        String[] columns = new String[] {"identifierGeneralScene", "name"};
        List<Scene> generalScenes = new ArrayList<>();
        Cursor cursor = null;

        try {
            // sceneType=0 selects general scenes; "1 ASC" orders by the first selected column,
            // identifierGeneralScene.
            cursor = db.query("Scene", columns, "sceneType=0", null, null, null, "1 ASC");

            // if the cursor is not null and the query returns any values
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Id and type are not read, so every returned scene has id 0 and type 0 and
                    // resolves through the general branch of getFirstScenePosition.
                    generalScenes.add(new Scene (0, cursor.getInt(0), 0, cursor.getString(1)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On any failure the partly filled list is emptied, so callers get all rows or none.
            Log.e("Scene", "Excepcion en getAllGeneralScenes(): " + e.getMessage());
            // Delete the list
            generalScenes.removeAll( generalScenes );
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return generalScenes;
    }

    /**
     * Getter para obtener la posición por la cual es identificada la escena en la memoria en función del type de escena que se pasa por parámetro
     * ¡NOTA! el position inicial de la primera escena general es la 2889
     * @param sceneType: el type de la escena a partir de la cual se quiere obtener la posición en la memoria
     * @param idGeneralScene: ningún int < 1 o > 10 antes de ser enviado a la función por si acaso se produce algún error
     * @return int
     */
    public static int getFirstScenePosition (int sceneType, int idGeneralScene) {
        // Must stay in step with the instance getFirstScenePosition; both tables are duplicated.
        switch (sceneType) {
            case 211:
                return 1929;
            case 212:
                return 2025;
            case 213:
                return 2121;
            case 214:
                return 2217;
            case 225:
                return 2313;
            case 226:
                return 2409;
            case 227:
                return 2505;
            case 228:
                return 2601;
            case 229:
                return 2697;
            case 230:
                return 2793;
            default:
                return (96*(idGeneralScene - 1)) + 2889;
        }
    }
}
